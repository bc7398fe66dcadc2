/*
 * Keeps per-player counts keyed by player UUID and then condition id, held only in a static
 * in-memory map.
 */
package dev.calvizo.titans.conditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerProgression {
  // player→(conditionId→count)
  private static final Map<UUID, Map<String,Integer>> COUNTS = new HashMap<>();

  /**
   * merge stores 1 for a new id and adds 1 otherwise; the player's map is created on first use.
   */
  public static void increment(UUID player, String conditionId) {
    COUNTS
      .computeIfAbsent(player, k -> new HashMap<>())
      .merge(conditionId, 1, Integer::sum);
  }

  public static int getCount(UUID player, String conditionId) {
    return COUNTS
      .getOrDefault(player, Collections.emptyMap())
      .getOrDefault(conditionId, 0);
  }

  public static void reset(UUID player, String conditionId) {
    COUNTS
      .getOrDefault(player, Collections.emptyMap())
      .remove(conditionId);
  }
}
