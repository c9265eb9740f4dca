// Stand-in for Minecraft's BufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final List<Vertex> vertices = new ArrayList<>();
    private boolean building = true;

    /**
     * The format is ignored: every vertex keeps color and light, whereas Minecraft's builder
     * writes only the elements its format has.
     */
    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices.add(new Vertex(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (!building || vertices.isEmpty()) throw new IllegalStateException("Not building!");
        vertices.get(vertices.size() - 1).color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        if (!building || vertices.isEmpty()) throw new IllegalStateException("Not building!");
        vertices.get(vertices.size() - 1).light = packedLight;
        return this;
    }

    /**
     * Stub-only view of the recorded vertices; Minecraft's BufferBuilder has no such accessor.
     */
    public List<Vertex> vertices() {
        return vertices;
    }

    public MeshData buildOrThrow() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        if (vertices.size() % mode.primitiveLength != 0) throw new IllegalStateException("Incomplete primitive");
        return new MeshData(List.copyOf(vertices));
    }

    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        private int color = 0xFFFFFFFF;
        private int light;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int color() {
            return color;
        }

        public int light() {
            return light;
        }
    }
}
