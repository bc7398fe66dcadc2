/*
 * Holds boss reward data: a tier switch and name, and entries that each pair a condition and a
 * rank (default any) with rewards, each reward carrying a probability and commands.
 */
package dev.calvizo.titans.boss;

import java.util.List;

public class TitanBossRewardList {

    // =========================
    // Reward System
    // =========================

    public boolean useRewardTiers = false;

    public String rewardTier = "";

    public List<RewardEntry> rewardList;

    // =========================
    // Nested Classes
    // =========================

    public static class RewardEntry {
        public String condition;
        public String rank = "any";
        public List<Reward> rewards;
    }

    public static class Reward {
        public double probability;
        public List<String> commands;
    }

}
