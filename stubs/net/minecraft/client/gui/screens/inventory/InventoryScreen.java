// Stand-in for Minecraft's InventoryScreen: only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
                                                          float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        // The angles come from mouseX and mouseY as given, while the game measures them from the
        // box's centre; nor is drawing clipped to the box as it is there.
        float turn = (float) Math.toDegrees(Math.atan(mouseX / 40.0F));
        float tilt = (float) Math.toDegrees(Math.atan(mouseY / 40.0F));
        float bodyRot = entity.yBodyRot;
        float yRot = entity.getYRot();
        float xRot = entity.getXRot();
        float headRotO = entity.yHeadRotO;
        float headRot = entity.yHeadRot;
        entity.yBodyRot = 180.0F + turn * 0.5F;
        entity.setYRot(180.0F + turn);
        entity.setXRot(-tilt * 0.5F);
        entity.yHeadRot = entity.getYRot();
        entity.yHeadRotO = entity.getYRot();
        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        pose.translate((x1 + x2) / 2.0F, (y1 + y2) / 2.0F + entity.getBbHeight() * scale / 2.0F + yOffset * scale, 50.0F);
        pose.scale(scale, scale, -scale);
        pose.mulPose(Axis.XP.rotationDegrees(180.0F));
        try {
            Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, pose, guiGraphics.bufferSource(), 0xF000F0);
        } finally {
            pose.popPose();
            entity.yBodyRot = bodyRot;
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.yHeadRotO = headRotO;
            entity.yHeadRot = headRot;
        }
    }
}
