// Stand-in for Minecraft's Zombie: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    private int inWaterTime;
    private int conversionTime = -1;

    // Eyes under water for 600 ticks start a 300-tick conversion into a drowned, for a zombie that converts. In
    // daylight under open sky, dry and bareheaded, one that burns in the sun catches fire now and then (no light
    // engine here: the sky counts as full light).
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !isAlive()) return;
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        if (conversionTime >= 0 && !isNoAi()) {
            if (--conversionTime < 0) convertTo(EntityType.DROWNED);
        } else if (convertsInWater() && !isNoAi()) {
            inWaterTime = level().getBlockState(eye).getFluidState().getType() == Fluids.WATER ? inWaterTime + 1 : -1;
            if (inWaterTime >= 600) conversionTime = 300;
        }
        if (!isRemoved() && isSunSensitive() && getItemBySlot(EquipmentSlot.HEAD).isEmpty() && level().isDay() && !level().isRaining()
                && level().canSeeSky(eye) && random.nextFloat() * 30.0F < 1.2F) {
            igniteForSeconds(8.0F);
        }
    }

    protected boolean isSunSensitive() {
        return true;
    }

    protected boolean convertsInWater() {
        return true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.FOLLOW_RANGE, 35.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
    }
}
