// Stand-in for Minecraft's MeshData: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(List<BufferBuilder.Vertex> vertices) {
}
