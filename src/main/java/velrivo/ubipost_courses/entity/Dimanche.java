package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Satellite tag that can be taken in charge on Sunday.
 */
public class Dimanche implements Serializable {

    @SerializedName("rfid")
    private String rfid;

    public String getRfid() {
        return rfid;
    }
}
