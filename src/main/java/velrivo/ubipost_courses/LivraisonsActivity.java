/*
 * Lists the connected user's deliveries and opens the signature screen for the delivery whose tag
 * is scanned. On resume it requests the phone call permission if missing. With valid credentials
 * it also enables NFC reader mode and, on a background thread, pushes pending status changes
 * through Config before fetching the list. getLivraisons refills Config.mesLivraisons in place,
 * since the list adapter wraps that list, and shows an offline banner when the fetch fails.
 * Scanned tags are matched against whatever Config.mesLivraisons holds at that moment, including a
 * list kept after a failed fetch.
 */
package velrivo.ubipost_courses;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import velrivo.ubipost_courses.adapters.CellLivraisonAdapter;
import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.helpers.RfidUtils;

public class LivraisonsActivity extends AppCompatActivity {

    int wait = 0;

    private RecyclerView recyclerView;
    /**
     * Wraps Config.mesLivraisons itself, so refilling that list and calling notifyDataSetChanged
     * updates the rows.
     */
    private CellLivraisonAdapter adapter;
    private RequestQueue requestQueue;

    private WaitDialog waitDialog;
    private String tagId = null;

    private NfcAdapter mAdapter;
    /**
     * Targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a running instance on top
     * receives it through onNewIntent instead of a new copy being started.
     */
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livraisons);

        requestQueue = Volley.newRequestQueue(this);

        recyclerView = (RecyclerView) findViewById(R.id.listeLivraisonsView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new CellLivraisonAdapter(Config.mesLivraisons);
        recyclerView.setAdapter(adapter);

        requestQueue = Volley.newRequestQueue(this);
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // started the screen.
        setIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // If the phone call permission is missing, it is requested through Config, and the answer
        // comes back in onRequestPermissionsResult.
        int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE);
        if (rc != PackageManager.PERMISSION_GRANTED)
            Config.requestCallPhonePermission(this);

        if (Config.checkCredentialsValidity(this)) {
            Bundle options = new Bundle();
            // Tag presence is checked every 1500 ms.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
            mAdapter.enableReaderMode(
                    this,
                    new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(final Tag tag) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    MifareUltralight ntag = MifareUltralight.get(tag);
                                    if (ntag != null) {
                                    String textAsRead = RfidUtils.readNTAG213(tag, 20);
                                    // A tag is used only when its text has exactly three
                                    // colon-separated fields. For "A1:3:x", rfid is "A1" and 3 is
                                    // passed to the signature screen as "seen".
                                    String[] datas = textAsRead.split(":");
                                    if (datas.length == 3) {
                                        String rfid = datas[0];
                                        Livraison myLivraison = null;
                                        // Linear search in which the first delivery whose id
                                        // matches case-insensitively wins; an unknown tag does
                                        // nothing.
                                        for (Livraison l : Config.mesLivraisons) {
                                            if (rfid.equalsIgnoreCase(l.getRfid())) {
                                                myLivraison = l;
                                                break;
                                            }
                                        }
                                        if (myLivraison != null) {

                                            Intent i = new Intent(LivraisonsActivity.this, SignatureActivity.class);
                                            // The delivery travels in the intent as an extra, so
                                            // it has to be Serializable or Parcelable.
                                            i.putExtra("livraison", myLivraison);
                                            i.putExtra("seen", Integer.parseInt(datas[1]));
                                            startActivity(i);
                                        }
                                    }

                                 }
                                }

                            });
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    options);

            // Replaces the dialog of an earlier resume whose request may still be pending.
            if (waitDialog != null) waitDialog.dismiss();
            waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
            waitDialog.show();

            // Sync and fetch run off the main thread; getLivraisons posts its view change back to
            // the UI thread, and Volley delivers the responses there.
            new Thread(new Runnable() {
                public void run() {
                    // Pending status changes are pushed first, and only when Config reports that
                    // there are some.
                    if (Config.hasDataToSync())
                        Config.syncChangementsStatut(LivraisonsActivity.this);
                    getLivraisons();
                }
            }).start();
        }
    }

    @Override
    public void onPause(){
        mAdapter.disableReaderMode(this);
        super.onPause();
    }

    /**
     * Hides the list and fetches the connected user's deliveries. Whatever the outcome, it then
     * shows the list again and dismisses the wait dialog. Timeout, retry count and backoff come
     * from Config.
     */
    private void getLivraisons(){
        runOnUiThread(new Runnable() {
            public void run() {
                // Posted to the UI thread because this method is called from the worker thread
                // started in onResume.
                recyclerView.setVisibility(View.INVISIBLE);
            }
        });
        StringRequest request = new StringRequest(Request.Method.GET, Config.baseUrl+"livraison/maliste/"+Config.connectedUserId+"/TestVelriVo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                Type listType = new TypeToken<ArrayList<Livraison>>() {
                }.getType();
                ArrayList<Livraison> its;
                try {
                    its = gson.fromJson(response, listType);
                } catch (JsonSyntaxException e) {
                    its = null;
                }

                // The list is refilled in place so the adapter keeps the same reference, and the
                // result is then saved to disk. An empty or unreadable answer keeps the list, as a
                // failure does.
                if (its != null) {
                    Config.mesLivraisons.clear();
                    Config.mesLivraisons.addAll(its);
                }
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                waitDialog.dismiss();
                // The offline banner appears when parsing gave no list and is hidden otherwise;
                // the save below runs in both cases.
                findViewById(R.id.horsconnexion).setVisibility(its != null ? View.GONE : View.VISIBLE);
                Config.saveDataOnDisk(LivraisonsActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the current list is shown again unchanged with the offline banner,
                // and nothing is saved.
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                waitDialog.dismiss();
                findViewById(R.id.horsconnexion).setVisibility(View.VISIBLE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT, Config.GET_RETRY, Config.GET_BACKOFF));
        requestQueue.add(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // CALL_PHONE permission request
            case Config.RC_HANDLE_PHONE_PERM: {
                // A refusal, or an empty result when the request was cancelled, shows a notice and
                // closes the screen on OK.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    };
                    new AlertDialog.Builder(this)
                            .setTitle("Appels téléphoniques non accessibles")
                            .setMessage("Vous ne pourrez pas appeler les expéditeurs des livraisons depuis cette application.")
                            .setPositiveButton("OK", listener)
                            .show();
                }
            }
            // Ends the permission case; any other request code is passed to the superclass.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
