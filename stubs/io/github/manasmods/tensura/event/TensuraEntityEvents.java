// Stand-in for Tensura's TensuraEntityEvents: only what this mod calls.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.utils.Changeable;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class TensuraEntityEvents {
    public static final Event<SpiritualHurtEvent> SPIRITUAL_HURT_EVENT = EventFactory.of(listeners -> (target, attacker, originalMagnitude, magnitude, ratio, source) ->
            EventFactory.firstInterrupt(listeners, l -> l.hurt(target, attacker, originalMagnitude, magnitude, ratio, source)));

    private TensuraEntityEvents() {
    }

    @FunctionalInterface
    public interface SpiritualHurtEvent {
        EventResult hurt(LivingEntity target, @Nullable Entity attacker, double originalMagnitude, Changeable<Double> magnitude, Changeable<Double> ratio, DamageSource source);
    }

    // Spiritual damage is magnitude plus ratio of the target's max EP; listeners may change both or stop it.
    public static boolean spiritualHurt(LivingEntity target, @Nullable Entity attacker, double magnitude, double ratio, DamageSource source) {
        Changeable<Double> mag = Changeable.of(magnitude);
        Changeable<Double> rat = Changeable.of(ratio);
        if (SPIRITUAL_HURT_EVENT.invoker().hurt(target, attacker, magnitude, mag, rat, source).isFalse()) return false;
        double damage = mag.get() + EnergyHelper.getMaxEP(target) * rat.get();
        if (damage <= 0) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - damage));
        existence.markDirty();
        return true;
    }
}
