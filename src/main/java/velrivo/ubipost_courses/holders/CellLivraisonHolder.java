/*
 * Binds one delivery (Livraison) to a card in a RecyclerView list. The constructor looks up the
 * card's views once and applies an icon typeface to the map and phone icons. bind then fills those
 * views for each delivery and installs three click handlers: the card opens SignatureActivity, the
 * phone panel dials the SMS number, and the map icon starts driving navigation. A holder is reused
 * for other rows, so bind sets again every view state it changes.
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

import velrivo.ubipost_courses.R;
import velrivo.ubipost_courses.SignatureActivity;
import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.helpers.FontManager;

public class CellLivraisonHolder extends RecyclerView.ViewHolder {
    private TextView mAdresse;
    private TextView mNumero;
    private TextView mHeure;
    private TextView mBoutique;
    private TextView mGMAP;
    private CardView cardView;
    private TextView mTelIcon;
    private LinearLayoutCompat mTelPanel;
    private TextView mTel;
    /**
     * The card's click listener reads this field when the tap happens, not when bind runs, so it
     * always reflects the latest bind of this holder.
     */
    private boolean clickable = true;
    SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Keeps only the time of day of the wished delivery time, so a value at five past two in the
     * afternoon shows as 14:05.
     */
    SimpleDateFormat dh = new SimpleDateFormat("HH:mm");
    public CellLivraisonHolder(View itemView) {
        super(itemView);
        mAdresse = (TextView) itemView.findViewById(R.id.livraisonAdresse);
        mNumero = (TextView) itemView.findViewById(R.id.livraisonBonVert);
        mHeure = (TextView) itemView.findViewById(R.id.livraisonHeure);
        cardView = (CardView)itemView.findViewById(R.id.cellLivraisonView);
        mBoutique = (TextView)itemView.findViewById(R.id.livraisonBoutique);
        mGMAP = (TextView)itemView.findViewById(R.id.livraisonGMAP);
        mTel = (TextView)itemView.findViewById(R.id.livraisonTel);
        mTelIcon = (TextView)itemView.findViewById(R.id.livraisonTelIcon);
        mTelPanel = (LinearLayoutCompat) itemView.findViewById(R.id.livraisonTelPanel);
        // One typeface is loaded here and shared by the map link and the phone icon through
        // FontManager.
        Typeface iconFont =  FontManager.getTypeface(cardView.getContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(cardView.findViewById(R.id.livraisonGMAP), iconFont);
        FontManager.markAsIconContainer(cardView.findViewById(R.id.livraisonTelIcon), iconFont);
    }

    public void bind(final Livraison myLivraison) {
        // Address block: the recipient comes first. A hotel delivery then adds the room, the hotel
        // name and the hotel's street, postcode and city; any other delivery adds its own street,
        // postcode and city. Every line ends with a newline, giving e.g.
        // "recipient\nstreet\npostcode city\n".
        String mAdresseComplete =  myLivraison.getDestinataire() + "\n";
        if (myLivraison.getHotel() != null) {
            mAdresseComplete += "Chambre " + myLivraison.getChambre() + "\n";
            mAdresseComplete += "Hotel " + myLivraison.getHotel().getName() + "\n";
            mAdresseComplete += myLivraison.getHotel().getAdresse() + "\n" + myLivraison.getHotel().getPtt() + " " + myLivraison.getHotel().getVille() + "\n";
        } else {
            mAdresseComplete += myLivraison.getAdresse() + "\n" + myLivraison.getPtt() + " " + myLivraison.getVille() + "\n";
        }
        mAdresse.setText(mAdresseComplete);
        mNumero.setText("Bon de vert n°" + myLivraison.getBonvert());
        mHeure.setText("Heure de livraison souhaitée : " + dh.format(myLivraison.getHeurelivraison()));
        // The shop line is hidden on this card.
        mBoutique.setVisibility(View.GONE);
        mNumero.setTypeface(mNumero.getTypeface(), Typeface.BOLD_ITALIC);
        // Status ids 1 and 3 allow opening the signature screen; id 2 blocks it and colours the
        // card lime. Any other status, or none, leaves the card as status 1 does.
        clickable = true;
        // These defaults are restored before the switch because a recycled holder may still carry
        // the lime colour and disabled click of an earlier status 2 row.
        cardView.setBackgroundColor(Color.WHITE);
        if (myLivraison.getStatut() != null) {
            switch(myLivraison.getStatut().getId()) {
                case 1:
                    clickable = true;
                    cardView.setBackgroundColor(Color.WHITE);
                    break;
                case 2:
                    cardView.setBackgroundColor(cardView.getResources().getColor(R.color.lime));
                    clickable = false;
                    break;
                case 3:
                    cardView.setBackgroundColor(cardView.getResources().getColor(R.color.orange));
                    clickable = true;
                    break;
            }
        }
        // A null, empty or whitespace-only SMS number hides the phone panel. Otherwise the number
        // is shown as stored and dialled with surrounding spaces trimmed.
        if (myLivraison.getSms() != null && !myLivraison.getSms().trim().isEmpty()) {
            mTelPanel.setVisibility(View.VISIBLE);
            mTel.setText(myLivraison.getSms());
            mTelPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + myLivraison.getSms().trim()));
                    // Without the CALL_PHONE permission granted, the tap does nothing; no
                    // permission request is made here.
                    if (ActivityCompat.checkSelfPermission(cardView.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        cardView.getContext().startActivity(callIntent);
                }
            });
        } else
            mTelPanel.setVisibility(View.GONE);
        // The listener is replaced on each bind and captures this delivery. It passes the delivery
        // itself and a "seen" extra of -1 to SignatureActivity.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickable) {
                    Intent i = new Intent(cardView.getContext(), SignatureActivity.class);
                    i.putExtra("livraison", myLivraison);
                    i.putExtra("seen", -1);
                    cardView.getContext().startActivity(i);
                }
            }
        });
        mGMAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String add;
                // The target is the hotel's address when there is a hotel, else the delivery's own
                // address. The parts are joined by spaces and percent-encoded, so "street postcode
                // city" becomes "street%20postcode%20city".
                if (myLivraison.getHotel() != null)
                    add = Uri.encode(myLivraison.getHotel().getAdresse() + " " + myLivraison.getHotel().getPtt() + " " + myLivraison.getHotel().getVille());
                else
                    add = Uri.encode(myLivraison.getAdresse() + " " + myLivraison.getPtt() + " " + myLivraison.getVille());
                // The mode=d parameter asks for driving directions.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + add + "&mode=d");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the intent to the Google Maps package makes resolveActivity return
                // null when that app is not installed.
                mapIntent.setPackage("com.google.android.apps.maps");
                // When Maps is missing, an InfoDialog is shown instead; the cast requires the
                // card's context to be an Activity.
                if (mapIntent.resolveActivity(cardView.getContext().getPackageManager()) != null)
                    cardView.getContext().startActivity(mapIntent);
                else
                    new InfoDialog((Activity)cardView.getContext(), "Vous devez installer Google MAPS pour utiliser cette fonctionnalité !").show();
            }
        });
    }
}
