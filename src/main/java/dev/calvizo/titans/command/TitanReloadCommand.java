package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.conditions.ConditionManager;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.EconConfig;
import dev.calvizo.titans.config.EngineConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.config.ShopConfig;
import dev.calvizo.titans.invader.InvaderManager;
import dev.calvizo.titans.invader.InvaderScheduler;
import dev.calvizo.titans.invader.InvasionEventManager;
import dev.calvizo.titans.party.PartyConfig;
import dev.calvizo.titans.scheduler.BossScheduler;
import dev.calvizo.titans.util.ColorTranslator;
import dev.calvizo.titans.webhook.WebhookManager;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Adds "/titans reload" for admins. It re-reads the configuration files in the order the Titans
 * constructor first loads them. Per-save data (stats, parties, shop purchases, multipliers, panic,
 * punishments, mastery, bestiary, bounties) is left alone, since reading it again would drop
 * whatever changed since the last save.
 */
public class TitanReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("titans")
                .then(Commands.literal("reload")
                        .requires(src -> TitanAdminCommand.hasPermission(src) && FeatureConfig.adminCommands)
                        .executes(ctx -> {
                            Lang.load(Path.of("config", "titans"));
                            FeatureConfig.load();
                            int bosses = TitanBossManager.reload().size();
                            InvaderManager.loadAll();
                            InvaderScheduler.load();
                            InvasionEventManager.loadAll();
                            EngineConfig.load();
                            AnnouncementConfig.load();
                            EconConfig.load();
                            ShopConfig.load();
                            RankConfig.load();
                            WebhookManager.load();
                            // Disarms the boss scheduler, so its countdown starts afresh.
                            BossScheduler.loadConfig();
                            // Clears the condition counters along with the rules.
                            ConditionManager.reload();
                            PartyConfig.load();
                            int invaders = InvaderManager.getIds().size();
                            Titans.LOGGER.info("[Titans] Configuration reloaded: {} bosses, {} invaders", bosses, invaders);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aReloaded Titans configuration: &e" + bosses + " &abosses, &e" + invaders + " &ainvaders."), true);
                            return 1;
                        })));
    }
}
