// Stand-in for FML's @EventBusSubscriber: the start scans the mod's classes for it and registers them on a bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    /** GAME means NeoForge.EVENT_BUS, MOD the mod's own bus. */
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}
