// Stand-in for Minecraft's Packet: something sent to a player's client; the stand-in prints what it shows.
package net.minecraft.network.protocol;

public interface Packet {
    /** Stand-in only: the line a player's client would show ("[title] ..."), or null when it shows nothing by itself. */
    String describe();
}
