// Stand-in for Minecraft's Registry: ids mapped to values, filled by the constant classes that register into it.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();
    /** The constant class (e.g. net.minecraft.world.item.Items) loaded on first lookup so its constants register. */
    private final String bootstrapClass;
    private boolean bootstrapped;
    /** When set, an unknown id is created through it and registered instead of being missing. */
    public Function<ResourceLocation, T> unknownFactory;

    public Registry(String bootstrapClass) { this.bootstrapClass = bootstrapClass; }

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try { Class.forName(bootstrapClass, true, Registry.class.getClassLoader()); } catch (ClassNotFoundException ignored) {}
    }

    /** The value, or null when unknown (or a new one from unknownFactory). */
    public T get(ResourceLocation id) {
        bootstrap();
        T v = byId.get(id);
        if (v == null && id != null && unknownFactory != null) v = register(id, unknownFactory.apply(id));
        return v;
    }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    public boolean containsKey(ResourceLocation id) { bootstrap(); return byId.containsKey(id); }

    public ResourceLocation getKey(T value) { bootstrap(); return byValue.get(value); }

    public Set<ResourceLocation> keySet() { bootstrap(); return byId.keySet(); }
}
