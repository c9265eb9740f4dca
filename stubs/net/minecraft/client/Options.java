// Stand-in for Minecraft's Options: only what this mod calls.
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
