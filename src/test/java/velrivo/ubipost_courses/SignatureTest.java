/*
 * Drives the signature screen of delivery C004 under Robolectric. openC004 logs in, loads the
 * courier's list, scans the delivery's label and builds SignatureActivity from the intent the list
 * started. It then pauses the list, which the first test later resumes so the queued change goes
 * out. The first test signs, comments and validates, then checks the back office record and the
 * SMS. The second clears the pad and expects a refusal with nothing queued.
 */
package velrivo.ubipost_courses;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The delivery with the recipient's signature.
 */
public class SignatureTest extends AppTest {

    /**
     * The courier's list activity, kept so a test can resume it after the signature screen
     * finishes.
     */
    private ActivityController<LivraisonsActivity> list;

    /**
     * The signature screen of C004, opened by a scan of its only label in the courier's list.
     */
    private SignatureActivity openC004() throws Exception {
        startLoggedIn();
        list = Robolectric.buildActivity(LivraisonsActivity.class).setup();
        idleUntil(() -> !waitDialogShown());
        // The delivery's only label, after which the signature screen reports 1/1 scanned.
        scan(list.get(), "C004:1:1");
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, nextStarted(list.get())).setup().get();
        list.pause();
        return signature;
    }

    private void sign(View pad) {
        // One stroke within 20 ms of uptime: down at (10,10), a move to (80,40), then up there,
        // which the pad accepts as a signature.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 40, 0));
    }

    @Test
    public void signedDeliveryReachesTheServerAndTextsTheRecipient() throws Exception {
        final SignatureActivity signature = openC004();
        assertEquals("Etiquettes scannées : 1/1", ((TextView) signature.findViewById(R.id.signatureScanned)).getText().toString());
        sign(signature.findViewById(R.id.signaturePad));
        signature.findViewById(R.id.signatureComment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.edit_txt_dia2)).setText("Laissé au gardien");
        // Confirms the comment dialog, and the comment later shows up in the posted body.
        comment.findViewById(R.id.btn_ok_dia2).performClick();
        signature.findViewById(R.id.signatureValid).performClick();
        assertTrue(signature.isFinishing());
        // Validation already sets status 2 on the local copy before the list is resumed.
        assertEquals(2, Config.mesLivraisons.get(0).getStatut().getId());

        // Resuming the list sends the queued change, and the test waits until its wait dialog
        // closes.
        list.resume();
        idleUntil(() -> !waitDialogShown());
        // Index 3 of the back office deliveries is C004, and its body is the JSON the app posted
        // with the status.
        JsonObject c004 = backOffice.data.getAsJsonArray("livraisons").get(3).getAsJsonObject();
        assertEquals(2, c004.getAsJsonObject("statut").get("id").getAsInt());
        JsonObject body = c004.getAsJsonObject("body");
        assertEquals(1, body.get("nbseen").getAsInt());
        assertEquals("Laissé au gardien", body.get("commentaire").getAsString());
        assertTrue(body.get("signature").getAsString().length() > 0);
        // The last SMS goes to the recipient's number and names the delivery's note and the
        // recipient.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0699887766", sms.getDestinationAddress());
        assertTrue(sms.getText().contains("Bon vert BV1004 au destinataire Julie Bernard"));
    }

    @Test
    public void clearedSignatureIsRefused() throws Exception {
        SignatureActivity signature = openC004();
        sign(signature.findViewById(R.id.signaturePad));
        // Clearing wipes the stroke, so validating keeps the screen open, queues nothing and shows
        // the required-signature message.
        signature.findViewById(R.id.signatureClear).performClick();
        signature.findViewById(R.id.signatureValid).performClick();
        assertFalse(signature.isFinishing());
        assertFalse(Config.hasDataToSync());
        assertEquals("La signature du destinataire est obligatoire !",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).getText().toString());
    }
}
