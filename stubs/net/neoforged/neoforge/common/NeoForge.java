// Stand-in for NeoForge's NeoForge: only what this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /**
     * Unlike NeoForge's game bus, which is built shut down until loading starts it, this bus posts
     * events from the start.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getSimpleName() + " is a mod bus event and cannot be used on the game bus");
        }
    }).build();
}
