/*
 * Checks badge login on LoginActivity and the session timeout. LoginActivity is opened from the
 * intent the launcher starts when nobody is logged in. A scanned badge is checked online against
 * backOffice, or, with the server stopped, against couriers saved to a file by an earlier online
 * login. A session older than the validity window sends the launcher to login again.
 */
package velrivo.ubipost_courses;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Badge login, online and offline, and its 8-hour validity.
 */
public class LoginTest extends AppTest {

    private LoginActivity loginFromStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the launcher started is reused, so LoginActivity opens exactly as the app
        // opens it.
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void badgeLogsInOnline() throws Exception {
        final LoginActivity login = loginFromStart();
        // Lower-case badge text still logs in, and the stored rfid is upper-case. The login also
        // keeps two couriers in memory and writes them to the livreurs file.
        scan(login, "badge01:Jean Dupont");
        idleUntil(login::isFinishing);
        assertEquals("Jean Dupont", Config.connectedUser);
        assertEquals(1, Config.connectedUserId);
        assertEquals("BADGE01", Config.connectedUserRfid);
        assertEquals(2, Config.livreursHorsConnexion.size());
        assertTrue(new File(app.getFilesDir(), "livreurs").exists());
    }

    @Test
    public void badgeLogsInOfflineFromStoredCouriers() throws Exception {
        LoginActivity online = loginFromStart();
        // An online login with another badge fills the livreurs file. The session and the
        // in-memory courier list are then cleared and the server stopped, so the next login can
        // only succeed from that file.
        scan(online, "BADGE02");
        idleUntil(online::isFinishing);
        Config.connectedUser = null;
        Config.livreursHorsConnexion.clear();
        backOffice.stop();

        final LoginActivity offline = loginFromStart();
        scan(offline, "BADGE01:Jean Dupont");
        idleUntil(offline::isFinishing);
        assertEquals("Jean Dupont", Config.connectedUser);
        assertEquals(1, Config.connectedUserId);
    }

    @Test
    public void unknownBadgeIsRefused() throws Exception {
        final LoginActivity login = loginFromStart();
        // The refusal shows up as an info dialog, found by its info_text view. The screen stays
        // open and nobody is logged in.
        scan(login, "INCONNU:X");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.info_text) != null);
        assertFalse(login.isFinishing());
        assertNull(Config.connectedUser);
    }

    @Test
    public void sessionExpiresAfterEightHours() {
        logIn(1, "Jean Dupont", "BADGE01");
        // One second past the validity window is enough for the launcher to start LoginActivity
        // again.
        Config.connectionTimestamp = System.currentTimeMillis() - Config.CREDENTIALS_VALIDITY - 1000;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
