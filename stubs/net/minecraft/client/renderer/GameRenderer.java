// Stand-in for Minecraft's GameRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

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
