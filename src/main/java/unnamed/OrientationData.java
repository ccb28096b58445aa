/*
 * Mutable holder for three angles with plain getters and setters; no range checks or wrapping are
 * applied, and each value starts at 0.
 */
package unnamed;

/**
 * The device orientation in degrees, as the activity derives it from its sensors.
 */
public class OrientationData {
    private double azimuth;
    private double pitch;
    private double roll;

    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public double getRoll() {
        return roll;
    }

    public void setRoll(double roll) {
        this.roll = roll;
    }
}
