// Stand-in for NeoForge's RenderNameTagEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    private final Component content;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, Component content) {
        super(entity);
        this.content = content;
    }

    public Component getContent() {
        return content;
    }

    public TriState canRender() {
        return canRender;
    }

    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }
}
