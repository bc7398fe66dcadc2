// Stand-in for Pixelmon's MagicRoom: the Magic Room field status, five turns.
package com.pixelmonmod.pixelmon.battles.status;

public class MagicRoom extends GlobalStatusBase {
    public MagicRoom() { super(StatusType.MagicRoom, 5); }
}
