/*
 * Tests the courier's delivery list: the sync of queued status changes before loading, card
 * colours and clicks, the phone and map shortcuts, empty server answers and a refused call
 * permission. open starts the screen through a controller that is kept for later pause and resume
 * cycles. It then waits for the wait dialog to close, so the RecyclerView holds the loaded list.
 * Cards come from the card helper, which binds views through the list's own adapter, so clicks run
 * the same listeners the screen sets.
 */
package velrivo.ubipost_courses;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import velrivo.ubipost_courses.entity.Livraison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The courier's deliveries.
 */
public class LivraisonsTest extends AppTest {

    /**
     * Both are set by open and used only by the test that called it.
     */
    private RecyclerView view;
    private ActivityController<LivraisonsActivity> controller;

    private LivraisonsActivity open() throws Exception {
        startLoggedIn();
        controller = Robolectric.buildActivity(LivraisonsActivity.class).setup();
        LivraisonsActivity list = controller.get();
        view = list.findViewById(R.id.listeLivraisonsView);
        idleUntil(() -> !waitDialogShown());
        return list;
    }

    @Test
    public void queuedChangeIsSyncedBeforeTheList() throws Exception {
        // The change is queued before the screen opens, so opening must push it to backOffice
        // first. After loading, the first delivery carries status 3 and its card is orange, while
        // the second card is lime.
        Config.pushChangementStatut(change(4, 3));

        LivraisonsActivity list = open();
        assertEquals(3, view.getAdapter().getItemCount());
        assertEquals(3, Config.mesLivraisons.get(0).getStatut().getId());
        assertEquals(list.getResources().getColor(R.color.orange), ((ColorDrawable) card(view, 0).getBackground()).getColor());
        assertEquals(list.getResources().getColor(R.color.lime), ((ColorDrawable) card(view, 1).getBackground()).getColor());
        // The offline banner stays hidden because the server answered.
        assertEquals(View.GONE, list.findViewById(R.id.horsconnexion).getVisibility());
    }

    @Test
    public void scanOrTapOpensTheSignatureScreen() throws Exception {
        LivraisonsActivity list = open();
        // A label scan passes its label number as "seen", 1 here, while the card tap further down
        // passes -1.
        scan(list, "C004:1:1");
        Intent signature = nextStarted(list);
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertEquals(1, signature.getIntExtra("seen", 0));

        card(view, 0).performClick();
        signature = nextStarted(list);
        assertEquals("C004", ((Livraison) signature.getSerializableExtra("livraison")).getRfid());
        assertEquals(-1, signature.getIntExtra("seen", 0));

        // C005 is delivered already.
        card(view, 1).performClick();
        // nextStarted returns null when no activity has been started since the previous call, so
        // the click on this card started nothing.
        assertNull(nextStarted(list));
    }

    @Test
    public void emptyAnswersToTwoResumesKeepTheListAndCloseEachWaitDialog() throws Exception {
        LivraisonsActivity list = open();
        // Holding the server's monitor blocks its handler until the block ends, so the requests
        // from both resumes are pending together. Once released, each gets an empty 200 answer.
        // The list must keep its three items, show the offline banner and close every wait dialog.
        synchronized (answering(path -> "")) {
            controller.pause().resume().pause().resume();
        }
        idleUntil(() -> !waitDialogShown());
        assertEquals(3, view.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.horsconnexion).getVisibility());
    }

    @Test
    public void recycledCardFollowsItsNewDelivery() throws Exception {
        LivraisonsActivity list = open();
        // One holder is bound twice, to check that rebinding replaces both the colour and the
        // click listener left by the first delivery.
        RecyclerView.ViewHolder holder = view.getAdapter().createViewHolder(view, 0);
        // C005 is delivered: its card is lime and opens nothing; C004 then has no status.
        view.getAdapter().bindViewHolder(holder, 1);
        // With its status cleared, the first delivery must give a white card, not the lime left by
        // the previous binding, and its click must open the next screen.
        Config.mesLivraisons.get(0).setStatut(null);
        view.getAdapter().bindViewHolder(holder, 0);
        assertEquals(Color.WHITE, ((ColorDrawable) holder.itemView.getBackground()).getColor());
        holder.itemView.performClick();
        assertEquals("C004", ((Livraison) nextStarted(list).getSerializableExtra("livraison")).getRfid());
    }

    @Test
    public void phonePanelCalls() throws Exception {
        LivraisonsActivity list = open();
        View c004 = card(view, 0);
        // The delivered card hides its phone panel, while the other card's panel starts a direct
        // call to the number from the server data.
        assertEquals(View.GONE, card(view, 1).findViewById(R.id.livraisonTelPanel).getVisibility());
        c004.findViewById(R.id.livraisonTelPanel).performClick();
        Intent call = nextStarted(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0699887766", call.getDataString());
    }

    @Test
    public void mapIconNavigatesOrAsksForGoogleMaps() throws Exception {
        LivraisonsActivity list = open();
        // With no app that resolves the navigation intent, the click starts nothing and shows an
        // info dialog instead.
        card(view, 0).findViewById(R.id.livraisonGMAP).performClick();
        assertNull(nextStarted(list));
        assertEquals("Vous devez installer Google MAPS pour utiliser cette fonctionnalité !",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).getText().toString());

        // Registering a resolver for exactly this intent makes the second click start navigation.
        // The intent carries the URL-encoded address, mode d and the maps package, and the data
        // URI of the started intent must match it.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode("25 boulevard Voltaire 75011 Paris") + "&mode=d"));
        navigation.setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        card(view, 0).findViewById(R.id.livraisonGMAP).performClick();
        assertEquals(navigation.getData(), nextStarted(list).getData());
    }

    @Test
    public void refusedCallPermissionClosesTheScreen() throws Exception {
        // The permission is denied before the screen opens, so creating the screen requests
        // CALL_PHONE. The test then delivers the denial itself through onRequestPermissionsResult.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        final LivraisonsActivity list = open();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.onRequestPermissionsResult(Config.RC_HANDLE_PHONE_PERM, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Confirming the alert that follows the denial must finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(list::isFinishing);
    }
}
