/*
 * Draws, on the client, a flat black tube from a player's eyes to each nearby armor stand that
 * wears one of the two unseen-hand items as a helmet. In each render pass after translucent
 * blocks, it scans armor stands within 50 blocks of the local player, pairs each matching stand
 * with the player nearest to it, and passes the two interpolated world positions to drawBoxWire.
 * drawBoxWire makes the positions camera-relative, builds a tube 0.1 wide from four side quads,
 * and draws it with the position-color shader while culling is off.
 */
package net.pririrex.iseng.client;

import com.pelromex.rezerotensura.ReZeroTensura;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "rezero_tensura", value = Dist.CLIENT)
public class SlothClientWireRenderer {
    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // Render pada stage translucent
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || 
            event.getStage().toString().contains("AFTER_TRANSLUCENT")) {
            
            Minecraft mc = Minecraft.getInstance();
            // With no local player or level there is nothing to search or draw, so the frame is
            // skipped.
            if (mc.player == null || mc.level == null) return;

            PoseStack poseStack = event.getPoseStack();

            // Mencari tangan dari sisi client
            List<ArmorStand> hands = mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(50));

            for (ArmorStand hand : hands) {
                boolean shouldDraw = false;
                
                // Cek helm
                ItemStack headItem = hand.getItemBySlot(EquipmentSlot.HEAD);
                // Only the helmet slot is checked, and a stand counts if it wears either
                // UNSEEN_HAND or UNSEEN_HAND_CLOSED.
                if (headItem.getItem() == com.pelromex.rezerotensura.ReZeroTensura.UNSEEN_HAND.get() || 
                    headItem.getItem() == com.pelromex.rezerotensura.ReZeroTensura.UNSEEN_HAND_CLOSED.get()) {
                    shouldDraw = true;
                }

                

                if (shouldDraw) {
                    // The wire starts at whichever player is nearest the stand within 50 blocks,
                    // which need not be the local player; with no player in range, the stand gets
                    // no wire.
                    Player owner = mc.level.getNearestPlayer(hand, 50.0);
                    if (owner != null) {
                        // Titik awal dari mata pemain
                        Vec3 handStartPos = owner.getEyePosition(event.getPartialTick().getGameTimeDeltaPartialTick(false)).add(0, -0.3, 0);
                        
                        // Titik akhir di pusat badan tangan (Pake interpolasi pos milik entitas sendiri)
                        // Naikkan dikit ke 1.7 agar garis menuju 'dada' tangan
                        Vec3 endPos = hand.getPosition(event.getPartialTick().getGameTimeDeltaPartialTick(false)).add(0, 1.7, 0);
                        
                        // Gambar garis solid hitam
                        drawBoxWire(poseStack, handStartPos, endPos);
                    }
                }
            }
        }
    }

    public static void drawBoxWire(PoseStack poseStack, Vec3 start, Vec3 end) {
        Minecraft mc = Minecraft.getInstance();
        // Subtracting the camera position gives coordinates relative to the camera, which is what
        // the event's pose stack is set up for, and it keeps the float casts in addQuad small.
        Vec3 startRel = start.subtract(mc.gameRenderer.getMainCamera().getPosition());
        Vec3 endRel = end.subtract(mc.gameRenderer.getMainCamera().getPosition());

        Vec3 dir = endRel.subtract(startRel).normalize(); 
        Vec3 up = new Vec3(0, 1, 0);
        // For a near-vertical wire, dir × up would be almost zero, so the x axis becomes the
        // reference. The two cross products then give axes that are perpendicular to dir and to
        // each other, each 0.05 long. For dir (1,0,0): right = (0,0,0.05) and up = (0,0.05,0).
        if (Math.abs(dir.y) > 0.9) up = new Vec3(1, 0, 0);
        Vec3 right = dir.cross(up).normalize().scale(0.05); 
        up = right.cross(dir).normalize().scale(0.05);

        // p1–p4 go round the square at the start and e1–e4 repeat them at the end, so each pN and
        // eN pair forms one long edge of the tube; the tube has no end caps.
        Vec3 p1 = startRel.add(right).add(up);
        Vec3 p2 = startRel.add(right).subtract(up);
        Vec3 p3 = startRel.subtract(right).subtract(up);
        Vec3 p4 = startRel.subtract(right).add(up);

        Vec3 e1 = endRel.add(right).add(up);
        Vec3 e2 = endRel.add(right).subtract(up);
        Vec3 e3 = endRel.subtract(right).subtract(up);
        Vec3 e4 = endRel.subtract(right).add(up);

        poseStack.pushPose();
        Matrix4f pose = poseStack.last().pose();
        
        // Shader vanilla untuk warna flat
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Culling is off so that every side shows whatever its winding, and it is turned back on
        // after the draw.
        RenderSystem.disableCull(); 
        
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder bufferbuilder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Gambar 4 sisi kotak (Flat Black: 0, 0, 0, 255)
        addQuad(bufferbuilder, pose, p1, p2, e2, e1);
        addQuad(bufferbuilder, pose, p2, p3, e3, e2);
        addQuad(bufferbuilder, pose, p3, p4, e4, e3);
        addQuad(bufferbuilder, pose, p4, p1, e1, e4);

        // Upload dan gambar buffer
        BufferUploader.drawWithShader(bufferbuilder.buildOrThrow()); 
        
        RenderSystem.enableCull();
        poseStack.popPose();
    }

    private static void addQuad(VertexConsumer consumer, Matrix4f pose, Vec3 v1, Vec3 v2, Vec3 v3, Vec3 v4) {
        consumer.addVertex(pose, (float)v1.x, (float)v1.y, (float)v1.z).setColor(0, 0, 0, 255);
        consumer.addVertex(pose, (float)v2.x, (float)v2.y, (float)v2.z).setColor(0, 0, 0, 255);
        consumer.addVertex(pose, (float)v3.x, (float)v3.y, (float)v3.z).setColor(0, 0, 0, 255);
        consumer.addVertex(pose, (float)v4.x, (float)v4.y, (float)v4.z).setColor(0, 0, 0, 255);
    }
}
