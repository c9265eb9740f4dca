// Stand-in for Minecraft's Zombie: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    // In daylight under open sky, out of the rain and bareheaded, a zombie that burns in the sun catches fire now
    // and then (no light engine here: the sky counts as full light).
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive() && isSunSensitive() && getItemBySlot(EquipmentSlot.HEAD).isEmpty() && level().isDay() && !level().isRaining()
                && level().canSeeSky(BlockPos.containing(getX(), getEyeY(), getZ())) && random.nextFloat() * 30.0F < 1.2F) {
            igniteForSeconds(8.0F);
        }
    }

    protected boolean isSunSensitive() {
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
