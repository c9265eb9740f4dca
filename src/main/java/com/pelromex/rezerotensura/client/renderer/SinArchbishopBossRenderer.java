/*
 * Draws the Sin Archbishop boss with the vanilla player model, choosing a skin and a body scale
 * from the entity's authority type string. The constructor fixes the model shape once. On each
 * frame, render turns all overlay parts on, scale shrinks the pose, and getTextureLocation maps
 * the type to one of six skins.
 */
package com.pelromex.rezerotensura.client.renderer;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Sin Archbishop Boss — reuses Player entity model with custom skins.
 * Per-authority texture switching.
 */
public class SinArchbishopBossRenderer extends HumanoidMobRenderer<SinArchbishopBossEntity, PlayerModel<SinArchbishopBossEntity>> {

    /**
     * One skin per authority; greed also serves as the fallback for any other type string.
     */
    private static final ResourceLocation TEX_GREED    =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_greed.png");
    private static final ResourceLocation TEX_SLOTH    =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_sloth.png");
    private static final ResourceLocation TEX_WRATH    =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_wrath.png");
    private static final ResourceLocation TEX_LUST     =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_lust.png");
    private static final ResourceLocation TEX_GLUTTONY =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_gluttony.png");
    private static final ResourceLocation TEX_PRIDE    =
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_pride.png");

    /**
     * The slim flag picks both the slim-armed baked layer and the model's slim arm handling, so
     * the two always agree; 0.5f is the shadow radius.
     */
    public SinArchbishopBossRenderer(EntityRendererProvider.Context ctx, boolean slim) {
        super(ctx,
                new PlayerModel<>(
                        ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER),
                        slim
                ),
                0.5f
        );
    }

    /**
     * A gluttony boss is drawn at 0.68 of model size and every other type at 0.9375, so gluttony
     * ends up about 27 percent smaller than the rest (0.68 / 0.9375 ≈ 0.725).
     */
    @Override
    protected void scale(SinArchbishopBossEntity entity, PoseStack pose, float partialTick) {
        String type = entity.getAuthorityType();
        if ("gluttony".equals(type)) {
            pose.scale(0.68f, 0.68f, 0.68f);
        } else {
            pose.scale(0.9375f, 0.9375f, 0.9375f);
        }
    }

    /**
     * Every boss this renderer draws shares this one model instance, so the overlay parts and the
     * adult flag are reset before each draw rather than kept from an earlier frame.
     */
    @Override
    public void render(SinArchbishopBossEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        model.hat.visible         = true;
        model.jacket.visible      = true;
        model.leftPants.visible   = true;
        model.rightPants.visible  = true;
        model.leftSleeve.visible  = true;
        model.rightSleeve.visible = true;
        model.young               = false;
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    /**
     * Matching is exact and case-sensitive, so a type such as "Greed" with a capital letter falls
     * to the default and shows the greed skin.
     */
    @Override
    public ResourceLocation getTextureLocation(SinArchbishopBossEntity entity) {
        return switch (entity.getAuthorityType()) {
            case "greed"    -> TEX_GREED;
            case "sloth"    -> TEX_SLOTH;
            case "wrath"    -> TEX_WRATH;
            case "lust"     -> TEX_LUST;
            case "gluttony" -> TEX_GLUTTONY;
            case "pride"    -> TEX_PRIDE;
            default         -> TEX_GREED;
        };
    }
}
