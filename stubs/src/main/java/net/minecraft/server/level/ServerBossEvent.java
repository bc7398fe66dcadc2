// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players; each change prints "[bossbar] ..." to them.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import standin.Out;

public class ServerBossEvent extends BossEvent {
    /** Every bar created, so the dev server can list the live ones. */
    private static final List<ServerBossEvent> ALL = Collections.synchronizedList(new ArrayList<>());

    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
        ALL.add(this);
    }

    /** Stand-in only: bars shown to at least one player. */
    public static List<ServerBossEvent> liveBars() {
        synchronized (ALL) { return ALL.stream().filter(b -> !b.players.isEmpty()).toList(); }
    }

    /** Stand-in only: a player who logs out leaves every bar without a line. */
    public static void playerLeft(ServerPlayer p) {
        synchronized (ALL) { ALL.forEach(b -> b.players.remove(p)); }
    }

    /** Stand-in only: "name progress colour" as printed. */
    public String describe() {
        return name.getString() + " " + String.format(Locale.ROOT, "%.2f", progress) + " " + color;
    }

    private void show(ServerPlayer p) { Out.line(p.getScoreboardName(), "[bossbar] " + describe()); }
    private void changed() { players.forEach(this::show); }

    @Override public void setName(Component name) { boolean c = !Objects.equals(this.name, name); super.setName(name); if (c) changed(); }
    @Override public void setProgress(float progress) { boolean c = this.progress != progress; super.setProgress(progress); if (c) changed(); }
    @Override public void setColor(BossBarColor color) { boolean c = this.color != color; super.setColor(color); if (c) changed(); }

    public void addPlayer(ServerPlayer p) { if (players.add(p)) show(p); }
    public void removePlayer(ServerPlayer p) { if (players.remove(p)) Out.line(p.getScoreboardName(), "[bossbar] removed " + name.getString()); }
    public void removeAllPlayers() { new ArrayList<>(players).forEach(this::removePlayer); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
}
