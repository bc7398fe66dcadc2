/*
 * Keeps a live sidebar scoreboard for one boss fight: the constructor registers a fresh objective
 * on the server scoreboard and shows it in the sidebar slot, and each `update` call rebuilds the
 * list of text lines from the damage and support totals. The lines come either from the default
 * layout or from configured override text with placeholders. `render` then compares them with the
 * lines already shown and resets or rewrites only what changed. The two tracking maps are the
 * state shared between renders. `clear` ends the board, and any later `update` does nothing.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.util.ColorTranslator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class TitanBossScoreboard {

    /**
     * Groups thousands without decimals, so 1234567 prints as "1,234,567".
     */
    private static final DecimalFormat DF = new DecimalFormat("#,###");
    private static final String DIVIDER = "&#888888:#444444:--------------------";

    private final Scoreboard scoreboard;
    private final Objective objective;
    /**
     * Kept so `clear` can look the objective up again by name.
     */
    private final String objectiveName;
    private final UUID bossEntityUuid;
    private final TitanBossConfig config;
    /**
     * Set false only by `clear`, which turns later `update` and `clear` calls into no-ops.
     */
    private boolean active = true;
    /**
     * Keyed by the raw, untranslated line text, which also serves as the score holder's name;
     * these two maps record what the sidebar currently shows.
     */
    private final Map<String, Component> trackedLines = new HashMap<>();
    private final Map<String, Integer> trackedScores = new HashMap<>();

    public TitanBossScoreboard(MinecraftServer server, UUID bossEntityUuid, TitanBossConfig config) {
        this.bossEntityUuid = bossEntityUuid;
        this.config = config;
        this.scoreboard = server.getScoreboard();
        // Uses the first 8 characters of the UUID's text form, e.g. a boss whose UUID starts with
        // "3f2a9c1e" gets "titan_3f2a9c1e".
        this.objectiveName = "titan_" + bossEntityUuid.toString().substring(0, 8);

        // A leftover objective with the same name is dropped first, so the new board never
        // inherits old lines.
        Objective existing = scoreboard.getObjective(objectiveName);
        if (existing != null) scoreboard.removeObjective(existing);

        this.objective = scoreboard.addObjective(
                objectiveName, ObjectiveCriteria.DUMMY,
                ColorTranslator.translateToComponent("&#FF512F:#DD2476:b⚔ TITAN BATTLE ⚔"),
                ObjectiveCriteria.RenderType.INTEGER, false, null
        );

        // The sidebar slot belongs to the whole server scoreboard, so this replaces whatever
        // objective was shown there before.
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
    }

    public void update(Map<UUID, Long> damageMap) {
        // Fills in support totals from `DamageService` for this boss.
        update(damageMap, DamageService.getSupportMapForBoss(bossEntityUuid));
    }

    public void update(Map<UUID, Long> damageMap, Map<UUID, Long> supportMap) {
        if (!active || damageMap == null) return;
        // A null support map is treated as "no support yet", so the support section is left out.
        if (supportMap == null) supportMap = Collections.emptyMap();
        List<String> rawLines = new ArrayList<>();

        // A non-empty override list replaces the whole default layout.
        if (config != null && config.overrideOverlayText != null && !config.overrideOverlayText.isEmpty()) {
            render(buildOverrideLines(damageMap, supportMap));
            return;
        }

        rawLines.add("&1 ");

        Optional<BossSpawner.TitanBoss> titanOpt = BossSpawner.getActiveBossByAnyId(bossEntityUuid);
        if (titanOpt.isPresent()) {
            BossSpawner.TitanBoss titan = titanOpt.get();
            rawLines.add("&#FFD700:#FFA500:b" + titan.displayName);
            // Floors the share of shadow HP, e.g. 333 of 1000 gives 33, which falls in the middle
            // band (above 20, not above 50).
            int pct = (int) Math.floor((titan.shadowHp * 100.0) / titan.maxShadowHp);
            String hpColor = pct > 50 ? "#55FF55" : (pct > 20 ? "#FFFF55" : "#FF5555");
            rawLines.add("&7Health: " + hpColor + pct + "%");
        }
        rawLines.add(DIVIDER);

        rawLines.add("&#FF7E79:#FF3D3D:bTop Damage:");
        // Keeps only positive totals, highest first, capped at 8 rows.
        List<Map.Entry<UUID, Long>> topDamage = damageMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 0L)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(8)
                .collect(Collectors.toList());

        if (topDamage.isEmpty()) {
            rawLines.add(" &7No damage yet...");
        } else {
            // The suffix is `(char)(97 + rank)`, so ranks 1 to 8 get "b" to "i" and two rows with
            // the same name and damage stay separate keys.
            int rank = 1;
            for (Map.Entry<UUID, Long> entry : topDamage) {
                String name = resolveName(entry.getKey());
                String rankPrefix = switch (rank) {
                    case 1 -> "&#FFD700:#B8860B:b#1 ";
                    case 2 -> "&#C0C0C0:#808080:b#2 ";
                    case 3 -> "&#CD7F32:#8B4513:b#3 ";
                    default -> "&7#" + rank + " ";
                };
                // Trailing code keeps each sidebar line unique
                rawLines.add(rankPrefix + "&f" + name + " &8- &c" + DF.format(entry.getValue()) + "&" + (char) (97 + rank));
                rank++;
            }
        }

        // Support shows at most 3 rows, and its header and divider appear only when one of them
        // has a positive total.
        List<Map.Entry<UUID, Long>> topSupport = supportMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 0L)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(3)
                .collect(Collectors.toList());
        if (!topSupport.isEmpty()) {
            // A trailing reset keeps this divider's line apart from the first one.
            rawLines.add(DIVIDER + "&r");
            rawLines.add("&#36D1DC:#5B86E5:bTop Support:");
            // Support suffixes are `(char)(107 + rank)`, i.e. "l", "m" and "n", which never
            // overlap the damage suffixes "b" to "i".
            int rank = 1;
            for (Map.Entry<UUID, Long> entry : topSupport) {
                rawLines.add("&7#" + rank + " &f" + resolveName(entry.getKey()) + " &8- &b" + DF.format(entry.getValue()) + "&" + (char) (107 + rank));
                rank++;
            }
        }

        render(rawLines);
    }

    /**
     * Builds the placeholder map and substitutes it into each configured line. A placeholder with
     * no value, such as "{top_5_name}" when only three players have dealt damage, or any boss
     * placeholder while no boss is active, stays in the text as written.
     */
    private List<String> buildOverrideLines(Map<UUID, Long> damageMap, Map<UUID, Long> supportMap) {
        Map<String, String> placeholders = new HashMap<>();
        Optional<BossSpawner.TitanBoss> titanOpt = BossSpawner.getActiveBossByAnyId(bossEntityUuid);
        if (titanOpt.isPresent()) {
            BossSpawner.TitanBoss titan = titanOpt.get();
            int pct = (int) Math.floor((titan.shadowHp * 100.0) / titan.maxShadowHp);
            placeholders.put("boss_name", titan.displayName);
            placeholders.put("species", titan.speciesName);
            placeholders.put("level", String.valueOf(titan.level));
            placeholders.put("hp", DF.format(titan.shadowHp));
            placeholders.put("max_hp", DF.format(titan.maxShadowHp));
            placeholders.put("hp_percent", String.valueOf(pct));
        }

        List<Map.Entry<UUID, Long>> topDamage = damageMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 0L)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(8)
                .collect(Collectors.toList());
        // Counts the union of both maps' keys, including entries whose total is zero, so someone
        // who only supported still counts once.
        Set<UUID> participants = new HashSet<>(damageMap.keySet());
        participants.addAll(supportMap.keySet());
        placeholders.put("participants", String.valueOf(participants.size()));
        for (int i = 0; i < topDamage.size(); i++) {
            int rank = i + 1;
            placeholders.put("top_" + rank + "_name", resolveName(topDamage.get(i).getKey()));
            placeholders.put("top_" + rank + "_damage", DF.format(topDamage.get(i).getValue()));
        }
        List<Map.Entry<UUID, Long>> topSupport = supportMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 0L)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(8)
                .collect(Collectors.toList());
        for (int i = 0; i < topSupport.size(); i++) {
            int rank = i + 1;
            placeholders.put("support_" + rank + "_name", resolveName(topSupport.get(i).getKey()));
            placeholders.put("support_" + rank + "_score", DF.format(topSupport.get(i).getValue()));
        }

        List<String> lines = new ArrayList<>();
        // A line whose index is i gets the suffix character at i mod 16; null lines are skipped
        // but still use up an index.
        String uniqueness = "0123456789abcdef";
        for (int i = 0; i < config.overrideOverlayText.size(); i++) {
            String raw = config.overrideOverlayText.get(i);
            if (raw == null) continue;
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            lines.add(raw + "&" + uniqueness.charAt(i % uniqueness.length()));
        }
        return lines;
    }

    /**
     * Returns the last name stored by `PlayerStatsService`, or "Unknown" when there is no record
     * or the stored name is null or blank.
     */
    private String resolveName(UUID id) {
        PlayerStatsService.Stats stats = PlayerStatsService.getAllPlayers().get(id);
        if (stats != null && stats.lastKnownName != null && !stats.lastKnownName.isBlank()) return stats.lastKnownName;
        return "Unknown";
    }

    /**
     * Diffs the new lines against those already tracked and sends score changes only for lines
     * that are new, changed or moved.
     */
    private void render(List<String> rawLines) {
        // Keeps insertion order for scoring; a repeated raw string overwrites its earlier entry,
        // so that line is shown once.
        Map<String, Component> nextLines = new LinkedHashMap<>();
        for (String raw : rawLines) {
            nextLines.put(raw, ColorTranslator.translateToComponent(raw));
        }

        // Lines that are no longer present get their holder's score reset, which takes them off
        // the sidebar.
        Iterator<Map.Entry<String, Component>> it = trackedLines.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Component> entry = it.next();
            if (!nextLines.containsKey(entry.getKey())) {
                scoreboard.resetSinglePlayerScore(ScoreHolder.forNameOnly(entry.getKey()), objective);
                it.remove();
                trackedScores.remove(entry.getKey());
            }
        }

        // Scores count down from the line count to 1, so with 5 lines the first gets 5 and sits at
        // the top of the sidebar.
        int score = nextLines.size();
        for (Map.Entry<String, Component> entry : nextLines.entrySet()) {
            Component previousLine = trackedLines.get(entry.getKey());
            Integer previousScore = trackedScores.get(entry.getKey());
            // A line is rewritten only when its text or its position changed since the last
            // render.
            if (!entry.getValue().equals(previousLine) || !Objects.equals(previousScore, score)) {
                ScoreHolder holder = ScoreHolder.forNameOnly(entry.getKey());
                ScoreAccess access = scoreboard.getOrCreatePlayerScore(holder, objective);
                access.display(entry.getValue());
                access.set(score);
            }
            trackedLines.put(entry.getKey(), entry.getValue());
            trackedScores.put(entry.getKey(), score);
            score--;
        }
    }

    public void clear() {
        // A second call returns at once, so resets and removal happen only once.
        if (!active) return;
        active = false;
        for (String raw : trackedLines.keySet()) {
            scoreboard.resetSinglePlayerScore(ScoreHolder.forNameOnly(raw), objective);
        }
        trackedLines.clear();
        trackedScores.clear();

        Objective current = scoreboard.getObjective(objectiveName);
        // Removes the objective only if the scoreboard still holds this instance under the name,
        // so a newer board created later for the same boss keeps its objective.
        if (current == objective) {
            scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, null);
            scoreboard.removeObjective(objective);
        }
    }
}
