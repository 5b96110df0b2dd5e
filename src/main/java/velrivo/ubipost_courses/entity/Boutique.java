package velrivo.ubipost_courses.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Boutique (shop) filled by Gson; the spinner of DimancheActivity shows its name.
 */
public class Boutique implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
