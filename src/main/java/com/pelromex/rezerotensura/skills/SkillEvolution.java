/*
 * Replaces one learned skill with another for a player once mastery and a per-skill condition are
 * met. tryEvolve first checks, on the calling thread, that the source skill is learned at full
 * mastery, the target is not yet learned, and the condition picked by the fromName string holds.
 * The swap itself is queued on the server thread. There it re-checks which skills are learned,
 * caps aura and magicule, removes insanity, forgets the old skill and learns the new one while
 * isEvolving is set. It then points ability slots at the new skill and sends a chat message.
 * Callers pass both skill objects and their display names, and only the names pick the special
 * conditions.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.List;

import net.pririrex.iseng.events.GluttonySkillHandler;
import net.pririrex.iseng.events.GreedSkillHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Utility untuk proses evolusi skill.
 * Syarat khusus per skill juga dicek di sini.
 */
public final class SkillEvolution {

    // EP Requirement
    public static final double REQUIRED_EP = 200000.0;

    // Evolution lock to prevent recursion
    public static boolean isEvolving = false;

    /**
     * The private constructor means the class is only used through its static members.
     */
    private SkillEvolution() {}

    /**
     * Cek syarat dan lakukan evolusi jika memenuhi.
     * Tambahan syarat khusus per skill.
     */
    public static void tryEvolve(ServerPlayer player, ManasSkill from, ManasSkill to, String fromName, String toName) {
        Skills skills = SkillAPI.getSkillsFrom(player);

        ManasSkillInstance fromInstance = null;
        boolean hasTo = false;
        // One pass over the learned skills finds both facts; if the source skill appears more than
        // once, the last matching instance is used.
        for (ManasSkillInstance inst : skills.getLearnedSkills()) {
            if (inst.getSkill() == from) {
                fromInstance = inst;
            }
            if (inst.getSkill() == to) {
                hasTo = true;
            }
        }

        // Nothing happens if the source skill is not learned or the target is already learned, so
        // repeated calls after an evolution return here.
        if (fromInstance == null || hasTo) {
            return;
        }

        // Mastery check
        if (fromInstance.getMastery() < fromInstance.getSkill().getMaxMastery()) {
            // The method stops here only when mastery is below the skill's own maximum; mastery at
            // or above the maximum goes on to the checks below.
            return;
        }

        // Syarat khusus per skill
        if ("Greed".equals(fromName)) {
            // Greed: butuh 10 bawahan hidup
            if (GreedSkillHandler.countAliveSubordinates(player) < 10) {
                // Greed needs a count of at least 10 from GreedSkillHandler. The conditions are
                // picked by the fromName string, not by the skill object, so the name the caller
                // passes decides which condition applies.
                return;
            }
        }

        if ("Gluttony".equals(fromName)) {
            // Gluttony: butuh memakan 10 nama dan ingatan
            if (!GluttonySkillHandler.hasEatenTenNamesAndMemories(player)) {
                return;
            }
        }

        if ("Lust".equals(fromName)) {
            // Lust: butuh 10 kali breed
            int bredPairs = player.getPersistentData().getInt("rezero_lust_bred_pairs");
            try {
                // The larger of the stored counter and the vanilla animals-bred statistic is used.
                // For example, a counter of 4 and a statistic of 12 gives 12, which passes. If
                // reading the statistic throws, the stored counter decides alone.
                int statBred = player.getStats().getValue(Stats.CUSTOM.get(Stats.ANIMALS_BRED));
                bredPairs = Math.max(bredPairs, statBred);
            } catch (Exception ignored) {}
            if (bredPairs < 10) return;
        }

        if ("Sloth".equals(fromName)) {
            // Sloth: diam/hibernate 1 menit
            int ticks = player.getPersistentData().getInt("rezero_sloth_still_ticks");
            // 20 * 60 = 1200 ticks, which is one minute at 20 ticks per second.
            if (ticks < 20 * 60) return;
        }

        if ("Wrath".equals(fromName)) {
            // Wrath: butuh 10 pembunuhan penduduk desa (villager)
            int villagerKills = player.getPersistentData().getInt("rezero_wrath_villager_kills");
            try {
                // Villager kills follow the same rule: the higher of the stored counter and the
                // vanilla kill statistic must reach 10.
                int statVillagers = player.getStats().getValue(Stats.ENTITY_KILLED.get(net.minecraft.world.entity.EntityType.VILLAGER));
                villagerKills = Math.max(villagerKills, statVillagers);
            } catch (Exception ignored) {}
            if (villagerKills < 10) return;
        }

        if ("Pride".equals(fromName)) {
            // Pride: butuh 5 raid menang
            int raidWins = player.getPersistentData().getInt("rezero_pride_raid_wins");
            try {
                // For raids, the higher of the stored counter and the raid-win statistic must
                // reach 5, a lower bar than the other counters.
                int statRaidWins = player.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN));
                raidWins = Math.max(raidWins, statRaidWins);
            } catch (Exception ignored) {}
            if (raidWins < 5) return;
        }

        if ("Envy".equals(fromName)) {
            // Envy: butuh 10 kematian RBD
            int rbdDeaths = player.getPersistentData().getInt("rezero_envy_rbd_deaths");
            // Envy uses only its stored counter, with no vanilla statistic as a fallback.
            if (rbdDeaths < 10) return;
        }

        // Evolve
        // Hapus skill lama → learn skill baru → cleanup ability slots

        boolean wasToggled = fromInstance.isToggled();

        // The toggle state is read before queuing so the new instance can keep it. The swap runs
        // later on the server thread, so learned skills may change between the checks above and
        // this point.
        player.server.execute(() -> {
            Skills s = SkillAPI.getSkillsFrom(player);

            // Re-check mencegah pemanggilan ganda
            boolean stillHasFrom = false;
            // If two calls are queued before either runs, both pass the earlier checks. When the
            // second one runs, it finds the target already learned or the source gone, and
            // returns.
            for (ManasSkillInstance inst : s.getLearnedSkills()) {
                if (inst.getSkill() == to) {
                    return;
                }
                if (inst.getSkill() == from) {
                    stillHasFrom = true;
                }
            }
            if (!stillHasFrom) {
                return;
            }

            // Ensure aura/magicule tidak melebihi base setelah evolusi
            try {
                var exis = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
                // If existence data is null, only the insanity step runs. If reading or capping
                // throws, the outer catch also skips the insanity removal.
                if (exis != null) {
                    double maxAura = io.github.manasmods.tensura.util.EnergyHelper.getMaxAura(player);
                    double maxMag = io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player);
                    // Energy above the player's maximum is cut down to it; for example, aura 500
                    // against a maximum of 300 becomes 300.
                    if (exis.getAura() > maxAura) exis.setAura(maxAura);
                    if (exis.getMagicule() > maxMag) exis.setMagicule(maxMag);
                    exis.markDirty();
                }

                // Pastikan efek insanity tidak masih aktif
                try {
                    if (io.github.manasmods.tensura.registry.effect.TensuraMobEffects.INSANITY.isPresent()) {
                        var insanityHolder = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                                .wrapAsHolder(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.INSANITY.get());
                        if (player.hasEffect(insanityHolder)) {
                            player.removeEffect(insanityHolder);
                        }
                    }
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}

            // Sloth cleanup: reset jumlah hand, hapus semua hand milik player
            if ("Sloth".equals(fromName)) {
                // Sloth's hand count is reset before the old skill is forgotten.
                player.getPersistentData().putInt("rezero_sloth_passive_hands", 0);
                // Only armor stands within 64 blocks whose stored owner UUID matches the player
                // are discarded, so owned stands farther away remain.
                java.util.List<net.minecraft.world.entity.decoration.ArmorStand> hands = player.level().getEntitiesOfClass(
                        net.minecraft.world.entity.decoration.ArmorStand.class,
                        player.getBoundingBox().inflate(64.0),
                        e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner")
                                && e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID()));
                for (net.minecraft.world.entity.decoration.ArmorStand h : hands) {
                    h.discard();
                }
            }

            // Hapus skill lama
            s.forgetSkill(from.getRegistryName(), null);

            // Pelajari skill baru dengan state toggle lama + mastery reset
            ManasSkillInstance newInstance = to.createDefaultInstance();
            // The new instance is a fresh default one, and the only state it takes from the old
            // skill is the toggle. The old skill has already been forgotten just above.
            if (wasToggled) {
                newInstance.setToggled(true);
            }

            // Set lock before learnSkill to prevent recursion
            isEvolving = true;
            // The flag is set before learnSkill and cleared in finally, so it is never left true
            // even if learnSkill throws. It is public and static, so all players share this one
            // flag.
            try {
                s.learnSkill(newInstance, null);
            } finally {
                isEvolving = false;
            }

            // Cleanup ability slot lama agar tidak duplikat
            IAbility ability = TensuraStorages.getAbilityFrom(player);
            // Every slot of every preset is scanned, and any slot that still holds the forgotten
            // skill is set to the new one with mode 0.
            for (int p = 0; p < ability.getPresets().size(); p++) {
                List<AbilitySlot> slots = ability.getAbilitySlots(p);
                for (int slot = 0; slot < slots.size(); slot++) {
                    AbilitySlot slotInst = ability.getAbilitySlot(p, slot);
                    if (slotInst != null && slotInst.getSkill() == from) {
                        ability.setAbilitySlot(p, slot, to, 0);
                    }
                }
            }

            // Unlock all recipes and schematics silently on Greed evolution
            if ("Greed".equals(fromName)) {
                // Greed's unlock runs before the red acquisition message, which every completed
                // swap sends.
                GreedSkillHandler.unlockAllRecipesAndSchematicsSilently(player);
            }

            // Notify player
            player.sendSystemMessage(
                    Component.literal("[" + toName + "] has been acquired.")
                            .withStyle(ChatFormatting.RED)
            );
        });
    }
}
