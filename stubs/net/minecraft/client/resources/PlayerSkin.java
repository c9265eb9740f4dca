// Stand-in for Minecraft's PlayerSkin: only what this mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
