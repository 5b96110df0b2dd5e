/*
 * Runs the delivery of one course: it shows the address, counts the course's labels read over NFC,
 * and lets the recipient sign once every label is counted. Each label read sets its slot in
 * etiquetteScanned and raises nbSeen, and showScanned enables the validate button only when nbSeen
 * equals the package count. Validation needs a signature. It then queues a status-2 change with
 * position, signature and comment through Config.pushChangementStatut, marks the matching entry of
 * Config.mesLivraisons, saves and closes.
 */
package velrivo.ubipost_courses;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.dialogs.TextDialog;
import velrivo.ubipost_courses.dialogs.TextReturnInterface;
import velrivo.ubipost_courses.entity.ChangementStatut;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.entity.Livreur;
import velrivo.ubipost_courses.entity.Statut;
import velrivo.ubipost_courses.helpers.RfidUtils;
import velrivo.ubipost_courses.helpers.SignaturePad;

/**
 * Delivery of one course: every label is scanned, the recipient signs, and the delivery is
 * queued for LivraisonsActivity to send.
 */
public class SignatureActivity extends AppCompatActivity {

    private TextView mScanned;
    private Button mValid;
    private SignaturePad mSignature;

    /**
     * Course passed in the intent under the key livraison.
     */
    private Livraison myLivraison;
    /**
     * Slot n-1 is true once label n is counted; the length is the course's package count.
     */
    private boolean[] etiquetteScanned;
    /**
     * Number of true slots; it only grows, and each label counts once.
     */
    private int nbSeen = 0;
    /**
     * Comment typed in the dialog; empty by default and sent as is.
     */
    private String commentaire = "";
    /**
     * Formats the wished delivery time as hours and minutes.
     */
    SimpleDateFormat dh = new SimpleDateFormat("HH:mm");

    private NfcAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        mScanned = (TextView) findViewById(R.id.signatureScanned);
        mValid = (Button) findViewById(R.id.signatureValid);
        mSignature = (SignaturePad) findViewById(R.id.signaturePad);

        Intent i = getIntent();
        myLivraison = (Livraison) i.getSerializableExtra("livraison");
        // A course of 3 packages gets slots for labels 1, 2 and 3.
        etiquetteScanned = new boolean[myLivraison.getPaquets()];

        // The label that opened this screen counts as scanned; a tap on the card gives -1.
        int seen = i.getIntExtra("seen", -1);
        // For 3 packages, seen 2 sets slot 1 and shows 1/3; seen 0, -1 or 4 leaves the count at 0.
        if (seen >= 1 && seen <= etiquetteScanned.length) {
            etiquetteScanned[seen - 1] = true;
            nbSeen = 1;
        }

        ((TextView) findViewById(R.id.signatureTitle)).setText("Livraison de la course \n" + myLivraison.getRfid());
        String mAdresseComplete = myLivraison.getDestinataire() + "\n";
        // A hotel delivery shows the room and the hotel's address; otherwise the course's own
        // address is shown.
        if (myLivraison.getHotel() != null) {
            mAdresseComplete += "Chambre " + myLivraison.getChambre() + "\n";
            mAdresseComplete += "Hotel " + myLivraison.getHotel().getName() + "\n";
            mAdresseComplete += myLivraison.getHotel().getAdresse() + "\n" + myLivraison.getHotel().getPtt() + " " + myLivraison.getHotel().getVille() + "\n";
        } else {
            mAdresseComplete += myLivraison.getAdresse() + "\n" + myLivraison.getPtt() + " " + myLivraison.getVille() + "\n";
        }
        ((TextView) findViewById(R.id.signatureAdresse)).setText(mAdresseComplete);
        ((TextView) findViewById(R.id.signatureBonVert)).setText("Bon de vert n°" + myLivraison.getBonvert());
        ((TextView) findViewById(R.id.signatureHeure)).setText("Heure de livraison souhaitée : " + dh.format(myLivraison.getHeurelivraison()));
        // Draws the count and sets the button before any scan.
        showScanned();

        findViewById(R.id.signatureClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignature.clear();
            }
        });
        findViewById(R.id.signatureComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current comment and writes back the edited text.
                new TextDialog(SignatureActivity.this, "Commentaire", commentaire, new TextReturnInterface() {
                    @Override
                    public void returnedValue(String value) {
                        commentaire = value;
                    }
                }).show();
            }
        });
        mValid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validLivraison();
            }
        });

        // Reader mode is turned on in onResume, not here.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Shows "n/p" labels scanned; validation is enabled once every label is seen.
     */
    private void showScanned() {
        mScanned.setText("Etiquettes scannées : " + nbSeen + "/" + myLivraison.getPaquets());
        // With 3 packages the button is enabled at 3/3 only.
        mValid.setEnabled(nbSeen == myLivraison.getPaquets());
        mScanned.setTextColor(getResources().getColor(nbSeen == myLivraison.getPaquets() ? R.color.lime : R.color.orange));
    }

    /**
     * Queues the delivery with the signature and the comment; LivraisonsActivity sends it.
     */
    private void validLivraison() {
        // Nothing is queued without a signature.
        if (mSignature.isEmpty()) {
            new InfoDialog(this, "La signature du destinataire est obligatoire !").show();
            return;
        }
        // Only the courier's id is set on this Livreur.
        Livreur moi = new Livreur();
        moi.setId(Config.connectedUserId);
        Statut livre = new Statut(2, "Livré");
        ChangementStatut toSync = new ChangementStatut();
        toSync.setLivreur(moi);
        toSync.setLivraison(myLivraison);
        toSync.setStatut(livre);
        toSync.setDate(new Date());
        // Last fix kept by MainActivity.gps; 0 when no fix has come in yet.
        toSync.setLatitude(MainActivity.gps.getLatitude());
        toSync.setLongitude(MainActivity.gps.getLongitude());
        toSync.setNbScanned(nbSeen);
        // The PNG is sent as Base64 without line breaks.
        toSync.setSignature(Base64.encodeToString(mSignature.getPng(), Base64.NO_WRAP));
        toSync.setCommentaire(commentaire);
        Config.pushChangementStatut(toSync);

        // The status is also set on the stored course with the same rfid, ignoring case, so the
        // saved list shows it as delivered; the first match stops the loop.
        for (Livraison l : Config.mesLivraisons) {
            if (myLivraison.getRfid().equalsIgnoreCase(l.getRfid())) {
                l.setStatut(livre);
                break;
            }
        }
        // saveDataOnDisk runs after both the queue and the course list have changed.
        Config.saveDataOnDisk(this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Labels are read only while the credentials check passes.
        if (Config.checkCredentialsValidity(this)) {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1500);
            mAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tagDetected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MifareUltralight ntag = MifareUltralight.get(tagDetected);
                            if (ntag != null) {
                                // A label holds three fields separated by colons: the course rfid,
                                // the label number and a third field that is only counted here.
                                String[] data = RfidUtils.readNTAG213(tagDetected, 20).split(":");
                                // Other field counts are ignored. "ABC:2:" gives two fields
                                // because split drops trailing empty ones, so it is skipped too.
                                if (data.length == 3) {
                                    if (myLivraison.getRfid().equalsIgnoreCase(data[0])) {
                                        int myNumero;
                                        try {
                                            // A label number that is not an integer drops the
                                            // read.
                                            myNumero = Integer.parseInt(data[1]);
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        // Out-of-range or already counted labels change nothing,
                                        // so reading label 2 twice keeps the count.
                                        if (myNumero >= 1 && myNumero <= etiquetteScanned.length && !etiquetteScanned[myNumero - 1]) {
                                            etiquetteScanned[myNumero - 1] = true;
                                            nbSeen++;
                                            showScanned();
                                        }
                                    } else {
                                        // A label of another course shows an error and leaves the
                                        // count alone.
                                        new AlertDialog.Builder(SignatureActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(" ERREUR ").setMessage("Cette étiquette ne fait pas partie de la course n°" + myLivraison.getRfid())
                                                .setPositiveButton("OK", null).show();
                                    }
                                }
                            }
                        }
                    });
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
        }
    }

    @Override
    public void onPause() {
        // Stops reading when the screen leaves the foreground.
        mAdapter.disableReaderMode(this);
        super.onPause();
    }
}
