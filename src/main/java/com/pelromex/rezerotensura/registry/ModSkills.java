/*
 * Declares every skill the mod adds, each as a supplier in one deferred register bound to the
 * ManasCore skill registry key under the rezero_tensura namespace. The entries are only queued
 * here. init must run during mod setup for the register to hand them to the registry, and only
 * after that can the suppliers give back skill objects. Each skill class is built through its
 * constructor reference when the registry fills, not when this class loads.
 */
package com.pelromex.rezerotensura.registry;

import com.pelromex.rezerotensura.skills.EnvySkill;
import com.pelromex.rezerotensura.skills.GluttonySkill;
import com.pelromex.rezerotensura.skills.GreedCorLeonisSkill;
import com.pelromex.rezerotensura.skills.GreedLionHeartSkill;
import com.pelromex.rezerotensura.skills.GreedSkill;
import com.pelromex.rezerotensura.skills.LustSkill;
import com.pelromex.rezerotensura.skills.MelancholyClindSkill;
import com.pelromex.rezerotensura.skills.MelancholyHectorSkill;
import com.pelromex.rezerotensura.skills.MelancholyPetraSkill;
import com.pelromex.rezerotensura.skills.PrideSkill;
import com.pelromex.rezerotensura.skills.ShamakSkill;
import com.pelromex.rezerotensura.skills.SlothSkill;
import com.pelromex.rezerotensura.skills.VainglorySkill;
import com.pelromex.rezerotensura.skills.WitchOfEnvySkill;
import com.pelromex.rezerotensura.skills.WitchOfGluttonySkill;
import com.pelromex.rezerotensura.skills.WitchOfGreedSkill;
import com.pelromex.rezerotensura.skills.WitchOfLustSkill;
import com.pelromex.rezerotensura.skills.WitchOfMelancholySkill;
import com.pelromex.rezerotensura.skills.WitchOfPrideSkill;
import com.pelromex.rezerotensura.skills.WitchOfSlothSkill;
import com.pelromex.rezerotensura.skills.WitchOfWrathSkill;
import com.pelromex.rezerotensura.skills.WrathSkill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import net.minecraft.resources.ResourceLocation;

public class ModSkills {
    /**
     * SkillRegistry.KEY ties every entry to the ManasCore skill registry, so the fields below are
     * typed as ManasSkill whatever concrete class each constructor builds.
     */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("rezero_tensura", SkillRegistry.KEY);

    /**
     * The witch skills, one per sin. Each path is the skill's registry id and must stay unique,
     * since two entries with the same id would collide in the registry.
     */
    public static final RegistrySupplier<ManasSkill> WITCH_OF_ENVY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_envy"), WitchOfEnvySkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_SLOTH = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_sloth"), WitchOfSlothSkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_GREED = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_greed"), WitchOfGreedSkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_GLUTTONY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_gluttony"), WitchOfGluttonySkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_LUST = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_lust"), WitchOfLustSkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_WRATH = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_wrath"), WitchOfWrathSkill::new);
    public static final RegistrySupplier<ManasSkill> WITCH_OF_PRIDE = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_pride"), WitchOfPrideSkill::new);

    /**
     * Fifteen more skills follow the witch set: a base skill for each of the seven sins, two extra
     * greed skills, shamak, three melancholy skills, a witch of melancholy skill and vainglory.
     */
    public static final RegistrySupplier<ManasSkill> ENVY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "envy"), EnvySkill::new);
    public static final RegistrySupplier<ManasSkill> SLOTH = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "sloth"), SlothSkill::new);
    public static final RegistrySupplier<ManasSkill> GREED = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "greed"), GreedSkill::new);
    /**
     * Greed has two extra skills besides the base one, each with its own id and its own class.
     */
    public static final RegistrySupplier<ManasSkill> GREED_LION_HEART = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "greed_lion_heart"), GreedLionHeartSkill::new);
    public static final RegistrySupplier<ManasSkill> GREED_COR_LEONIS = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "greed_cor_leonis"), GreedCorLeonisSkill::new);
    public static final RegistrySupplier<ManasSkill> WRATH = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "wrath"), WrathSkill::new);
    public static final RegistrySupplier<ManasSkill> LUST = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "lust"), LustSkill::new);
    public static final RegistrySupplier<ManasSkill> GLUTTONY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "gluttony"), GluttonySkill::new);
    public static final RegistrySupplier<ManasSkill> PRIDE = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "pride"), PrideSkill::new);
    public static final RegistrySupplier<ManasSkill> SHAMAK = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "shamak"), ShamakSkill::new);
    public static final RegistrySupplier<ManasSkill> MELANCHOLY_HECTOR = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "melancholy_hector"), MelancholyHectorSkill::new);
    public static final RegistrySupplier<ManasSkill> MELANCHOLY_CLIND = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "melancholy_clind"), MelancholyClindSkill::new);
    public static final RegistrySupplier<ManasSkill> MELANCHOLY_PETRA = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "melancholy_petra"), MelancholyPetraSkill::new);
    /**
     * This witch skill sits apart from the other seven but is registered the same way under its
     * own id.
     */
    public static final RegistrySupplier<ManasSkill> WITCH_OF_MELANCHOLY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "witch_of_melancholy"), WitchOfMelancholySkill::new);
    /**
     * Adding a skill means adding a field here with a new unique path and its own constructor
     * reference; the register picks it up on the next init call.
     */
    public static final RegistrySupplier<ManasSkill> VAINGLORY = SKILLS.register(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "vainglory"), VainglorySkill::new);

    /**
     * Must be called once during mod setup. Declaring the fields above only queues the entries,
     * and without this call none of them reaches the skill registry.
     */
    public static void init() {
        SKILLS.register();
    }
}
