// Stand-in for Minecraft's BossHealthOverlay: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void update(ClientboundBossEventPacket packet) {
        switch (packet.operation()) {
            case ADD -> events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.name(), packet.progress(), packet.color(),
                    packet.overlay()));
            case REMOVE -> events.remove(packet.id());
            case UPDATE_PROGRESS -> events.computeIfPresent(packet.id(), (id, e) -> {
                e.setProgress(packet.progress());
                return e;
            });
            case UPDATE_NAME -> events.computeIfPresent(packet.id(), (id, e) -> {
                e.setName(packet.name());
                return e;
            });
        }
    }

    // On leaving a world the client forgets its bars.
    public void reset() {
        events.clear();
    }

    // Each bar goes to the listeners first; one they cancel is theirs to draw, else the plain bar and name are drawn.
    public void render(GuiGraphics guiGraphics) {
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = guiGraphics.guiWidth() / 2 - 91;
            if (!NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(guiGraphics, event, x, y)).isCanceled()) {
                guiGraphics.fill(x, y, x + (int) (event.getProgress() * 182), y + 5, 0xFFFFFFFF);
                guiGraphics.drawString(Minecraft.getInstance().font, event.getName(), x, y - 9, 0xFFFFFF);
            }
            y += 19;
        }
    }
}
