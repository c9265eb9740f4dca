// Stand-in for Minecraft's BlockRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
