// Stand-in for Pixelmon's Gravity: the Gravity field status, five turns.
package com.pixelmonmod.pixelmon.battles.status;

public class Gravity extends GlobalStatusBase {
    public Gravity() { super(StatusType.Gravity, 5); }
}
