// Stand-in for Minecraft's ServerLevel: only what this mod calls.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int LOG_LIMIT = 4096;
    // The server's view distance in chunks (server.properties' default), which caps every tracking range.
    private static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final DimensionDataStorage dataStorage;
    private final Map<Raid, BlockPos> raids = new LinkedHashMap<>();
    private final Deque<SentParticles> sentParticles = new ArrayDeque<>();
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData) {
        super(dimension, false, levelData, server.registryAccess());
        this.server = server;
        this.serverLevelData = levelData;
        File root = server.getWorldPath(LevelResource.ROOT).toFile();
        File dimDir = dimension == Level.OVERWORLD ? root
                : new File(root, "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(new File(dimDir, "data"), server.registryAccess());
        setRainLevel(levelData.isRaining() ? 1.0F : 0.0F);
        setThunderLevel(levelData.isThundering() ? 1.0F : 0.0F);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        // This builds a fresh list on each call, where the game returns the level's own live list
        // of players.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromLevel(player);
        seenBy.forEach((e, seers) -> stopSeen(e, seers, player));
    }

    // An entity (or player) joining is paired with the players near it at once, as the chunk map does.
    @Override
    public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        if (added) updateTracking();
        return added;
    }

    // The chunk map's entity tracking, again each tick: a player in this level within the type's tracking range
    // (chunks, counted flat) starts seeing an entity, one out of range or gone stops; the entity is told and NeoForge
    // posts the events.
    private void updateTracking() {
        List<ServerPlayer> players = players();
        for (Entity e : getAllEntities()) seenBy.computeIfAbsent(e, k -> new LinkedHashSet<>());
        for (Map.Entry<Entity, Set<ServerPlayer>> entry : new ArrayList<>(seenBy.entrySet())) {
            Entity e = entry.getKey();
            boolean gone = e.isRemoved() || e.level() != this;
            double range = Math.min(e.getType().clientTrackingRange(), VIEW_DISTANCE) * 16.0;
            for (ServerPlayer p : players) {
                boolean near = !gone && p != e && Math.pow(p.getX() - e.getX(), 2) + Math.pow(p.getZ() - e.getZ(), 2) <= range * range;
                if (near && entry.getValue().add(p)) {
                    e.startSeenByPlayer(p);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
                } else if (!near) {
                    stopSeen(e, entry.getValue(), p);
                }
            }
            for (ServerPlayer p : new ArrayList<>(entry.getValue())) if (!players.contains(p)) stopSeen(e, entry.getValue(), p);
            if (gone) seenBy.remove(e);
        }
    }

    // Who sees the entity now, as the chunk map's tracked entity keeps them.
    public List<ServerPlayer> playersSeeing(Entity e) {
        return List.copyOf(seenBy.getOrDefault(e, Set.of()));
    }

    private static void stopSeen(Entity e, Set<ServerPlayer> seers, ServerPlayer p) {
        if (seers.remove(p)) {
            e.stopSeenByPlayer(p);
            NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(p));
        }
    }

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
        // Weather does not cycle by itself here: it stays as set, at full strength.
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    public Raid getRaidAt(BlockPos pos) {
        Raid best = null;
        double bestSq = 9216.0;
        for (Map.Entry<Raid, BlockPos> e : raids.entrySet()) {
            BlockPos c = e.getValue();
            double dx = c.getX() - pos.getX(), dy = c.getY() - pos.getY(), dz = c.getZ() - pos.getZ();
            double sq = dx * dx + dy * dy + dz * dz;
            if (sq < bestSq) {
                best = e.getKey();
                bestSq = sq;
            }
        }
        return best;
    }

    /**
     * Nothing is sent to any player here; the call is only logged, with the oldest entry dropped
     * past LOG_LIMIT, and the return value counts the players within 32 blocks, as the game would
     * send to.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (sentParticles.size() >= LOG_LIMIT) sentParticles.removeFirst();
        sentParticles.addLast(new SentParticles(type, x, y, z, count));
        int sent = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) sent++;
        return sent;
    }

    // Plain blast, no rays: blocks within the radius whose resistance the blast still beats there, entities
    // within twice the radius. Listeners may trim both lists; then the blocks go and the entities are hurt.
    public void explode(Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos centre = BlockPos.containing(x, y, z);
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r && interaction != Level.ExplosionInteraction.NONE; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState state = getBlockState(pos);
                    double left = radius - Math.sqrt(pos.getCenter().distanceToSqr(x, y, z));
                    if (!state.isAir() && left > (state.getBlock().properties().explosionResistance() + 0.3F) * 0.3F) blocks.add(pos);
                }
            }
        }
        double reach = radius * 2.0;
        List<Entity> entities = getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.distanceToSqr(x, y, z) <= reach * reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, blocks));
        for (BlockPos pos : blocks) removeBlock(pos, false);
        for (Entity e : entities) {
            double falloff = 1.0 - Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            e.hurt(damageSources().explosion(source, source), (float) (falloff * reach * 4.0 + 1.0));
        }
    }

    public Deque<SentParticles> getSentParticles() {
        return sentParticles;
    }

    // Passengers tick too: the game ticks them through their vehicle, with the same events.
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only scheduled block ticks, tracking and entities run here; the game's level tick also
        // handles weather, raids, chunks and block events.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        runBlockTicks();
        updateTracking();
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) e.checkDespawn();
            if (e.isRemoved() || e.level() != this || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            if (e instanceof LivingEntity living && !living.isRemoved()) SkillAPI.getSkillsFrom(living).tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void runBlockTicks() {
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        Iterator<ScheduledTick> it = getScheduledTicks().iterator();
        while (it.hasNext()) {
            ScheduledTick t = it.next();
            if (t.triggerTick() <= now) {
                due.add(t);
                it.remove();
            }
        }
        // Due ticks run in the order the stored ticks come out, with no cap per tick; the game
        // orders them by trigger time, then priority, and runs at most 65536 a tick. Only block
        // ticks are run here, so any other kind of tick is dropped once due.
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (t.type() instanceof Block block && state.is(block)) block.tick(state, this, t.pos(), random);
        }
    }

    public record SentParticles(ParticleOptions type, double x, double y, double z, int count) {
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
