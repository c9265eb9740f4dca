// Stand-in for Minecraft's RenderSystem: only what this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    private static boolean blend;
    private static boolean depthMask = true;

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    // Culling, depth testing and shaders change nothing a draw here records: only blend and depth mask are kept.
    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean enabled) {
        depthMask = enabled;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isDepthMaskEnabled() {
        return depthMask;
    }
}
