// Stand-in for Minecraft's MultiBufferSource: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Builders here are only collected, never drawn; each type gets a quads builder.
            return buffers.computeIfAbsent(renderType, rt -> new BufferBuilder(VertexFormat.Mode.QUADS, rt.format()));
        }

        public Map<RenderType, BufferBuilder> buffers() {
            return buffers;
        }
    }
}
