/*
 * Turns a grayscale post-processing effect on or off on the client and mirrors the choice in the
 * static isGrayActive flag. Enabling first strips blindness and darkness from the local player,
 * then loads the desaturate post shader. Disabling shuts down whatever post effect the game
 * renderer has loaded.
 */
package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GrayScalePacket(boolean enable) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GrayScalePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "grayscale_shader")
    );

    public static final StreamCodec<ByteBuf, GrayScalePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, GrayScalePacket::enable,
                    GrayScalePacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Written by handle on the client main thread. It stays true even when the shader fails to
     * load.
     */
    public static boolean isGrayActive = false;

    public static void handle(GrayScalePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Returns before the flag is touched, so with no renderer the flag keeps its previous
            // value.
            if (mc.gameRenderer == null) return;
            isGrayActive = payload.enable();
            if (payload.enable()) {
                // Hilangkan efek Blindness/Darkness vanilla yang sedang aktif
                if (mc.player != null) {
                    mc.player.removeEffect(MobEffects.BLINDNESS);
                    mc.player.removeEffect(MobEffects.DARKNESS);
                }
                // Load shader desaturate lewat loadEffect() dengan full path ke file .json
                try {
                    // The path resolves under the minecraft namespace. Each enable packet loads
                    // the effect again, even if it is already active.
                    mc.gameRenderer.loadEffect(
                            ResourceLocation.withDefaultNamespace("shaders/post/desaturate.json")
                    );
                } catch (Exception e) {
                    // Tidak crash kalau shader load gagal, efek visual saja yang terdampak
                    e.printStackTrace();
                }
            } else {
                // This clears any active post effect, not only the desaturate one.
                mc.gameRenderer.shutdownEffect();
            }
        });
    }
}
