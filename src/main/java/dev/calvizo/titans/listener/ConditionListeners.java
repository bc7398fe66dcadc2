/*
 * Turns Pixelmon capture, wild-battle wins and player kills of Pixelmon entities into
 * spawn-condition progress by calling ConditionManager.recordEventOnce once for each target kind
 * that applies. Every handler stops early unless FeatureConfig.spawnConditions is on and a server
 * can be reached through the player. Species and types are first normalized by safeSpecies and
 * normalizedTypes. Each event builds its own triggeredIds set and passes it to all of its record
 * calls. onBeatWild also keeps a static map of fainted UUIDs by tick, so the same faint seen twice
 * in one tick is only counted once.
 */
package dev.calvizo.titans.listener;

import com.pixelmonmod.pixelmon.api.events.BeatWildPixelmonEvent;
import com.pixelmonmod.pixelmon.api.events.CaptureEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.conditions.ConditionManager;
import dev.calvizo.titans.conditions.ConditionType;
import dev.calvizo.titans.conditions.TargetType;
import dev.calvizo.titans.config.FeatureConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class ConditionListeners {

    /**
     * Server tick at which each fainted Pokemon's UUID was handled. Only the current tick's
     * entries are kept; older ones are dropped at the next defeat.
     */
    private static final Map<UUID, Integer> PROCESSED_FAINT_TICK = new HashMap<>();

    @SubscribeEvent
    public void onCapture(CaptureEvent.SuccessfulCapture event) {
        if (!FeatureConfig.spawnConditions) return;

        ServerPlayer sp = event.getPlayer();
        if (sp == null) return;
        MinecraftServer server = sp.getServer();
        if (server == null) return;

        Pokemon mon = event.getPokemon();
        if (mon == null) return;

        String species  = safeSpecies(mon);
        List<String> types = normalizedTypes(mon);
        boolean legendary = mon.isLegendary();
        // This is true only while the Pokemon still has an entity with a boss tier; a captured
        // Pokemon with no entity counts as non-boss.
        boolean bossFlag  = mon.getEntity() != null && mon.getEntity().getBossTier() != null;

        Set<String> triggeredIds = new HashSet<>();
        // The set starts with the captured Pokemon's UUID string before any record call, or stays
        // empty when the UUID is null.
        if (mon.getUUID() != null) triggeredIds.add(mon.getUUID().toString());

        // Capture records ANY, SPECIES, each TYPE and LEGENDARY inline; unlike recordAllTargets it
        // makes no BOSS call.
        ConditionManager.recordEventOnce(server, ConditionType.CAPTURE, TargetType.ANY,     species, null,  legendary, bossFlag, triggeredIds);
        ConditionManager.recordEventOnce(server, ConditionType.CAPTURE, TargetType.SPECIES, species, null,  legendary, bossFlag, triggeredIds);
        for (String t : types) {
            ConditionManager.recordEventOnce(server, ConditionType.CAPTURE, TargetType.TYPE, species, t, legendary, bossFlag, triggeredIds);
        }
        // The legendary argument is the literal true because this branch already guarantees it.
        if (legendary) ConditionManager.recordEventOnce(server, ConditionType.CAPTURE, TargetType.LEGENDARY, species, null, true, bossFlag, triggeredIds);

        Titans.LOGGER.debug("[Titans] Capture: species={}, types={}, legendary={}, boss={}", species, types, legendary, bossFlag);
    }

    @SubscribeEvent
    public void onBeatWild(BeatWildPixelmonEvent event) {
        if (!FeatureConfig.spawnConditions) return;

        ServerPlayer sp = event.player;
        if (sp == null) return;
        MinecraftServer server = sp.getServer();
        if (server == null) return;

        // The fainted wild Pokemon's wrapper
        PixelmonWrapper wrapper = (event.wpp == null) ? null : event.wpp.getFaintedPokemon();
        if (wrapper == null) return;
        Pokemon pokemon = wrapper.getOriginalPokemon();

        // Per-tick duplicate guard
        int tick = server.getTickCount();
        UUID uid = pokemon.getUUID();
        // A null UUID skips the guard entirely, so such a faint is recorded every time it is
        // reported.
        if (uid != null) {
            // Removing values from the values view drops the whole entries, so the map only ever
            // holds UUIDs handled in the current tick.
            PROCESSED_FAINT_TICK.values().removeIf(t -> t != tick);
            Integer last = PROCESSED_FAINT_TICK.put(uid, tick);
            // Example at tick 500: the first report puts 500 and gets null back, so it is
            // recorded; a second report that tick gets 500 back and returns; at tick 501 the old
            // entry is cleared first.
            if (last != null && Objects.equals(last, tick)) return;
        }

        String species   = safeSpecies(pokemon);
        List<String> types = normalizedTypes(pokemon);
        boolean legendary = pokemon.isLegendary();
        boolean bossFlag  = pokemon.getEntity() != null
                && pokemon.getEntity().getBossTier() != null;

        recordAllTargets(server, ConditionType.DEFEAT, species, types, legendary, bossFlag);

        Titans.LOGGER.debug("[Titans] BeatWild: species={}, types={}, legendary={}, boss={}",
                species, types, legendary, bossFlag);
    }

    /**
     * Records KILL progress when a player kills a Pixelmon entity, as onBeatWild records DEFEAT.
     * It runs last, so a death that another handler cancels (a boss with HP left) is not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onKill(LivingDeathEvent event) {
        if (!FeatureConfig.spawnConditions) return;
        if (!(event.getEntity() instanceof PixelmonEntity entity)) return;
        // Only deaths whose damage source entity is a ServerPlayer count.
        if (!(event.getSource().getEntity() instanceof ServerPlayer sp)) return;
        MinecraftServer server = sp.getServer();
        if (server == null) return;

        Pokemon pokemon = entity.getPokemon();
        // The boss flag is read from the dying entity itself here, rather than through the
        // Pokemon.
        recordAllTargets(server, ConditionType.KILL, safeSpecies(pokemon), normalizedTypes(pokemon),
                pokemon.isLegendary(), entity.getBossTier() != null);
    }

    /**
     * Records one defeat or kill once per target kind that applies: ANY, SPECIES, each TYPE, and
     * LEGENDARY and BOSS when they apply. One set, shared by every record call, counts each
     * condition id once.
     */
    private static void recordAllTargets(MinecraftServer server, ConditionType type, String species,
                                         List<String> types, boolean legendary, boolean bossFlag) {
        // A new set per event, so ids counted for one defeat do not block the next one.
        Set<String> triggeredIds = new HashSet<>();

        ConditionManager.recordEventOnce(server, type, TargetType.ANY,      species, null,  legendary, bossFlag, triggeredIds);
        ConditionManager.recordEventOnce(server, type, TargetType.SPECIES,  species, null,  legendary, bossFlag, triggeredIds);
        for (String t : types)
            ConditionManager.recordEventOnce(server, type, TargetType.TYPE, species, t, legendary, bossFlag, triggeredIds);
        if (legendary) ConditionManager.recordEventOnce(server, type, TargetType.LEGENDARY, species, null, true, bossFlag, triggeredIds);
        // BOSS passes true for the boss flag, as LEGENDARY does for legendary.
        if (bossFlag)  ConditionManager.recordEventOnce(server, type, TargetType.BOSS,     species, null, legendary, true, triggeredIds);
    }

    private static String safeSpecies(Pokemon mon) {
        // Trims and lowercases with Locale.ROOT, e.g. " Pikachu" gives "pikachu"; any Throwable
        // along the chain gives "unknown".
        try { return mon.getSpecies().getName().trim().toLowerCase(Locale.ROOT); }
        catch (Throwable t) { return "unknown"; }
    }
    private static List<String> normalizedTypes(Pokemon mon) {
        try {
            return mon.getForm().getTypes().stream()
                    .map(t -> {
                        String n = null;
                        // If getRegisteredName throws or returns null, the type's toString is used
                        // instead.
                        try { n = t.getRegisteredName(); } catch (Throwable ignored) {}
                        return (n != null) ? n : t.toString();
                    })
                    .map(s -> s.replace("pixelmon:", "").toUpperCase(Locale.ROOT))
                    .toList();
        } catch (Throwable t) { return List.of(); }
    }
}
