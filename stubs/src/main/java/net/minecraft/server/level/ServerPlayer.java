// Stand-in for Minecraft's ServerPlayer: an online player; everything sent to it prints as one line prefixed with its name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import standin.Chat;
import standin.Out;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(EntityType.PLAYER, level, profile);
        this.server = server;
    }

    private void out(String text) { Out.line(getScoreboardName(), text); }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    @Override public MinecraftServer getServer() { return server; }

    /** The op level from the player list (0 for a non-op). */
    public int getPermissionLevel() { return server.getPlayerList().getOpLevel(getUUID()); }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.forPlayer(this); }

    public void sendSystemMessage(Component message) { out(Chat.render(message)); }
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }
    /** Chat, or the action bar when overlay is true. */
    public void displayClientMessage(Component message, boolean overlay) { out(overlay ? "[actionbar] " + Chat.render(message) : Chat.render(message)); }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        out("[sound] " + sound + " " + source.name().toLowerCase(java.util.Locale.ROOT) + " " + volume + " " + pitch);
    }

    @Override public boolean addEffect(MobEffectInstance effect) {
        super.addEffect(effect);
        out("[effect] " + effect);
        return true;
    }

    /** Moves the player into the level (no join/leave events) at the given position. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        level.transferEntity(this);
        moveTo(x, y, z, yRot, xRot);
    }

    /** Builds the menu through the provider, keeps it as containerMenu and prints "[menu] title". */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        out("[menu] " + Chat.render(provider.getDisplayName()));
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (its removed() runs) and prints "[menu] closed". */
    @Override public void closeContainer() {
        if (containerMenu == null) return;
        super.closeContainer();
        out("[menu] closed");
    }
}
