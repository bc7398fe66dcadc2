// Stand-in for Pixelmon's CaptureValues: the catch rate, ball bonus and whether a critical capture may happen.
package com.pixelmonmod.pixelmon.api.pokemon.catching;

public class CaptureValues {
    private int catchRate;
    private double ballBonus;
    private boolean criticalAllowed = true;

    public CaptureValues(int catchRate, double ballBonus) { this.catchRate = catchRate; this.ballBonus = ballBonus; }

    public int getCatchRate() { return catchRate; }
    public void setCatchRate(int catchRate) { this.catchRate = catchRate; }
    public double getBallBonus() { return ballBonus; }
    public void setBallBonus(double ballBonus) { this.ballBonus = ballBonus; }
    public void disableCritical() { criticalAllowed = false; }

    @Override public String toString() { return "catchRate=" + catchRate + " ballBonus=" + ballBonus + " critical=" + criticalAllowed; }
}
