/*
 * Tests the link to the optional client UI by driving a dev server process through DevRun and
 * checking the player-prefixed lines it prints. Each process test first writes its own shop.yml
 * into the temp directory, then feeds console lines such as login, hello, action and slash
 * commands. The main test sends most of its script up front, reads output until it sees a bosses
 * payload, and only then sends the lines that need a value taken from it. The last test stays
 * in-process and round-trips each payload codec through a Netty buffer.
 */
package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calvizo.titans.network.ClientHelloPayload;
import dev.calvizo.titans.network.MenuActionPayload;
import dev.calvizo.titans.network.OpenTitansMenuPayload;
import dev.calvizo.titans.network.OpenTitansMenuPayload.*;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The link to the optional client UI: hello, the dashboard payload, menu actions and the codecs. */
class ClientUiTest {
    /**
     * A fresh directory for each test, passed to DevRun, so shop config and saved data never leak
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * The actions name players by UUID, as the client would, so the tests compute the same UUIDs
     * the server assigns.
     */
    private static final String STEVE = uuid("Steve"), ALEX = uuid("Alex");

    /** The stand-in server's offline-mode UUID for a name. */
    private static String uuid(String name) {
        // nameUUIDFromBytes gives a name-based UUID from the hash of these bytes, so the same name
        // always yields the same string.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void shop(String items) throws Exception {
        Path file = dir.resolve("config/titans/shop.yml");
        Files.createDirectories(file.getParent());
        // The whole file is replaced, and the items text goes straight under "items:", so it must
        // be YAML list entries indented as item() builds them.
        Files.writeString(file, "confirmation_threshold: 100000\nitems:\n" + items);
    }

    private static String item(String id, long price, int playerLimit, int globalLimit) {
        // Builds one list entry whose command gives a single emerald to {player}; the main test
        // passes -1 for both limits and still buys and gifts Gem, so -1 does not act as a cap.
        return "  - id: \"" + id + "\"\n    name: \"&e" + id + "\"\n    price: " + price + "\n    player_limit: " + playerLimit
                + "\n    global_limit: " + globalLimit + "\n    reset_interval_seconds: -1\n"
                + "    commands:\n      - \"give {player} minecraft:emerald 1\"\n";
    }

    // Job 24: hello, the dashboard payload and each menu action. The boss UUID is random, so, like the
    // real client, the test reads it from the payload before it asks to teleport.
    @Test
    @Timeout(180)
    void clientUiHelloDashboardAndActions() throws Exception {
        shop(item("Gem", 300, -1, -1));
        // The process reads this script from stdin; the writer below autoflushes so each line
        // reaches it at once.
        Process p = DevRun.builder(dir).start();
        StringBuilder out = new StringBuilder();
        try (PrintWriter in = new PrintWriter(p.getOutputStream(), true, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // The order matters: after "hello 2" the first /titans answers in chat, and after a
            // plain "hello" the next /titans opens the dashboard. The first shop_buy fails with no
            // shards; after 1000 shards, a buy and a gift of 300 each leave 400. "open nonsense"
            // accounts for the second dashboard payload.
            for (String line : List.of("login Alex op", "hello", "login Steve op", "give pikachu 50",
                    "hello 2", "/titans",
                    "hello", "/titans",
                    "/titans shop",
                    "action open nonsense",
                    "action shop_buy Gem",
                    "/titans shards admin give Steve 1000",
                    "action shop_buy Gem",
                    "action shop_gift Gem " + ALEX,
                    "action mastery offensive",
                    "action party_create",
                    "action party_invite " + ALEX,
                    "as Alex", "action party_join " + STEVE, "action party_leave",
                    "as Steve", "action party_disband",
                    "action fallback shop", "close",
                    "/titans spawn example_charizard", "tick 40",
                    "tp 500 64 500", "action join",
                    "action refresh bosses")) {
                in.println(line);
            }
            // Captures the first boss UUID from a payload opened on the bosses view; the matcher
            // starts on empty input and is reset for each line.
            Matcher boss = Pattern.compile("initialView=bosses.*bosses=\\[BossData\\[uuid=([0-9a-f-]{36})").matcher("");
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                // Reading stops at Steve's bosses payload so the teleport below can name the boss
                // UUID that was actually created.
                if (line.startsWith("Steve> [payload]") && boss.reset(line).find()) break;
            }
            // A null line means the output ended before any bosses payload arrived; the output so
            // far is shown as the message.
            assertTrue(line != null, out.toString());
            in.println("action teleport " + boss.group(1));
            in.println("action join");
            // After stop, the rest of the output is drained until the stream ends, so the asserts
            // below see every line.
            in.println("stop");
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        } finally {
            // Waits up to 60 seconds for the process and kills it if it is still running, so no
            // server outlives the test.
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        }
        String o = out.toString();
        // A client with another protocol is not linked: /titans answers in chat.
        assertTrue(o.contains("Steve> Titans - use /titans activebosses"), o);
        assertTrue(o.contains("Steve> [payload] OpenTitansMenuPayload[options=UiOptions[theme=titan, useSounds=true], "
                + "initialView=dashboard, player=PlayerSummary[name=Steve, shards=0"), o);
        assertTrue(o.contains("NavTile[view=party, title=Party, subtitle=Members and progression, metric=Solo"), o);
        assertTrue(o.contains("onlinePlayers=[OnlinePlayerData[uuid=" + ALEX + ", name=Alex]]"), o);
        // /titans shop sends the shop view instead of the chest menu.
        assertTrue(o.contains("initialView=shop, player=PlayerSummary[name=Steve, shards=0"), o);
        // The mistake: buying with no shards.
        assertTrue(o.contains("Steve> You do not have enough Titan Shards to buy this!"), o);
        assertTrue(o.contains("Steve> You purchased Gem for 300 Titan Shards!"), o);
        assertTrue(o.contains("Steve> You gifted Gem to Alex!"), o);
        assertTrue(o.contains("Alex> You received a gift: Gem from Steve!"), o);
        // 1000 shards given, minus 300 for the buy and 300 for the gift, leaves 400.
        assertTrue(o.contains("initialView=shop, player=PlayerSummary[name=Steve, shards=400"), o);
        // playerCount is Steve's single own purchase, while globalCount 2 also counts the gift to
        // Alex.
        assertTrue(o.contains("ShopItemData[id=Gem, name=Gem, category=General, lore=, price=300, playerLimit=-1, playerCount=1, "
                + "globalLimit=-1, globalCount=2, canBuy=true, bestSeller=true"), o);
        assertTrue(o.contains("Steve> Not enough mastery points."), o);
        assertTrue(o.contains("initialView=mastery"), o);
        assertTrue(o.contains("Steve> Created party: Steve's Party"), o);
        assertTrue(o.contains("initialView=party"), o);
        assertTrue(o.contains("party=PartyData[inParty=true, name=Steve's Party, leader=Steve, leaderView=true"), o);
        assertTrue(o.contains("Alex> Steve invited you to join their party."), o);
        assertTrue(o.contains("Steve> Alex joined the party!"), o);
        assertTrue(o.contains("Steve> Alex left the party."), o);
        assertTrue(o.contains("Steve> Your party has been disbanded."), o);
        assertTrue(o.contains("Steve> [menu] Titan Shard Shop"), o);
        assertTrue(o.contains("Steve> [ Titans ] No active boss nearby (or joining disabled)."), o);
        assertTrue(o.contains("Steve> Teleported to boss Charizard"), o);
        // Beside the boss the join action starts the fight.
        assertTrue(o.contains("Steve> [ Titans ] You have started a battle with Charizard!"), o);
        // An unknown view falls back to the dashboard (the payload before the shop purchase).
        assertEquals(2, o.split("initialView=dashboard", -1).length - 1, o);
    }

    // Rules: the client's shop actions name each refusal; nothing is charged.
    @Test
    void clientShopActionsNameEachRefusal() throws Exception {
        // Rare costs 100 and allows one per player and two in total, so each limit can be hit in a
        // few steps.
        shop(item("Rare", 100, 1, 2));
        // Traced: a gift with no recipient and a gift to Steve himself are refused, and so is the
        // unknown item. The first gift to Alex is charged 100, and the second hits Alex's limit of
        // one. Steve's buy is charged 100 and uses up the global two, so his second buy is out of
        // stock. The gift to the logged-out Bob is refused: 1000 - 200 = 800.
        String out = DevRun.run(dir, "login Alex op", "login Bob op", "login Steve op", "hello",
                "/titans shards admin give Steve 1000",
                "action shop_gift Rare",
                "action shop_gift Rare " + STEVE,
                "action shop_buy NoSuchItem",
                "action shop_gift Rare " + ALEX,
                "action shop_gift Rare " + ALEX,
                "action shop_buy Rare",
                "action shop_buy Rare",
                "logout Bob", "as Steve",
                "action shop_gift Rare " + uuid("Bob"),
                "/titans shards",
                "stop");
        assertTrue(out.contains("Steve> Select an online player before gifting this item."), out);
        assertTrue(out.contains("Steve> You cannot gift shop items to yourself."), out);
        assertTrue(out.contains("Steve> Alex has reached the purchase limit for this item!"), out);
        assertTrue(out.contains("Steve> This item is currently out of stock globally!"), out);
        assertTrue(out.contains("Steve> That gift recipient is no longer online."), out);
        // Only the gift to Alex and Steve's own first buy were charged.
        assertTrue(out.contains("Steve> You currently have 800 Titan Shards."), out);
    }

    /**
     * Encodes and decodes through one buffer, then requires every byte to be consumed, so an
     * encoder writing a field the decoder skips fails here.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T decoded = codec.decode(buf);
        assertFalse(buf.source().isReadable(), "bytes left unread");
        return decoded;
    }

    // Rule: the payload codecs read back what they wrote, in order; nulls arrive as the documented defaults.
    @Test
    void payloadsSurviveEncodeAndDecode() {
        assertEquals(new ClientHelloPayload(1), roundTrip(ClientHelloPayload.STREAM_CODEC, new ClientHelloPayload(1)));
        // The null third argument comes back as an empty string, so the expected value uses "".
        assertEquals(new MenuActionPayload("shop_gift", "Gem", ""),
                roundTrip(MenuActionPayload.STREAM_CODEC, new MenuActionPayload("shop_gift", "Gem", null)));
        // A 513-character action string is refused with a RuntimeException during the round trip.
        assertThrows(RuntimeException.class,
                () -> roundTrip(MenuActionPayload.STREAM_CODEC, new MenuActionPayload("x".repeat(513), "", "")));

        // Fills every field with values that stress width and sign: a long past int range, a
        // negative int, 1L << 40, a colour with the top bit set, and multi-line lore.
        OpenTitansMenuPayload full = new OpenTitansMenuPayload(
                new UiOptions("dark", true), "shop",
                new PlayerSummary("Steve", 1234567890123L, -5, "&6Rank", "Next", 99, 1L << 40, 1, 2, 3, 4, 5),
                List.of(new NavTile("shop", "Shop", "Spend", "12", 0xFFFFD166, false)),
                List.of(new BossData("id", "boss", "Boss", "charizard", 100, 7000, 7000, "minecraft:overworld",
                        -100, 65, 200, -1, "FIRE", 300, 20, ItemStack.EMPTY, true)),
                List.of(new LeaderboardEntry("xp", 1, "Steve", 500, "Titan XP", true)),
                List.of(new ShopItemData("gem", "Gem", "General", "a\nb", 300, -1, 0, 10, 3, true, false, ItemStack.EMPTY)),
                new MasteryData(1, 2, 3, 4, 5),
                List.of(new BountyData("b1", "Deal damage", 5, 10, 2, false)),
                List.of(new BestiaryData("boss", "Boss", 2, 300, 900)),
                new PartyData(true, "Reds", "Steve", true, 160, "Novice",
                        List.of(new PartyMemberData("u1", "Steve", true, true, 800), new PartyMemberData("u2", "Alex", false, false, 200))),
                new InvaderData(40, 0.5, 1.25, 2.0, 0.9, List.of(new EffectData("blessing", "Inv", "Boost", 60))),
                List.of("line one", "line two"),
                List.of(new OnlinePlayerData("u2", "Alex")));
        // Records compare every component, so any field dropped, truncated or read in the wrong
        // order breaks this equality.
        assertEquals(full, roundTrip(OpenTitansMenuPayload.STREAM_CODEC, full));

        // All fourteen components are null, so every nullable branch of the encoder is taken.
        OpenTitansMenuPayload empty = roundTrip(OpenTitansMenuPayload.STREAM_CODEC,
                new OpenTitansMenuPayload(null, null, null, null, null, null, null, null, null, null, null, null, null, null));
        // Each null comes back as a fixed default: theme titan with sounds off, an empty view, the
        // EMPTY constants and empty lists.
        assertEquals(new UiOptions("titan", false), empty.options());
        assertEquals("", empty.initialView());
        assertEquals(PlayerSummary.EMPTY, empty.player());
        assertEquals(MasteryData.EMPTY, empty.mastery());
        assertEquals(PartyData.EMPTY, empty.party());
        assertEquals(InvaderData.EMPTY, empty.invader());
        assertEquals(List.of(), empty.nav());
        assertEquals(List.of(), empty.onlinePlayers());
    }
}
