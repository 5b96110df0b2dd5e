/*
 * Shows one delivery received through the intent and tracks which of its package labels have been
 * scanned over NFC. The validation button is enabled only once every label has been counted.
 * Validation first refreshes the location through MainActivity's static location members. It then
 * POSTs status 1 with the date and coordinates. On success it marks the delivery as taken in both
 * shared Config lists and closes the screen. On a network failure it does the same local marking,
 * queues a ChangementStatut for later sync, saves state through Config and closes. A server
 * refusal leaves the screen open so the user can try again.
 */
package velrivo.ubipost_courses;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.ChangementStatut;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.entity.Statut;
import velrivo.ubipost_courses.helpers.CustomJsonArrayRequest;
import velrivo.ubipost_courses.helpers.RfidUtils;

public class PriseEnChrageDetailActivity extends AppCompatActivity {

    private TextView mTitle;
    private TextView mScanned;
    private TextView mAdresse;
    private TextView mBonVert;
    private TextView mHeure;
    private Button mValid;

    private Livraison myLivraison;
    /**
     * Index k records label number k+1. nbSeen counts the true entries and only goes up when an
     * entry turns from false to true, so rescanning a label never counts twice.
     */
    private boolean[] etiquetteScanned;
    private int nbSeen = 0;

    private RequestQueue requestQueue;
    private WaitDialog waitDialog;
    /**
     * dt formats the date sent to the server; dh formats the wished delivery time on screen.
     */
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dh = new SimpleDateFormat("HH:mm");


    /**
     * NFC stuff here
     */
    private NfcAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prise_en_chrage_detail);
        mTitle=(TextView)findViewById(R.id.priseEnChrageDetailTitle);
        mScanned=(TextView)findViewById(R.id.priseEnChrageDetailScanned);
        mAdresse=(TextView)findViewById(R.id.priseEnChrageDetailAdresse);
        mBonVert=(TextView)findViewById(R.id.priseEnChrageDetailBonVert);
        mHeure=(TextView)findViewById(R.id.priseEnChrageDetailHeure);
        mValid=(Button)findViewById(R.id.priseEnChrageDetailValid);

        /** Get extra Datas **/
        Intent i= getIntent();
        // This is the deserialized copy carried by the intent, not the instance stored in the
        // Config lists.
        myLivraison = (Livraison)i.getSerializableExtra("livraison");

        // One slot per package. With 0 paquets the array is empty, nbSeen stays 0, and the button
        // below is enabled at once because 0 equals 0.
        etiquetteScanned= new boolean[myLivraison.getPaquets()];
        for(int k=0;k<etiquetteScanned.length;k++){
            etiquetteScanned[k]=false;
        }

        // Counts the label scanned on the list screen; the default 1 applies when the extra is
        // absent. For example seen 2 of 3 marks index 1, shows "1/3" in orange and leaves the
        // button disabled.
        int seen=i.getIntExtra("seen",1);
        if(seen>=1 && seen<=etiquetteScanned.length){
            etiquetteScanned[seen-1]=true;
            nbSeen=1;
        }

        mTitle.setText("Prise en charge de la course \n"+myLivraison.getRfid());
        String mAdresseComplete=myLivraison.getDestinataire()+"\n";
        // For a hotel delivery, the room and hotel address replace the delivery's own street
        // address.
        if(myLivraison.getHotel()!=null){
            mAdresseComplete+="Chambre "+myLivraison.getChambre()+"\n";
            mAdresseComplete+="Hotel "+myLivraison.getHotel().getName()+"\n";
            mAdresseComplete+=myLivraison.getHotel().getAdresse()+"\n"+myLivraison.getHotel().getPtt()+" "+myLivraison.getHotel().getVille()+"\n";
        }
        else{
            mAdresseComplete+=myLivraison.getAdresse()+"\n"+myLivraison.getPtt()+" "+myLivraison.getVille()+"\n";
        }
        mAdresse.setText(mAdresseComplete);
        mBonVert.setText("Bon de vert n°"+myLivraison.getBonvert());

        mHeure.setText("Heure de livraison souhaitée : "+dh.format(myLivraison.getHeurelivraison()));
        mScanned.setText("Etiquettes scannées : "+nbSeen+"/"+myLivraison.getPaquets());
        // Lime and enabled only when every package is counted; orange and disabled otherwise.
        if(nbSeen==myLivraison.getPaquets()){
            mValid.setEnabled(true);
            mScanned.setTextColor(getResources().getColor(R.color.lime));
        }else{
            mValid.setEnabled(false);
            mScanned.setTextColor(getResources().getColor(R.color.orange));
        }
        mValid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validPriseEncharge();
            }
        });

        requestQueue= Volley.newRequestQueue(this);

        /**
         * NFC initialisations
         */
        mAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    private void validPriseEncharge(){
        //show a dialog
        waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
        waitDialog.show();

        // Get user current location
        MainActivity.checkGPSEnabled(this);
        if(MainActivity.instance.checkLocationPermission() == true) {
            Location mobileLocation = MainActivity.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mobileLocation != null) {
                MainActivity.gps.onLocationChanged(mobileLocation);
            } else {
                mobileLocation = MainActivity.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (mobileLocation != null) {
                    MainActivity.gps.onLocationChanged(mobileLocation);
                }
            }
        }

        final double latitude =  MainActivity.gps.getLatitude();
        final double longitude =  MainActivity.gps.getLongitude();

        // The path carries the delivery id, the connected user id and status 1, the same status id
        // recorded locally as "Pris en charge".
        String url=Config.baseUrl + "livraison/statut/"+myLivraison.getId()+"/"+Config.connectedUserId+"/1/TestNorthwind";
        JSONObject jsonData = new JSONObject();
        // Captured once, so a change queued after a failure carries the time of the attempt, not
        // the time the error arrived.
        final Date maDate= new Date();
        try {
            jsonData.put("date", dt.format(maDate));
            jsonData.put("latitude", latitude);
            jsonData.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonArrayRequest jsonArrayRequest = new CustomJsonArrayRequest(Request.Method.POST,url,jsonData, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The first object of the answer must carry a boolean "result". If it is
                    // missing or not a boolean, a JSONException is thrown and the catch below
                    // shows the data error.
                    boolean success = response.getJSONObject(0).getBoolean( "result" );
                    waitDialog.dismiss();
                    if(success) {
                        //update je tableau de mes livraisons et le tableau des livraisons à prendre
                        Livreur moi=new Livreur();
                        moi.setId(Config.connectedUserId);
                        // On success the shared lists are updated before the screen closes, so the
                        // list screen sees the new status when it resumes.
                        registerPriseEnCharge(moi);

                        PriseEnChrageDetailActivity.this.finish();
                    }else{
                        new AlertDialog.Builder(PriseEnChrageDetailActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(" ERREUR ").setMessage("Prise en charge refusée !")
                                .setPositiveButton("OK", null).show();
                    }
                } catch (JSONException e) {
                    waitDialog.dismiss();
                    new AlertDialog.Builder(PriseEnChrageDetailActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(" ERREUR ").setMessage(" Données reçues non conformes, veuillez contacter Northwind si l'erreur persiste.")
                            .setPositiveButton("OK", null).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including a timeout after the retries, is treated as offline.
                // The pickup is recorded locally exactly as on success.
                waitDialog.dismiss();

                //while the server is unreachable, then record the action and mark data as being dirty
                Livreur moi=new Livreur();
                moi.setId(Config.connectedUserId);
                ChangementStatut toSync=new ChangementStatut();
                toSync.setLivreur(moi);
                toSync.setLivraison(myLivraison);
                toSync.setStatut(new Statut(1,"Pris en charge"));
                toSync.setDate(maDate);
                toSync.setLatitude(latitude);
                toSync.setLongitude(longitude);
                // Queued in Config. The list screen sends it on a later resume, when
                // Config.hasDataToSync reports pending data.
                Config.pushChangementStatut(toSync);

                //register the updates similar to the case of a success
                registerPriseEnCharge(moi);

                Toast toast = Toast.makeText(getApplicationContext(), "Echec de la connexon au serveur, les données seront envoyées dès le retour du réseau.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP| Gravity.CENTER, 0, 0);
                toast.show();

                // State is written through Config before finishing, so the queued change and the
                // updated lists are stored as well.
                Config.saveDataOnDisk(PriseEnChrageDetailActivity.this);
                PriseEnChrageDetailActivity.this.finish();
            }
        });
        // Timeout, retry count and backoff for this POST come from Config.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(Config.PUSH_TIMEOUT,Config.PUSH_RETRY,Config.PUSH_BACKOFF));
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Marks this delivery as taken in charge by me in both lists, whether the server accepted the
     * pickup or it was queued. Entries are matched by rfid because myLivraison came through the
     * intent and is not the instance held in the lists.
     */
    private void registerPriseEnCharge(Livreur moi){
        // A delivery missing from mesLivraisons is added as the intent copy itself. In
        // aPrendreEnCharge the matching entry only gets the new status and courier; it is not
        // removed.
        boolean found=false;
        for(Livraison l : Config.mesLivraisons){
            if(myLivraison.getRfid().equalsIgnoreCase(l.getRfid())){
                l.setStatut(new Statut(1,"Pris en charge"));
                l.setLivreur(moi);
                found=true;
                break;
            }
        }
        if(!found){
            myLivraison.setStatut(new Statut(1,"Pris en charge"));
            myLivraison.setLivreur(moi);
            Config.mesLivraisons.add(myLivraison);
        }

        for(Livraison l : Config.aPrendreEnCharge){
            if(myLivraison.getRfid().equalsIgnoreCase(l.getRfid())){
                l.setStatut(new Statut(1,"Pris en charge"));
                l.setLivreur(moi);
                break;
            }
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Config.checkCredentialsValidity(this)) {

            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
            // Same reader mode setup as the list screen. Here a scan can only count labels of this
            // one delivery.
            mAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tagDetected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MifareUltralight ntag = MifareUltralight.get(tagDetected);
                            if(ntag!=null){
                                String[] data= RfidUtils.readNTAG213(tagDetected, 20).split(":");
                                if(data.length==3){
                                    String rfid=data[0];
                                    //vérification de l'existence
                                    if(myLivraison.getRfid().equalsIgnoreCase(rfid)){
                                        int myNumero;
                                        try {
                                            myNumero=Integer.parseInt(data[1]);
                                        } catch (NumberFormatException e) {
                                            // A non-numeric package number drops the scan
                                            // silently.
                                            return;
                                        }
                                        // With 3 packages, scanning label 2 twice counts it once.
                                        // Label 0, label 4 and repeats are ignored without a
                                        // message.
                                        if(myNumero>=1 && myNumero<=etiquetteScanned.length && !etiquetteScanned[myNumero-1]){
                                            etiquetteScanned[myNumero-1]=true;
                                            nbSeen++;
                                            if(nbSeen==myLivraison.getPaquets()){
                                                mValid.setEnabled(true);
                                                mScanned.setText("Etiquettes scannées : "+nbSeen+"/"+myLivraison.getPaquets());
                                                mScanned.setTextColor(getResources().getColor(R.color.lime));
                                            }else{
                                                mValid.setEnabled(false);
                                                mScanned.setText("Etiquettes scannées : "+nbSeen+"/"+myLivraison.getPaquets());
                                                mScanned.setTextColor(getResources().getColor(R.color.orange));
                                            }
                                        }
                                    }else{
                                        new AlertDialog.Builder(PriseEnChrageDetailActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(" ERREUR ").setMessage("Cette étiquette ne fait pas partie de la course n°"+myLivraison.getRfid())
                                                .setPositiveButton("OK", null).show();
                                    }
                                }
                            }
                        }
                    });
                }
            },NfcAdapter.FLAG_READER_NFC_A |NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,options);

        }
    }

    @Override
    public void onPause() {
        // Reader mode is turned off while paused and turned on again by onResume.
        mAdapter.disableReaderMode(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops this screen's request queue so no further requests are dispatched once the
        // activity is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }
}
