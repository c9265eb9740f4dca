// Stand-in for Minecraft's RenderType: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final ResourceLocation texture;
    private final VertexFormat format;

    private RenderType(String name, ResourceLocation texture, VertexFormat format) {
        this.name = name;
        this.texture = texture;
        this.format = format;
    }

    private static RenderType of(String name, ResourceLocation texture, VertexFormat format) {
        return TYPES.computeIfAbsent(name + ":" + texture, k -> new RenderType(name, texture, format));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType text(ResourceLocation texture) {
        // The game's text type also carries texture coordinates and light, not just position and
        // colour.
        return of("text", texture, DefaultVertexFormat.POSITION_COLOR);
    }

    public VertexFormat format() {
        return format;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + texture + "]";
    }
}
