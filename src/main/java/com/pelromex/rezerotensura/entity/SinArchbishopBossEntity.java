/*
 * Runs a zombie-based boss whose name, intro line, voice, skills, melee extras and per-tick AI all
 * branch on one authority string fixed at construction. Spawning is gated by height, a level-wide
 * cap, world data recording the authority as obtained, and one living boss per authority.
 * finalizeSpawn and tick both call initializeBossAuthority, which a persistent-data flag keeps to
 * one run per entity. Shared state sits in the entity's persistent NBT (flags, counters, wife and
 * grab UUIDs), read and written by the tick, hurt, die and attack hooks alike. Form changes reach
 * clients through GluttonyEclipseSyncPacket, on transform and revert and again whenever a player
 * starts tracking the boss.
 */
package com.pelromex.rezerotensura.entity;

import com.pelromex.rezerotensura.ReZeroTensura;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pririrex.iseng.events.GreedSkillHandler;
import net.pririrex.iseng.events.PrideSkillHandler;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Rotations;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Extending Zombie reuses zombie targeting and melee; the overrides below turn off burning in
 * daylight, water conversion, idle sounds and distance despawning.
 */
public class SinArchbishopBossEntity extends Zombie {
    /**
     * Set only by the constructor, so the entity type's factory decides it; "greed", "sloth",
     * "wrath", "lust", "gluttony" and "pride" get behaviour, and any other value falls to the
     * default branches (generic name, no sound, no skill, no tick AI).
     */
    private final String authorityType;
    /**
     * Players join this bar in startSeenByPlayer and leave it in stopSeenByPlayer; tick updates
     * its progress.
     */
    private final ServerBossEvent bossEvent;

    /**
     * Lust transformation candidates; each id is checked against the entity type registry when
     * used, so ids whose types are not registered are skipped.
     */
    private static final String[] LUST_STRONG_FORMS = {
        "minecraft:warden",
        "minecraft:wither",
        "minecraft:ender_dragon",
        "tensura:charybdis",
        "tensura:ifrit",
        "tensura:sylphide",
        "tensura:undine",
        "tensura:war_gnome",
        "tensura:akash"
    };

    public SinArchbishopBossEntity(EntityType<? extends Zombie> entityType, Level level, String authorityType) {
        super(entityType, level);
        this.authorityType = authorityType;
        this.xpReward = 100;
        // The bar starts with the authority title; setCustomName later replaces it whenever a
        // non-null name is set.
        this.bossEvent = new ServerBossEvent(getBossDisplayName(authorityType), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    /**
     * Unknown authority strings get the generic title; the result names both the boss bar and the
     * visible name tag.
     */
    public static Component getBossDisplayName(String authorityType) {
        return switch (authorityType) {
            case "greed" -> Component.literal("Sin Archbishop of Greed — Regulus Corneas").withStyle(ChatFormatting.DARK_PURPLE);
            case "sloth" -> Component.literal("Sin Archbishop of Sloth — Petelgeuse Romanée-Conti").withStyle(ChatFormatting.DARK_PURPLE);
            case "wrath" -> Component.literal("Sin Archbishop of Wrath — Sirius Romanée-Conti").withStyle(ChatFormatting.DARK_PURPLE);
            case "lust" -> Component.literal("Sin Archbishop of Lust — Capella Emerada Lugunica").withStyle(ChatFormatting.DARK_PURPLE);
            case "gluttony" -> Component.literal("Sin Archbishop of Gluttony — Louis Arneb").withStyle(ChatFormatting.DARK_PURPLE);
            case "pride" -> Component.literal("Sin Archbishop of Pride — Stride Vollachia").withStyle(ChatFormatting.DARK_PURPLE);
            default -> Component.literal("Sin Archbishop of the Witch Cult").withStyle(ChatFormatting.DARK_PURPLE);
        };
    }

    /**
     * Sent once per boss by tryAnnounceBossWithin30Blocks to each player in range.
     */
    public static Component getBossIntroChatLine(String authorityType) {
        String text = switch (authorityType) {
            case "greed" -> "I am the Sin Archbishop of the Witch Cult, representing 'Greed'—Regulus Corneas";
            case "sloth" -> "I am the Sin Archbishop of the Witch Cult, representing 'Sloth'—Petelgeuse Romanée-Conti";
            case "wrath" -> "I am the Sin Archbishop of the Witch Cult, representing 'Wrath'—Sirius Romanée-Conti";
            case "lust" -> "I am the Sin Archbishop of the Witch Cult, representing 'Lust'—Capella Emerada Lugunica";
            case "gluttony" -> "I am the Sin Archbishop of the Witch Cult, representing 'Gluttony'—Louis Arneb";
            case "pride" -> "I am the Sin Archbishop of the Witch Cult, representing 'Pride'—Stride Vollachia";
            default -> "I am a Sin Archbishop of the Witch Cult.";
        };
        return Component.literal(text).withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * Pride and unknown authorities return null, so callers must null-check; the announcement does
     * and then sends only the chat line.
     */
    public static @Nullable SoundEvent getBossIntroSound(String authorityType) {
        return switch (authorityType) {
            case "greed" -> ModSounds.BOSS_GREED.get();
            case "sloth" -> ModSounds.BOSS_SLOTH.get();
            case "wrath" -> ModSounds.BOSS_WRATH.get();
            case "lust" -> ModSounds.BOSS_LUST.get();
            case "gluttony" -> ModSounds.BOSS_GLUTTONY.get();
            default -> null;
        };
    }

    /**
     * Walks every entity in the level, so its cost grows with the entity count; spawn checks call
     * it once per attempt.
     */
    public static int countAliveBossesInLevel(ServerLevel serverLevel) {
        int count = 0;
        for (Entity entity : serverLevel.getAllEntities()) {
            if (entity instanceof SinArchbishopBossEntity boss && boss.isAlive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks run cheapest first: height, level-wide cap, obtained authority, same-authority
     * duplicate, then the vanilla mob rules; the first failing check returns false.
     */
    public static boolean checkBossSpawnRules(EntityType<SinArchbishopBossEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (level instanceof ServerLevel serverLevel) {
            if (pos.getY() < 80) {
                return false;
            }
            // With two bosses of any authority alive, every further natural spawn in that level is
            // refused.
            if (countAliveBossesInLevel(serverLevel) >= 2) {
                return false;
            }
            // No instance exists yet, so the authority comes from the registry path of the type;
            // for example "zombie_lust" gives "lust", while an unmatched path gives "" and skips
            // the obtained check.
            String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
            String auth = switch (entityId) {
                case "zombie_greed" -> "greed";
                case "zombie_sloth" -> "sloth";
                case "zombie_pride" -> "pride";
                case "zombie_gluttony" -> "gluttony";
                case "zombie_lust" -> "lust";
                case "zombie_wrath" -> "wrath";
                default -> "";
            };
            if (!auth.isEmpty() && AuthorityWorldData.isAuthorityObtained(serverLevel, auth)) {
                return false;
            }
            // Only one living boss of each authority per level
            for (Entity entity : serverLevel.getAllEntities()) {
                if (entity instanceof SinArchbishopBossEntity boss) {
                    if (boss.isAlive() && auth.equals(boss.getAuthorityType())) {
                        return false;
                    }
                }
            }
            // Only reached after every boss-specific gate passed; vanilla then applies its own
            // placement rules.
            return Mob.checkMobSpawnRules(type, level, spawnType, pos, random);
        }
        // Any accessor that is not a ServerLevel gets a refusal here.
        return false;
    }

    /**
     * Returning false keeps the boss from burning in daylight as zombies otherwise do.
     */
    protected boolean isSunSensitive() {
        return false;
    }

    /**
     * Returning false stops the zombie-to-drowned conversion underwater.
     */
    protected boolean convertsInWater() {
        return false;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        // A null ambient sound keeps the boss silent while idle; hurt and death use player sounds
        // instead.
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.PLAYER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    protected SoundEvent getStepSound() {
        return SoundEvents.GRASS_STEP;
    }

    /**
     * Returning false means the boss is never removed for being far from players.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Starting from Zombie.createAttributes keeps zombie-only attributes present, then the listed
     * values override; knockback resistance 0.5 cuts knockback by half.
     */
    public static AttributeSupplier.Builder createBossAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 5000.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    public String getAuthorityType() {
        return this.authorityType;
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The final field is assigned only after super(...) returns, so any call reaching this
        // override earlier sees a null bar; a null name leaves the bar title unchanged.
        if (name != null && this.bossEvent != null) {
            this.bossEvent.setName(name);
        }
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // Bosses placed by spawn paths that skip checkBossSpawnRules still meet the
        // obtained-authority check here; a discarded boss still returns the group data the caller
        // expects.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        if (level instanceof ServerLevel serverLevel) {
            if (AuthorityWorldData.isAuthorityObtained(serverLevel, authorityType)) {
                this.discard();
                return data;
            }
            initializeBossAuthority(serverLevel);
        }
        return data;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);

        CompoundTag data = this.getPersistentData();
        if (data.getBoolean("rezero_eclipse_active")) {
            String form = data.getString("rezero_eclipse_form");
            // An active flag with an empty form sends nothing.
            if (!form.isEmpty()) {
                PacketDistributor.sendToPlayer(
                        player,
                        new GluttonyEclipseSyncPacket(this.getId(), true, form, new CompoundTag())
                );
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            CompoundTag data = this.getPersistentData();
            // Fallback for bosses that never went through finalizeSpawn; the same obtained check
            // applies, and returning right after discard skips all work on the removed entity.
            if (!data.getBoolean("rezero_boss_initialized")) {
                if (AuthorityWorldData.isAuthorityObtained(serverLevel, authorityType)) {
                    this.discard();
                    return;
                }
                initializeBossAuthority(serverLevel);
            }

            // Health as a fraction of max drives the bar; for example 2500 of 5000 gives 0.5, and
            // the clamp keeps the value within 0 to 1.
            this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0f, 1f));

            // Called every tick but returns at once after the first announcement.
            tryAnnounceBossWithin30Blocks(serverLevel);

            // Greed has no case here; its behaviour lives in isInvulnerableTo, doHurtTarget and
            // die.
            switch (authorityType) {
                case "sloth" -> tickSlothBossAi(serverLevel);
                case "gluttony" -> tickGluttonyBossAi(serverLevel);
                case "lust" -> tickLustBossAi(serverLevel);
                case "wrath" -> tickWrathBossAi(serverLevel);
                case "pride" -> tickPrideBossAi(serverLevel);
            }
        }
    }

    /**
     * Fires at most once per boss because the flag is kept in persistent data; players arriving
     * later get no intro.
     */
    private void tryAnnounceBossWithin30Blocks(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        if (data.getBoolean("rezero_boss_intro_announced")) {
            return;
        }

        // The box query is coarse, and the predicate trims it to a 30-block sphere; a player 25
        // blocks off on both x and z is in the box but at a squared distance of 1250 over 900, so
        // excluded.
        List<ServerPlayer> nearbyPlayers = serverLevel.getEntitiesOfClass(
                ServerPlayer.class,
                this.getBoundingBox().inflate(30.0),
                p -> p.isAlive() && this.distanceToSqr(p) <= 30.0 * 30.0
        );
        if (nearbyPlayers.isEmpty()) {
            return;
        }

        // The flag is set before sending, so the line goes out once even if a send call fails.
        data.putBoolean("rezero_boss_intro_announced", true);

        Component introLine = getBossIntroChatLine(authorityType);
        SoundEvent voiceSound = getBossIntroSound(authorityType);
        for (ServerPlayer player : nearbyPlayers) {
            player.sendSystemMessage(introLine);
            if (voiceSound != null) {
                // The sound is sent to each listener alone, at the listener's own position, so
                // every player hears it once.
                player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(voiceSound), SoundSource.HOSTILE, player.getX(), player.getY(), player.getZ(), 1.5f, 1.0f, player.getRandom().nextLong()));
            }
        }
    }

    /**
     * Guarded by its own flag, so the finalizeSpawn and tick call sites can both reach it safely;
     * the flag is set before any setup, so a failure further down is never retried.
     */
    private void initializeBossAuthority(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        if (data.getBoolean("rezero_boss_initialized")) {
            return;
        }
        data.putBoolean("rezero_boss_initialized", true);
        // Keeps the boss from natural despawning in addition to the removeWhenFarAway override.
        this.setPersistenceRequired();

        // Set up custom name tag
        Component customBossName = getBossDisplayName(authorityType);
        // This also renames the boss bar through the setCustomName override.
        this.setCustomName(customBossName);
        this.setCustomNameVisible(true);
        
        // Initialization leaves the boss at full health, 5000 with the default attributes.
        this.setHealth(this.getMaxHealth());

        // Learn the authority skill and toggle it for greed, wrath and lust
        ManasSkill skill = switch (authorityType) {
            case "greed" -> ModSkills.GREED_LION_HEART.get();
            case "wrath" -> ModSkills.WRATH.get();
            case "sloth" -> ModSkills.SLOTH.get();
            case "pride" -> ModSkills.PRIDE.get();
            case "lust" -> ModSkills.LUST.get();
            case "gluttony" -> ModSkills.GLUTTONY.get();
            default -> null;
        };

        if (skill != null) {
            SkillAPI.getSkillsFrom(this).learnSkill(skill);
            // The instance is looked up after learning; a null result simply skips the toggle.
            ManasSkillInstance instance = SkillUtils.getSkillOrNull(this, skill);
            if (instance != null && (authorityType.equals("greed") || authorityType.equals("wrath") || authorityType.equals("lust"))) {
                instance.setToggled(true);
            }
        }

        // Greed specific: summon Regulus' wives once
        if (authorityType.equals("greed") && !data.getBoolean("rezero_wives_spawned")) {
            data.putBoolean("rezero_wives_spawned", true);
            data.putInt("rezero_greed_boss_kicks", 0);
            spawnRegulusWives(serverLevel);
        }

        // Gluttony specific: random Gluttony Eclipse forms
        else if (authorityType.equals("gluttony")) {
            // Forms are drawn once, and recording max health as the threshold means the first form
            // change comes after 50 points of damage.
            initializeGluttonyRandomForms();
            data.putFloat("rezero_gluttony_last_hp_threshold", this.getMaxHealth());
        }

        // Lust specific: provide pure magicule pool and ultraspeed regen
        else if (authorityType.equals("lust")) {
            // The NBT value is the pool tickLustBossAi spends; the max-magicule attribute and the
            // existence store are set to the same 3000, and the regeneration multiplier is set to
            // 0.
            double initialMp = 3000.0;
            data.putDouble("rezero_lust_boss_mp", initialMp);

            try {
                AttributeInstance maxMpAttr = this.getAttribute(TensuraAttributes.MAX_MAGICULE);
                if (maxMpAttr != null) {
                    maxMpAttr.setBaseValue(initialMp);
                }
                AttributeInstance mpRegenAttr = this.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
                if (mpRegenAttr != null) {
                    mpRegenAttr.setBaseValue(0.0);
                }

                IExistence ex = TensuraStorages.getExistenceFrom(this);
                ex.setMagicule(initialMp);
                ex.markDirty();

                if (ExtraSkills.ULTRASPEED_REGENERATION.isPresent()) {
                    SkillAPI.getSkillsFrom(this).learnSkill(ExtraSkills.ULTRASPEED_REGENERATION.get());
                    ManasSkillInstance regenInst = SkillUtils.getSkillOrNull(this, ExtraSkills.ULTRASPEED_REGENERATION.get());
                    if (regenInst != null) {
                        regenInst.setToggled(true);
                    }
                }
            } catch (Exception ignored) {}
        }
        // Lets players near a fresh spawn get the intro before the boss's first tick.
        tryAnnounceBossWithin30Blocks(serverLevel);
    }

    /**
     * Returns early when the list exists, so the chosen forms stay fixed for the boss's lifetime.
     */
    private void initializeGluttonyRandomForms() {
        CompoundTag data = this.getPersistentData();
        if (data.contains("rezero_gluttony_boss_forms", Tag.TAG_LIST)) {
            return;
        }

        List<String> pool = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Players and MISC-category types are excluded from the pool.
            if (type == EntityType.PLAYER || type.getCategory() == MobCategory.MISC) {
                continue;
            }
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (key == null) {
                continue;
            }
            String id = key.toString();
            // Ids under this mod's listed prefixes and any id containing "body" are also left out.
            if (id.startsWith("rezero_tensura:zombie_") || id.startsWith("rezero_tensura:great_") || id.startsWith("rezero_tensura:white_") || id.startsWith("rezero_tensura:black_") || id.contains("body")) {
                continue;
            }
            pool.add(id);
        }
        // The shuffle uses the default random source of Collections, not the entity's own random.
        Collections.shuffle(pool);
        ListTag formsList = new ListTag();
        // Takes up to five: a pool of 300 types yields five forms, a pool of 3 yields three, and
        // an empty pool yields an empty list, after which the gluttony AI never transforms.
        for (int i = 0; i < Math.min(5, pool.size()); i++) {
            formsList.add(StringTag.valueOf(pool.get(i)));
        }
        data.put("rezero_gluttony_boss_forms", formsList);
    }

    /**
     * Null or empty ids are ignored; storing the form lets startSeenByPlayer replay it to later
     * trackers.
     */
    public void transformBossInto(String entityTypeId) {
        if (entityTypeId == null || entityTypeId.isEmpty()) {
            return;
        }
        CompoundTag data = this.getPersistentData();
        data.putBoolean("rezero_eclipse_active", true);
        data.putString("rezero_eclipse_form", entityTypeId);

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                this,
                new GluttonyEclipseSyncPacket(this.getId(), true, entityTypeId, new CompoundTag())
        );
    }

    /**
     * Does nothing when no form is active, so repeated calls send no redundant packets.
     */
    public void revertBossForm() {
        CompoundTag data = this.getPersistentData();
        if (!data.getBoolean("rezero_eclipse_active")) {
            return;
        }
        data.putBoolean("rezero_eclipse_active", false);
        data.remove("rezero_eclipse_form");

        // The false flag with an empty form string tells clients to drop the form.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                this,
                new GluttonyEclipseSyncPacket(this.getId(), false, "", new CompoundTag())
        );
    }

    /**
     * Creates up to three villagers around the boss; a null create skips that slot, leaving its
     * UUID key unset.
     */
    private void spawnRegulusWives(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        // Offsets are x,z pairs 2.5 blocks out: +x, −x and +z of the boss.
        double[][] offsets = {{2.5, 0}, {-2.5, 0}, {0, 2.5}};
        for (int i = 0; i < 3; i++) {
            Villager wife = EntityType.VILLAGER.create(serverLevel);
            if (wife != null) {
                double wx = this.getX() + offsets[i][0];
                double wz = this.getZ() + offsets[i][1];
                // Snapping to the block and adding 0.5 centres the wife; a boss at x 10.3 puts the
                // first wife at block 12, then x 12.5, at the boss's own height.
                BlockPos spawnPos = BlockPos.containing(wx, this.getY(), wz);

                wife.moveTo(spawnPos.getX() + 0.5, this.getY(), spawnPos.getZ() + 0.5, this.getYRot(), 0f);
                wife.setPersistenceRequired();
                wife.setSilent(true);
                // These tags mark the villager as a wife, link it to this boss by UUID and record
                // its slot.
                wife.getPersistentData().putBoolean("rezero_regulus_wife", true);
                wife.getPersistentData().putUUID("rezero_regulus_husband", this.getUUID());
                wife.getPersistentData().putInt("rezero_wife_index", i);
                // Goals are added before the entity joins the level, so they are active from its
                // first tick.
                configureWifeAi(wife);

                serverLevel.addFreshEntity(wife);

                CompoundTag syncTag = new CompoundTag();
                syncTag.putInt("WifeIndex", i);
                // The marker form string and the WifeIndex tag are what the sync packet carries
                // for wives instead of an entity type id.
                PacketDistributor.sendToPlayersTrackingEntity(
                        wife,
                        new GluttonyEclipseSyncPacket(wife.getId(), true, "__regulus_wife__", syncTag)
                );

                // Keys rezero_wife_0 to rezero_wife_2 are what hasActiveWifeLink and die read
                // back.
                data.putUUID("rezero_wife_" + i, wife.getUUID());
            }
        }
    }

    /**
     * Silence is reapplied on every call, while the flee and panic goals are added only when the
     * villager does not hold them yet. Goals are not saved, so a loaded wife gets them again.
     */
    public static void configureWifeAi(Villager wife) {
        wife.setSilent(true);
        // Holding any AvoidEntityGoal counts as already configured.
        if (wife.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof AvoidEntityGoal)) {
            return;
        }
        wife.getPersistentData().putBoolean("rezero_wife_ai_configured", true);
        // At priority 0 the wife flees players within 28 blocks, with 1.35 as the walk and 1.55 as
        // the sprint speed modifier; PanicGoal at priority 1 runs at 1.5 speed.
        wife.goalSelector.addGoal(0, new AvoidEntityGoal<>(wife, Player.class, 28.0f, 1.35, 1.55));
        wife.goalSelector.addGoal(1, new PanicGoal(wife, 1.5));
    }

    /**
     * True when any stored wife is loaded in this level, alive and not tagged rezero_frozen; a
     * UUID lookup finds only loaded entities, so a wife in unloaded chunks does not count. With
     * two dead wives and one frozen, the result is false.
     */
    public boolean hasActiveWifeLink(ServerLevel currentLevel) {
        if (!authorityType.equals("greed")) {
            return false;
        }
        CompoundTag data = this.getPersistentData();
        for (int i = 0; i < 3; i++) {
            String key = "rezero_wife_" + i;
            if (data.hasUUID(key)) {
                UUID wifeId = data.getUUID(key);
                Entity entity = currentLevel.getEntity(wifeId);
                if (entity instanceof LivingEntity wife && wife.isAlive() && !wife.getPersistentData().getBoolean("rezero_frozen")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Checked only on the server; the client falls through to the zombie rule.
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            // Greed boss invulnerable if wives active
            if (authorityType.equals("greed") && hasActiveWifeLink(serverLevel)) {
                return true;
            }
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Runs the zombie damage first; the sloth reaction needs damage actually taken and a
        // positive amount.
        boolean damaged = super.hurt(source, amount);
        if (damaged && !level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            if (authorityType.equals("sloth") && amount > 0) {
                // A landed hit releases any grabbed target, dismisses the hands and stuns the
                // sloth AI for 25 ticks.
                cancelSlothBossUnseenHands(serverLevel, 25);
            }
        }
        return damaged;
    }

    @Override
    public void die(DamageSource cause) {
        // Cleanup runs before super.die, while the boss's data and the entities it refers to are
        // still reachable.
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            if (authorityType.equals("greed")) {
                CompoundTag bossData = this.getPersistentData();
                for (int i = 0; i < 3; i++) {
                    String key = "rezero_wife_" + i;
                    if (bossData.hasUUID(key)) {
                        Entity e = serverLevel.getEntity(bossData.getUUID(key));
                        if (e instanceof LivingEntity wife && wife.isAlive()) {
                            // Each living wife is unfrozen, healed to full and kept silent.
                            GreedSkillHandler.unfreezeEntity(serverLevel, wife);
                            wife.setHealth(wife.getMaxHealth());
                            wife.setSilent(true);
                        }
                    }
                }
            } else if (authorityType.equals("sloth")) {
                // A stun of 0 clears the hands without stunning a boss that is dying.
                cancelSlothBossUnseenHands(serverLevel, 0);
            } else if (authorityType.equals("pride")) {
                // Curses owned by this boss, or with no owner recorded, are removed from loaded
                // living entities in this level.
                for (Entity ent : serverLevel.getAllEntities()) {
                    if (ent instanceof LivingEntity living) {
                        if (living.getPersistentData().getBoolean("rezero_pride_cursed")) {
                            if (!living.getPersistentData().hasUUID("rezero_pride_curse_owner") || this.getUUID().equals(living.getPersistentData().getUUID("rezero_pride_curse_owner"))) {
                                PrideSkillHandler.removeCurseFromTarget(living);
                            }
                        }
                    }
                }
                // Players are then swept across the whole server, which also reaches cursed
                // players in other dimensions.
                for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                    if (sp.getPersistentData().getBoolean("rezero_pride_cursed")) {
                        if (!sp.getPersistentData().hasUUID("rezero_pride_curse_owner") || this.getUUID().equals(sp.getPersistentData().getUUID("rezero_pride_curse_owner"))) {
                            PrideSkillHandler.removeCurseFromTarget(sp);
                        }
                    }
                }
            }
        }
        super.die(cause);
    }

    /**
     * Releases the grab, resets the grab timer and removes the hands; every call runs the full
     * cleanup, even with nothing to release.
     */
    public void cancelSlothBossUnseenHands(ServerLevel serverLevel, int stunTicks) {
        CompoundTag data = this.getPersistentData();
        if (data.hasUUID("rezero_sloth_boss_caught_target")) {
            Entity caught = serverLevel.getEntity(data.getUUID("rezero_sloth_boss_caught_target"));
            if (caught instanceof LivingEntity livingCaught) {
                // The held target keeps 30% of its horizontal and 20% of its vertical speed;
                // hurtMarked has the server send the changed velocity to clients.
                livingCaught.setDeltaMovement(livingCaught.getDeltaMovement().multiply(0.3, 0.2, 0.3));
                livingCaught.hurtMarked = true;
            }
            data.remove("rezero_sloth_boss_caught_target");
        }
        data.putInt("rezero_sloth_boss_grab_ticks", 0);
        // Only a positive stun is written, so passing 0 leaves any running stun untouched.
        if (stunTicks > 0) {
            data.putInt("rezero_sloth_boss_stun_ticks", stunTicks);
        }

        // Removes stands owned by this boss within 64 blocks, plus any stand tagged
        // rezero_boss_hand, whatever its owner.
        List<ArmorStand> bossHands = serverLevel.getEntitiesOfClass(
                ArmorStand.class,
                this.getBoundingBox().inflate(64.0),
                e -> (e.getPersistentData().hasUUID("rezero_sloth_boss_hand_owner") && e.getPersistentData().getUUID("rezero_sloth_boss_hand_owner").equals(this.getUUID()))
                        || e.getPersistentData().getBoolean("rezero_boss_hand")
        );
        for (ArmorStand hand : bossHands) {
            serverLevel.sendParticles(ParticleTypes.SMOKE, hand.getX(), hand.getY() + 1.5, hand.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
            hand.discard();
        }

        serverLevel.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 0.85f, 1.3f);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The extras apply only when the melee hit landed on a living target on the server.
        boolean hurt = super.doHurtTarget(target);
        if (hurt && target instanceof LivingEntity livingTarget && level() instanceof ServerLevel serverLevel) {
            if (authorityType.equals("greed")) {
                int usedKicks = this.getPersistentData().getInt("rezero_greed_boss_kicks");
                // At most two kicks per boss, and only while the wife link holds; the count lives
                // in persistent data.
                if (usedKicks < 2 && hasActiveWifeLink(serverLevel)) {
                    this.getPersistentData().putInt("rezero_greed_boss_kicks", usedKicks + 1);
                    GreedSkillHandler.applyGravityKick(this, livingTarget);
                }
            } else if (authorityType.equals("gluttony")) {
                // Hunger level III for 8 seconds, Weakness II for 6 and Nausea for 5 (amplifiers
                // count from 0, durations in ticks).
                livingTarget.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 2));
                livingTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
                livingTarget.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                serverLevel.sendParticles(ParticleTypes.SOUL, livingTarget.getX(), livingTarget.getY() + 1.0, livingTarget.getZ(), 10, 0.3, 0.3, 0.3, 0.03);

                try {
                    for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(livingTarget).getLearnedSkills()) {
                        // Each learned skill with positive mastery loses 10, floored at 0: 25
                        // becomes 15 and 7 becomes 0.
                        if (inst.getMastery() > 0.0) {
                            inst.setMastery(Math.max(0.0, inst.getMastery() - 10.0));
                        }
                    }
                    SkillAPI.getSkillsFrom(livingTarget).markDirty();
                } catch (Exception ignored) {}
            } else if (authorityType.equals("pride")) {
                applyPrideBossCurse(serverLevel, livingTarget);
            }
            return true;
        }
        return hurt;
    }

    /**
     * While stunned it only counts down and returns, so the hands stay frozen where they were and
     * no grab or strike advances.
     */
    private void tickSlothBossAi(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        int stunTicks = data.getInt("rezero_sloth_boss_stun_ticks");
        if (stunTicks > 0) {
            data.putInt("rezero_sloth_boss_stun_ticks", stunTicks - 1);
            return;
        }

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            // The first player in the 28-block box is taken, in list order, not necessarily the
            // nearest; creative and spectator players are skipped.
            List<Player> nearbyPlayers = serverLevel.getEntitiesOfClass(
                    Player.class,
                    this.getBoundingBox().inflate(28.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
            );
            if (!nearbyPlayers.isEmpty()) {
                target = nearbyPlayers.get(0);
                this.setTarget(target);
            }
        }

        // The hand set is rebuilt each tick from stands owned by this boss within 64 blocks, so
        // hands beyond that range are no longer driven.
        List<ArmorStand> hands = serverLevel.getEntitiesOfClass(
                ArmorStand.class,
                this.getBoundingBox().inflate(64.0),
                e -> e.getPersistentData().hasUUID("rezero_sloth_boss_hand_owner")
                        && e.getPersistentData().getUUID("rezero_sloth_boss_hand_owner").equals(this.getUUID())
        );

        // Summon hands if target exists
        if (target != null && target.isAlive() && this.distanceToSqr(target) <= 28.0 * 28.0) {
            // The count is topped up to five only while a target is within 28 blocks.
            int desiredHands = 5;
            while (hands.size() < desiredHands) {
                ArmorStand hand = new ArmorStand(serverLevel, this.getX(), this.getY(), this.getZ());
                hand.setInvisible(true);
                hand.setNoGravity(true);
                hand.setInvulnerable(true);
                hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                hand.setHeadPose(new Rotations(0f, 0f, 270f));
                hand.getPersistentData().putUUID("rezero_sloth_boss_hand_owner", this.getUUID());
                serverLevel.addFreshEntity(hand);
                hands.add(hand);
            }

            // Grab logic
            LivingEntity caughtTarget = null;
            int grabTicks = data.getInt("rezero_sloth_boss_grab_ticks");
            // A running grab ticks down and holds only while the target is alive and within 28
            // blocks; otherwise it is dropped.
            if (grabTicks > 0 && data.hasUUID("rezero_sloth_boss_caught_target")) {
                Entity ent = serverLevel.getEntity(data.getUUID("rezero_sloth_boss_caught_target"));
                if (ent instanceof LivingEntity le && le.isAlive() && this.distanceToSqr(le) <= 28.0 * 28.0) {
                    caughtTarget = le;
                    data.putInt("rezero_sloth_boss_grab_ticks", grabTicks - 1);
                } else {
                    data.remove("rezero_sloth_boss_caught_target");
                    data.putInt("rezero_sloth_boss_grab_ticks", 0);
                }
            }

            // New grabs start on ticks divisible by 20, only when nothing is held and the target
            // is within 22 blocks, and last 65 ticks.
            if (caughtTarget == null && this.tickCount % 20 == 0 && this.distanceToSqr(target) <= 22.0 * 22.0) {
                caughtTarget = target;
                data.putUUID("rezero_sloth_boss_caught_target", target.getUUID());
                data.putInt("rezero_sloth_boss_grab_ticks", 65);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1.0f, 0.75f);
            }

            // Let hands strike if available
            if (this.tickCount % 8 == 0) {
                for (ArmorStand hand : hands) {
                    if (!hand.getPersistentData().contains("rezero_sloth_boss_strike_ticks")) {
                        hand.getPersistentData().putInt("rezero_sloth_boss_strike_ticks", 10);
                        break;
                    }
                }
            }

            float[] grabHeights = new float[]{0.40f, 0.65f, 0.85f};
            float[] grabAngles = new float[]{-35f, 0f, 35f};

            if (caughtTarget != null) {
                Vec3 look = this.getViewVector(1.0f);
                Vec3 horizLook = new Vec3(look.x, 0.0, look.z);
                if (horizLook.lengthSqr() > 0.001) {
                    horizLook = horizLook.normalize();
                }
                // The hold point is 4 blocks ahead on the horizontal look direction and 1.4 up;
                // the zero-length check keeps normalize off a vertical look.
                Vec3 holdPos = this.position().add(horizLook.scale(4.0)).add(0, 1.4, 0);
                // Velocity is set to 35% of the gap each tick, so a 10-block gap gives 3.5 blocks
                // per tick, shrinking as the target closes in.
                Vec3 pullVec = holdPos.subtract(caughtTarget.position()).scale(0.35);
                caughtTarget.setDeltaMovement(pullVec);
                // Clearing fall distance keeps the held target from taking fall damage when
                // released.
                caughtTarget.fallDistance = 0f;
                caughtTarget.hurtMarked = true;

                if (this.tickCount % 15 == 0) {
                    // Resetting invulnerableTime lets the 6-damage squeeze land every 15 ticks
                    // despite hit cooldown.
                    caughtTarget.invulnerableTime = 0;
                    caughtTarget.hurt(this.damageSources().mobAttack(this), 6.0f);
                    serverLevel.sendParticles(
                            ParticleTypes.CRIT,
                            caughtTarget.getX(),
                            caughtTarget.getY() + caughtTarget.getBbHeight() * 0.5,
                            caughtTarget.getZ(),
                            8,
                            0.25,
                            0.25,
                            0.25,
                            0.05
                    );
                }
            }

            // Apply poses
            for (int i = 0; i < hands.size(); i++) {
                ArmorStand hand = hands.get(i);
                hand.setHeadPose(new Rotations(0f, 0f, 270f));

                // The first three hands grip the held target at 40%, 65% and 85% of its height,
                // angled −35, 0 and 35 degrees around the boss's yaw.
                if (caughtTarget != null && i < 3) {
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND_CLOSED.get()));
                    float hOffset = grabHeights[i % grabHeights.length];
                    float gAngle = grabAngles[i % grabAngles.length];

                    Vec3 offset = Vec3.directionFromRotation(0f, this.getYRot() + gAngle).scale(0.35);
                    Vec3 targetHandPos = caughtTarget.position()
                            .add(offset)
                            .add(0, caughtTarget.getBbHeight() * hOffset - 1.70, 0);

                    // Moving 45% of the remaining distance each tick eases the hand in instead of
                    // snapping.
                    Vec3 nextPos = hand.position().add(targetHandPos.subtract(hand.position()).scale(0.45));
                    hand.teleportTo(nextPos.x, nextPos.y, nextPos.z);
                    hand.setYRot(this.getYRot() + gAngle + 180f);
                } else if (hand.getPersistentData().contains("rezero_sloth_boss_strike_ticks")) {
                    int ticks = hand.getPersistentData().getInt("rezero_sloth_boss_strike_ticks") - 1;
                    Vec3 startPos = this.getEyePosition().add(this.getViewVector(1.0f).scale(1.2));
                    Vec3 targetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
                    // After the decrement, ticks 9 to 5 map forward by (10 − t)/6 (9 gives about
                    // 0.17, 5 about 0.83) and ticks 4 to 0 map back by t/4 (4 gives 1.0, 0 gives
                    // 0), so the hand reaches out and returns.
                    double progress = ticks > 4 ? (10.0 - ticks) / 6.0 : (ticks / 4.0);
                    
                    Vec3 currentPos = startPos.lerp(targetPos, progress);
                    hand.teleportTo(currentPos.x, currentPos.y - 1.70, currentPos.z);
                    
                    Vec3 dir = targetPos.subtract(startPos);
                    // Yaw from atan2 minus 90 turns the direction into a facing angle; a pure +z
                    // direction gives 90 − 90 = 0.
                    float yRot = (float) (Mth.atan2(dir.z, dir.x) * (180f / Math.PI)) - 90f;
                    hand.setYRot(yRot);
                    
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ticks > 4 ? ReZeroTensura.UNSEEN_HAND_CLOSED.get() : ReZeroTensura.UNSEEN_HAND.get()));

                    // The 5 damage lands once per strike, at tick 5, and only within 24 blocks.
                    if (ticks == 5 && this.distanceToSqr(target) <= 24.0 * 24.0) {
                        target.invulnerableTime = 0;
                        target.hurt(this.damageSources().mobAttack(this), 5.0f);
                    }
                    
                    // At 0 the timer is removed, which frees this hand for the next strike.
                    if (ticks <= 0) {
                        hand.getPersistentData().remove("rezero_sloth_boss_strike_ticks");
                    } else {
                        hand.getPersistentData().putInt("rezero_sloth_boss_strike_ticks", ticks);
                    }
                } else {
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                    // Idle hands fan out 32 degrees apart behind the boss, centred on its back;
                    // with five hands the offsets are −64, −32, 0, 32 and 64 degrees.
                    double angle = (i - (hands.size() - 1) / 2.0) * 32.0;
                    Vec3 offset = Vec3.directionFromRotation(0f, this.getYRot() + 180f + (float) angle).scale(0.95);
                    // Heights alternate between 1.10 and 1.75 above the boss by index parity, less
                    // the same 1.70 head offset.
                    Vec3 targetPos = this.position().add(offset).add(0, 1.10 + (i % 2) * 0.65 - 1.70, 0);
                    Vec3 nextPos = hand.position().add(targetPos.subtract(hand.position()).scale(0.25));
                    hand.teleportTo(nextPos.x, nextPos.y, nextPos.z);
                    hand.setYRot(this.getYRot());
                }
            }
        } else {
            // Without a target in range, every hand is removed and the grab state cleared.
            for (ArmorStand h : hands) {
                h.discard();
            }
            data.remove("rezero_sloth_boss_caught_target");
            data.putInt("rezero_sloth_boss_grab_ticks", 0);
        }
    }

    private void tickGluttonyBossAi(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        // Rebuilds forms for bosses whose list is missing, such as gluttony bosses that skipped
        // initialization.
        if (!data.contains("rezero_gluttony_boss_forms", Tag.TAG_LIST)) {
            initializeGluttonyRandomForms();
        }

        // Health must fall 50 below the last recorded threshold; from 5000, health 4960 does
        // nothing, while 4940 records 4940 and transforms. Healing never raises the threshold.
        float lastThreshold = data.contains("rezero_gluttony_last_hp_threshold") ? data.getFloat("rezero_gluttony_last_hp_threshold") : this.getMaxHealth();
        if (lastThreshold - this.getHealth() >= 50f) {
            data.putFloat("rezero_gluttony_last_hp_threshold", this.getHealth());
            ListTag forms = data.getList("rezero_gluttony_boss_forms", Tag.TAG_STRING);
            if (!forms.isEmpty()) {
                // The pick is uniform over the stored list, so the same form can repeat.
                String randomForm = forms.getString(this.random.nextInt(forms.size()));
                transformBossInto(randomForm);
                serverLevel.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 1.0, this.getZ(), 25, 0.4, 0.5, 0.4, 0.05);
                serverLevel.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.85f);
            }
        }
    }

    private void tickLustBossAi(ServerLevel serverLevel) {
        CompoundTag data = this.getPersistentData();
        
        LivingEntity target = this.getTarget();
        // Combat means a living target within 32 blocks; leaving it reverts any form.
        boolean inCombat = target != null && target.isAlive() && this.distanceToSqr(target) <= 32.0 * 32.0;

        if (!inCombat) {
            if (data.getBoolean("rezero_eclipse_active")) {
                revertBossForm();
            }
        } else {
            // An untransformed boss takes a form once it has lost any health; on ticks divisible
            // by 200 a form is chosen again even at full health or when already transformed.
            if (this.getHealth() < this.getMaxHealth() || this.tickCount % 200 == 0) {
                if (!data.getBoolean("rezero_eclipse_active") || this.tickCount % 200 == 0) {
                    List<String> availableStrong = new ArrayList<>();
                    for (String candidate : LUST_STRONG_FORMS) {
                        ResourceLocation rl = ResourceLocation.tryParse(candidate);
                        if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                            availableStrong.add(candidate);
                        }
                    }
                    if (!availableStrong.isEmpty()) {
                        String chosen = availableStrong.get(this.random.nextInt(availableStrong.size()));
                        transformBossInto(chosen);
                        serverLevel.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + 1.2, this.getZ(), 12, 0.5, 0.5, 0.5, 0.03);
                    }
                }
            }
        }

        // Self regeneration consuming pure magicule
        double currentMp = data.contains("rezero_lust_boss_mp") ? data.getDouble("rezero_lust_boss_mp") : 3000.0;
        if (currentMp > 0.0) {
            if (TensuraMobEffects.INSTANT_REGENERATION.isPresent() && this.tickCount % 20 == 0) {
                // The effect lasts 40 ticks and is renewed every 20, so it stays on while magicule
                // remains.
                this.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSTANT_REGENERATION.get()), 40, 0, false, true, true));
            }

            // Every 4 ticks it heals the least of missing health, 40 and what the pool can buy at
            // 3 magicule per point; 90 magicule with 100 missing heals 30 and empties the pool.
            if (this.tickCount % 4 == 0 && this.getHealth() < this.getMaxHealth()) {
                float missingHp = this.getMaxHealth() - this.getHealth();
                double mpPerHp = 3.0;
                float maxAffordableHeal = (float) (currentMp / mpPerHp);
                float healAmount = Math.min(missingHp, Math.min(40f, maxAffordableHeal));
                if (healAmount > 0.0f) {
                    double spentMp = healAmount * mpPerHp;
                    // The floor at 0 guards against float rounding pushing the pool negative.
                    double nextMp = Math.max(0.0, currentMp - spentMp);
                    data.putDouble("rezero_lust_boss_mp", nextMp);

                    try {
                        // The Tensura store mirrors the NBT pool; failures here leave only the NBT
                        // value changed.
                        IExistence ex = TensuraStorages.getExistenceFrom(this);
                        ex.setMagicule(nextMp);
                        ex.markDirty();
                    } catch (Exception ignored) {}

                    this.heal(healAmount);
                    serverLevel.sendParticles(ParticleTypes.COMPOSTER, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 12, 0.45, 0.50, 0.45, 0.05);
                    serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() * 0.60, this.getZ(), 6, 0.40, 0.40, 0.40, 0.03);

                    // Draining the pool disables regeneration at once; the else branch below
                    // repeats this on every later tick.
                    if (nextMp <= 0.0) {
                        disableLustBossUltraspeedRegen(serverLevel);
                    }
                }
            }
        } else {
            disableLustBossUltraspeedRegen(serverLevel);
        }
    }

    /**
     * Removes the effect only when present and forgets the skill only when learned, so repeated
     * calls do nothing more.
     */
    private void disableLustBossUltraspeedRegen(ServerLevel serverLevel) {
        if (TensuraMobEffects.INSTANT_REGENERATION.isPresent()) {
            Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSTANT_REGENERATION.get());
            if (this.hasEffect(holder)) {
                this.removeEffect(holder);
            }
        }
        try {
            if (ExtraSkills.ULTRASPEED_REGENERATION.isPresent()) {
                ManasSkillInstance regenInst = SkillUtils.getSkillOrNull(this, ExtraSkills.ULTRASPEED_REGENERATION.get());
                if (regenInst != null) {
                    SkillAPI.getSkillsFrom(this).forgetSkill(regenInst);
                    SkillAPI.getSkillsFrom(this).markDirty();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The wrath tick only adds flame particles every 15 ticks.
     */
    private void tickWrathBossAi(ServerLevel serverLevel) {
        // Occasional flame particles
        if (this.tickCount % 15 == 0) {
            serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 1.0, this.getZ(), 4, 0.5, 0.5, 0.5, 0.02);
        }
    }

    /**
     * Runs every 60 ticks: curse the target if within 16 blocks, then curse one more uncursed
     * nearby mob.
     */
    private void tickPrideBossAi(ServerLevel serverLevel) {
        // Periodic puppet curse utility
        if (this.tickCount % 60 == 0) {
            LivingEntity target = this.getTarget();
            if (target != null && target.isAlive() && this.distanceToSqr(target) <= 16.0 * 16.0) {
                applyPrideBossCurse(serverLevel, target);
            }

            // Enslave a nearby mob as a puppet
            List<Mob> nearbyMobs = serverLevel.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(16.0),
                    m -> m != this && m.isAlive() && !m.getPersistentData().getBoolean("rezero_pride_cursed"));
            // The first mob in list order becomes the puppet; it is given the boss's target
            // whenever one is set, even one beyond the 16-block range.
            if (!nearbyMobs.isEmpty()) {
                Mob puppet = nearbyMobs.get(0);
                applyPrideBossCurse(serverLevel, puppet);
                if (target != null) {
                    puppet.setTarget(target);
                }
            }
        }
    }

    private void applyPrideBossCurse(ServerLevel serverLevel, LivingEntity target) {
        // Players always get ring type 0; other entities get a random type from 0 to 4.
        int ringType = target instanceof Player ? 0 : this.random.nextInt(5);
        CompoundTag tData = target.getPersistentData();
        tData.putBoolean("rezero_pride_cursed", true);
        // The owner UUID is what die matches when it removes this boss's curses.
        tData.putUUID("rezero_pride_curse_owner", this.getUUID());
        tData.putInt("rezero_pride_ring_type", ringType);
        tData.putInt("rezero_pride_ring_count", 1);

        // Only non-players are enslaved; players are just marked.
        if (!(target instanceof Player)) {
            PrideSkillHandler.enslaveTargetAsPuppet(this, target);
        }

        // The dust colour comes from the ring type, at size 1.5, sent as 18 particles at eye
        // height.
        DustParticleOptions dust = new DustParticleOptions(PrideSkillHandler.getRingParticleColor(ringType), 1.5f);
        serverLevel.sendParticles(dust, target.getX(), target.getEyeY(), target.getZ(), 18, 0.3, 0.3, 0.3, 0.02);
    }
}
