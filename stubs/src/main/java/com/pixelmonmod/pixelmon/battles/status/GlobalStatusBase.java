// Stand-in for Pixelmon's global (whole field) battle status: its type and turns left.
package com.pixelmonmod.pixelmon.battles.status;

public class GlobalStatusBase {
    public final StatusType type;
    public int turnsLeft;

    public GlobalStatusBase(StatusType type, int turns) { this.type = type; this.turnsLeft = turns; }

    public StatusType getType() { return type; }

    @Override public String toString() { return type + "(" + turnsLeft + ")"; }
}
