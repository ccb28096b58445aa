/*
 * Read-only place record with no setters; callers parse the latitude and longitude strings
 * themselves.
 */
package unnamed;

import java.io.Serializable;

/**
 * A place from the server: type 2 is a dragon egg (subtype 2), type 3 a feeding place whose
 * subtype is the food type 1..5, type 4 loot. The coordinates come as strings.
 */
public class Poi implements Serializable {
    private int type;
    private int subtype;
    /**
     * Kept as text, and nothing here checks its format.
     */
    private String latitude;
    private String longitude;

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
