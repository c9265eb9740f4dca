package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.pririrex.iseng.client.GluttonyClientScreens;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: open the correct Gluttony menu screen with data.
 *
 * screenType values:
 *   0 — Guess Name screen (no extra data)
 *   1 — Memories Panel (list of only loaded StoredMemoryData entries to show)
 *   2 — Airtags Panel (list of loaded AirTag entries to show)
 *   3 — Solar Eclipse list (list of alive entities near player to show)
 *   4 — Life Creation picker (same as memories panel, but action = create spear beast)
 *   5 — Lust Transmutation screen (avatar stat allocation UI)
 */
public record GluttonyOpenScreenPacket(
        int screenType,
        List<EntryData> entries
) implements CustomPacketPayload {

    /**
     * Screen codes are sent as raw ints and GluttonyClientScreens chooses the screen from them, so
     * these values must stay in step with the client.
     */
    public static final int SCREEN_GUESS_NAME  = 0;
    public static final int SCREEN_MEMORIES_PANEL  = 1; // read-only, only shows loaded
    public static final int SCREEN_NAMES_PANEL  = 2; // read-only, only shows loaded
    public static final int SCREEN_SOLAR_ECLIPSE = 3;
    public static final int SCREEN_LIFE_CREATION = 4; // pick from loaded memories → create spear beast
    public static final int SCREEN_LUST_TRANSMUTATION = 5;

    /**
     * A single entry in the panel list.
     * @param id        unique key used as action target
     * @param title     main display text (memory entity name / airtag nickname / entity type)
     * @param subtitle  secondary info (timestamp, distance etc)
     * @param extraTag  optional CompoundTag for icon / variant data
     */
    public record EntryData(
            String id,
            String title,
            String subtitle,
            CompoundTag extraTag
    ) {
        /**
         * All four fields are always encoded. An entry with no subtitle or icon data still needs
         * an empty string or an empty tag, not null.
         */
        public static final StreamCodec<ByteBuf, EntryData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8,  EntryData::id,
                ByteBufCodecs.STRING_UTF8,  EntryData::title,
                ByteBufCodecs.STRING_UTF8,  EntryData::subtitle,
                ByteBufCodecs.COMPOUND_TAG, EntryData::extraTag,
                EntryData::new
        );
    }

    public static final CustomPacketPayload.Type<GluttonyOpenScreenPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "gluttony_open_screen")
    );

    /**
     * The entries are sent as a count-prefixed list and decoded into an ArrayList. Screens that
     * carry no data, such as the guess-name screen, send an empty list.
     */
    public static final StreamCodec<ByteBuf, GluttonyOpenScreenPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,                              GluttonyOpenScreenPacket::screenType,
            EntryData.STREAM_CODEC.apply(ByteBufCodecs.collection(ArrayList::new)),
                                                            GluttonyOpenScreenPacket::entries,
            GluttonyOpenScreenPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Screens must be opened on the client main thread, so the call is queued instead of run on
     * the network thread.
     */
    public static void handle(GluttonyOpenScreenPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                GluttonyClientScreens.openScreen(payload.screenType(), payload.entries())
        );
    }
}
