/*
 * Client-side input hooks that turn mouse scrolling and the attack key into server packets when
 * certain skills sit in the player's active ability preset. onScroll checks the Sloth skills first
 * and tries the Melancholy skills only if that branch does not fire. Each branch needs a matching
 * skill bound to an activation key that is currently held, and sends a SlothScrollPacket whose
 * size (1 or 100) tells the two branches apart. onClick replaces the vanilla attack with a
 * SlothLeftClickPacket while a passive-hands value is set in the client player's persistent data.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.pririrex.iseng.network.SlothLeftClickPacket;
import net.pririrex.iseng.network.SlothScrollPacket;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "rezero_tensura", value = Dist.CLIENT)
public class SlothClientHandler {

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // A scroll with zero vertical delta has nothing to send, so it passes through untouched.
        if (event.getScrollDeltaY() == 0) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            IAbility ability = TensuraStorages.getAbilityFrom(mc.player);

            // --- 1. GLOBAL SLOTH LOGIC ---
            boolean hasSloth = ability.isAbilityInActivePreset(ModSkills.SLOTH.get())
                    || ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());

            // hasSloth only asks whether either Sloth skill is anywhere in the active preset.
            // These checks also require the skill to sit in the preset slot (index 0, 1 or 2)
            // bound to the activation key 1, 2 or 3 that is being held.
            boolean isHoldingSlothKey = false;
            if (TensuraKeybinds.ACTIVATE_SLOT_1.isDown() && (ability.isAbilityInActivePreset(0, ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(0, ModSkills.WITCH_OF_SLOTH.get()))) isHoldingSlothKey = true;
            if (TensuraKeybinds.ACTIVATE_SLOT_2.isDown() && (ability.isAbilityInActivePreset(1, ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(1, ModSkills.WITCH_OF_SLOTH.get()))) isHoldingSlothKey = true;
            if (TensuraKeybinds.ACTIVATE_SLOT_3.isDown() && (ability.isAbilityInActivePreset(2, ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(2, ModSkills.WITCH_OF_SLOTH.get()))) isHoldingSlothKey = true;

            if (hasSloth && isHoldingSlothKey) {
                // Only the sign of the delta is kept: a delta of 2.5 sends +1 and -0.3 sends -1,
                // so fast and slow scrolls step by the same amount.
                int delta = event.getScrollDeltaY() > 0 ? 1 : -1;
                PacketDistributor.sendToServer(new SlothScrollPacket(delta));
                // Cancelling keeps the scroll from also reaching its normal handling, such as
                // changing the hotbar slot.
                event.setCanceled(true);
                return; // Stop here so we don't also check for Melancholy
            }

            // --- 2. MELANCHOLY LOGIC ---
            boolean isHoldingMelancholyKey = false;
            // This branch does not require hasSloth. Any of these four skills bound to a held
            // activation key is enough.
            ManasSkill[] melSkills = {
                    ModSkills.MELANCHOLY_HECTOR.get(),
                    ModSkills.MELANCHOLY_CLIND.get(),
                    ModSkills.MELANCHOLY_PETRA.get(),
                    ModSkills.WITCH_OF_MELANCHOLY.get()
            };

            // Check if ANY Melancholy skill is assigned to a key you are holding down
            for (ManasSkill ms : melSkills) {
                if (TensuraKeybinds.ACTIVATE_SLOT_1.isDown() && ability.isAbilityInActivePreset(0, ms)) isHoldingMelancholyKey = true;
                if (TensuraKeybinds.ACTIVATE_SLOT_2.isDown() && ability.isAbilityInActivePreset(1, ms)) isHoldingMelancholyKey = true;
                if (TensuraKeybinds.ACTIVATE_SLOT_3.isDown() && ability.isAbilityInActivePreset(2, ms)) isHoldingMelancholyKey = true;
            }

            // If you're holding a Melancholy key, each scroll step sends 100
            if (isHoldingMelancholyKey) {
                // Scroll up sends +100, scroll down sends -100.
                int delta = event.getScrollDeltaY() > 0 ? 100 : -100;
                PacketDistributor.sendToServer(new SlothScrollPacket(delta));
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        // Skips attacks that another handler already cancelled, and every non-attack interaction
        // such as use or pick-block.
        if (event.isAttack() && !event.isCanceled()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                IAbility ability = TensuraStorages.getAbilityFrom(mc.player);
                boolean hasSloth = ability.isAbilityInActivePreset(ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());

                // Both conditions must hold: a Sloth skill anywhere in the active preset, with no
                // key held, and a passive-hands value above zero. Otherwise the click proceeds as
                // usual.
                if (hasSloth) {
                    // Check if the player has the "passive hands" effect (integer > 0)
                    if (mc.player.getPersistentData().getInt("rezero_sloth_passive_hands") > 0) {
                        // Let the server handle the left click
                        PacketDistributor.sendToServer(new SlothLeftClickPacket());

                        // Block the vanilla left click and its swing
                        event.setCanceled(true);
                        event.setSwingHand(false);
                    }
                }
            }
        }
    }
}
