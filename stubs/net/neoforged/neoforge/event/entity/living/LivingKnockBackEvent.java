// Stand-in for NeoForge's LivingKnockBackEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    public LivingKnockBackEvent(LivingEntity target) {
        super(target);
    }
}
