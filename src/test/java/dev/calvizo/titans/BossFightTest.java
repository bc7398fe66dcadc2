/*
 * End-to-end checks of spawning titan bosses, the live boss, fighting it, Dynamax bans and boss
 * protection. Each test writes boss JSON files into a temporary directory, either raw or built by
 * plain, and runs the dev server through DevRun with a script of player, console and inspection
 * lines. It then asserts on the captured text: chat lines prefixed by a player name, "dev>" event
 * and display lines, and entity listings with tags, level and HP. Index and substring checks pin
 * when something happened relative to a marker such as a spawn line.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 4, 5, 26 and 27: spawning a boss, the live boss, fighting it, Dynamax bans and boss protection. */
class BossFightTest {
    /**
     * A fresh directory per test, so boss files written by one test never reach another.
     */
    @TempDir
    Path dir;

    /** Writes a boss config as config/titans/titans/ID.json before the run (the examples are then not seeded). */
    private void boss(String id, String json) throws Exception {
        // The id becomes the file name, and that file name is what "/titans spawn" takes, e.g.
        // bad_species and golem below.
        Path file = dir.resolve("config/titans/titans/" + id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }

    /** A plain boss: solo reward list (so solo players may fight it), no shields unless given. */
    private static String plain(String name, String species, int hp, String extra) {
        // Wraps hp in a stats object with the level fixed at 50.
        return plain(name, species, "{ \"hp\": " + hp + ", \"level\": 50 }", extra);
    }

    private static String plain(String name, String species, String stats, String extra) {
        // Despawn is 30 minutes and the join cooldown 3600 s. The only reward condition is
        // LAST_HIT, which makes this a solo boss that party members are refused. extra is appended
        // after a comma only when non-empty, so it must hold whole JSON members.
        return "{ \"name\": \"" + name + "\", \"species\": \"" + species + "\", \"bossDespawn\": 30,"
                + " \"playerJoinCooldown\": 3600, \"bossStats\": " + stats + ","
                + " \"rewardList\": [ { \"condition\": \"LAST_HIT\", \"rewards\": [ { \"commands\": [ \"say {player} won\" ] } ] } ]"
                + (extra.isEmpty() ? "" : ", " + extra) + " }";
    }

    @Test
    void spawnCommandSpawnsConfiguredBossAndRefusesUnknownIds() throws Exception {
        // No boss files are written, so the example configs are seeded. "suggest" reports the
        // completions for the prefix "ex".
        String out = DevRun.run(dir, "login Steve op",
                "suggest /titans spawn ex",
                "/titans spawn nope",
                "/titans spawn example_charizard",
                "entities", "world",
                "/titans spawn example_garchomp",
                "stop");
        // Captures the bracketed suggestion list from the first "dev> suggestions" line.
        Matcher ids = Pattern.compile("dev> suggestions \\[(.*)]").matcher(out);
        assertTrue(ids.find() && ids.group(1).contains("example_charizard") && ids.group(1).contains("example_togedemaru"), out);
        assertTrue(out.contains("Steve> No boss config found with id: nope"), out);
        assertTrue(out.contains("Steve> Spawned boss from config: example_charizard"), out);
        // At the config's teleportPos, with its level and HP, marked as a titan, its chunk kept loaded.
        assertTrue(out.contains("pixelmon \"Charizard\" (100.0, 65.0, 200.0) tags=[titans_titanboss] Charizard Lv100 hp=7000/7000"), out);
        assertTrue(out.contains("overworld: weather=clear (clear 0t, rain 0t) time=1000 forced=[6,12]"), out);
        // Only one titan at a time.
        assertTrue(out.contains("Steve> A Titan is already active!"), out);
        // Garchomp appears nowhere, so the refused spawn created no entity at all.
        assertFalse(out.contains("Garchomp"), out);
    }

    @Test
    void spawnOfAnUnknownSpeciesNamesTheReason() throws Exception {
        // missingno is no known species, while golem uses charizard and spawns normally.
        boss("bad_species", plain("Bad", "missingno", 1000, ""));
        boss("golem", plain("Golem", "charizard", 1000, ""));
        // "as console" switches the sender, and the error reaches the console too. The final
        // bad_species spawn comes after golem is up, and the console is then told a titan is
        // already active.
        String out = DevRun.run(dir, "login Steve op", "/titans spawn bad_species",
                "as console", "/titans spawn bad_species", "/titans spawn golem", "/titans spawn bad_species", "stop");
        assertTrue(out.contains("Steve> Boss bad_species names an unknown species: missingno"), out);
        assertTrue(out.contains("console> Boss bad_species names an unknown species: missingno"), out);
        assertTrue(out.contains("console> A Titan is already active!"), out);
    }

    @Test
    void liveBossShowsBarAnnouncementTimersAuraAndWeather() throws Exception {
        // bossDespawn 6 is 7200 ticks. The config also sets rain weather and a corruption aura of
        // slowness with particle density 5.
        boss("storm", "{ \"name\": \"Stormy\", \"species\": \"charizard\", \"bossDespawn\": 6, \"teleportable\": true,"
                + " \"teleportPos\": { \"world\": \"minecraft:overworld\", \"x\": 10, \"y\": 64, \"z\": 10 },"
                + " \"bossStats\": { \"hp\": 1000, \"level\": 50 }, \"fieldEffects\": { \"weather\": \"rain\" },"
                + " \"corruption\": { \"enabled\": true, \"radius\": 30, \"particleDensity\": 5, \"effectType\": \"slowness\" },"
                + " \"rewardList\": [ { \"condition\": \"LAST_HIT\", \"rewards\": [] } ] }");
        // "tick 7159" after the earlier 40 reaches tick 7199, one short of 6 minutes; the
        // following "tick 1" reaches 7200.
        String out = DevRun.run(dir, "login Steve op",
                "/titans spawn storm",
                "tick 40",
                "bossbars", "sidebar", "world", "entities",
                "/titans bosstime", "/titans activebosses", "/titans info Stormy", "/titans time", "/titans find",
                "/titans info Nobody", "/titans tp Nobody",
                "/titans tp Stormy", "entities",
                "tick 7159", "/titans activebosses",
                "tick 1", "/titans activebosses", "bossbars",
                "stop");
        assertTrue(out.contains("Steve> A Legendary Stormy has spawned!"), out);
        // Captures the token between the world name and the entity in the listing; the warp link
        // must carry exactly that identifier.
        Matcher m = Pattern.compile("overworld (\\S+) pixelmon \"Stormy\" \\(10\\.0, 64\\.0, 10\\.0\\)").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(out.contains("Steve> Click here to teleport: [WARP TO BOSS] [/titans tp " + m.group(1) + "]"), out);
        assertTrue(out.contains("Steve> Time Remaining: 6m"), out);
        // 40 ticks in: 7160 ticks (5:58) left of 6 minutes.
        assertTrue(out.contains("dev> Stormy (Lv.50) | 1000/1000 HP | ⏳ 05:58 1.00 RED"), out);
        assertTrue(out.contains("dev> ⚔ TITAN BATTLE ⚔"), out);
        assertTrue(out.contains("overworld: weather=rain (clear 0t, rain 6000t)"), out);
        // Density 5 shows as x5, and the particles appear one block above the boss's y of 64.
        assertTrue(out.contains("Steve> [particle] minecraft:ash x5 at (10.0, 65.0, 10.0)"), out);
        assertTrue(out.contains("Steve> [effect] slowness 1 for 60 ticks"), out);
        assertTrue(out.contains("Steve> Stormy (charizard) → 05:58 remaining"), out);
        assertTrue(out.contains("Steve> Stormy (Lv.50) - HP: 1000/1000"), out);
        // The Java "\\n" matches a literal backslash-n, so the info text is printed with escaped
        // newlines.
        assertTrue(out.contains("Name: Stormy\\nSpecies: charizard\\nLevel: 50\\nHP: 1000/1000\\nShield: None\\nDespawn Timer: 5m 58s"), out);
        // No scheduler.yml is written here, so /titans time reports none.
        assertTrue(out.contains("Steve> Scheduler is disabled or not configured."), out);
        assertTrue(out.contains("Steve> Stormy - minecraft:overworld [10 64 10] [/tp 10 64 10]"), out);
        // The two unknown-name commands answer with different wordings; both are checked.
        assertTrue(out.contains("Steve> No active boss found with that name or UUID."), out);
        assertTrue(out.contains("Steve> No active boss found with name or UUID: Nobody"), out);
        assertTrue(out.contains("Steve> Teleported to boss Stormy"), out);
        assertTrue(out.contains("player \"Steve\" (10.0, 64.0, 10.0)"), out);
        // Warnings fire at 5 minutes and at 1 minute left.
        assertTrue(out.contains("Stormy will despawn in 5 minutes!"), out);
        assertTrue(out.contains("Stormy will despawn in 1 minute!"), out);
        // Alive on tick 7199, gone on tick 7200 (6 minutes).
        int gone = out.indexOf("Steve> No active bosses.");
        assertTrue(gone > out.lastIndexOf("Steve> Stormy (Lv.50) - HP: 1000/1000"), out);
        assertEquals(2, DevRun.count(out, "Steve> Stormy (Lv.50) - HP: 1000/1000"), out);
        assertFalse(out.substring(gone).contains("dev> Stormy"), out);
    }

    @Test
    void playersFightBossThroughInteractThrowAndJoin() throws Exception {
        boss("golem", plain("Golem", "charizard", 1000, ""));
        // Steve joins by right click, Alex by a thrown ball and Bob by /titans join. Carl
        // teleports to 500, 64, 500 first, which is why his join finds no boss nearby. "stat -2
        // foe" lowers the boss's stats, which is what earns Steve his support points.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50",
                "/titans spawn golem",
                "interact golem", "entities",
                "stat -2 foe",
                "attack tackle 400", "entities", "bossbars", "sidebar",
                "login Alex op", "give pikachu 40",
                "throw golem", "attack tackle 100",
                "login Bob op", "give pikachu 30",
                "/titans join", "entities",
                "login Carl op", "give pikachu 20", "tp 500 64 500",
                "/titans join",
                "as Steve", "tick 20", "entities", "sidebar",
                "/titans mydamage Golem", "/titans top Golem", "/titans rewards Golem", "/titans mydamage Nobody",
                "/titans dps", "menu",
                "stop");
        // Right click: the world boss stays free, a clone of it is in the battle.
        assertTrue(out.contains("dev> EntityInteract cancelled"), out);
        // The clone carries both tags and is in battle, while the world boss has only
        // titans_titanboss.
        assertTrue(out.contains("pixelmon \"Golem\" (1.5, 64.0, 1.5) tags=[titans_titanboss, titans_clone] Charizard Lv50 hp=1000/1000 in-battle"), out);
        // The trailing "\n" checks that the world boss's line ends without "in-battle".
        assertTrue(out.contains("pixelmon \"Golem\" (1.5, 64.0, 1.5) tags=[titans_titanboss] Charizard Lv50 hp=1000/1000\n"), out);
        // The hit lowers shadow HP (not the clone's), shows a hologram and a milestone.
        assertTrue(out.contains("dev> Golem (Lv.50) | 600/1000 HP"), out);
        assertTrue(out.contains("armor_stand \"-400\""), out);
        assertTrue(out.contains("Steve> Golem is down to 75% HP!"), out);
        assertTrue(out.contains("Steve> Golem is down to 50% HP!"), out);
        // Lowering the boss's stats by two stages earns 110 support points.
        assertTrue(out.contains("dev> Top Support:"), out);
        assertTrue(out.contains("dev> #1 Steve - 110"), out);
        // A thrown Poke Ball and /titans join start battles with further clones.
        assertTrue(out.contains("dev> ProjectileImpactEvent cancelled"), out);
        assertTrue(out.contains("Bob> [ Titans ] You have started a battle with Golem!"), out);
        // Spans from Bob's start to Carl's refusal: three clones in battle, one each for Steve,
        // Alex and Bob.
        String afterBob = out.substring(out.indexOf("Bob> [ Titans ] You have started"), out.indexOf("Carl> [ Titans ]"));
        assertEquals(3, DevRun.count(afterBob, "titans_clone] Charizard Lv50 hp=1000/1000 in-battle"), out);
        assertTrue(out.contains("Carl> [ Titans ] No active boss nearby (or joining disabled)."), out);
        // The sidebar catches up with every hit on the tick that refreshes the bar.
        assertTrue(out.contains("dev> Health: 50%"), out);
        assertTrue(out.contains("dev> #2 Alex - 100"), out);
        // Holograms fade after 20 ticks.
        assertFalse(out.substring(out.indexOf("Carl> [ Titans ] No active boss")).contains("armor_stand"), out);
        assertTrue(out.contains("Steve> Your damage: 400"), out);
        // Ranked by damage: Steve's 400 above Alex's 100.
        assertTrue(out.contains("Steve> Top Damage:\nSteve> Steve: 400\nSteve> Alex: 100"), out);
        assertTrue(out.contains("Steve> Potential Rewards:\nSteve> - say {player} won"), out);
        assertTrue(out.contains("Steve> No active boss found with that name or UUID."), out);
        assertTrue(out.contains("Steve> [menu] Titan Damage Log"), out);
        // 80.0% is Steve's 400 of the 500 damage dealt so far.
        assertTrue(out.contains("\"#1 Steve 👑\" (head of Steve) | ----------------------- | 🛡 Party: None | ⚔ Damage: 400 | 📊 Contribution: 80.0%"), out);
    }

    @Test
    void dynamaxIsBlockedOnlyWhileForbiddingBossIsActive() throws Exception {
        // calm allows Dynamax and rager forbids it. The invader file goes in a separate directory
        // and is spawned through "/titans invaders spawn".
        boss("calm", plain("Calm", "charizard", 1000, "\"kickOnDynamax\": false"));
        boss("rager", plain("Rager", "garchomp", 1000, "\"kickOnDynamax\": true"));
        Path invader = dir.resolve("config/titans/invaders/void.json");
        Files.createDirectories(invader.getParent());
        Files.writeString(invader, plain("Voidling", "gengar", 1000, ""));
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50",
                "/titans spawn calm", "interact calm", "dynamax",
                "/titans despawn Calm",
                "/titans spawn rager", "interact rager", "dynamax",
                "login Alex op", "give pikachu 50", "/titans invaders spawn void", "interact Voidling", "dynamax",
                "stop");
        // The rager spawn line splits the output into the calm phase before it and the rager phase
        // after it.
        int rager = out.indexOf("Spawned boss from config: rager");
        assertTrue(rager > 0, out);
        assertTrue(out.substring(0, rager).contains("dev> dynamaxed"), out);
        assertTrue(out.substring(rager).contains("Steve> You cannot Dynamax against Titan boss Rager!"), out);
        assertTrue(out.substring(rager).contains("dev> dynamax blocked"), out);
        int voidling = out.indexOf("Voidling has appeared!");
        assertTrue(voidling > rager, out);
        // Between rager's spawn and the invader's, no Dynamax succeeded.
        assertFalse(out.substring(rager, voidling).contains("dev> dynamaxed"), out);
        // Rager forbids it only to those fighting Rager: Alex, fighting another boss, may Dynamax.
        assertTrue(out.substring(voidling).contains("dev> dynamaxed"), out);
    }

    @Test
    void bossCannotBeCapturedHurtOrKilledWhileHpRemains() throws Exception {
        boss("wall", plain("Wall", "metagross", 1000, ""));
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50",
                "/titans spawn wall",
                "hurt wall 50", "kill wall",
                "throw wall", "entities", "capture wall", "give eevee 5",
                "tick 40", "/titans info Wall",
                "login Alex op", "give pikachu 50", "interact wall", "endbattle",
                "as Steve", "attack tackle 100", "capture wall", "/titans info Wall",
                "stop");
        // "hurt wall 50" leaves health at 1000, and "kill wall" leaves the boss alive.
        assertTrue(out.contains("dev> not hurt Wall health 1000.0"), out);
        assertTrue(out.contains("dev> still alive Wall"), out);
        // The ball never lands: it is removed and its Pokemon is sent into a battle with a clone.
        assertTrue(out.contains("dev> ProjectileImpactEvent cancelled"), out);
        assertTrue(out.contains("tags=[titans_titanboss] Metagross Lv50 hp=1000/1000\n"), out);
        assertTrue(out.contains("tags=[titans_titanboss, titans_clone] Metagross Lv50 hp=1000/1000 in-battle"), out);
        assertFalse(out.contains("pokeball"), out);
        // Capturing the boss's own Pokemon is refused; only the given Eevee joins the party.
        assertTrue(out.contains("dev> StartCapture cancelled"), out);
        // The party lists Pikachu and then the given Eevee at level 5; no Metagross was added.
        assertTrue(Pattern.compile("dev> party \\[Pokemon\\[Pikachu Lv50 [^]]*], Pokemon\\[Eevee Lv5 ").matcher(out).find(), out);
        assertTrue(out.contains("HP: 1000/1000"), out);
        // Another player's battle with a clone ends: Steve's hits still count and the boss still can't be caught.
        assertTrue(out.contains("HP: 900/1000"), out);
        // Both capture attempts are cancelled, before and after the other player's battle ended.
        assertEquals(2, DevRun.count(out, "dev> StartCapture cancelled"), out);
    }

    @Test
    void breakableShieldAbsorbsThenOverflowsAndFixedShieldScalesHits() throws Exception {
        // The 100% shield has 300 HP and breaks. The 50% ROCK shield halves hits and is not
        // breakable in combat.
        boss("golem", plain("Golem", "charizard", "{ \"hp\": 1000, \"level\": 50, \"shields\": ["
                + " { \"hpThreshold\": 100, \"type\": \"STEEL\", \"multiplier\": 1.0, \"breakable\": true, \"shieldHp\": 300 },"
                + " { \"hpThreshold\": 50, \"type\": \"ROCK\", \"multiplier\": 0.5, \"breakable\": false } ] }", ""));
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50",
                "/titans spawn golem", "interact golem",
                "attack tackle 200", "bossbars", "/titans info Golem",
                "attack tackle 250", "/titans info Golem",
                "attack tackle 400", "attack tackle 100", "/titans info Golem", "/titans mydamage Golem",
                "/titans breakshield Golem", "/titans shieldinfo Golem",
                "stop");
        // Full HP is under the 100% threshold: the shield rises before the first hit and takes it whole.
        assertTrue(out.contains("Steve> * Golem is protected by a STEEL shield! [300/300]"), out);
        // 0.33 is the bar filled to 100 of 300 shield HP, after the first 200-point hit went
        // wholly into the shield.
        assertTrue(out.contains("dev> Golem [STEEL SHIELD] (Lv.50) | 100/300 Shield HP 0.33 BLUE"), out);
        assertTrue(out.contains("Steve> STEEL shield is at 33% [100/300] on Golem."), out);
        assertTrue(out.contains("HP: 1000/1000\\nShield: STEEL [100/300]"), out);
        // 250 against 100 left: the shield breaks and 150 carries over.
        assertTrue(out.contains("Steve> The STEEL shield protecting Golem has shattered!"), out);
        assertTrue(out.contains("HP: 850/1000\\nShield: None"), out);
        // 850 - 400 = 450 (45%): the 50% shield rises before the next hit and halves it.
        assertTrue(out.contains("Steve> * Golem is protected by a ROCK shield! (x50% damage)"), out);
        // The 100-point tackle, halved to 50, takes 450 down to 400.
        assertTrue(out.contains("HP: 400/1000"), out);
        // Absorbed damage is not credited: 150 + 400 + 50.
        assertTrue(out.contains("Steve> Your damage: 600"), out);
        // The admin breaks even the unbreakable shield.
        assertTrue(out.contains("Steve> The ROCK shield protecting Golem has shattered!"), out);
        assertTrue(out.contains("Steve> Boss Golem has no active shield."), out);
    }

    @Test
    void damageScalesByMultipliersRankAndMasteryAndBossHitsByDefence() throws Exception {
        // 100000 HP keeps every hit in this test from ending the fight.
        boss("golem", plain("Golem", "charizard", 100000, ""));
        // The name-based UUID built from "OfflinePlayer:" + name is the offline-mode player id.
        // The mastery file is keyed by it and must exist before the server starts.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        Files.writeString(dir.resolve("config/titans/mastery_data.json"), "{ \"players\": { \"" + steve
                + "\": { \"offensivePower\": 4, \"defensivePower\": 10 } } }", StandardCharsets.UTF_8);
        // Each "/titans mydamage" prints a running total, so each assertion below is the previous
        // total plus one hit. "attack flamethrower 1000 foe" is the boss striking the player's
        // Pokemon.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50",
                "/titans spawn golem", "interact golem",
                "attack tackle 100", "/titans mydamage Golem",
                "/titans admin multiplier global 2", "attack tackle 100", "/titans mydamage Golem",
                "/titans admin multiplier player Steve 1.5", "attack tackle 100", "/titans mydamage Golem",
                "/titans xp admin give Steve 5000", "attack tackle 100", "/titans mydamage Golem",
                "/titans admin multiplier reset", "attack tackle 100", "/titans mydamage Golem",
                "attack flamethrower 1000 foe",
                "login Alex op", "give pikachu 50", "interact golem", "attack flamethrower 1000 foe",
                "/titans admin multiplier player Alex 1.1", "attack tackle 100", "/titans mydamage Golem",
                "stop");
        // Offensive mastery 4: x1.2.
        assertTrue(out.contains("Steve> Your damage: 120\n"), out);
        // Global 2: 100 x 2 x 1.2 = 240, total 360.
        assertTrue(out.contains("Steve> Your damage: 360\n"), out);
        // Player 1.5 on top: 100 x 3 x 1.2 = 360, total 720.
        assertTrue(out.contains("Steve> Your damage: 720\n"), out);
        // Rank Veteran (level 2) adds 0.04: 100 x 3.04 x 1.2 = 364.8, rounded up to 365, total 1085.
        assertTrue(out.contains("Steve> Your damage: 1085\n"), out);
        // Global reset to 1: 100 x 1.54 x 1.2 = 184.8 -> 185, total 1270.
        assertTrue(out.contains("Steve> Your damage: 1270\n"), out);
        // The boss hitting back: defensive mastery 10 takes 30% off; a player without it takes all.
        assertTrue(out.contains("dev> Golem used Flamethrower on Pikachu for 700 "), out);
        assertTrue(out.contains("dev> Golem used Flamethrower on Pikachu for 1000 "), out);
        // Only a real fraction rounds up: 100 x 1.1 is 110, though the double is 110.00000000000001.
        assertTrue(out.contains("Alex> Your damage: 110\n"), out);
    }

    @Test
    void joinIsGatedByRankFeeAndCooldowns() throws Exception {
        // The boss requires rank warrior and charges a 500 fee, with a 3600 s per-boss cooldown,
        // on top of plain's 3600 s join cooldown.
        boss("gate", plain("Gate", "metagross", 1000, "\"requireRank\": true, \"minRank\": \"warrior\","
                + " \"fee\": { \"enabled\": true, \"amount\": 500 }, \"cooldown\": { \"enabled\": true, \"seconds\": 3600 }"));
        // "money 499" is short by one on both the join and the right click. At 500 the join
        // charges once and starts. Repeat attempts then hit the join cooldown, and after the
        // respawn the per-boss cooldown applies.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 10",
                "/titans spawn gate",
                "/titans join",
                "/titans xp admin give Steve 1000",
                "money 499", "/titans join", "interact gate",
                "money 500", "/titans join",
                "/titans join", "interact gate",
                "/titans despawn Gate", "/titans spawn gate",
                "money 500", "/titans join",
                "stop");
        assertTrue(out.contains("Steve> [ Titans ] You must be at least rank Titan Warrior to fight this boss!"), out);
        // The fee is refused below the amount on both paths, and charged once at the amount.
        assertEquals(2, DevRun.count(out, "Steve> [ Titans ] You need 500 PokeDollars to join this battle! (Current: 499)"), out);
        assertEquals(1, DevRun.count(out, "Steve> [ Titans ] You have been charged 500 PokeDollars to join the battle against Gate!"), out);
        assertEquals(1, DevRun.count(out, "Steve> [ Titans ] You have started a battle with Gate!"), out);
        // Re-joining the same spawn is refused by its join cooldown, by command and by right click.
        assertEquals(2, DevRun.count(out, "before re-joining this specific battle."), out);
        // The prefix of the join-cooldown refusal, which goes on with the time left.
        assertTrue(out.contains("Steve> [ Titans ] You must wait "), out);
        // A new spawn of the same boss: the per-boss cooldown still holds.
        int respawn = out.lastIndexOf("Spawned boss from config: gate");
        // The new spawn clears the per-spawn join cooldown, but the per-boss cooldown still
        // refuses.
        assertTrue(out.substring(respawn).contains("Steve> [ Titans ] You are on cooldown for this boss! Please wait "), out);
        // The refusal comes before any charge.
        assertFalse(out.substring(respawn).contains("charged"), out);
    }

    @Test
    void refusedStartRefundsTheFeeAndLaterJoinersShareTheBattle() throws Exception {
        boss("toll", plain("Toll", "charizard", 1000, "\"maxPlayer\": 2, \"fee\": { \"enabled\": true, \"amount\": 500 }"));
        // Dave's money is set only once. His join and right click while in a party are refused,
        // and after disbanding his third attempt starts the battle.
        String out = DevRun.run(dir, "login Dave op", "give pikachu 10", "money 500", "/party create Daves",
                "/titans spawn toll", "/titans join", "interact toll", "/party disband", "/titans join",
                "login Erin op", "give pikachu 10", "money 500", "/titans join",
                "login Finn op", "give pikachu 10", "/titans join", "stop");
        // A party member is turned away from a solo boss, by command and by right click, and paid back.
        assertEquals(3, DevRun.count(out, "Dave> [ Titans ] You have been charged 500 PokeDollars"), out);
        // Because the 500 is never re-set, a missing refund would make the next attempt fail with
        // "Current: 0".
        assertFalse(out.contains("Current: 0"), out);
        assertTrue(out.contains("Dave> [ Titans ] You have started a battle with Toll!"), out);
        // A boss already in battle: a joiner pays nothing, and the player limit counts every clone's battle.
        assertTrue(out.contains("Erin> [ Titans ] You have started a battle with Toll!"), out);
        assertFalse(out.contains("Erin> [ Titans ] You have been charged"), out);
        // Dave and Erin already fill maxPlayer 2, so Finn, the third, is refused.
        assertTrue(out.contains("Finn> [ Titans ] This battle has reached the maximum number of players (2)."), out);
        assertFalse(out.contains("Finn> [ Titans ] You have started"), out);
    }

    @Test
    void teamAndPartyRulesTurnAwayChallengers() throws Exception {
        // solo bans Rayquaza, caps levels at 60 and applies Species Clause. crew's only condition
        // is TOP_PARTY_DAMAGE, which makes it a party boss.
        boss("solo", plain("Solo", "charizard", 1000, "\"banPokemons\": [\"Rayquaza\"],"
                + " \"strategyRules\": { \"maxLevel\": 60 }, \"battleClauses\": [\"Species Clause\"]"));
        boss("crew", "{ \"name\": \"Crew\", \"species\": \"garchomp\", \"bossStats\": { \"hp\": 1000 },"
                + " \"rewardList\": [ { \"condition\": \"TOP_PARTY_DAMAGE\", \"rewards\": [] } ] }");
        // Each player breaks one rule: Alex brings Rayquaza, Bob a level-70 Pikachu, Carl two
        // Pikachu, and Dave joins while in a party. On crew, solo Eve is refused and Dave, still
        // in his party, is accepted.
        String out = DevRun.run(dir,
                "login Alex op", "give rayquaza 50", "/titans spawn solo", "/titans join",
                "login Bob op", "give pikachu 70", "/titans join",
                "login Carl op", "give pikachu 10", "give pikachu 20", "/titans join",
                "login Dave op", "give pikachu 10", "/party create Daves", "/titans join", "interact solo",
                "as Alex", "/titans despawn Solo", "/titans spawn crew",
                "login Eve op", "give pikachu 10", "/titans join",
                "as Dave", "/titans join",
                "stop");
        assertTrue(out.contains("Alex> [ Titans ] You cannot join with banned Pokemon: Rayquaza"), out);
        assertTrue(out.contains("Bob> [ Titans ] Your Pikachu is level 70. Max allowed level is 60."), out);
        assertTrue(out.contains("Carl> [ Titans ] Species Clause is active. Duplicate Pokemon are not allowed: Pikachu"), out);
        // A solo boss (no party rewards) turns a party member away, by command and by right click.
        assertEquals(2, DevRun.count(out, "Dave> [Titans] You cannot fight this boss while in a party. Use /party leave."), out);
        // A party boss (only party rewards) turns a solo player away and takes the party member.
        assertTrue(out.contains("Eve> [Titans] Only members in a party can battle this boss. Use /party create."), out);
        assertTrue(out.contains("Eve> [ Titans ] Unable to start battle (failed pre-battle checks)."), out);
        assertTrue(out.contains("Dave> [ Titans ] You have started a battle with Crew!"), out);
        // Only one battle starts in the whole run, so every other attempt was refused.
        assertEquals(1, DevRun.count(out, "You have started a battle"), out);
    }
}
