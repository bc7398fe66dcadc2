// Stand-in for Minecraft's ServerLevel: a server dimension with forced chunks, particles shown to players, and the server scoreboard.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import standin.Out;

public class ServerLevel extends Level {
    private final String shortName;
    /** Forced chunks as packed "x,z" strings, kept in the order they were forced. */
    private final Set<String> forcedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, String shortName) {
        super(server, dimension);
        this.shortName = shortName;
    }

    /** Stand-in only: overworld, nether or end. */
    public String shortName() { return shortName; }

    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        String key = chunkX + "," + chunkZ;
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }


    /** Prints "[particle] ..." to each player in this level within 32 blocks; returns how many players saw it. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        Vec3 at = new Vec3(x, y, z);
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.position().distanceToSqr(at) > 32 * 32) continue;
            Out.line(p.getScoreboardName(), "[particle] " + particle.getType() + " x" + count + " at " + at);
            seen++;
        }
        return seen;
    }

    /** Stand-in only: one line for the dev server's `world` listing. */
    public String describe() {
        return shortName + ": " + describeWeather() + " forced=" + forcedChunks + " entities=" + getAllEntities().size();
    }
}
