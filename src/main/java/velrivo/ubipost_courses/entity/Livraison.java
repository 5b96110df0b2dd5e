/*
 * Holds one record read from JSON by Gson. Each private field has a @SerializedName equal to its
 * own name, so JSON keys must match the field names exactly. Every field has a plain getter and
 * setter with no checks or conversion. Keys missing from the JSON leave id and paquets at 0,
 * forced at false, and every object or String field null, so readers must handle null hotel,
 * statut, date and the like.
 */
package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Implementing Serializable lets an instance be written with Java serialization, for example into
 * Intent extras. That only succeeds if every non-null Hotel, Statut, ChangementStatut, Boutique
 * and Livreur it references is serializable too; otherwise writing fails with
 * NotSerializableException.
 */
public class Livraison implements Serializable {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getBonvert() {
        return bonvert;
    }

    public void setBonvert(String bonvert) {
        this.bonvert = bonvert;
    }

    public int getPaquets() {
        return paquets;
    }

    public void setPaquets(int paquets) {
        this.paquets = paquets;
    }

    public String getDestinataire() {
        return destinataire;
    }

    public void setDestinataire(String destinataire) {
        this.destinataire = destinataire;
    }

    public Hotel getHotel() {
        return hotel;
    }

    public void setHotel(Hotel hotel) {
        this.hotel = hotel;
    }

    public String getChambre() {
        return chambre;
    }

    public void setChambre(String chambre) {
        this.chambre = chambre;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getPtt() {
        return ptt;
    }

    public void setPtt(String ptt) {
        this.ptt = ptt;
    }

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    public Date getHeurelivraison() {
        return heurelivraison;
    }

    public void setHeurelivraison(Date heurelivraison) {
        this.heurelivraison = heurelivraison;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getInformations() {
        return informations;
    }

    public void setInformations(String informations) {
        this.informations = informations;
    }

    public Statut getStatut() {
        return statut;
    }

    public void setStatut(Statut statut) {
        this.statut = statut;
    }

    public ChangementStatut getChangementStatuts() {
        return changementStatuts;
    }

    public void setChangementStatuts(ChangementStatut changementStatuts) {
        this.changementStatuts = changementStatuts;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getCreateur() {
        return createur;
    }

    public void setCreateur(String createur) {
        this.createur = createur;
    }

    public Date getForceddate() {
        return forceddate;
    }

    public void setForceddate(Date forceddate) {
        this.forceddate = forceddate;
    }

    public Boutique getBoutique() {
        return boutique;
    }

    public void setBoutique(Boutique boutique) {
        this.boutique = boutique;
    }

    public String getExpediteur() {
        return expediteur;
    }

    public void setExpediteur(String expediteur) {
        this.expediteur = expediteur;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Livreur getLivreur() {
        return livreur;
    }

    public void setLivreur(Livreur livreur) {
        this.livreur = livreur;
    }

    /**
     * A primitive int: if the key is missing it reads as 0, not null, so an absent id cannot be
     * told apart from id 0.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("rfid")
    private String rfid;

    @SerializedName("bonvert")
    private String bonvert;

    /**
     * If the key is missing this stays 0, the same as an explicit zero count.
     */
    @SerializedName("paquets")
    private int paquets;

    @SerializedName("destinataire")
    private String destinataire;

    @SerializedName("hotel")
    private Hotel hotel;

    @SerializedName("chambre")
    private String chambre;

    @SerializedName("expediteur")
    private String expediteur;

    @SerializedName("telephone")
    private String telephone;

    @SerializedName("adresse")
    private String adresse;

    @SerializedName("ptt")
    private String ptt;

    @SerializedName("ville")
    private String ville;

    /**
     * Gson parses this Date, heurelivraison and forceddate with the date format of the Gson
     * instance doing the parsing; a string that format cannot read makes parsing fail.
     */
    @SerializedName("date")
    private Date date;

    @SerializedName("heurelivraison")
    private Date heurelivraison;

    @SerializedName("sms")
    private String sms;

    @SerializedName("informations")
    private String informations;

    @SerializedName("statut")
    private Statut statut;

    /**
     * The JSON value under this key must be a single object, because the field holds one
     * ChangementStatut and not a collection; an array here makes Gson throw a JsonSyntaxException.
     */
    @SerializedName("changementStatuts")
    private ChangementStatut changementStatuts;

    /**
     * A missing key leaves this false, and isForced() then reports false.
     */
    @SerializedName("forced")
    private boolean forced;

    @SerializedName("createur")
    private String createur;

    @SerializedName("forceddate")
    private Date forceddate;

    @SerializedName("boutique")
    private Boutique boutique;

    @SerializedName("livreur")
    private Livreur livreur;
}
