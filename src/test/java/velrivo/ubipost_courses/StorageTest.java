/*
 * Checks Config's disk storage. saveDataOnDisk writes the couriers, shops, mesLivraisons,
 * aPrendreEnCharge and the change queue, and loadDataFromDisk reads them back into those static
 * fields. Each test seeds from the back office data, clears the fields, reloads and compares.
 * Synced changes are dropped from the saved queue, a corrupt courier file still lets the queue
 * load, and one courier's saved list is not loaded for another.
 */
package velrivo.ubipost_courses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velrivo.ubipost_courses.entity.Boutique;
import velrivo.ubipost_courses.entity.ChangementStatut;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.entity.Statut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Offline storage of couriers, shops, lists and queued changes.
 */
public class StorageTest extends AppTest {

    /**
     * Same date pattern as the back office lists, so their dates parse into Date fields.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private <T> List<T> fromBackOffice(String list, TypeToken<ArrayList<T>> type) {
        // Parses one top-level list of the back office data, and the TypeToken keeps the element
        // type at run time.
        return gson.fromJson(backOffice.data.get(list), type.getType());
    }

    @Test
    public void savedDataIsReadBackWithoutSyncedChanges() throws Exception {
        logIn(1, "Jean Dupont", "BADGE01");
        Config.livreursHorsConnexion.addAll(fromBackOffice("livreurs", new TypeToken<ArrayList<Livreur>>() {}));
        Config.mesBoutiques.addAll(fromBackOffice("boutiques", new TypeToken<ArrayList<Boutique>>() {}));
        List<Livraison> livraisons = fromBackOffice("livraisons", new TypeToken<ArrayList<Livraison>>() {});
        // Indices 3 to 5 go to mesLivraisons, so C004 comes first there, and indices 0 to 3 go to
        // aPrendreEnCharge.
        Config.mesLivraisons.addAll(livraisons.subList(3, 6));
        Config.aPrendreEnCharge.addAll(livraisons.subList(0, 4));
        ChangementStatut synced = new ChangementStatut();
        synced.synced = true;
        // Already synced, so it must not survive the round trip.
        Config.pushChangementStatut(synced);
        ChangementStatut pending = new ChangementStatut();
        pending.setLivraison(livraisons.get(0));
        pending.setStatut(new Statut(1, "Pris en charge"));
        // An epoch date, checked after reloading to show dates keep their value.
        pending.setDate(new Date(0));
        Config.pushChangementStatut(pending);
        Config.saveDataOnDisk(app);

        // Fresh empty lists and a cleared queue, so whatever appears after loading came from disk.
        Config.livreursHorsConnexion = new ArrayList<>();
        Config.mesBoutiques = new ArrayList<>();
        Config.mesLivraisons = new ArrayList<>();
        Config.aPrendreEnCharge = new ArrayList<>();
        queue().clear();
        Config.loadDataFromDisk(app);

        assertEquals("Marie Martin", Config.livreursHorsConnexion.get(1).getName());
        assertEquals("Boutique Gare", Config.mesBoutiques.get(1).getName());
        assertEquals("C004", Config.mesLivraisons.get(0).getRfid());
        assertEquals("Hotel du Parc", Config.aPrendreEnCharge.get(1).getHotel().getName());
        // Only the pending change came back, with its delivery and date intact.
        assertEquals(1, queue().size());
        assertEquals("C001", queue().get(0).getLivraison().getRfid());
        assertEquals(new Date(0), queue().get(0).getDate());
        assertTrue(Config.hasDataToSync());
    }

    @Test
    public void unreadableFileLeavesTheQueuedChangesLoaded() throws Exception {
        Config.pushChangementStatut(change(1, 1));
        Config.saveDataOnDisk(app);
        // Overwrites the courier file with text that is not a JSON list, and loading must still
        // restore the queued change.
        Files.write(new File(app.getFilesDir(), "livreurs").toPath(), "abc".getBytes());
        queue().clear();
        Config.loadDataFromDisk(app);
        assertEquals(1, queue().size());
    }

    @Test
    public void listsAreKeptPerCourier() throws Exception {
        logIn(1, "Jean Dupont", "BADGE01");
        Config.mesLivraisons.addAll(fromBackOffice("livraisons", new TypeToken<ArrayList<Livraison>>() {}));
        Config.saveDataOnDisk(app);
        List<Livraison> mine = new ArrayList<>();
        // A marker list that shows whether loading replaced it.
        Config.mesLivraisons = mine;
        logIn(2, "Marie Martin", "BADGE02");
        Config.loadDataFromDisk(app);
        // Courier 1's saved deliveries are not loaded for courier 2, and the same list object
        // stays in place.
        assertSame(mine, Config.mesLivraisons);
    }
}
