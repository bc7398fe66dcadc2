/*
 * Serializes a single menu snapshot into one custom packet payload and back. The snapshot holds UI
 * options, the initial view, a player summary, nav tiles, bosses, leaderboards, shop items,
 * mastery points, bounties, bestiary entries, party state, invader state, info lines and online
 * players. STREAM_CODEC sends encoding to the instance method write and decoding to the static
 * read, which walk the sections in one fixed order. Each nested record has a paired write/read
 * helper whose field order mirrors the record. Null sections, lists and strings are replaced by
 * defaults on write. Decoding bounds string lengths by MAX_TEXT and list counts by MAX_LIST.
 */
package dev.calvizo.titans.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record OpenTitansMenuPayload(
        UiOptions options,
        String initialView,
        PlayerSummary player,
        List<NavTile> nav,
        List<BossData> bosses,
        List<LeaderboardEntry> leaderboards,
        List<ShopItemData> shopItems,
        MasteryData mastery,
        List<BountyData> bounties,
        List<BestiaryData> bestiary,
        PartyData party,
        InvaderData invader,
        List<String> infoLines,
        List<OnlinePlayerData> onlinePlayers
) implements CustomPacketPayload {
    /**
     * Identifier titans:open_menu, which type() returns so the payload can be matched to its
     * codec.
     */
    public static final Type<OpenTitansMenuPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("titans", "open_menu"));
    /**
     * StreamCodec.ofMember takes an encoder shaped (value, buf) and a decoder shaped (buf) ->
     * value. The lambda adapts the private instance write, and read is used directly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTitansMenuPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> payload.write(buf),
            OpenTitansMenuPayload::read
    );

    /**
     * Maximum string length passed to both writeUtf and readUtf. A longer string makes encoding
     * throw instead of being truncated.
     */
    private static final int MAX_TEXT = 2048;
    /**
     * Upper bound on the element count decoded for any one list, nested party members and effects
     * included.
     */
    private static final int MAX_LIST = 4096;

    /**
     * The wire format has no field tags or lengths per section, so this order must match read step
     * for step. Swapping two sections of the same shape would silently fill the wrong fields.
     * Swapping sections of different shapes would misalign every later read.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        writeOptions(buf, this.options);
        writeText(buf, this.initialView);
        writePlayer(buf, this.player);
        writeList(buf, this.nav, OpenTitansMenuPayload::writeNav);
        writeList(buf, this.bosses, OpenTitansMenuPayload::writeBoss);
        writeList(buf, this.leaderboards, OpenTitansMenuPayload::writeLeaderboard);
        writeList(buf, this.shopItems, OpenTitansMenuPayload::writeShopItem);
        writeMastery(buf, this.mastery);
        writeList(buf, this.bounties, OpenTitansMenuPayload::writeBounty);
        writeList(buf, this.bestiary, OpenTitansMenuPayload::writeBestiary);
        writeParty(buf, this.party);
        writeInvader(buf, this.invader);
        writeList(buf, this.infoLines, OpenTitansMenuPayload::writeText);
        writeList(buf, this.onlinePlayers, OpenTitansMenuPayload::writeOnlinePlayer);
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order here is the order
     * bytes are consumed. It must stay aligned with write and with the record's component order.
     */
    private static OpenTitansMenuPayload read(RegistryFriendlyByteBuf buf) {
        return new OpenTitansMenuPayload(
                readOptions(buf),
                readText(buf),
                readPlayer(buf),
                readList(buf, OpenTitansMenuPayload::readNav),
                readList(buf, OpenTitansMenuPayload::readBoss),
                readList(buf, OpenTitansMenuPayload::readLeaderboard),
                readList(buf, OpenTitansMenuPayload::readShopItem),
                readMastery(buf),
                readList(buf, OpenTitansMenuPayload::readBounty),
                readList(buf, OpenTitansMenuPayload::readBestiary),
                readParty(buf),
                readInvader(buf),
                readList(buf, OpenTitansMenuPayload::readText),
                readList(buf, OpenTitansMenuPayload::readOnlinePlayer)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A null options object becomes theme "titan" with sounds off. A non-null options with a null
     * theme sends "" via writeText. The two cases decode differently.
     */
    private static void writeOptions(RegistryFriendlyByteBuf buf, UiOptions options) {
        writeText(buf, options == null ? "titan" : options.theme());
        buf.writeBoolean(options != null && options.useSounds());
    }

    /**
     * Always returns a non-null UiOptions, even when the sender had null.
     */
    private static UiOptions readOptions(RegistryFriendlyByteBuf buf) {
        return new UiOptions(readText(buf), buf.readBoolean());
    }

    /**
     * A null summary is sent as PlayerSummary.EMPTY, so the reader gets blank strings and zeros
     * rather than null. Longs go out as VarLongs and counts as VarInts: a kill count of 300 costs
     * two bytes instead of four. Negative values take the maximum width of five or ten bytes.
     */
    private static void writePlayer(RegistryFriendlyByteBuf buf, PlayerSummary value) {
        if (value == null) {
            value = PlayerSummary.EMPTY;
        }
        writeText(buf, value.name());
        buf.writeVarLong(value.shards());
        buf.writeVarLong(value.xp());
        writeText(buf, value.rank());
        writeText(buf, value.nextRank());
        buf.writeVarLong(value.nextRankXp());
        buf.writeVarLong(value.totalDamage());
        buf.writeVarInt(value.kills());
        buf.writeVarInt(value.fights());
        buf.writeVarInt(value.firstHits());
        buf.writeVarInt(value.topDamageAwards());
        buf.writeVarInt(value.prestige());
    }

    /**
     * Reads the twelve components in exactly the order writePlayer emitted them: name, shards, xp,
     * rank, nextRank, nextRankXp, totalDamage, then the five int counters.
     */
    private static PlayerSummary readPlayer(RegistryFriendlyByteBuf buf) {
        return new PlayerSummary(
                readText(buf),
                buf.readVarLong(),
                buf.readVarLong(),
                readText(buf),
                readText(buf),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt()
        );
    }

    /**
     * List elements are dereferenced directly, so every NavTile passed in nav must be non-null.
     * accent is written as a fixed four-byte int, so any value, negative included, costs exactly
     * four bytes.
     */
    private static void writeNav(RegistryFriendlyByteBuf buf, NavTile value) {
        writeText(buf, value.view());
        writeText(buf, value.title());
        writeText(buf, value.subtitle());
        writeText(buf, value.metric());
        buf.writeInt(value.accent());
        buf.writeBoolean(value.enabled());
    }

    /**
     * Arguments are consumed left to right: four strings, the fixed int, then the boolean.
     */
    private static NavTile readNav(RegistryFriendlyByteBuf buf) {
        return new NavTile(readText(buf), readText(buf), readText(buf), readText(buf), buf.readInt(), buf.readBoolean());
    }

    /**
     * Coordinates x, y and z are VarInts, so a negative coordinate such as -64 takes five bytes.
     * The sprite goes through ItemStack.OPTIONAL_STREAM_CODEC, which accepts an empty stack, so a
     * boss without a sprite can pass ItemStack.EMPTY. Elements must be non-null.
     */
    private static void writeBoss(RegistryFriendlyByteBuf buf, BossData value) {
        writeText(buf, value.uuid());
        writeText(buf, value.bossId());
        writeText(buf, value.name());
        writeText(buf, value.species());
        buf.writeVarInt(value.level());
        buf.writeVarLong(value.hp());
        buf.writeVarLong(value.maxHp());
        writeText(buf, value.world());
        buf.writeVarInt(value.x());
        buf.writeVarInt(value.y());
        buf.writeVarInt(value.z());
        buf.writeVarLong(value.secondsLeft());
        writeText(buf, value.shield());
        buf.writeVarLong(value.damage());
        buf.writeVarLong(value.support());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.sprite());
        buf.writeBoolean(value.teleportable());
    }

    /**
     * The sprite is decoded with the same optional codec, so an empty stack on the write side
     * comes back as an empty stack.
     */
    private static BossData readBoss(RegistryFriendlyByteBuf buf) {
        return new BossData(
                readText(buf),
                readText(buf),
                readText(buf),
                readText(buf),
                buf.readVarInt(),
                buf.readVarLong(),
                buf.readVarLong(),
                readText(buf),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarLong(),
                readText(buf),
                buf.readVarLong(),
                buf.readVarLong(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                buf.readBoolean()
        );
    }

    /**
     * Rank is a VarInt and the score value a VarLong. The group string lets entries from several
     * boards share one flat list.
     */
    private static void writeLeaderboard(RegistryFriendlyByteBuf buf, LeaderboardEntry value) {
        writeText(buf, value.group());
        buf.writeVarInt(value.rank());
        writeText(buf, value.name());
        buf.writeVarLong(value.value());
        writeText(buf, value.subtitle());
        buf.writeBoolean(value.party());
    }

    private static LeaderboardEntry readLeaderboard(RegistryFriendlyByteBuf buf) {
        return new LeaderboardEntry(
                readText(buf),
                buf.readVarInt(),
                readText(buf),
                buf.readVarLong(),
                readText(buf),
                buf.readBoolean()
        );
    }

    /**
     * The two limit/count pairs are VarInts written in the order player limit, player count,
     * global limit, global count. Reading them in any other order would swap limits with counts
     * without any error.
     */
    private static void writeShopItem(RegistryFriendlyByteBuf buf, ShopItemData value) {
        writeText(buf, value.id());
        writeText(buf, value.name());
        writeText(buf, value.category());
        writeText(buf, value.lore());
        buf.writeVarLong(value.price());
        buf.writeVarInt(value.playerLimit());
        buf.writeVarInt(value.playerCount());
        buf.writeVarInt(value.globalLimit());
        buf.writeVarInt(value.globalCount());
        buf.writeBoolean(value.canBuy());
        buf.writeBoolean(value.bestSeller());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.icon());
    }

    /**
     * The icon is decoded last, matching writeShopItem, where it follows the two booleans.
     */
    private static ShopItemData readShopItem(RegistryFriendlyByteBuf buf) {
        return new ShopItemData(
                readText(buf),
                readText(buf),
                readText(buf),
                readText(buf),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)
        );
    }

    /**
     * A null mastery is sent as MasteryData.EMPTY, so all five counters decode as 0.
     */
    private static void writeMastery(RegistryFriendlyByteBuf buf, MasteryData value) {
        if (value == null) {
            value = MasteryData.EMPTY;
        }
        buf.writeVarInt(value.unspent());
        buf.writeVarInt(value.total());
        buf.writeVarInt(value.offensive());
        buf.writeVarInt(value.defensive());
        buf.writeVarInt(value.utility());
    }

    private static MasteryData readMastery(RegistryFriendlyByteBuf buf) {
        return new MasteryData(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    /**
     * The progress values current and required are VarLongs, while reward is only a VarInt.
     */
    private static void writeBounty(RegistryFriendlyByteBuf buf, BountyData value) {
        writeText(buf, value.id());
        writeText(buf, value.description());
        buf.writeVarLong(value.current());
        buf.writeVarLong(value.required());
        buf.writeVarInt(value.reward());
        buf.writeBoolean(value.completed());
    }

    private static BountyData readBounty(RegistryFriendlyByteBuf buf) {
        return new BountyData(
                readText(buf),
                readText(buf),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readBoolean()
        );
    }

    /**
     * A boss with 3 kills and 1200 max damage costs one byte for the kills and two for the max
     * damage, plus the two length-prefixed strings.
     */
    private static void writeBestiary(RegistryFriendlyByteBuf buf, BestiaryData value) {
        writeText(buf, value.bossId());
        writeText(buf, value.name());
        buf.writeVarInt(value.kills());
        buf.writeVarLong(value.maxDamage());
        buf.writeVarLong(value.totalDamage());
    }

    private static BestiaryData readBestiary(RegistryFriendlyByteBuf buf) {
        return new BestiaryData(readText(buf), readText(buf), buf.readVarInt(), buf.readVarLong(), buf.readVarLong());
    }

    /**
     * A null party is sent as PartyData.EMPTY: inParty false, blank strings and no members. The
     * member list goes through writeList, so a null members list also becomes a zero count. The
     * nested list sits at the end of the party block, so readParty must read the six scalar fields
     * before it.
     */
    private static void writeParty(RegistryFriendlyByteBuf buf, PartyData value) {
        if (value == null) {
            value = PartyData.EMPTY;
        }
        buf.writeBoolean(value.inParty());
        writeText(buf, value.name());
        writeText(buf, value.leader());
        buf.writeBoolean(value.leaderView());
        buf.writeVarLong(value.xp());
        writeText(buf, value.rank());
        writeList(buf, value.members(), OpenTitansMenuPayload::writePartyMember);
    }

    /**
     * The member list is read with the same MAX_LIST clamp as the top-level lists.
     */
    private static PartyData readParty(RegistryFriendlyByteBuf buf) {
        return new PartyData(
                buf.readBoolean(),
                readText(buf),
                readText(buf),
                buf.readBoolean(),
                buf.readVarLong(),
                readText(buf),
                readList(buf, OpenTitansMenuPayload::readPartyMember)
        );
    }

    /**
     * Two booleans follow the strings in the order leader, then online. readPartyMember relies on
     * that order.
     */
    private static void writePartyMember(RegistryFriendlyByteBuf buf, PartyMemberData value) {
        writeText(buf, value.uuid());
        writeText(buf, value.name());
        buf.writeBoolean(value.leader());
        buf.writeBoolean(value.online());
        buf.writeVarLong(value.damage());
    }

    private static PartyMemberData readPartyMember(RegistryFriendlyByteBuf buf) {
        return new PartyMemberData(
                readText(buf),
                readText(buf),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readVarLong()
        );
    }

    /**
     * A null invader state is sent as InvaderData.EMPTY, whose multipliers are 1 rather than 0, so
     * a scaled value comes out unchanged. The multipliers are fixed eight-byte doubles and keep
     * full precision. The effects list comes last.
     */
    private static void writeInvader(RegistryFriendlyByteBuf buf, InvaderData value) {
        if (value == null) {
            value = InvaderData.EMPTY;
        }
        buf.writeVarInt(value.heat());
        buf.writeDouble(value.sellMultiplier());
        buf.writeDouble(value.xpMultiplier());
        buf.writeDouble(value.shinyMultiplier());
        buf.writeDouble(value.shopMultiplier());
        writeList(buf, value.effects(), OpenTitansMenuPayload::writeEffect);
    }

    private static InvaderData readInvader(RegistryFriendlyByteBuf buf) {
        return new InvaderData(
                buf.readVarInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                readList(buf, OpenTitansMenuPayload::readEffect)
        );
    }

    /**
     * secondsLeft is a VarLong. A countdown of 90 fits in one byte and a countdown of 3600 in two.
     */
    private static void writeEffect(RegistryFriendlyByteBuf buf, EffectData value) {
        writeText(buf, value.type());
        writeText(buf, value.name());
        writeText(buf, value.description());
        buf.writeVarLong(value.secondsLeft());
    }

    private static EffectData readEffect(RegistryFriendlyByteBuf buf) {
        return new EffectData(readText(buf), readText(buf), readText(buf), buf.readVarLong());
    }

    /**
     * The UUID travels as text limited by MAX_TEXT rather than as two longs.
     */
    private static void writeOnlinePlayer(RegistryFriendlyByteBuf buf, OnlinePlayerData value) {
        writeText(buf, value.uuid());
        writeText(buf, value.name());
    }

    private static OnlinePlayerData readOnlinePlayer(RegistryFriendlyByteBuf buf) {
        return new OnlinePlayerData(readText(buf), readText(buf));
    }

    /**
     * A null list writes count 0 and decodes as an empty list, so null and empty cannot be told
     * apart after the round trip. A list of three elements writes VarInt 3, then each element in
     * iteration order.
     */
    private static <T> void writeList(RegistryFriendlyByteBuf buf, List<T> values, Writer<T> writer) {
        List<T> safe = values == null ? List.of() : values;
        buf.writeVarInt(safe.size());
        for (T value : safe) {
            writer.write(buf, value);
        }
    }

    private static <T> List<T> readList(RegistryFriendlyByteBuf buf, Reader<T> reader) {
        // The count from the buffer is clamped to MAX_LIST, so at most 4096 elements are
        // preallocated and decoded for this list.
        int size = Math.min(buf.readVarInt(), MAX_LIST);
        // Returns a mutable ArrayList, unlike the List.of() default used on the write side.
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(reader.read(buf));
        }
        return values;
    }

    /**
     * Null becomes "", so null and empty strings arrive the same. Strings longer than MAX_TEXT
     * make writeUtf throw.
     */
    private static void writeText(RegistryFriendlyByteBuf buf, String value) {
        buf.writeUtf(value == null ? "" : value, MAX_TEXT);
    }

    /**
     * readUtf rejects an incoming string longer than MAX_TEXT, which keeps the same bound on both
     * sides.
     */
    private static String readText(RegistryFriendlyByteBuf buf) {
        return buf.readUtf(MAX_TEXT);
    }

    /**
     * Matches the shape of the static write helpers, so they can be passed to writeList as method
     * references.
     */
    @FunctionalInterface
    private interface Writer<T> {
        void write(RegistryFriendlyByteBuf buf, T value);
    }

    /**
     * Counterpart of Writer for readList. Each call must consume exactly one element's bytes.
     */
    @FunctionalInterface
    private interface Reader<T> {
        T read(RegistryFriendlyByteBuf buf);
    }

    public record UiOptions(String theme, boolean useSounds) {
    }

    /**
     * Field order here must match both writePlayer and readPlayer.
     */
    public record PlayerSummary(String name, long shards, long xp, String rank, String nextRank, long nextRankXp,
                                long totalDamage, int kills, int fights, int firstHits, int topDamageAwards, int prestige) {
        /**
         * Fallback that writePlayer sends when the summary is null.
         */
        public static final PlayerSummary EMPTY = new PlayerSummary("", 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0);
    }

    public record NavTile(String view, String title, String subtitle, String metric, int accent, boolean enabled) {
    }

    /**
     * sprite is an ItemStack and may be empty. The other seventeen components are plain strings
     * and numbers.
     */
    public record BossData(String uuid, String bossId, String name, String species, int level, long hp, long maxHp,
                           String world, int x, int y, int z, long secondsLeft, String shield, long damage,
                           long support, ItemStack sprite, boolean teleportable) {
    }

    public record LeaderboardEntry(String group, int rank, String name, long value, String subtitle, boolean party) {
    }

    public record ShopItemData(String id, String name, String category, String lore, long price, int playerLimit,
                               int playerCount, int globalLimit, int globalCount, boolean canBuy, boolean bestSeller,
                               ItemStack icon) {
    }

    /**
     * All five counters are ints and travel as VarInts.
     */
    public record MasteryData(int unspent, int total, int offensive, int defensive, int utility) {
        public static final MasteryData EMPTY = new MasteryData(0, 0, 0, 0, 0);
    }

    public record BountyData(String id, String description, long current, long required, int reward, boolean completed) {
    }

    public record BestiaryData(String bossId, String name, int kills, long maxDamage, long totalDamage) {
    }

    /**
     * members is the only nested list here and is encoded last.
     */
    public record PartyData(boolean inParty, String name, String leader, boolean leaderView, long xp, String rank,
                            List<PartyMemberData> members) {
        public static final PartyData EMPTY = new PartyData(false, "", "", false, 0, "", List.of());
    }

    public record PartyMemberData(String uuid, String name, boolean leader, boolean online, long damage) {
    }

    /**
     * effects is encoded after the four multipliers.
     */
    public record InvaderData(int heat, double sellMultiplier, double xpMultiplier, double shinyMultiplier,
                              double shopMultiplier, List<EffectData> effects) {
        /**
         * Multipliers of 1 leave scaled values unchanged, unlike zeros, which would wipe them out.
         */
        public static final InvaderData EMPTY = new InvaderData(0, 1, 1, 1, 1, List.of());
    }

    public record EffectData(String type, String name, String description, long secondsLeft) {
    }

    public record OnlinePlayerData(String uuid, String name) {
    }
}
