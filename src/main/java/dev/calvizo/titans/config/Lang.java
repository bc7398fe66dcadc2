/*
 * Loads a YAML language file from a config directory, creating it from the embedded default text
 * when absent, backing it up and regenerating it when it fails to parse, and adding keys that the
 * defaults have but the file lacks. The parsed tree lives in static state, which get, format,
 * component and getStringList read through getNode by walking dot-separated paths.
 * resolveAutoMessage records message-like strings under hashed keys in an _auto_messages section
 * and rewrites the whole file. load must run first: until then data and loadedFile are null,
 * lookups fall back to their defaults or an empty list, and auto messages pass through unchanged.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.util.ColorTranslator;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Holds only static members, so the loaded language tree is shared by every caller in the process.
 */
public final class Lang {

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private Lang() {}

    /**
     * Root of the parsed YAML. It stays null until load assigns it and is replaced on each later
     * load call. mergeMissing and resolveAutoMessage change it in place, and saveLoadedData writes
     * it back out.
     */
    private static Map<String, Object> data;
    /**
     * Target file for saveLoadedData. load sets it before doing any file work, so it points at
     * lang.yml even when the rest of loading fails.
     */
    private static Path loadedFile;

    // ===== Language file bootstrap / parsing =====

    public static void load(Path configDir) {
        // Any exception that escapes the inner handling is only logged, and data then keeps
        // whatever value it had before this call, possibly null.
        try {
            Path file = configDir.resolve("lang.yml");
            loadedFile = file;
            Yaml yaml = new Yaml();
            // The defaults are parsed again on every call, so the default maps that mergeMissing
            // grafts into data are never shared between loads.
            Map<String, Object> defaults = yaml.load(DEFAULT_YAML);

            // On first run, this creates the parent directories and writes the defaults, and the
            // new file is then read back like any other.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, DEFAULT_YAML, StandardCharsets.UTF_8);
                Titans.LOGGER.info("[Titans] Generated default lang.yml");
            }

            // Attempt to parse the current lang.yml
            try (InputStream in = Files.newInputStream(file)) {
                // Any exception raised while reading or parsing sends control to the recovery
                // branch below rather than to the outer handler.
                data = yaml.load(in);
            }
            catch (Exception parseError) {
                // lang.yml is broken. Fall back to defaults for this session, back up the broken file,
                // and regenerate a clean default to prevent repeated parse errors.
                data = defaults;
                // The millisecond timestamp gives each broken copy its own name, so backups from
                // repeated failures are kept side by side.
                Path backup = file.resolveSibling("lang.yml.broken." + System.currentTimeMillis());
                try {
                    Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
                    Files.writeString(file, DEFAULT_YAML, StandardCharsets.UTF_8);
                    Titans.LOGGER.error("[Titans] Failed to parse lang.yml. Backed it up to {} and regenerated defaults.", backup, parseError);
                    // Returning here skips the merge step, because data already is the full
                    // default tree.
                    return;
                } catch (Exception recoveryError) {
                    // If the move or the rewrite fails, the broken file stays in place, so the
                    // next load will hit the same parse error; this session still runs on the
                    // defaults.
                    Titans.LOGGER.error("[Titans] Failed to parse lang.yml and could not regenerate it. Using built-in defaults for this session.", parseError);
                    Titans.LOGGER.error("[Titans] lang.yml recovery failure", recoveryError);
                    return;
                }
            }

            // Merge missing keys (backfill)
            if (data == null) {
                data = defaults;
                Files.writeString(file, yaml.dump(data));
            }
            else if (mergeMissing(data, defaults)) {
                Files.writeString(file, yaml.dump(data));
                Titans.LOGGER.info("[Titans] Added missing keys to lang.yml");
            }

        }
        catch (Exception e) {
            Titans.LOGGER.error("Failed to load lang.yml", e);
        }
    }

    // ===== Config-key text resolution =====

    public static String get(String path, String def) {
        // Only a string node is returned, so a missing path, a number, a list or a section map all
        // yield def; for example, get("boss_spawn", "x") returns "x" because that node is a map.
        Object cur = getNode(path);
        return (cur instanceof String s) ? s : def;
    }

    /**
     * Each {key} is replaced literally, in the map's iteration order. For example, {boss_name=Rex}
     * turns "A Legendary {boss_name} has spawned!" into "A Legendary Rex has spawned!". Values
     * must be non-null, because String.replace throws on a null replacement.
     */
    public static String format(String path, String def, Map<String, String> placeholders) {
        String out = get(path, def);
        if (placeholders != null) {
            for (var e : placeholders.entrySet()) {
                out = out.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return out;
    }

    /**
     * The looked-up text, or def, is handed to ColorTranslator to build a chat Component.
     */
    public static Component component(String path, String def) {
        return ColorTranslator.translateConfiguredToComponent(get(path, def));
    }

    /**
     * Placeholders are substituted before translation, so placeholder values are translated along
     * with the template text.
     */
    public static Component component(String path, String def, Map<String, String> placeholders) {
        return ColorTranslator.translateConfiguredToComponent(format(path, def, placeholders));
    }

    // ===== Message auto-backfill helpers =====

    /** Returns the configured text for message-like input, registering it under a hashed key when missing. */
    public static synchronized String resolveAutoMessage(String text) {
        // Until load has set both fields, and for null or blank input, the text passes through
        // unchanged and nothing is recorded.
        if (data == null || loadedFile == null || text == null || text.isBlank()) {
            return text;
        }
        // Short or code-like strings are filtered out by looksLikeMessage so they do not fill the
        // auto section with keys.
        if (!looksLikeMessage(text)) {
            return text;
        }

        Map<String, Object> auto = getOrCreateAutoMessages();
        // The key is "m_" plus 16 hex characters taken from the text, so the same text always maps
        // to the same entry, as long as SHA-1 is available.
        String key = "m_" + shortHash(text);
        // A stored string wins over the incoming text, so an edited entry in lang.yml replaces
        // that message from then on. A non-string value at the key falls through and is
        // overwritten below.
        Object configured = auto.get(key);
        if (configured instanceof String s) {
            return s;
        }

        // On first sighting, the text maps to itself and the whole tree is saved at once. Because
        // the method is synchronized, concurrent callers cannot interleave the put and the file
        // write.
        auto.put(key, text);
        saveLoadedData();
        return text;
    }

    // ===== Config lookup helpers =====

    public static List<String> getStringList(String path) {
        // A single string becomes a one-element list, while lists and section maps are reduced to
        // their string members in order, and non-string entries are dropped. For example,
        // getStringList("timer") returns the three timer lines.
        Object cur = getNode(path);
        if (cur instanceof String s) {
            // List.of gives an immutable list, while the list and map branches return mutable
            // ArrayLists.
            return List.of(s);
        }
        if (cur instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object value : list) {
                if (value instanceof String s) {
                    result.add(s);
                }
            }
            return result;
        }
        // For a map node, only the values are kept; with SnakeYAML's default LinkedHashMap they
        // come out in file order.
        if (cur instanceof Map<?, ?> map) {
            List<String> result = new ArrayList<>();
            for (Object value : map.values()) {
                if (value instanceof String s) {
                    result.add(s);
                }
            }
            return result;
        }
        // A missing path or a scalar that is not a string yields an immutable empty list.
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Object getNode(String path) {
        if (data == null || path == null || path.isBlank()) {
            return null;
        }
        // Splitting on literal dots means a key that itself contains a dot can never be reached,
        // and "a..b" looks up an empty-string key.
        String[] parts = path.split("\\.");
        Object cur = data;
        for (String p : parts) {
            // Every segment needs a map to descend into, so "prefix.x" returns null because prefix
            // is a string.
            if (!(cur instanceof Map<?, ?> map)) {
                return null;
            }
            // Lookup uses string keys, so YAML keys that load as non-strings, such as unquoted
            // numbers or booleans, do not match.
            cur = ((Map<String, Object>) map).get(p);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private static boolean mergeMissing(Map<String, Object> target, Map<String, Object> defaults) {
        boolean changed = false;
        for (var entry : defaults.entrySet()) {
            Object current = target.get(entry.getKey());
            Object defaultValue = entry.getValue();
            // A key that is present with an explicit null value counts as missing and is filled
            // with the default.
            if (current == null) {
                target.put(entry.getKey(), defaultValue);
                changed = true;
                continue;
            }
            // Recursion happens only when both sides are maps; if the file has a scalar where the
            // default has a section, or the other way round, the file's value is kept untouched.
            if (current instanceof Map<?, ?> currentMap && defaultValue instanceof Map<?, ?> defaultMap) {
                // The |= keeps changed true once any nested level has added a key.
                changed |= mergeMissing((Map<String, Object>) currentMap, (Map<String, Object>) defaultMap);
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getOrCreateAutoMessages() {
        // The default YAML declares _auto_messages as an empty map, so this lookup normally finds
        // it. If the key is absent or is not a map, a new LinkedHashMap replaces it.
        Object existing = data.get("_auto_messages");
        if (existing instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        Map<String, Object> auto = new LinkedHashMap<>();
        data.put("_auto_messages", auto);
        return auto;
    }

    /**
     * Heuristic filter. The text needs at least three characters and one ASCII letter, plus a
     * space or a leading &, # or [. For example, "Hello world" and "&aHi" pass, "abc" fails for
     * lacking a space or prefix, and "123 456" fails for lacking a letter.
     */
    private static boolean looksLikeMessage(String text) {
        if (text.length() < 3) {
            return false;
        }
        if (!text.matches(".*[A-Za-z].*")) {
            return false;
        }
        return text.contains(" ") || text.startsWith("&") || text.startsWith("#") || text.startsWith("[");
    }

    /**
     * Keeps the first 8 of SHA-1's 20 bytes. Each byte is formatted as two lowercase hex digits,
     * negative bytes included, giving 16 characters.
     */
    private static String shortHash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < Math.min(8, bytes.length); i++) {
                out.append(String.format("%02x", bytes[i]));
            }
            return out.toString();
        } catch (Exception e) {
            // The fallback uses String.hashCode in hex, a shorter key with a different format, so
            // the same text gets a different key than the SHA-1 path would give it.
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Dumps the entire tree to loadedFile with a fresh Yaml instance. On failure the new entry
     * stays in memory only, so later calls for that text return it without another save attempt.
     */
    private static void saveLoadedData() {
        try {
            Files.writeString(loadedFile, new Yaml().dump(data));
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to save auto message keys to lang.yml", e);
        }
    }

    /**
     * Embedded default content, used to create lang.yml, to supply defaults for the merge and as
     * the fallback when parsing fails. The \\n in the tooltips becomes a YAML \n escape, so those
     * strings hold real line breaks after parsing. The closing delimiter sits at column zero, so
     * no indentation is stripped.
     */
    private static final String DEFAULT_YAML = """
prefix: "&#FF0000:#FFA500:b[ Titans ]"
boss_spawn:
  line1: "&#FF0000:#FFFF00:b⚡ TITAN ALERT ⚡"
  line2: "&#FFD700:#FF8C00:bA Legendary {boss_name} has spawned!"
  line3: "&7Location: &#00FFFF:#1E90FF:b {world} &7(&a{x}&7, &a{y}&7, &a{z}&7)"
  line4: "&7Level: &#32CD32:#ADFF2F:b{level} &7| Type: &#FF69B4:#8A2BE2:b{type}"
  line5: "&#FF0000:#FF4500:b Extremely Dangerous - Recommended Party: {recommended_party}+ Players "
  spacer: "&8&m                                                    "
  warp: "&#FFA500:#FF4500:bClick here to teleport: &#00CED1:#1E90FF:b[WARP TO BOSS]"
  time: "&7Time Remaining: &#FF0000:#FF6347:b{time}"
shield:
  activated_breakable: "&b* &f{boss_name} &bis protected by a &l{shield_type}&r&b shield! &7[{current_hp}/{max_hp}]"
  activated_multiplier: "&b* &f{boss_name} &bis protected by a &l{shield_type}&r&b shield! &7(x{damage_percent}% damage)"
  progress: "&b{shield_type} shield &7is at &b{percent}%&7 [{current_hp}/{max_hp}] on &f{boss_name}&7."
  broken: "&cThe &l{shield_type}&r&c shield protecting &f{boss_name}&c has shattered!"
  tooltip_default: "&7This shield reduces incoming damage.\\n&7To break it faster, use super-effective attacks!"
  tooltip_magic: "&7Magic shields are highly resistant to special attacks.\\n&7Use &cPhysical&7 attacks to shatter it!"
  tooltip_physical: "&7Physical shields deflect blunt force.\\n&7Use &bSpecial&7 attacks to bypass it!"
  tooltip_elemental: "&7Elemental shields are unstable.\\n&7Use attacks matching the boss's &eweakness&7!"
fee:
  insufficient_funds: "&#FF0000:#FF4500:b You need {amount} PokeDollars to join this battle! (Current: {balance})"
  charged: "&#32CD32:#ADFF2F:b You have been charged {amount} PokeDollars to join the battle against {boss_name}!"
cooldown:
  active: "&#FF0000:#FF4500:b You are on cooldown for this boss! Please wait {time} before joining again."
boss:
  despawned: "&#FF0000:#FF4500:b The world boss {boss_name} has despawned! Better luck next time!"
  hidden_species: "???"
  health_milestone: "&6{boss_name} &cis down to &e{percent}% &cHP!"
  despawn_warning_5m: "&e{boss_name} &7will despawn in &c5 minutes&7!"
  despawn_warning_1m: "&e{boss_name} &7will despawn in &c1 minute&7!"
  damage_hologram: "&c-{amount}"
  location_line: "&f{boss_name} &7- {world} [{location}]"
  location_hover: "&7Click to prepare teleport command!"
rewards:
  last_hit: "&#FFD700:#FFA500:b You dealt the &lfinal blow &rand earned a special reward from {boss_name}!"
  first_hit: "&#00BFFF:#1E90FF:b You landed the &lfirst strike &rand were rewarded for attacking {boss_name}!"
  top_damage: "&#FF8C00:#FF4500:b You ranked among the &lTop Damage Dealers &rfor {boss_name}!"
  participation: "&#ADFF2F:#32CD32:b Thanks for participating in the battle against {boss_name}! Here’s a reward."
  min_damage: "&#BA55D3:#8A2BE2:b You contributed over {threshold} damage to {boss_name} and earned a bonus!"
  top_support: "&#36D1DC:#5B86E5:b You ranked #{rank} for support against {boss_name} with {support} support points!"
  support_participation: "&#36D1DC:#5B86E5:b Your support helped the team against {boss_name}!"
  min_support: "&#36D1DC:#5B86E5:b You contributed at least {threshold} support points against {boss_name} and earned a bonus!"
  random_luck: "&#FF00FF:#DA70D6:b Lady Luck smiles upon you… you received a rare reward from {boss_name}!"
  party_top_damage: "&#FFD700:#FFA500:b Your party '{party}' dealt the highest damage to {boss_name}!"
  party_all_members: "&#ADFF2F:#32CD32:b Your party '{party}' earned a collective reward for fighting {boss_name}!"
  party_leader_only: "&#FFD700:#FF8C00:b You led your party to victory against {boss_name} and earned a leader's bounty!"
  party_rank_range: "&#FF8C00:#FF4500:b Your party '{party}' ranked #{rank} in damage against {boss_name}!"
  party_random: "&#FF00FF:#DA70D6:b Your party '{party}' was randomly selected for a bonus reward from {boss_name}!"
  global_broadcast: "Boss event complete! Rewards incoming..."
announcements:
  last_hit: "&#FFD700:#FF8C00:b {player} has dealt the FINAL BLOW to {boss_name}!"
  top_damage: "&#FF4500:#FF0000:b {player} was the TOP DAMAGER against {boss_name} with {damage} damage!"
  top_party: "&#5B86E5:#36D1DC:b Party '{party}' (Led by {player}) dealt the MOST DAMAGE to {boss_name}!"
  generic: "&#66BB6A:#43A047:b All rewards have been distributed for the {boss_name} encounter!"
titles:
  spawn: "&#FFD700:#FFA500:lTITAN SPAWNED"
  spawn_sub: "&f{boss_name} &7has appeared at &f{world} {x}, {y}, {z}"
  defeat: "&#32CD32:#ADFF2F:lTITAN DEFEATED"
  defeat_sub: "&f{boss_name} &7has been conquered by &a{player}"
  despawn: "&#FF0000:#FF4500:lTITAN DESPAWNED"
  despawn_sub: "&f{boss_name} &7has vanished into the shadows..."
  rank_up: "&#36D1DC:#5B86E5:lRANK UP!"
  rank_up_sub: "&7You are now a &f{rank}"
  party_rank_up: "&#36D1DC:#5B86E5:lPARTY RANK UP!"
  party_rank_up_sub: "&7Your party is now: &f{rank}"
economy:
  balance: "&#ADFF2F:#32CD32:b You currently have {color}{amount} {name}&a."
  balance_other: "&#ADFF2F:#32CD32:b Player {player} has {color}{amount} {name}&a."
  pay_disabled: "&#FF0000:#FF4500:b Shard payments are currently disabled."
  pay_min: "&#FF0000:#FF4500:b The minimum payment amount is {amount}."
  pay_self: "&#FF0000:#FF4500:b You cannot pay yourself!"
  pay_sent: "&#32CD32:#ADFF2F:b You paid {color}{amount} {name} &ato &f{player}&a."
  pay_received: "&#32CD32:#ADFF2F:b You received {color}{amount} {name} &afrom &f{player}&a."
  insufficient_shards: "&#FF0000:#FF4500:b You do not have enough {name}!"
  admin_give: "&#32CD32:#ADFF2F:b Gave {color}{amount} {name} &ato &e{targets} &aplayers."
  admin_take: "&#32CD32:#ADFF2F:b Took {color}{amount} {name} &afrom &e{targets} &aplayers."
  admin_set: "&#32CD32:#ADFF2F:b Set {name} &abalance to {color}{amount} &afor &e{targets} &aplayers."
shop:
  title: "&#36D1DC:#5B86E5:bTitan Shard Shop"
  lore_price: "&fPrice: &e{price} {name}"
  lore_player_limit: "&fYour Limit: &7{current}/{max}"
  lore_global_limit: "&fGlobal Stock: &7{current}/{max}"
  purchase_success: "&#32CD32:#ADFF2F:b You purchased {item} &afor &e{price} {name}&a!"
  purchase_failure_funds: "&#FF0000:#FF4500:b You do not have enough {name} to buy this!"
  purchase_failure_limit_player: "&#FF0000:#FF4500:b You have reached your purchase limit for this item!"
  purchase_failure_limit_global: "&#FF0000:#FF4500:b This item is currently out of stock globally!"
  purchase_failure_generic: "&#FF0000:#FF4500:b Failed to process purchase. Please try again."
  purchase_failure_commands: "&#FF0000:#FF4500:b Failed to run this shop item's reward commands. Your shards were refunded."
  disabled: "&cThe shard shop is currently disabled."
  lore_best_seller: "&6&lBEST SELLER"
  lore_separator: "&8&m-----------------------"
  lore_buy_self: "&eLeft-Click to buy for yourself"
  lore_gift: "&dRight-Click to gift this item"
  category_active: "&a&l{category}"
  category_inactive: "&7{category}"
  balance_item: "&6&lYour Balance: &e{amount} {name}"
  required_rank: "&cYou must reach the rank of &e{rank} &cto purchase this!"
  gift_sent: "&aYou gifted &e{item} &ato &f{player}&a!"
  gift_received: "&aYou received a gift: &e{item} &afrom &f{player}&a!"
  gift_disabled: "&cShop gifting is currently disabled."
  gift_no_recipient: "&cSelect an online player before gifting this item."
  gift_self: "&cYou cannot gift shop items to yourself."
  gift_target_offline: "&cThat gift recipient is no longer online."
  gift_failure_recipient_limit: "&c{player} has reached the purchase limit for this item!"
  title_lore_category: "&7Category: &f{category}"
  title_lore_total: "&7Total Items: &f{total}"
  confirm_title: "&0Confirm Purchase"
  confirm_yes: "&a&lCONFIRM PURCHASE"
  confirm_yes_lore: "&7Click to buy &f{item}"
  confirm_no: "&c&lCANCEL"
  confirm_no_lore: "&7Click to return to shop"
  gift_select_title: "&#36D1DC:#5B86E5:bSelect a Recipient"
  gift_select_provider_title: "&#36D1DC:#5B86E5:bSelect Gift Recipient"
  gift_select_lore: "&7Click to select this player"
  gift_select_title_lore: "&7Pick an online player to receive your gift"
features:
  disabled: "&cThe {feature} feature is currently disabled."
  toggled: "&aToggled feature &e{feature} &ato &e{state}&a!"
  invalid: "&cInvalid feature name. Check spelling."
party:
  disabled: "&cThe party system is currently disabled."
  already_in_party: "&cYou are already in a party!"
  already_in_party_leave: "&cYou are already in a party. Leave first with &e/party leave"
  created: "&aCreated party: &e{party}"
  no_longer_exists: "&cThat party no longer exists."
  no_invite: "&cYou don't have an invite from that leader."
  invite_expired: "&cYour invite has expired."
  member_joined: "&a{player} joined the party!"
  not_in_party: "&cYou are not in a party."
  data_missing: "&cParty data missing or corrupted."
  disbanded_self: "&cYou disbanded your party."
  member_left: "&c{player} left the party."
  disbanded: "&cYour party has been disbanded."
  invites_disabled: "&cParty invites are currently disabled."
  no_party_to_invite: "&cYou don't have a party to invite people to."
  target_in_party: "&cThat player is already in another party."
  invite_sent: "&aInvite sent to {player}"
  invite_click_prefix: "&e{leader} invited you to join their party. "
  invite_click_button: "&b[Click here to join]"
  invite_click_hover: "&7Click to join!"
  invite_click_suffix: "&e (Expires in 60s)"
  invite_plain: "&e{leader} invited you to join their party. Use &b/party join {leader}&e within 60s."
  leader_disband_only: "&cOnly the leader can disband the party."
  chat_format: "&b[Party] &f{player}: {message}"
  xp_header: "&b&lPARTY PROGRESSION &7- &f{party}"
  xp_rank: "&fParty Rank: {rank}"
  xp_total: "&fTotal Party XP: &e{xp}"
  xp_next: "&fNext Rank: {rank} &7(&e{remaining} XP remaining&7)"
  xp_progress: "&fProgress: {bar}"
  xp_max: "&6&lMAX RANK ACHIEVED!"
  xp_contributors: "&b&lTop Contributors:"
  xp_contributor_line: "&7- &f{player}&7: &e{xp} XP"
punishments:
  activated: "&c&l[PUNISHMENT] &7Due to the failure to defeat &e{invader}&7, the following effects are active for &c{duration}&7: &f{effects}"
  blessing: "&a&l[BLESSING] &7Victory against &e{invader} &7has granted global stat boosts for &a{duration}&7!"
  evolution_blocked: "&c&l[PUNISHMENT] &6Evolutions are currently blocked by an active punishment!"
  battle_loss_penalty: "&c&l[PUNISHMENT] &6You lost an extra &e{amount} &6shards due to the active battle loss penalty!"
  condition_met_catches: "&a&l[CONDITION MET] &6You have caught {amount} Pokemon! All active punishments have been cleared."
  flying_mount_blocked: "&c&l[PUNISHMENT] &6Flying Pokemon mounts are currently blocked!"
invaders:
  pylon_spawned: "&b&l[PYLONS] &fThe Invader is shielded by {count} crystals! Destroy them!"
  default_spawn: "&d&l[INVADER] &6An Overpowered Invader &e{name} &6has appeared! Defeat it or face the consequences!"
  click_join: "&d&l[CLICK TO JOIN THE FIGHT]"
  click_join_hover: "&7Click to teleport to the invader!"
  minions_spawned: "&c&l[WARNING] &6The Invader has summoned reinforcements!"
  hazard_used: "&5&l[HAZARD] &dThe Invader used a {hazard}!"
  gravity_crush: "&cThe gravity crushes you down!"
  abyssal_pulse: "&cYou are afflicted by the abyssal pulse!"
boss_commands:
  already_active: "&cA Titan is already active!"
  no_config: "&cNo boss config found with id: {boss}"
  spawned: "&aSpawned boss from config: {boss}"
  no_active: "&cNo active boss found with name or UUID: {boss}"
  teleported: "&aTeleported to boss {boss}"
  teleport_disabled: "&cTeleporting to this Titan is disabled."
  only_players: "&cOnly players can use this command."
  warp_hover: "&7Click to teleport to the Titan."
timer:
  empty: "&7No active Titan bosses right now."
  header: "&6&lActive Titan Bosses:"
  line: "&e{boss} &7(&a{species}&7) &f-> &c{time} remaining"
battle_rules:
  max_pokemon: "&cYou can only bring &e{max} &cPokemon to this Titan."
  max_level: "&cYour &e{pokemon} &cis level &e{level}&c. Max allowed level is &e{max}&c."
  legendary_blocked: "&cLegendary, Mythical, and Ultra Beast Pokemon are not allowed for this Titan: &e{pokemon}"
  banned_pokemon: "&cYou cannot join with banned Pokemon: &e{pokemon}"
  banned_item: "&cYou cannot join while holding banned item: &e{item}"
  banned_ability: "&cYou cannot join with banned ability: &e{ability}"
  banned_move: "&cYou cannot join with banned move: &e{move}"
  species_clause: "&cSpecies Clause is active. Duplicate Pokemon are not allowed: &e{pokemon}"
  item_clause: "&cItem Clause is active. Duplicate held items are not allowed: &e{item}"
  ohko_clause: "&cOHKO Clause is active. This move is not allowed: &e{move}"
  evasion_clause: "&cEvasion Clause is active. This move is not allowed: &e{move}"
  sleep_clause: "&cSleep Clause is active. This move is not allowed: &e{move}"
leaderboards:
  damage_title_text: "&#FF512F:#DD2476:bMost Damage Dealt"
  kills_title_text: "&#FF512F:#DD2476:bMost Boss Kills"
  fights_title_text: "&#FF512F:#DD2476:bMost Bosses Fought"
  first_hits_title_text: "&#FF512F:#DD2476:bMost First Hits"
  xp_title_text: "&#FFD700:#FFA500:bTop Titan XP"
  party_xp_title_text: "&#36D1DC:#5B86E5:bTop Party XP"
  unknown_type: "&cUnknown leaderboard type: &e{type}"
  damage_title: "&6Titans &7- &cMost Damage"
  kills_title: "&6Titans &7- &cMost Boss Kills"
  fights_title: "&6Titans &7- &bMost Bosses Fought"
  first_hits_title: "&6Titans &7- &eMost First Hits"
  xp_title: "&#FFD700:#FFA500:bTitan Leaderboard &7- &fXP"
  party_xp_title: "&#36D1DC:#5B86E5:bTitan Leaderboard &7- &fParty XP"
rank:
  rank_up: "&a&lRANK UP! &7You are now: {rank}"
  party_rank_up: "&b&lPARTY RANK UP! &7Your party is now: {rank}"
  mastery_up: "&6&lMASTERY UP! &7You reached &eMastery Level {level}&7!"
  prestige: "&6&lPRESTIGE! &7You have reset your rank for a permanent &e1.1x XP Boost&7!"
  prestige_current: "&7Current Prestige: &e{prestige}"
  prestige_need_max: "&cYou must reach the maximum rank before you can prestige!"
bounties:
  reminder: "&6&l[Titans] &eYou have &c{count} &eincomplete Daily Bounties! Use &b/titans bounties&e to view them."
_auto_messages: {}
""";
}
