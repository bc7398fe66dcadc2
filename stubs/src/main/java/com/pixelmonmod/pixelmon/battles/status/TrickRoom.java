// Stand-in for Pixelmon's TrickRoom: the Trick Room field status, five turns.
package com.pixelmonmod.pixelmon.battles.status;

public class TrickRoom extends GlobalStatusBase {
    public TrickRoom() { super(StatusType.TrickRoom, 5); }
}
