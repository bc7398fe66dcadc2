package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config files, per-save data, reload, permissions and feature switches, the /titans entry point. */
class ConfigAndDataTest {
    /** Steve's offline UUID, as the stand-in server gives it. */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    private static final String REFUSED = "Unknown or incomplete command";

    @TempDir
    Path dir;

    private Path cfg(String name) {
        return dir.resolve("config/titans").resolve(name);
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(cfg(name).getParent());
        Files.writeString(cfg(name), text);
    }

    /** Job 1: the first start writes every default config, example and data file. */
    @Test
    void firstStartWritesEveryDefaultFile() throws Exception {
        // A hand-made features.yml naming one switch: kept, and the missing switches written in.
        write("features.yml", "economy: false\n");
        String out = DevRun.run(dir, "login Steve op", "/titans shards", "stop");

        for (String f : List.of("announcements.yml", "conditions.yml", "econ.yml", "engine.yml", "features.yml",
                "lang.yml", "party_config.yml", "ranks.yml", "scheduler.yml", "shop.yml", "webhook.yml",
                "scheduler_invaders.json", "player_stats.json", "multipliers.json", "shop_data.json", "parties.json",
                "panic_data.json", "punishment_data.json", "invader_leaderboard.json", "mastery_data.json",
                "bestiary_data.json", "bounty_data.json",
                "titans/example_togedemaru.json", "titans/example_charizard.json", "titans/example_garchomp.json",
                "titans/example_metagross.json", "titans/example_giratina.json", "titans/example_eternatus.json",
                "invaders/invader_rayquaza.json", "invaders/invader_arceus.json", "invaders/invader_darkrai.json",
                "invaders/invader_kyogre.json", "invaders/invader_groudon.json",
                "invasion_events/event_deep_sea.json", "invasion_events/event_dragon_week.json")) {
            assertTrue(Files.isRegularFile(cfg(f)) && Files.size(cfg(f)) > 0, f + " missing\n" + out);
        }
        assertTrue(Files.readString(cfg("lang.yml")).contains("insufficient_shards:"), out);
        assertTrue(Files.readString(cfg("titans/example_charizard.json")).contains("\"species\""), out);
        String features = Files.readString(cfg("features.yml"));
        assertTrue(features.contains("economy: false"), features);
        assertTrue(features.contains("boss_spawning: true") && features.contains("qol_bounty_reminders: true"), features);
        // The kept switch is in force: the shard commands are gone.
        assertTrue(out.contains("Steve> " + REFUSED), out);
    }

    /** Job 2: per-save data written at stop is back after the next start. */
    @Test
    void perSaveDataSurvivesARestart() throws Exception {
        String first = DevRun.run(dir, "login Steve op", "give pikachu 50", "money 10000",
                // An invader beaten in one hit: stats, XP and rank, bestiary, bounty, mastery,
                // invader leaderboard.
                "/titans invaders spawn invader_arceus", "tick 2", "interact arceus", "attack tackle 100000000", "tick 2",
                "/party create Rockets",
                "/titans admin multiplier global 2.5",
                "/titans invaders panic set 40",
                "/titans shards admin give Steve 1500", "/titans shop", "click 10", "close",
                "/titans shards admin set Steve 777",
                "stop");
        assertTrue(first.contains("You purchased Primal Tide Orb"), first);
        assertTrue(first.contains("Created party: Rockets"), first);

        String out = DevRun.run(dir, "login Steve op",
                "/titans shards", "/titans xp", "/titans mastery", "/titans bestiary", "/titans bounties",
                "/titans invaders top", "/titans invaders panic get", "/titans admin multiplier global",
                "/titans party list",
                // The orb's limit is one a player: the saved purchase refuses a second one.
                "/titans shop", "click 10", "stop");
        assertTrue(out.contains("Steve> You currently have 777 Titan Shards."), out);
        assertTrue(out.contains("Steve> Current Rank: TITAN LEGEND"), out);
        assertTrue(out.contains("Steve> Unspent Points: 2"), out);
        assertTrue(out.contains("Steve> invader_arceus | Kills: 1 | Max DMG: 550000"), out);
        assertTrue(out.contains("Steve> - Deal 100,000 damage to any Titan [COMPLETED]"), out);
        assertTrue(out.contains("Steve> #1 Steve - 550000 DMG"), out);
        assertTrue(out.contains("Steve> Global Heat Level is currently: 40%"), out);
        assertTrue(out.contains("Steve> Current Global Titan damage multiplier: 2.5x"), out);
        assertTrue(out.contains("Steve> • Rockets (Leader: 5627dd98, Members: 1)"), out);
        assertTrue(out.contains("Steve> You have reached your purchase limit for this item!"), out);
        assertFalse(out.contains("You purchased"), out);
    }

    /** Job 22: a boss config added while the server runs is only known after /titans reload. */
    @Test
    void reloadPicksUpAConfigAddedWhileRunning() throws Exception {
        // Settings that can't be used fall back: no number, and a sound id that is no id.
        Files.createDirectories(cfg("titans"));
        Files.writeString(cfg("engine.yml"), "max_damage_reduction: \"lots\"\n");
        Files.writeString(cfg("announcements.yml"), "spawn_sound: \"Not A Sound!\"\n");
        String out = DevRun.run(dir, "login Steve op",
                "/titans template my_titan",
                "/titans spawn my_titan",
                "/titans reload",
                "/titans spawn my_titan",
                "entities", "stop");
        assertTrue(Files.exists(cfg("titans/my_titan.json")), out);
        assertTrue(out.contains("Steve> No boss config found with id: my_titan"), out);
        assertTrue(out.contains("Steve> Reloaded Titans configuration: 7 bosses, 5 invaders."), out);
        assertTrue(out.contains("Steve> Spawned boss from config: my_titan"), out);
        assertTrue(out.contains("pixelmon \"Togedemaru\""), out);
        assertTrue(out.contains("(max_damage_reduction = lots -> 0.85x)"), out);
        assertTrue(out.contains("Steve> A Legendary Togedemaru has spawned!"), out);
    }

    /** Job 25: nodes gathered and answered, commands gated, /titans toggle in force and saved. */
    @Test
    void permissionsGateCommandsAndToggleSwitchesFeatures() throws Exception {
        String out = DevRun.run(dir, "login Steve op", "login Alex",
                "/titans",
                "perm Alex titans:use true", "/titans",
                "/titans toggle economy",
                "perm Alex titans:admin true",
                "/titans toggle nosuch",
                "/titans toggle economy",
                "/titans shards",
                // Switches read outside the command tree follow too; any spelling of a name is taken.
                "/titans toggle boss-join",
                "as Steve", "/titans spawn example_togedemaru", "tick 2", "give pikachu 50", "interact togedemaru",
                "/titans toggle rank_system", "/titans xp admin give Steve 5000", "/titans list",
                "stop");
        List<String> alex = out.lines().filter(l -> l.startsWith("Alex> ")).toList();
        assertTrue(alex.get(0).startsWith("Alex> " + REFUSED), out);
        assertTrue(alex.get(1).startsWith("Alex> Titans - use /titans activebosses"), out);
        assertTrue(alex.get(2).startsWith("Alex> " + REFUSED), out);
        assertEquals("Alex> Invalid feature name. Check spelling.", alex.get(3), out);
        assertEquals("Alex> Toggled feature economy to false!", alex.get(4), out);
        assertTrue(alex.get(5).startsWith("Alex> " + REFUSED), out);
        assertEquals("Alex> Toggled feature boss-join to false!", alex.get(6), out);
        assertTrue(out.contains("Steve> The Boss joining feature is currently disabled."), out);
        // The rank system switch takes /titans xp away and leaves the other /titans commands.
        String rankOff = out.substring(out.indexOf("Steve> Toggled feature rank_system to false!"));
        assertTrue(rankOff.contains("Steve> " + REFUSED), out);
        assertFalse(rankOff.contains("Gave 5000"), out);
        assertTrue(rankOff.contains("Steve> Available bosses:"), out);
        String features = Files.readString(cfg("features.yml"));
        assertTrue(features.contains("economy: false") && features.contains("boss_join: false"), features);
    }

    /** Job 28: /titans answers with the help line, or with the dashboard once the client UI said hello. */
    @Test
    void titansShowsHelpOrTheClientDashboard() throws Exception {
        String out = DevRun.run(dir, "/titans", "login Steve op",
                "/titans",
                "hello 99", "/titans",
                "hello", "/titans",
                // Logging out forgets the client UI.
                "logout Steve", "login Steve op", "/titans",
                "stop");
        assertTrue(out.contains("console> A player is required to run this command here"), out);
        List<String> steve = out.lines().filter(l -> l.startsWith("Steve> ")).toList();
        String help = "Steve> Titans - use /titans activebosses, /titans dps, /titans leaderboard damage, /titans shop,"
                + " or install the Titans Client UI for the full dashboard.";
        assertEquals(help, steve.get(0), out);
        // A client of another protocol version is not taken for the UI.
        assertEquals(help, steve.get(1), out);
        assertTrue(steve.get(2).startsWith("Steve> [payload] OpenTitansMenuPayload["), out);
        assertTrue(steve.get(2).contains("initialView=dashboard"), out);
        assertTrue(steve.get(2).contains("PlayerSummary[name=Steve"), out);
        assertEquals(help, steve.get(3), out);
        assertEquals(4, steve.size(), out);
    }

    /** features.yml: any spelling, a global default, words and numbers, and a refusal for a switch turned off. */
    @Test
    void featuresFileSpellingsGlobalDefaultAndRefusal() throws Exception {
        write("features.yml", String.join("\n",
                "enabled: \"No\"",           // a word: every switch not named below is off
                "Player-Commands: yes",      // kebab case and capitals
                "adminCommands: true",       // the field name
                "economy: 1",                // a number
                "damage_logs: maybe",        // unreadable: on, whatever the default
                "Core Systems:",             // one level of nesting is searched
                "  world_bosses: true", ""));  // an alias of boss_spawning
        String out = DevRun.run(dir, "login Steve op",
                "/titans shards", "/titans top nobody", "/titans info nobody",
                "/titans mastery", "/titans bounties",
                "/titans spawn example_togedemaru",
                "stop");
        List<String> steve = out.lines().filter(l -> l.startsWith("Steve> ")).toList();
        assertEquals("Steve> You currently have 0 Titan Shards.", steve.get(0), out);
        assertEquals("Steve> No active boss found with that name or UUID.", steve.get(1), out);
        assertEquals("Steve> No active boss found with that name or UUID.", steve.get(2), out);
        assertTrue(steve.get(3).startsWith("Steve> " + REFUSED), out);
        assertTrue(steve.get(4).startsWith("Steve> " + REFUSED), out);
        // Spawning is on, manual spawns fell to the global default: the command says so.
        assertEquals("Steve> The Manual boss spawning feature is currently disabled.", steve.get(5), out);
        // The file is rewritten with every switch under its own key.
        String features = Files.readString(cfg("features.yml"));
        for (String line : List.of("enabled: true", "player_commands: true", "admin_commands: true", "economy: true",
                "damage_logs: true", "boss_spawning: true", "manual_boss_spawns: false", "mastery: false", "bounties: false")) {
            assertTrue(features.contains("\n" + line + "\n"), line + "\n" + features);
        }
    }

    /** Who reaches /titans: the use and admin nodes, op level, and the player and admin command switches. */
    @Test
    void rootGateFollowsNodesAndCommandSwitches() throws Exception {
        String out = DevRun.run(dir, "login Steve op",
                // A node set to false wins over op level.
                "perm Steve titans:admin false", "/titans", "/titans toggle economy",
                // Player commands off: a player with only the use node loses /titans, an admin keeps it.
                "as console", "/titans toggle player_commands",
                "login Alex", "perm Alex titans:use true", "/titans",
                "login Bob op", "/titans", "/titans mastery",
                // Admin commands off as well: no one reaches /titans, the console included.
                "as console", "/titans toggle admin_commands",
                "as Bob", "/titans",
                "as console", "/titans toggle admin_commands",
                "stop");
        List<String> lines = out.lines().filter(l -> l.matches("(Steve|Alex|Bob|console)> .*")).toList();
        assertTrue(lines.get(0).startsWith("Steve> Titans - use /titans activebosses"), out);
        assertTrue(lines.get(1).startsWith("Steve> " + REFUSED), out);
        assertEquals("console> Toggled feature player_commands to false!", lines.get(2), out);
        assertTrue(lines.get(3).startsWith("Alex> " + REFUSED), out);
        assertTrue(lines.get(4).startsWith("Bob> Titans - use /titans activebosses"), out);
        assertEquals("Bob> Titan Mastery", lines.get(5), out);
        assertTrue(out.contains("console> Toggled feature admin_commands to false!"), out);
        assertTrue(out.contains("Bob> " + REFUSED), out);
        assertTrue(out.contains("console> " + REFUSED), out);
        String features = Files.readString(cfg("features.yml"));
        assertTrue(features.contains("admin_commands: false") && features.contains("player_commands: false"), features);
    }

    /** lang.yml: an edited line is used, missing keys are written in, a section that is not a map falls back. */
    @Test
    void langKeepsEditsFillsMissingKeysAndFallsBack() throws Exception {
        write("lang.yml", "economy:\n  balance: \"&eWallet: {amount} {name}\"\nfeatures: \"not a section\"\n");
        String out = DevRun.run(dir, "login Steve op", "/titans shards", "/titans toggle nosuch", "stop");
        assertTrue(out.contains("Steve> Wallet: 0 Titan Shards"), out);
        // features.invalid cannot be reached in the file: the text given in the code is shown.
        assertTrue(out.contains("Steve> Invalid feature name. Check spelling."), out);
        String lang = Files.readString(cfg("lang.yml"));
        assertTrue(lang.contains("Wallet: {amount} {name}"), lang);
        assertTrue(lang.contains("pay_self:") && lang.contains("boss_spawn:"), lang);
        assertTrue(lang.contains("features: not a section"), lang);
    }

    /** Broken or partly bad files do not stop the start; what can be read is used. */
    @Test
    void brokenOrPartialFilesAreTolerated() throws Exception {
        write("lang.yml", "prefix: [unclosed\n  - : :\n");
        write("player_stats.json", "{\"not-a-uuid\": {\"titanShards\": 999}, \"" + STEVE
                + "\": {\"titanShards\": 321, \"lastKnownName\": \"Steve\"}}");
        write("parties.json", "{ not json");
        write("multipliers.json", "[1, 2]");
        write("mastery_data.json", "{\"unspent");
        String out = DevRun.run(dir, "login Steve op",
                "/titans shards", "/titans admin multiplier global", "/titans mastery", "/party create Rockets",
                "stop");
        assertTrue(out.contains("server> started"), out);
        assertTrue(out.contains("Steve> You currently have 321 Titan Shards."), out);
        assertTrue(out.contains("Steve> Current Global Titan damage multiplier: 1.0x"), out);
        assertTrue(out.contains("Steve> Unspent Points: 0"), out);
        assertTrue(out.contains("Steve> Created party: Rockets"), out);
        // The broken lang.yml is kept aside and a default one written in its place.
        try (Stream<Path> files = Files.list(cfg("."))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("lang.yml.broken.")), out);
        }
        assertTrue(Files.readString(cfg("lang.yml")).contains("insufficient_shards"), out);
        assertTrue(Files.readString(cfg("parties.json")).contains("\"name\": \"Rockets\""), out);
    }
}
