// Stand-in for Minecraft's Holder: a value, with the registered name it is known by.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    /** "namespace:path" of a registered value; "[unregistered]" for a direct holder. */
    String getRegisteredName();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    static <T> Holder<T> reference(ResourceLocation id, T value) { return new Reference<>(id, value); }

    record Direct<T>(T value) implements Holder<T> {
        public String getRegisteredName() { return "[unregistered]"; }
    }

    record Reference<T>(ResourceLocation id, T value) implements Holder<T> {
        public String getRegisteredName() { return id.toString(); }
    }
}
