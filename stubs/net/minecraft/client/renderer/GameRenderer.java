// Stand-in for Minecraft's GameRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();
    private ResourceLocation postEffect;

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    // One frame of the world, reduced to its stages: each is posted in order with a camera-relative pose.
    public void renderLevel(DeltaTracker deltaTracker) {
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), deltaTracker, mainCamera));
        }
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
}
