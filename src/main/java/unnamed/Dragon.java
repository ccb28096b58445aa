/*
 * Serializable value object for one dragon's stats. Only id, hit points and stamina end time have
 * setters, so those are the only values code elsewhere can change; the rest are read-only here.
 */
package unnamed;

import java.io.Serializable;

/**
 * A dragon held by the player, as the server sends it and TokenStore keeps it. Food types 1..5 are
 * greens, fruits, fish, birds and meat.
 */
public class Dragon implements Serializable {
    private int id;
    private String name;
    private String description;
    private String icon;
    /**
     * Uses the same 1..5 scale as a feeding place's subtype in Poi.
     */
    private int foodType;
    /**
     * setHitPoints applies no bound against zero or maxHitPoints.
     */
    private int hitPoints;
    private int maxHitPoints;
    /**
     * Held as a long and set through its own setter; this class fixes neither its unit nor its
     * clock.
     */
    private long staminaEndTime;
    /**
     * One attack value per element: earth, water, air, fire, acid and radiation.
     */
    private int earthAttack, waterAttack, airAttack, fireAttack, acidAttack, radiationAttack;
    /**
     * One protection value for each of the same six elements, in the same order as the attacks.
     */
    private int earthProtection, waterProtection, airProtection, fireProtection, acidProtection, radiationProtection;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public int getFoodType() {
        return foodType;
    }

    public int getHitPoints() {
        return hitPoints;
    }

    public void setHitPoints(int hitPoints) {
        this.hitPoints = hitPoints;
    }

    public int getMaxHitPoints() {
        return maxHitPoints;
    }

    public long getStaminaEndTime() {
        return staminaEndTime;
    }

    public void setStaminaEndTime(long staminaEndTime) {
        this.staminaEndTime = staminaEndTime;
    }

    public int getEarthAttack() {
        return earthAttack;
    }

    public int getWaterAttack() {
        return waterAttack;
    }

    public int getAirAttack() {
        return airAttack;
    }

    public int getFireAttack() {
        return fireAttack;
    }

    public int getAcidAttack() {
        return acidAttack;
    }

    public int getRadiationAttack() {
        return radiationAttack;
    }

    public int getEarthProtection() {
        return earthProtection;
    }

    public int getWaterProtection() {
        return waterProtection;
    }

    public int getAirProtection() {
        return airProtection;
    }

    public int getFireProtection() {
        return fireProtection;
    }

    public int getAcidProtection() {
        return acidProtection;
    }

    public int getRadiationProtection() {
        return radiationProtection;
    }
}
