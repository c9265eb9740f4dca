package net.pririrex.iseng.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Shadow Clone — drawn with the player model and the default player skin, darkened by the
 * clone's darkness.
 */
public class ShadowCloneRenderer extends HumanoidMobRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public ShadowCloneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    /**
     * Darkness 0 keeps the light as it is and 100 renders at light level 0, by scaling the block
     * light (bits 4-7) and the sky light (bits 20-23) of the packed light.
     */
    @Override
    public void render(ShadowCloneEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        int keep = 100 - entity.getDarkness();
        int block = ((packedLight >> 4) & 15) * keep / 100;
        int sky = ((packedLight >> 20) & 15) * keep / 100;
        super.render(entity, entityYaw, partialTick, pose, buffer, (sky << 20) | (block << 4));
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowCloneEntity entity) {
        return TEXTURE;
    }
}
