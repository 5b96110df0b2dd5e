package velrivo.ubipost_courses;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import velrivo.ubipost_courses.dialogs.WaitDialog;
import velrivo.ubipost_courses.entity.ChangementStatut;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.entity.Statut;
import velrivo.ubipost_courses.helpers.GPSTracker;
import velrivo.ubipost_courses.stubs.BackOffice;
import velrivo.ubipost_courses.stubs.Ntag213;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in back office, with the NFC reader of the stand-in tags.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackOffice backOffice;
    private HttpServer answering;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        backOffice = new BackOffice();
        Config.baseUrl = backOffice.url();
        Config.connectedUser = null;
        Config.connectedUserId = 0;
        Config.connectedUserRfid = null;
        Config.connectionTimestamp = System.currentTimeMillis();
        Config.mesLivraisons = new ArrayList<>();
        Config.mesBoutiques = new ArrayList<>();
        Config.aPrendreEnCharge = new ArrayList<>();
        Config.livreursHorsConnexion = new ArrayList<>();
        queueField().set(null, new ArrayList<>());
        Field sync = Config.class.getDeclaredField("syncQueue");
        sync.setAccessible(true);
        if (sync.get(null) != null) ((RequestQueue) sync.get(null)).stop();
        sync.set(null, null);
        MainActivity.gps = new GPSTracker();
    }

    private static Field queueField() throws NoSuchFieldException {
        Field queue = Config.class.getDeclaredField("changementStatutsToSync");
        queue.setAccessible(true);
        return queue;
    }

    /**
     * Config's queue of status changes to sync.
     */
    @SuppressWarnings("unchecked")
    protected static List<ChangementStatut> queue() throws Exception {
        return (List<ChangementStatut>) queueField().get(null);
    }

    @After
    public void stopBackOffice() {
        backOffice.stop();
        if (answering != null) answering.stop(0);
    }

    /**
     * Points the app at a server that answers each path with the body the function gives ("" for
     * an empty answer), in place of the back office. It answers only while the test doesn't hold it.
     */
    protected HttpServer answering(Function<String, String> body) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            synchronized (server) {
                answer = body.apply(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Config.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return answering = server;
    }

    protected static boolean waitDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WaitDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * The message of the alert dialog shown last.
     */
    protected static String lastMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Logs in the courier of the stand-in data with that id, as LoginActivity does.
     */
    protected void logIn(int id, String name, String rfid) {
        Config.connectedUser = name;
        Config.connectedUserId = id;
        Config.connectedUserRfid = rfid;
        Config.connectionTimestamp = System.currentTimeMillis();
    }

    /**
     * A change of that delivery to that status by courier 1, as the screens queue it.
     */
    protected static ChangementStatut change(int livraisonId, int statut) {
        Livraison livraison = new Livraison();
        livraison.setId(livraisonId);
        Livreur moi = new Livreur();
        moi.setId(1);
        ChangementStatut change = new ChangementStatut();
        change.setLivraison(livraison);
        change.setLivreur(moi);
        change.setStatut(new Statut(statut, ""));
        change.setDate(new Date());
        return change;
    }

    /**
     * The launcher, logged in as Jean Dupont (courier 1), which the other screens rely on.
     */
    protected MainActivity startLoggedIn() throws Exception {
        logIn(1, "Jean Dupont", "BADGE01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stand-in serves a newer version: its offer is shown before any screen's dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    /**
     * Runs the main looper (Volley's answers) until the condition holds.
     */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition never met");
    }

    /**
     * Holds a stand-in NTAG213 with that text to the reader of the activity in front.
     */
    protected void scan(Activity activity, String text) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(Ntag213.tag(text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The card of that position of a list, made and bound by the list's own adapter.
     */
    protected View card(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
