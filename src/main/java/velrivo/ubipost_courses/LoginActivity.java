/*
 * Reads a courier badge over NFC, asks the server for the courier list for that rfid, and logs in
 * the courier who carries the badge. onResume starts reader mode and onPause stops it. A tag read
 * on the UI thread gives the rfid to getLivreurs. On success it refreshes
 * Config.livreursHorsConnexion, and on error it keeps the stored list; both paths then call login.
 * login matches the rfid against that shared list, fills the Config session fields, saves to disk
 * and closes the screen.
 */
package velrivo.ubipost_courses;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.helpers.RfidUtils;

/**
 * Login by scanning the courier's badge. The couriers are asked from the server, or taken from
 * those stored on disk when it can't be reached.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Device NFC adapter, taken in onCreate and used by onResume and onPause.
     */
    private NfcAdapter mAdapter;
    private RequestQueue requestQueue;
    /**
     * Kept in a field so that both Volley listeners of the same request can dismiss it.
     */
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        requestQueue = Volley.newRequestQueue(this);
        mAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle options = new Bundle();
        // The system checks every 1500 ms whether the tag is still in range.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
        // Only NFC-A tags are polled, and the system skips its NDEF check, so the raw pages can be
        // read.
        mAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(final Tag tag) {
                // Reader callbacks arrive off the main thread, so the read and any dialog run on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        MifareUltralight ntag = MifareUltralight.get(tag);
                        if (ntag != null) {
                            // The badge's first field is the courier's rfid.
                            String rfid = RfidUtils.readNTAG213(tag, 20).split(":")[0];
                            // An unreadable tag gives "" from readNTAG213, and "".split(":")[0] is
                            // "", so nothing is asked of the server.
                            if (!rfid.isEmpty()) {
                                getLivreurs(rfid);
                            }
                        }
                    }
                });
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
    }

    @Override
    public void onPause() {
        // Reader mode is stopped before the activity leaves the foreground; onResume turns it on
        // again.
        mAdapter.disableReaderMode(this);
        super.onPause();
    }

    private void getLivreurs(final String rfid) {
        waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
        waitDialog.show();
        // The rfid is appended to the path, as in livreur/liste/ABC for the badge ABC.
        StringRequest request = new StringRequest(Request.Method.GET, Config.baseUrl + "livreur/liste/" + rfid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                Type listType = new TypeToken<ArrayList<Livreur>>() {
                }.getType();
                // The answer is a JSON array of couriers, whose dates use the pattern set just
                // above.
                List<Livreur> its = gson.fromJson(response, listType);
                // The shared list is replaced in place, so every holder of that reference sees the
                // new couriers.
                Config.livreursHorsConnexion.clear();
                Config.livreursHorsConnexion.addAll(its);
                waitDialog.dismiss();
                login(rfid);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Offline login with the couriers stored on disk.
                waitDialog.dismiss();
                login(rfid);
            }
        });
        // Timeout, retry count and backoff come from Config; the error listener runs only once the
        // retries are spent.
        request.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT, Config.GET_RETRY, Config.GET_BACKOFF));
        requestQueue.add(request);
    }

    private void login(String rfid) {
        for (Livreur l : Config.livreursHorsConnexion) {
            // Matching ignores case, so a badge read as abc logs in the courier stored as ABC; the
            // first match wins.
            if (rfid.equalsIgnoreCase(l.getRfid())) {
                Config.connectedUser = l.getName();
                Config.connectedUserId = l.getId();
                Config.connectedUserRfid = l.getRfid();
                // Login time in milliseconds since the epoch.
                Config.connectionTimestamp = System.currentTimeMillis();
                // Restores the lists stored for this courier; the couriers just received stay.
                List<Livreur> livreurs = Config.livreursHorsConnexion;
                Config.loadDataFromDisk(this);
                // Assigning the held reference back keeps the couriers received before
                // loadDataFromDisk, whatever that call left in the field.
                Config.livreursHorsConnexion = livreurs;
                // Saved after the merge so that the disk keeps the fresh couriers for the next
                // offline login.
                Config.saveDataOnDisk(this);
                finish();
                return;
            }
        }
        // Reader mode stays on, so another badge can be tried at once.
        new InfoDialog(this, "Badge inconnu !").show();
    }
}
