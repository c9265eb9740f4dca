// Stand-in for Minecraft's EntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import org.joml.Matrix4f;

public abstract class EntityRenderer<T extends Entity> {
    private static final ResourceLocation FONT_PAGE = ResourceLocation.withDefaultNamespace("default/0");

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    // Nothing is culled here: every entity is drawn.
    public boolean shouldRender(T entity, Frustum camera, double camX, double camY, double camZ) {
        return true;
    }

    public Vec3 getRenderOffset(T entity, float partialTicks) {
        return Vec3.ZERO;
    }

    // After the body, the name tag: listeners may force or hide it; otherwise a custom name set visible shows.
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(entity, entity.getDisplayName()));
        if (event.canRender() == TriState.TRUE || event.canRender() == TriState.DEFAULT && entity.hasCustomName() && entity.isCustomNameVisible()) {
            renderNameTag(entity, event.getContent(), poseStack, bufferSource, packedLight);
        }
    }

    // No glyphs: one quad as wide as the text, half a block above the entity, on the font's text layer.
    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float half = Minecraft.getInstance().font.width(name) * 0.025F / 2.0F, y = entity.getBbHeight() + 0.5F;
        VertexConsumer text = bufferSource.getBuffer(RenderType.text(FONT_PAGE));
        Matrix4f pose = poseStack.last().pose();
        text.addVertex(pose, -half, y, 0.0F);
        text.addVertex(pose, -half, y + 0.225F, 0.0F);
        text.addVertex(pose, half, y + 0.225F, 0.0F);
        text.addVertex(pose, half, y, 0.0F);
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
