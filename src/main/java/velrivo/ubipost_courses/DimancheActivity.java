/*
 * Lets a user register a pickup by scanning an NFC tag, filling in two text fields and choosing a
 * shop from a spinner, then posting it to the server. On resume, with valid credentials, it turns
 * on NFC reader mode and fetches both the shop list and the list of open entries. A scanned tag is
 * accepted only if its identifier is in that list, and it is then kept in tagId. The validate
 * button checks tagId and the two fields before validateDimanche sends the POST, and a positive
 * answer closes the screen after OK. onPause turns reader mode off again.
 */
package velrivo.ubipost_courses;

import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.Boutique;
import velrivo.ubipost_courses.entity.Dimanche;
import velrivo.ubipost_courses.helpers.CustomJsonArrayRequest;
import velrivo.ubipost_courses.helpers.RfidUtils;

public class DimancheActivity extends AppCompatActivity {
    /**
     * Device NFC adapter, put into reader mode in onResume and taken out of it in onPause.
     */
    private NfcAdapter mAdapter;

    /**
     * Queue for every server request of this screen; Volley delivers the responses on the main
     * thread, so the handlers may touch views directly.
     */
    private RequestQueue requestQueue;

    private EditText mBonVert, mDestinataire;
    private TextView mScanned;
    private Spinner mBoutiques;
    private Button mValid;
    private TextView mTitle;
    /**
     * Backed directly by Config.mesBoutiques, so getBoutiques refills that list in place and
     * notifies this adapter instead of building a new one.
     */
    private ArrayAdapter boutiqueAdapter;

    /**
     * Replaced each time a request starts: the instance shown in onResume is dismissed by
     * getBoutiques, and the one from validateDimanche by that request's own handlers.
     */
    private WaitDialog waitDialog;

    /**
     * Identifier of the last scanned tag found in dimanches. It is null until such a tag is read
     * and is reset to null when an unknown tag is read, and while it is null the validate button
     * does nothing.
     */
    private String tagId = null;

    /**
     * Entries fetched by getDimanches that each scanned tag is checked against; each successful
     * fetch replaces the whole list.
     */
    private ArrayList<Dimanche> dimanches = new ArrayList<>();

    /**
     * Formats the current time for the "date" field of the POST body, as year-month-day followed
     * by 24-hour hours:minutes:seconds.
     */
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dimanche);
        mTitle = (TextView) findViewById(R.id.dimancheTitle);
        mScanned = (TextView) findViewById(R.id.dimancheScanned);
        mScanned.setText("Aucune étiquette scannée...");
        mBonVert = (EditText) findViewById(R.id.dimancheBonVert);
        mDestinataire = (EditText) findViewById(R.id.dimancheDest);
        mBoutiques = (Spinner) findViewById(R.id.dimancheBoutique);
        mValid = (Button) findViewById(R.id.dimancheValid);
        boutiqueAdapter = new ArrayAdapter<Boutique>(DimancheActivity.this, android.R.layout.simple_spinner_item, Config.mesBoutiques);
        mBoutiques.setAdapter(boutiqueAdapter);

        requestQueue = Volley.newRequestQueue(this);
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        findViewById(R.id.dimancheCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without sending anything.
                finish();
            }
        });

        mValid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an accepted tag, the mBonVert field is checked first and then
                // mDestinataire. A blank or whitespace-only value in either gives its own error
                // dialog, and the request is sent only when both are filled.
                if(tagId != null) {
                    if (mBonVert.getText().toString().trim().isEmpty()) {
                        new AlertDialog.Builder(DimancheActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(" ERREUR ")
                                .setMessage(" Vous devez saisir un numéro de bon vert !")
                                .setPositiveButton("OK", null)
                                .show();
                    } else if (mDestinataire.getText().toString().trim().isEmpty()) {
                        new AlertDialog.Builder(DimancheActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(" ERREUR ")
                                .setMessage(" Vous devez saisir un nom de destinataire !")
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        validateDimanche();
                    }
                }
            }
        });
    }

    /**
     * Sends the pickup as a POST whose path carries the tag, the connected user and the chosen
     * shop. The JSON body carries the time, both field values and the position read from
     * MainActivity.gps. The answer is read as a JSON array whose first object holds a boolean
     * "result".
     */
    private void validateDimanche(){
        waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
        waitDialog.show();

        // Spinner items come from Config.mesBoutiques, so the cast to Boutique holds; the shop's
        // id goes into the URL.
        int id_boutique = ((Boutique) mBoutiques.getSelectedItem()).getId();
        double latitude = MainActivity.gps.getLatitude();
        double longitude = MainActivity.gps.getLongitude();

        // Path segments in order: tag id, connected user id, shop id, then a fixed last segment.
        String url = Config.baseUrl + "livraison/dimanche/"+tagId+"/"+Config.connectedUserId+"/"+id_boutique+"/TestVelriVo";

        JSONObject jsonData = new JSONObject();
        // A failed put only prints the stack trace; the request is still sent with whatever fields
        // were added before it.
        try {
            jsonData.put("date", dt.format(new Date()));
            jsonData.put("bonvert", mBonVert.getText());
            jsonData.put("destinataire", mDestinataire.getText());
            jsonData.put("latitude", latitude);
            jsonData.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonArrayRequest jsonArrayRequest = new CustomJsonArrayRequest(Request.Method.POST, url, jsonData,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // An empty array, or a missing or non-boolean "result", throws
                            // JSONException and goes to the catch below, which shows the
                            // invalid-data dialog.
                            boolean success = response.getJSONObject(0).getBoolean("result");
                            waitDialog.dismiss();
                            if (success){
                                // Fetches the list again while the success dialog is up; pressing
                                // OK then closes the activity.
                                getDimanches();
                                new AlertDialog.Builder(DimancheActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(" Succès ")
                                        .setMessage("Prise en charge effectuée !")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();

                            }else {
                                // A false result leaves the form and tagId as they are, so the
                                // same pickup can be sent again.
                                new AlertDialog.Builder(DimancheActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(" ERREUR ")
                                        .setMessage("Prise en charge refusée !")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        } catch (JSONException e) {
                            waitDialog.dismiss();
                            new AlertDialog.Builder(DimancheActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(" ERREUR ")
                                    .setMessage(" Données reçues non conformes, veuillez contacter Exemplia si l'erreur persiste.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure ends here, and nothing is kept for sending later.
                waitDialog.dismiss();
                new AlertDialog.Builder(DimancheActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(" Pas de réseau ")
                        .setMessage("Echec de la connexion au serveur, la prise en charge n'est pas disponible hors connexion !")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Fetches the shop list and parses it with Gson into Boutique objects. It then replaces the
     * contents of Config.mesBoutiques, refreshes the spinner and saves the data through Config. It
     * also dismisses the wait dialog shown by onResume, on success or on failure.
     */
    private void getBoutiques(){
        StringRequest request = new StringRequest(Request.Method.GET, Config.baseUrl+"boutique/liste/TestVelriVo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                Type listType = new TypeToken<ArrayList<Boutique>>() {
                }.getType();
                ArrayList<Boutique> its = gson.fromJson(response, listType);

                // Cleared and refilled rather than reassigned because boutiqueAdapter holds this
                // same list object.
                Config.mesBoutiques.clear();
                Config.mesBoutiques.addAll(its);
                boutiqueAdapter.notifyDataSetChanged();

                waitDialog.dismiss();
                Config.saveDataOnDisk(DimancheActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                waitDialog.dismiss();
                InfoDialog alert = new InfoDialog(DimancheActivity.this, "Impossible de se connecter au serveur !\n");
                alert.show();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Fetches the open entries and replaces the dimanches field with the parsed list. Failures are
     * ignored and keep the previous list, and this method never touches the wait dialog.
     */
    private void getDimanches(){
        StringRequest request = new StringRequest(Request.Method.GET, Config.baseUrl+"livraison/listedimanches/TestVelriVo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                Type listType = new TypeToken<ArrayList<Dimanche>>() {
                }.getType();
                synchronized (dimanches) {
                    dimanches = gson.fromJson(response, listType);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        requestQueue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reader mode and both fetches start only when Config reports valid credentials; otherwise
        // the screen keeps the lists it already has.
        if (Config.checkCredentialsValidity(this)) {
            Bundle options = new Bundle();
            // Asks the system to check every 1500 ms that the tag is still in range.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
            mAdapter.enableReaderMode(
                    this,
                    new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(final Tag tag) {
                            // The callback's work is posted to the UI thread, where the views and
                            // tagId are updated.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Tags that do not support MIFARE Ultralight access are
                                    // ignored.
                                    MifareUltralight ntag = MifareUltralight.get(tag);
                                    if (ntag != null) {
                                        String textAsRead = RfidUtils.readNTAG213(tag, 20);
                                        // Only text with exactly three colon-separated fields is
                                        // used, and the first field is the id. For example,
                                        // "A1:2:x" gives rfid "A1", while "A1:2:" gives only two
                                        // fields, because split drops trailing empty strings, so
                                        // it is ignored.
                                        String[] datas = textAsRead.split(":");
                                        if (datas.length == 3) {
                                            String rfid = datas[0];
                                            boolean isDimanche = false;
                                            synchronized (dimanches) {
                                                for (Dimanche d : dimanches) {
                                                    // Case-insensitive comparison, so "a1" read from a
                                                    // tag matches "A1" in the list.
                                                    if (d.getRfid().equalsIgnoreCase(rfid)) {
                                                        isDimanche = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (isDimanche) {
                                                mScanned.setText("Etiquette scannée : " + rfid);
                                                mScanned.setTextColor(getResources().getColor(R.color.lime));
                                                // Kept for validateDimanche, which puts it in the
                                                // request URL.
                                                tagId = rfid;
                                            } else {
                                                mScanned.setText("Cette étiquette n'est pas une étiquette satellite ou a déjà été prise en charge. ");
                                                mScanned.setTextColor(getResources().getColor(R.color.red));
                                                // Cleared so that a previously accepted tag cannot
                                                // be submitted after an unknown one has been
                                                // scanned.
                                                tagId = null;
                                            }
                                        }
                                    }
                                }

                            });
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    options);

            // Shown before both fetches, and only getBoutiques dismisses it.
            waitDialog = new WaitDialog(this, "Connexion en cours, veuillez patienter...");
            waitDialog.show();
            getBoutiques();
            getDimanches();
        }
    }

    @Override
    public void onPause(){
        // Stops tag scanning while the screen is not in the foreground; onResume turns it on
        // again.
        mAdapter.disableReaderMode(this);
        super.onPause();
    }

}
