/*
 * Tests the pickup detail screen for delivery C001, which has two labels. openC001 sets a last
 * known GPS position, waits for the pickup list and scans label 1 so the list starts the detail.
 * The detail is then opened from a parcelled copy of that intent, with the list paused. The tests
 * scan labels, validate, and check dialogs, Config's sync queue and backOffice's records, both
 * online and with the server stopped until the list resumes.
 */
package velrivo.ubipost_courses;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.telephony.SmsManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickup of a delivery, label by label, online or queued offline.
 */
public class PriseEnChargeDetailTest extends AppTest {

    /**
     * Kept so the offline test can resume the list later, which sends the queued change.
     */
    private ActivityController<PriseEnChrageActivity> list;

    /**
     * The detail of delivery C001 (2 labels), opened from the list by a scan of its label 1.
     */
    private PriseEnChrageDetailActivity openC001() throws Exception {
        startLoggedIn();
        // This position is what the server is later expected to store as the pickup's latitude.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        list = Robolectric.buildActivity(PriseEnChrageActivity.class).setup();
        final RecyclerView view = list.get().findViewById(R.id.listePriseEnChargeView);
        idleUntil(() -> view.getVisibility() == View.VISIBLE && view.getChildCount() > 0);
        scan(list.get(), "C001:1:2");
        // The system hands the detail a copy of the delivery, as a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back gives the detail its own deserialized
        // delivery, not the list's object.
        nextStarted(list.get()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The list is paused while the detail covers it, and the offline test resumes it later.
        list.pause();
        return Robolectric.buildActivity(PriseEnChrageDetailActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /**
     * Finds a server delivery by id, reading it at index id - 1 of backOffice's array.
     */
    private JsonObject livraison(int id) {
        return backOffice.data.getAsJsonArray("livraisons").get(id - 1).getAsJsonObject();
    }

    @Test
    public void everyLabelScannedEnablesValidation() throws Exception {
        PriseEnChrageDetailActivity detail = openC001();
        Button valid = detail.findViewById(R.id.priseEnChrageDetailValid);
        TextView scanned = detail.findViewById(R.id.priseEnChrageDetailScanned);
        assertEquals("Etiquettes scannées : 1/2", scanned.getText().toString());
        assertFalse(valid.isEnabled());
        // Rescanning label 1 adds nothing. Only label 2 brings the count to 2/2 and enables
        // validation.
        scan(detail, "C001:1:2");
        assertFalse(valid.isEnabled());
        scan(detail, "C001:2:2");
        assertEquals("Etiquettes scannées : 2/2", scanned.getText().toString());
        assertTrue(valid.isEnabled());
        // A label from another delivery is refused with an alert that names this delivery.
        scan(detail, "C002:1:1");
        assertEquals("Cette étiquette ne fait pas partie de la course n°C001",
                lastMessage());
    }

    @Test
    public void refusedPickupKeepsTheScreen() throws Exception {
        final PriseEnChrageDetailActivity detail = openC001();
        scan(detail, "C001:2:2");
        // With courier id 9, backOffice refuses the pickup. The screen must stay open and delivery
        // 1 must get no status.
        Config.connectedUserId = 9;
        detail.findViewById(R.id.priseEnChrageDetailValid).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Prise en charge refusée !", lastMessage());
        assertFalse(detail.isFinishing());
        assertFalse(livraison(1).has("statut"));
    }

    @Test
    public void validationReachesTheServer() throws Exception {
        final PriseEnChrageDetailActivity detail = openC001();
        scan(detail, "C001:2:2");
        detail.findViewById(R.id.priseEnChrageDetailValid).performClick();
        idleUntil(detail::isFinishing);
        assertEquals(1, livraison(1).getAsJsonObject("statut").get("id").getAsInt());
        assertEquals(1, livraison(1).getAsJsonObject("livreur").get("id").getAsInt());
        assertEquals(48.85, livraison(1).getAsJsonObject("body").get("latitude").getAsDouble(), 1e-9);
        // Once the pickup has reached the server, nothing is left queued, and the local list holds
        // only this delivery, with status 1 and courier 1.
        assertFalse(Config.hasDataToSync());
        assertEquals(1, Config.mesLivraisons.size());
        assertEquals(1, Config.mesLivraisons.get(0).getStatut().getId());
        assertEquals(1, Config.mesLivraisons.get(0).getLivreur().getId());
    }

    @Test
    public void offlineValidationIsQueuedAndSentWhenTheListResumes() throws Exception {
        final PriseEnChrageDetailActivity detail = openC001();
        scan(detail, "C001:2:2");
        // With the server stopped, validation still finishes the screen. The change goes into the
        // sync queue and the changementstosync file, and the local list already shows the new
        // status.
        backOffice.stop();
        detail.findViewById(R.id.priseEnChrageDetailValid).performClick();
        idleUntil(detail::isFinishing);
        assertTrue(Config.hasDataToSync());
        assertTrue(new File(app.getFilesDir(), "changementstosync").exists());
        assertEquals(1, Config.mesLivraisons.get(Config.mesLivraisons.size() - 1).getStatut().getId());

        backOffice.start();
        // baseUrl is taken again from the restarted server.
        Config.baseUrl = backOffice.url();
        list.resume();
        // The sync holds the queue until the list is fetched: wait for the list's wait dialog.
        idleUntil(() -> !waitDialogShown());
        assertFalse(Config.hasDataToSync());
        assertEquals(1, livraison(1).getAsJsonObject("livreur").get("id").getAsInt());
        // A pickup texts nobody: the recipient is told of the delivery only.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
