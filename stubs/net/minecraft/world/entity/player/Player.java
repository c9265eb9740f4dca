// Stand-in for Minecraft's Player: only what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        // The game places a new player one block above pos (Y plus 1); this stub keeps pos's own
        // Y.
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * The game's player attributes also include the block and entity interaction ranges and mining
     * speed; only these four are added here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        // Read from the instabuild ability here; in the game this is abstract and each player
        // answers from its game mode.
        return abilities.instabuild;
    }

    /**
     * Does nothing here; the game's resets the open menu to the player's own inventory menu.
     */
    public void closeContainer() {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /**
     * Only the event and plain attack damage remain: the game also scales by attack cooldown and
     * adds criticals, sweeps, knockback and enchantment damage.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) setLastHurtMob(target);
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (isSpectator() || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target)).isCanceled()) {
            return InteractionResult.PASS;
        }
        return target.interact(this, hand);
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also applies the drowning, fall, fire and freeze damage game rules to players;
        // none are checked here.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.bypassesInvulnerability();
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        // No hunger here: the game's tick also updates food data on the server.
        super.tick();
        // Items within reach are touched each tick, as the game's aiStep does.
        if (isAlive() && !isSpectator()) level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0)).forEach(item -> item.playerTouch(this));
        // The pose follows the shift key unless flying; another pose (asleep, dying) is kept.
        if (getPose() == Pose.STANDING || getPose() == Pose.CROUCHING) setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    protected void tickDeath() {
        deathTime = Math.min(deathTime + 1, 20);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike the game's, the ender chest, score, hunger timer and exhaustion, and the fly and
        // walk speeds are not written.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        CompoundTag abilitiesTag = new CompoundTag();
        abilitiesTag.putBoolean("invulnerable", abilities.invulnerable);
        abilitiesTag.putBoolean("flying", abilities.flying);
        abilitiesTag.putBoolean("mayfly", abilities.mayfly);
        abilitiesTag.putBoolean("instabuild", abilities.instabuild);
        abilitiesTag.putBoolean("mayBuild", abilities.mayBuild);
        tag.put("abilities", abilitiesTag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        if (tag.contains("foodLevel")) {
            foodData.setFoodLevel(tag.getInt("foodLevel"));
            foodData.setSaturation(tag.getFloat("foodSaturationLevel"));
        }
        if (tag.contains("abilities", Tag.TAG_COMPOUND)) {
            CompoundTag abilitiesTag = tag.getCompound("abilities");
            abilities.invulnerable = abilitiesTag.getBoolean("invulnerable");
            abilities.flying = abilitiesTag.getBoolean("flying");
            abilities.mayfly = abilitiesTag.getBoolean("mayfly");
            abilities.instabuild = abilitiesTag.getBoolean("instabuild");
            abilities.mayBuild = abilitiesTag.getBoolean("mayBuild");
        }
    }
}
