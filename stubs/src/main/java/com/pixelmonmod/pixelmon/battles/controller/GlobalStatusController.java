// Stand-in for Pixelmon's GlobalStatusController: the field statuses and the terrain of one battle.
package com.pixelmonmod.pixelmon.battles.controller;

import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.status.GlobalStatusBase;
import com.pixelmonmod.pixelmon.battles.status.StatusType;
import com.pixelmonmod.pixelmon.battles.status.Terrain;
import java.util.ArrayList;
import java.util.List;

public class GlobalStatusController {
    private final List<GlobalStatusBase> statuses = new ArrayList<>();
    private Terrain terrain;

    /** Replaces the current terrain (null clears it). */
    public void triggerTerrainChange(Terrain terrain) { this.terrain = terrain; }

    /** True when a status, or the terrain, of this type is up. */
    public boolean hasStatus(StatusType type) {
        return (terrain != null && terrain.type == type) || statuses.stream().anyMatch(s -> s.type == type);
    }

    /** Adds the status; the source is the Pokemon that set it. */
    public void addGlobalStatus(PixelmonWrapper source, GlobalStatusBase status) { statuses.add(status); }

    @Override public String toString() { return "terrain=" + terrain + " statuses=" + statuses; }
}
