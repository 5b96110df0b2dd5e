/*
 * Downloads the application package from the given URL into Download/update.apk on external
 * storage, then hands it to the package installer. The copy runs on a worker thread. The failure
 * message and the install intent are posted back to the UI thread of the owning activity, and each
 * path dismisses this dialog.
 */
package velrivo.ubipost_courses.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import velrivo.ubipost_courses.Config;
import velrivo.ubipost_courses.R;

/**
 * Downloads the new version of the application into Download/update.apk, then opens the package
 * installer on it.
 */
public class ProgressUpdateDialog extends Dialog {

    private String mtext;
    /**
     * Address of the package to download.
     */
    private String murl;
    /**
     * Activity used to post to the UI thread and to start the installer.
     */
    private Activity mactivity;

    public ProgressUpdateDialog(Activity a, String text, String url) {
        super(a);
        mtext = text;
        murl = url;
        mactivity = a;
        // The user can't close the dialog while the download runs.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_update_dialog);
        TextView txt_update = (TextView) findViewById(R.id.update_text);
        txt_update.setText(mtext);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Network and file work run off the main thread, where Android forbids network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                // Same file name each time; FileOutputStream truncates any earlier download.
                final File apk = new File(dir, "update.apk");
                // The folder is created before the output stream opens the file in it.
                dir.mkdirs();
                // Both streams are closed when the copy ends or fails.
                try (InputStream in = new URL(murl).openStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    Config.copyFile(in, out);
                } catch (Exception e) {
                    mactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            new InfoDialog(mactivity, "Echec du téléchargement de la mise à jour !").show();
                        }
                    });
                    // No install is started after a failed copy.
                    return;
                }
                mactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The authority, the package name plus .fileprovider, must match the
                        // FileProvider declared in the manifest.
                        Uri uri = FileProvider.getUriForFile(mactivity, mactivity.getPackageName() + ".fileprovider", apk);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The read grant lets the installer open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mactivity.startActivity(intent);
                        dismiss();
                    }
                });
            }
        }).start();
    }
}
