/*
 * Registers empty handlers for a living entity's pre-damage and death events under the
 * rezero_tensura mod id; neither reads nor changes its event.
 */
package com.pelromex.rezerotensura.events;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "rezero_tensura")
public class ModSkillEvents {

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
    }
}
