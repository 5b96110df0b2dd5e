/*
 * Hotel where a course is handed over; SignatureActivity prints name, adresse, then ptt and ville
 * on one line.
 */
package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Hotel where a delivery is handed over, filled by Gson.
 */
public class Hotel implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("adresse")
    private String adresse;

    /**
     * Printed before ville on the same line of the address.
     */
    @SerializedName("ptt")
    private String ptt;

    @SerializedName("ville")
    private String ville;

    public String getName() {
        return name;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getPtt() {
        return ptt;
    }

    public String getVille() {
        return ville;
    }
}
