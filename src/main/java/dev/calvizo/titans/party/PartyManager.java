package dev.calvizo.titans.party;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds the live parties, keyed by leader UUID, and the pending invites. Party objects are built
 * from PartyStorage at server start; every membership change writes the party's snapshot back
 * through Party.markDirty, and a disband removes the snapshot.
 */
public final class PartyManager {

    private static final Map<UUID, Party> PARTIES = new ConcurrentHashMap<>();
    /** Invited player -> (party leader -> expiry server tick). Invites are not saved. */
    private static final Map<UUID, Map<UUID, Long>> INVITES = new ConcurrentHashMap<>();
    /** 60 s in server ticks (20 a second); an invite's expiry is a server tick count. */
    private static final long INVITE_TTL_TICKS = 60 * 20;
    private static final int MAX_NAME_LENGTH = 32;

    private PartyManager() {}

    /**
     * Rebuilds the live parties from the stored snapshots: leader, name, members, total damage and
     * the boss-fight lock. Records without a leader are skipped.
     */
    public static void loadFromStorage() {
        PARTIES.clear();
        for (PartyStorage.PartyData d : PartyStorage.getAll().values()) {
            if (d == null || d.leader == null) continue;
            Party party = new Party(d.leader, d.name);
            if (d.members != null) d.members.forEach(party::addMember);
            party.setTotalDamage(d.totalDamage);
            party.setLockedInBossFight(d.lockedInBossFight);
            PARTIES.put(d.leader, party);
        }
        Titans.LOGGER.info("[Titans] Loaded {} parties from storage", PARTIES.size());
    }

    /** The party this player leads or belongs to (the leader is a member too), or null. */
    public static Party getParty(UUID playerId) {
        if (playerId == null) return null;
        Party led = PARTIES.get(playerId);
        if (led != null) return led;
        for (Party party : PARTIES.values()) {
            if (party.getMembers().contains(playerId)) return party;
        }
        return null;
    }

    public static boolean isInParty(UUID playerId) {
        return getParty(playerId) != null;
    }

    /** A read-only live view keyed by leader UUID. */
    public static Map<UUID, Party> getAllParties() {
        return Collections.unmodifiableMap(PARTIES);
    }

    /**
     * A name is allowed when, trimmed, it is 1 to 32 characters long and no party already uses it
     * (ignoring case), since the admin commands find parties by name.
     */
    public static boolean isNameAllowed(String name) {
        if (name == null || name.isBlank()) return false;
        String trimmed = name.trim();
        if (trimmed.length() > MAX_NAME_LENGTH) return false;
        return PARTIES.values().stream().noneMatch(p -> p.getName().equalsIgnoreCase(trimmed));
    }

    public static void createParty(ServerPlayer leader, String name) {
        if (isInParty(leader.getUUID())) {
            leader.sendSystemMessage(Lang.component("party.already_in_party_leave", "&cYou are already in a party. Leave first with &e/party leave"));
            return;
        }
        if (!isNameAllowed(name)) {
            leader.sendSystemMessage(Lang.component("party.name_not_allowed", "&cThat party name is not allowed or already taken."));
            return;
        }
        Party party = new Party(leader.getUUID(), name.trim());
        PARTIES.put(leader.getUUID(), party);
        party.markDirty();
        leader.sendSystemMessage(Lang.component("party.created", "&aCreated party: &e{party}", Map.of("party", party.getName())));
    }

    /**
     * Any member may invite for their party; the invite names the party's leader, whom the target
     * joins with /party join. The leader's name falls back to the inviter's when the leader is
     * offline. An invite lasts 60 s and a newer one from the same party replaces it.
     */
    public static void sendInvite(ServerPlayer from, ServerPlayer to) {
        if (!FeatureConfig.partyInvites) {
            from.sendSystemMessage(Lang.component("party.invites_disabled", "&cParty invites are currently disabled."));
            return;
        }
        Party party = getParty(from.getUUID());
        if (party == null) {
            from.sendSystemMessage(Lang.component("party.no_party_to_invite", "&cYou don't have a party to invite people to."));
            return;
        }
        if (isInParty(to.getUUID())) {
            from.sendSystemMessage(Lang.component("party.target_in_party", "&cThat player is already in another party."));
            return;
        }
        if (isFull(from, party)) return;

        INVITES.computeIfAbsent(to.getUUID(), id -> new ConcurrentHashMap<>())
                .put(party.getLeader(), from.server.getTickCount() + INVITE_TTL_TICKS);
        from.sendSystemMessage(Lang.component("party.invite_sent", "&aInvite sent to {player}", Map.of("player", to.getGameProfile().getName())));

        ServerPlayer leader = from.server.getPlayerList().getPlayer(party.getLeader());
        String leaderName = (leader != null ? leader : from).getGameProfile().getName();
        Map<String, String> vars = Map.of("leader", leaderName);
        if (FeatureConfig.qolClickableInvites) {
            Component button = Lang.component("party.invite_click_button", "&b[Click here to join]").copy()
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party join " + leaderName))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Lang.component("party.invite_click_hover", "&7Click to join!"))));
            to.sendSystemMessage(Lang.component("party.invite_click_prefix", "&e{leader} invited you to join their party. ", vars).copy()
                    .append(button)
                    .append(Lang.component("party.invite_click_suffix", "&e (Expires in 60s)")));
        } else {
            to.sendSystemMessage(Lang.component("party.invite_plain", "&e{leader} invited you to join their party. Use &b/party join {leader}&e within 60s.", vars));
        }
    }

    /** Joins the party led by {@code leaderId}; needs a live invite from that party and a free place. */
    public static void joinParty(ServerPlayer player, UUID leaderId) {
        UUID id = player.getUUID();
        if (isInParty(id)) {
            player.sendSystemMessage(Lang.component("party.already_in_party", "&cYou are already in a party!"));
            return;
        }
        Party party = PARTIES.get(leaderId);
        if (party == null) {
            player.sendSystemMessage(Lang.component("party.no_longer_exists", "&cThat party no longer exists."));
            return;
        }
        Map<UUID, Long> invites = INVITES.get(id);
        Long expiresAt = invites != null ? invites.get(leaderId) : null;
        if (expiresAt == null) {
            player.sendSystemMessage(Lang.component("party.no_invite", "&cYou don't have an invite from that leader."));
            return;
        }
        if (player.server.getTickCount() > expiresAt) {
            invites.remove(leaderId);
            player.sendSystemMessage(Lang.component("party.invite_expired", "&cYour invite has expired."));
            return;
        }
        if (isFull(player, party)) return;

        invites.remove(leaderId);
        party.addMember(id);
        party.markDirty();
        broadcastToParty(player.server, party, Lang.component("party.member_joined", "&a{player} joined the party!",
                Map.of("player", player.getGameProfile().getName())));
    }

    /**
     * A leader leaving disbands the party. A member leaving is told along with the rest of the
     * party, then removed.
     */
    public static void leaveParty(ServerPlayer player) {
        UUID id = player.getUUID();
        Party party = getParty(id);
        if (party == null) {
            player.sendSystemMessage(Lang.component("party.not_in_party", "&cYou are not in a party."));
            return;
        }
        if (party.getLeader().equals(id)) {
            player.sendSystemMessage(Lang.component("party.disbanded_self", "&cYou disbanded your party."));
            disband(party.getLeader(), id);
            return;
        }
        broadcastToParty(player.server, party, Lang.component("party.member_left", "&c{player} left the party.",
                Map.of("player", player.getGameProfile().getName())));
        party.removeMember(id);
        party.markDirty();
    }

    /** Drops the party from memory and storage; its online members are told. */
    public static void disbandParty(UUID leader) {
        disband(leader, null);
    }

    private static void disband(UUID leader, UUID skip) {
        Party party = leader != null ? PARTIES.remove(leader) : null;
        if (party == null) return;
        PartyStorage.remove(leader);
        PartyStorage.maybeAutosave();
        MinecraftServer server = Titans.server();
        if (server == null) return;
        Component msg = Lang.component("party.disbanded", "&cYour party has been disbanded.");
        for (UUID member : party.getMembers()) {
            ServerPlayer p = member.equals(skip) ? null : server.getPlayerList().getPlayer(member);
            if (p != null) p.sendSystemMessage(msg);
        }
    }

    /** Sends to each online member; a null party or server sends nothing. */
    public static void broadcastToParty(MinecraftServer server, Party party, Component message) {
        if (server == null || party == null) return;
        for (UUID member : party.getMembers()) {
            ServerPlayer p = server.getPlayerList().getPlayer(member);
            if (p != null) p.sendSystemMessage(message);
        }
    }

    /** True (and {@code who} is told) when the party has reached PartyConfig's member limit. */
    private static boolean isFull(ServerPlayer who, Party party) {
        int max = PartyConfig.getMaxPartyMembers();
        if (party.getMembers().size() < max) return false;
        who.sendSystemMessage(Lang.component("party.full", "&cThat party is full ({max} members).", Map.of("max", String.valueOf(max))));
        return true;
    }
}
