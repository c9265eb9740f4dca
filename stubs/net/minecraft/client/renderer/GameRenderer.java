// Stand-in for Minecraft's GameRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();
    private ResourceLocation postEffect;
    private float[] fogColor = {1.0F, 1.0F, 1.0F};
    private float fogEnd;

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void loadEffect(ResourceLocation effect) {
        postEffect = effect;
    }

    public void shutdownEffect() {
        postEffect = null;
    }

    public ResourceLocation currentEffect() {
        return postEffect;
    }

    // One frame of the level: the camera takes the player's eyes, the listeners set the fog's colour
    // (from plain white) and its far plane (from the 12-chunk view, applied when they cancel), then
    // each stage is posted in order.
    public void renderLevel(DeltaTracker deltaTracker) {
        mainCamera.setup(Minecraft.getInstance().player, deltaTracker.getGameTimeDeltaPartialTick(false));
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(1.0F, 1.0F, 1.0F));
        fogColor = new float[] {color.getRed(), color.getGreen(), color.getBlue()};
        ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(192.0F));
        fogEnd = fog.isCanceled() ? fog.getFarPlaneDistance() : 192.0F;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), deltaTracker, mainCamera));
        }
    }

    public float[] getFogColor() {
        return fogColor;
    }

    public float getFogEnd() {
        return fogEnd;
    }
}
