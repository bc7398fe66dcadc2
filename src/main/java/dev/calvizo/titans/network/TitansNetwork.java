/*
 * Serves the Titans menu to clients over a "titans" network channel and acts on the menu actions
 * they send back. A client that sends a hello carrying the matching protocol number has its player
 * UUID stored in a shared set. For those players, openCustomMenu builds one full snapshot of
 * bosses, leaderboards, shop, mastery, bounties, bestiary, party, invader effects and online
 * players, and sends it with the view to show first. Incoming actions run on the server thread,
 * change state through the managers, and then most of them send a fresh snapshot. Players who
 * never said hello get chest menus or commands instead, through openOrFallback or the "fallback"
 * action.
 */
package dev.calvizo.titans.network;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.config.EconConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.config.ShopConfig;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.invader.InvaderConfig;
import dev.calvizo.titans.invader.InvaderLeaderboardService;
import dev.calvizo.titans.invader.PanicManager;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.party.PartyOverviewMenu;
import dev.calvizo.titans.scheduler.BossScheduler;
import dev.calvizo.titans.shop.ShopCommandExecutor;
import dev.calvizo.titans.shop.ShopManager;
import dev.calvizo.titans.stats.BestiaryManager;
import dev.calvizo.titans.stats.BountyManager;
import dev.calvizo.titans.stats.MasteryManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.ui.DamageLogMenu;
import dev.calvizo.titans.ui.InvaderStatusMenu;
import dev.calvizo.titans.ui.ShopMenu;
import dev.calvizo.titans.ui.leaderboard.MostDamageMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TitansNetwork {
    /**
     * This one number is both the channel version string and the value a client's hello must
     * carry, so changing it changes both checks together.
     */
    public static final int PROTOCOL = 1;
    /**
     * UUIDs of players whose client passed the hello check. It is a concurrent key set, and
     * entries leave only through forget or clearClients.
     */
    private static final Set<UUID> CUSTOM_UI_CLIENTS = ConcurrentHashMap.newKeySet();

    private TitansNetwork() {}

    /**
     * The channel is registered as version "1" and optional. The client-bound open payload gets an
     * empty handler because this side only sends it, but it still has to be registered so its
     * codec is known.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("titans").versioned(Integer.toString(PROTOCOL)).optional();
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC, TitansNetwork::handleHello);
        registrar.playToServer(MenuActionPayload.TYPE, MenuActionPayload.STREAM_CODEC, TitansNetwork::handleAction);
        registrar.playToClient(OpenTitansMenuPayload.TYPE, OpenTitansMenuPayload.STREAM_CODEC, (payload, context) -> {
            // No handling here for this client-bound payload.
        });
    }

    /**
     * A null player counts as having no custom UI, so callers need no null check of their own.
     */
    public static boolean hasCustomUi(ServerPlayer player) {
        return player != null && CUSTOM_UI_CLIENTS.contains(player.getUUID());
    }

    /**
     * Returns false and sends nothing when the player has no custom UI, which lets callers pick
     * another path. Each call rebuilds the whole snapshot, not just the requested view, and an
     * unknown view opens the dashboard.
     */
    public static boolean openCustomMenu(ServerPlayer player, String view) {
        if (!hasCustomUi(player)) return false;
        PacketDistributor.sendToPlayer(player, buildPayload(player, normalizeView(view)));
        return true;
    }

    /**
     * The fallback runs only when the custom menu was not sent. If the fallback is null, nothing
     * opens at all.
     */
    public static void openOrFallback(ServerPlayer player, String view, Runnable fallback) {
        if (!openCustomMenu(player, view) && fallback != null) fallback.run();
    }

    /**
     * Drops the player from the custom-UI set, so later opens take the fallback path until the
     * client says hello again.
     */
    public static void forget(ServerPlayer player) {
        if (player != null) CUSTOM_UI_CLIENTS.remove(player.getUUID());
    }

    public static void clearClients() {
        CUSTOM_UI_CLIENTS.clear();
    }

    /**
     * The check is deferred to the server thread with enqueueWork. A hello with a different
     * protocol number is ignored without any reply, so that player simply stays on the fallback
     * menus.
     */
    private static void handleHello(ClientHelloPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (payload.protocol() != PROTOCOL) return;
            if (context.player() instanceof ServerPlayer player) {
                CUSTOM_UI_CLIENTS.add(player.getUUID());
                Titans.LOGGER.debug("[Titans] Enabled custom client UI for {}", player.getGameProfile().getName());
            }
        });
    }

    /**
     * Null action, target and data fields become empty strings, and the action is lowercased, so
     * "Shop_Buy" and "shop_buy" behave the same. Almost every branch that changes state then
     * resends the snapshot for the affected view, so the client sees new balances and counts. The
     * teleport and join branches send no snapshot.
     */
    private static void handleAction(MenuActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            String action = safe(payload.action()).toLowerCase(Locale.ROOT);
            String target = safe(payload.target());
            String data = safe(payload.data());

            switch (action) {
                // Open and refresh are the same operation, because every open builds the snapshot
                // again from live state.
                case "open", "refresh" -> openCustomMenu(player, normalizeView(target));
                case "teleport" -> teleportToBoss(player, target);
                case "join" -> runPlayerCommand(player, "titans join");
                case "shop_buy" -> {
                    // The shop is resent whether or not the purchase worked, because a failure
                    // still leaves the client with a stale stock or balance to correct.
                    purchaseShopItem(player, target, null, false);
                    openCustomMenu(player, "shop");
                }
                case "shop_gift" -> {
                    // For gifts, the data field carries the recipient's UUID. A blank or malformed
                    // value parses to null, and purchaseShopItem reports that as "no recipient
                    // selected".
                    purchaseShopItem(player, target, parseUuid(data), true);
                    openCustomMenu(player, "shop");
                }
                case "mastery" -> {
                    // Spends exactly one point on the mastery named by the target string, and
                    // picks the chat message from the boolean the manager returns.
                    if (MasteryManager.spendPoints(player.getUUID(), target, 1)) {
                        player.sendSystemMessage(ColorTranslator.translateToComponent("&aUpgraded " + target + " mastery."));
                    } else {
                        player.sendSystemMessage(ColorTranslator.translateToComponent("&cNot enough mastery points."));
                    }
                    openCustomMenu(player, "mastery");
                }
                case "party_create" -> {
                    // A blank name falls back to the player's name plus "'s Party", for example
                    // "Alex's Party".
                    String name = data.isBlank() ? player.getGameProfile().getName() + "'s Party" : data;
                    PartyManager.createParty(player, name);
                    openCustomMenu(player, "party");
                }
                case "party_invite" -> {
                    // The invite is sent only when the target string resolves to an online player.
                    // In every other case the party view is just refreshed.
                    ServerPlayer targetPlayer = player.server.getPlayerList().getPlayer(parseUuid(target));
                    if (targetPlayer != null) PartyManager.sendInvite(player, targetPlayer);
                    openCustomMenu(player, "party");
                }
                case "party_join" -> {
                    UUID leaderId = parseUuid(target);
                    // The target is read as the leader's UUID, and an unparsable value skips the
                    // join.
                    if (leaderId != null) PartyManager.joinParty(player, leaderId);
                    openCustomMenu(player, "party");
                }
                case "party_leave" -> {
                    PartyManager.leaveParty(player);
                    openCustomMenu(player, "party");
                }
                case "party_disband" -> {
                    Party party = PartyManager.getParty(player.getUUID());
                    // Only the party's own leader may disband it. Any other member just gets a
                    // refreshed party view.
                    if (party != null && party.getLeader().equals(player.getUUID())) PartyManager.disbandParty(party.getLeader());
                    openCustomMenu(player, "party");
                }
                // Lets a client ask the server for the chest-menu or command version of a view
                // instead of the custom screen.
                case "fallback" -> openFallback(player, normalizeView(target));
                default -> Titans.LOGGER.debug("[Titans] Ignored unknown client menu action: {}", action);
            }
        });
    }

    /**
     * Maps each known view to a chest menu, or to a Titans command run as the player. The
     * dashboard and any unknown view go back to openCustomMenu, which does nothing for a player
     * outside the custom-UI set.
     */
    private static void openFallback(ServerPlayer player, String view) {
        switch (normalizeView(view)) {
            case "bosses" -> runPlayerCommand(player, "titans activebosses");
            case "damage" -> DamageLogMenu.open(player);
            case "leaderboards" -> MostDamageMenu.open(player);
            case "shop" -> ShopMenu.open(player);
            case "mastery" -> runPlayerCommand(player, "titans mastery");
            case "bounties" -> runPlayerCommand(player, "titans bounties");
            case "bestiary" -> runPlayerCommand(player, "titans bestiary");
            case "invaders" -> InvaderStatusMenu.open(player);
            case "party" -> PartyOverviewMenu.open(player);
            default -> openCustomMenu(player, "dashboard");
        }
    }

    /**
     * Every section is computed on every call, whatever the initial view, so one open queries all
     * of the stats, shop, party and invader services.
     */
    private static OpenTitansMenuPayload buildPayload(ServerPlayer player, String initialView) {
        return new OpenTitansMenuPayload(
                new OpenTitansMenuPayload.UiOptions("titan", true),
                normalizeView(initialView),
                playerSummary(player),
                navTiles(player),
                bossData(player),
                leaderboardData(),
                shopData(player),
                masteryData(player),
                bountyData(player),
                bestiaryData(player),
                partyData(player),
                invaderData(),
                infoLines(player),
                onlinePlayers(player)
        );
    }

    /**
     * Rank names have their section signs changed to '&' codes before sending. With no next rank,
     * the label reads "Mastery" and the XP still needed is 0. Otherwise the gap is never below 0:
     * with 1200 XP and a next rank at 1500, the summary sends 300.
     */
    private static OpenTitansMenuPayload.PlayerSummary playerSummary(ServerPlayer player) {
        PlayerStatsService.Stats stats = PlayerStatsService.get(player.getUUID());
        long xp = PlayerStatsService.getXp(player.getUUID());
        RankConfig.TitanRank rank = RankManager.getCurrentRank(xp);
        RankConfig.TitanRank next = RankManager.getNextRank(xp);
        return new OpenTitansMenuPayload.PlayerSummary(
                player.getGameProfile().getName(),
                PlayerStatsService.getShards(player.getUUID()),
                xp,
                rank == null ? "Unranked" : rank.name.replace('§', '&'),
                next == null ? "Mastery" : next.name.replace('§', '&'),
                next == null ? 0 : Math.max(0, next.xpRequired - xp),
                stats.totalDamage,
                stats.kills,
                stats.bossesFought,
                stats.firstHits,
                stats.topDamageAwards,
                stats.prestige
        );
    }

    /**
     * Ten tiles in a fixed order. Each tile's enabled flag comes from its FeatureConfig toggle,
     * except the dashboard, which is always enabled. Accent colours are ARGB with full alpha, and
     * each metric string is a live value such as the active boss count, shard balance or heat
     * percentage.
     */
    private static List<OpenTitansMenuPayload.NavTile> navTiles(ServerPlayer player) {
        return List.of(
                nav("dashboard", "Command Center", "Everything Titans in one place", "Home", 0xFFFFB74D, true),
                nav("bosses", "Active Titans", "Live HP, shields, damage, support", String.valueOf(BossSpawner.getActiveBosses().size()), 0xFFFF5F6D, FeatureConfig.bossSpawning),
                nav("damage", "Damage Intel", "Current fight DPS and support", "Live", 0xFF4DE2FF, FeatureConfig.damageLogs),
                nav("leaderboards", "Leaderboards", "Damage, kills, fights, XP", "Top 10", 0xFF9CFFAC, FeatureConfig.leaderboards),
                nav("shop", "Shard Shop", "Spend Titan Shards", String.valueOf(PlayerStatsService.getShards(player.getUUID())), 0xFFFFD166, FeatureConfig.shopSystem),
                nav("mastery", "Mastery", "Spend points and grow perks", String.valueOf(MasteryManager.getMastery(player.getUUID()).unspentPoints), 0xFFB779FF, FeatureConfig.mastery),
                nav("bounties", "Bounties", "Daily mastery tasks", String.valueOf(BountyManager.getDailies().size()), 0xFF67FFCA, FeatureConfig.bounties),
                nav("bestiary", "Bestiary", "Your Titan history", String.valueOf(BestiaryManager.getPlayerRecords(player.getUUID()).size()), 0xFFA5FF7A, FeatureConfig.bestiary),
                nav("invaders", "Invaders", "Heat, blessings, punishments", PanicManager.getHeatLevel() + "%", 0xFFFF6B9E, FeatureConfig.invaders),
                nav("party", "Party", "Members and progression", PartyManager.isInParty(player.getUUID()) ? "Active" : "Solo", 0xFF66E3FF, FeatureConfig.partySystem)
        );
    }

    private static OpenTitansMenuPayload.NavTile nav(String view, String title, String subtitle, String metric, int accent, boolean enabled) {
        return new OpenTitansMenuPayload.NavTile(view, title, subtitle, metric, accent, enabled);
    }

    /**
     * Entries with no entity are skipped. Each boss carries this viewer's own damage and support
     * against it.
     */
    private static List<OpenTitansMenuPayload.BossData> bossData(ServerPlayer player) {
        List<OpenTitansMenuPayload.BossData> bosses = new ArrayList<>();
        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (titan == null || titan.entity == null) continue;
            TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
            // A despawn tick of Long.MAX_VALUE means the boss has no timer, and that becomes -1.
            // Otherwise the remaining ticks are floored at 0 and later divided by 20: a despawn
            // tick of 12000 at server tick 11000 gives 1000 ticks, which is 50 seconds.
            long ticksLeft = titan.despawnTick == Long.MAX_VALUE ? -1 : Math.max(0, titan.despawnTick - player.server.getTickCount());
            // A breakable shield shows its type followed by current over maximum HP, for example
            // the type then "40/100". An unbreakable shield shows the type alone, and no shield
            // shows "None".
            String shield = titan.activeShield == null ? "None" : titan.activeShield.type + (titan.activeShield.breakable ? " " + titan.getShieldCurrentHp() + "/" + titan.getShieldMaxHp() : "");
            // A boss whose config cannot be found is sent as teleportable, and the icon is always
            // an empty stack.
            bosses.add(new OpenTitansMenuPayload.BossData(
                    titan.entity.getUUID().toString(),
                    titan.bossId,
                    titan.displayName,
                    titan.speciesName,
                    titan.level,
                    titan.shadowHp,
                    titan.maxShadowHp,
                    titan.entity.level().dimension().location().toString(),
                    (int) titan.entity.getX(),
                    (int) titan.entity.getY(),
                    (int) titan.entity.getZ(),
                    ticksLeft < 0 ? -1 : ticksLeft / 20,
                    shield,
                    DamageService.getDamageForPlayer(titan.entity.getUUID(), player.getUUID()),
                    DamageService.getSupportForPlayer(titan.entity.getUUID(), player.getUUID()),
                    ItemStack.EMPTY,
                    cfg == null || cfg.teleportable
            ));
        }
        // Bosses are sorted by display name, so the list keeps a stable order between refreshes.
        bosses.sort(Comparator.comparing(OpenTitansMenuPayload.BossData::name));
        return bosses;
    }

    /**
     * All the boards go into one flat list, and each row carries a group key such as "damage" or
     * "party_xp" that tells its board apart. Invader rows are numbered in the iteration order of
     * the map getTopDamage returns, so their ranking depends on that map's ordering.
     */
    private static List<OpenTitansMenuPayload.LeaderboardEntry> leaderboardData() {
        List<OpenTitansMenuPayload.LeaderboardEntry> rows = new ArrayList<>();
        addPlayerStatRows(rows, "damage", "Total Damage", s -> s.totalDamage);
        addPlayerStatRows(rows, "kills", "Boss Kills", s -> s.kills);
        addPlayerStatRows(rows, "fights", "Bosses Fought", s -> s.bossesFought);
        addPlayerStatRows(rows, "first_hits", "First Hits", s -> s.firstHits);
        addPlayerStatRows(rows, "xp", "Titan XP", s -> s.titanXp);
        // Party rows read the same titanXp field, but from the party stats map instead of the
        // player map.
        addPartyStatRows(rows, "party_xp", "Party XP", s -> s.titanXp);
        int rank = 1;
        for (Map.Entry<UUID, Long> entry : InvaderLeaderboardService.getTopDamage(10).entrySet()) {
            rows.add(new OpenTitansMenuPayload.LeaderboardEntry("invaders", rank++, InvaderLeaderboardService.getPlayerName(entry.getKey()), entry.getValue(), "Invader damage", false));
        }
        return rows;
    }

    /**
     * Sorts a copy of every player's stats in descending order by the chosen value. Entries at
     * zero or below are skipped without using up a rank, and the loop stops once ten rows are
     * added. For values 50, 0 and 30, the rows become rank 1 with 50 and rank 2 with 30.
     */
    private static void addPlayerStatRows(List<OpenTitansMenuPayload.LeaderboardEntry> rows, String group, String subtitle, StatValue value) {
        List<Map.Entry<UUID, PlayerStatsService.Stats>> sorted = new ArrayList<>(PlayerStatsService.getAllPlayers().entrySet());
        sorted.sort((a, b) -> Long.compare(value.value(b.getValue()), value.value(a.getValue())));
        int rank = 1;
        for (Map.Entry<UUID, PlayerStatsService.Stats> entry : sorted) {
            long v = value.value(entry.getValue());
            if (v <= 0) continue;
            rows.add(new OpenTitansMenuPayload.LeaderboardEntry(group, rank++, entry.getValue().lastKnownName, v, subtitle, false));
            if (rank > 10) break;
        }
    }

    /**
     * Works the same way as the player board over the party stats map, and marks each row as a
     * party row with its final flag set to true.
     */
    private static void addPartyStatRows(List<OpenTitansMenuPayload.LeaderboardEntry> rows, String group, String subtitle, StatValue value) {
        List<Map.Entry<UUID, PlayerStatsService.Stats>> sorted = new ArrayList<>(PlayerStatsService.getAllParties().entrySet());
        sorted.sort((a, b) -> Long.compare(value.value(b.getValue()), value.value(a.getValue())));
        int rank = 1;
        for (Map.Entry<UUID, PlayerStatsService.Stats> entry : sorted) {
            long v = value.value(entry.getValue());
            if (v <= 0) continue;
            rows.add(new OpenTitansMenuPayload.LeaderboardEntry(group, rank++, entry.getValue().lastKnownName, v, subtitle, true));
            if (rank > 10) break;
        }
    }

    /**
     * The best seller is the item with the highest global sale count. Stream.max keeps the first
     * item among equal counts, and the badge is only shown when that count is above 0, so a shop
     * with no sales shows no badge.
     */
    private static List<OpenTitansMenuPayload.ShopItemData> shopData(ServerPlayer player) {
        List<ShopConfig.ShopItem> items = ShopConfig.getItems();
        String bestSellerId = items.stream()
                .max(Comparator.comparingInt(i -> ShopManager.getGlobalCount(i.id)))
                .map(i -> i.id)
                .orElse("");
        List<OpenTitansMenuPayload.ShopItemData> result = new ArrayList<>();
        long balance = PlayerStatsService.getShards(player.getUUID());
        for (ShopConfig.ShopItem item : items) {
            // The base price is scaled by the invader shop multiplier and then truncated: 99 × 1.5
            // = 148.5 becomes 148. purchaseShopItem uses the same formula, so the price shown and
            // the price charged stay equal.
            long price = (long) (item.price * PunishmentManager.getShopPriceMultiplier());
            // An item id that is not in the item registry shows a stone icon instead.
            ItemLike icon = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(item.displayItem)).orElse(Items.STONE);
            ItemStack stack = new ItemStack(icon);
            if (item.enchanted) {
                // Enchanted entries get the glint through the component override, without holding
                // any real enchantment.
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            // A null or blank required rank means the item has no rank gate.
            boolean rankOk = item.requiredRankId == null || item.requiredRankId.isBlank() || RankManager.hasAchievedRank(player.getUUID(), item.requiredRankId);
            // This repeats the buyer-side rank, funds and limit checks only to grey out the
            // button. The real purchase checks everything again in purchaseShopItem.
            boolean canBuy = rankOk && balance >= price && ShopManager.canPurchase(player.getUUID(), item);
            // Lore lines are joined with newlines into one string, and colour codes are stripped
            // just below.
            String lore = item.lore == null ? "" : String.join("\n", item.lore);
            result.add(new OpenTitansMenuPayload.ShopItemData(
                    item.id,
                    stripColor(item.name),
                    item.category == null ? "General" : item.category,
                    stripColor(lore),
                    price,
                    item.playerLimit,
                    ShopManager.getPlayerCount(player.getUUID(), item.id),
                    item.globalLimit,
                    ShopManager.getGlobalCount(item.id),
                    canBuy,
                    item.id != null && item.id.equals(bestSellerId) && ShopManager.getGlobalCount(item.id) > 0,
                    stack
            ));
        }
        return result;
    }

    private static OpenTitansMenuPayload.MasteryData masteryData(ServerPlayer player) {
        MasteryManager.PlayerMastery mastery = MasteryManager.getMastery(player.getUUID());
        return new OpenTitansMenuPayload.MasteryData(
                mastery.unspentPoints,
                mastery.totalPointsEarned,
                mastery.offensivePower,
                mastery.defensivePower,
                mastery.utilityLoot
        );
    }

    /**
     * A bounty with no recorded progress is shown using a fresh BountyProgress object.
     * getOrDefault does not store that object in the player's progress map.
     */
    private static List<OpenTitansMenuPayload.BountyData> bountyData(ServerPlayer player) {
        List<OpenTitansMenuPayload.BountyData> result = new ArrayList<>();
        Map<String, BountyManager.BountyProgress> progress = BountyManager.getProgress(player.getUUID());
        for (BountyManager.Bounty bounty : BountyManager.getDailies()) {
            BountyManager.BountyProgress p = progress.getOrDefault(bounty.id, new BountyManager.BountyProgress());
            result.add(new OpenTitansMenuPayload.BountyData(
                    bounty.id,
                    bounty.description,
                    p.currentAmount,
                    bounty.requiredAmount,
                    bounty.rewardMasteryPoints,
                    p.completed
            ));
        }
        return result;
    }

    /**
     * A boss id with no config is shown by its raw id. Records are sorted by total damage, highest
     * first.
     */
    private static List<OpenTitansMenuPayload.BestiaryData> bestiaryData(ServerPlayer player) {
        List<OpenTitansMenuPayload.BestiaryData> result = new ArrayList<>();
        for (Map.Entry<String, BestiaryManager.BossRecord> entry : BestiaryManager.getPlayerRecords(player.getUUID()).entrySet()) {
            TitanBossConfig cfg = TitanBossManager.getBoss(entry.getKey());
            String name = cfg == null ? entry.getKey() : stripColor(cfg.name);
            BestiaryManager.BossRecord r = entry.getValue();
            result.add(new OpenTitansMenuPayload.BestiaryData(entry.getKey(), name, r.killCount, r.maxDamageDealt, r.totalDamageDealt));
        }
        result.sort((a, b) -> Long.compare(b.totalDamage(), a.totalDamage()));
        return result;
    }

    /**
     * A player with no party gets the shared EMPTY value. Party XP and rank come from the party
     * stats stored under the leader's UUID.
     */
    private static OpenTitansMenuPayload.PartyData partyData(ServerPlayer player) {
        Party party = PartyManager.getParty(player.getUUID());
        if (party == null) return OpenTitansMenuPayload.PartyData.EMPTY;
        PlayerStatsService.Stats partyStats = PlayerStatsService.getParty(party.getLeader());
        RankConfig.TitanRank rank = RankManager.getCurrentRank(partyStats.titanXp);
        List<OpenTitansMenuPayload.PartyMemberData> members = new ArrayList<>();
        for (UUID member : party.getMembers()) {
            ServerPlayer online = player.server.getPlayerList().getPlayer(member);
            // Offline members are named through resolveName, so they still show a stored name or a
            // short UUID.
            String name = online == null ? resolveName(player.server, member) : online.getGameProfile().getName();
            members.add(new OpenTitansMenuPayload.PartyMemberData(
                    member.toString(),
                    name,
                    member.equals(party.getLeader()),
                    online != null,
                    party.getDamageMap().getOrDefault(member, 0L)
            ));
        }
        // Sorting by the leader flag and then reversing it puts the leader first, because false
        // sorts before true. The other members follow in alphabetical order.
        members.sort(Comparator.comparing(OpenTitansMenuPayload.PartyMemberData::leader).reversed().thenComparing(OpenTitansMenuPayload.PartyMemberData::name));
        return new OpenTitansMenuPayload.PartyData(
                true,
                party.getName(),
                resolveName(player.server, party.getLeader()),
                player.getUUID().equals(party.getLeader()),
                partyStats.titanXp,
                rank == null ? "Unranked" : rank.name.replace('§', '&'),
                members
        );
    }

    /**
     * Remaining time is computed from wall-clock milliseconds, not server ticks, and floored at 0:
     * an expiry 90500 ms away shows 90 seconds. A punishment with no types is described as
     * "General Scarcity", and a punishment with several types lists their names separated by
     * commas.
     */
    private static OpenTitansMenuPayload.InvaderData invaderData() {
        List<OpenTitansMenuPayload.EffectData> effects = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (PunishmentManager.ActivePunishment p : PunishmentManager.getActivePunishments()) {
            String desc = p.types == null || p.types.isEmpty() ? "General Scarcity" :
                    p.types.stream().map(InvaderConfig.PunishmentType::getDisplayName).reduce((a, b) -> a + ", " + b).orElse("General Scarcity");
            effects.add(new OpenTitansMenuPayload.EffectData("punishment", p.invaderName, desc, Math.max(0, (p.expiryTimestamp - now) / 1000)));
        }
        for (PunishmentManager.ActiveReward r : PunishmentManager.getActiveRewards()) {
            effects.add(new OpenTitansMenuPayload.EffectData("blessing", r.invaderName, "Global blessing multipliers", Math.max(0, (r.expiryTimestamp - now) / 1000)));
        }
        return new OpenTitansMenuPayload.InvaderData(
                PanicManager.getHeatLevel(),
                PunishmentManager.getSellPriceMultiplier(),
                PunishmentManager.getExpMultiplier(),
                PunishmentManager.getShinySpawnMultiplier(),
                PunishmentManager.getShopPriceMultiplier(),
                effects
        );
    }

    private static List<String> infoLines(ServerPlayer player) {
        List<String> lines = new ArrayList<>();
        // A negative tick count means nothing is scheduled. Otherwise, for example, 3725 ticks is
        // 186 seconds, which shows as "3m 6s".
        long ticks = BossScheduler.ticksUntilNext(player.server);
        if (ticks >= 0) {
            long seconds = ticks / 20;
            lines.add("Next scheduled Titan: " + (seconds / 60) + "m " + (seconds % 60) + "s");
        } else {
            lines.add("Scheduler disabled or no configured next spawn.");
        }
        lines.add("Active Titans: " + BossSpawner.getActiveBosses().size());
        lines.add("Invader Heat: " + PanicManager.getHeatLevel() + "%");
        // Locale.ROOT keeps the decimal point a dot whatever the server's locale is, so the text
        // reads, for example, "1.25x".
        lines.add("Shop Price Multiplier: " + String.format(Locale.ROOT, "%.2fx", PunishmentManager.getShopPriceMultiplier()));
        return lines;
    }

    /**
     * The viewer is left out of this list, which is sorted by name. Self-gifts are also refused
     * separately in purchaseShopItem.
     */
    private static List<OpenTitansMenuPayload.OnlinePlayerData> onlinePlayers(ServerPlayer viewer) {
        List<OpenTitansMenuPayload.OnlinePlayerData> result = new ArrayList<>();
        for (ServerPlayer player : viewer.server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(viewer.getUUID())) continue;
            result.add(new OpenTitansMenuPayload.OnlinePlayerData(player.getUUID().toString(), player.getGameProfile().getName()));
        }
        result.sort(Comparator.comparing(OpenTitansMenuPayload.OnlinePlayerData::name));
        return result;
    }

    /**
     * A malformed id, an unknown boss, a missing entity or a dead boss all end the method without
     * any message. Only a config that forbids teleporting produces a reply. The player keeps their
     * own facing after the teleport.
     */
    private static void teleportToBoss(ServerPlayer player, String bossUuid) {
        UUID id = parseUuid(bossUuid);
        if (id == null) return;
        BossSpawner.TitanBoss target = BossSpawner.getActiveBossByAnyId(id).orElse(null);
        if (target == null || target.entity == null || !target.isAlive()) return;
        TitanBossConfig cfg = BossSpawner.getBossConfig(target.bossId);
        if (cfg != null && !cfg.teleportable) {
            player.sendSystemMessage(Lang.component("boss_commands.teleport_disabled", "&cTeleporting to this Titan is disabled."));
            return;
        }
        player.teleportTo((ServerLevel) target.entity.level(), target.entity.getX(), target.entity.getY(), target.entity.getZ(), player.getYRot(), player.getXRot());
        player.sendSystemMessage(Lang.component("boss_commands.teleported", "&aTeleported to boss {boss}", Map.of("boss", target.displayName)));
    }

    /**
     * The checks run in this order: the item exists, the gift rules, the recipient is online, the
     * buyer's rank, the recipient's purchase limits, and the buyer's shards. Only then are the
     * shards taken, the reward commands run, and the purchase recorded. The rank gate always looks
     * at the buyer, while the limits apply to whoever receives the item.
     */
    private static void purchaseShopItem(ServerPlayer buyer, String itemId, UUID giftTargetId, boolean gifting) {
        ShopConfig.ShopItem item = ShopConfig.getItems().stream().filter(i -> i.id != null && i.id.equals(itemId)).findFirst().orElse(null);
        if (item == null) return;
        if (gifting) {
            if (!EconConfig.giftingEnabled) {
                buyer.sendSystemMessage(Lang.component("shop.gift_disabled", "&cShop gifting is currently disabled."));
                return;
            }
            if (giftTargetId == null) {
                buyer.sendSystemMessage(Lang.component("shop.gift_no_recipient", "&cSelect an online player before gifting this item."));
                return;
            }
            if (giftTargetId.equals(buyer.getUUID())) {
                buyer.sendSystemMessage(Lang.component("shop.gift_self", "&cYou cannot gift shop items to yourself."));
                return;
            }
        }

        // For an ordinary purchase the receiver is the buyer, so this null check can only fail
        // when gifting.
        ServerPlayer receiver = gifting ? buyer.server.getPlayerList().getPlayer(giftTargetId) : buyer;
        if (receiver == null) {
            buyer.sendSystemMessage(Lang.component("shop.gift_target_offline", "&cThat gift recipient is no longer online."));
            return;
        }

        if (item.requiredRankId != null && !item.requiredRankId.isBlank() && !RankManager.hasAchievedRank(buyer.getUUID(), item.requiredRankId)) {
            buyer.sendSystemMessage(Lang.component("shop.required_rank", "&cYou must reach the rank of &e{rank} &cto purchase this!", Map.of("rank", item.requiredRankId)));
            return;
        }

        long finalPrice = (long) (item.price * PunishmentManager.getShopPriceMultiplier());
        // When the purchase is blocked, a sold-out global stock is reported first. Otherwise the
        // message names either the gift recipient's limit or the buyer's own limit.
        if (!ShopManager.canPurchase(receiver.getUUID(), item)) {
            if (item.globalLimit != -1 && ShopManager.getGlobalCount(item.id) >= item.globalLimit) {
                buyer.sendSystemMessage(ColorTranslator.translateToComponent(Lang.get("shop.purchase_failure_limit_global", "&cThis item is currently out of stock globally!")));
            } else if (gifting) {
                buyer.sendSystemMessage(Lang.component("shop.gift_failure_recipient_limit", "&c{player} has reached the purchase limit for this item!", Map.of("player", receiver.getGameProfile().getName())));
            } else {
                buyer.sendSystemMessage(ColorTranslator.translateToComponent(Lang.get("shop.purchase_failure_limit_player", "&cYou have reached your purchase limit for this item!")));
            }
            return;
        }
        // Funds are checked here so the player gets a message. If takeShards still fails
        // afterwards, the method ends without a message.
        if (PlayerStatsService.getShards(buyer.getUUID()) < finalPrice) {
            buyer.sendSystemMessage(ColorTranslator.translateToComponent(Lang.get("shop.purchase_failure_funds", "&cYou do not have enough {name} to buy this!").replace("{name}", EconConfig.shardName)));
            return;
        }
        if (!PlayerStatsService.takeShards(buyer.getUUID(), finalPrice)) return;
        // A failed item command refunds the shards and records no purchase.
        if (!ShopCommandExecutor.run(buyer.getServer(), buyer, receiver, item, finalPrice).success()) {
            PlayerStatsService.addShards(buyer.getUUID(), finalPrice);
            buyer.sendSystemMessage(Lang.component("shop.purchase_failure_commands", "&cFailed to run this shop item's reward commands. Your shards were refunded."));
            return;
        }

        // The purchase is recorded against the receiver only after the commands succeed, so
        // refunded attempts never count toward any limit.
        ShopManager.recordPurchase(receiver.getUUID(), item);
        buyer.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
        if (!gifting) {
            // Here {item} is replaced with the raw item name, colour codes included. The gift
            // messages use the stripped name instead.
            buyer.sendSystemMessage(ColorTranslator.translateToComponent(Lang.get("shop.purchase_success", "&aYou purchased {item}!").replace("{item}", item.name).replace("{price}", String.valueOf(finalPrice)).replace("{name}", EconConfig.shardName)));
        } else {
            buyer.sendSystemMessage(Lang.component("shop.gift_sent", "&aYou gifted &e{item} &ato &f{player}&a!", Map.of("item", stripColor(item.name), "player", receiver.getGameProfile().getName())));
            receiver.sendSystemMessage(Lang.component("shop.gift_received", "&aYou received a gift: &e{item} &afrom &f{player}&a!", Map.of("item", stripColor(item.name), "player", buyer.getGameProfile().getName())));
        }
    }

    /**
     * The command runs with the player's own command source and permissions, exactly as if they
     * had typed it.
     */
    private static void runPlayerCommand(ServerPlayer player, String command) {
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /**
     * Null, blank or malformed input all return null, because UUID.fromString throws on malformed
     * text and that exception is caught, so "abc" gives null.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matching ignores case, so "SHOP" becomes "shop". Anything outside the ten known views,
     * including an empty string, becomes "dashboard".
     */
    private static String normalizeView(String view) {
        String v = safe(view).toLowerCase(Locale.ROOT);
        return switch (v) {
            case "dashboard", "bosses", "damage", "leaderboards", "shop", "mastery", "bounties", "bestiary", "invaders", "party" -> v;
            default -> "dashboard";
        };
    }

    /**
     * Lookup order is the online profile name, then the stored last known name, then the first
     * eight characters of the UUID string.
     */
    private static String resolveName(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        PlayerStatsService.Stats stats = PlayerStatsService.getAllPlayers().get(id);
        if (stats != null && stats.lastKnownName != null && !stats.lastKnownName.isBlank()) return stats.lastKnownName;
        return id.toString().substring(0, 8);
    }

    /**
     * Section signs are turned into '&' first, so both colour-code spellings reach ColorTranslator
     * in the same form. A null input returns an empty string.
     */
    private static String stripColor(String input) {
        if (input == null) return "";
        return ColorTranslator.stripColor(input.replace('§', '&'));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Picks one long stat from a Stats record. Each leaderboard call passes a lambda choosing
     * which field to rank by.
     */
    private interface StatValue {
        long value(PlayerStatsService.Stats stats);
    }
}
