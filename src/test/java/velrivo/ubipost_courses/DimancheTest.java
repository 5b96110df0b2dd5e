/*
 * Drives the Sunday screen through scans and form entries, then checks what backOffice records.
 * open logs in, starts the screen and waits for its shop spinner and its private list of Sunday
 * tags to load. One test follows an accepted tag to a new delivery on the server, after which the
 * server's Sunday list drops from two entries to one. The other tests check that an unlisted tag
 * and blank fields are refused, with no new dialog or no success, and both Sunday entries left in
 * place.
 */
package velrivo.ubipost_courses;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The Sunday take-charge of a satellite tag.
 */
public class DimancheTest extends AppTest {

    /**
     * The screen counts as ready only when no wait dialog shows, the spinner holds two shops and
     * the Sunday list is non-empty. A scan or click made earlier could reach a screen whose data
     * has not loaded.
     */
    private DimancheActivity open() throws Exception {
        startLoggedIn();
        DimancheActivity dimanche = Robolectric.buildActivity(DimancheActivity.class).setup().get();
        final Spinner boutiques = dimanche.findViewById(R.id.dimancheBoutique);
        // The field is private, so reflection is the only way the test can see when the Sunday
        // list has arrived.
        final Field dimanches = DimancheActivity.class.getDeclaredField("dimanches");
        dimanches.setAccessible(true);
        idleUntil(() -> !waitDialogShown() && boutiques.getCount() == 2 && !((List<?>) dimanches.get(dimanche)).isEmpty());
        return dimanche;
    }

    /**
     * Fills both text fields and presses validate. Callers read the outcome from dialogs or from
     * backOffice.
     */
    private void fill(DimancheActivity dimanche, String bonVert, String destinataire) {
        ((EditText) dimanche.findViewById(R.id.dimancheBonVert)).setText(bonVert);
        ((EditText) dimanche.findViewById(R.id.dimancheDest)).setText(destinataire);
        dimanche.findViewById(R.id.dimancheValid).performClick();
    }

    @Test
    public void listedTagMakesADeliveryOnTheServer() throws Exception {
        final DimancheActivity dimanche = open();
        // Lower-case tag text is accepted: the screen shows it, and the server later stores it,
        // upper-cased as S001.
        scan(dimanche, "s001:1:1");
        assertEquals("Etiquette scannée : s001", ((TextView) dimanche.findViewById(R.id.dimancheScanned)).getText().toString());
        ((Spinner) dimanche.findViewById(R.id.dimancheBoutique)).setSelection(1);
        fill(dimanche, "BV2001", "Claire Fontaine");
        // Spinner selection 1 ends up as the shop with id 2 on the server, which a later assertion
        // checks.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Prise en charge effectuée !", lastMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once the positive button of the success alert is clicked.
        idleUntil(dimanche::isFinishing);

        // The new delivery is appended, so it is read from the end of the array.
        JsonArray livraisons = backOffice.data.getAsJsonArray("livraisons");
        JsonObject made = livraisons.get(livraisons.size() - 1).getAsJsonObject();
        assertEquals("S001", made.get("rfid").getAsString());
        assertEquals("BV2001", made.get("bonvert").getAsString());
        assertEquals("Claire Fontaine", made.get("destinataire").getAsString());
        assertEquals(2, made.getAsJsonObject("boutique").get("id").getAsInt());
        assertEquals(1, made.getAsJsonObject("livreur").get("id").getAsInt());
        assertEquals(1, backOffice.data.getAsJsonArray("dimanches").size());
    }

    @Test
    public void unlistedTagIsRefused() throws Exception {
        DimancheActivity dimanche = open();
        // The label shown comes from the last scan, C001, which is not in the Sunday list, even
        // though S001 was accepted just before.
        scan(dimanche, "S001:1:1");
        scan(dimanche, "C001:1:2");
        assertEquals("Cette étiquette n'est pas une étiquette satellite ou a déjà été prise en charge. ",
                ((TextView) dimanche.findViewById(R.id.dimancheScanned)).getText().toString());
        // Validation after a rejected scan must open no dialog and must leave both Sunday entries
        // on the server.
        Dialog before = ShadowDialog.getLatestDialog();
        fill(dimanche, "BV2001", "Claire Fontaine");
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(2, backOffice.data.getAsJsonArray("dimanches").size());
    }

    @Test
    public void emptyBonVertOrRecipientIsRefused() throws Exception {
        DimancheActivity dimanche = open();
        scan(dimanche, "S002:1:1");
        // A bon vert of only spaces counts as empty. The expected message starts with a space,
        // exactly as the screen builds it.
        fill(dimanche, "  ", "Claire Fontaine");
        assertEquals(" Vous devez saisir un numéro de bon vert !", lastMessage());
        // Once the bon vert is filled, the empty recipient is what gets refused. Through both
        // refusals the screen stays open and nothing reaches the server.
        fill(dimanche, "BV2002", "");
        assertEquals(" Vous devez saisir un nom de destinataire !", lastMessage());
        assertFalse(dimanche.isFinishing());
        assertEquals(2, backOffice.data.getAsJsonArray("dimanches").size());
    }
}
