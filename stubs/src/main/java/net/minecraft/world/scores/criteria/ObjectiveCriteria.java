// Stand-in for Minecraft's ObjectiveCriteria: only the dummy criterion the mod uses, and render types.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");

    public enum RenderType { INTEGER, HEARTS }

    private final String name;

    public ObjectiveCriteria(String name) { this.name = name; }

    public String getName() { return name; }
}
