// Stand-in for NeoForge's EventBusSubscriber: only what this mod calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    // The host sends each listener to the bus of its event type: IModBusEvent ones to the mod bus, the rest to the game bus.
    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
