/*
 * Exercises conditional spawns, invader fights and their admin commands, punishments, blessings
 * and panic heat through dev-server runs. Most tests first run the server with only "stop" so it
 * writes its default configs. They then overwrite or edit those files and run a second scripted
 * session in the same directory. Checks cover transcript substrings, the order of lines found
 * through indexOf, and the JSON the server saved. Saved punishments and heat carry over between
 * runs in one directory, and the expiry test depends on that.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conditional spawns, invaders, their admin commands, punishments and panic heat (jobs 9 to 12). */
class InvaderTest {
    /**
     * A new directory for each test, so no punishments, heat or condition counts carry over from
     * other tests.
     */
    @TempDir
    Path dir;

    /** A small invader of our own; extra carries the fields a test needs (no key is repeated). */
    private static String voidling(String extra) {
        // The text block ends with a comma after rewardList, so extra must supply at least one
        // more field; every caller does. The closing brace is added here. Pylons and the teleport
        // link are placed around teleportPos (10, 64, 10).
        return """
                { "name": "Voidling", "species": "gengar",
                  "teleportPos": { "world": "minecraft:overworld", "x": 10.0, "y": 64.0, "z": 10.0 },
                  "bossStats": { "level": 50, "hp": 1000 },
                  "scaling": { "enabled": false },
                  "rewardList": [ { "condition": "LAST_HIT", "rewards": [ { "probability": 100.0, "commands": [] } ] } ],
                """ + extra + "}";
    }

    /**
     * Turns off chat and title announcements. It ends with a comma and a newline so further fields
     * can follow it inside extra.
     */
    private static final String QUIET = "\"announcements\": { \"enableChat\": false, \"enableTitle\": false },\n";

    /** First run writes the default files; then the given files are written over them. */
    private void setUp(String... pathsAndTexts) throws Exception {
        // The first run creates config/titans and its invaders folder, which the writes below rely
        // on. Arguments come in pairs, a path under config/titans and then its text, so an odd
        // count would read past the end of the array.
        DevRun.run(dir, "stop");
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Files.writeString(dir.resolve("config/titans/" + pathsAndTexts[i]), pathsAndTexts[i + 1]);
        }
    }

    private String read(String rel) throws Exception {
        return Files.readString(dir.resolve("config/titans/" + rel));
    }

    // Job 9: captures and wild defeats count toward conditions.yml and spawn a boss or an invader.
    @Test
    void capturesAndWildDefeatsSpawnABossAndAnInvader() throws Exception {
        // Asserting the default condition text first ensures the replace below really changes the
        // file. The new condition shares the id beat_zubat with the conditions.yml entry that
        // counts two zubat defeats and lists no bosses. The Darkrai invader then appears on the
        // second zubat.
        DevRun.run(dir, "stop");
        Path darkrai = dir.resolve("config/titans/invaders/invader_darkrai.json");
        String cfg = Files.readString(darkrai);
        String oldCondition = "{ \"id\": \"capture_10_any\", \"type\": \"CAPTURE\", \"target\": \"ANY\", \"chance\": 5.0 }";
        assertTrue(cfg.contains(oldCondition), cfg);
        Files.writeString(darkrai, cfg.replace(oldCondition,
                "{ \"id\": \"beat_zubat\", \"type\": \"DEFEAT\", \"target\": \"SPECIES\", \"species\": \"zubat\", \"chance\": 100.0 }"));
        Path sched = dir.resolve("config/titans/scheduler_invaders.json");
        Files.writeString(sched, Files.readString(sched).replace("\"enabled\": false", "\"enabled\": true"));
        Files.writeString(dir.resolve("config/titans/conditions.yml"), """
                enabled: true
                conditions:
                  - id: cap_pika
                    type: CAPTURE
                    target: SPECIES
                    species: Pikachu
                    amount: 2
                    chance: 100
                    bosses:
                      - boss: example_charizard
                        chance: 100
                  - id: beat_zubat
                    type: DEFEAT
                    target: SPECIES
                    species: zubat
                    amount: 2
                  - id: beat_boss
                    type: DEFEAT
                    target: BOSS
                    amount: 1
                    chance: 100
                    bosses:
                      - boss: example_metagross
                        chance: 100
                """);

        // Trace: pikachu (1), bulbasaur (no match), no bosses; pikachu (2) spawns Charizard. Zubat
        // (1), then a pidgey that does not match, so the Darkrai despawn finds nothing. Zubat (2)
        // brings the invader, and both now show as active. After both despawn, a plain pidgey
        // spawns nothing, but "beat pidgey boss" satisfies beat_boss and spawns Metagross.
        String out = DevRun.run(dir, "login Steve op",
                "capture pikachu", "capture bulbasaur", "/titans activebosses",
                "capture pikachu", "/titans activebosses",
                "beat zubat", "beat pidgey", "/titans invaders despawn Nightmare King Darkrai",
                "beat zubat", "/titans activebosses",
                "/titans despawn Charizard", "/titans invaders despawn Nightmare King Darkrai",
                "beat pidgey", "/titans activebosses", "beat pidgey boss", "stop");
        // A bulbasaur is no pikachu: one matching capture is not enough.
        assertTrue(out.contains("Steve> No active bosses."), out);
        assertTrue(out.contains("Steve> A Legendary Charizard has spawned!"), out);
        // The pidgey did not count, so no invader yet: the despawn finds nothing.
        assertTrue(out.contains("Steve> No active invader found with name or UUID: Nightmare King Darkrai"), out);
        assertTrue(out.contains("Steve> [INVADER] A cold shadow creeps over the world..."), out);
        // Both spawns are listed at full HP, Charizard from the capture rule and Darkrai from the
        // defeat rule.
        assertTrue(out.contains("Steve> Charizard (Lv.100) - HP: 7000/7000"), out);
        assertTrue(out.contains("Steve> Nightmare King Darkrai (Lv.150) - HP: 90000/90000"), out);
        // Only a wild Pokemon with a boss tier counts for the BOSS rule.
        assertTrue(out.indexOf("Steve> A Legendary Metagross has spawned!") > out.lastIndexOf("Steve> No active bosses."), out);
    }

    // Job 10: the invader admin commands.
    @Test
    void adminSpawnsListsDespawnsAndClearsInvaders() throws Exception {
        DevRun.run(dir, "stop");
        Path sched = dir.resolve("config/titans/scheduler_invaders.json");
        // A 2-minute minimum and maximum makes the next attempt exactly 2400 ticks out. The second
        // replace enables the deep sea event. The stored blessing has an expiry this run does not
        // reach, since the XP check shows it still applies.
        Files.writeString(sched, Files.readString(sched)
                .replace("\"minIntervalMinutes\": 60", "\"minIntervalMinutes\": 2")
                .replace("\"maxIntervalMinutes\": 180", "\"maxIntervalMinutes\": 2"));
        Path event = dir.resolve("config/titans/invasion_events/event_deep_sea.json");
        Files.writeString(event, Files.readString(event).replace("\"enabled\": false", "\"enabled\": true"));
        Files.writeString(dir.resolve("config/titans/punishment_data.json"), "{ \"activePunishments\": [], \"activeRewards\": ["
                + " { \"invaderName\": \"Voidling\", \"expiryTimestamp\": 4102444800000, \"shopPriceMultiplier\": 0.5 } ] }");

        // The 15 XP with a 1.5x blessing gives 22.5 and prints as 22, so the result is rounded
        // down. Despawning Darkrai at full HP is a failure: it adds a punishment and raises heat
        // from 40 to 60. Clear, reload and the second scheduler query then run against that state.
        String out = DevRun.run(dir, "login Steve op",
                // Punishments off, blessings on: the stored blessing still counts (15 XP x 1.5).
                "give pikachu 5", "/titans toggle punishments", "expgain 15", "/titans toggle punishments",
                "/titans invaders list", "/titans invaders event list",
                "tick 20", "/titans invaders scheduler next",
                "/titans invaders panic set 101", "/titans invaders panic set 40",
                "/titans invaders spawn invader_darkrai", "tick 1", "entities",
                "give pikachu 50", "interact darkrai",
                "/titans invaders despawn Nobody",
                "/titans invaders despawn Nightmare King Darkrai", "/titans invaders panic get",
                "/titans activebosses", "/titans invaders clear",
                "/titans invaders reload", "/titans invaders list", "/titans invaders scheduler next", "stop");
        assertTrue(out.contains("dev> experience 22"), out);
        assertTrue(out.contains("Steve> Available Invaders: ") && out.contains("invader_darkrai")
                && DevRun.count(out, "invader_kyogre") >= 3, out);
        assertTrue(out.contains("Steve> - The Deep Sea Week (Targets: invader_kyogre)"), out);
        // 2 minutes from tick 0, asked at tick 20: 2380 ticks left.
        assertTrue(out.contains("Steve> Next invader scheduler attempt in: 1m 59s"), out);
        // The set argument is an integer capped at 100, so 101 is rejected by the command parser
        // and the heat stays as it was.
        assertTrue(out.contains("Integer must not be more than 100, found 101"), out);
        assertTrue(out.contains("Steve> Global Heat Level set to 40%"), out);
        assertTrue(out.contains("pixelmon \"Nightmare King Darkrai\" (500.0, 64.0, 500.0) tags=[titans_titanboss, titans_invader]"), out);
        // An invader without rewards is fought all the same.
        assertTrue(out.contains("Steve> [battle] started: Battle[PlayerParticipant[Steve], WildPixelmonParticipant[Nightmare King Darkrai]]"), out);
        assertTrue(out.contains("Steve> No active invader found with name or UUID: Nobody"), out);
        assertTrue(out.contains("Steve> [PUNISHMENT] Due to the failure to defeat Nightmare King Darkrai, the following effects are active for 45m: Shiny Spawns Disabled, Increased Battle Loss Penalty"), out);
        assertTrue(out.contains("Steve> Despawned invader: Nightmare King Darkrai"), out);
        assertTrue(out.contains("Steve> Global Heat Level is currently: 60%"), out);
        assertTrue(out.contains("Steve> No active bosses."), out);
        assertTrue(out.contains("Steve> Force-cleared ALL active punishments and rewards."), out);
        assertTrue(out.contains("Steve> Reloaded invader and scheduler configurations."), out);
        // A reload counts a full interval from the running server's tick.
        assertTrue(out.contains("Steve> Next invader scheduler attempt in: 2m 0s"), out);
        // Read after stop: clear emptied both saved lists, and the heat of 60 from the failed
        // Darkrai was saved.
        assertTrue(read("punishment_data.json").contains("\"activePunishments\": []")
                && read("punishment_data.json").contains("\"activeRewards\": []"), read("punishment_data.json"));
        assertTrue(read("panic_data.json").contains("\"globalHeatLevel\": 60"), read("panic_data.json"));
    }

    // Job 11: an invader spawns with pylons, weather, minions, hazards and phases; the link
    // teleports; defeat blesses and cools heat; the scheduler brings one whose despawn punishes.
    @Test
    void invaderSpawnsFightsEndsAndReturnsOnSchedule() throws Exception {
        // Two pylons at radius 5 around x = 10 appear at x = 15 and x = 5. The 100% minion
        // threshold calls the zubats at spawn. Each failure adds 30 heat and each defeat removes
        // 10. The scheduler attempts every minute, with certain success and only invader_void.
        setUp("invaders/invader_void.json", voidling("""
                  "bossDespawn": 1,
                  "atmosphere": { "weather": "THUNDER", "time": "NIGHT" },
                  "pylons": { "enabled": true, "count": 2, "spawnRadius": 5.0 },
                  "minions": [ { "hpThresholdPercent": 100, "species": "zubat", "count": 2, "level": 10 } ],
                  "hazards": [ { "type": "GRAVITY_WELL", "intervalSeconds": 1, "radius": 100.0 } ],
                  "phases": [ { "hpThresholdPercent": 50, "announcement": "&cThe Voidling enters phase two!" } ],
                  "announcements": { "enableChat": true, "enableTitle": false, "chat": [] },
                  "punishment": { "thresholdPercent": 10, "durationMinutes": 30, "activePunishments": ["REDUCED_EXP_GAIN"] },
                  "panic": { "heatIncreaseOnFailure": 30, "heatDecreaseOnSuccess": 10 }
                """),
                "scheduler_invaders.json", """
                { "enabled": true, "minIntervalMinutes": 1, "maxIntervalMinutes": 1, "spawnChance": 1.0,
                  "whitelistInvaders": ["invader_void"], "blacklistInvaders": [], "scaleChanceWithPanic": true }
                """);

        // HP trace: a hit of 600 under two pylons lands as 600 x (1 - 0.6) = 240. With both
        // crystals gone, 360 lands in full, leaving 1000 - 240 - 360 = 400, below the 50% phase.
        // The last 400 defeats it, and heat falls from 50 to 40. The scheduler brings it back at
        // full HP. After tick 1250 it despawns unbeaten, and heat rises from 40 to 70.
        String out = DevRun.run(dir, "login Steve op", "/titans invaders panic set 50",
                "/titans invaders spawn invader_void", "tick 25", "entities", "world", "give pikachu 50",
                "/titans invaders teleport Nobody", "/titans invaders teleport Voidling", "entities",
                "interact Voidling", "attack tackle 600", "kill end_crystal", "kill end_crystal",
                "attack tackle 360", "/titans monitor", "tick 1", "attack tackle 400", "tick 1",
                "/titans invaders panic get", "entities", "/titans activebosses",
                "tick 1180", "/titans activebosses", "tick 1250", "/titans invaders panic get", "stop");
        assertTrue(out.contains("Steve> [PYLONS] The Invader is shielded by 2 crystals! Destroy them!"), out);
        assertTrue(out.contains("Steve> [INVADER] An Overpowered Invader Voidling has appeared!"), out);
        assertTrue(out.contains("Steve> [CLICK TO JOIN THE FIGHT] [/titans invaders teleport Voidling]"), out);
        assertTrue(out.contains("end_crystal \"end_crystal\" (15.0, 65.0, 10.0)")
                && out.contains("end_crystal \"end_crystal\" (5.0, 65.0, 10.0)"), out);
        assertTrue(out.contains("Steve> [WARNING] The Invader has summoned reinforcements!")
                && DevRun.count(out, "pixelmon \"Zubat\"") >= 2, out);
        // Two living pylons take 2 x 0.3 off a hit; destroyed, they take nothing off.
        assertTrue(out.contains("armor_stand \"-240\"") && out.contains("Steve> Active Pylons: 0")
                && out.contains("armor_stand \"-360\""), out);
        // The atmosphere's THUNDER and NIGHT show up in the world dump as weather=thunder and
        // time=13000.
        assertTrue(out.contains("dev> overworld: weather=thunder") && out.contains("time=13000"), out);
        assertTrue(out.contains("Steve> [HAZARD] The Invader used a GRAVITY WELL!")
                && out.contains("Steve> [effect] slowness 3 for 100 ticks"), out);
        assertTrue(out.contains("Steve> The Voidling enters phase two!"), out);
        assertTrue(out.contains("Steve> No active invader found with name: Nobody"), out);
        assertTrue(out.contains("Steve> Teleported to invader: Voidling")
                && out.contains("player \"Steve\" (10.0, 64.0, 10.0)"), out);
        assertTrue(out.contains("Steve> [BLESSING] Victory against Voidling has granted global stat boosts for 30m!"), out);
        assertTrue(out.contains("Steve> Global Heat Level is currently: 40%"), out);
        // Later searches start from this index, so the "No active bosses" and return checks only
        // match output printed after the defeat.
        int afterDefeat = out.indexOf("Global Heat Level is currently: 40%");
        assertTrue(out.indexOf("Steve> No active bosses.", afterDefeat) > 0, out);
        // The minions left with their invader.
        assertFalse(out.substring(afterDefeat, out.indexOf("Steve> No active bosses.", afterDefeat)).contains("Zubat"), out);
        // The scheduler's attempt at tick 1200 brings it back; a minute later it leaves unbeaten.
        assertTrue(out.indexOf("Steve> Voidling (Lv.50) - HP: 1000/1000", afterDefeat) > 0, out);
        assertTrue(out.contains("Steve> [PUNISHMENT] Due to the failure to defeat Voidling, the following effects are active for 30m: Reduced XP Gain"), out);
        assertTrue(out.contains("Steve> Global Heat Level is currently: 70%"), out);
    }

    // Rules: every active invader, not only the first, goes through its phases.
    @Test
    void everyActiveInvaderEntersItsPhases() throws Exception {
        // A 100% threshold is crossed at full HP, so each invader enters its phase on its first
        // tick.
        String phases = QUIET + "\"phases\": [ { \"hpThresholdPercent\": 100, \"announcement\": \"&cVoidling wakes!\" } ]\n";
        // The replace renames every Voidling in the text, both the name and the announcement, so
        // each invader prints its own line.
        setUp("invaders/invader_void.json", voidling(phases),
                "invaders/invader_long.json", voidling(phases).replace("Voidling", "Longling"));
        String out = DevRun.run(dir, "login Steve op", "/titans invaders spawn invader_void",
                "/titans invaders spawn invader_long", "tick 2", "stop");
        assertTrue(out.contains("Steve> Voidling wakes!") && out.contains("Steve> Longling wakes!"), out);
    }

    // Job 12: punishment effects, and the invader views.
    @Test
    void punishmentsBiteAndInvaderViewsShowThem() throws Exception {
        // Lists every punishment type, with 0.5 XP and catch multipliers and a 3.0 battle loss
        // multiplier.
        setUp("invaders/invader_void.json", voidling(QUIET + """
                  "punishment": { "thresholdPercent": 10, "durationMinutes": 30, "expMultiplier": 0.5,
                    "catchRateMultiplier": 0.5, "battleLossMultiplier": 3.0,
                    "activePunishments": ["REDUCED_EXP_GAIN", "REDUCED_CATCH_RATE", "BLOCKED_EVOLUTION", "NO_MOUNT_FLYING",
                      "GLOBAL_MINING_FATIGUE", "INCREASED_BATTLE_LOSS_PENALTY", "NO_LEGENDARY_SPAWNS", "NO_SHINY_SPAWNS"] }
                """));

        // The shiny pikachu is spawned before the invader, so no punishment exists yet. Despawning
        // with 700 of 1000 HP left (70%, above 10%) starts the punishments. What follows tests
        // each one in turn: XP, catch, evolution, flying mounts, legendary and shiny spawns,
        // mining fatigue after 100 ticks, and the battle loss charge.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50", "give zubat 20", "wildspawn pikachu shiny",
                "/titans invaders spawn invader_void", "tick 2", "/titans invaders teleport Voidling",
                "interact Voidling", "attack tackle 300", "/titans invaders dps", "menu", "close",
                "endbattle win", "/titans invaders despawn Voidling",
                "/titans invaders dps", "/titans invaders top", "/titans invaders multipliers",
                "/titans status", "menu", "close", "/titans invaders active", "menu", "close",
                "expgain 15", "capture pikachu", "evolve 0", "ride 1", "legendary mewtwo", "wildspawn pikachu shiny", "tick 100",
                "/titans shards admin give Steve 500", "/titans spawn example_charizard", "tick 2",
                "interact charizard", "endbattle lose", "/titans shards", "stop");
        assertTrue(out.contains("Steve> [menu] Invader Damage Log")
                && out.contains("\"Voidling\" | ----------------------- | 👾 Species: gengar"), out);
        assertTrue(out.contains("Steve> There is no active Invader!"), out);
        assertTrue(out.contains("Steve> #1 Steve - "), out);
        assertTrue(out.contains("Steve> - XP Gain: 0.5x") && out.contains("Steve> - Legendary Rate: 0.0x")
                && out.contains("Steve> - Item Sell: 1.0x"), out);
        assertTrue(out.contains("Steve> [menu] Invader Status") && out.contains("\"#1 PUNISHMENT: Voidling 👑\"")
                && out.contains("|  - Evolution Blocked |"), out);
        // 15 XP x 0.5 = 7.5, rounded down to 7.
        assertTrue(out.contains("dev> experience 7"), out);
        assertTrue(out.contains("dev> captured Pikachu catchRate=22 ballBonus=0.5"), out);
        assertTrue(out.contains("Steve> [PUNISHMENT] Evolutions are currently blocked by an active punishment!")
                && out.contains("dev> Pre cancelled"), out);
        assertTrue(out.contains("Steve> [PUNISHMENT] Flying Pokemon mounts are currently blocked!")
                && out.contains("dev> RidePokemonEvent cancelled"), out);
        assertTrue(out.contains("dev> DoSpawn cancelled"), out);
        // A shiny spawn before the punishment stays shiny; under NO_SHINY_SPAWNS it is not.
        assertTrue(out.contains("dev> spawned Pikachu (shiny)") && out.contains("dev> spawned Pikachu\n"), out);
        assertTrue(out.contains("Steve> [effect] mining_fatigue 3 for 200 ticks"), out);
        // 50 shards per point of the 3.0 multiplier above 1.0.
        assertTrue(out.contains("Steve> [PUNISHMENT] You lost an extra 100 shards due to the active battle loss penalty!"), out);
        assertTrue(out.contains("Steve> You currently have 400 Titan Shards."), out);
    }

    // Rules: condition counting, by species, type, legendary and boss, reset after firing, and
    // a disabled file.
    @Test
    void conditionsCountOnlyMatchingEventsAndStartOverAfterFiring() throws Exception {
        // SPECIS is not a known target, so c_typo never fires. c_legend's amount of 0 is read as
        // 1. Each fired rule's boss spawns with chance 100.
        setUp("conditions.yml", """
                enabled: true
                conditions:
                  - id: c_typo
                    type: CAPTURE
                    target: SPECIS
                    amount: 1
                    chance: 100
                    bosses:
                      - boss: example_garchomp
                        chance: 100
                  - id: c_type
                    type: CAPTURE
                    target: TYPE
                    type_name: electric
                    amount: 2
                    chance: 100
                    bosses:
                      - boss: example_togedemaru
                        chance: 100
                  - id: c_boss
                    type: CAPTURE
                    target: BOSS
                    amount: 1
                    chance: 100
                    bosses:
                      - boss: example_garchomp
                        chance: 100
                  - id: c_legend
                    type: CAPTURE
                    target: LEGENDARY
                    amount: 0
                    chance: 100
                    bosses:
                      - boss: example_giratina
                        chance: 100
                  - id: d_any
                    type: DEFEAT
                    target: ANY
                    amount: 3
                    chance: 100
                    bosses:
                      - boss: example_metagross
                        chance: 100
                  - id: k_pika
                    type: KILL
                    target: SPECIES
                    species: pikachu
                    amount: 2
                    chance: 100
                    bosses:
                      - boss: example_charizard
                        chance: 100
                """);
        // Electric captures: pikachu 1, 2 (Togedemaru), then a fresh 1, then 2 (Togedemaru again);
        // bulbasaur and mewtwo do not count. Mewtwo alone fires c_legend. Defeats: pidgey and
        // zubat make 2, and the third brings Metagross. Pikachu kills: Steve's first counts, the
        // console's does not, and Steve's second spawns Charizard. "No active bosses" appears
        // three times, each time a count is one short.
        String out = DevRun.run(dir, "login Steve op",
                "capture bulbasaur", "capture pikachu", "/titans activebosses",
                "capture pikachu", "/titans despawn Togedemaru",
                "capture pikachu", "/titans activebosses",
                "capture pikachu", "/titans despawn Togedemaru",
                "capture mewtwo", "/titans despawn Giratina",
                "beat pidgey", "beat zubat", "/titans activebosses", "beat zubat", "/titans despawn Metagross",
                "wildspawn pikachu", "hurt pikachu 1000", "wildspawn pikachu", "as console", "hurt pikachu 1000",
                "as Steve", "wildspawn pikachu", "hurt pikachu 1000", "stop");
        // Garchomp (BOSS, or a misspelt target) never comes from a capture; bulbasaur is no electric type.
        assertFalse(out.contains("Garchomp has spawned"), out);
        assertEquals(3, DevRun.count(out, "Steve> No active bosses."), out);
        // Third pikachu started a fresh count, so only every second one spawns.
        assertEquals(2, DevRun.count(out, "Steve> A Legendary Togedemaru has spawned!"), out);
        // amount 0 is read as 1: one legendary capture is enough.
        assertEquals(1, DevRun.count(out, "Steve> A Legendary Giratina has spawned!"), out);
        assertEquals(1, DevRun.count(out, "Steve> A Legendary Metagross has spawned!"), out);
        // Pikachu killed by a player: the one the console killed does not count.
        assertTrue(out.indexOf("Steve> A Legendary Charizard has spawned!") > out.lastIndexOf("dev> spawned Pikachu"), out);
        assertEquals(1, DevRun.count(out, "Steve> A Legendary Charizard has spawned!"), out);

        // A second run with the file disabled, in which a mewtwo capture that fired c_legend
        // before now spawns nothing.
        Files.writeString(dir.resolve("config/titans/conditions.yml"),
                read("conditions.yml").replace("enabled: true", "enabled: false"));
        out = DevRun.run(dir, "login Steve op", "capture mewtwo", "/titans activebosses", "stop");
        assertTrue(out.contains("Steve> No active bosses."), out);
    }

    // Rules: heat stays within 0..100; failure raises it and success lowers it only when the
    // invader leaves with more than the threshold of HP; otherwise nothing is punished.
    @Test
    void panicHeatStaysInBoundsAndFollowsTheThreshold() throws Exception {
        // Heat rises 60 on each failure and falls 10 on each success, and a punishment needs more
        // than 10% HP left.
        setUp("invaders/invader_void.json", voidling(QUIET + """
                  "punishment": { "thresholdPercent": 10, "durationMinutes": 30, "activePunishments": ["REDUCED_EXP_GAIN"] },
                  "panic": { "heatIncreaseOnFailure": 60, "heatDecreaseOnSuccess": 10 }
                """));
        // Trace: heat 5, then Voidling is damaged to 0 and despawned, which counts as a defeat, so
        // heat goes 5 - 10, floored to 0. A 950 hit leaves 50 of 1000 (5%), which is not above
        // 10%, so heat stays 0. The blessing from the first defeat shows as 1.5x XP. Two full-HP
        // despawns give 0 + 60 + 60, capped at 100.
        String out = DevRun.run(dir, "login Steve op", "/titans invaders panic set 5",
                "/titans invaders spawn invader_void", "/titans damage Voidling 1000",
                "/titans invaders despawn Voidling", "/titans invaders panic get",
                "/titans invaders spawn invader_void", "/titans damage Voidling 950",
                "/titans invaders despawn Voidling", "/titans invaders panic get", "/titans invaders multipliers",
                "/titans invaders spawn invader_void", "/titans invaders despawn Voidling",
                "/titans invaders spawn invader_void", "/titans invaders despawn Voidling",
                "/titans invaders panic get", "stop");
        // Leaving with no HP left counts as a defeat.
        assertTrue(out.contains("Steve> [BLESSING] Victory against Voidling"), out);
        // 5 - 10 stops at 0, and 5% left is not above the 10% threshold: no punishment, no heat.
        assertEquals(2, DevRun.count(out, "Steve> Global Heat Level is currently: 0%"), out);
        assertTrue(out.contains("Steve> - XP Gain: 1.5x"), out);
        // 60 + 60 stops at 100.
        assertEquals(2, DevRun.count(out, "Steve> [PUNISHMENT] Due to the failure to defeat Voidling"), out);
        assertTrue(out.contains("Steve> Global Heat Level is currently: 100%"), out);
        assertTrue(read("panic_data.json").contains("\"globalHeatLevel\": 100"), read("panic_data.json"));
    }

    // Rules: a punishment ends when its time is up (checked on the tick after a restart), and
    // five catches by one player clear every active punishment.
    @Test
    void punishmentsExpireAndFiveCatchesClearThem() throws Exception {
        // Voidling's punishment lasts 0 minutes, so it has already ended at the next check.
        // Longling's lasts 30 minutes and lowers the catch rate.
        setUp("invaders/invader_void.json", voidling(QUIET + """
                  "punishment": { "thresholdPercent": 10, "durationMinutes": 0, "activePunishments": ["REDUCED_EXP_GAIN"] }
                """), "invaders/invader_long.json", voidling(QUIET + """
                  "punishment": { "thresholdPercent": 10, "durationMinutes": 30, "activePunishments": ["REDUCED_CATCH_RATE"] }
                """).replace("Voidling", "Longling"));
        // The first run only stores Voidling's punishment; the file is checked after stop.
        DevRun.run(dir, "login Steve op", "/titans invaders spawn invader_void",
                "/titans invaders despawn Voidling", "stop");
        assertTrue(read("punishment_data.json").contains("\"invaderName\": \"Voidling\""), read("punishment_data.json"));

        // After the restart, tick 1 lets the expiry check drop Voidling's punishment, so XP reads
        // 1.0x. Longling's despawn then sets the catch penalty that the six pidgey captures run
        // under.
        String out = DevRun.run(dir, "login Steve op", "tick 1", "/titans invaders multipliers",
                "/titans invaders spawn invader_long", "/titans invaders despawn Longling",
                "capture pidgey", "capture pidgey", "capture pidgey", "capture pidgey", "capture pidgey",
                "capture pidgey", "stop");
        assertTrue(out.contains("Steve> - XP Gain: 1.0x"), out);
        // The fifth catch is still made under the punishment; it clears it afterwards.
        assertEquals(5, DevRun.count(out, "dev> captured Pidgey catchRate=22"), out);
        assertTrue(out.contains("Steve> [CONDITION MET] You have caught 5 Pokemon! All active punishments have been cleared."), out);
        assertTrue(out.contains("dev> captured Pidgey catchRate=45"), out);
        assertTrue(read("punishment_data.json").contains("\"activePunishments\": []"), read("punishment_data.json"));
    }
}
