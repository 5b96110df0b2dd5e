/*
 * Static helpers that hold the app's shared state: the session of the connected user, cached lists
 * of couriers, shops and deliveries, and a queue of status changes still waiting to be sent to the
 * backend. syncData pulls the lists with blocking GET requests on one shared Volley queue, waits
 * for each answer with a CountDownLatch, and writes everything to disk once the last list has
 * parsed. syncChangementsStatut posts pending changes one by one in insertion order, stops at the
 * first failure, drops confirmed entries, and then refreshes and saves. saveDataOnDisk and
 * loadDataFromDisk use Java serialization in the app's files directory, with per-user file names
 * for deliveries. Volley delivers responses on the main thread, so both sync methods must be
 * called from a background thread or their latches never open.
 */
package velrivo.ubipost_courses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velrivo.ubipost_courses.dialogs.ProgressUpdateDialog;
import velrivo.ubipost_courses.entity.Boutique;
import velrivo.ubipost_courses.entity.ChangementStatut;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.helpers.CustomJsonArrayRequest;

/**
 * Helpers statiques pour récupérer des données sur le SI
 */

public class Config {
    /**
     * DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff multiplier,
     * so 1000, 0 and 0 give each sync GET a single attempt that fails after one second.
     */
    static public int GET_TIMEOUT = 1000;
    static public int PUSH_TIMEOUT = 5000;
    static public int GET_RETRY = 0;
    static public int PUSH_RETRY = 0;
    static public int GET_BACKOFF = 0;
    static public int PUSH_BACKOFF = 0;
    /**
     * Formats the "date" field of each status change body in syncChangementsStatut.
     */
    static public SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static public SimpleDateFormat dh = new SimpleDateFormat("HH:mm");
    /**
     * Formats the date and time written into the SMS sent when a delivery is confirmed.
     */
    static public SimpleDateFormat smsFormat = new SimpleDateFormat("dd/MM/yyyy à HH:mm");
    static public String baseUrl = "https://backend.example/cdc/public/";
    /**
     * A non-null value means someone is logged in; checkCredentialsValidity uses it together with
     * connectionTimestamp.
     */
    static public String connectedUser = null;
    /**
     * Goes into the delivery URL and into the names of the per-user files, so it must be set
     * before syncing, saving or loading.
     */
    static public int connectedUserId = 0;
    /**
     * When null, syncData skips both courier-specific requests and fetches only the pickup list.
     */
    static public String connectedUserRfid = null;
    /**
     * Set when the class loads; checkCredentialsValidity treats the session as expired once this
     * plus CREDENTIALS_VALIDITY has passed.
     */
    static public long connectionTimestamp = System.currentTimeMillis();
    /**
     * syncData refills these lists in place with clear and addAll, but loadDataFromDisk assigns
     * new list objects, so references taken before a load keep the old contents.
     */
    static public List<Livraison> mesLivraisons = new ArrayList<>();
    static public List<Boutique> mesBoutiques = new ArrayList<>();
    static public List<Livraison> aPrendreEnCharge = new ArrayList<>();
    /**
     * The list object is also the lock for every access to pending changes; loadDataFromDisk swaps
     * in the deserialized list, and synchronized blocks that start after that lock the new object.
     */
    private static List<ChangementStatut> changementStatutsToSync = new ArrayList<>();
    public static List<Livreur> livreursHorsConnexion = new ArrayList<>();
    /**
     * Request codes passed to requestPermissions; the activity's permission callback receives them
     * back to tell the storage and phone requests apart.
     */
    public static final int RC_HANDLE_STORAGE_PERM = 3;
    public static final int RC_HANDLE_PHONE_PERM = 4;
    /**
     * Eight hours in milliseconds: 8 × 3,600,000 = 28,800,000.
     */
    public static final long CREDENTIALS_VALIDITY = 28800000L;
    /**
     * Created lazily by syncQueue and kept for the life of the process.
     */
    private static RequestQueue syncQueue;

    /**
     * One request queue for every sync, so its dispatcher threads are started once
     */
    private static synchronized RequestQueue syncQueue(Context c) {
        // The application context is used so the queue, held in a static field, does not keep the
        // calling activity alive.
        if (syncQueue == null) syncQueue = Volley.newRequestQueue(c.getApplicationContext());
        return syncQueue;
    }

    /**
     * Counts every entry still in the list; confirmed ones only leave it when refreshSyncedLists
     * runs.
     */
    public static boolean hasDataToSync() {
        synchronized (changementStatutsToSync) {
            return !changementStatutsToSync.isEmpty();
        }
    }

    /**
     * Only adds in memory, at the end of the list, which sets the order of posting; the change
     * reaches disk on the next saveDataOnDisk.
     */
    public static void pushChangementStatut(ChangementStatut c) {
        synchronized (changementStatutsToSync) {
            changementStatutsToSync.add(c);
        }
    }

    /**
     * The lock is held for the whole sync, so other threads calling pushChangementStatut or
     * hasDataToSync wait for up to three one-second requests. syncChangementsStatut calls this
     * while already holding the same lock, which works because Java monitors are reentrant. Any
     * early return ends the sync without saving to disk.
     */
    public static void syncData(final Context c) {
        synchronized (changementStatutsToSync) {

            RequestQueue requestQueue = syncQueue(c);

            if (connectedUserRfid != null) {
                //Requete pour récupérer la liste des livreurs
                final CountDownLatch countDownLiv = new CountDownLatch(1);
                // A one-element array, because the anonymous listeners can only capture final
                // variables; it ends up holding either the response String or the VolleyError.
                final Object[] responseLivHolder = new Object[1];

                StringRequest requestLiv = new StringRequest(Request.Method.GET, baseUrl + "livreur/liste/" + connectedUserRfid,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                responseLivHolder[0] = response;
                                // Releases the await below; both listeners count down, so either
                                // outcome unblocks the thread.
                                countDownLiv.countDown();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        responseLivHolder[0] = error;
                        countDownLiv.countDown();
                    }
                });
                requestLiv.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT,
                        Config.GET_RETRY,
                        Config.GET_BACKOFF));
                requestQueue.add(requestLiv);
                try {
                    // If the wait is interrupted, the holder stays null: null is not a
                    // VolleyError, Gson returns null for a null string, and the method returns at
                    // the null check without changing anything.
                    countDownLiv.await();
                } catch (InterruptedException ex) {
                }


                // A failed courier request is skipped and the sync goes on with the deliveries,
                // unlike the two requests that follow.
                if (!(responseLivHolder[0] instanceof VolleyError)) {
                    String response = (String) responseLivHolder[0];
                    try {
                        // Dates in the JSON carry no time zone, so they are read in the device's
                        // default zone.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds Livreur objects rather than maps.
                        Type listType = new TypeToken<ArrayList<Livreur>>() {
                        }.getType();
                        List<Livreur> its = gson.fromJson(response, listType);
                        // An empty answer parses to null: the stored list is kept
                        if (its == null) return;
                        // Clearing only after a successful parse means a parse failure leaves the
                        // previous list intact.
                        livreursHorsConnexion.clear();
                        livreursHorsConnexion.addAll(its);
                    } catch (Exception e) {
                        // A malformed answer ends the whole sync: the delivery lists are not
                        // fetched and nothing is saved.
                        return;
                    }
                }

                //Requete pour récupérer la liste des livraisons en cours
                final CountDownLatch countDownLivraison = new CountDownLatch(1);
                final Object[] responseLivraisonHolder = new Object[1];

                // Fetches the deliveries assigned to the connected user, identified by
                // connectedUserId.
                StringRequest requestL = new StringRequest(Request.Method.GET, baseUrl + "livraison/maliste/" + connectedUserId + "/API_KEY_PLACEHOLDER",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                responseLivraisonHolder[0] = response;
                                countDownLivraison.countDown();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        responseLivraisonHolder[0] = error;
                        countDownLivraison.countDown();
                    }
                });
                requestL.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT,
                        Config.GET_RETRY,
                        Config.GET_BACKOFF));
                requestQueue.add(requestL);
                try {
                    countDownLivraison.await();
                } catch (InterruptedException ex) {
                }


                // Unlike the courier list, a network error here aborts the sync before the pickup
                // list is fetched.
                if (responseLivraisonHolder[0] instanceof VolleyError) {
                    return;
                } else {
                    String response = (String) responseLivraisonHolder[0];
                    try {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        Type listType = new TypeToken<ArrayList<Livraison>>() {
                        }.getType();
                        List<Livraison> its = gson.fromJson(response, listType);
                        // A null parse result stops the sync and keeps the stored deliveries, as
                        // with the courier list.
                        if (its == null) return;
                        mesLivraisons.clear();
                        mesLivraisons.addAll(its);
                    } catch (Exception e) {
                        return;
                    }
                }

            }
            //Requete pour récupérer la liste des livraisons à prendre en charge
            final CountDownLatch countDownPeC = new CountDownLatch(1);
            final Object[] responsePeCHolder = new Object[1];

            StringRequest request = new StringRequest(Request.Method.GET, baseUrl + "livraison/liste/API_KEY_PLACEHOLDER",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            responsePeCHolder[0] = response;
                            countDownPeC.countDown();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    responsePeCHolder[0] = error;
                    countDownPeC.countDown();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(Config.GET_TIMEOUT,
                    Config.GET_RETRY,
                    Config.GET_BACKOFF));
            requestQueue.add(request);
            try {
                countDownPeC.await();
            } catch (InterruptedException ex) {
            }


            // On a network error the if is skipped and the method ends without reaching
            // saveDataOnDisk.
            if (!(responsePeCHolder[0] instanceof VolleyError)) {
                String response = (String) responsePeCHolder[0];
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    Type listType = new TypeToken<ArrayList<Livraison>>() {
                    }.getType();
                    final List<Livraison> its = gson.fromJson(response, listType);
                    if (its == null) return;
                    aPrendreEnCharge.clear();
                    aPrendreEnCharge.addAll(its);
                } catch (Exception e) {
                    return;
                }
                // Reached only when this last list parsed, and it writes all lists, including any
                // that an earlier step left unchanged.
                saveDataOnDisk(c);
            }
        }
    }

    /**
     * Posts each unconfirmed change and blocks until its answer arrives. hasErrors is set only by
     * a network error. A false result or a malformed answer also stops the loop but still lets
     * syncData run. Example with three pending changes where the second gets result false: the
     * first is marked synced, the third is not sent, the first is removed, and syncData still
     * runs.
     */
    public static void syncChangementsStatut(final Context c) {

        RequestQueue requestQueue = syncQueue(c);

        final Object[] responseHolder = new Object[1];
        boolean hasErrors = false;
        synchronized (changementStatutsToSync) {
            // Entries are only flagged inside the loop, never removed, so iterating while holding
            // the lock raises no ConcurrentModificationException; removal is left to
            // refreshSyncedLists.
            for (final ChangementStatut chgt : changementStatutsToSync) {

                // Entries already confirmed are skipped but stay in the list until
                // refreshSyncedLists removes them.
                if (chgt.synced) continue;

                // Un verrou par requête, pour attendre la réponse de chaque changement
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                // The delivery, courier and status ids go in the path; if any of them is null, a
                // NullPointerException leaves the method before anything is saved.
                String url = baseUrl + "livraison/statut/" + chgt.getLivraison().getId() + "/" + chgt.getLivreur().getId() + "/" + chgt.getStatut().getId() + "/API_KEY_PLACEHOLDER";

                // Android's JSONObject.put removes the key when given a null value, so a missing
                // signature or comment is simply absent from the body.
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("date", dt.format(chgt.getDate()));
                    jsonData.put("nbseen", chgt.getNbScanned());
                    jsonData.put("signature", chgt.getSignature());
                    jsonData.put("latitude", chgt.getLatitude());
                    jsonData.put("longitude", chgt.getLongitude());
                    jsonData.put("commentaire", chgt.getCommentaire());
                } catch (JSONException e) {
                    // On a JSONException the request is still sent, carrying only the fields added
                    // before the failure.
                    e.printStackTrace();
                }


                CustomJsonArrayRequest jsonArrayRequest = new CustomJsonArrayRequest
                        (Request.Method.POST, url, jsonData, new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                responseHolder[0] = response;
                                countDownLatch.countDown();
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                responseHolder[0] = error;
                                countDownLatch.countDown();
                            }
                        });

                // One attempt with a one-second timeout and no backoff, like the sync GETs.
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                        1000,
                        0,
                        0f));

                requestQueue.add(jsonArrayRequest);

                try {
                    countDownLatch.await();
                } catch (InterruptedException ex) {
                }


                // A network error stops the loop; this change and all later ones stay pending for
                // the next call.
                if (responseHolder[0] instanceof VolleyError) {
                    hasErrors = true;
                    break;
                } else {
                    JSONArray response = (JSONArray) responseHolder[0];
                    try {
                        // The answer is expected as an array whose first object has a boolean
                        // "result"; an empty array or a missing key throws JSONException and stops
                        // the loop.
                        JSONObject result = response.getJSONObject(0);
                        boolean success = result.getBoolean("result");
                        if (success) {
                            // Marked before the SMS attempt, so a failure while sending cannot
                            // undo the confirmation.
                            chgt.synced = true;

                            try {
                                Livraison myLivraison = chgt.getLivraison();
                                String message = "Service Livraisons : le chauffeur a livré la commande Bon vert " + myLivraison.getBonvert() + " au destinataire " + myLivraison.getDestinataire() + " le " + smsFormat.format(chgt.getDate());
                                // Only status id 2 sends an SMS. A null SMS number throws inside
                                // the try and is swallowed, and the return value of sendMessage is
                                // ignored.
                                if (chgt.getStatut().getId() == 2) sendMessage(myLivraison.getSms().trim(), message);
                            } catch (Exception ex) {
                            }

                        } else {
                            break;
                        }
                    } catch (JSONException e) {
                        break;
                    }
                }

            }

            // Runs even after a failure, so changes already confirmed are not posted a second
            // time.
            refreshSyncedLists();
            if (!hasErrors) {
                syncData(c);
                // Saves even when syncData returned early, so the trimmed pending list still
                // reaches disk.
                saveDataOnDisk(c);
            }
        }
    }


    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        // Stays 0 if the package lookup fails, which makes any server version above 0 look newer
        // in checkAndUpdateRequest.
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return code;
    }

    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        // Returned as is when the package lookup fails.
        String version = "debug";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    public static void saveDataOnDisk(Context context) {
        // Runs first so confirmed changes are not written back to disk.
        refreshSyncedLists();

        //Livreurs hors connexion
        File liv = new File(context.getFilesDir(), "livreurs");
        if (liv.exists()) {
            // Each file is deleted before it is rewritten, so a failed write leaves the file
            // missing or incomplete rather than keeping the old copy.
            liv.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(liv);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // ArrayList is serializable, but every element must be too; if one is not, writeObject
            // throws NotSerializableException, an IOException, which is printed, and the next file
            // is still written.
            oos.writeObject(livreursHorsConnexion);
            oos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //Boutiques hors connexion
        File bt = new File(context.getFilesDir(), "boutiques");
        if (bt.exists()) {
            bt.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(bt);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mesBoutiques);
            oos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //Livraisons hors connexion pour un livreur
        File order = new File(context.getFilesDir(), "livraisons." + connectedUserId);
        if (order.exists()) {
            order.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(order);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mesLivraisons);
            oos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //Livraisons à prendre en charge
        File pec = new File(context.getFilesDir(), "aprendreencharge." + connectedUserId);
        if (pec.exists()) {
            pec.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(pec);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(aPrendreEnCharge);
            oos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //Changements de status à synchroniser
        File liSta = new File(context.getFilesDir(), "changementstosync");
        if (liSta.exists()) {
            liSta.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(liSta);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(changementStatutsToSync);
            oos.close();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each existing file replaces the matching static list with a new object, and a missing file
     * keeps the list held in memory. connectedUserId must be set first, or the per-user files of
     * another id are read.
     */
    public static void loadDataFromDisk(Context context) {
        //Livreurs hors connexion
        File liv = new File(context.getFilesDir(), "livreurs");
        if (liv.exists()) {
            try {
                FileInputStream fis = new FileInputStream(liv);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast is unchecked: a file holding another type only fails later, when an
                // element is used.
                livreursHorsConnexion = (List<Livreur>) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                // A read error is printed and loading goes on with the next file.
                ioe.printStackTrace();
            } catch (ClassNotFoundException c) {
                System.out.println("Class not found");
                c.printStackTrace();
            }
        }

        //Boutiques hors connexion
        File bt = new File(context.getFilesDir(), "boutiques");
        if (bt.exists()) {
            try {
                FileInputStream fis = new FileInputStream(bt);
                ObjectInputStream ois = new ObjectInputStream(fis);
                mesBoutiques = (List<Boutique>) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (ClassNotFoundException c) {
                System.out.println("Class not found");
                c.printStackTrace();
            }
        }
        //livraisons pour un livreur spécifique
        File order = new File(context.getFilesDir(), "livraisons." + connectedUserId);
        if (order.exists()) {
            try {
                FileInputStream fis = new FileInputStream(order);
                ObjectInputStream ois = new ObjectInputStream(fis);
                mesLivraisons = (List<Livraison>) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (ClassNotFoundException c) {
                System.out.println("Class not found");
                c.printStackTrace();
            }
        }

        //Livraisons à prendre en charge
        File pec = new File(context.getFilesDir(), "aprendreencharge." + connectedUserId);
        if (pec.exists()) {
            try {
                FileInputStream fis = new FileInputStream(pec);
                ObjectInputStream ois = new ObjectInputStream(fis);
                aPrendreEnCharge = (List<Livraison>) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (ClassNotFoundException c) {
                System.out.println("Class not found");
                c.printStackTrace();
            }
        }

        //Changements de status à synchroniser
        File liSta = new File(context.getFilesDir(), "changementstosync");
        if (liSta.exists()) {
            try {
                FileInputStream fis = new FileInputStream(liSta);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Replaces the list that serves as the lock for pending changes.
                changementStatutsToSync = (List<ChangementStatut>) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A read error here returns before refreshSyncedLists, leaving the list as it was
                // in memory.
                return;
            } catch (ClassNotFoundException c) {
                System.out.println("Class not found");
                c.printStackTrace();
                return;
            }
        }

        // Drops entries saved while already confirmed, so they are not sent again.
        refreshSyncedLists();
    }

    public static void refreshSyncedLists() {
        synchronized (changementStatutsToSync) {
            // Collects first and removes afterwards, because removing during the for-each would
            // throw ConcurrentModificationException.
            List<ChangementStatut> toDelete = new ArrayList<>();
            for (ChangementStatut it : changementStatutsToSync) {
                if (it.synced) toDelete.add(it);
            }

            for (ChangementStatut i : toDelete) {
                // remove(Object) drops the first element equal to each collected entry.
                changementStatutsToSync.remove(i);
            }
        }
    }


    /**
     * Vérifie si les identifiants de connexion sont encore valides pour l'utilisateur courant
     *
     * @param context activité depuis laquelle l'écran de connexion est ouvert si besoin
     */
    public static boolean checkCredentialsValidity(Activity context) {
        boolean ok = false;
        // The check is strict: at exactly eight hours after login the session is still valid, and
        // one millisecond later it has expired. Example: if the user logged in at time T, a call
        // at T + 28,800,001 ms opens the login screen and returns false even though connectedUser
        // is set.
        if (connectionTimestamp + CREDENTIALS_VALIDITY < System.currentTimeMillis()) {
            Intent intent = new Intent(context, LoginActivity.class);
            // If a login screen is already in the task, CLEAR_TOP closes the activities above it
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (connectedUser != null) {
            ok = true;
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        return ok;


    }

    /**
     * Builds the request but does not send it; the caller must add it to a queue. The context must
     * be an Activity, because the dialog needs one and the download button casts it. The answer is
     * read as an array whose first object holds "version" and "url", and the dialog appears only
     * when that version is higher than the installed versionCode.
     */
    public static JsonArrayRequest checkAndUpdateRequest(final Context context) {
        JsonArrayRequest updateRequest = new JsonArrayRequest
                (Request.Method.GET, baseUrl + "android/version", null, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(final JSONArray response) {
                        try {
                            JSONObject result = response.getJSONObject(0);
                            int version = result.getInt("version");
                            final String url = result.getString("url");
                            if (version > getVersionCode(context)) {
                                AlertDialog.Builder alertDialogBuilder;
                                // The Material alert theme exists only from API 21 on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    alertDialogBuilder = new AlertDialog.Builder(context);
                                }
                                alertDialogBuilder.setTitle("Mise à jour disponible")
                                        .setMessage("Une mise à jour de l'application est disponible, l'installez maintenant ?")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                new ProgressUpdateDialog((Activity) context, "Téléchargement en cours...", url).show();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is only printed; no dialog appears.
                        System.out.println(error.getMessage());
                    }
                }
                );
        return updateRequest;

    }

    public static void requestExternalStoragePermission(final Activity context) {
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // shouldShowRequestPermissionRationale returns false if the permission was never asked for
        // or the user chose not to be asked again, and then both permissions are requested right
        // away.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(context, permissions, RC_HANDLE_STORAGE_PERM);
            return;
        }

        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(context, permissions, RC_HANDLE_STORAGE_PERM);
            return;
        }

        // Reached only when both calls above returned true; the request is then made only after
        // the user taps OK on the Snackbar.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(context, permissions,
                        RC_HANDLE_STORAGE_PERM);
            }
        };

        Snackbar.make(context.getWindow().getDecorView().findViewById(android.R.id.content), "Droits d'accès au système de fichier nécessaires",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", listener)
                .show();
    }

    public static void requestCallPhonePermission(final Activity context) {
        final String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
        // Both branches make the same request; the rationale check does not change the outcome.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(context, permissions, RC_HANDLE_PHONE_PERM);
            return;
        } else {
            ActivityCompat.requestPermissions(context, permissions, RC_HANDLE_PHONE_PERM);
        }
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed
        // here, so the caller still owns both.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Sending Sms
     *
     * @return true si le SMS est parti ou s'il n'y avait rien à envoyer, false en cas d'échec
     */
    public static boolean sendMessage(String strMobileNo,
                                      String strMessage) {
        // Stays false if the send throws, for example a SecurityException when the SMS permission
        // is missing.
        boolean result = false;

        // Null or blank input counts as nothing to send and returns true, so callers cannot tell
        // it apart from a real send.
        if (strMobileNo == null) {
            return true;
        }

        if (strMessage == null) {
            return true;
        }
        if (strMobileNo.trim().isEmpty()) {
            return true;
        }
        try {
            SmsManager sm = SmsManager.getDefault();
            // The null intents mean no sent or delivery report is requested, so true only means
            // the message was handed to SmsManager.
            sm.sendTextMessage(strMobileNo, null, strMessage, null, null);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
