/*
 * Status change of one delivery as sent to the server. Gson writes each annotated field under its
 * JSON key, so renaming a field keeps its key, while changing an annotation changes the format
 * sent. SignatureActivity fills it when a course is delivered and hands it to
 * Config.pushChangementStatut.
 */
package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Status change of a delivery, queued by Config.pushChangementStatut until it is synced.
 */
public class ChangementStatut implements Serializable {

    /**
     * The whole course object is nested in the JSON.
     */
    @SerializedName("livraison")
    private Livraison livraison;

    /**
     * SignatureActivity sets only the courier's id here.
     */
    @SerializedName("livreur")
    private Livreur livreur;

    /**
     * SignatureActivity puts status 2 here.
     */
    @SerializedName("statut")
    private Statut statut;

    /**
     * Written in the date format of the Gson instance that serializes it.
     */
    @SerializedName("date")
    private Date date;

    /**
     * The field name differs from its key: it is sent as nbseen.
     */
    @SerializedName("nbseen")
    private int nbScanned;

    /**
     * Base64 PNG of the signature without line breaks, from SignaturePad.
     */
    @SerializedName("signature")
    private String signature;

    /**
     * 0, like longitude, when no fix had come in.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * Comment typed by the courier; empty when none was typed.
     */
    @SerializedName("commentaire")
    private String commentaire;

    /**
     * Set once the server has accepted the change; Config.refreshSyncedLists then drops it.
     */
    public boolean synced = false;

    public Livraison getLivraison() {
        return livraison;
    }

    public void setLivraison(Livraison livraison) {
        this.livraison = livraison;
    }

    public Livreur getLivreur() {
        return livreur;
    }

    public void setLivreur(Livreur livreur) {
        this.livreur = livreur;
    }

    public Statut getStatut() {
        return statut;
    }

    public void setStatut(Statut statut) {
        this.statut = statut;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNbScanned() {
        return nbScanned;
    }

    public void setNbScanned(int nbScanned) {
        this.nbScanned = nbScanned;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }
}
