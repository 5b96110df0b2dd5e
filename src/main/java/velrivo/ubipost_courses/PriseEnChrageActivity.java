/*
 * Lists the deliveries awaiting pickup held in Config.aPrendreEnCharge and opens
 * PriseEnChrageDetailActivity when an NFC label from one of them is scanned. Each onResume asks
 * for the call permission if it is missing. When Config.checkCredentialsValidity passes, it also
 * turns on NFC reader mode and starts a worker thread. That thread calls
 * Config.syncChangementsStatut when changes are pending, then calls getLivraisons to refill the
 * shared list from the server. The adapter wraps that same list instance, so the list is refilled
 * in place rather than replaced, and then the adapter is notified.
 */
package velrivo.ubipost_courses;

import android.Manifest;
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

import velrivo.ubipost_courses.adapters.CellPriseEnChargeAdapter;
import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.helpers.RfidUtils;

public class PriseEnChrageActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Built over Config.aPrendreEnCharge itself, so any change to that list shows after
     * notifyDataSetChanged without building a new adapter.
     */
    private CellPriseEnChargeAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Kept in a field so a later resume can dismiss a dialog still open from an earlier one, and
     * so both Volley listeners can close it.
     */
    private WaitDialog waitDialog;
    int wait=0;

    /**
     * NFC stuff here
     */
    private NfcAdapter mAdapter;
    private PendingIntent pendingIntent;
    private String tagId=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prise_en_chrage);
        requestQueue= Volley.newRequestQueue(this);
        recyclerView = (RecyclerView) findViewById(R.id.listePriseEnChargeView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CellPriseEnChargeAdapter(Config.aPrendreEnCharge);
        recyclerView.setAdapter(adapter);

        //NFC initialisations
        requestQueue = Volley.newRequestQueue(this);
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so an instance already
        // on top receives onNewIntent instead of a second instance being created.
        pendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the newest one rather than the
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a user who refused once is asked again.
        // onRequestPermissionsResult handles the answer for request code
        // Config.RC_HANDLE_PHONE_PERM.
        int rc= ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if(rc!= PackageManager.PERMISSION_GRANTED){
            Config.requestCallPhonePermission(this);
        }

        // Without valid credentials nothing below runs: no tag scanning, no wait dialog and no
        // refresh.
        if(Config.checkCredentialsValidity(this)) {

            Bundle options = new Bundle();
            // The system checks every 1500 ms whether a tag is still in the field.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
            // Reader mode with SKIP_NDEF_CHECK hands the raw NFC-A tag to the callback without
            // reading NDEF first. The callback does not run on the main thread, which is why its
            // work is posted with runOnUiThread before it starts an activity.
            mAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tagDetected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MifareUltralight ntag = MifareUltralight.get(tagDetected);
                            // Tags that do not expose the MifareUltralight technology are ignored.
                            if(ntag!=null){
                                // The label text must split on ':' into exactly three fields. For
                                // example "ABC:2:x" gives rfid "ABC" and package number 2; the
                                // third field is not used here.
                                String[] data= RfidUtils.readNTAG213(tagDetected, 20).split(":");
                                if(data.length==3){
                                    String rfid=data[0];
                                    //vérification de l'existence
                                    Livraison myLivraison=null;
                                    // Case-insensitive match on rfid; the first matching delivery
                                    // wins, and an unknown rfid is ignored.
                                    for(Livraison l : Config.aPrendreEnCharge){
                                        if(rfid.equalsIgnoreCase(l.getRfid())){
                                            myLivraison=l;
                                            break;
                                        }
                                    }
                                    if(myLivraison!=null){
                                        int seen;
                                        try {
                                            seen = Integer.parseInt(data[1]);
                                        } catch (NumberFormatException e) {
                                            // A second field that is not a number drops the scan
                                            // silently.
                                            return;
                                        }
                                        // seen is a 1-based package number. For a delivery with 3
                                        // paquets, labels 1 to 3 open the detail screen with that
                                        // label already counted, while 0 or 4 are ignored.
                                        if(seen>=1 && seen<=myLivraison.getPaquets()){
                                            Intent i = new Intent(PriseEnChrageActivity.this,PriseEnChrageDetailActivity.class);
                                            i.putExtra("livraison",myLivraison);
                                            i.putExtra("seen", seen);
                                            PriseEnChrageActivity.this.startActivity(i);
                                        }
                                    }
                                }

                            }
                        }
                    });
                }
            },NfcAdapter.FLAG_READER_NFC_A |NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,options);


            //show a dialog, in place of one still shown by an earlier resume
            if(waitDialog!=null) waitDialog.dismiss();
            waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
            waitDialog.show();

            // Network work runs off the main thread. Pending status changes are sent before the
            // list is fetched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(Config.hasDataToSync()) {
                        Config.syncChangementsStatut(PriseEnChrageActivity.this);
                    }
                    getLivraisons();
                }
            }).start();

        }
    }

    @Override
    public void onPause() {
        // Reader mode is only valid while the activity is in the foreground, so it is turned off
        // here and turned on again in each onResume.
        mAdapter.disableReaderMode(this);
        super.onPause();
    }

    /**
     * Called from the worker thread, so the hide step is posted to the main thread. Volley
     * delivers both listeners on the main thread, so they touch views directly. The list stays
     * invisible until one of them runs.
     */
    private void getLivraisons(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(View.INVISIBLE);
            }
        });

        StringRequest request = new StringRequest(
                Request.Method.GET,
                Config.baseUrl + "livraison/liste/TestNorthwind",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dates in the answer are parsed as year-month-day, 'T',
                        // hours:minutes:seconds, with no zone or fraction.
                        Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        Type listType = new TypeToken<ArrayList<Livraison>>(){}.getType();
                        ArrayList<Livraison> its;
                        try {
                            its=gson.fromJson(response,listType);
                        } catch (JsonSyntaxException e) {
                            its=null;
                        }
                        // Clearing and refilling in place keeps the list instance the adapter
                        // holds. An empty or unreadable answer keeps the list, as a failure does.
                        if(its!=null) {
                            Config.aPrendreEnCharge.clear();
                            Config.aPrendreEnCharge.addAll(its);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        // Setting the adapter again and notifying makes the refilled or unchanged
                        // list visible in either case.
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        waitDialog.dismiss();
                        // The offline banner is shown when the answer could not be read as a list
                        // and hidden when it was.
                        findViewById(R.id.horsconnexion).setVisibility(its!=null ? View.GONE : View.VISIBLE);
                        // Saved after every answer, including one that could not be read.
                        Config.saveDataOnDisk(PriseEnChrageActivity.this);
                    }
                },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list keeps its previous contents and the offline banner
                // is shown. Nothing is saved to disk.
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                waitDialog.dismiss();
                findViewById(R.id.horsconnexion).setVisibility(View.VISIBLE);
            }
        });
        // Timeout, retry count and backoff for this GET come from Config.
        request.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT, Config.GET_RETRY, Config.GET_BACKOFF));
        requestQueue.add(request);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // call phone permission request
            case Config.RC_HANDLE_PHONE_PERM:  {
                // An empty grantResults array also counts as a refusal. The dialog's OK button
                // closes this screen.
                if (grantResults.length == 0
                        || grantResults[0] !=
                        PackageManager.PERMISSION_GRANTED) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            PriseEnChrageActivity.this.finish();
                        }
                    };

                    AlertDialog.Builder alertDialog=
                            new AlertDialog.Builder(this).setTitle("Appels téléphoniques non accessibles")
                                    .setMessage("Vous ne pourrez pas appeler les expéditeurs des livraisons depuis cette application.")
                                    .setPositiveButton("OK", listener);

                    alertDialog.show();

                }
                break;
            }
            default:{
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
    }

}
