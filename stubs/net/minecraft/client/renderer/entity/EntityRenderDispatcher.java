// Stand-in for Minecraft's EntityRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer;
    private final EntityRendererProvider.Context context;
    private final PlayerRenderer playerRenderer;

    public EntityRenderDispatcher(ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderer, ItemInHandRenderer itemInHandRenderer,
                                  ResourceManager resourceManager, EntityModelSet modelSet, Font font) {
        this.itemInHandRenderer = itemInHandRenderer;
        this.context = new EntityRendererProvider.Context(this, itemRenderer, blockRenderer, itemInHandRenderer, resourceManager, modelSet, font);
        this.playerRenderer = new PlayerRenderer(context, false);
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        // The game's own renderers for the vanilla types the mod draws; a mod's may replace them.
        renderers.put(EntityType.ZOMBIE, new ZombieRenderer(context));
        renderers.put(EntityType.VILLAGER, new VillagerRenderer(context));
        providers.forEach((type, provider) -> renderers.put(type, ((EntityRendererProvider) provider).create(context)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Every client player gets the one wide-arm renderer here; the game picks a slim or wide
        // one by the player's skin.
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) playerRenderer;
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only the entity's own renderer runs; the game's dispatcher also draws shadows, fire and
        // debug hitboxes.
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTicks);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
