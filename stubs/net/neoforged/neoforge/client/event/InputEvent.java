// Stand-in for NeoForge's InputEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.lwjgl.glfw.GLFW;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    // With the default bindings: left button attacks, right button uses, middle button picks a block.
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        public boolean isAttack() {
            return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
        }

        public void setSwingHand(boolean value) {
            swingHand = value;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
