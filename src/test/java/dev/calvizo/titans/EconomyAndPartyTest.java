/*
 * Drives the economy, shard shop, leaderboard and party features through scripted dev-server runs.
 * Each test may first write config files into its own temporary directory. It then hands
 * DevRun.run a list of console lines: logins, "as" to change the acting player, slash commands,
 * menu clicks and ticks, ending with stop. The test checks substrings of the printed transcript,
 * and sometimes a JSON file the server saved. Every assertion passes the whole transcript as its
 * message, so a failure shows what the server actually printed.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shards, the shard shop, leaderboards and parties, driven through the dev server. */
class EconomyAndPartyTest {
    /**
     * JUnit injects a new directory for each test, and the server process runs in it, so every
     * test starts with no saved balances, parties or configs.
     */
    @TempDir
    Path dir;

    /** Writes a config file under dir/config/titans before the server starts. */
    private void config(String name, String text) throws Exception {
        // The name may hold subfolders: "titans/pboss.json" lands in config/titans/titans. The
        // directories are created here because the server has not yet run in this directory to
        // make them.
        Path file = dir.resolve("config/titans/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // Job 18: balance, pay, admin give|take|set.
    @Test
    void shardsBalancePayAndAdminChanges() throws Exception {
        // Steve is the sender from "as Steve" on. Balance trace: 0, +1000, -300 to Alex = 700. The
        // 999999 payment is refused, so Steve stays at 700. Alex goes 300 - 500, floored to 0.
        // Then set @a reaches both logged-in players, which is why the message says 2 players.
        String out = DevRun.run(dir, "login Steve op", "login Alex op", "as Steve",
                "/titans shards",
                "/titans shards admin give Steve 1000",
                "/titans shards pay Alex 300",
                "/titans shards pay Alex 999999",
                "/titans shards",
                "/titans shards Alex",
                "/titans shards admin take Alex 500",
                "/titans shards Alex",
                "/titans shards admin set @a 42",
                "/titans shards Steve",
                "stop");
        // A fresh directory starts every player at zero.
        assertTrue(out.contains("Steve> You currently have 0 Titan Shards."), out);
        assertTrue(out.contains("Steve> Gave 1000 Titan Shards to 1 players."), out);
        assertTrue(out.contains("Steve> You paid 300 Titan Shards to Alex."), out);
        assertTrue(out.contains("Alex> You received 300 Titan Shards from Steve."), out);
        // The mistake: paying more than the balance moves nothing.
        assertTrue(out.contains("Steve> You do not have enough Titan Shards!"), out);
        assertTrue(out.contains("Steve> You currently have 700 Titan Shards."), out);
        assertTrue(out.contains("Steve> Player Alex has 300 Titan Shards."), out);
        // Taking more than the balance floors at zero.
        assertTrue(out.contains("Steve> Took 500 Titan Shards from 1 players."), out);
        assertTrue(out.contains("Steve> Player Alex has 0 Titan Shards."), out);
        assertTrue(out.contains("Steve> Set Titan Shards balance to 42 for 2 players."), out);
        assertTrue(out.contains("Steve> Player Steve has 42 Titan Shards."), out);
        // The file is read after stop, so this checks that the set balance was saved to
        // player_stats.json, not only kept in memory.
        assertTrue(Files.readString(dir.resolve("config/titans/player_stats.json")).contains("\"titanShards\": 42"), out);
    }

    // Rule: pay refuses below econ.yml's minimum and to oneself, and moves nothing then.
    @Test
    void payRefusesBelowMinimumAndSelf() throws Exception {
        // shard_name replaces "Titan Shards" in the messages, as the "Gems" lines below show.
        // Trace: 100; the 49 payment is under the minimum and refused; paying Steve himself is
        // refused; paying 50 leaves 50.
        config("econ.yml", "min_pay_amount: 50\nshard_name: \"Gems\"\n");
        String out = DevRun.run(dir, "login Steve op", "login Alex op", "as Steve",
                "/titans shards admin give Steve 100",
                "/titans shards pay Alex 49",
                "/titans shards pay Steve 60",
                "/titans shards pay Alex 50",
                "/titans shards",
                "stop");
        assertTrue(out.contains("Steve> The minimum payment amount is 50."), out);
        assertTrue(out.contains("Steve> You cannot pay yourself!"), out);
        assertTrue(out.contains("Alex> You received 50 Gems from Steve."), out);
        assertTrue(out.contains("Steve> You currently have 50 Gems."), out);
    }

    /**
     * Prices reaching the threshold go through a confirmation menu: the 1500 Crown does, while the
     * 300 Gem is bought on one click. Each item() entry is appended below "items:".
     */
    private static final String SHOP_HEAD = "confirmation_threshold: 1000\nitems:\n";

    /**
     * Builds one YAML list entry, indented two spaces under items, with an id, a category, a name
     * and a price. playerLimit and globalLimit are per-player and total purchase caps; the tests
     * pass -1 wherever no limit is being tested. With no commands it writes "commands: []", so the
     * key still holds an empty list.
     */
    private static String item(String id, String category, long price, int playerLimit, int globalLimit, String... commands) {
        StringBuilder s = new StringBuilder("  - id: \"" + id + "\"\n    category: \"" + category + "\"\n"
                + "    display_item: \"minecraft:blaze_powder\"\n    name: \"&b" + id + "\"\n    price: " + price + "\n"
                + "    player_limit: " + playerLimit + "\n    global_limit: " + globalLimit + "\n"
                + "    reset_interval_seconds: -1\n    commands:" + (commands.length == 0 ? " []" : "") + "\n");
        // Each reward command becomes a double-quoted list item, indented six spaces under
        // commands. The shop fills {player}, {item} and {price} when the item is bought.
        for (String c : commands) s.append("      - \"").append(c).append("\"\n");
        return s.toString();
    }

    // Job 19: the shop menu; buy for oneself, gift through the player selection, confirmation.
    @Test
    void shopBuysGiftsAndConfirms() throws Exception {
        // Items fill the menu from slot 10 in the order written, so Gem is at slot 10 and Crown at
        // slot 11.
        config("shop.yml", SHOP_HEAD
                + item("Gem", "Jewels", 300, -1, -1, "give {player} minecraft:diamond 2", "msg {player} Enjoy {item} for {price}")
                + item("Crown", "Royal", 1500, -1, -1, "give {player} minecraft:gold_ingot 1"));
        // Trace: click 10 with 0 shards fails. After the 5000 grant, Gem is bought (4700 left).
        // Click 11 opens Crown's confirmation, and slot 15 cancels it. "click 11 1" adds a second
        // argument for a right click, which opens the recipient picker instead. There click 10
        // picks the first head (Alex), and click 11 confirms. "menu" prints whichever menu is
        // open.
        String out = DevRun.run(dir, "login Steve op", "login Alex op", "as Steve",
                "/titans shop",
                "click 10",
                "/titans shards admin give Steve 5000",
                "click 10",
                "menu",
                // Left click on the Crown (at the threshold): confirmation, then cancel.
                "click 11",
                "menu",
                "click 15",
                // Right click on the Crown: pick Alex, confirm.
                "click 11 1",
                "menu",
                "click 10",
                "menu",
                "click 11",
                "/titans shards",
                "stop");
        assertTrue(out.contains("Steve> [menu] Titan Shard Shop"), out);
        assertTrue(out.contains("slot 10: minecraft:blaze_powder x1 \"#1 Gem"), out);
        // The mistake: buying with no shards.
        assertTrue(out.contains("Steve> You do not have enough Titan Shards to buy this!"), out);
        assertTrue(out.contains("console> Gave 2 [minecraft:diamond] to Steve"), out);
        assertTrue(out.contains("Steve> Enjoy Gem for 300"), out);
        assertTrue(out.contains("Steve> You purchased Gem for 300 Titan Shards!"), out);
        assertTrue(out.contains("\"Your Balance: 4700 Titan Shards\""), out);
        assertTrue(out.contains("Steve> [menu] Confirm Purchase"), out);
        assertTrue(out.contains("slot 11: minecraft:lime_stained_glass_pane x1 \"CONFIRM PURCHASE\" | Click to buy Crown"), out);
        assertTrue(out.contains("Steve> [menu] Select Gift Recipient"), out);
        assertTrue(out.contains("\"#1 Alex"), out);
        assertTrue(out.contains("Click to buy Crown for Alex"), out);
        assertTrue(out.contains("console> Gave 1 [minecraft:gold_ingot] to Alex"), out);
        assertTrue(out.contains("Steve> You gifted Crown to Alex!"), out);
        assertTrue(out.contains("Alex> You received a gift: Crown from Steve!"), out);
        // 5000 - 300 - 1500: the cancelled confirmation took nothing.
        assertTrue(out.contains("Steve> You currently have 3200 Titan Shards."), out);
        // The gold ingot appears once: the gift gave it, and the cancelled confirmation ran no
        // command.
        assertEquals(1, DevRun.count(out, "[minecraft:gold_ingot]"), out);
    }

    // Rules: per-player and global limits (a gift counts for the receiver); failing item commands refund.
    @Test
    void shopLimitsAndRefunds() throws Exception {
        // Rare allows 1 per player and 3 in total. Unparsed runs an unknown command, Refused runs
        // one that answers 0, and Empty has no commands. The replace adds a required rank to Elite
        // only, because item() writes exactly one price line per entry.
        config("shop.yml", SHOP_HEAD
                + item("Rare", "A", 100, 1, 3, "give {player} minecraft:emerald 1")
                + item("Unparsed", "A", 100, -1, -1, "nosuchcommand {player}")
                + item("Refused", "A", 100, -1, -1, "titans party info NoSuchParty")
                + item("Empty", "A", 100, -1, -1)
                + item("Elite", "A", 100, -1, -1, "give {player} minecraft:nether_star 1").replace("    price:", "    required_rank_id: \"warrior\"\n    price:"));
        // Everyone gets 1000. Steve buys Rare, and his second click is refused. "click 10 1" then
        // "click 10" gifts one to Alex, which uses up Alex's own limit. Bob takes the third, so
        // Carl meets the global cap and sees the same limit message. Steve then clicks slots 11 to
        // 14. His balance ends at 1000 - 100 - 100 = 800, which proves the three failed rewards
        // were refunded and Elite was never charged.
        String out = DevRun.run(dir, "login Steve op", "login Alex op", "login Bob op", "login Carl op",
                "/titans shards admin give @a 1000",
                "as Steve", "/titans shop",
                "click 10", "click 10",
                "click 10 1", "click 10",
                "as Alex", "/titans shop", "click 10",
                "as Bob", "/titans shop", "click 10",
                "as Carl", "/titans shop", "click 10", "menu",
                "as Steve", "/titans shop", "click 11", "click 12", "click 13", "click 14",
                "/titans shards",
                "stop");
        // Three emeralds: Steve's own purchase, the gift to Alex, and Bob's purchase.
        assertEquals(3, DevRun.count(out, "[minecraft:emerald] to"), out);
        assertTrue(out.contains("Gave 1 [minecraft:emerald] to Alex"), out);
        // Steve's second buy, Alex after the gift, and Carl once the global stock is gone.
        assertTrue(out.contains("Steve> You have reached your purchase limit for this item!"), out);
        assertTrue(out.contains("Alex> You have reached your purchase limit for this item!"), out);
        assertTrue(out.contains("Carl> You have reached your purchase limit for this item!"), out);
        // Carl's menu shows his own count still at 0 while the shared stock is exhausted.
        assertTrue(out.contains("Your Limit: 0/1 | Global Stock: 3/3"), out);
        // An unknown command, a command that answers 0 (it ran: the console heard it) and no commands at all.
        assertTrue(out.contains("console> No party found with that name."), out);
        assertEquals(3, DevRun.count(out, "Steve> Failed to run this shop item's reward commands. Your shards were refunded."), out);
        assertTrue(out.contains("Steve> You currently have 800 Titan Shards."), out);
        // An item with a required rank is refused below it.
        assertTrue(out.contains("Steve> You must reach the rank of warrior to purchase this!"), out);
        assertFalse(out.contains("nether_star] to"), out);
    }

    // Job 20: six leaderboard menus, and pages when there are more than 28 entries.
    @Test
    void leaderboardsOpenSixMenusWithPages() throws Exception {
        // Writes 30 player entries before the first run. Each key is a name-based UUID built from
        // "p" + i, so the keys are distinct and the same on every run. Every stat grows with i
        // (damage i*100, kills, fights and first hits i, XP i*10). That puts P30 first and P01
        // last on each player board. Each entry ends with a comma because the party entry always
        // follows it.
        StringBuilder stats = new StringBuilder("{\n");
        for (int i = 1; i <= 30; i++) {
            stats.append(String.format("\"%s\": {\"lastKnownName\": \"P%02d\", \"totalDamage\": %d, \"kills\": %d, "
                    + "\"bossesFought\": %d, \"firstHits\": %d, \"titanXp\": %d},\n",
                    UUID.nameUUIDFromBytes(("p" + i).getBytes()), i, i * 100, i, i, i, i * 10));
        }
        // The key is "party-" followed by a UUID. Its 5000 damage beats P30's 3000, so Crew leads
        // the damage board and P30 is #2. The XP board's #1 is P30 with 300, not Crew with 777, so
        // that board lists players only.
        stats.append("\"party-").append(UUID.nameUUIDFromBytes("lead".getBytes()))
                .append("\": {\"lastKnownName\": \"Crew\", \"titanXp\": 777, \"totalDamage\": 5000}\n}");
        config("player_stats.json", stats.toString());
        // Each "menu" prints the board just opened. On the XP board, "click 50" turns to page 2
        // and "click 48" returns to page 1. With 28 entries a page, page 2 holds rank 29 (P02, 20
        // XP) and rank 30 (P01, 10 XP).
        String out = DevRun.run(dir, "login Steve op",
                "/titans leaderboard damage", "menu",
                "/titans leaderboard kills", "menu",
                "/titans leaderboard fights", "menu",
                "/titans leaderboard first_hits", "menu",
                "/titans leaderboard party_xp", "menu",
                "/titans leaderboard bogus",
                "/titans leaderboard xp", "click 50", "menu", "click 48", "menu",
                "stop");
        assertTrue(out.contains("Steve> [menu] Titans - Most Damage"), out);
        assertTrue(out.contains("\"#1 Crew 👑\" (head of Crew) | Party Damage: 5,000 | (Party Leader: Unknown)"), out);
        assertTrue(out.contains("\"#2 P30 🥈\" (head of P30) | Solo Damage: 3,000"), out);
        assertTrue(out.contains("Steve> [menu] Titans - Most Boss Kills"), out);
        assertTrue(out.contains("\"#1 P30 👑\" (head of P30) | Total Kills: 30"), out);
        assertTrue(out.contains("Steve> [menu] Titans - Most Bosses Fought"), out);
        assertTrue(out.contains("Total Bosses Fought: 30"), out);
        assertTrue(out.contains("Steve> [menu] Titans - Most First Hits"), out);
        assertTrue(out.contains("Total First Hits: 30"), out);
        assertTrue(out.contains("Steve> [menu] Titan Leaderboard - Party XP"), out);
        assertTrue(out.contains("\"#1 Crew 👑\" (head of Crew) | Total Party XP: 777"), out);
        // The mistake: an unknown type.
        assertTrue(out.contains("Steve> Unknown leaderboard type: bogus"), out);
        assertTrue(out.contains("Steve> [menu] Titan Leaderboard - XP"), out);
        // Page 2 of the XP board holds ranks 29 and 30; Prev goes back to page 1.
        assertTrue(out.contains("slot 10: minecraft:player_head x1 \"#29 P02\" (head of P02) | Total XP: 20"), out);
        assertTrue(out.contains("slot 11: minecraft:player_head x1 \"#30 P01\""), out);
        assertTrue(out.contains("\"◄ Prev\" | Page 2 / 2"), out);
        assertTrue(out.contains("\"#1 P30 👑\" (head of P30) | Total XP: 300"), out);
        assertTrue(out.contains("\"Next ►\" | Page 1 / 2"), out);
    }

    /**
     * The PARTY_LEADER_ONLY reward goes to the leader alone, which the "leader prize" message to
     * Steve confirms.
     */
    private static final String PARTY_BOSS = """
            { "name": "Partymon", "species": "charizard", "bossDespawn": 30,
              "bossStats": { "hp": 1000, "level": 50 },
              "rewardList": [ { "condition": "PARTY_LEADER_ONLY",
                "rewards": [ { "probability": 100.0, "commands": [ "msg {player} leader prize" ] } ] } ] }
            """;

    // Job 21: /party create|invite|join|chat|xp|leave|disband, party damage and XP, and the admin tools.
    @Test
    void partiesShareDamageAndXpAndAdminsManageThem() throws Exception {
        // Nested under config/titans/titans, where the spawn command finds it as pboss.
        config("titans/pboss.json", PARTY_BOSS);
        // Steve's first invite fails because he has no party yet. Alex joins by naming the leader.
        // The party deals 300 + 200 + 600 = 1100 to a 1000 HP boss, and the total reads 1000, so
        // damage past the boss's HP is not counted. The admin steps then rename the party to
        // Blues, fail to kick non-member Bob, kick Alex, and finally disband Blues. Creating Solo
        // and leaving as its only member disbands it.
        String out = DevRun.run(dir, "login Steve op", "give pikachu 50", "login Alex op", "give pikachu 50",
                "login Bob op",
                "as Steve",
                "/party invite Alex",
                "/party create Reds",
                "/party invite Alex",
                "as Alex", "/party join Steve",
                "/party chat hello team",
                "as console", "/titans spawn pboss", "tick 40",
                "as Steve", "interact charizard", "attack tackle 300",
                "as Alex", "interact charizard", "attack tackle 200",
                "as Steve", "attack tackle 600", "tick 40",
                "/party xp",
                "/titans party list",
                "/titans party info reds",
                "/titans party info Blues",
                "/titans party resetdamage Reds",
                "/titans party rename Reds Blues",
                "/titans party kick Blues Bob",
                "/titans party kick Blues Alex",
                "/titans party info Blues",
                "/party invite Alex",
                "as Alex", "/party join Steve", "/party leave",
                "as Bob", "/party disband",
                "as Steve", "/titans party disband Blues",
                "/titans party list",
                "/party create Solo", "/party leave",
                "stop");
        // The mistake: inviting without a party.
        assertTrue(out.contains("Steve> You don't have a party to invite people to."), out);
        assertTrue(out.contains("Steve> Created party: Reds"), out);
        assertTrue(out.contains("Alex> Steve invited you to join their party. [Click here to join] [/party join Steve] (Expires in 60s)"), out);
        assertTrue(out.contains("Steve> Alex joined the party!"), out);
        assertTrue(out.contains("Steve> [Party] Alex: hello team"), out);
        // Party damage (the boss has a PARTY_ reward) and party XP with each member's share.
        assertTrue(out.contains("Steve> Total Damage: 1000"), out);
        assertTrue(out.contains("Steve> leader prize"), out);
        assertTrue(out.contains("Steve> Total Party XP: 160"), out);
        assertTrue(out.contains("Steve> - Steve: 158 XP"), out);
        assertTrue(out.contains("Steve> - Alex: 2 XP"), out);
        assertTrue(out.contains("Steve> • Reds (Leader: 5627dd98, Members: 2)"), out);
        assertTrue(out.contains("Steve> No party found with that name."), out);
        assertTrue(out.contains("Steve> Reset total damage for party Reds"), out);
        assertTrue(out.contains("Steve> Renamed party Reds to Blues"), out);
        assertTrue(out.contains("Steve> Player is not a member of that party."), out);
        assertTrue(out.contains("Alex> You have been kicked from party Blues"), out);
        assertTrue(out.contains("Steve> -----[ Party Info: Blues ]-----"), out);
        assertTrue(out.contains("Steve> Total Damage: 0"), out);
        assertTrue(out.contains("Steve> Members: 1"), out);
        assertTrue(out.contains("Steve> Alex left the party."), out);
        assertTrue(out.contains("Bob> Only the leader can disband the party."), out);
        assertTrue(out.contains("Steve> Your party has been disbanded."), out);
        assertTrue(out.contains("Steve> Disbanded party Blues"), out);
        assertTrue(out.contains("Steve> [Parties] There are 0 active parties:"), out);
        assertTrue(out.contains("Steve> You disbanded your party."), out);
        // Read after stop: once the last party is gone, the saved party file is an empty JSON
        // object.
        assertEquals("{}", Files.readString(dir.resolve("config/titans/parties.json")).strip(), out);
    }

    // Rules: an invite lasts 1200 ticks (valid at 1200, expired at 1201); party_config.yml's limit holds
    // at invite and at join.
    @Test
    void partyInviteExpiryAndSizeLimit() throws Exception {
        // Parties are capped at 3 members, the leader included.
        config("party_config.yml", "max_party_members: 3\n");
        // Alex joins exactly 1200 ticks after his invite and is accepted. Bob waits 1201 ticks,
        // and his invite has expired. Steve re-invites Bob and invites Carl while the party has 2
        // members. Bob's join fills it to 3, so Carl's join is refused. Dave's invite is refused
        // at the invite itself, so no message ever reaches him.
        String out = DevRun.run(dir, "login Steve op", "login Alex op", "login Bob op", "login Carl op", "login Dave op",
                "as Steve", "/party create Reds",
                "/party invite Alex", "tick 1200",
                "as Alex", "/party join Steve",
                "as Steve", "/party invite Bob", "tick 1201",
                "as Bob", "/party join Steve",
                "as Steve", "/party invite Bob", "/party invite Carl",
                "as Bob", "/party join Steve",
                "as Carl", "/party join Steve",
                "as Steve", "/party invite Dave",
                "/titans party list",
                "stop");
        assertTrue(out.contains("Steve> Alex joined the party!"), out);
        assertTrue(out.contains("Bob> Your invite has expired."), out);
        assertTrue(out.contains("Steve> Bob joined the party!"), out);
        assertTrue(out.contains("Carl> That party is full (3 members)."), out);
        assertTrue(out.contains("Steve> That party is full (3 members)."), out);
        assertFalse(out.contains("Dave> Steve invited you"), out);
        assertTrue(out.contains("Steve> • Reds (Leader: 5627dd98, Members: 3)"), out);
    }
}
