/*
 * Drives the mod through scripted sessions, where each test passes input lines (logins, commands,
 * fight steps, ticks and a closing "stop") to DevRun.run inside a temporary directory. Each test
 * then checks the returned output text and the JSON files written under config/titans. Tests that
 * need a starting state call writeSave before the run. The uuid and lines helpers build the player
 * keys those files use and flatten reusable groups such as FIGHT into one script. Most checks
 * match exact message strings, so rewording a message breaks them.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Progression: XP and ranks, mastery, bounties, bestiary and damage multipliers. */
class ProgressionTest {
    /**
     * JUnit injects a new empty directory for each test, so no saved state carries from one test
     * to another; every save path resolves under it.
     */
    @TempDir
    Path dir;

    /** The UUID the stand-in server gives an offline player of this name. */
    private static String uuid(String name) {
        // Builds a name-based UUID from the "OfflinePlayer:" prefix plus the name in UTF-8. Seeded
        // and saved JSON are keyed by this value, so the assertions that look for uuid("Steve") in
        // a file depend on it matching the run's player keys.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void writeSave(String file, String json) throws Exception {
        // The temp directory starts empty, so the config/titans folders are created first; tests
        // call this before DevRun.run so the run starts from this content.
        Path p = dir.resolve("config/titans/" + file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, json);
    }

    /** A 6000 HP boss with no shield at full health, spawned and fought by the acting player. */
    private static final String[] FIGHT = {"/titans spawn example_togedemaru", "interact togedemaru"};

    /**
     * Keeps the order of its arguments and expands each String[] in place: lines("a", FIGHT, "b")
     * yields four lines. Any argument that is neither a String nor a String[] fails the cast with
     * a ClassCastException.
     */
    private static String[] lines(Object... parts) {
        List<String> l = new ArrayList<>();
        for (Object o : parts) {
            if (o instanceof String[] a) l.addAll(List.of(a));
            else l.add((String) o);
        }
        return l.toArray(String[]::new);
    }

    /**
     * Giving 1000 XP from zero reaches Titan Warrior with 4000 remaining, so Titan Veteran sits at
     * 5000 XP in the rank table this run uses. The diamond given by console is one of Titan
     * Warrior's rank commands.
     */
    @Test
    void xpAdminGiveSetRanksUpRunsRankCommandsAndPrestiges() throws Exception {
        String out = DevRun.run(dir, "login Steve op",
                "/titans xp admin give Nobody 5",
                "/titans xp admin give Steve 1000",
                "/titans xp",
                "/titans xp event",
                "/titans xp admin set Steve 25000",
                "/titans xp",
                "/titans xp prestige",
                "/titans xp admin give Steve 100",
                "/titans xp",
                "/titans xp log Steve",
                "stop");
        // An unknown target name produces this reply, and the rest of the script still runs.
        assertTrue(out.contains("Steve> No player was found"), out);
        assertTrue(out.contains("console> Gave 1 [minecraft:diamond] to Steve"), out);
        assertTrue(out.contains("Steve> RANK UP! You are now: Titan Warrior"), out);
        assertTrue(out.contains("Steve> Gave 1000 Titan XP to 1 players."), out);
        assertTrue(out.contains("Steve> Current Rank: Titan Warrior"), out);
        assertTrue(out.contains("Steve> Next Rank: Titan Veteran (4000 XP remaining)"), out);
        assertTrue(out.contains("Steve> No active XP event."), out);
        // Set to the last rank: every rank in between is reached once, with its commands.
        assertTrue(out.contains("console> Gave 500 Titan Shards to 1 players."), out);
        assertTrue(out.contains("Steve> RANK UP! You are now: TITAN LEGEND"), out);
        assertTrue(out.contains("Steve> MAX RANK ACHIEVED!"), out);
        assertTrue(out.contains("Steve> PRESTIGE! You have reset your rank"), out);
        assertTrue(out.contains("Steve> Current Prestige: 1"), out);
        // Prestige 1 boosts XP by 1.1x, rounding up only a real fraction; the log keeps the raw amounts.
        assertTrue(out.contains("Steve> Total Titan XP: 110" + System.lineSeparator()), out);
        assertTrue(out.contains("+100 XP: Admin Give"), out);
    }

    /**
     * The first upgrade fails with zero points. Two 6000 kills then complete the bounty, a
     * misspelt perk is rejected, and offensive costs one point. The last fight splits its damage
     * into 1000 and 5000 so the boosted first hit shows in the HP text.
     */
    @Test
    void masteryUpgradeSpendsPointsEarnedFromBountiesAndRaisesDamage() throws Exception {
        String out = DevRun.run(dir, lines("login Steve op", "give pikachu 50",
                "/titans mastery upgrade offensive",
                FIGHT, "attack tackle 6000",
                FIGHT, "attack tackle 6000",
                "/titans mastery",
                "/titans mastery upgrade banana",
                "/titans mastery upgrade offensive",
                "/titans mastery",
                FIGHT, "attack tackle 1000", "attack tackle 5000",
                "/titans mastery",
                "stop"));
        assertTrue(out.contains("Steve> Not enough mastery points. You need 1 point."), out);
        // Two boss kills complete "Defeat 2 Titans" (3 points).
        assertTrue(out.contains("Steve> Unspent Points: 3"), out);
        assertTrue(out.contains("Steve> Successfully upgraded offensive mastery!"), out);
        // A misspelt perk spends nothing: 3 - 1 for offensive.
        assertFalse(out.contains("upgraded banana"), out);
        assertTrue(out.contains("Steve> Unspent Points: 2"), out);
        assertTrue(out.contains("Steve> Offensive Power: Lv. 1 (+5% DMG)"), out);
        // Offensive level 1: a 1000 hit takes 1050.
        assertTrue(out.contains("| 4950/6000 HP"), out);
        // A completed bounty pays once: the third kill earns nothing more.
        assertFalse(out.contains("Total Earned: 6"), out);
        // Three kills were made, yet the total stays at the 3 points from the single completed
        // bounty.
        assertTrue(out.contains("Steve> Total Earned: 3"), out);
    }

    @Test
    void bountiesShowProgressAndRotateToANewDay() throws Exception {
        // Seeds a bounty list generated on an old date, with Steve's daily_2 already marked
        // completed at 2/2.
        writeSave("bounty_data.json", "{\"dateGenerated\":\"2000-01-01\",\"dailyBounties\":[{\"id\":\"daily_2\","
                + "\"description\":\"Defeat 2 Titans\",\"type\":\"KILL\",\"targetId\":\"ALL\",\"requiredAmount\":2,"
                + "\"rewardMasteryPoints\":3}],\"playerProgress\":{\"" + uuid("Steve")
                + "\":{\"daily_2\":{\"currentAmount\":2,\"completed\":true}}}}");
        String out = DevRun.run(dir, lines("/titans bounties", "login Steve op", "give pikachu 50",
                "/titans bounties", FIGHT, "attack tackle 6000", "/titans bounties", "stop"));
        // The first /titans bounties runs before any login, so the console is refused.
        assertTrue(out.contains("console> A player is required to run this command here"), out);
        // Yesterday's completed bounty is gone: today's list starts from zero.
        assertFalse(out.contains("[COMPLETED]"), out);
        assertTrue(out.contains("Steve> - Defeat 2 Titans [0/2] (Reward: 3 MP)"), out);
        assertTrue(out.contains("Steve> - Deal 100,000 damage to any Titan [0/100000] (Reward: 2 MP)"), out);
        // One 6000 kill counts as 1 toward the kill bounty and 6000 toward the damage bounty.
        assertTrue(out.contains("Steve> - Defeat 2 Titans [1/2] (Reward: 3 MP)"), out);
        assertTrue(out.contains("Steve> - Deal 100,000 damage to any Titan [6000/100000] (Reward: 2 MP)"), out);
        String saved = Files.readString(dir.resolve("config/titans/bounty_data.json"));
        // The old date is gone, so the file was regenerated for the current day.
        assertFalse(saved.contains("2000-01-01"), saved);
        // The space after the colon differs from the compact seeded JSON, so this only matches a
        // file the run rewrote.
        assertTrue(saved.contains("\"currentAmount\": 6000"), saved);
    }

    @Test
    void bestiaryListsABossAfterItsDefeat() throws Exception {
        // Checks the bestiary before and after one full 6000 kill of the FIGHT boss.
        String out = DevRun.run(dir, lines("login Steve op", "give pikachu 50", "/titans bestiary",
                FIGHT, "attack tackle 6000", "/titans bestiary", "stop"));
        assertTrue(out.contains("Steve> You haven't fought any Titans yet."), out);
        assertTrue(out.contains("Steve> Togedemaru | Kills: 1 | Max DMG: 6000"), out);
        String saved = Files.readString(dir.resolve("config/titans/bestiary_data.json"));
        // The bestiary file keys entries by the player's UUID and records the boss by its spawn
        // id, not its display name.
        assertTrue(saved.contains(uuid("Steve")) && saved.contains("example_togedemaru"), saved);
    }

    @Test
    void adminMultipliersScaleBossDamageAndResetOnlyGlobal() throws Exception {
        // A global 2x is set permanently, a 1.5x is set on Steve for 30 minutes, and a third call
        // names an unknown player. After one hit, reset clears the global value while the player
        // multiplier stays.
        String out = DevRun.run(dir, lines("login Steve op", "give pikachu 50",
                "/titans admin multiplier global 2",
                "/titans admin multiplier player Steve 1.5 30",
                "/titans admin multiplier player Nobody 2",
                FIGHT, "attack tackle 1000", "bossbars",
                "/titans admin multiplier reset",
                "/titans admin multiplier global",
                "/titans admin multiplier player Steve",
                "stop"));
        assertTrue(out.contains("Steve> Global Titan damage multiplier set to 2.0x (Permanent)"), out);
        assertTrue(out.contains("Steve> Set Titan damage multiplier for 1 players to 1.5x for 30 minutes"), out);
        assertTrue(out.contains("Steve> No player was found"), out);
        // 1000 x 2.0 (global) x 1.5 (player) = 3000 off 6000.
        assertTrue(out.contains("dev> Togedemaru (Lv.101) | 3000/6000 HP"), out);
        assertTrue(out.contains("Steve> Global Titan damage multiplier reset to 1.0x"), out);
        assertTrue(out.contains("Steve> Current Global Titan damage multiplier: 1.0x"), out);
        assertTrue(out.contains("Steve> Multiplier for Steve: 1.5x"), out);
        String saved = Files.readString(dir.resolve("config/titans/multipliers.json"));
        // Steve's 1.5 is still written to the file after the global reset.
        assertTrue(saved.contains(uuid("Steve")) && saved.contains("1.5"), saved);
    }

    /** XP rules: event multiplier, take clamped at 0, party XP through the same rules, rank commands once. */
    @Test
    void xpRulesEventTakeClampPartyRecordAndRankCommandsOnce() throws Exception {
        // The 2.0x event doubles Alex's 100 to 200. Taking 500 clamps the total at 0, while the
        // log records the full -500. Party lookup finds "wolves" for Wolves but not Nope, and 300
        // doubled gives 600. Setting the event to 1.0 makes Steve's give, take and give each use a
        // raw 1000, so Titan Warrior is reached twice.
        String out = DevRun.run(dir, "login Alex", "login Steve op",
                "/titans xp event 2.0 10",
                "/titans xp event",
                "/titans xp admin give Alex 100",
                "/titans xp Alex",
                "/titans xp admin take Alex 500",
                "/titans xp Alex",
                "/party create Wolves",
                "/titans xp admin party Nope give 5",
                "/titans xp admin party wolves give 300",
                "/party xp",
                "/titans xp admin party Wolves take 1000",
                "/party xp",
                "/titans xp event 1.0 0",
                "/titans xp admin give Steve 1000",
                "/titans xp admin take Steve 1000",
                "/titans xp admin give Steve 1000",
                "/titans xp log Alex",
                "stop");
        assertTrue(out.contains("Steve> Active XP Event: 2.0x"), out);
        assertTrue(out.contains("Steve> Total Titan XP: 200"), out);
        assertTrue(out.contains("Steve> Total Titan XP: 0"), out);
        assertTrue(out.contains("-500 XP: Admin Take"), out);
        assertTrue(out.contains("Steve> Party not found."), out);
        // Party XP is kept in the party's record, boosted by the same event.
        assertTrue(out.contains("Steve> Gave 300 Titan XP to party Wolves"), out);
        assertTrue(out.contains("Steve> Total Party XP: 600"), out);
        assertTrue(out.contains("Steve> PARTY RANK UP! Your party is now: Novice"), out);
        assertTrue(out.contains("Steve> Total Party XP: 0"), out);
        // Losing and regaining a rank does not run its commands again.
        assertEquals(1, DevRun.count(out, "Gave 1 [minecraft:diamond] to Steve"), out);
        assertEquals(1, DevRun.count(out, "RANK UP! You are now: Titan Warrior"), out);
    }

    /** Decay runs once per 72000 ticks and takes 5% only from records with no fight for 7 days. */
    @Test
    void inactiveXpDecaysOnTheHourlyTick() throws Exception {
        // Steve starts with 1000 XP and a last fight time of 0, far older than seven days.
        writeSave("player_stats.json", "{\"" + uuid("Steve")
                + "\":{\"titanXp\":1000,\"lastTitanFight\":0,\"lastKnownName\":\"Steve\"}}");
        // 71999 ticks leave Steve untouched, and one more tick reaches 72000 and triggers decay.
        // Alex's XP is set during the run.
        String out = DevRun.run(dir, "login Alex", "login Steve op",
                "/titans xp admin set Alex 1000",
                "tick 71999", "/titans xp", "tick 1", "/titans xp", "/titans xp Alex",
                "/titans xp log Steve", "stop");
        // Steve before and after the 72000th tick, then Alex (recently active, untouched).
        List<String> totals = new ArrayList<>();
        // Collects every total in output order, so the exact three-item list also proves no extra
        // readout appeared.
        Matcher m = Pattern.compile("Total Titan XP: (\\d+)").matcher(out);
        while (m.find()) totals.add(m.group(1));
        // 5% of 1000 is 50, leaving 950, while Alex stays at 1000.
        assertEquals(List.of("1000", "950", "1000"), totals, out);
        assertTrue(out.contains("-50 XP: Inactivity Decay"), out);
    }

    /** Timed multipliers whose end has passed read as 1.0; a permanent one stays. */
    @Test
    void expiredMultipliersReadAsOne() throws Exception {
        // The global 3.0 and Steve's 2.0 both carry an expiration of 1000, which is already past,
        // while Alex's 1.5 has -1, which these checks treat as no end.
        writeSave("multipliers.json", "{\"globalMultiplier\":{\"value\":3.0,\"expiration\":1000},"
                + "\"playerMultipliers\":{\"" + uuid("Steve") + "\":{\"value\":2.0,\"expiration\":1000},\""
                + uuid("Alex") + "\":{\"value\":1.5,\"expiration\":-1}}}");
        String out = DevRun.run(dir, "login Alex", "login Steve op",
                "/titans admin multiplier global",
                "/titans admin multiplier player Steve",
                "/titans admin multiplier player Alex",
                "stop");
        assertTrue(out.contains("Steve> Current Global Titan damage multiplier: 1.0x"), out);
        assertTrue(out.contains("Steve> Multiplier for Steve: 1.0x"), out);
        assertTrue(out.contains("Steve> Multiplier for Alex: 1.5x"), out);
    }
}
