/*
 * Tests the list of deliveries waiting to be taken in charge. It checks the status text, colours
 * and address of the cards served by backOffice, the offline banner when the server is down or
 * answers empty, and which NFC label scans open the detail screen. open logs in, starts the list
 * through a kept controller and waits until the RecyclerView is visible with at least one child.
 */
package velrivo.ubipost_courses;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velrivo.ubipost_courses.entity.Livraison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The deliveries to take in charge.
 */
public class PriseEnChargeTest extends AppTest {

    private ActivityController<PriseEnChrageActivity> controller;

    private PriseEnChrageActivity open() throws Exception {
        startLoggedIn();
        controller = Robolectric.buildActivity(PriseEnChrageActivity.class).setup();
        final PriseEnChrageActivity list = controller.get();
        final RecyclerView view = list.findViewById(R.id.listePriseEnChargeView);
        // A visible list with a child view means the server's answer has been bound. Before that,
        // tests would find nothing to read.
        idleUntil(() -> view.getVisibility() == View.VISIBLE && view.getChildCount() > 0);
        return list;
    }

    @Test
    public void listShowsStatusesOfTheServerList() throws Exception {
        PriseEnChrageActivity list = open();
        RecyclerView view = list.findViewById(R.id.listePriseEnChargeView);
        assertEquals(5, view.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.horsconnexion).getVisibility());
        // Deliveries 1, 2, 3, 4 and 6 in the server's order: 3 was taken by a courier of another company.
        View other = card(view, 2);
        // A delivery taken by another company's courier shows that company's name and is greyed
        // out.
        assertEquals("Pris en charge par un livreur de Coursiers Express",
                ((TextView) other.findViewById(R.id.livraisonStatut)).getText().toString());
        assertEquals(list.getResources().getColor(R.color.lightGray), ((ColorDrawable) other.getBackground()).getColor());
        View mine = card(view, 3);
        assertEquals("Pris en charge", ((TextView) mine.findViewById(R.id.livraisonStatut)).getText().toString());
        // The last card shows a failed delivery, coloured orange.
        View failed = card(view, 4);
        assertEquals("Echec de la livraison", ((TextView) failed.findViewById(R.id.livraisonStatut)).getText().toString());
        assertEquals(list.getResources().getColor(R.color.orange), ((ColorDrawable) failed.getBackground()).getColor());
        TextView hotel = card(view, 1).findViewById(R.id.livraisonAdresse);
        // The address joins recipient, room, hotel name, street and town, one per line.
        assertEquals("Anne Petit\nChambre 204\nHotel Hotel du Parc\n3 avenue Foch\n75016 Paris", hotel.getText().toString());
    }

    @Test
    public void serverDownShowsTheOfflineBanner() throws Exception {
        // The server is stopped before anything starts, so the first fetch fails and the banner
        // must appear. logIn is used on its own because startLoggedIn waits for the launcher's
        // alert, which needs an answering server.
        backOffice.stop();
        logIn(1, "Jean Dupont", "BADGE01");
        final PriseEnChrageActivity list = Robolectric.buildActivity(PriseEnChrageActivity.class).setup().get();
        idleUntil(() -> list.findViewById(R.id.horsconnexion).getVisibility() == View.VISIBLE);
    }

    @Test
    public void emptyAnswersToTwoResumesKeepTheListAndCloseEachWaitDialog() throws Exception {
        PriseEnChrageActivity list = open();
        // Both resume requests wait on the held server, then get empty answers. All five cards
        // must remain and the offline banner must show.
        synchronized (answering(path -> "")) {
            controller.pause().resume().pause().resume();
        }
        idleUntil(() -> !waitDialogShown());
        assertEquals(5, ((RecyclerView) list.findViewById(R.id.listePriseEnChargeView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.horsconnexion).getVisibility());
    }

    @Test
    public void labelScanOpensTheDetailWithThatLabel() throws Exception {
        PriseEnChrageActivity list = open();
        // Lower-case text still matches C001, and label 2 of 2 is passed on as "seen".
        scan(list, "c001:2:2");
        Intent detail = nextStarted(list);
        assertEquals(PriseEnChrageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("C001", ((Livraison) detail.getSerializableExtra("livraison")).getRfid());
        assertEquals(2, detail.getIntExtra("seen", 0));
    }

    @Test
    public void labelOutOfRangeOrUnknownIsIgnored() throws Exception {
        PriseEnChrageActivity list = open();
        // Label 3 of 2, label 0, a non-numeric label, an unknown delivery and text with no total
        // each start nothing.
        scan(list, "C001:3:2");
        scan(list, "C001:0:2");
        scan(list, "C001:x:2");
        scan(list, "C999:1:1");
        scan(list, "C001:1");
        assertNull(nextStarted(list));
    }
}
