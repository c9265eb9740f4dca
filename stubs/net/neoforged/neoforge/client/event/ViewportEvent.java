// Stand-in for NeoForge's ViewportEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(float red, float green, float blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }

    // Cancelled when a listener changed the planes, so that the new distances apply.
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private float farPlaneDistance;

        public RenderFog(float farPlaneDistance) {
            this.farPlaneDistance = farPlaneDistance;
        }

        // The fog a frame comes to is kept by its far plane only.
        public void setNearPlaneDistance(float distance) {
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }
    }
}
