// Stand-in for FML's loader and the game's start: loads the mods of META-INF/neoforge.mods.toml as FML does, then runs an integrated server.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * main calls load, then startServer, login, tick and stop in that order; login, tick and stop use
 * the server field that startServer sets, so startServer has to run first.
 */
public final class Launcher {
    /**
     * Mod ids are found by a line pattern rather than a TOML parser, so only a modId = "..."
     * written on one line in double quotes is seen; FML parses the file as TOML.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    public final Dist dist;
    public final Path gameDir;
    public final List<ModContainer> containers = new ArrayList<>();
    public final List<Object> mods = new ArrayList<>();
    public MinecraftServer server;

    private Launcher(Dist dist, Path gameDir) {
        this.dist = dist;
        this.gameDir = gameDir;
    }

    // java ... Launcher client|server <world folder> <player name> <ticks>; the game folder (config/) is the world folder's parent.
    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: Launcher client|server <world folder> <player name> <ticks>");
            System.exit(2);
        }
        Path world = Path.of(args[1]).toAbsolutePath().normalize();
        Launcher game = load("client".equals(args[0]) ? Dist.CLIENT : Dist.DEDICATED_SERVER, world.getParent(), args[2]);
        game.startServer(world);
        ServerPlayer player = game.login(args[2]);
        game.tick(Integer.parseInt(args[3]));
        game.server.getPlayerList().remove(player);
        game.stop();
    }

    // Constructs the mods and posts the loading events, in FML's order; a client is signed in as user.
    public static Launcher load(Dist dist, Path gameDir, String user) {
        Launcher game = new Launcher(dist, gameDir);
        List<Class<?>> classes = modClasses();
        for (String modId : declaredModIds()) {
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, modBus);
            game.containers.add(container);
            // Mod classes for both sides first, then those of this side only (the client's, on a client).
            for (boolean sided : new boolean[] {false, true}) {
                for (Class<?> c : classes) {
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId) && game.onThisSide(mod.dist()) && sided == (mod.dist().length == 1)) {
                        game.mods.add(construct(c, modBus, container, dist));
                    }
                }
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub != null && sub.modid().equals(modId) && game.onThisSide(sub.value())) {
                    subscribe(c, modBus);
                }
            }
        }
        game.postLoadingEvents(user);
        return game;
    }

    private void postLoadingEvents(String user) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(Registries.BLOCK, Registries.ITEM));
        for (ResourceLocation id : BuiltInRegistries.REGISTRY.keySet()) {
            ResourceKey<? extends Registry<?>> key = ResourceKey.createRegistryKey(id);
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        keys.forEach(key -> postToMods(new net.neoforged.neoforge.registries.RegisterEvent(key)));
        EntityAttributeCreationEvent attributes = postToMods(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        RegisterSpawnPlacementsEvent placements = postToMods(new RegisterSpawnPlacementsEvent());
        placements.getPlacements().forEach(this::registerPlacement);
        postToMods(new RegisterPayloadHandlersEvent());
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                try {
                    // Every config type, SERVER included, is read from config/ before common
                    // setup; NeoForge reads SERVER configs from the world's serverconfig folder
                    // when a server starts.
                    config.load(gameDir.resolve("config"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters();
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            BuildCreativeModeTabContentsEvent event = postToMods(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id)));
            BuiltInRegistries.CREATIVE_MODE_TAB.get(id).buildContents(parameters, event.getEntries());
        }
        postToMods(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            new Minecraft(new User(user));
            postToMods(new FMLClientSetupEvent());
            EntityRenderersEvent.RegisterRenderers renderers = postToMods(new EntityRenderersEvent.RegisterRenderers());
            Minecraft.getInstance().getEntityRenderDispatcher().createRenderers(renderers.getRenderers());
            RegisterGuiLayersEvent layers = postToMods(new RegisterGuiLayersEvent(VanillaGuiLayers.ALL));
            layers.getLayers().stream().filter(l -> l.layer() != null).forEach(l -> Minecraft.getInstance().gui.layers.add(l.layer()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerPlacement(net.minecraft.world.entity.EntityType<?> type, RegisterSpawnPlacementsEvent.Placement<?> p) {
        SpawnPlacements.register((net.minecraft.world.entity.EntityType) type, p.placementType(), p.heightmap(), (SpawnPlacements.SpawnPredicate) p.predicate());
    }

    private <E extends Event & IModBusEvent> E postToMods(E event) {
        containers.forEach(c -> c.getEventBus().post(event));
        return event;
    }

    // Starts the integrated server on the world folder, as the game does when a world is opened.
    public MinecraftServer startServer(Path worldDir) {
        server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        return server;
    }

    // An offline-mode login: the UUID comes from the name, as the game makes it without an account. The in-process
    // client plays as its signed-in user only; other names join as if from clients of their own.
    public ServerPlayer login(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        // The client is connected before the player is placed, so it gets what is sent at its login.
        if (dist == Dist.CLIENT && name.equals(Minecraft.getInstance().getUser().getName())) {
            Minecraft mc = Minecraft.getInstance();
            mc.level = player.level();
            mc.player = player;
            NetworkRegistry.connectClient(() -> mc.player, () -> player);
        }
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    // One server tick, with the packet work each side queued; on a client also the client tick's events (nothing is drawn).
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NetworkRegistry.runQueuedWork(PacketFlow.SERVERBOUND);
            server.tick();
            if (dist == Dist.CLIENT) {
                NetworkRegistry.runQueuedWork(PacketFlow.CLIENTBOUND);
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        }
    }

    public void stop() {
        server.saveEverything();
        server.halt(false);
        ServerLifecycleHooks.handleServerStopped(server);
    }

    private boolean onThisSide(Dist[] sides) {
        return Arrays.asList(sides).contains(dist);
    }

    private static Object construct(Class<?> c, IEventBus modBus, ModContainer container, Dist dist) {
        try {
            // Takes the first declared constructor and passes null for any parameter that is not
            // IEventBus, ModContainer or Dist; FML requires exactly one public constructor and
            // rejects other parameter types.
            Constructor<?> ctor = c.getDeclaredConstructors()[0];
            Object[] args = Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : t == Dist.class ? dist : null)
                    .toArray();
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + c.getName(), e);
        }
    }

    // Each static @SubscribeEvent method goes to the bus of its event: mod-bus events to the mod bus, the rest to the game bus.
    // The game bus is given the class itself, so a class the mod also registers there keeps one set of listeners.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> c, IEventBus modBus) {
        boolean gameBus = false;
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            if (!IModBusEvent.class.isAssignableFrom(type)) {
                gameBus = true;
                continue;
            }
            m.setAccessible(true);
            modBus.addListener(s.priority(), s.receiveCanceled(), (Class) type, event -> {
                try {
                    m.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
        if (gameBus) {
            NeoForge.EVENT_BUS.register(c);
        }
    }

    private static List<String> declaredModIds() {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
            }
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> ids = new ArrayList<>();
            while (m.find()) {
                ids.add(m.group(1));
            }
            return ids;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The classes beside the mods.toml (the mod's own output folder), loaded without running their static init.
    private static List<Class<?>> modClasses() {
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        Path root;
        try {
            // Only a mod in a plain folder works here, since Path.of fails on a jar: URI with no
            // open zip file system; FML loads mods from jars.
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            List<Class<?>> classes = new ArrayList<>();
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                classes.add(Class.forName(name.substring(0, name.length() - 6), false, Launcher.class.getClassLoader()));
            }
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
