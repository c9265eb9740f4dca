// Stand-in for ManasCore's SkillEvents: only what this mod calls.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.utils.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class SkillEvents {
    public static final Event<UnlockSkillEvent> UNLOCK_SKILL = EventFactory.of(listeners -> (instance, entity, message) ->
            EventFactory.firstInterrupt(listeners, l -> l.unlockSkill(instance, entity, message)));
    public static final Event<RemoveSkillEvent> REMOVE_SKILL = EventFactory.of(listeners -> (instance, entity, message) ->
            EventFactory.firstInterrupt(listeners, l -> l.removeSkill(instance, entity, message)));
    public static final Event<ReleaseSkillEvent> RELEASE_SKILL = EventFactory.of(listeners -> (instance, entity, keyNumber, mode, heldTicks) ->
            EventFactory.firstInterrupt(listeners, l -> l.releaseSkill(instance, entity, keyNumber, mode, heldTicks)));

    private SkillEvents() {
    }

    @FunctionalInterface
    public interface UnlockSkillEvent {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> message);
    }

    @FunctionalInterface
    public interface RemoveSkillEvent {
        EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> message);
    }

    @FunctionalInterface
    public interface ReleaseSkillEvent {
        EventResult releaseSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode, Changeable<Integer> heldTicks);
    }
}
