/*
 * Settings for the timed invader roll: the bounds of the wait in minutes, the chance as a fraction
 * or percent, which invader ids may be picked, and panic scaling.
 */
package dev.calvizo.titans.invader;

import java.util.ArrayList;
import java.util.List;

public class InvaderSchedulerConfig {
    public boolean enabled = false;
    public int minIntervalMinutes = 60;
    public int maxIntervalMinutes = 180;
    public double spawnChance = 0.5;
    public List<String> whitelistInvaders = new ArrayList<>();
    public List<String> blacklistInvaders = new ArrayList<>();
    public boolean scaleChanceWithPanic = true;
    public boolean announceNextAttempt = false;
}
