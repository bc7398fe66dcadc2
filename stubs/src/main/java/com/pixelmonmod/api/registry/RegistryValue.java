// Stand-in for Pixelmon's RegistryValue: a lookup result that is either initialised (holds a value) or not.
package com.pixelmonmod.api.registry;

import java.util.NoSuchElementException;
import java.util.Optional;

public final class RegistryValue<T> {
    private final String key;
    private final T value;

    private RegistryValue(String key, T value) { this.key = key; this.value = value; }

    public static <T> RegistryValue<T> of(String key, T value) { return new RegistryValue<>(key, value); }
    /** The answer for a name the registry does not know. */
    public static <T> RegistryValue<T> uninitialized(String key) { return new RegistryValue<>(key, null); }

    public String getKey() { return key; }
    public boolean isInitialized() { return value != null; }
    public Optional<T> getValue() { return Optional.ofNullable(value); }
    public T getOrThrow() {
        if (value == null) throw new NoSuchElementException("No registry value for '" + key + "'");
        return value;
    }
}
