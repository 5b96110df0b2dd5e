/*
 * Checks MainActivity at start. With nobody logged in, it opens LoginActivity. Once logged in, it
 * shows the courier, keeps the simulated GPS fix in its static gps field, and opens
 * PriseEnChrageActivity, LivraisonsActivity and DimancheActivity from its three buttons. Accepting
 * the update alert shown at start downloads the package and starts its installation, or reports a
 * failure when the server is down.
 */
package velrivo.ubipost_courses;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start.
 */
public class StartTest extends AppTest {

    @Test
    public void nobodyLoggedInOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void loggedInStartFollowsTheGpsAndOpensTheThreeScreens() throws Exception {
        MainActivity main = startLoggedIn();
        assertEquals("Connecté : Jean Dupont", ((TextView) main.findViewById(R.id.mainUser)).getText().toString());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.83);
        // The fix goes to the shadow of the activity's static LocationManager, and idling the main
        // looper delivers it before gps is read.
        shadowOf(MainActivity.locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.76, MainActivity.gps.getLatitude(), 1e-9);
        assertEquals(4.83, MainActivity.gps.getLongitude(), 1e-9);
        main.findViewById(R.id.mainPriseEnCharge).performClick();
        assertEquals(PriseEnChrageActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.mainLivraisons).performClick();
        assertEquals(LivraisonsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.mainDimanche).performClick();
        assertEquals(DimancheActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        final MainActivity main = startLoggedIn();
        // Accepting the update alert starts the download, and the install intent comes only once
        // it ends, hence the wait below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it finds.
        final Intent[] install = new Intent[1];
        idleUntil(() -> (install[0] = nextStarted(main)) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The APK MIME type, so the package installer handles the file.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is saved as Download/update.apk on external storage, and its bytes must
        // match the text the back office served.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/update.apk");
        assertEquals("stand-in update package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        startLoggedIn();
        // With the server stopped, the download started by the alert cannot succeed.
        backOffice.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the latest dialog is the info dialog carrying the failure text.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_text) != null);
        assertEquals("Echec du téléchargement de la mise à jour !",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).getText().toString());
    }
}
