/*
 * Shows a full-screen "DAY N" title card for 80 client ticks. startAnimation sets the shared
 * static state and plays a sound, and onClientTick advances the tick counter, stopping the card at
 * TOTAL_DURATION. The layer added by register draws over the hotbar on each frame. It fills the
 * screen with black at a fading alpha, then draws the label with the old day number sliding up and
 * out while the new number slides up into place.
 */
package net.pririrex.iseng.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.pririrex.iseng.init.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class DayOverlayRenderer {
    private static boolean isAnimating = false;
    private static int animationTickCounter = 0;
    private static int dayOld = 0;
    private static int dayNew = 1;

    private static final int FADE_IN = 10;
    private static final int WAIT_1 = 10;
    private static final int TRANSITION = 20;
    private static final int WAIT_2 = 30;
    private static final int FADE_OUT = 10;
    /**
     * Equals FADE_IN + WAIT_1 + TRANSITION + WAIT_2 + FADE_OUT = 10 + 10 + 20 + 30 + 10.
     */
    private static final int TOTAL_DURATION = 80;
    /**
     * Equals FADE_IN + WAIT_1, so the number change starts once the fade-in and the first wait are
     * over.
     */
    private static final int SWITCH_START = 20;

    public static void startAnimation(int targetDay) {
        dayNew = targetDay;
        // Clamped at 0. Target day 1 therefore gives dayOld 0, which makes the layer show only the
        // new number with no slide.
        dayOld = Math.max(0, targetDay - 1);
        animationTickCounter = 0;
        isAnimating = true;

        // Day 1 plays the vanilla cave ambient sound; every other day plays the mod's intro tick
        // sound.
        if (dayNew == 1) {
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.AMBIENT_CAVE.value(), 1.0F, 1.0F)
            );
        } else {
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(ModSounds.INTRO_TICK.get(), 1.0F, 1.0F)
            );
        }
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("iseng", "day_overlay"), DAY_LAYER);
    }

    private static final LayeredDraw.Layer DAY_LAYER = (guiGraphics, deltaTracker) -> {
        if (!isAnimating) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        int sw = guiGraphics.guiWidth();
        int sh = guiGraphics.guiHeight();

        float globalAlpha = 0.0F;

        // Alpha ramps up over ticks 0 to 9, stays at 1 through tick 69, then falls; at tick 75 it
        // is 1 - 5/10 = 0.5.
        if (animationTickCounter < FADE_IN) {
            globalAlpha = (float) animationTickCounter / FADE_IN;
        }
        else if (animationTickCounter < (FADE_IN + WAIT_1 + TRANSITION + WAIT_2)) {
            globalAlpha = 1.0F;
        }
        else {
            int ticksPassed = animationTickCounter - (FADE_IN + WAIT_1 + TRANSITION + WAIT_2);
            globalAlpha = 1.0F - ((float) ticksPassed / FADE_OUT);
        }
        globalAlpha = Mth.clamp(globalAlpha, 0.0F, 1.0F);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Puts the alpha in the top byte over black RGB.
        int blackColor = ((int)(globalAlpha * 255.0F) << 24) | 0x000000;
        guiGraphics.fill(0, 0, sw, sh, blackColor);

        RenderSystem.disableBlend();

        float scale = 2.5f;

        String labelText = "DAY ";
        String numTextNew = String.valueOf(dayNew);
        String numTextOld = String.valueOf(dayOld);

        int labelW = mc.font.width(labelText);
        // Centring uses only the width of the new number, so an old number with fewer digits, such
        // as 9 before 10, shares the same left edge.
        int numW = mc.font.width(numTextNew);

        int totalW = labelW + numW;
        int startX = (int)((sw / 2.0f) - ((totalW * scale) / 2.0f));
        // Takes 9 as the unscaled text height when centring vertically.
        int startY = (int)((sh / 2.0f) - ((9 * scale) / 2.0f));

        drawRawText(guiGraphics, mc.font, labelText, startX, startY, globalAlpha, 0f, scale);

        int numX = startX + (int)(labelW * scale);

        float transitionProgress = 0.0F;

        // Uses smoothstep easing: at tick 25, t = 0.25 gives 0.15625, and at tick 30, t = 0.5
        // gives 0.5.
        if (animationTickCounter >= SWITCH_START && animationTickCounter < (SWITCH_START + TRANSITION)) {
            float t = (float)(animationTickCounter - SWITCH_START) / TRANSITION;
            transitionProgress = t * t * (3 - 2 * t);
        } else if (animationTickCounter >= (SWITCH_START + TRANSITION)) {
            transitionProgress = 1.0F;
        }

        if (dayOld == 0) {
            drawRawText(guiGraphics, mc.font, numTextNew, numX, startY, globalAlpha, 0f, scale);
            return;
        }

        // The old number fades and rises by up to 15 × 2.5 = 37.5 pixels, while the new number
        // fades in from 37.5 pixels below.
        if (transitionProgress < 1.0F) {
            float oldAlpha = (1.0F - transitionProgress) * globalAlpha;
            oldAlpha = Mth.clamp(oldAlpha, 0.0F, 1.0F);
            float oldYOffset = -15.0F * transitionProgress * scale;

            drawRawText(guiGraphics, mc.font, numTextOld, numX, startY, oldAlpha, oldYOffset, scale);
        }

        if (transitionProgress > 0.0F) {
            float newAlpha = transitionProgress * globalAlpha;
            newAlpha = Mth.clamp(newAlpha, 0.0F, 1.0F);
            float newYOffset = 15.0F * (1.0F - transitionProgress) * scale;

            drawRawText(guiGraphics, mc.font, numTextNew, numX, startY, newAlpha, newYOffset, scale);
        }
    };

    private static void drawRawText(GuiGraphics gfx, Font font, String text, int x, int y, float alpha, float yOffset, float scale) {
        // Returns without drawing when the text is nearly invisible.
        if (alpha < 0.05f) return;
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);

        gfx.pose().pushPose();
        // Translates before scaling, so x and y stay in screen pixels and the text grows from its
        // top-left corner.
        gfx.pose().translate(x, y + yOffset, 0);
        gfx.pose().scale(scale, scale, scale);

        int color = (0xFFFFFF) | ((int)(alpha * 255.0F) << 24);

        RenderSystem.enableBlend();
        gfx.drawString(font, text, 0, 0, color, false);
        RenderSystem.disableBlend();

        gfx.pose().popPose();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The counter does not advance while the game is paused, so the animation freezes.
        if (mc.isPaused()) return;

        if (isAnimating) {
            animationTickCounter++;
            // When the counter reaches 80, the animation stops and the counter resets for the next
            // startAnimation.
            if (animationTickCounter >= TOTAL_DURATION) {
                isAnimating = false;
                animationTickCounter = 0;
            }
        }
    }
}
