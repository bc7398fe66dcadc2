// Stand-in for Pixelmon's WonderRoom: the Wonder Room field status, five turns.
package com.pixelmonmod.pixelmon.battles.status;

public class WonderRoom extends GlobalStatusBase {
    public WonderRoom() { super(StatusType.WonderRoom, 5); }
}
