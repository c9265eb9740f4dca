// Stand-in for Minecraft's Level: only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Keeps blocks, block entities, entities, scheduled ticks and a sound log in plain maps and lists,
 * with no chunks, packets or neighbour updates; any position inside the fixed build range counts
 * as loaded.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int LOG_LIMIT = 4096;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final LevelData levelData;
    private final ResourceKey<Level> dimension;
    private final HolderLookup.Provider registryAccess;
    /**
     * Rules belong to each level here, while the game reads them from the level data.
     */
    private final GameRules ownRules = new GameRules();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final Deque<PlayedSound> playedSounds = new ArrayDeque<>();
    private DamageSources damageSources;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, LevelData levelData, HolderLookup.Provider registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.levelData = levelData;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public GameRules getGameRules() {
        return ownRules;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    // The sky is bright enough: the day half of the cycle, unless a thunderstorm darkens it.
    public boolean isDay() {
        return getDayTime() % 24000L < 12000L && !isThundering();
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return rainLevel * thunderLevel > 0.9F;
    }

    /**
     * The partial tick is ignored, where the game blends the previous and current level.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void setRainLevel(float level) {
        rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void setThunderLevel(float level) {
        thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    /**
     * These are fixed overworld limits, where the game takes them from the dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    private static BlockPos keyOf(BlockPos pos) {
        return new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * The flags are ignored, so nothing reaches neighbours or clients as the game would arrange.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = keyOf(pos);
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity created = eb.newBlockEntity(key, state);
                if (created != null) setBlockEntity(created);
            }
            state.getBlock().onPlace(state, this, key, old, false);
        } else {
            BlockEntity be = blockEntities.get(key);
            if (be != null) be.setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /**
     * The drop flag is ignored: nothing drops and no break effect plays, unlike the game.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(keyOf(be.getBlockPos()), be);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void neighborChanged(BlockPos pos, Block fromBlock, BlockPos fromPos) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // A tick already queued for the same spot and type is added again, where the game skips
        // it.
        scheduledTicks.add(new ScheduledTick(keyOf(pos), block, getGameTime() + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(keyOf(pos), fluid, getGameTime() + delay));
    }

    public List<ScheduledTick> getScheduledTicks() {
        return scheduledTicks;
    }

    /**
     * Ignores the heightmap type and counts any non-air block: with stone topmost at y = 70 the
     * result is 71, and an empty column gives -64.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z));
            if (state != null && !state.isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * Walks the grid cell by cell, treating each hit block as a full cube rather than its real
     * shape; COLLIDER skips blocks without collision, other modes stop at any non-air block, and
     * SOURCE_ONLY stops at any fluid, as ANY does.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len > 1.0E-7) {
            int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
            int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
            double tdx = d.x == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x);
            double tdy = d.y == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y);
            double tdz = d.z == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
            double tx = d.x == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - from.x : from.x - x) * tdx);
            double ty = d.y == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - from.y : from.y - y) * tdy);
            double tz = d.z == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - from.z : from.z - z) * tdz);
            Direction face = null;
            while (true) {
                BlockPos pos = new BlockPos(x, y, z);
                if (blocksRay(ctx, pos)) {
                    Vec3 hit = new AABB(pos).clip(from, to).orElse(from);
                    return new BlockHitResult(hit, face != null ? face : nearest(d.reverse()), pos, face == null);
                }
                if (tx < ty && tx < tz) {
                    if (tx > 1.0) break;
                    x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
                } else if (ty < tz) {
                    if (ty > 1.0) break;
                    y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
                } else {
                    if (tz > 1.0) break;
                    z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
                }
            }
        }
        return BlockHitResult.miss(to, nearest(d), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private boolean blocksRay(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.isAir() && (ctx.getBlock() != ClipContext.Block.COLLIDER || state.getBlock().hasCollision())) return true;
        return ctx.getFluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntityFromLevel(Entity entity) {
        entitiesById.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
    }

    /**
     * Removed entities, and ones now in another level, drop out only here, before each lookup.
     */
    private void purgeRemoved() {
        Iterator<Entity> it = entitiesById.values().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (e.isRemoved() || e.level() != this) {
                it.remove();
                entitiesByUuid.remove(e.getUUID());
            }
        }
    }

    public Entity getEntity(int id) {
        purgeRemoved();
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid) {
        purgeRemoved();
        return entitiesByUuid.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        purgeRemoved();
        return new ArrayList<>(entitiesById.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double sq = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || sq < distance * distance) && sq < bestSq) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, p -> !p.isSpectator());
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * Records the sound instead of sending it: the excepted player and the pitch are unused, and
     * past 4096 entries the oldest is dropped.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (playedSounds.size() >= LOG_LIMIT) playedSounds.removeFirst();
        playedSounds.addLast(new PlayedSound(new Vec3(x, y, z), sound, source, volume));
    }

    public Deque<PlayedSound> getPlayedSounds() {
        return playedSounds;
    }

    public record PlayedSound(Vec3 pos, SoundEvent sound, SoundSource source, float volume) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    public record ScheduledTick(BlockPos pos, Object type, long triggerTick) {
    }
}
