/*
 * Binds one delivery that has been taken in charge to a card, showing its address block, "Bon de
 * vert" number, wished time, shop with date, and a status line. The constructor looks up the views
 * once and applies an icon typeface to the map and phone icons. bind fills those views per
 * delivery and installs the phone and navigation click handlers; the card itself gets no click
 * handler. The status text tells apart a delivery handled by the connected user from one handled
 * by a courier of another company.
 */
package velrivo.ubipost_courses.holders;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import velrivo.ubipost_courses.Config;
import velrivo.ubipost_courses.R;
import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.helpers.FontManager;

public class CellPriseEnChargeHolder extends RecyclerView.ViewHolder {
    private TextView mAdresse;
    private TextView mNumero;
    private TextView mHeure;
    private TextView mBoutique;
    private TextView mStatut;
    private TextView mGMAP;
    private CardView cardView;
    private TextView mTel;
    private LinearLayoutCompat mTelPanel;
    private boolean clickable = true;
    SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * dt renders the delivery date as day/month/four-digit year, and dh renders the wished time as
     * hour:minute.
     */
    SimpleDateFormat dh = new SimpleDateFormat("HH:mm");
    public CellPriseEnChargeHolder(View itemView) {
        super(itemView);
        mAdresse = (TextView) itemView.findViewById(R.id.livraisonAdresse);
        mNumero = (TextView) itemView.findViewById(R.id.livraisonBonVert);
        mHeure = (TextView) itemView.findViewById(R.id.livraisonHeure);
        cardView = (CardView)itemView.findViewById(R.id.cellLivraisonView);
        mBoutique = (TextView)itemView.findViewById(R.id.livraisonBoutique);
        mStatut = (TextView)itemView.findViewById(R.id.livraisonStatut);
        mGMAP = (TextView)itemView.findViewById(R.id.livraisonGMAP);
        mTel = (TextView)itemView.findViewById(R.id.livraisonTel);
        mTelPanel = (LinearLayoutCompat) itemView.findViewById(R.id.livraisonTelPanel);
        Typeface iconFont =  FontManager.getTypeface(cardView.getContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(cardView.findViewById(R.id.livraisonGMAP), iconFont);
        // The phone icon is styled through a lookup by id because no field keeps that view.
        FontManager.markAsIconContainer(cardView.findViewById(R.id.livraisonTelIcon), iconFont);
    }

    public void bind(final Livraison myLivraison) {
        // This is the same address block as the delivery list card, except that no newline follows
        // the city line.
        String mAdresseComplete =  myLivraison.getDestinataire() + "\n";
        if (myLivraison.getHotel() != null) {
            mAdresseComplete += "Chambre " + myLivraison.getChambre() + "\n";
            mAdresseComplete += "Hotel " + myLivraison.getHotel().getName() + "\n";
            mAdresseComplete += myLivraison.getHotel().getAdresse() + "\n" + myLivraison.getHotel().getPtt() + " " + myLivraison.getHotel().getVille();
        } else
            mAdresseComplete += myLivraison.getAdresse() + "\n" + myLivraison.getPtt() + " " + myLivraison.getVille();
        mAdresse.setText(mAdresseComplete);
        mNumero.setText("Bon de vert n°" + myLivraison.getBonvert());
        mHeure.setText("Heure de livraison souhaitée : " + dh.format(myLivraison.getHeurelivraison()));
        // The shop name and the delivery date are shown here. This line requires getBoutique() to
        // return a non-null shop, or bind throws.
        mBoutique.setText("Boutique " + myLivraison.getBoutique().getName() + ", " + dt.format(myLivraison.getDate()));
        if (myLivraison.getStatut() != null) {
            switch(myLivraison.getStatut().getId()) {
                case 1:
                    cardView.setBackgroundColor(cardView.getResources().getColor(R.color.lightGray));
                    String message = "";
                    // The suffix names the courier's company only when the courier is not the
                    // connected user, e.g. "Pris en charge par un livreur de <societe>". For the
                    // connected user, the text stays "Pris en charge".
                    if (myLivraison.getLivreur().getId() != Config.connectedUserId)
                        message = " par un livreur de " + myLivraison.getLivreur().getSociete();
                    mStatut.setText("Pris en charge" + message);
                    break;
                case 3:
                    cardView.setBackgroundColor(cardView.getResources().getColor(R.color.orange));
                    mStatut.setText("Echec de la livraison");
                    break;
            }
        } else {
            cardView.setBackgroundColor(Color.WHITE);
            mStatut.setText("");
        }
        // A null or blank SMS number hides the phone panel; otherwise the number is shown as
        // stored and dialled trimmed.
        if (myLivraison.getSms() != null && !myLivraison.getSms().trim().isEmpty()) {
            mTelPanel.setVisibility(View.VISIBLE);
            mTel.setText(myLivraison.getSms());
            mTelPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + myLivraison.getSms().trim()));
                    // If CALL_PHONE has not been granted, the tap has no effect.
                    if (ActivityCompat.checkSelfPermission(cardView.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        cardView.getContext().startActivity(callIntent);
                }
            });
        } else
            mTelPanel.setVisibility(View.GONE);
        mGMAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String add;
                // The navigation target is the hotel's address when present, else the delivery
                // address, joined with spaces and percent-encoded for the query.
                if (myLivraison.getHotel() != null)
                    add = Uri.encode(myLivraison.getHotel().getAdresse() + " " + myLivraison.getHotel().getPtt() + " " + myLivraison.getHotel().getVille());
                else
                    add = Uri.encode(myLivraison.getAdresse() + " " + myLivraison.getPtt() + " " + myLivraison.getVille());
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + add + "&mode=d");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limiting the intent to the Google Maps package makes resolveActivity return null
                // when that app is absent.
                mapIntent.setPackage("com.google.android.apps.maps");
                // When Maps is missing, an InfoDialog explains it; this needs the card's context
                // to be an Activity.
                if (mapIntent.resolveActivity(cardView.getContext().getPackageManager()) != null)
                    cardView.getContext().startActivity(mapIntent);
                else
                    new InfoDialog((Activity)cardView.getContext(), "Vous devez installer Google MAPS pour utiliser cette fonctionnalité !").show();
            }
        });
    }
}
