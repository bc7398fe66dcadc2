/*
 * End-to-end checks of how a titan boss fight ends and of the admin, scheduler and webhook
 * commands. Each test writes a boss config into a temporary directory and feeds a scripted list of
 * player and console lines to a dev server through DevRun. It then asserts on the captured output
 * text, the shard balances and XP it prints, and the files left behind. Reward entries pay
 * distinct powers of ten in shards, so each digit of a final balance shows which condition paid
 * that player. The webhook test runs a local HTTP receiver and holds back "stop" until the
 * expected posts have arrived.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6, 7, 8 and 23: a boss's end (defeat or despawn), the admin tools, the scheduler, webhooks. */
class BossEndAndAdminTest {
    /**
     * JUnit gives each test a fresh directory, and DevRun is pointed at it. Every config, report
     * and YAML path below resolves against it, so tests never see each other's files.
     */
    @TempDir
    Path dir;

    /** A reward entry that pays {@code shards} Titan Shards, so balances show which entries paid whom. */
    private static String pay(String condition, String extra, int shards) {
        // The entry is spliced together as raw text, so extra must be empty or end in a comma,
        // e.g. "\"rank\": \"1\",". Probability 100 makes the payout certain, and {player} is left
        // for the mod to fill in.
        return "{ \"condition\": \"" + condition + "\", " + extra + " \"rewards\": [ { \"probability\": 100,"
                + " \"commands\": [ \"titans shards admin give {player} " + shards + "\" ] } ] }";
    }

    /** Writes config/titans/titans/t3boss.json: "Testo", a shieldless Togedemaru (only boss, so no examples). */
    private void boss(int hp, int despawnMinutes, int joinCooldown, String defeatCommands, String... rewards)
            throws IOException {
        // Each call overwrites the same file, so a test has exactly one boss, with the id t3boss.
        Path file = dir.resolve("config/titans/titans/t3boss.json");
        Files.createDirectories(file.getParent());
        // defeatCommands goes between the brackets unquoted, so callers pass already-quoted,
        // comma-separated JSON strings, or "" for none. The reward entries are joined with ", "
        // into rewardList.
        Files.writeString(file, "{ \"name\": \"Testo\", \"species\": \"togedemaru\", \"bossDespawn\": " + despawnMinutes
                + ", \"playerJoinCooldown\": " + joinCooldown + ", \"bossStats\": { \"level\": 50, \"hp\": " + hp + " },"
                + " \"bossDefeatCommands\": [ " + defeatCommands + " ], \"rewardList\": [ " + String.join(", ", rewards)
                + " ] }");
    }

    /** The damage report(s) written for t3boss, partial autosaves left out. */
    private List<Path> reports() throws IOException {
        // Files.list throws if the reports directory was never created, so a fight that wrote no
        // report fails here with an exception rather than returning an empty list.
        try (Stream<Path> s = Files.list(dir.resolve("config/titans/reports/t3boss"))) {
            return s.filter(p -> !p.toString().endsWith(".partial.json")).toList();
        }
    }

    @Test
    void defeatGrantsXpPaysConditionsRunsDefeatCommandsAndWritesTheReport() throws Exception {
        // Join cooldown 0 lets both players join. TOP_DAMAGE pays 1, PARTICIPATION 10, LAST_HIT
        // 100 and FIRST_HIT 1000, so each balance digit records one condition. TYPO_CONDITION pays
        // 100000, which would show up as a sixth digit.
        boss(1000, 10, 0,
                "\"titans shards admin give {top_damage} 5000\", \"titans shards admin give {first_hit} 20000\"",
                pay("TOP_DAMAGE", "\"rank\": \"1\",", 1), pay("PARTICIPATION", "", 10), pay("LAST_HIT", "", 100),
                pay("FIRST_HIT", "", 1000), pay("TYPO_CONDITION", "", 100000));
        // Alex's 300 lands first and Steve's 700 brings the total to the 1000 HP, ending the
        // fight. The later "/titans debug" therefore sees no live boss.
        String out = DevRun.run(dir, "login Alex op", "give pikachu 50", "login Steve op", "give pikachu 50",
                "/titans spawn t3boss",
                "as Alex", "interact Testo", "attack tackle 300",
                "as Steve", "interact Testo", "attack tackle 700",
                "/titans shards", "/titans xp", "/titans debug",
                "as Alex", "/titans shards", "/titans xp", "stop");

        // Conditions: top damage and last hit go to Steve, first hit to Alex, participation to both.
        assertTrue(out.contains("Steve> [ Titans ] You ranked among the Top Damage Dealers for Testo!"), out);
        // Rank "1" limits TOP_DAMAGE to the single highest damage dealer, so Alex at 300 gets
        // nothing from it.
        assertFalse(out.contains("Alex> [ Titans ] You ranked among the Top Damage Dealers"), out);
        assertTrue(out.contains("Steve> [ Titans ] You dealt the final blow and earned a special reward from Testo!"), out);
        assertTrue(out.contains("Alex> [ Titans ] You landed the first strike"), out);
        // Counted rather than merely found, because both players must receive the participation
        // message.
        assertEquals(2, DevRun.count(out, "> [ Titans ] Thanks for participating in the battle against Testo!"), out);
        // Broadcasts reach every player.
        assertTrue(out.contains("Alex> [ Titans ] Steve has dealt the FINAL BLOW to Testo!"), out);
        assertTrue(out.contains("Alex> [ Titans ] All rewards have been distributed for the Testo encounter!"), out);
        // Reward commands (1+10+100 / 10+1000) and defeat commands ({top_damage} 5000, {first_hit} 20000).
        assertTrue(out.contains("Steve> You currently have 5111 Titan Shards."), out);
        // 21010 is 10 + 1000 from Alex's rewards plus 20000 from the {first_hit} defeat command.
        assertTrue(out.contains("Alex> You currently have 21010 Titan Shards."), out);
        // XP: floor(damage / 100) + 50 last hit + 100 top damage for Steve; 300 damage gives Alex 3.
        assertTrue(out.contains("Steve> Total Titan XP: 157"), out);
        // Steve's 157 above works out as 700 / 100 = 7, plus 50 for the last hit and 100 for top
        // damage.
        assertTrue(out.contains("Alex> Total Titan XP: 3"), out);
        // The fatal hit removed the boss, so debug lists none.
        assertTrue(out.contains("Steve> Active bosses: 0"), out);
        // The mistake: an unknown condition pays nothing (and the entries after it still ran).
        assertFalse(out.contains("Gave 100000 "), out);

        // Exactly one finished report is expected for the single fight.
        List<Path> reports = reports();
        assertEquals(1, reports.size(), reports.toString());
        String report = Files.readString(reports.get(0));
        // totalDamage is 300 + 700, and the two participants count as two unique players.
        assertTrue(report.contains("\"bossId\": \"t3boss\"") && report.contains("\"totalDamage\": 1000")
                && report.contains("\"uniquePlayers\": 2"), report);
        // The match depends on the report's pretty-printed layout: totalDamage must sit on the
        // line right after lastKnownName, indented by six spaces.
        assertTrue(report.contains("\"lastKnownName\": \"Steve\",\n      \"totalDamage\": 700"), report);
    }

    @Test
    void despawnSkipsLastHitAndDefeatCommandsButPaysTheOtherConditions() throws Exception {
        // A one-minute despawn is 1200 ticks at 20 ticks per second, which is what the "tick 1199"
        // then "tick 1" split in the script probes. The payouts are again distinct powers of ten.
        boss(1000, 1, 0, "\"titans shards admin give {top_damage} 5000\"",
                pay("TOP_DAMAGE", "", 1), pay("PARTICIPATION", "", 10), pay("LAST_HIT", "", 100),
                pay("FIRST_HIT", "", 1000));
        // Only 300 of the 1000 HP is dealt, so the boss can only leave by despawning.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50", "/titans spawn t3boss",
                "interact Testo", "attack tackle 300", "tick 1199", "/titans debug", "tick 1",
                "/titans debug", "/titans shards", "/titans xp", "stop");

        assertTrue(out.contains("Steve> Testo will despawn in 1 minute!"), out);
        // Still up one tick before its time, gone at it.
        assertTrue(out.contains("Steve> - Testo HP: 700/1000"), out);
        // Reached only after the final "tick 1", since the earlier debug still shows the boss.
        assertTrue(out.contains("Steve> Active bosses: 0"), out);
        assertTrue(out.contains("Steve> [ Titans ] Thanks for participating in the battle against Testo!"), out);
        // Both casings are checked: the lowercase personal last-hit message and the uppercase
        // broadcast.
        assertFalse(out.contains("final blow"), out);
        assertFalse(out.contains("FINAL BLOW"), out);
        // 1 + 10 + 1000: no last-hit reward and no defeat command on a despawn.
        assertTrue(out.contains("Steve> You currently have 1011 Titan Shards."), out);
        // XP: floor(300 / 100) + 100 top damage, no last-hit bonus.
        assertTrue(out.contains("Steve> Total Titan XP: 103"), out);
        assertTrue(out.contains("All rewards have been distributed for the Testo encounter!"), out);
        // A despawn still writes a finished report.
        assertEquals(1, reports().size());
    }

    @Test
    void rewardConditionsPickPlayersAndParties() throws Exception {
        // Party "Reds" (Steve leads, 400; Alex, 300) out-damages solo Bob (500), who is the top player.
        boss(1200, 10, 0, "",
                pay("TOP_DAMAGE", "\"rank\": \"1\",", 1), pay("TOP_PARTY_DAMAGE", "", 10),
                pay("ALL_PARTY_MEMBERS", "", 100), pay("PARTY_LEADER_ONLY", "", 1000),
                pay("MIN_DAMAGE", "\"threshold\": 350,", 10000), pay("PARTY_RANK_RANGE", "\"rank\": \"2-2\",", 100000),
                pay("SURVIVAL", "", 1000000),
                "{ \"condition\": \"PARTICIPATION\", \"rewards\": [ { \"probability\": 0, \"commands\":"
                        + " [ \"titans shards admin give {player} 1000000\" ] } ] }");
        // 400 + 300 + 500 equals the 1200 HP, so Bob's hit ends the fight. "faint" runs as Alex
        // after his attack, which is what costs him SURVIVAL.
        String out = DevRun.run(dir, "login Bob op", "give pikachu 50", "login Alex op", "give pikachu 50",
                "login Steve op", "give pikachu 50", "/party create Reds", "/party invite Alex",
                "as Alex", "/party join Steve", "as Steve", "/titans spawn t3boss",
                "interact Testo", "attack tackle 400",
                "as Alex", "interact Testo", "attack tackle 300", "faint",
                "as Bob", "interact Testo", "attack tackle 500", "/titans shards",
                "as Alex", "/titans shards", "as Steve", "/titans shards", "stop");

        // The party's 400 + 300 = 700 beats Bob's solo 500.
        assertTrue(out.contains("Party 'Reds' (Led by Steve) dealt the MOST DAMAGE to Testo!"), out);
        // Bob: top damage, min damage. Steve: top party, all members, leader, min damage. Alex: top party,
        // all members. Rank 2 of the party ranking is solo Bob, who is no party: nobody. Probability 0: nobody.
        // Survival: all but Alex, whose Pokemon fainted.
        assertTrue(out.contains("Bob> You currently have 1010001 Titan Shards."), out);
        // 1011110 is 10 + 100 + 1000 + 10000 + 1000000.
        assertTrue(out.contains("Steve> You currently have 1011110 Titan Shards."), out);
        // Alex's 300 is below the 350 threshold and his Pokemon fainted, leaving only 10 + 100.
        assertTrue(out.contains("Alex> You currently have 110 Titan Shards."), out);
    }

    @Test
    void adminToolsInspectAndChangeTheLiveBoss() throws Exception {
        // The 600-second join cooldown is what turns away Steve's second right click after
        // "endbattle lose".
        boss(1200, 10, 600, "", pay("PARTICIPATION", "", 10));
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50", "/titans list", "/titans spawn t3boss",
                "/titans addshield Testo steel 100 500", "/titans shieldinfo Testo",
                "interact Testo", "attack tackle 100", "/titans shieldinfo Testo",
                "/titans breakshield Testo", "/titans breakshield Testo",
                "/titans damage Testo 250", "/titans heal Testo 100", "/titans heal Testo", "/titans heal Nobody",
                "endbattle lose", "interact Testo", "/titans resetcooldown Steve", "interact Testo",
                "attack tackle 50", "/titans debug", "/titans monitor",
                "/titans toggle corruption", "/titans toggle nosuch",
                "/titans despawn Testo", "/titans despawn Testo", "/titans debug", "stop");

        assertTrue(out.contains("Steve> Available bosses: t3boss"), out);
        // addshield's arguments map in order to type, hpThreshold and shield hp.
        assertTrue(out.contains("Steve> Added shield to boss Testo: type=steel, hpThreshold=100, hp=500"), out);
        // The added shield waits until a hit activates it; the hit then lands on it.
        assertTrue(out.contains("Steve> Boss Testo has no active shield."), out);
        // 400/500: the 100-point tackle went into the shield, not the boss's 1200 HP.
        assertTrue(out.contains("Steve> Shield Info for Testo: Type=STEEL HP=400/500 Multiplier=1.0x"), out);
        assertTrue(out.contains("Steve> The STEEL shield protecting Testo has shattered!"), out);
        assertTrue(out.contains("Steve> Shield broken for boss Testo"), out);
        // The two are the check before the hit and the answer to the second breakshield.
        assertEquals(2, DevRun.count(out, "Steve> Boss Testo has no active shield."), out);
        // 1200 - 250 = 950. heal 100 gives 1050, and a bare heal restores the full 1200.
        assertTrue(out.contains("Steve> Boss Testo damaged. Current HP: 950/1200"), out);
        assertTrue(out.contains("Steve> Boss Testo healed. Current HP: 1050/1200"), out);
        assertTrue(out.contains("Steve> Boss Testo healed. Current HP: 1200/1200"), out);
        assertTrue(out.contains("Steve> No active boss found with name or UUID: Nobody"), out);
        // The 600 s join cooldown turns the second right click away until it is reset.
        assertEquals(1, DevRun.count(out, "before re-joining this specific battle."), out);
        assertTrue(out.contains("Steve> Reset ALL Titan cooldowns for player Steve"), out);
        // After the cooldown reset and rejoin, the 50-point tackle leaves 1200 - 50 = 1150.
        assertTrue(out.contains("Steve> - Testo HP: 1150/1200"), out);
        // Capital "B": a line distinct from debug's "Active bosses".
        assertTrue(out.contains("Steve> Active Bosses: 1"), out);
        assertTrue(out.contains("Steve> Toggled feature corruption to false!"), out);
        // The toggle is written back to features.yml, not just held in memory.
        assertTrue(Files.readString(dir.resolve("config/titans/features.yml")).contains("corruption: false"));
        assertTrue(out.contains("Steve> Invalid feature name. Check spelling."), out);
        assertTrue(out.contains("Steve> Despawned boss: Testo"), out);
        // The second despawn finds nothing left to remove.
        assertTrue(out.contains("Steve> No active boss found with name or UUID: Testo"), out);
        assertTrue(out.contains("Steve> Active bosses: 0"), out);
    }

    @Test
    void templateWritesABossFileThatLoadsAndSpawns() throws Exception {
        boss(1000, 10, 0, "", pay("PARTICIPATION", "", 10));
        String out = DevRun.run(dir, "login Steve op", "/titans template mytitan", "/titans reload",
                "/titans list", "/titans spawn mytitan", "/titans debug", "stop");

        assertTrue(out.contains("Steve> Generated template config at config/titans/titans/mytitan.json"), out);
        assertTrue(Files.exists(dir.resolve("config/titans/titans/mytitan.json")));
        // Two bosses: the pre-written t3boss plus the generated mytitan, picked up by the reload.
        assertTrue(out.contains("Steve> Reloaded Titans configuration: 2 bosses"), out);
        // Either order is accepted, because the test does not fix the listing order.
        assertTrue(out.contains("Steve> Available bosses: t3boss, mytitan")
                || out.contains("Steve> Available bosses: mytitan, t3boss"), out);
        assertTrue(out.contains("Steve> Spawned boss from config: mytitan"), out);
        assertTrue(out.contains("Steve> Active bosses: 1"), out);
    }

    @Test
    void schedulerSpawnsOnItsIntervalOneBossAtATime() throws Exception {
        boss(1000, 10, 0, "", pay("PARTICIPATION", "", 10));
        // 0.1 minutes is 120 ticks; one boss with all the weight, so the pick is certain.
        Files.writeString(dir.resolve("config/titans/scheduler.yml"),
                "enabled: true\ninterval_minutes: 0.1\nbosses:\n  - id: \"t3boss\"\n    chance: 100\n");
        // "tick 300" runs before anyone logs in, so the attempts in that span find no player
        // online.
        String out = DevRun.run(dir, "tick 300", "login Steve op", "/titans debug",
                "/titans time", "/titans scheduler next",
                "tick 120", "/titans debug", "tick 240", "/titans debug",
                "/titans scheduler toggle", "/titans scheduler next", "/titans time", "stop");

        // Armed on tick 1; the attempts on ticks 121 and 241 find nobody online; the next is on tick 361.
        assertTrue(out.contains("Steve> Active bosses: 0"), out);
        // After the 300 idle ticks about 60 ticks remain until the attempt on tick 361, which is 3
        // s at 20 ticks per second.
        assertTrue(out.contains("Steve> Next boss attempt in: 0m 3s"), out);
        assertTrue(out.contains("Steve> Next attempt in 3s"), out);
        // Counted, so a second spawn on the later attempts would fail the test.
        assertEquals(1, DevRun.count(out, "Steve> A Legendary Testo has spawned!"), out);
        // Two more attempts pass while Testo is up: still one boss.
        assertEquals(2, DevRun.count(out, "Steve> Active bosses: 1"), out);
        // The toggle persists: scheduler.yml then begins with enabled: false.
        assertTrue(out.contains("Steve> Scheduler is now: DISABLED"), out);
        // Once disabled, "scheduler next" and "/titans time" both report the scheduler as off.
        assertTrue(out.contains("Steve> Scheduler not running."), out);
        assertTrue(out.contains("Steve> Scheduler is disabled or not configured."), out);
        assertTrue(Files.readString(dir.resolve("config/titans/scheduler.yml")).startsWith("enabled: false"));
    }

    @Test
    void webhooksPostSpawnDefeatDespawnAndTest() throws Exception {
        boss(1000, 10, 0, "", pay("PARTICIPATION", "", 10));
        // First start: webhook.yml is written disabled, and the test post is refused.
        String first = DevRun.run(dir, "login Steve op", "/titans webhooktest", "stop");
        // The replace calls below rely on this generated file containing exactly url: "" and
        // enabled: false. If they match nothing, the file stays disabled and the wait for posts
        // runs to its deadline.
        assertTrue(first.contains("Steve> Webhook not configured or disabled."), first);

        List<String> bodies = new ArrayList<>();
        // Port 0 asks the OS for a free port; it is read back through getAddress() for the hook
        // URL.
        HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A 204 status with length -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
            // The handler runs on the server's own thread, so bodies is guarded by its monitor,
            // and notifyAll wakes the wait in runUntilPosted.
            synchronized (bodies) {
                bodies.add(body);
                bodies.notifyAll();
            }
        });
        discord.start();
        try {
            Path yml = dir.resolve("config/titans/webhook.yml");
            Files.writeString(yml, Files.readString(yml)
                    .replace("url: \"\"", "url: \"http://127.0.0.1:" + discord.getAddress().getPort() + "/hook\"")
                    .replace("enabled: false", "enabled: true"));
            // Five posts are expected: the test post, the first spawn, the defeat by the
            // 1000-point tackle, the second spawn and its despawn.
            String out = runUntilPosted(bodies, 5, "login Steve op", "give pikachu 50", "/titans webhooktest",
                    "/titans spawn t3boss", "interact Testo", "attack tackle 1000",
                    "/titans spawn t3boss", "/titans despawn Testo");
            assertTrue(out.contains("Steve> Sent test webhook."), out);
            String all;
            synchronized (bodies) {
                all = String.join("\n", bodies);
            }
            // Each post is one body holding one embed, so counting embed openings counts posts.
            assertEquals(5, DevRun.count(all, "{\"embeds\":[{\"title\":"), all);
            // The test post uses a fixed boss name, TestBoss, not the configured Testo.
            assertTrue(all.contains("\"title\":\":dragon: A Titan has spawned!\",\"description\":\"**Name:** TestBoss\\n"), all);
            assertTrue(all.contains("\"description\":\"**Name:** Testo\\n**Species:** togedemaru\\n**Level:** 50\\n**HP:** 1000"), all);
            assertTrue(all.contains("\"title\":\":trophy: Titan Defeated!\",\"description\":\"**Boss:** Testo\\n**Top Damage:** Steve"), all);
            // The field carries the name, value and inline keys that WebhookPayload writes per
            // Field.
            assertTrue(all.contains("{\"name\":\"Final Blow\",\"value\":\"Steve\",\"inline\":true}"), all);
            // The 10 matches the bossDespawn minutes written by boss(...), even though this
            // despawn was by command.
            assertTrue(all.contains("\"title\":\":x: Titan Despawned!\",\"description\":\"Boss Testo despawned after 10 minutes.\""), all);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            discord.stop(0);
        }
    }

    /**
     * Like DevRun.run, but holds back "stop" until the receiver has {@code count} bodies (at most a
     * minute): the mod posts webhooks asynchronously and the dev server exits at stop.
     */
    private String runUntilPosted(List<String> bodies, int count, String... lines) throws Exception {
        Path output = dir.resolve("output.txt");
        // Output goes to a file so it can be read after the process exits and quoted in the
        // timeout error.
        Process p = DevRun.builder(dir).redirectOutput(output.toFile()).start();
        try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            // Every scripted line is sent at once; only "stop" is withheld.
            for (String line : lines) in.write(line + "\n");
            in.flush();
            // The wait is capped at 60 s. wait(1000) wakes at least every second to recheck the
            // deadline, and the loop also absorbs spurious wakeups.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            synchronized (bodies) {
                while (bodies.size() < count && System.nanoTime() < deadline) bodies.wait(1000);
            }
            // "stop" is sent even if fewer bodies arrived, and the caller's assertions then report
            // the shortfall. Closing the writer afterwards closes the server's stdin.
            in.write("stop\n");
        }
        // A server that will not exit within 120 s is killed, and its output goes into the
        // exception.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("dev server did not stop:\n" + Files.readString(output));
        }
        return Files.readString(output, StandardCharsets.UTF_8);
    }
}
