// Stand-in for Pixelmon's species form (Stats): its name, types and movement.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import com.pixelmonmod.pixelmon.api.pokemon.species.parameters.Movement;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import java.util.List;
import net.minecraft.core.Holder;

public class Stats {
    private final String name;
    private final List<Type> types;
    private final Movement movement;

    public Stats(String name, List<Type> types, Movement movement) {
        this.name = name;
        this.types = List.copyOf(types);
        this.movement = movement;
    }

    /** The form name; "" is the default form. */
    public String getName() { return name; }
    public List<Holder<Type>> getTypes() { return types.stream().map(Type::holder).toList(); }
    public boolean isType(Type type) { return types.contains(type); }
    public Movement getMovement() { return movement; }
    /** The same types and movement under another form name. */
    public Stats withName(String formName) { return new Stats(formName, types, movement); }
}
