/*
 * Runs client-side effects for two features, both driven by state that the network packet classes
 * expose. For entities listed in the spin map, the tick handler keeps setting their velocity until
 * the spin ends. The render pre and post handlers wrap the entity's draw in a tumbling rotation; a
 * thread-local flag makes sure each pushed pose is popped exactly once. While the vision flag is
 * on, the fog handlers black out the view. The level-stage handler then draws a dark shroud box
 * around the camera and glowing boxes at each synced subordinate position.
 */
package net.pririrex.iseng.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.List;

import net.pririrex.iseng.network.CorLeonisSyncPacket;
import net.pririrex.iseng.network.GravityKickSpinPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "rezero_tensura", value = Dist.CLIENT)
public class CorLeonisClientRenderer {

/**
 * Set only when onRenderLivingPre pushed a pose, so onRenderLivingPost pops only then and the pose
 * stack stays balanced.
 */
private static final ThreadLocal<Boolean> SPIN_POSE_PUSHED = ThreadLocal.withInitial(() -> false);

@SubscribeEvent
public static void onClientEntityTick(EntityTickEvent.Post event) {
Entity entity = event.getEntity();
// Handles only living entities ticking in a client-side level; server ticks and non-living
// entities are ignored.
if (!entity.level().isClientSide() || !(entity instanceof LivingEntity living)) return;

GravityKickSpinPacket.SpinData spinData = GravityKickSpinPacket.SPINNING_ENTITIES.get(living.getId());
if (spinData == null) return;

long now = living.level().getGameTime();
// Entries expire by level game time or when the entity dies; removing them here also stops the
// render rotation.
if (now >= spinData.endTick() || !living.isAlive()) {
GravityKickSpinPacket.SPINNING_ENTITIES.remove(living.getId());
return;
}


// Clamped at zero so a start tick ahead of the current tick cannot lower the vertical speed below
// its starting value.
long elapsedTicks = Math.max(0L, now - spinData.startTick());
// Vertical speed rises by 0.0025 per elapsed tick, for example vy = -0.1 becomes -0.05 after 20
// ticks; the horizontal components stay constant.
double currentVy = spinData.vy() + elapsedTicks * 0.0025;


// Overwrites the velocity every tick, so any other motion applied to the entity is replaced by the
// spin trajectory.
living.setDeltaMovement(spinData.vx(), currentVy, spinData.vz());


// Stops fall distance from building up while the entity is being driven through the air.
living.fallDistance = 0.0F;
}

@SubscribeEvent
public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
// Cleared first so a true left over from an earlier entity cannot cause a pop for an entity that
// gets no spin.
SPIN_POSE_PUSHED.set(false);
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;

LivingEntity entity = event.getEntity();
GravityKickSpinPacket.SpinData spinData = GravityKickSpinPacket.SPINNING_ENTITIES.get(entity.getId());
if (spinData == null) return;

long now = mc.level.getGameTime();
if (now >= spinData.endTick() || !entity.isAlive()) {
GravityKickSpinPacket.SPINNING_ENTITIES.remove(entity.getId());
return;
}

PoseStack poseStack = event.getPoseStack();
poseStack.pushPose();
SPIN_POSE_PUSHED.set(true);

float partialTick = event.getPartialTick();
float halfHeight = entity.getBbHeight() * 0.5F;


// Heading of the horizontal velocity in degrees: vx = 0, vz = 1 gives 0, and vx = -1, vz = 0 gives
// atan2(1, 0) = 90.
float flightYaw = (float) (Mth.atan2(-spinData.vx(), spinData.vz()) * (180.0F / Math.PI));
float spinDegrees = ((now - spinData.startTick()) + partialTick) * 38.0F;






// The transforms move the pivot to mid-height, turn into the flight heading, spin about X, turn
// back and move the pivot down again, so the body tumbles about its centre along its direction of
// travel. Changing the order would move the pivot or the spin axis.
poseStack.translate(0.0F, halfHeight, 0.0F);
poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - flightYaw));
poseStack.mulPose(Axis.XP.rotationDegrees(-spinDegrees));
poseStack.mulPose(Axis.YP.rotationDegrees(-(180.0F - flightYaw)));
poseStack.translate(0.0F, -halfHeight, 0.0F);
}

@SubscribeEvent
public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
// Skipped when the pre handler returned early, because popping an unpushed pose would corrupt the
// renderer's stack.
if (!SPIN_POSE_PUSHED.get()) return;

event.getPoseStack().popPose();
SPIN_POSE_PUSHED.set(false);
}

@SubscribeEvent
public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
Minecraft mc = Minecraft.getInstance();
// The flag is reset when there is no player or level, so the vision cannot carry over into the
// next world that is joined.
if (mc.player == null || mc.level == null) {
CorLeonisSyncPacket.clientVisionActive = false;
return;
}

if (CorLeonisSyncPacket.clientVisionActive) {
event.setRed(0.0F);
event.setGreen(0.0F);
event.setBlue(0.0F);
}
}

@SubscribeEvent
public static void onRenderFog(ViewportEvent.RenderFog event) {
Minecraft mc = Minecraft.getInstance();
if (mc.player == null || mc.level == null) return;

// While vision is active, the fog runs from 0.1 to 1.5 blocks. NeoForge applies changed fog
// distances only when this event is cancelled.
if (CorLeonisSyncPacket.clientVisionActive) {

event.setNearPlaneDistance(0.1F);
event.setFarPlaneDistance(1.5F);
event.setCanceled(true);
}
}


@SubscribeEvent
public static void onRenderLevel(RenderLevelStageEvent event) {

    // Draws once per frame at the after-weather stage; every other stage returns at once.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
    
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null || !CorLeonisSyncPacket.clientVisionActive) return;

    PoseStack poseStack = event.getPoseStack();
    Vec3 camPos = event.getCamera().getPosition();
    float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

    // Blending is needed for the translucent colours. Depth testing is off so the boxes show
    // through terrain, and culling is off so the shroud's faces are visible from inside it.
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableDepthTest();
    RenderSystem.disableCull();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);

    // The shroud is drawn before the boxes so that the boxes appear on top of the darkened view.
    drawBlackWorldShroud(poseStack);

    List<CorLeonisSyncPacket.SubordinatePos> subs = CorLeonisSyncPacket.clientSubordinates;
    if (!subs.isEmpty()) {
        for (CorLeonisSyncPacket.SubordinatePos sub : subs) {
            double sx = sub.x();
            double sy = sub.y();
            double sz = sub.z();
            // Synced sizes are raised to at least 0.5 wide and 1 tall so that tiny entities stay
            // visible.
            float w = Math.max(0.5F, sub.width());
            float h = Math.max(1.0F, sub.height());

            // If the entity is loaded and alive, its interpolated position and live size replace
            // the synced snapshot.
            var loaded = mc.level.getEntity(sub.entityId());
            if (loaded != null && loaded.isAlive()) {
                Vec3 lerped = loaded.getPosition(partialTick);
                sx = lerped.x;
                sy = lerped.y;
                sz = lerped.z;
                w = Math.max(0.5F, loaded.getBbWidth());
                h = Math.max(1.0F, loaded.getBbHeight());
            }

            // Positions are made camera-relative, because both the shroud and the boxes are built
            // around the pose stack's origin at the camera.
            Vec3 rel = new Vec3(sx - camPos.x, sy - camPos.y, sz - camPos.z);
            double dist = rel.length();
            
            // Skips entries almost exactly at the camera; this also keeps the later division by
            // dist away from zero.
            if (dist < 0.2D) continue; 

            // --- PENYELAMAT UKURAN UNTUK JARAK JAUH ---
            // Jarak render dibatasi maksimal 120 blok; scaleFactor bernilai antara 0 sampai 1
            double renderDist = Math.min(dist, 120.0D);
            double scaleFactor = renderDist / dist;

            // Posisi tengah kotak dihitung pakai renderDist biar arahnya tetap sama dengan posisi aslinya
            Vec3 renderCenter = rel.scale(scaleFactor);

            // Ukuran minimal kotak: lebar & tinggi = jarak render dikali 0.008 / 0.018
            float halfW = (float) Math.max((w * 0.5D) * scaleFactor, renderDist * 0.008D);
            // Example: at dist 240, renderDist is 120 and scaleFactor is 0.5. For w = 0.6 and h =
            // 1.8, halfW = max(0.15, 0.96) = 0.96 and fullH = max(0.9, 2.16) = 2.16.
            float fullH = (float) Math.max(h * scaleFactor, renderDist * 0.018D);

            drawGlowingSubordinateBox(poseStack, renderCenter, halfW, fullH);
        }
    }

    // Restores the render state that was changed above, so later stages draw normally.
    RenderSystem.enableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.disableBlend();
}

/**
 * Draws a cube of half-size 2 centred on the camera origin in mostly opaque black, as six quads of
 * four vertices each. It is drawn with the shader and blend state set by the caller.
 */
private static void drawBlackWorldShroud(PoseStack poseStack) {
poseStack.pushPose();
Matrix4f pose = poseStack.last().pose();
float r = 2.0F;
int col = 0xE8000000;
Tesselator tesselator = Tesselator.getInstance();
BufferBuilder buf = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

buf.addVertex(pose, -r, -r, -r).setColor(col);
buf.addVertex(pose, r, -r, -r).setColor(col);
buf.addVertex(pose, r, r, -r).setColor(col);
buf.addVertex(pose, -r, r, -r).setColor(col);

buf.addVertex(pose, -r, -r, r).setColor(col);
buf.addVertex(pose, -r, r, r).setColor(col);
buf.addVertex(pose, r, r, r).setColor(col);
buf.addVertex(pose, r, -r, r).setColor(col);

buf.addVertex(pose, -r, -r, -r).setColor(col);
buf.addVertex(pose, -r, r, -r).setColor(col);
buf.addVertex(pose, -r, r, r).setColor(col);
buf.addVertex(pose, -r, -r, r).setColor(col);

buf.addVertex(pose, r, -r, -r).setColor(col);
buf.addVertex(pose, r, -r, r).setColor(col);
buf.addVertex(pose, r, r, r).setColor(col);
buf.addVertex(pose, r, r, -r).setColor(col);

buf.addVertex(pose, -r, r, -r).setColor(col);
buf.addVertex(pose, r, r, -r).setColor(col);
buf.addVertex(pose, r, r, r).setColor(col);
buf.addVertex(pose, -r, r, r).setColor(col);

buf.addVertex(pose, -r, -r, -r).setColor(col);
buf.addVertex(pose, -r, -r, r).setColor(col);
buf.addVertex(pose, r, -r, r).setColor(col);
buf.addVertex(pose, r, -r, -r).setColor(col);

BufferUploader.drawWithShader(buf.buildOrThrow());

poseStack.popPose();
}

/**
 * Treats basePos as the bottom centre of the box. It draws a pale translucent aura box first, then
 * a brighter core 45% as wide that spans 10% to 90% of the height. For halfW 0.96 and fullH 2.16,
 * the core is 0.432 wide each side and runs from 0.216 to 1.944.
 */
private static void drawGlowingSubordinateBox(PoseStack poseStack, Vec3 basePos, float halfW, float fullH) {
poseStack.pushPose();
Matrix4f pose = poseStack.last().pose();

float minX = (float) basePos.x - halfW;
float maxX = (float) basePos.x + halfW;
float minY = (float) basePos.y;
float maxY = (float) basePos.y + fullH;
float minZ = (float) basePos.z - halfW;
float maxZ = (float) basePos.z + halfW;

int auraColor = 0x55FFF5B0;

drawSolidBox(pose, minX, minY, minZ, maxX, maxY, maxZ, auraColor);

float coreW = halfW * 0.45F;
float coreMinX = (float) basePos.x - coreW;
float coreMaxX = (float) basePos.x + coreW;
float coreMinY = (float) basePos.y + (fullH * 0.10F);
float coreMaxY = (float) basePos.y + (fullH * 0.90F);
float coreMinZ = (float) basePos.z - coreW;
float coreMaxZ = (float) basePos.z + coreW;

int hotCoreColor = 0xDDFFFFFF;

drawSolidBox(pose, coreMinX, coreMinY, coreMinZ, coreMaxX, coreMaxY, coreMaxZ, hotCoreColor);

poseStack.popPose();
}

/**
 * Builds one 24-vertex, six-face quad buffer for an axis-aligned box and draws it at once, using
 * whatever shader the caller has set.
 */
private static void drawSolidBox(Matrix4f pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int color) {
    Tesselator tesselator = Tesselator.getInstance();
    BufferBuilder buf = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

    buf.addVertex(pose, minX, minY, minZ).setColor(color);
    buf.addVertex(pose, maxX, minY, minZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, minZ).setColor(color);
    buf.addVertex(pose, minX, maxY, minZ).setColor(color);
    buf.addVertex(pose, minX, minY, maxZ).setColor(color);
    buf.addVertex(pose, minX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, minY, maxZ).setColor(color);
    buf.addVertex(pose, minX, minY, minZ).setColor(color);
    buf.addVertex(pose, minX, maxY, minZ).setColor(color);
    buf.addVertex(pose, minX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, minX, minY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, minY, minZ).setColor(color);
    buf.addVertex(pose, maxX, minY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, minZ).setColor(color);
    buf.addVertex(pose, minX, maxY, minZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, minZ).setColor(color);
    buf.addVertex(pose, maxX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, minX, maxY, maxZ).setColor(color);
    buf.addVertex(pose, minX, minY, minZ).setColor(color);
    buf.addVertex(pose, minX, minY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, minY, maxZ).setColor(color);
    buf.addVertex(pose, maxX, minY, minZ).setColor(color);

    BufferUploader.drawWithShader(buf.buildOrThrow());
}
}
