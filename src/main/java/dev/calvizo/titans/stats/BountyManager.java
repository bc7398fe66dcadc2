/*
 * Runs a daily set of bounties, tracks each player's progress toward them, and grants mastery
 * points when one is completed, persisting everything as JSON. load, both process methods and the
 * login handler call checkDateAndRotate. It compares the stored date with today's local date and,
 * on a change, rebuilds the fixed bounty list and wipes all progress. processDamage and
 * processKill advance DAMAGE and KILL bounties for the player or, with shared bounties on, for
 * every member of the player's party, and completion calls MasteryManager.addPoints. On login,
 * players with unfinished bounties get a delayed reminder message.
 */
package dev.calvizo.titans.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "titans")
public final class BountyManager {

    private static final String FILE = "config/titans/bounty_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced by load; its progress map is also cleared on every rotation.
     */
    private static BountyData data = new BountyData();

    private BountyManager() {}

    public static class BountyData {
        /**
         * Compared by string equality with today's ISO date, so an empty value always triggers
         * rotation on the next check.
         */
        public String dateGenerated = ""; // "YYYY-MM-DD"
        public List<Bounty> dailyBounties = new ArrayList<>();
        // PlayerId -> BountyId -> Progress
        public Map<UUID, Map<String, BountyProgress>> playerProgress = new ConcurrentHashMap<>();
    }

    public static class Bounty {
        public String id;
        public String description;
        public String type; // "DAMAGE", "KILL"
        public String targetId; // titan ID or "ALL"
        public long requiredAmount;
        public int rewardMasteryPoints;
    }

    public static class BountyProgress {
        public long currentAmount = 0;
        public boolean completed = false;
    }

    public static void load() {
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    BountyData loaded = GSON.fromJson(r, BountyData.class);
                    if (loaded != null) {
                        data = loaded;
                    }
                }
            } else {
                // With no file, dateGenerated stays empty, so the checkDateAndRotate call below
                // regenerates the list, stamps the date and saves once more.
                Files.createDirectories(path.getParent());
                generateDailies();
                save();
            }
            // Runs after both branches, so a file saved on an earlier day is rotated as soon as it
            // is loaded.
            checkDateAndRotate();
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load bounty data", e);
        }
    }

    public static synchronized void save() {
        try {
            Files.writeString(Path.of(FILE), GSON.toJson(data),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save bounty data", e);
        }
    }

    private static void checkDateAndRotate() {
        // LocalDate.now uses the system default time zone, so rotation happens at local midnight
        // on the server machine.
        String today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        if (!data.dateGenerated.equals(today)) {
            generateDailies();
            data.dateGenerated = today;
            save();
        }
    }

    private static void generateDailies() {
        // Clearing progress resets every player's daily state, including completed flags, so
        // rewards can be earned again the next day.
        data.dailyBounties.clear();
        data.playerProgress.clear();

        Bounty b1 = new Bounty();
        b1.id = "daily_1";
        b1.description = "Deal 100,000 damage to any Titan";
        b1.type = "DAMAGE";
        b1.targetId = "ALL";
        b1.requiredAmount = 100_000;
        b1.rewardMasteryPoints = 2;
        data.dailyBounties.add(b1);

        Bounty b2 = new Bounty();
        b2.id = "daily_2";
        b2.description = "Defeat 2 Titans";
        b2.type = "KILL";
        b2.targetId = "ALL";
        b2.requiredAmount = 2;
        b2.rewardMasteryPoints = 3;
        data.dailyBounties.add(b2);
    }

    public static void processDamage(UUID playerId, String bossId, long damage) {
        if (!dev.calvizo.titans.config.FeatureConfig.bounties) return;
        checkDateAndRotate();
        // Targets start as just the acting player. With shared bounties on and a party found, the
        // party's member list replaces it, so the acting player is credited only if getMembers
        // includes them.
        List<UUID> targets = new ArrayList<>();
        targets.add(playerId);

        if (dev.calvizo.titans.config.FeatureConfig.qolSharedBounties) {
            dev.calvizo.titans.party.Party party = dev.calvizo.titans.party.PartyManager.getParty(playerId);
            if (party != null) {
                targets.clear();
                targets.addAll(party.getMembers());
            }
        }

        for (UUID targetId : targets) {
            Map<String, BountyProgress> prog = data.playerProgress.computeIfAbsent(targetId, k -> new ConcurrentHashMap<>());
            for (Bounty b : data.dailyBounties) {
                // A bounty matches when its type is DAMAGE and it targets every boss or exactly
                // this boss id.
                if (b.type.equals("DAMAGE") && (b.targetId.equals("ALL") || b.targetId.equals(bossId))) {
                    BountyProgress bp = prog.computeIfAbsent(b.id, k -> new BountyProgress());
                    if (!bp.completed) {
                        // Each target receives the full damage amount, not a share: a 30,000 hit
                        // in a three-member party adds 30,000 to each member's progress.
                        bp.currentAmount += damage;
                        // The completed flag stops further progress, so the reward is granted
                        // once: with 100,000 required, progress of 95,000 plus a 10,000 hit
                        // reaches 105,000 and completes.
                        if (bp.currentAmount >= b.requiredAmount) {
                            bp.completed = true;
                            MasteryManager.addPoints(targetId, b.rewardMasteryPoints);
                            Titans.LOGGER.info("[Titans] Player {} completed bounty {}", targetId, b.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * credited collects everyone already credited for this boss, so a shared party kill counts
     * once per player, not once per damaging member.
     */
    public static void processKill(UUID playerId, String bossId, java.util.Set<UUID> credited) {
        if (!dev.calvizo.titans.config.FeatureConfig.bounties) return;
        checkDateAndRotate();
        List<UUID> targets = new ArrayList<>();
        targets.add(playerId);

        if (dev.calvizo.titans.config.FeatureConfig.qolSharedBounties) {
            dev.calvizo.titans.party.Party party = dev.calvizo.titans.party.PartyManager.getParty(playerId);
            if (party != null) {
                targets.clear();
                targets.addAll(party.getMembers());
            }

        }

        for (UUID targetId : targets) {
            // Set.add returns false for an id already present, so a member reached through several
            // damagers of the same boss is skipped after the first.
            if (!credited.add(targetId)) continue;
            Map<String, BountyProgress> prog = data.playerProgress.computeIfAbsent(targetId, k -> new ConcurrentHashMap<>());
            for (Bounty b : data.dailyBounties) {
                if (b.type.equals("KILL") && (b.targetId.equals("ALL") || b.targetId.equals(bossId))) {
                    BountyProgress bp = prog.computeIfAbsent(b.id, k -> new BountyProgress());
                    if (!bp.completed) {
                        // Each credited kill adds one, so the KILL bounty requiring 2 completes on
                        // the second kill.
                        bp.currentAmount += 1;
                        if (bp.currentAmount >= b.requiredAmount) {
                            bp.completed = true;
                            MasteryManager.addPoints(targetId, b.rewardMasteryPoints);
                            Titans.LOGGER.info("[Titans] Player {} completed bounty {}", targetId, b.id);
                        }
                    }
                }
            }
        }
    }

    public static List<Bounty> getDailies() {
        return data.dailyBounties;
    }

    public static Map<String, BountyProgress> getProgress(UUID playerId) {
        // Unlike BestiaryManager's lookup, this stores an empty map for a player with no progress.
        return data.playerProgress.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
    }

    @SubscribeEvent
    public static void onPlayerJoin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!dev.calvizo.titans.config.FeatureConfig.bounties || !dev.calvizo.titans.config.FeatureConfig.qolBountyReminders) return;
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            checkDateAndRotate();
            Map<String, BountyProgress> prog = getProgress(sp.getUUID());
            int incomplete = 0;
            // A bounty with no progress entry counts as incomplete, so a player who has not fought
            // today sees both counted.
            for (Bounty b : data.dailyBounties) {
                BountyProgress bp = prog.get(b.id);
                if (bp == null || !bp.completed) {
                    incomplete++;
                }
            }
            
            if (incomplete > 0) {
                // Copied into a local that is never reassigned, since incomplete changes in the
                // loop and so cannot be captured by the anonymous task.
                int count = incomplete;
                // A daemon timer, cancelled once it has run, so reminders leave no thread behind.
                java.util.Timer timer = new java.util.Timer(true);
                // Delay the reminder a few seconds after login, then run it on the server thread
                timer.schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // Any exception from handing the message to the server is swallowed, so
                        // timer.cancel below is always reached.
                        try {
                            sp.server.execute(() -> {
                                // Lang.component receives a fallback text and a count placeholder,
                                // filled here with the number of incomplete bounties.
                                sp.sendSystemMessage(dev.calvizo.titans.config.Lang.component("bounties.reminder", "&6&l[Titans] &eYou have &c{count} &eincomplete Daily Bounties! Use &b/titans bounties&e to view them.", Map.of("count", String.valueOf(count))));
                            });
                        } catch (Exception e) {}
                        timer.cancel();
                    }
                }, 3000L);
            }
        }
    }
}
