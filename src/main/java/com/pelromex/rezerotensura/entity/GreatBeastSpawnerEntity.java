/*
 * Serves as an invisible, silent zombie-based marker that, once spawned, calls the gluttony
 * handler to create a Great Beast at its block position and facing, then removes itself. A
 * persistent-data flag, rezero_beast_spawned, is shared by finalizeSpawn and tick. Whichever of
 * them runs first spawns the beast, and the other does not repeat it. Only the tick path passes a
 * stored Vainglory owner and the current target on to the beast.
 */
package com.pelromex.rezerotensura.entity;

import net.pririrex.iseng.events.GluttonySkillHandler;
import net.pririrex.iseng.events.MelancholyAndVaingloryHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public class GreatBeastSpawnerEntity extends Zombie {
    /**
     * Key handed unchanged to spawnGreatBeastAt to choose which beast to create.
     */
    private final String beastKey;

    public GreatBeastSpawnerEntity(EntityType<? extends Zombie> type, Level world, String beastKey) {
        super(type, world);
        this.beastKey = beastKey;
        // Entitas ini hanya penanda spawn, jadi dibuat ghaib dan senyap
        this.setInvisible(true);
        this.setSilent(true);
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData entityData) {
        // The superclass setup runs first, so its result is still returned even when the marker is
        // discarded straight after.
        SpawnGroupData result = super.finalizeSpawn(world, difficulty, reason, entityData);
        if (world instanceof ServerLevel serverLevel) {
            // Cek apakah sudah pernah di-trigger untuk mencegah duplikat
            if (!this.getPersistentData().getBoolean("rezero_beast_spawned")) {
                this.getPersistentData().putBoolean("rezero_beast_spawned", true);
                GluttonySkillHandler.spawnGreatBeastAt(serverLevel, beastKey, this.blockPosition(), this.getYRot(), null, false);
                this.discard();
            }
        }
        return result;
    }

    @Override
    public void tick() {
        // On the server the marker never outlives one tick: it spawns the beast if the flag is
        // unset, then is discarded either way. On the client it ticks as a normal zombie.
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel serverLevel) {
            // Fallback jika finalizeSpawn belum memunculkan Great Beast
            if (!this.getPersistentData().getBoolean("rezero_beast_spawned")) {
                this.getPersistentData().putBoolean("rezero_beast_spawned", true);
                LivingEntity beast = GluttonySkillHandler.spawnGreatBeastAt(serverLevel, beastKey, this.blockPosition(), this.getYRot(), null, false);
                // Vainglory's control tag and target, set on the marker, go on to the beast
                if (beast instanceof Mob mob && this.getPersistentData().hasUUID(MelancholyAndVaingloryHandler.TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)) {
                    mob.getPersistentData().putUUID(MelancholyAndVaingloryHandler.TAG_VAINGLORY_CONTROLLED_BEAST_OWNER, this.getPersistentData().getUUID(MelancholyAndVaingloryHandler.TAG_VAINGLORY_CONTROLLED_BEAST_OWNER));
                    mob.setTarget(this.getTarget());
                }
            }
            this.discard();
        } else {
            super.tick();
        }
    }
}
