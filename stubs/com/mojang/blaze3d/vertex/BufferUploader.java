// Stand-in for Minecraft's BufferUploader: only what this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;

public class BufferUploader {
    private static final List<Draw> DRAWN = new ArrayList<>();

    /**
     * Records the mesh, blend and depth mask; draws nothing.
     */
    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(new Draw(mesh, RenderSystem.isBlendEnabled(), RenderSystem.isDepthMaskEnabled()));
    }

    public static List<Draw> drawn() {
        return DRAWN;
    }

    public record Draw(MeshData mesh, boolean blend, boolean depthMask) {
    }
}
