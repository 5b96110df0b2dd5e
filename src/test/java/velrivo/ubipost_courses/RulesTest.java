/*
 * Checks two Config rules under Robolectric. sendMessage returns true but sends no SMS when the
 * number is null or blank or the text is null. A status sync against empty list answers keeps the
 * stored couriers and starts at most four new network dispatcher threads. A refused queued change
 * stays unsynced and holds back the change after it.
 */
package velrivo.ubipost_courses;

import android.telephony.SmsManager;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;

import velrivo.ubipost_courses.entity.Livreur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on: texting recipients, syncing queued changes.
 */
public class RulesTest extends AppTest {

    @Test
    public void messageIsSentOnlyToARealNumber() {
        assertTrue(Config.sendMessage(null, "message"));
        assertTrue(Config.sendMessage("  ", "message"));
        assertTrue(Config.sendMessage("0611223344", null));
        // None of the three calls above reached the SMS manager, though each returned true.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(Config.sendMessage("0611223344", "message"));
        assertEquals("0611223344", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void emptyListAnswersKeepTheStoredListsAndSyncsShareOneQueue() throws Exception {
        logIn(1, "Jean Dupont", "BADGE01");
        Config.livreursHorsConnexion.add(new Livreur());
        Config.pushChangementStatut(change(4, 2));
        // Status updates answer success, and any other path, such as a list fetch, gets an empty
        // body.
        answering(path -> path.startsWith("/livraison/statut/") ? "[{\"result\":true}]" : "");
        // Counted before the sync so that only the dispatcher threads it starts are measured.
        long dispatchers = dispatchers();
        final Thread sync = new Thread(() -> Config.syncChangementsStatut(app));
        sync.start();
        idleUntil(() -> !sync.isAlive());
        assertFalse(Config.hasDataToSync());
        // The empty list answer leaves in place the one offline courier added above.
        assertEquals(1, Config.livreursHorsConnexion.size());
        // One queue of four network dispatchers for the status sync and the list sync after it.
        assertTrue(dispatchers() - dispatchers <= 4);
    }

    private static long dispatchers() {
        // Counts live threads of Volley's NetworkDispatcher type, whichever request queue started
        // them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void refusedChangeStaysQueuedAndHoldsBackTheNext() throws Exception {
        Config.pushChangementStatut(change(99, 2));
        Config.pushChangementStatut(change(4, 2));
        startLoggedIn();
        Robolectric.buildActivity(LivraisonsActivity.class).setup();
        idleUntil(() -> !waitDialogShown());
        // Both changes stay queued and the first is still unsynced, so the fourth delivery keeps
        // status 1.
        assertEquals(2, queue().size());
        assertFalse(queue().get(0).synced);
        assertEquals(1, backOffice.data.getAsJsonArray("livraisons").get(3).getAsJsonObject().getAsJsonObject("statut").get("id").getAsInt());
    }
}
