// Stand-in for Minecraft's DefaultAttributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.CAVE_SPIDER, CaveSpider.createCaveSpider().build());
        SUPPLIERS.put(EntityType.PHANTOM, Monster.createMonsterAttributes().build());
        SUPPLIERS.put(EntityType.PIG, Pig.createAttributes().build());
        SUPPLIERS.put(EntityType.RABBIT, Rabbit.createAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, Villager.createAttributes().build());
        SUPPLIERS.put(EntityType.WOLF, Wolf.createAttributes().build());
        SUPPLIERS.put(EntityType.DROWNED, Zombie.createAttributes().build());
        // The game gives the warden its own attribute set, not plain monster attributes.
        SUPPLIERS.put(EntityType.WARDEN, Monster.createMonsterAttributes().build());
        SUPPLIERS.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // An unlisted type falls back to plain mob attributes here; the game returns null.
        return supplier != null ? supplier : Mob.createMobAttributes().build();
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
