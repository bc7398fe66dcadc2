/*
 * Shows a live damage leaderboard for one Titan boss as a menu built on LeaderboardMenu.
 * getEntries turns the boss's per-player damage map into one entry per player, with party, damage
 * and percentage share, sorted from highest damage down. rebuild lets the parent lay out the page,
 * then replaces the title slot with a boss card showing HP, a ten-segment health bar and a despawn
 * countdown. The static open methods pick a boss from the active set and open the menu for a
 * player.
 */
package dev.calvizo.titans.ui;

import com.mojang.authlib.GameProfile;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.ui.leaderboard.LeaderboardMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

public class DamageLogMenu extends LeaderboardMenu {
  /**
   * Groups thousands with commas and drops decimals, so 1234567 shows as 1,234,567.
   */
  private static final DecimalFormat DF = new DecimalFormat("#,###");
  private final BossSpawner.TitanBoss titan;

  public DamageLogMenu(int id, Inventory inv, BossSpawner.TitanBoss titan) {
    super(id, inv);
    this.titan = titan;
    rebuild();
  }

  @Override
  protected List<Entry> getEntries() {
    // Both overrides check for a null titan, which is the field's value until the constructor
    // assigns it, so if they are reached before that they return without dereferencing it.
    if (titan == null) return Collections.emptyList();
    
    Map<UUID, Long> damageMap =
        DamageService.getDamageMapForBoss(titan.entity.getUUID());
    List<Entry> entries = new ArrayList<>();
    long totalDamageDealt = damageMap.values().stream().mapToLong(Long::longValue).sum();

    for (Map.Entry<UUID, Long> e : damageMap.entrySet()) {
      UUID pid = e.getKey();
      long dmg = e.getValue();
      // Share of the summed damage: 300 out of 1200 shows as 25.0, and a zero total gives 0
      // instead of dividing by zero.
      double pct = totalDamageDealt > 0 ? (dmg * 100.0) / totalDamageDealt : 0;
      String name = resolveName(pid);

      Party party = PartyManager.getParty(pid);
      String partyName = (party != null) ? party.getName() : "None";

      List<String> lore = new ArrayList<>();
      lore.add("&8&m-----------------------");
      lore.add("&f\ud83d\udee1 Party: &b" + partyName);
      lore.add("&f\u2694 Damage: &c" + DF.format(dmg));
      lore.add("&f\ud83d\udcca Contribution: &e" + String.format("%.1f", pct) + "%");
      lore.add("&8&m-----------------------");

      entries.add(new Entry(pid, name, lore, false, null, dmg));
    }

    // Descending order by damage, which was passed in as each entry's sort value.
    entries.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));
    return entries;
  }

  @Override
  protected void rebuild() {
    super.rebuild();
    if (titan != null) {
      List<String> bossLore = new ArrayList<>();
      bossLore.add("&8&m-----------------------");
      bossLore.add("&f\ud83d\udc7e Species: &7" + titan.speciesName);
      bossLore.add("&f\u2764 HP: &c" + DF.format(titan.shadowHp) + "&7/&c" + DF.format(titan.maxShadowHp));
      // Floored percent of shadow HP left. For example, 4500 of 10000 gives 45, which getHealthBar
      // draws as four yellow segments and six grey ones.
      int pct = (int) Math.floor((titan.shadowHp * 100.0) / titan.maxShadowHp);
      bossLore.add("&f\ud83d\udcca Status: " + getHealthBar(pct));
      
      // Long.MAX_VALUE marks a boss with no despawn time, so no countdown line is added. Otherwise
      // 2500 ticks left, at 20 per second, shows as 02:05, and it is clamped at 00:00 once the
      // time has passed.
      if (titan.despawnTick != Long.MAX_VALUE) {
        long ticksLeft = Math.max(0, titan.despawnTick - viewer.getServer().getTickCount());
        long seconds = ticksLeft / 20;
        bossLore.add(String.format("&f\u23f3 Despawns in: &e%02d:%02d", seconds / 60, seconds % 60));
      }
      bossLore.add("&8&m-----------------------");

      set(TITLE_SLOT, icon(Items.DRAGON_EGG, 
          ColorTranslator.translateToComponent("&#FFD194:#D1913C:b" + titan.displayName),
          bossLore), null);
    }
  }

  private String getHealthBar(int pct) {
    int bars = 10;
    // One segment per full ten percent, clamped to 0..10 so values outside 0..100 still draw a
    // bar. The colour is green above 50, yellow above 20 and red otherwise.
    int filled = Math.max(0, Math.min(bars, pct / 10));
    StringBuilder sb = new StringBuilder("&8[");
    String color = pct > 50 ? "&a" : (pct > 20 ? "&e" : "&c");
    sb.append(color);
    for (int i = 0; i < filled; i++) sb.append("\u2503");
    sb.append("&7");
    for (int i = filled; i < bars; i++) sb.append("\u2503");
    sb.append("&8] &f" + pct + "%");
    return sb.toString();
  }

  @Override
  protected String titleText() {
    return "&#36D1DC:#5B86E5:b\ud83d\udcca Live Damage Log";
  }

  @Override
  protected String resolveName(UUID id) {
    // Tries the online player first, then the stored stats name, then the server's profile cache,
    // and falls back to Unknown.
    ServerPlayer sp = viewer.getServer().getPlayerList().getPlayer(id);
    if (sp != null) return sp.getGameProfile().getName();
    
    PlayerStatsService.Stats stats = PlayerStatsService.getAllPlayers().get(id);
    if (stats != null && stats.lastKnownName != null) return stats.lastKnownName;
    
    if (viewer.getServer().getProfileCache() != null)
      return viewer.getServer().getProfileCache().get(id).map(GameProfile::getName).orElse("Unknown");
    
    return "Unknown";
  }

  public static void open(ServerPlayer player) {
    // Takes whichever boss the active map yields first, so with several bosses the choice follows
    // the map's iteration order.
    Collection<BossSpawner.TitanBoss> bosses = BossSpawner.getActiveBosses().values();
    if (bosses.isEmpty()) {
      player.sendSystemMessage(ColorTranslator.translateToComponent("&cThere is no active Titan boss!"));
      return;
    }
    
    // Show the first active boss
    BossSpawner.TitanBoss titan = bosses.iterator().next();
    
    player.openMenu(new SimpleMenuProvider(
        (id, inv, p) -> new DamageLogMenu(id, inv, titan),
        ColorTranslator.translateToComponent("&#36D1DC:#5B86E5:bTitan Damage Log")));
  }

  /**
   * Same as open, but only considers bosses that BossSpawner reports as invaders, and takes the
   * first match.
   */
  public static void openForInvader(ServerPlayer player) {
    // Find an invader boss
    List<BossSpawner.TitanBoss> invaders = BossSpawner.getActiveBosses().values().stream()
        .filter(BossSpawner::isInvader).toList();
    
    if (invaders.isEmpty()) {
      player.sendSystemMessage(ColorTranslator.translateToComponent("&cThere is no active Invader!"));
      return;
    }
    
    BossSpawner.TitanBoss invader = invaders.get(0);
    player.openMenu(new SimpleMenuProvider(
        (id, inv, p) -> new DamageLogMenu(id, inv, invader),
        ColorTranslator.translateToComponent("&#FFD194:#D1913C:bInvader Damage Log")));
  }
}
