/*
 * Holds one shield's settings plus per-fight runtime state; activate() arms it with shieldHp, and
 * isBroken() is true only for breakable shields whose remaining hp is zero or less.
 */
package dev.calvizo.titans.config;

public class ShieldConfig {
    public int hpThreshold = 50;
    public String type = "SHIELD";
    public double multiplier = 0.25;
    public boolean breakable = false;
    public int shieldHp = 0;

    // Runtime state, not serialized
    public transient boolean active = false;
    public transient int remainingHp = 0;

    public void activate() {
        this.active = true;
        this.remainingHp = Math.max(0, shieldHp);
    }

    public boolean isBroken() {
        return breakable && remainingHp <= 0;
    }
}
