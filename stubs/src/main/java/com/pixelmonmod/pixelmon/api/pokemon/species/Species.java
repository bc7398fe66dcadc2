// Stand-in for Pixelmon's Species: name, legendary/mythical/ultra beast flags and a default form.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import net.minecraft.network.chat.Component;

public class Species {
    private final String name;
    private final boolean legendary, mythical, ultraBeast;
    private final Stats defaultForm;

    public Species(String name, boolean legendary, boolean mythical, boolean ultraBeast, Stats defaultForm) {
        this.name = name;
        this.legendary = legendary;
        this.mythical = mythical;
        this.ultraBeast = ultraBeast;
        this.defaultForm = defaultForm;
    }

    /** The capitalised name, e.g. "Charizard". */
    public String getName() { return name; }
    public Component getTranslatedName() { return Component.literal(name); }
    public boolean isLegendary() { return legendary; }
    public boolean isMythical() { return mythical; }
    public boolean isUltraBeast() { return ultraBeast; }
    public Stats getDefaultForm() { return defaultForm; }
    /** The default form, renamed for any other form name (forms share types here). */
    public Stats getForm(String formName) {
        return formName == null || formName.isBlank() ? defaultForm : defaultForm.withName(formName);
    }

    @Override public String toString() { return name; }
}
