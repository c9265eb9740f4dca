package net.pririrex.iseng.client;

/**
 * Client-side glitch strength, written by GlitchPacket.
 */
public class GlitchOverlay {
    public static float currentIntensity = 0.0f;
}
