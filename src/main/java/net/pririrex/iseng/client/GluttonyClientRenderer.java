/*
 * Draws entities differently on the client, based on state that updateEclipseMimicry stores in
 * five concurrent maps keyed by entity id: mock entities drawn in place of a host, predation
 * animations, wife skin indexes, freeze deadlines and sphere radii. Each frame the render event
 * handlers read those maps. The living-entity Pre and Post handlers work as a pair and pass
 * thread-local flags between them, so Post pops the pose Pre pushed and redraws player parts that
 * Pre hid. The renderers of three entity types are wrapped once, through reflection, so that
 * tagged or named entities get a replacement texture and, for one kind, a halo. The level-stage
 * hook draws spheres and expires finished predation animations, restoring the camera, and a GUI
 * hook restyles boss bars whose names match.
 */
package net.pririrex.iseng.client;

import com.pelromex.rezerotensura.client.model.IcePrisonModel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "rezero_tensura", value = Dist.CLIENT)
public class GluttonyClientRenderer {

    /**
     * The delegating renderer draws its model with these textures in place of the original when
     * isWhiteWhale or isBlackSerpent matches.
     */
    public static final ResourceLocation BLACK_SERPENT_TEXTURE = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/black_serpent.png");
    public static final ResourceLocation WHITE_WHALE_TEXTURE = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/white_whale.png");
    public static final ResourceLocation ICE_PRISON_TEXTURE = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/ice_prison.png");
    /**
     * Indexed by the value stored in WIFE_SKINS. Both updateEclipseMimicry and renderRegulusWife
     * clamp the index to 0..2, so it stays within these three entries.
     */
    public static final ResourceLocation[] WIFE_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/wife/wife_0.png"),
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/wife/wife_1.png"),
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/wife/wife_2.png")
    };

    /**
     * Tick values are level game time, and endTick is startTick plus the duration. Progress is
     * (now - startTick + partialTick) / (endTick - startTick); with start 100, end 132, now 116
     * and partial 0 it gives 0.5. targetId is -1 when the message carried no tag.
     */
    public record PredationAnim(int playerId, int targetId, long startTick, long endTick) {}

    /**
     * Keyed by the host's entity id. The value is a separate entity built from the registry, and
     * it is rendered in place of the host.
     */
    private static final Map<Integer, LivingEntity> MOCK_ENTITIES = new ConcurrentHashMap<>();
    /**
     * Keyed by the eating player's id, so a new chomp for the same player replaces the earlier
     * animation. The level-stage handler removes an entry once its endTick has passed.
     */
    private static final Map<Integer, PredationAnim> PREDATION_ANIMS = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> WIFE_SKINS = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to the game tick until which the ice prison is drawn around that entity.
     * Stale entries stay until an inactive message removes them, but the tick comparison makes
     * them harmless.
     */
    private static final Map<Integer, Long> FROZEN_ENTITIES_UNTIL = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to a sphere radius in blocks. renderMelancholyForcefieldSpheres skips a
     * sphere when the entity is missing, dead, or has a radius of 0.5 or less.
     */
    private static final Map<Integer, Float> MELANCHOLY_SPHERES = new ConcurrentHashMap<>();

    /**
     * Built lazily on first use and then reused for every later draw, so each draw has to reset
     * the model part visibility and rotations it relies on.
     */
    private static PlayerModel<LivingEntity> cachedWifeSlimModel = null;
    private static IcePrisonModel<LivingEntity> cachedIcePrisonModel = null;

    /**
     * onRenderLivingPre sets these flags and onRenderLivingPost reads them. Pre clears both first,
     * so a value left by an earlier entity whose Post never ran cannot make Post pop a pose that
     * was never pushed.
     */
    private static final ThreadLocal<Boolean> SWALLOW_POSE_PUSHED = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> PREDATION_PLAYER_MASKED = ThreadLocal.withInitial(() -> false);
    /**
     * Stays true while a mock entity is being dispatched. The nested living-render event fired for
     * the mock then returns at once instead of being handled again.
     */
    private static final ThreadLocal<Boolean> RENDERING_MOCK_LIVING = ThreadLocal.withInitial(() -> false);

    /**
     * Holds the camera mode in use before predation forced third person. The flag below makes sure
     * it is saved only once, so a second chomp during the animation cannot save third person as
     * the mode to restore.
     */
    private static CameraType savedCameraType = null;
    private static boolean cameraOverriddenForPredation = false;

    // Set once the wrapper renderers have been installed into the dispatcher
    private static boolean customBeastRenderersInstalled = false;

    /**
     * Entry point for state changes. entityTypeId is either one of four reserved markers, each of
     * which updates its own map and returns, or an entity type id that creates or clears a mock
     * for the given id. Without a client level nothing is recorded.
     */
    public static void updateEclipseMimicry(int playerId, boolean active, String entityTypeId, CompoundTag variantTag) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return;

        // A chomp is recorded whatever the active flag says. Both the target and the duration come
        // from the tag, with a duration of 32 ticks by default; at game time 500 that gives
        // endTick 532.
        if ("__predation_chomp__".equals(entityTypeId)) {
            int targetId = variantTag != null ? variantTag.getInt("TargetId") : -1;
            int duration = variantTag != null && variantTag.contains("Duration") ? variantTag.getInt("Duration") : 32;
            long now = level.getGameTime();
            PREDATION_ANIMS.put(playerId, new PredationAnim(playerId, targetId, now, now + duration));

            // The camera is changed only when the eater is the local player. The mode in use
            // before the first chomp is kept so that onRenderLevelStage can put it back.
            if (mc.player != null && mc.player.getId() == playerId) {
                if (!cameraOverriddenForPredation) {
                    savedCameraType = mc.options.getCameraType();
                    cameraOverriddenForPredation = true;
                }
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            return;
        }

        if ("__regulus_wife__".equals(entityTypeId)) {
            if (active) {
                // With a tag, WifeIndex is clamped to 0..2, and getInt gives 0 when the key is
                // absent. Without a tag the index is derived from the id; for example, id 7 gives
                // 7 % 3 = 1.
                int idx = variantTag != null ? Mth.clamp(variantTag.getInt("WifeIndex"), 0, 2) : Math.abs(playerId) % 3;
                WIFE_SKINS.put(playerId, idx);
            } else {
                WIFE_SKINS.remove(playerId);
            }
            return;
        }

        if ("__freeze_ice_prison__".equals(entityTypeId)) {
            if (active) {
                // The duration defaults to 600 ticks and is added to the current game time, so at
                // tick 1000 the prison lasts until tick 1600.
                int duration = variantTag != null && variantTag.contains("Duration") ? variantTag.getInt("Duration") : 600;
                FROZEN_ENTITIES_UNTIL.put(playerId, level.getGameTime() + duration);
            } else {
                FROZEN_ENTITIES_UNTIL.remove(playerId);
            }
            return;
        }

        if ("__melancholy_sphere__".equals(entityTypeId)) {
            if (active) {
                // The radius defaults to 12 blocks when the tag is absent or has no Radius key.
                float radius = variantTag != null && variantTag.contains("Radius") ? variantTag.getFloat("Radius") : 12.0f;
                MELANCHOLY_SPHERES.put(playerId, radius);
            } else {
                MELANCHOLY_SPHERES.remove(playerId);
            }
            return;
        }

        // Generic form path. It writes the active flag and the form id into the host's persistent
        // data, with an empty form when inactive, and then asks the host to recompute its
        // dimensions. Hosts that are absent or not living are skipped here, but the mock map is
        // still updated below.
        Entity entity = level.getEntity(playerId);
        if (entity instanceof LivingEntity living) {
            CompoundTag data = living.getPersistentData();
            data.putBoolean("rezero_eclipse_active", active);
            data.putString("rezero_eclipse_form", active ? entityTypeId : "");
            living.refreshDimensions();
        }

        // A mock is built only when the form is active and its id parses to a registry entry whose
        // created entity is living.
        if (active && entityTypeId != null && !entityTypeId.isEmpty()) {
            ResourceLocation formId = ResourceLocation.tryParse(entityTypeId);
            if (formId != null) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(formId);
                if (type != null) {
                    Entity mockEntity = type.create(level);
                    if (mockEntity instanceof LivingEntity mock) {
                        // Merges the variant tag over the mock's own freshly saved data and loads
                        // the result, so only the keys present in the variant override the
                        // defaults. If loading fails, the mock is kept in whatever state it
                        // reached.
                        if (variantTag != null && !variantTag.isEmpty()) {
                            try {
                                CompoundTag base = new CompoundTag();
                                mock.saveWithoutId(base);
                                base.merge(variantTag);
                                mock.load(base);
                            } catch (Exception ignored) {}
                        }
                        MOCK_ENTITIES.put(playerId, mock);
                        return;
                    }
                }
            }
        }
        // Reached on every path that did not store a mock, such as inactive, empty, unparseable or
        // non-living forms. Any mock kept from an earlier update is dropped, and the host renders
        // normally again.
        MOCK_ENTITIES.remove(playerId);
    }

    /**
     * Scans the map values, so the cost grows with the number of mocks. Used to keep mock entities
     * out of the living-render logic and to hide their name tags.
     */
    public static boolean isMockEntity(Entity entity) {
        return MOCK_ENTITIES.containsValue(entity);
    }

    /**
     * Checked in this order: a persistent-data flag, a custom name containing the phrase, and then
     * only for entities whose type path is tempest_serpent_body, the head returned by a public
     * getHead method and finally any named entity within 24 blocks. This runs during rendering, so
     * body segments can start an entity search on every frame.
     */
    public static boolean isBlackSerpent(Entity entity) {
        if (entity == null) return false;
        if (entity.getPersistentData().getBoolean("rezero_black_serpent")) return true;
        if (entity.hasCustomName() && entity.getCustomName() != null && entity.getCustomName().getString().contains("Black Serpent")) return true;

        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (typeKey != null && "tempest_serpent_body".equals(typeKey.getPath())) {
            try {
                java.lang.reflect.Method getHead = entity.getClass().getMethod("getHead");
                Object head = getHead.invoke(entity);
                // The check against the entity itself avoids testing the same segment twice when
                // getHead returns it.
                if (head instanceof Entity headEnt && headEnt != entity) {
                    if (headEnt.getPersistentData().getBoolean("rezero_black_serpent")) return true;
                    if (headEnt.hasCustomName() && headEnt.getCustomName() != null && headEnt.getCustomName().getString().contains("Black Serpent")) return true;
                }
            } catch (Exception ignored) {}
            if (entity.level() != null) {
                // The entity's bounding box is grown by 24 blocks on each side, and the entity
                // itself is excluded from the search. Any nearby entity whose custom name contains
                // the phrase makes the segment match.
                List<Entity> nearby = entity.level().getEntities(entity, entity.getBoundingBox().inflate(24.0), e ->
                        e.hasCustomName() && e.getCustomName() != null && e.getCustomName().getString().contains("Black Serpent"));
                if (!nearby.isEmpty()) return true;
            }
        }
        return false;
    }

    /**
     * Matches on the persistent-data flag or a custom name containing the phrase. Unlike the
     * serpent check, it never looks at related or nearby entities.
     */
    public static boolean isWhiteWhale(Entity entity) {
        if (entity == null) return false;
        if (entity.getPersistentData().getBoolean("rezero_white_whale")) return true;
        return entity.hasCustomName() && entity.getCustomName() != null && entity.getCustomName().getString().contains("White Whale");
    }

    // =============================================
    // TENSURA RENDERER DELEGATION
    // =============================================
    public static void ensureCustomBeastRenderersInstalled() {
        // Called every frame from the living-render and level-stage handlers. After one successful
        // install, the flag makes later calls return immediately. If the renderer map cannot be
        // found yet, or is empty, the flag stays false and the next call tries again.
        if (customBeastRenderersInstalled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getEntityRenderDispatcher() == null) return;
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        try {
            java.lang.reflect.Field renderersField = null;
            // Finds the dispatcher's renderer map without knowing the field name. It picks the
            // first declared Map field that is non-empty and whose first key is an EntityType,
            // which is why the install waits until the renderers have been loaded.
            for (java.lang.reflect.Field f : EntityRenderDispatcher.class.getDeclaredFields()) {
                if (java.util.Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(dispatcher);
                    if (val instanceof java.util.Map<?, ?> map && !map.isEmpty()) {
                        Object firstKey = map.keySet().iterator().next();
                        if (firstKey instanceof EntityType) {
                            renderersField = f;
                            break;
                        }
                    }
                }
            }
            if (renderersField == null) return;

            @SuppressWarnings("unchecked")
            Map<EntityType<?>, EntityRenderer<?>> currentMap = (Map<EntityType<?>, EntityRenderer<?>>) renderersField.get(dispatcher);
            if (currentMap == null || currentMap.isEmpty()) return;

            // The context comes from the current client objects and is passed to the
            // EntityRenderer constructor of each wrapper.
            EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(
                    dispatcher,
                    mc.getItemRenderer(),
                    mc.getBlockRenderer(),
                    dispatcher.getItemInHandRenderer(),
                    mc.getResourceManager(),
                    mc.getEntityModels(),
                    mc.font
            );

            // Puts the wrappers into a HashMap copy and writes the whole copy back to the field.
            // The swap therefore works whatever kind of map the dispatcher held, and other types
            // keep their renderers.
            Map<EntityType<?>, EntityRenderer<?>> mutableMap = new HashMap<>(currentMap);
            String[] targetTypes = {"tensura:charybdis", "tensura:tempest_serpent", "tensura:tempest_serpent_body"};

            for (String idStr : targetTypes) {
                ResourceLocation rl = ResourceLocation.tryParse(idStr);
                if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(rl);
                    EntityRenderer<?> orig = mutableMap.get(type);
                    // Types missing from the registry or the map are skipped. The instanceof check
                    // stops a renderer that is already a wrapper from being wrapped again.
                    if (orig != null && !(orig instanceof CustomBeastDelegatingRenderer)) {
                        mutableMap.put(type, new CustomBeastDelegatingRenderer<>(ctx, orig));
                    }
                }
            }
            // The flag is set only after the field write succeeds. Any exception on the way leaves
            // the flag false, so the install is tried again.
            renderersField.set(dispatcher, mutableMap);
            customBeastRenderersInstalled = true;
        } catch (Exception ignored) {}
    }

    /**
     * Wraps an existing renderer. It forwards culling, render offset and drawing to that renderer,
     * and changes only the texture and the buffers for matching entities. Methods not overridden
     * here use EntityRenderer's own versions and are not forwarded to the delegate.
     */
    public static class CustomBeastDelegatingRenderer<T extends Entity> extends EntityRenderer<T> {
        private final EntityRenderer<T> delegate;

        public CustomBeastDelegatingRenderer(EntityRendererProvider.Context context, EntityRenderer<T> delegate) {
            super(context);
            this.delegate = delegate;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ResourceLocation getTextureLocation(T entity) {
            // The whale check comes first, so an entity that matches both checks gets the whale
            // texture.
            if (isWhiteWhale(entity)) return WHITE_WHALE_TEXTURE;
            if (isBlackSerpent(entity)) return BLACK_SERPENT_TEXTURE;
            return delegate.getTextureLocation(entity);
        }

        @Override
        public boolean shouldRender(T livingEntity, Frustum camera, double camX, double camY, double camZ) {
            return delegate.shouldRender(livingEntity, camera, camX, camY, camZ);
        }

        @Override
        public Vec3 getRenderOffset(T entity, float partialTicks) {
            return delegate.getRenderOffset(entity, partialTicks);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
            // Wraps the buffer source. Every buffer request in the entity vertex format is
            // redirected to a cutout, no-cull buffer with the replacement texture, whatever
            // texture the delegate asked for. Render types whose names mention leash or lines, and
            // all other formats, pass through unchanged.
            if (isWhiteWhale(entity)) {
                MultiBufferSource wrapped = renderType -> {
                    String name = renderType.toString().toLowerCase();
                    if (renderType.format() == DefaultVertexFormat.NEW_ENTITY && !name.contains("leash") && !name.contains("lines")) {
                        return bufferSource.getBuffer(RenderType.entityCutoutNoCull(WHITE_WHALE_TEXTURE));
                    }
                    return bufferSource.getBuffer(renderType);
                };
                delegate.render(entity, entityYaw, partialTick, poseStack, wrapped, packedLight);

                // Draw the geometric halo for the White Whale
                renderWhiteWhaleHalo(entity, partialTick, poseStack);
                // Returns after the whale path so the serpent check and the plain delegation below
                // do not draw the entity a second time.
                return;
            }
            // Same buffer swap as the whale path, with the serpent texture and no halo.
            if (isBlackSerpent(entity)) {
                MultiBufferSource wrapped = renderType -> {
                    String name = renderType.toString().toLowerCase();
                    if (renderType.format() == DefaultVertexFormat.NEW_ENTITY && !name.contains("leash") && !name.contains("lines")) {
                        return bufferSource.getBuffer(RenderType.entityCutoutNoCull(BLACK_SERPENT_TEXTURE));
                    }
                    return bufferSource.getBuffer(renderType);
                };
                delegate.render(entity, entityYaw, partialTick, poseStack, wrapped, packedLight);
                return;
            }
            // Entities matching neither check are drawn exactly as the original renderer would
            // draw them.
            delegate.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    // =============================================
    // TENSURA WHITE WHALE GEOMETRIC HALO RENDERING
    // =============================================
    private static void renderWhiteWhaleHalo(Entity whale, float partialTick, PoseStack poseStack) {
        // Draws straight to the screen through the Tesselator instead of the supplied buffer
        // source, with blending on and culling off, then turns culling back on and blending off.
        // The scale is max(0.8, 0.45 × height): a whale 4 tall gives 1.8, and anything under about
        // 1.78 tall gets the 0.8 floor.
        poseStack.pushPose();

        // Entity orientation parameters
        float yaw = Mth.lerp(partialTick, whale.yRotO, whale.getYRot());
        float pitch = Mth.lerp(partialTick, whale.xRotO, whale.getXRot());

        float h = whale.getBbHeight();
        float scale = Math.max(0.8f, h * 0.45f);

        // Position the halo slightly above its heart / above its head
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        // Applied after the yaw rotation, so the offset of -0.55 × height along local z follows
        // the body's facing. At height 4 the halo sits 4.6 up and 2.2 along that axis.
        poseStack.translate(0.0f, h * 1.15f, -h * 0.55f);

        // Tilt the halo forward, following part of the entity's pitch
        poseStack.mulPose(Axis.XP.rotationDegrees(18.0f + (pitch * 0.35f)));
        // The tilt above is 18 degrees plus 35 percent of pitch; a pitch of 20 gives 25 degrees.
        // Scaling last means all the halo sizes below are in local units multiplied by the scale.
        poseStack.scale(scale, scale, scale);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // The position-colour shader matches the POSITION_COLOR vertex format used for every quad
        // in this batch.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        Matrix4f pose = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        // Rings, lances, crosses and the bar all go into this one QUADS batch and are drawn with a
        // single upload at the end.
        BufferBuilder buf = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        int outerPink = 0xEEFF45F8;
        int innerPurple = 0xFFD020E8;

        // 1. Pink & purple double halo rings
        drawFlatRing(buf, pose, 1.35f, 1.62f, 32, outerPink);
        // In local units before scaling, the outer ring runs from radius 1.35 to 1.62 and the
        // inner ring from 0.85 to 1.05, with 32 quads each.
        drawFlatRing(buf, pose, 0.85f, 1.05f, 32, innerPurple);

        // 2. Six lances radiating evenly spaced
        for (int i = 0; i < 6; i++) {
            // The lances are spaced 60 degrees apart, starting on the +x axis. Each base spans
            // ±0.14 rad at radius 1.55 and ends in a tip at 2.25. The tip vertex is written twice,
            // so each quad collapses into a triangle. The lances sit at y 0.01, just above the
            // rings at y 0.
            float angle = (float) (i * Math.PI / 3.0);
            float aLeft = angle - 0.14f;
            float aRight = angle + 0.14f;

            float rBase = 1.55f;
            float rTip = 2.25f;

            float x0 = Mth.cos(aLeft) * rBase, z0 = Mth.sin(aLeft) * rBase;
            float x1 = Mth.cos(aRight) * rBase, z1 = Mth.sin(aRight) * rBase;
            float xTip = Mth.cos(angle) * rTip, zTip = Mth.sin(angle) * rTip;

            buf.addVertex(pose, x0, 0.01f, z0).setColor(outerPink);
            buf.addVertex(pose, x1, 0.01f, z1).setColor(outerPink);
            buf.addVertex(pose, xTip, 0.01f, zTip).setColor(innerPurple);
            buf.addVertex(pose, xTip, 0.01f, zTip).setColor(innerPurple);
        }

        // 3. Cross-Planes Vertical Divine Lance Crosses
        float lanceW = 0.12f;
        // Two upright quads at right angles, one in the x-y plane and one in the z-y plane. Each
        // widens from a half-width of 0.12 at y -0.35 to 0.18 at y 1.45, and since culling is off
        // both faces show.
        buf.addVertex(pose, -lanceW, -0.35f, 0.0f).setColor(innerPurple);
        buf.addVertex(pose, lanceW, -0.35f, 0.0f).setColor(innerPurple);
        buf.addVertex(pose, lanceW * 1.5f, 1.45f, 0.0f).setColor(outerPink);
        buf.addVertex(pose, -lanceW * 1.5f, 1.45f, 0.0f).setColor(outerPink);

        buf.addVertex(pose, 0.0f, -0.35f, -lanceW).setColor(innerPurple);
        buf.addVertex(pose, 0.0f, -0.35f, lanceW).setColor(innerPurple);
        buf.addVertex(pose, 0.0f, 1.45f, lanceW * 1.5f).setColor(outerPink);
        buf.addVertex(pose, 0.0f, 1.45f, -lanceW * 1.5f).setColor(outerPink);

        // Horizontal cross line representing the Angel Halo basis
        buf.addVertex(pose, -0.32f, 0.02f, -0.08f).setColor(outerPink);
        // A flat bar 0.64 long and 0.16 deep, at y 0.02 across the centre of the rings.
        buf.addVertex(pose, 0.32f, 0.02f, -0.08f).setColor(outerPink);
        buf.addVertex(pose, 0.32f, 0.02f, 0.08f).setColor(outerPink);
        buf.addVertex(pose, -0.32f, 0.02f, 0.08f).setColor(outerPink);

        // The batch always holds vertices from the fixed loops above, so buildOrThrow has
        // something to build. The geometry is drawn here, at once, not when the buffer source
        // flushes.
        BufferUploader.drawWithShader(buf.buildOrThrow());

        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        poseStack.popPose();
    }

    /**
     * Builds a flat annulus in the y = 0 plane from segments quads. Each quad covers 2π/segments
     * radians, which is 11.25 degrees for 32, and its vertices run inner, outer, outer, inner
     * between the two angles. With zero segments nothing is added.
     */
    private static void drawFlatRing(BufferBuilder buf, Matrix4f pose, float rInner, float rOuter, int segments, int color) {
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (i * 2.0 * Math.PI / segments);
            float a1 = (float) ((i + 1) * 2.0 * Math.PI / segments);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);

            buf.addVertex(pose, c0 * rInner, 0.0f, s0 * rInner).setColor(color);
            buf.addVertex(pose, c0 * rOuter, 0.0f, s0 * rOuter).setColor(color);
            buf.addVertex(pose, c1 * rOuter, 0.0f, s1 * rOuter).setColor(color);
            buf.addVertex(pose, c1 * rInner, 0.0f, s1 * rInner).setColor(color);
        }
    }

    /**
     * Runs before each living entity is drawn. It replaces wife villagers and hosts that have
     * mocks, shrinks predation targets around mid-height, and hides the head and arms of a player
     * who is eating. Flags recorded here tell onRenderLivingPost what to undo and what to draw.
     */
    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Placed here so the wrapper install is retried on frames that draw entities.
        ensureCustomBeastRenderersInstalled();

        SWALLOW_POSE_PUSHED.set(false);
        PREDATION_PLAYER_MASKED.set(false);

        LivingEntity entity = event.getEntity();
        // Mocks, and anything drawn while a mock render is running, bypass all replacement and
        // predation logic. This stops the handler from replacing a mock with itself.
        if (RENDERING_MOCK_LIVING.get() || isMockEntity(entity)) return;
        if (entity instanceof AbstractClientPlayer) {
            // players are handled by onRenderPlayerPre and the predation logic below
        } else if (entity instanceof Villager && WIFE_SKINS.containsKey(entity.getId())) {
            // The event is canceled, a slim player model with the stored skin is drawn instead of
            // the villager, and the ice-prison check is done here for that replacement.
            event.setCanceled(true);
            renderRegulusWife(entity, WIFE_SKINS.get(entity.getId()), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());

            long now = entity.level().getGameTime();
            long frozenUntil = FROZEN_ENTITIES_UNTIL.getOrDefault(entity.getId(), 0L);
            // An entity is frozen when its stored deadline is still ahead or its frozen ticks
            // exceed the number needed to freeze it.
            if (frozenUntil > now || entity.getTicksFrozen() > entity.getTicksRequiredToFreeze()) {
                renderFullBodyIcePrison(entity, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            }
            return;
        } else {
            // Non-player hosts that have a mock are canceled and the mock is drawn instead. The
            // finally block clears the flag even after a failure, and the failure itself is
            // dropped so the frame continues.
            LivingEntity mockEntity = MOCK_ENTITIES.get(entity.getId());
            if (mockEntity != null) {
                event.setCanceled(true);
                RENDERING_MOCK_LIVING.set(true);
                try {
                    renderMockEntityFor(entity, mockEntity, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
                } catch (Exception ignored) {
                } finally {
                    RENDERING_MOCK_LIVING.set(false);
                }
                return;
            }
        }

        Level level = entity.level();
        long now = level.getGameTime();

        // Only the first unfinished animation targeting this entity applies. The pushed pose is
        // flagged so onRenderLivingPost can pop it. Scaling happens about a point at 45 percent of
        // the entity's height, by translating there, scaling and translating back.
        for (PredationAnim anim : PREDATION_ANIMS.values()) {
            if (anim.targetId() == entity.getId() && now < anim.endTick()) {
                float progress = Mth.clamp((now - anim.startTick() + event.getPartialTick()) / (float)(anim.endTick() - anim.startTick()), 0.0f, 1.0f);
                // Full size for the first half, then a linear shrink to 0.06 at the end. At
                // progress 0.75 the scale is 1 - 0.5 × 0.94 = 0.53. The 0.06 floor is only reached
                // at progress 1.
                float scale = progress < 0.5f ? 1.0f : Math.max(0.06f, 1.0f - ((progress - 0.5f) / 0.5f) * 0.94f);
                PoseStack poseStack = event.getPoseStack();
                poseStack.pushPose();
                SWALLOW_POSE_PUSHED.set(true);
                poseStack.translate(0.0f, entity.getBbHeight() * 0.45f, 0.0f);
                poseStack.scale(scale, scale, scale);
                poseStack.translate(0.0f, -entity.getBbHeight() * 0.45f, 0.0f);
                break;
            }
        }

        // For an eating player without a mock, the head, hat, arms and sleeves of the renderer's
        // shared model are hidden, so the normal pass draws the body without them. The flag makes
        // Post draw those parts in their animated pose.
        if (entity instanceof AbstractClientPlayer player && !MOCK_ENTITIES.containsKey(player.getId())) {
            PredationAnim anim = PREDATION_ANIMS.get(player.getId());
            if (anim != null && now < anim.endTick()) {
                if (event.getRenderer() instanceof PlayerRenderer playerRenderer) {
                    PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
                    model.head.visible = false;
                    model.hat.visible = false;
                    model.rightArm.visible = false;
                    model.rightSleeve.visible = false;
                    model.leftArm.visible = false;
                    model.leftSleeve.visible = false;
                    PREDATION_PLAYER_MASKED.set(true);
                }
            }
        }
    }

    /**
     * Runs after each living entity is drawn. It pops any pose that Pre pushed, adds the ice
     * prison, and draws the masked player parts.
     */
    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // The pose is popped before anything else is drawn here, so the ice prison and the hands
        // are not drawn at the shrunken scale.
        if (SWALLOW_POSE_PUSHED.get()) {
            event.getPoseStack().popPose();
            SWALLOW_POSE_PUSHED.set(false);
        }

        LivingEntity living = event.getEntity();
        // The same freeze rule as in Pre, using the game-time deadline or the vanilla frozen
        // counter.
        long nowTick = living.level().getGameTime();
        long frozenUntil = FROZEN_ENTITIES_UNTIL.getOrDefault(living.getId(), 0L);
        if (frozenUntil > nowTick || living.getTicksFrozen() > living.getTicksRequiredToFreeze()) {
            renderFullBodyIcePrison(living, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        }

        // Runs only when Pre masked this player's model on this thread. The flag is cleared before
        // the parts are drawn. Progress is derived from the stored ticks in the same way as for
        // the shrinking target.
        if (PREDATION_PLAYER_MASKED.get() && event.getEntity() instanceof AbstractClientPlayer player) {
            if (event.getRenderer() instanceof PlayerRenderer playerRenderer) {
                PREDATION_PLAYER_MASKED.set(false);
                PredationAnim anim = PREDATION_ANIMS.get(player.getId());
                if (anim != null) {
                    long now = player.level().getGameTime();
                    float totalTicks = anim.endTick() - anim.startTick();
                    float elapsed = now - anim.startTick() + event.getPartialTick();
                    float progress = Mth.clamp(elapsed / totalTicks, 0.0f, 1.0f);
                    renderPredationPlayerHandsAndMouth(player, playerRenderer, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPartialTick(), progress);
                }
            }
        }
    }

    /**
     * Draws the hidden arms, head and hat with custom rotations, then a mouth that opens with
     * progress. Three phases set the values: at progress 0.25, t = 0.5 and smooth = sin(π/4) ≈
     * 0.707, which gives an arm pitch of about -116.6 degrees, an inward yaw of about 15.7 degrees
     * and a mouth factor of about 0.32.
     */
    private static void renderPredationPlayerHandsAndMouth(AbstractClientPlayer player, PlayerRenderer playerRenderer, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick, float progress) {
        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        ResourceLocation skinTex = player.getSkin().texture();
        VertexConsumer skinVc = bufferSource.getBuffer(RenderType.entityTranslucent(skinTex));
        int overlay = OverlayTexture.NO_OVERLAY;

        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        // The head's yaw relative to the body, converted to radians, so the head and mouth turn
        // independently of the rotated body pose.
        float netHeadYawRad = (headYaw - bodyYaw) * Mth.DEG_TO_RAD;

        float armPitchDeg;
        float armInwardYawDeg;
        float mouthOpenFactor;

        // The first half raises the arms from -65 to -138 degrees with a sine ease, opening the
        // mouth to 0.45. From 0.50 to 0.88 the arms lower to -92 degrees and swing inward to 38
        // degrees, and the mouth opens fully.
        if (progress < 0.50f) {
            float t = progress / 0.50f;
            float smooth = Mth.sin(t * Mth.HALF_PI);
            armPitchDeg = Mth.lerp(smooth, -65.0f, -138.0f);
            armInwardYawDeg = Mth.lerp(smooth, 10.0f, 18.0f);
            mouthOpenFactor = smooth * 0.45f;
        } else if (progress < 0.88f) {
            float t = (progress - 0.50f) / 0.38f;
            float smooth = Mth.sin(t * Mth.HALF_PI);
            armPitchDeg = Mth.lerp(smooth, -138.0f, -92.0f);
            armInwardYawDeg = Mth.lerp(smooth, 18.0f, 38.0f);
            mouthOpenFactor = Mth.lerp(smooth, 0.45f, 1.0f);
        } else {
            // The last 12 percent is linear, not eased. The arms drop to -25 degrees and the mouth
            // factor falls to 0 at progress 1.
            float t = (progress - 0.88f) / 0.12f;
            armPitchDeg = Mth.lerp(t, -92.0f, -25.0f);
            armInwardYawDeg = Mth.lerp(t, 38.0f, 8.0f);
            mouthOpenFactor = Math.max(0.0f, 1.0f - t);
        }

        // Sets up the usual player-model transform: turn to the body yaw, flip x and y, scale by
        // 0.9375 and shift down 1.501. The model parts then line up with the body drawn by the
        // normal pass.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        // Making these parts visible again here also leaves the shared renderer model fully
        // visible for the next player drawn.
        model.rightArm.visible = true;
        model.rightSleeve.visible = true;
        model.leftArm.visible = true;
        model.leftSleeve.visible = true;

        float armPitchRad = armPitchDeg * Mth.DEG_TO_RAD;
        float armYawRad = armInwardYawDeg * Mth.DEG_TO_RAD;

        model.rightArm.xRot = armPitchRad;
        model.rightArm.yRot = -armYawRad;
        model.rightArm.zRot = 0.08f;
        // copyFrom makes the sleeve overlay take the arm's new rotation, so the two stay aligned.
        model.rightSleeve.copyFrom(model.rightArm);

        model.leftArm.xRot = armPitchRad;
        model.leftArm.yRot = armYawRad;
        model.leftArm.zRot = -0.08f;
        model.leftSleeve.copyFrom(model.leftArm);

        model.rightArm.render(poseStack, skinVc, packedLight, overlay);
        model.rightSleeve.render(poseStack, skinVc, packedLight, overlay);
        model.leftArm.render(poseStack, skinVc, packedLight, overlay);
        model.leftSleeve.render(poseStack, skinVc, packedLight, overlay);

        model.head.visible = true;
        model.hat.visible = true;

        // Tilts the head back by up to 42 degrees when fully open; a factor of 0.5 gives -21
        // degrees.
        float upperHeadTiltRad = -mouthOpenFactor * 42.0f * Mth.DEG_TO_RAD;

        model.head.xRot = upperHeadTiltRad;
        model.head.yRot = netHeadYawRad;
        model.head.zRot = 0.0f;
        model.hat.copyFrom(model.head);

        model.head.render(poseStack, skinVc, packedLight, overlay);
        model.hat.render(poseStack, skinVc, packedLight, overlay);

        poseStack.pushPose();
        // The mouth is turned by the same relative head yaw, so it stays under the turned head.
        // The inner push and pop keep this rotation out of the outer pose.
        poseStack.mulPose(Axis.YP.rotation(netHeadYawRad));
        drawRealPlayerMouth(poseStack, mouthOpenFactor);
        poseStack.popPose();

        poseStack.popPose();
    }

    /**
     * Draws an upper jaw tilted by -42 degrees × factor and a lower jaw tilted by +38 degrees ×
     * factor, each in its own pose scope, then an unrotated gap quad. Each of the three parts is
     * drawn in its own immediate QUADS batch. Factors of 0.02 or less draw nothing.
     */
    private static void drawRealPlayerMouth(PoseStack poseStack, float openFactor) {
        if (openFactor <= 0.02f) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        float upperTiltDeg = -openFactor * 42.0f;
        float lowerJawTiltDeg = openFactor * 38.0f;

        int throatColor = 0xFA140207;
        int palateColor = 0xF05A0B18;
        int jawSkinColor = 0xFF3B0812;
        int tongueColor = 0xFF9E1B32;
        int toothColor = 0xFFFBF8EC;

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(upperTiltDeg));
        Matrix4f upperPose = poseStack.last().pose();
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Half-width, front and back depth, and the mouth-line height shared by both jaws, the
        // teeth and the tongue.
        float w = 0.245f;
        float zFront = -0.255f;
        float zBack = 0.12f;
        float yMouthLine = -0.02f;

        buf.addVertex(upperPose, -w, yMouthLine, zBack).setColor(throatColor);
        buf.addVertex(upperPose, w, yMouthLine, zBack).setColor(throatColor);
        buf.addVertex(upperPose, w, yMouthLine, zFront).setColor(palateColor);
        buf.addVertex(upperPose, -w, yMouthLine, zFront).setColor(palateColor);

        int teethCount = 6;
        // Six teeth share 90 percent of the mouth width: stepX = 0.441 / 6 ≈ 0.0735, and each
        // tooth is trimmed by 0.008 on each side. The repeated tip vertex turns each tooth quad
        // into a triangle 0.065 tall.
        float stepX = (w * 1.8f) / teethCount;
        float startX = -w * 0.9f;
        for (int i = 0; i < teethCount; i++) {
            float x0 = startX + i * stepX + 0.008f;
            float x1 = startX + (i + 1) * stepX - 0.008f;
            float xMid = (x0 + x1) * 0.5f;
            buf.addVertex(upperPose, x0, yMouthLine, zFront).setColor(toothColor);
            buf.addVertex(upperPose, x1, yMouthLine, zFront).setColor(toothColor);
            // The caller's y flip means the upper teeth, which point toward +y, appear pointing
            // down.
            buf.addVertex(upperPose, xMid, yMouthLine + 0.065f, zFront).setColor(toothColor);
            buf.addVertex(upperPose, xMid, yMouthLine + 0.065f, zFront).setColor(toothColor);
        }

        BufferUploader.drawWithShader(buf.buildOrThrow());
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(lowerJawTiltDeg));
        Matrix4f lowerPose = poseStack.last().pose();
        // A second batch is started from the same Tesselator, after the upper batch has already
        // been drawn.
        BufferBuilder lowerBuf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        float yJawBottom = 0.09f;

        lowerBuf.addVertex(lowerPose, -w, yMouthLine, zBack).setColor(throatColor);
        lowerBuf.addVertex(lowerPose, w, yMouthLine, zBack).setColor(throatColor);
        lowerBuf.addVertex(lowerPose, w, yMouthLine, zFront).setColor(palateColor);
        lowerBuf.addVertex(lowerPose, -w, yMouthLine, zFront).setColor(palateColor);

        // The front face of the lower jaw runs from the mouth line to y 0.09, along the front
        // edge.
        lowerBuf.addVertex(lowerPose, -w, yMouthLine, zFront).setColor(jawSkinColor);
        lowerBuf.addVertex(lowerPose, w, yMouthLine, zFront).setColor(jawSkinColor);
        lowerBuf.addVertex(lowerPose, w, yJawBottom, zFront).setColor(jawSkinColor);
        lowerBuf.addVertex(lowerPose, -w, yJawBottom, zFront).setColor(jawSkinColor);

        // The tongue sits 0.008 off the jaw floor and narrows toward the front, from 0.55 to 0.50
        // of the half-width.
        lowerBuf.addVertex(lowerPose, -w * 0.55f, yMouthLine - 0.008f, zBack * 0.5f).setColor(tongueColor);
        lowerBuf.addVertex(lowerPose, w * 0.55f, yMouthLine - 0.008f, zBack * 0.5f).setColor(tongueColor);
        lowerBuf.addVertex(lowerPose, w * 0.50f, yMouthLine - 0.008f, zFront + 0.03f).setColor(tongueColor);
        lowerBuf.addVertex(lowerPose, -w * 0.50f, yMouthLine - 0.008f, zFront + 0.03f).setColor(tongueColor);

        for (int i = 0; i < teethCount; i++) {
            float x0 = startX + i * stepX + 0.008f;
            float x1 = startX + (i + 1) * stepX - 0.008f;
            float xMid = (x0 + x1) * 0.5f;
            lowerBuf.addVertex(lowerPose, x0, yMouthLine, zFront).setColor(toothColor);
            lowerBuf.addVertex(lowerPose, x1, yMouthLine, zFront).setColor(toothColor);
            // Lower teeth point toward -y, the opposite of the upper ones, so they appear pointing
            // up.
            lowerBuf.addVertex(lowerPose, xMid, yMouthLine - 0.065f, zFront).setColor(toothColor);
            lowerBuf.addVertex(lowerPose, xMid, yMouthLine - 0.065f, zFront).setColor(toothColor);
        }

        BufferUploader.drawWithShader(lowerBuf.buildOrThrow());
        poseStack.popPose();

        // Uses only the head-yaw pose, with no jaw tilt. The quad's height is 2 × 0.22 × factor,
        // so a fully open mouth gives 0.44, and it sits 0.06 behind the front edge.
        Matrix4f midPose = poseStack.last().pose();
        BufferBuilder gapBuf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float openGap = openFactor * 0.22f;
        gapBuf.addVertex(midPose, -w * 0.92f, -openGap, zFront + 0.06f).setColor(throatColor);
        gapBuf.addVertex(midPose, w * 0.92f, -openGap, zFront + 0.06f).setColor(throatColor);
        gapBuf.addVertex(midPose, w * 0.92f, openGap, zFront + 0.06f).setColor(throatColor);
        gapBuf.addVertex(midPose, -w * 0.92f, openGap, zFront + 0.06f).setColor(throatColor);
        BufferUploader.drawWithShader(gapBuf.buildOrThrow());

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Works only at the stage after entities. It retries the renderer install, draws any spheres,
     * and removes predation animations that have ended.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        ensureCustomBeastRenderersInstalled();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        if (!MELANCHOLY_SPHERES.isEmpty()) {
            // The frame's partial tick comes from the event's delta tracker, with false passed as
            // the argument.
            renderMelancholyForcefieldSpheres(mc, event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        // Finished animations are removed through the iterator, which the concurrent map's entry
        // set supports. When the removed animation belonged to the local player and the camera was
        // overridden, the saved mode is restored and both camera fields are reset.
        if (PREDATION_ANIMS.isEmpty()) return;
        long now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, PredationAnim>> it = PREDATION_ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, PredationAnim> entry = it.next();
            PredationAnim anim = entry.getValue();
            if (now >= anim.endTick()) {
                it.remove();
                if (mc.player != null && mc.player.getId() == anim.playerId() && cameraOverriddenForPredation) {
                    if (savedCameraType != null) {
                        mc.options.setCameraType(savedCameraType);
                    }
                    savedCameraType = null;
                    cameraOverriddenForPredation = false;
                }
            }
        }
    }

    /**
     * Draws a villager with the slim player model (the true argument) and a skin chosen by index.
     * The overlay layers are made visible, and the model is animated from the villager's own walk,
     * head yaw and pitch. It uses the player-model transform and marks hurt or dying with the
     * overlay. The white colour argument leaves the texture untinted.
     */
    private static void renderRegulusWife(LivingEntity wife, int wifeIndex, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        if (cachedWifeSlimModel == null) {
            cachedWifeSlimModel = new PlayerModel<LivingEntity>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }
        PlayerModel<LivingEntity> model = cachedWifeSlimModel;
        model.young = false;
        model.hat.visible = true;
        model.jacket.visible = true;
        model.leftPants.visible = true;
        model.rightPants.visible = true;
        model.leftSleeve.visible = true;
        model.rightSleeve.visible = true;

        float bodyYaw = Mth.rotLerp(partialTick, wife.yBodyRotO, wife.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, wife.yHeadRotO, wife.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = Mth.lerp(partialTick, wife.xRotO, wife.getXRot());
        float limbSwing = wife.walkAnimation.position(partialTick);
        float limbSwingAmount = wife.walkAnimation.speed(partialTick);

        model.prepareMobModel(wife, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(wife, limbSwing, limbSwingAmount, wife.tickCount + partialTick, netHeadYaw, headPitch);

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        ResourceLocation tex = WIFE_TEXTURES[Mth.clamp(wifeIndex, 0, WIFE_TEXTURES.length - 1)];
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucent(tex));
        // OverlayTexture.v(true) selects the hurt-tint row whenever hurtTime or deathTime is
        // positive.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(wife.hurtTime > 0 || wife.deathTime > 0));
        model.renderToBuffer(poseStack, vc, packedLight, overlay, 0xFFFFFFFF);
        poseStack.popPose();
    }

    /**
     * Scales the ice-prison model against a 0.6 by 1.8 player-sized box, with minimums of 0.85 and
     * 0.95. A box 1.2 wide and 3.6 tall gives scales of 2.0 and 2.0, and a 0.3-wide entity is held
     * at 0.85. The negative x and y scale performs the model flip.
     */
    private static void renderFullBodyIcePrison(LivingEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (cachedIcePrisonModel == null) {
            cachedIcePrisonModel = new IcePrisonModel<>(IcePrisonModel.createBodyLayer().bakeRoot());
        }

        float wScale = Math.max(0.85f, entity.getBbWidth() / 0.6f);
        float hScale = Math.max(0.95f, entity.getBbHeight() / 1.8f);

        poseStack.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        poseStack.scale(-wScale, -hScale, wScale);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucent(ICE_PRISON_TEXTURE));
        // Drawn through a translucent buffer, with a tint colour that passes its alpha to the
        // prison.
        cachedIcePrisonModel.renderFullBody(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY, 0xD8FFFFFF);
        poseStack.popPose();
    }

    // ============================================================
    // MELANCHOLY FACE: SPHERICAL FORCEFIELD WITH TRANSPARENT PURPLE LAYERS
    // ============================================================
    private static void renderMelancholyForcefieldSpheres(Minecraft mc, PoseStack poseStack, float partialTick) {
        // Render state is set once around all spheres. The depth mask is turned off during drawing
        // and turned back on afterwards, together with culling and blending.
        if (mc.level == null) return;
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false); // Allows transparent overlapping layers
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Ids not present in the level, dead entities and radii of 0.5 or less are skipped without
        // drawing.
        for (Map.Entry<Integer, Float> entry : MELANCHOLY_SPHERES.entrySet()) {
            Entity ent = mc.level.getEntity(entry.getKey());
            if (ent instanceof LivingEntity living && living.isAlive()) {
                float radius = entry.getValue();
                if (radius <= 0.5f) continue;

                // The centre is the interpolated position minus the camera position, raised to
                // mid-height, because the level-stage pose stack is relative to the camera.
                double px = Mth.lerp(partialTick, living.xo, living.getX()) - camPos.x;
                double py = Mth.lerp(partialTick, living.yo, living.getY()) + living.getBbHeight() * 0.5 - camPos.y;
                double pz = Mth.lerp(partialTick, living.zo, living.getZ()) - camPos.z;

                poseStack.pushPose();
                poseStack.translate(px, py, pz);

                // Slowly spin the sphere around the vertical axis
                float spin = (living.tickCount + partialTick) * 0.65f;
                // The sphere turns 0.65 degrees per tick about the vertical, so an entity that has
                // lived 100 ticks shows a 65-degree turn.
                poseStack.mulPose(Axis.YP.rotationDegrees(spin));

                Matrix4f pose = poseStack.last().pose();
                Tesselator tess = Tesselator.getInstance();
                BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

                // 18 latitude stacks by 28 slices gives 504 quads per sphere. phi runs from -π/2
                // to π/2, and each ring's radius is cos(phi) × radius.
                int stacks = 18;
                int slices = 28;

                for (int i = 0; i < stacks; i++) {
                    float phi0 = (float) (Math.PI * (-0.5 + (double) i / stacks));
                    float phi1 = (float) (Math.PI * (-0.5 + (double) (i + 1) / stacks));

                    float y0 = Mth.sin(phi0) * radius;
                    float r0 = Mth.cos(phi0) * radius;
                    float y1 = Mth.sin(phi1) * radius;
                    float r1 = Mth.cos(phi1) * radius;

                    // Even and odd stacks alternate between two translucent colours, which draws
                    // the sphere as horizontal bands.
                    int color = (i % 2 == 0) ? 0x446B159E : 0x364A0B73;

                    for (int j = 0; j < slices; j++) {
                        float theta0 = (float) (2.0 * Math.PI * j / slices);
                        float theta1 = (float) (2.0 * Math.PI * (j + 1) / slices);

                        float x00 = Mth.cos(theta0) * r0, z00 = Mth.sin(theta0) * r0;
                        float x01 = Mth.cos(theta1) * r0, z01 = Mth.sin(theta1) * r0;
                        float x11 = Mth.cos(theta1) * r1, z11 = Mth.sin(theta1) * r1;
                        float x10 = Mth.cos(theta0) * r1, z10 = Mth.sin(theta0) * r1;

                        buf.addVertex(pose, x00, y0, z00).setColor(color);
                        buf.addVertex(pose, x01, y0, z01).setColor(color);
                        buf.addVertex(pose, x11, y1, z11).setColor(color);
                        buf.addVertex(pose, x10, y1, z10).setColor(color);
                    }
                }
                // Each sphere is built and drawn in its own batch while its pose is still pushed.
                BufferUploader.drawWithShader(buf.buildOrThrow());
                poseStack.popPose();
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Cancels the normal player render and draws the player's mock instead, with the same guard
     * flag and error handling as the non-player path. Players without a mock render normally, and
     * the living-render handlers still apply to them.
     */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        AbstractClientPlayer player = (AbstractClientPlayer) event.getEntity();
        LivingEntity mockEntity = MOCK_ENTITIES.get(player.getId());
        if (mockEntity == null) return;
        event.setCanceled(true);
        RENDERING_MOCK_LIVING.set(true);
        try {
            renderMockEntityFor(player, mockEntity, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        } catch (Exception ignored) {
        } finally {
            RENDERING_MOCK_LIVING.set(false);
        }
    }

    /**
     * Copies the host's state onto the mock each frame, including position, previous-tick values
     * used for interpolation, rotations, pose, tick count, hurt and death timers, equipment, swing
     * and walk animation. It then renders the mock through the dispatcher at zero offset, using
     * the pose stack and light the event supplied.
     */
    private static void renderMockEntityFor(LivingEntity host, LivingEntity mockEntity, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        mockEntity.refreshDimensions();
        mockEntity.setPos(host.getX(), host.getY(), host.getZ());
        mockEntity.setDeltaMovement(host.getDeltaMovement());
        mockEntity.setYRot(host.getYRot());
        mockEntity.setXRot(host.getXRot());
        mockEntity.setPose(host.getPose());
        mockEntity.stopRiding();

        // Copying both the current and the previous-tick rotations and positions lets the mock
        // interpolate between them as the host would.
        mockEntity.yHeadRot = host.yHeadRot;
        mockEntity.yBodyRot = host.yBodyRot;
        mockEntity.yHeadRotO = host.yHeadRotO;
        mockEntity.yBodyRotO = host.yBodyRotO;
        mockEntity.xRotO = host.xRotO;
        mockEntity.yRotO = host.yRotO;
        mockEntity.xo = host.xo;
        mockEntity.yo = host.yo;
        mockEntity.zo = host.zo;
        mockEntity.xOld = host.xOld;
        mockEntity.yOld = host.yOld;
        mockEntity.zOld = host.zOld;
        mockEntity.tickCount = host.tickCount;
        mockEntity.hurtTime = host.hurtTime;
        mockEntity.deathTime = host.deathTime;

        // Every equipment slot is copied, so the mock shows the host's held items and armour.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mockEntity.setItemSlot(slot, host.getItemBySlot(slot));
        }

        // The mock keeps the swing time of the frame before, so a tick drawn over several frames
        // starts the swing once.
        boolean swingStarts = host.swinging && host.swingTime == 1 && mockEntity.swingTime != 1;
        // The start of a swing is detected above, before the swing time is overwritten, because
        // the test needs the mock's value from the frame before.
        mockEntity.swinging = host.swinging;
        mockEntity.swingTime = host.swingTime;
        mockEntity.attackAnim = host.attackAnim;
        mockEntity.oAttackAnim = host.oAttackAnim;

        // When a swing starts, the mock receives entity event 4 and a main-hand swing. If it has a
        // public triggerAnim(String, String), that method is tried with one controller name and
        // then the other; failures are ignored.
        if (swingStarts) {
            mockEntity.handleEntityEvent((byte) 4);
            mockEntity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            try {
                java.lang.reflect.Method triggerAnim = mockEntity.getClass().getMethod("triggerAnim", String.class, String.class);
                triggerAnim.invoke(mockEntity, "miscController", "attack");
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Method triggerAnim = mockEntity.getClass().getMethod("triggerAnim", String.class, String.class);
                    triggerAnim.invoke(mockEntity, "attackController", "attack");
                } catch (Exception alsoIgnored) {}
            }
        }

        // Walk speed and limb position are copied so the mock's legs move in step with the host's.
        syncWalkAnimation(host.walkAnimation, mockEntity.walkAnimation);

        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        dispatcher.render(mockEntity, 0.0d, 0.0d, 0.0d, host.getYRot(), partialTick, poseStack, multiBufferSource, packedLight);
    }

    /**
     * Cached reflective handles, resolved on the first call to syncWalkAnimation.
     */
    private static java.lang.reflect.Field walkSpeedOldField;
    private static java.lang.reflect.Field walkSpeedField;
    private static java.lang.reflect.Field walkPositionField;
    private static boolean walkFieldsResolved = false;

    /**
     * On the first call, takes the first three float fields in getDeclaredFields order as old
     * speed, speed and position. The flag is set before the scan, so a failed scan is not
     * repeated, and without all three fields every later sync does nothing.
     */
    private static void syncWalkAnimation(WalkAnimationState from, WalkAnimationState to) {
        if (from == null || to == null) return;
        if (!walkFieldsResolved) {
            walkFieldsResolved = true;
            try {
                java.lang.reflect.Field[] declaredFields = WalkAnimationState.class.getDeclaredFields();
                int idx = 0;
                for (java.lang.reflect.Field f : declaredFields) {
                    if (f.getType() == float.class) {
                        f.setAccessible(true);
                        if (idx == 0) walkSpeedOldField = f;
                        else if (idx == 1) walkSpeedField = f;
                        else if (idx == 2) walkPositionField = f;
                        idx++;
                    }
                }
            } catch (Exception ignored) {}
        }
        try {
            if (walkSpeedOldField != null && walkSpeedField != null && walkPositionField != null) {
                walkSpeedOldField.setFloat(to, walkSpeedOldField.getFloat(from));
                walkSpeedField.setFloat(to, walkSpeedField.getFloat(from));
                walkPositionField.setFloat(to, walkPositionField.getFloat(from));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Cancels the name tag of mock entities by setting the tri-state to FALSE. All other entities
     * keep the default decision.
     */
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (isMockEntity(event.getEntity())) {
            event.setCanRender(TriState.FALSE);
        }
    }

    // ============================================================
    // BOSS HEALTH BAR MODIFICATION
    // ============================================================
    @SubscribeEvent
    public static void onRenderBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Replaces the vanilla boss bar for bosses whose plain name contains one of the listed
        // phrases. It draws a 182 by 5 bar 12 pixels below the event's y, styled by category, with
        // the boss name centred above it.
        LerpingBossEvent bossEvent = event.getBossEvent();
        Component nameComp = bossEvent.getName();
        String plain = nameComp.getString();

        // Categories are tested in the order of the if chain below, so a name matching several
        // gets the first matching style.
        boolean isSinArchbishop = plain.contains("Sin Archbishop") || plain.contains("Regulus Corneas") ||
                plain.contains("Petelgeuse") || plain.contains("Sirius") || plain.contains("Capella Emerada") ||
                plain.contains("Louis Arneb") || plain.contains("Stride Vollachia");
        boolean isBlackSerpent = plain.contains("Black Serpent");
        boolean isWhiteBeast = plain.contains("White Whale") || plain.contains("Great Rabbit");

        // Bars that match no phrase are left to the vanilla renderer.
        if (!isSinArchbishop && !isBlackSerpent && !isWhiteBeast) return;

        event.setCanceled(true);
        GuiGraphics gui = event.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();

        int x = event.getX();
        int y = event.getY();
        int barWidth = 182;
        int barHeight = 5;
        int barY = y + 12;
        float progress = Mth.clamp(bossEvent.getProgress(), 0.0f, 1.0f);
        // The fill width is truncated to a whole pixel: progress 0.5 fills 91 pixels, and progress
        // below about 0.0055 fills none, so no fill is drawn.
        int fillWidth = (int) (progress * barWidth);

        if (isSinArchbishop) {
            // Dark purple frame
            gui.fill(x - 1, barY - 1, x + barWidth + 1, barY + barHeight + 1, 0xFF0A0012);
            gui.fill(x, barY, x + barWidth, barY + barHeight, 0xFF140520);

            if (fillWidth > 0) {
                // Purple gradient fill
                gui.fillGradient(x, barY, x + fillWidth, barY + barHeight, 0xFF9B26E6, 0xFF1B042B);
                // Dark segment marks across the fill
                for (int sx = 0; sx < fillWidth; sx += 14) {
                    // Dark marks 6 pixels wide every 14 pixels, inset 1 pixel from the top and
                    // bottom and clipped at the fill's end. With a fill of 91 pixels the last mark
                    // starts at 84 and ends at min(91, 90) = 90.
                    int segEnd = Math.min(x + fillWidth, x + sx + 6);
                    gui.fill(x + sx, barY + 1, segEnd, barY + barHeight - 1, 0xFF12021C);
                }
            }
        } else if (isBlackSerpent) {
            // Dark grey frame
            gui.fill(x - 1, barY - 1, x + barWidth + 1, barY + barHeight + 1, 0xFF2B2B2B);
            gui.fill(x, barY, x + barWidth, barY + barHeight, 0xFF1A1A1A);

            if (fillWidth > 0) {
                gui.fillGradient(x, barY, x + fillWidth, barY + barHeight, 0xFF050505, 0xFF000000);
                // A one-pixel strip along the top of the fill.
                gui.fill(x, barY, x + fillWidth, barY + 1, 0xFF333333);
            }
        } else {
            // Grey frame with a white fill
            gui.fill(x - 1, barY - 1, x + barWidth + 1, barY + barHeight + 1, 0xFF3A3A44);
            gui.fill(x, barY, x + barWidth, barY + barHeight, 0xFF555560);

            if (fillWidth > 0) {
                gui.fillGradient(x, barY, x + fillWidth, barY + barHeight, 0xFFFFFFFF, 0xFFDCDCE6);
            }
        }

        int textWidth = mc.font.width(nameComp);
        // The name is centred on the whole GUI width, not on the bar's x, and drawn with a shadow
        // 2 pixels below the event's y.
        int textX = gui.guiWidth() / 2 - textWidth / 2;
        int textY = y + 2;
        gui.drawString(mc.font, nameComp, textX, textY, 0xFFFFFFFF, true);
    }
}
