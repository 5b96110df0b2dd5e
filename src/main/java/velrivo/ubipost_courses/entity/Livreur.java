package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Courier filled by Gson; the list is kept on disk for the offline badge login.
 */
public class Livreur implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("rfid")
    private String rfid;

    @SerializedName("societe")
    private String societe;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getRfid() {
        return rfid;
    }

    public String getSociete() {
        return societe;
    }
}
