// Stand-in for Minecraft's Scoreboard: objectives by name, display slots, and scores per holder with display text.
package net.minecraft.world.scores;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    private static final class Score implements ScoreAccess {
        int value;
        Component display;
        public int get() { return value; }
        public void set(int score) { value = score; }
        public Component display() { return display; }
        public void display(Component text) { display = text; }
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    /** Adds a new objective; throws if the name is taken (as the mod's comment expects). Criteria, render type and numberFormat are not kept. */
    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(name, displayName);
        objectives.put(name, o);
        return o;
    }

    public void removeObjective(Objective o) {
        objectives.remove(o.getName(), o);
        scores.remove(o);
        displays.values().removeIf(d -> d == o);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective o) {
        if (o == null) displays.remove(slot); else displays.put(slot, o);
    }


    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective o) {
        return scores.computeIfAbsent(o, k -> new LinkedHashMap<>()).computeIfAbsent(holder.getScoreboardName(), k -> new Score());
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective o) {
        Map<String, Score> m = scores.get(o);
        if (m != null) m.remove(holder.getScoreboardName());
    }

    /** Stand-in only: the sidebar as printed lines, its title first, then each line (display text, else holder name) by score, highest first. */
    public List<String> describeSidebar() {
        Objective o = displays.get(DisplaySlot.SIDEBAR);
        if (o == null) return List.of();
        List<String> lines = new ArrayList<>();
        lines.add(o.getDisplayName().getString());
        scores.getOrDefault(o, Map.of()).entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().value, a.getValue().value))
                .forEach(e -> lines.add(e.getValue().display != null ? e.getValue().display.getString() : e.getKey()));
        return lines;
    }
}
