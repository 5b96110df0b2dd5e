# Builds the Android side that Maven can't: unpacks the support-library AARs onto the class path,
# makes R with aapt and packs the resources and assets for Robolectric (target/app.ap_).
set -e
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p target/classes target/r
pkgs=
res=
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ --extra-packages "${pkgs#:}"
javac --release 8 -nowarn -encoding UTF-8 -d target/classes $(find target/r -name R.java)
