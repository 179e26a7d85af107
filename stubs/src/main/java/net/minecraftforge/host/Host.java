// Stand-in for Forge's mod loader and the dedicated server's main: the start host that loads the mods and runs a world.
package net.minecraftforge.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraftforge.server.permission.PermissionAPI;

/**
 * Does Forge's and the server's part, and no more:
 * <ol>
 * <li>reads every META-INF/mods.toml on the classpath and constructs, for each mod id it declares, the
 * class annotated {@code @Mod(id)} among the classes next to it, with a mod event bus of its own;</li>
 * <li>registers every class annotated {@code @Mod.EventBusSubscriber} there on the bus it names (the
 * FORGE bus, or the MOD bus of its modid), skipping those whose Dist is not the one the host runs;</li>
 * <li>posts RegisterEvent (items), common setup (running its enqueued work) and, as a client, client
 * setup, key mappings, GUI overlays and entity renderers; then creates the server on the world folder
 * and posts RegisterCommandsEvent and the server about-to-start, starting and started events;</li>
 * <li>runs input lines (see {@link #line(String)}), printing every message a player receives as
 * "NAME: text";</li>
 * <li>on {@link #stop()}: the stopping event, every player logs out, the world is saved, the stopped event.</li>
 * </ol>
 * Usage: {@code Host [--world DIR] [--client NAME] [--mod ID]...} with the lines on standard input.
 * The mod's classes are only loaded by name (reflection), never referred to here.
 */
public class Host {

    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String VOICE_PLUGIN = "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;";

    private static Host current;
    /** The world folder's list of the plain items given (standing for other mods' items), one id a line. */
    private static final String PLAIN_ITEMS = "plain_items.txt";

    private final Path worldDir;
    private final String clientName;
    private final PrintStream out;
    private final ClassLoader loader;
    private final Map<String, EventBus> modBuses = new LinkedHashMap<>();
    private final Map<String, ServerPlayer> online = new LinkedHashMap<>();
    /** The address each player connects from, when a line named one. */
    private final Map<String, String> addresses = new HashMap<>();
    private final Map<ServerPlayer, String> names = Collections.synchronizedMap(new java.util.IdentityHashMap<>());
    private MinecraftServer server;
    private RegisterGuiOverlaysEvent guiOverlays;

    private Host(Path worldDir, String clientName, PrintStream out) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.clientName = clientName;
        this.out = out;
        this.loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : Host.class.getClassLoader();
    }

    /** The running host, or null. */
    public static Host current() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        Path world = Path.of("world");
        String client = null;
        List<String> extraMods = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--client" -> client = args[++i];
                case "--mod" -> extraMods.add(args[++i]);
                default -> {
                    System.err.println("usage: Host [--world DIR] [--client NAME] [--mod ID]...");
                    System.exit(2);
                }
            }
        }
        // The dedicated server runs the game on its "Server thread", as the console's log lines name it.
        Thread.currentThread().setName("Server thread");
        Host host = start(world, client, System.out, extraMods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                host.line(line);
            } catch (RuntimeException | Error e) {
                System.err.println("host: the line '" + line + "' failed:");
                e.printStackTrace();
            }
        }
        host.stop();
    }

    /**
     * Starts a host. extraMods are mod ids that ModList reports as loaded besides the ones mods.toml
     * declares (other mods whose stand-ins are on the classpath).
     */
    public static Host start(Path world, String clientName, PrintStream out, List<String> extraMods) {
        if (current != null) current.stop();
        Host host = new Host(world, clientName, out);
        current = host;
        try {
            host.load(extraMods);
            host.startServer();
        } catch (RuntimeException | Error e) {
            current = null;
            throw e;
        }
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public Dist dist() {
        return clientName != null ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }

    /** An online player by name, or null. */
    public ServerPlayer player(String name) {
        return online.get(name);
    }

    /** The server-side player the host runs a client for, when that player is online. */
    public ServerPlayer clientPlayer() {
        return clientName == null ? null : online.get(clientName);
    }

    /** Whether this connection (a ServerPlayer's f_8906_.f_9742_) is the one of the host's client. */
    public boolean isClientConnection(Object connection) {
        ServerPlayer p = clientPlayer();
        if (p == null) return false;
        Object listener = field(p, "f_8906_");
        return listener != null && field(listener, "f_9742_") == connection;
    }

    // ---------------------------------------------------------------- loading

    private record ModDecl(String modId, String version, Path root) {
    }

    private void load(List<String> extraMods) {
        FMLEnvironment.dist = dist();
        FMLPaths.loadAbsolutePaths(worldDir.getParent());
        MinecraftForge.EVENT_BUS.clear();
        ModList.get().clear();
        ServerLifecycleHooks.setCurrentServer(null);

        List<ModDecl> decls = readModsToml();
        Map<Path, List<ScannedClass>> scans = new LinkedHashMap<>();
        for (ModDecl d : decls) {
            scans.computeIfAbsent(d.root(), this::scan);
            IModFileInfo file = new IModFileInfo(new IModFile(d.root()));
            ModList.get().add(new ModContainer(new IModInfo(d.modId(), d.version()), file));
        }
        for (String id : List.of("minecraft", "forge")) {
            ModList.get().add(new ModContainer(new IModInfo(id, "1.20.1"), null));
        }
        for (String id : extraMods) {
            ModList.get().add(new ModContainer(new IModInfo(id, "0"), null));
        }

        for (ModDecl d : decls) {
            EventBus bus = new EventBus("mod:" + d.modId());
            modBuses.put(d.modId(), bus);
        }
        for (ModDecl d : decls) {
            List<ScannedClass> classes = scans.get(d.root());
            ScannedClass modClass = classes.stream().filter(c -> d.modId().equals(c.modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No class annotated @Mod(\"" + d.modId()
                            + "\") next to " + d.root().resolve("META-INF/mods.toml")));
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBuses.get(d.modId())));
            try {
                Class<?> cls = Class.forName(modClass.name, true, loader);
                cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                throw new IllegalStateException("Could not construct mod " + d.modId() + " (" + modClass.name + ")",
                        cause);
            } finally {
                FMLJavaModLoadingContext.set(null);
            }
            // A subscriber without a modid belongs to the mod when its file declares only that one.
            boolean single = decls.stream().filter(o -> o.root().equals(d.root())).count() == 1;
            for (ScannedClass c : classes) {
                String owner = c.subscriberModId.isEmpty() && single ? d.modId() : c.subscriberModId;
                if (c.subscriber && d.modId().equals(owner)) registerSubscriber(c, owner);
            }
        }

        // The Recruits, Siege Machines and Small Ships mods register their entity types as they load; their stand-ins' are registered here.
        com.talhanation.recruits.init.ModEntityTypes.RECRUIT.get();
        java.util.Objects.requireNonNull(ru.magistu.siegemachines.init.ModEntityTypes.BALLISTA);
        java.util.Objects.requireNonNull(com.talhanation.smallships.init.ModEntityTypes.COG);
        // Siege Machine Compat, when it is loaded, listens for its commands' registration and runs its crews each tick.
        if (ModList.get().isLoaded("siege_machine_compat")) MinecraftForge.EVENT_BUS.register(com.siegemachinecompat.SiegeMachineCompat.class);
        // Cuffed, when it is loaded, registers its restraints.
        if (ModList.get().isLoaded("cuffed")) com.lazrproductions.cuffed.items.RestraintItem.register();
        // TFC registers its blocks as it loads, and LithicCoins its coins (the bust coin of each metal).
        net.dries007.tfc.common.blocks.TFCBlocks.register();
        // Betsy Ross registers its flag block and embroidery table, and Immersive Paintings its painting.
        rbasamoyai.betsyross.flags.FlagBlock.register();
        rbasamoyai.betsyross.crafting.EmbroideryTableBlock.register();
        // Chisels & Bits registers its chisel and the chiseled block it makes.
        mod.chiselsandbits.item.ChiselItem.register();
        immersive_paintings.entity.ImmersivePaintingEntity.register();
        // TFC Thermal Deposits registers the pyroclastic bomb its volcanoes fling.
        tfcthermaldeposits.entity.PyroclasticBomb.register();
        // TFC Archery registers its stone and bone arrows' projectiles.
        java.util.Objects.requireNonNull(net.mcreator.tfcarch.entity.StoneArrowProjectileEntity.TYPE);
        java.util.Objects.requireNonNull(net.mcreator.tfcarch.entity.BoneArrowProjectileEntity.TYPE);
        // Portcullises registers its wooden portcullis, closed, open and moving.
        net.autumnly.portcullises.init.PortcullisesModBlocks.register();
        for (String metal : List.of("copper", "bronze", "silver", "gold")) {
            ResourceLocation coin = new ResourceLocation("lithiccoins", "coin/bust/" + metal);
            if (!BuiltInRegistries.ITEM.containsKey(coin)) Registry.register(BuiltInRegistries.ITEM, coin, new Item(new Item.Properties()));
        }
        // DiseaseTFC registers its diseases as effects.
        for (String disease : List.of("salmonella", "plague")) {
            ResourceLocation id = new ResourceLocation("diseasetfc", disease);
            if (!BuiltInRegistries.f_256974_.containsKey(id)) Registry.register(BuiltInRegistries.f_256974_, id, new net.minecraft.world.effect.MobEffect());
        }
        // Minecraft's iron axe, which digs as an axe.
        if (!BuiltInRegistries.ITEM.containsKey(new ResourceLocation("minecraft", "iron_axe"))) {
            Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("minecraft", "iron_axe"), new net.minecraft.world.item.AxeItem(new Item.Properties().m_41503_(250)));
        }
        // Siege Machines registers each machine's item, and Explosion Overhaul its close-explosion sounds.
        for (ru.magistu.siegemachines.entity.machine.MachineType t : ru.magistu.siegemachines.entity.machine.MachineType.values()) {
            ResourceLocation id = new ResourceLocation("siegemachines", t.name().toLowerCase(java.util.Locale.ROOT));
            if (!BuiltInRegistries.ITEM.containsKey(id)) Registry.register(BuiltInRegistries.ITEM, id, new ru.magistu.siegemachines.item.MachineItem(new Item.Properties(), t));
        }
        for (int tier = 1; tier <= 7; tier++) {
            for (int v = 1; v <= 3; v++) {
                ResourceLocation id = new ResourceLocation("explosionoverhaul", "explode_close_power_" + tier + "_" + v);
                if (!BuiltInRegistries.SOUND_EVENT.containsKey(id)) Registry.register(BuiltInRegistries.SOUND_EVENT, id, net.minecraft.sounds.SoundEvent.m_262824_(id));
            }
        }
        // Small Ships registers its sails.
        ResourceLocation sails = new ResourceLocation("smallships", "cotton_sails");
        if (!BuiltInRegistries.ITEM.containsKey(sails)) Registry.register(BuiltInRegistries.ITEM, sails, new Item(new Item.Properties()));
        // The other mods register their items the mod names (TFC Archery's bow, Epic Knights' armour, ...), as each is.
        ModItems.registerAll();
        RegisterEvent items = new RegisterEvent(ForgeRegistries.Keys.ITEMS);
        modBuses.values().forEach(b -> b.post(items));
        postSetup(new FMLCommonSetupEvent());
        // Simple Voice Chat, when it is loaded, loads the plugins the mods' classes declare.
        if (ModList.get().isLoaded("voicechat")) {
            de.maxhenkel.voicechat.VoicePlugins.load(scans.values().stream().flatMap(List::stream)
                    .filter(c -> c.voicePlugin).map(c -> c.name).toList(), loader);
        }
        if (dist() == Dist.CLIENT) {
            postSetup(new FMLClientSetupEvent());
            RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
            modBuses.values().forEach(b -> b.post(keyMappings));
            // Recruits, Siege Machine Compat and Chisels & Bits register their keys too, and act on them each client tick.
            keyMappings.register(com.talhanation.recruits.init.ModShortcuts.COMMAND_SCREEN_KEY);
            keyMappings.register(com.talhanation.recruits.init.ModShortcuts.FACTION_SCREEN_KEY);
            keyMappings.register(com.siegemachinecompat.client.ClientEvents.SIEGE_SCREEN_KEY);
            keyMappings.register(mod.chiselsandbits.client.ChiselKeys.UNDO_KEY);
            MinecraftForge.EVENT_BUS.register(com.talhanation.recruits.init.ModShortcuts.class);
            // Recruits shows a recruit's inventory menu in its inventory screen.
            net.minecraft.client.gui.screens.MenuScreens.register(com.talhanation.recruits.inventory.RecruitInventoryMenu.class,
                    com.talhanation.recruits.client.gui.RecruitInventoryScreen::new);
            MinecraftForge.EVENT_BUS.register(com.siegemachinecompat.client.ClientEvents.class);
            MinecraftForge.EVENT_BUS.register(mod.chiselsandbits.client.ChiselKeys.class);
            // Small Ships reads the rider's forward key each client tick.
            MinecraftForge.EVENT_BUS.register(com.talhanation.smallships.client.ShipControls.class);
            // The client reads the key bindings its options file keeps (as the Controls screen saved them).
            net.minecraft.client.Minecraft.m_91087_().f_91066_.load();
            guiOverlays = new RegisterGuiOverlaysEvent();
            modBuses.values().forEach(b -> b.post(guiOverlays));
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            modBuses.values().forEach(b -> b.post(renderers));
        }
    }

    private void postSetup(ParallelDispatchEvent event) {
        modBuses.values().forEach(b -> b.post(event));
        event.runEnqueuedWork();
    }

    private void registerSubscriber(ScannedClass c, String modId) {
        if (!c.dists.isEmpty() && !c.dists.contains(dist().name())) return;
        Class<?> cls;
        try {
            cls = Class.forName(c.name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not load subscriber " + c.name, e);
        }
        if ("MOD".equals(c.bus)) {
            modBuses.get(modId).register(cls);
        } else {
            MinecraftForge.EVENT_BUS.register(cls);
        }
    }

    /** Each mods.toml on the classpath: its [[mods]] entries, with the folder or jar root it lies in. */
    private List<ModDecl> readModsToml() {
        List<ModDecl> decls = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources("META-INF/mods.toml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Path toml = toPath(url);
                Path root = toml.getParent().getParent();
                String modId = null;
                String version = "0";
                boolean inMods = false;
                for (String raw : Files.readAllLines(toml, StandardCharsets.UTF_8)) {
                    String s = raw.trim();
                    if (s.startsWith("[")) {
                        if (inMods && modId != null) decls.add(new ModDecl(modId, version, root));
                        inMods = s.equals("[[mods]]");
                        modId = null;
                        version = "0";
                    } else if (inMods && s.startsWith("modId")) {
                        modId = tomlString(s);
                    } else if (inMods && s.startsWith("version")) {
                        version = tomlString(s);
                    }
                }
                if (inMods && modId != null) decls.add(new ModDecl(modId, version, root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (decls.isEmpty()) throw new IllegalStateException("No META-INF/mods.toml declaring a mod on the classpath");
        return decls;
    }

    private static String tomlString(String line) {
        String v = line.substring(line.indexOf('=') + 1).trim();
        int hash = v.indexOf('#', v.lastIndexOf('"') + 1);
        if (hash >= 0) v = v.substring(0, hash).trim();
        if (v.length() >= 2 && (v.startsWith("\"") || v.startsWith("'"))) v = v.substring(1, v.length() - 1);
        return v;
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (java.nio.file.FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                return fs.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** A class next to mods.toml and the loader annotations it carries (read with ASM, not loaded). */
    private static final class ScannedClass {
        String name;
        String modId;
        boolean subscriber;
        boolean voicePlugin;
        String subscriberModId = "";
        String bus = "FORGE";
        final List<String> dists = new ArrayList<>();
    }

    private List<ScannedClass> scan(Path root) {
        List<ScannedClass> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(f)) {
                    ScannedClass c = read(in.readAllBytes());
                    if (c.modId != null || c.subscriber || c.voicePlugin) found.add(c);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static ScannedClass read(byte[] bytes) {
        ScannedClass c = new ScannedClass();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                c.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                c.voicePlugin |= VOICE_PLUGIN.equals(descriptor);
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) c.modId = (String) value;
                        }
                    };
                }
                if (SUBSCRIBER.equals(descriptor)) {
                    c.subscriber = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) c.subscriberModId = (String) value;
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            if ("bus".equals(name)) c.bus = value;
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            if (!"value".equals(name)) return null;
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String descriptor, String value) {
                                    c.dists.add(value);
                                }
                            };
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return c;
    }

    // ---------------------------------------------------------------- the server

    private void startServer() {
        ServerPlayer.messageListener = (player, message) -> {
            String name = names.get(player);   // a player respawning is told things before the host names him
            out.println((name != null ? name : player.getGameProfile().getName()) + ": " + message.getString());
        };
        try {
            if (Files.exists(worldDir.resolve(PLAIN_ITEMS))) {
                for (String id : Files.readAllLines(worldDir.resolve(PLAIN_ITEMS))) {
                    ResourceLocation rl = new ResourceLocation(id);
                    if (!BuiltInRegistries.ITEM.containsKey(rl)) Registry.register(BuiltInRegistries.ITEM, rl, new Item(new Item.Properties()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        PermissionAPI.initializePermissionAPI();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (clientName != null) clientStart();
    }

    /**
     * Runs one input line:
     * <ul>
     * <li>{@code NAME /command args}: the player runs the command (a player seen first logs in);</li>
     * <li>{@code NAME give ITEMID [COUNT]}: puts items in the player's inventory; an id not yet
     * registered gets a plain Item under it (standing for another mod's item);</li>
     * <li>{@code NAME at X Y Z}: moves the player;</li>
     * <li>{@code NAME op}: makes the player an operator;</li>
     * <li>{@code NAME leave}: the player logs out;</li>
     * <li>{@code NAME from IP}: the player connects from that address (logging out first when online);
     * by default each player has a loopback address of his own;</li>
     * <li>{@code NAME say TEXT}: the player chats (ServerChatEvent; unless canceled, everyone gets "&lt;NAME&gt; TEXT");</li>
     * <li>{@code tick N}: N server ticks; {@code wait S}: S seconds of ticks at 20 a second of real time;</li>
     * <li>what players and the world do, each posting the Forge events the game posts for it:
     * {@code NAME break X Y Z}, {@code NAME place BLOCKID X Y Z}, {@code NAME use [X Y Z]},
     * {@code NAME interact TARGET}, {@code NAME hit TARGET [DAMAGE]}, {@code NAME sneak on|off}, {@code NAME select SLOT},
     * {@code NAME look YAW PITCH},
     * {@code NAME near [R]}, {@code spawn TYPE X Y Z [OWNER]} and {@code explode X Y Z POWER [NAME]}
     * (TARGET: a player's name or an entity id as near and spawn print it);</li>
     * <li>only for the client's player (--client NAME): {@code NAME key K} presses a key (a letter or
     * digit, or a GLFW name such as escape or enter) for one tick; {@code NAME type TEXT} types text into
     * the open screen; {@code NAME click X Y [right] [shift]} clicks the open screen
     * at GUI pixel X, Y (with the right button; with Shift held); {@code NAME hold X Y S} holds the mouse down there for S seconds; {@code NAME drop FILE...} drops files on the open screen; {@code NAME screen} prints one frame's text, "NAME screen: text @X,Y" a piece.</li>
     * </ul>
     * Blank lines and lines starting with '#' are skipped.
     */
    public void line(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return;
        String[] w = s.split("\\s+");
        if (w[0].equals("tick")) {
            tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            return;
        }
        if (worldLine(w)) return;
        if (w.length < 2) throw new IllegalArgumentException("Cannot read the line: " + line);
        String name = w[0];
        if (!online.containsKey(name) && banned(name)) return;
        String rest = s.substring(name.length()).trim();
        if (rest.startsWith("/")) {
            ServerPlayer p = login(name);
            server.m_129892_().performPrefixedCommand(p.createCommandSourceStack(), rest);
            respawnDead();
            return;
        }
        if (clientLine(name, w)) return;
        switch (w[1]) {
            case "give" -> give(login(name), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "at" -> login(name).m_6021_(Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]));
            case "op" -> server.getPlayerList().op(login(name).getGameProfile());
            case "leave" -> leave(name);
            case "from" -> {
                leave(name);
                addresses.put(name, w[2]);
                login(name);
            }
            case "say" -> chat(login(name), rest.substring(3).trim());
            case "speak" -> {
                if (!ModList.get().isLoaded("voicechat")) throw new IllegalStateException("No voice chat here (start with --mod voicechat)");
                out.println(name + " speaks: " + (de.maxhenkel.voicechat.VoicePlugins.speak(login(name).m_20148_()) ? "heard" : "dropped"));
            }
            case "break" -> breakBlock(login(name), pos(w, 2));
            case "place" -> place(login(name), w[2], pos(w, 3));
            case "use" -> use(login(name), w.length > 4 ? pos(w, 2) : null);
            case "interact" -> interact(login(name), target(w[2]));
            case "shoot" -> {
                if (!(login(name).m_20202_() instanceof ru.magistu.siegemachines.api.enitity.Useable machine)) {
                    throw new IllegalArgumentException(name + " rides no siege machine");
                }
                machine.use(login(name));
            }
            case "hit" -> hit(login(name), target(w[2]), w.length > 3 ? Float.parseFloat(w[3]) : 1.0F);
            case "near" -> near(name, login(name), w.length > 2 ? Double.parseDouble(w[2]) : 16.0);
            case "sneak" -> sneak(login(name), w[2].equals("on"));
            case "select" -> select(login(name), Integer.parseInt(w[2]));
            case "look" -> {
                login(name).m_146922_(Float.parseFloat(w[2]));
                login(name).m_146926_(Float.parseFloat(w[3]));
            }
            default -> throw new IllegalArgumentException("Cannot read the line: " + line);
        }
    }

    // ---------------------------------------------------------------- what players and the world do

    /** spawn, explode, travel and wait; false for any other line. */
    private boolean worldLine(String[] w) {
        switch (w[0]) {
            case "spawn" -> spawn(w[1], pos(w, 2), w.length > 5 ? login(w[5]) : null);
            case "explode" -> explode(pos(w, 1), Float.parseFloat(w[4]), w.length > 5 ? login(w[5]) : null);
            case "travel" -> travel(w[1], w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
            case "wait" -> {
                for (int i = 0; i < Math.round(Double.parseDouble(w[1]) * 20); i++) {
                    long next = System.nanoTime() + 50_000_000L;
                    tick(1);
                    long left = next - System.nanoTime();
                    if (left > 0) {
                        try {
                            Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return true;
                        }
                    }
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BlockPos pos(String[] w, int at) {
        return BlockPos.m_274561_(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }

    /** An online player by name, or an entity of the level by the id {@code near} and {@code spawn} print. */
    private Entity target(String who) {
        if (online.containsKey(who)) return online.get(who);
        Entity e = who.matches("\\d+") ? server.m_129783_().m_6815_(Integer.parseInt(who)) : null;
        if (e == null) throw new IllegalArgumentException("No player or entity " + who);
        return e;
    }

    /**
     * Digging (BreakSpeed, also on the client for its player, who digs on after the server's answer and
     * prints the ticks it takes him), then BreakEvent; unless stopped, the block goes.
     */
    private void breakBlock(ServerPlayer p, BlockPos pos) {
        Level level = p.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return;
        boolean client = p == clientPlayer() && Minecraft.m_91087_().f_91074_ != null;
        if (client) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(Minecraft.m_91087_().f_91074_, state, 1.0F, pos));
        }
        PlayerEvent.BreakSpeed dig = new PlayerEvent.BreakSpeed(p, state, 1.0F, pos);
        boolean stopped = MinecraftForge.EVENT_BUS.post(dig) || dig.getNewSpeed() <= 0.0F;
        if (client) {
            // Each tick adds speed / hardness / 30 to the dig; the block breaks at 1.
            PlayerEvent.BreakSpeed on = new PlayerEvent.BreakSpeed(Minecraft.m_91087_().f_91074_, state, 1.0F, pos);
            float hardness = state.m_60800_(level, pos);
            if (!MinecraftForge.EVENT_BUS.post(on) && on.getNewSpeed() > 0.0F && hardness > 0.0F) {
                out.println(names.get(p) + " digs: " + BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()) + " in "
                        + (int) Math.ceil(hardness * 30.0F / on.getNewSpeed()) + " ticks");
            }
        }
        if (stopped) return;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, p);
        event.setCanceled(!p.m_150110_().f_35938_);   // who may not build (adventure mode) breaks nothing
        boolean broken = !MinecraftForge.EVENT_BUS.post(event) && level.m_46961_(pos, true);
        out.println(names.get(p) + " break: " + BuiltInRegistries.BLOCK.m_7981_(state.m_60734_())
                + (broken ? " broken" : " stays"));
    }

    /**
     * The block is set in the state it gives for the placer (with its block entity; its neighbours take their shape
     * beside it), then EntityPlaceEvent; a canceled place is taken back.
     */
    private void place(ServerPlayer p, String blockId, BlockPos pos) {
        ResourceLocation id = new ResourceLocation(blockId);
        // An id no stand-in registers gets a plain block (standing for another mod's block).
        if (!BuiltInRegistries.BLOCK.containsKey(id)) Registry.register(BuiltInRegistries.BLOCK, id, new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()));
        Level level = p.m_9236_();
        BlockState old = level.m_8055_(pos);
        // The state the block gives for the placer (getStateForPlacement): a chest faces him and joins one beside it.
        BlockState placed = BuiltInRegistries.BLOCK.get(id).m_5573_(new net.minecraft.world.item.context.BlockPlaceContext(p,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), pos, false)));
        boolean stays = p.m_150110_().f_35938_ && level.m_7731_(pos, placed, 3);   // adventure mode places nothing
        if (stays && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed,
                level.m_8055_(pos.m_7495_()), p))) {
            level.m_7731_(pos, old, 3);
            stays = false;
        }
        out.println(names.get(p) + " place: " + blockId + (stays ? " placed" : " refused"));
    }

    /**
     * RightClickBlock at the block, then the block's own use (skipped for a crouching player with something in hand),
     * and the held item's use on the block when the block did not take it; or RightClickItem with no block, then the held item's own use. A canceled event gives its cancellation result.
     */
    private void use(ServerPlayer p, BlockPos pos) {
        Level level = p.m_9236_();
        InteractionResult result;
        String what;
        if (p.m_6117_()) {   // the right button, held since the last use, is let go
            out.println(names.get(p) + " use: " + BuiltInRegistries.ITEM.m_7981_(p.m_21211_().m_41720_()) + " let go");
            p.m_5810_();
            return;
        }
        if (pos == null) {
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
            what = BuiltInRegistries.ITEM.m_7981_(p.m_21205_().m_41720_()).toString();
            if (MinecraftForge.EVENT_BUS.post(event)) {
                result = event.getCancellationResult();
            } else {   // the hand holds what the use gives back
                net.minecraft.world.InteractionResultHolder<ItemStack> used = p.m_21205_().m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
                p.m_21008_(InteractionHand.MAIN_HAND, used.m_19095_());
                result = used.m_19089_();
            }
        } else {
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), pos, false);
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit);
            BlockState state = level.m_8055_(pos);
            what = BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()).toString();
            boolean skip = p.m_6144_() && !(p.m_21205_().m_41619_() && p.m_21206_().m_41619_());
            boolean canceled = MinecraftForge.EVENT_BUS.post(event);
            result = canceled ? event.getCancellationResult()
                    : skip ? InteractionResult.PASS : state.m_60734_().m_6227_(state, level, pos, p, InteractionHand.MAIN_HAND, hit);
            // A use the block did not take goes to the held item's use on the block (useOn).
            if (!canceled && result != InteractionResult.SUCCESS) result = p.m_21205_().m_41661_(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        }
        StringBuilder open = new StringBuilder();
        if (p.f_36096_ != p.f_36095_) open.append(", open: ").append(p.f_36096_.getClass().getSimpleName());
        if (p.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu chest) {   // the slots the screen shows
            for (int i = 0; i < chest.m_39261_().m_6643_(); i++) {
                ItemStack in = chest.m_39261_().m_8020_(i);
                if (!in.m_41619_()) open.append(' ').append(in.m_41613_()).append('x').append(BuiltInRegistries.ITEM.m_7981_(in.m_41720_()));
            }
        }
        out.println(names.get(p) + " use: " + what + " " + result + open);
    }

    /**
     * EntityInteractSpecific, EntityInteract, then the entity's own interaction, each unless one before was canceled;
     * what the entity left to the held item, the item's use on a living one (interactLivingEntity).
     */
    private void interact(ServerPlayer p, Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(p, InteractionHand.MAIN_HAND, target))) return;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target))) return;
        InteractionResult result = target.m_6096_(p, InteractionHand.MAIN_HAND);
        ItemStack held = p.m_21205_();
        if (result == InteractionResult.PASS && !held.m_41619_() && target instanceof LivingEntity living) {
            held.m_41720_().m_6880_(held, p, living, InteractionHand.MAIN_HAND);
        }
    }

    /** The player's blow (the hurt events, at no health the death event); a dead player respawns at once. */
    private void hit(ServerPlayer p, Entity target, float damage) {
        if (!(target instanceof LivingEntity living)) throw new IllegalArgumentException(target + " cannot be hurt");
        living.m_6469_(DamageSource.named("player", p, p), damage);
        out.println(names.get(p) + " hit: " + (target instanceof ServerPlayer sp ? names.get(sp) : target.m_19879_()) + " health=" + living.m_21223_()
                + (living.m_6084_() ? "" : " dead"));
        respawnDead();
    }

    /** Each online player found dead respawns at once. */
    private void respawnDead() {
        for (ServerPlayer p : new ArrayList<>(online.values())) {
            if (!p.m_6084_() && !p.m_213877_()) respawn(p);
        }
    }

    private void respawn(ServerPlayer dead) {
        String name = names.get(dead);
        ServerPlayer p = server.getPlayerList().m_11236_(dead, false);
        names.put(p, name);
        online.put(name, p);
        syncClient();
        out.println(name + " respawns at " + p.m_20183_().m_123341_() + " " + p.m_20183_().m_123342_() + " "
                + p.m_20183_().m_123343_());
    }

    /** The player's main hand takes the hotbar slot (0-8), as the game's hotbar keys choose it. */
    private void select(ServerPlayer p, int slot) {
        if (slot < 0 || slot >= net.minecraft.world.entity.player.Inventory.m_36059_()) throw new IllegalArgumentException("No hotbar slot " + slot);
        p.m_150109_().f_35977_ = slot;
    }

    /** The player crouches or stands, on the client too for its player. */
    private void sneak(ServerPlayer p, boolean down) {
        p.m_20260_(down);
        if (p == clientPlayer() && Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_20260_(down);
    }

    /** A new entity of a registered type, placed there (owned by OWNER, for a recruit), joins the level. */
    private void spawn(String typeId, BlockPos pos, ServerPlayer owner) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(typeId));
        Entity e = type == null ? null : type.m_20615_(server.m_129783_());
        if (e == null) throw new IllegalArgumentException("No entity type " + typeId);
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        if (owner != null && e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r) {
            r.assignToPlayer(owner.m_20148_(), null);
        }
        if (owner != null && e instanceof net.minecraft.world.entity.projectile.Projectile shot) shot.m_5602_(owner);
        if (e instanceof net.minecraft.world.entity.Mob mob) mob.m_6518_(server.m_129783_(), net.minecraft.world.entity.MobSpawnType.COMMAND);
        if (server.m_129783_().m_7967_(e)) out.println("spawn: " + e.m_19879_() + " " + typeId);
    }

    /**
     * An entity through a portal into the level DIM, as changeDimension does: a copy with its saved state (its
     * UUID too) joins that level at X Y Z (EntityJoinLevelEvent there), then the entity is removed from its own
     * as CHANGED_DIMENSION (EntityLeaveLevelEvent at that level's next entity query).
     */
    private void travel(String id, String dim, double x, double y, double z) {
        Entity e = null;
        net.minecraft.server.level.ServerLevel to = null;
        for (net.minecraft.server.level.ServerLevel l : server.m_129785_()) {
            if (e == null && id.matches("\\d+")) e = l.m_6815_(Integer.parseInt(id));
            if (l.m_46472_().m_135782_().equals(new ResourceLocation(dim))) to = l;
        }
        if (e == null || e instanceof ServerPlayer || to == null || e.m_9236_() == to)
            throw new IllegalArgumentException("No entity " + id + " to send to " + dim);
        Entity copy = e.m_6095_().m_20615_(to);
        copy.m_20258_(e.m_20240_(new net.minecraft.nbt.CompoundTag()));
        copy.m_7678_(x, y, z, e.m_146908_(), e.m_146909_());
        if (to.m_7967_(copy)) out.println("travel: " + e.m_19879_() + " -> " + copy.m_19879_() + " in " + dim);
        e.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
    }

    /** "NAME near: ID TYPE owner=NAME health=H x y z" for each entity within r blocks. */
    private void near(String name, ServerPlayer p, double r) {
        for (Entity e : p.m_9236_().m_45933_(p, p.m_20191_().m_82400_(r))) {
            UUID ownerId = e instanceof OwnableEntity o ? o.m_21805_()
                    : e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity rec ? rec.getOwnerUUID() : null;
            String owner = ownerId == null ? "-" : server.m_129927_().m_11002_(ownerId).map(GameProfile::getName)
                    .orElse(ownerId.toString());
            String health = e instanceof LivingEntity l ? String.valueOf(l.m_21223_()) : "-";
            out.println(name + " near: " + e.m_19879_() + " " + (e instanceof ServerPlayer sp ? names.get(sp)
                    : BuiltInRegistries.f_256780_.m_7981_(e.m_6095_())) + " owner=" + owner + " health=" + health
                    + String.format(java.util.Locale.ROOT, " %.1f %.1f %.1f", e.m_20185_(), e.m_20186_(), e.m_20189_()));
        }
    }

    /** Detonate with the solid blocks within the power's reach; those the listeners leave are removed. */
    private void explode(BlockPos at, float power, ServerPlayer by) {
        Explosion explosion = new Explosion(server.m_129783_(), by, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, power);
        explosion.m_46061_();
        int removed = explosion.m_46081_().size();
        explosion.m_46075_(true);
        out.println("explode: " + removed + " blocks removed");
        respawnDead();
    }

    /** The online player of that name; a player not online logs in first. */
    public ServerPlayer login(String name) {
        ServerPlayer p = online.get(name);
        if (p != null) return p;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        p = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        p.f_8906_.remote = addresses.getOrDefault(name,
                "127." + (id.hashCode() >>> 16 & 255) + "." + (id.hashCode() >>> 8 & 255) + "." + (id.hashCode() & 255));
        names.put(p, name);
        online.put(name, p);
        server.getPlayerList().placeNewPlayer(p);
        if (name.equals(clientName)) clientJoined(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** A banned player's login is refused: he is told why, and stays out. */
    private boolean banned(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        UserBanListEntry ban = server.getPlayerList().m_11295_().m_11388_(new GameProfile(id, name));
        if (ban == null) return false;
        out.println(name + " disconnected: You are banned from this server. Reason: " + ban.m_10962_());
        return true;
    }

    /** The server closed the player's connection (a kick or a ban): he sees why, and logs out. */
    public void disconnected(ServerPlayer p, Component reason) {
        String name = names.get(p);
        out.println(name + " disconnected: " + reason.getString().replace('\n', ' '));
        if (online.get(name) == p) leave(name);
    }

    /** The player logs out (the logged-out event, then off the player list). */
    public void leave(String name) {
        ServerPlayer p = online.remove(name);
        if (p == null) return;
        if (name.equals(clientName)) clientLeaving(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
    }

    private void chat(ServerPlayer p, String text) {
        ServerChatEvent event = new ServerChatEvent(p, text, Component.literal(text));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        server.getPlayerList().m_240416_(
                Component.literal("<" + names.get(p) + "> " + event.getMessage().getString()), false);
    }

    private void give(ServerPlayer p, String itemId, int count) {
        ResourceLocation id = new ResourceLocation(itemId);
        // Under Forge the item registry follows an alias (ForgeRegistry.addAlias) to the item it stands for.
        Item aliased = ForgeRegistries.ITEMS.getValue(id);
        if (!BuiltInRegistries.ITEM.containsKey(id) && aliased != null && aliased != net.minecraft.world.item.Items.f_41852_) id = ForgeRegistries.ITEMS.getKey(aliased);
        Item item;
        if (BuiltInRegistries.ITEM.containsKey(id)) {
            item = BuiltInRegistries.ITEM.get(id);
        } else if (BuiltInRegistries.BLOCK.containsKey(id)) {
            item = Registry.register(BuiltInRegistries.ITEM, id, new net.minecraft.world.item.BlockItem(BuiltInRegistries.BLOCK.get(id), new Item.Properties()));
        } else {
            item = Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
            // Another mod registers it at every start: the world folder remembers it for the next.
            try {
                Files.createDirectories(worldDir);
                Files.writeString(worldDir.resolve(PLAIN_ITEMS), id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        p.m_150109_().m_36054_(new ItemStack(item, count));
    }

    /** n times: ServerTickEvent START, the server's tick, each player's tick events, the client's, ServerTickEvent END. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            server.tickServer();
            for (ServerPlayer p : new ArrayList<>(online.values())) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            if (clientName != null) clientTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            respawnDead();
        }
    }

    /** End of input: the stopping event, everyone logs out, the world is saved, the stopped event. */
    public void stop() {
        if (server == null) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (String name : new ArrayList<>(online.keySet())) leave(name);
        server.saveEverything();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        ServerPlayer.messageListener = null;
        net.minecraft.server.level.ServerLevel.soundListener = null;
        server = null;
        if (current == this) current = null;
    }

    // ---------------------------------------------------------------- the client half

    /*
     * The client side (started with --client NAME, Dist.CLIENT). The mods' client init, client
     * subscribers and the client registration events already ran in load(), and server-to-client
     * packets for this player reach the client handlers (SimpleChannel asks clientPlayer()). The
     * stand-in client (Minecraft.m_91087_()) gets its player, level and connection when the player
     * logs in, ticks with the server, and takes the key, click and screen lines.
     */

    /**
     * The client starts as Minecraft does: every sound it plays is printed as "NAME hears: ID"; the title
     * screen opens (its init posts ScreenEvent.Init.Post) and a frame runs the tasks queued meanwhile;
     * then the world is joined from the title screen. A screen opened over it (a first start's
     * first-look screen) keeps the client there until it closes or a line needs the client's player.
     */
    private void clientStart() {
        Minecraft mc = Minecraft.m_91087_();
        String name = clientName;
        net.minecraft.client.sounds.SoundManager.playListener = sound -> out.println(name + " hears: " + sound.m_7904_());
        net.minecraft.server.level.ServerLevel.soundListener = (p, sound) -> {
            if (p == clientPlayer()) mc.m_91106_().m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(sound, 1.0F));
        };
        mc.m_91152_(null);
        mc.runAllTasks();
        joinFromTitle();
    }

    /** The client on the title screen joins the world (its player logs in). */
    private void joinFromTitle() {
        if (!online.containsKey(clientName) && Minecraft.m_91087_().f_91080_ instanceof net.minecraft.client.gui.screens.TitleScreen) login(clientName);
    }

    /** Where the mouse is (GUI pixels): where the last click left it, off the window before any. */
    private double mouseX = -1;
    private double mouseY = -1;

    /**
     * The client player has joined (before the server's logged-in event, as the real client has
     * its player by the time the packets sent on login arrive): the client's level shows the
     * player's level, its player has the same profile, its connection is the server player's, and
     * what it sends runs on the server as that player. Joining closes any open screen.
     */
    private void clientJoined(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        String name = clientName;
        ClientPacketListener link = new ClientPacketListener(player.f_8906_.f_9742_, sent -> fromClient(name, sent));
        mc.f_91073_ = new ClientLevel(player.m_9236_());
        mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, link, player.getGameProfile());
        LocalPlayer.messageListener = (p, message) -> out.println(name + " client: " + message.getString());
        mc.m_91152_(null);
        syncClient();
    }

    /** A line the client sent: "/command" runs as that player, anything else is chat. */
    private void fromClient(String name, String sent) {
        ServerPlayer p = online.get(name);
        if (p == null) return;
        if (sent.startsWith("/")) {
            server.m_129892_().performPrefixedCommand(p.createCommandSourceStack(), sent);
        } else {
            chat(p, sent);
        }
    }

    /** The client's player stands where the server's player stands. */
    private void syncClient() {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer p = clientPlayer();
        if (p == null || mc.f_91074_ == null) return;
        mc.f_91074_.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        mc.f_91074_.m_146922_(p.m_146908_());
        mc.f_91074_.m_146926_(p.m_146909_());
    }

    /** One client tick: ClientTickEvent START, the stand-in client's tick (queued tasks, the open screen), END. */
    private void clientTick() {
        syncClient();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        Minecraft.m_91087_().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The client player is about to leave: the client's logging-out event; its screen, player and level go. */
    private void clientLeaving(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
        mc.m_91152_(null);
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        LocalPlayer.messageListener = null;
        mouseX = -1;
        mouseY = -1;
    }

    /** The lines only the client's player has: key, type, click, hold, drop and screen. False for any other line. */
    private boolean clientLine(String name, String[] w) {
        if (!List.of("key", "type", "click", "hold", "drop", "screen").contains(w[1])) return false;
        if (!name.equals(clientName)) {
            throw new IllegalArgumentException(clientName == null ? "No client runs here (start with --client NAME)"
                    : "Only " + clientName + " has a client here");
        }
        switch (w[1]) {
            case "key" -> key(w[2]);
            case "type" -> type(String.join(" ", List.of(w).subList(2, w.length)));
            case "click" -> click(Double.parseDouble(w[2]), Double.parseDouble(w[3]), List.of(w).contains("right") ? 1 : 0,
                    List.of(w).contains("shift"));
            case "hold" -> hold(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "drop" -> drop(Stream.of(w).skip(2).map(Path::of).toList());
            default -> screen(name);
        }
        joinFromTitle();
        return true;
    }

    /**
     * The key is pressed for one client tick (the host runs one tick), then let go. With a screen
     * open the screen gets it (key pressed, the typed character for a letter or digit, key
     * released); with none it reaches the key mappings bound to it.
     */
    private void key(String key) {
        int code = keyCode(key);
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen != null) {
            InputConstants.setKeyDown(code, true);
            screen.m_7933_(code, 0, 0);
            if (key.length() == 1 && mc.f_91080_ == screen) {
                screen.m_5534_(Character.toLowerCase(key.charAt(0)), 0);
            }
        } else {
            KeyMapping.set(code, true);
        }
        tick(1);
        // The player list shows while its key is held: a frame is drawn then.
        if (screen == null && code == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB) screen(clientName);
        if (screen != null) {
            InputConstants.setKeyDown(code, false);
            if (mc.f_91080_ != null) mc.f_91080_.m_7920_(code, 0, 0);
        } else {
            KeyMapping.set(code, false);
        }
    }

    /** Text typed into the open screen, a character at a time (as the window's character events). */
    private void type(String text) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) throw new IllegalStateException("No screen is open to type in");
        for (char c : text.toCharArray()) {
            if (mc.f_91080_ != null) mc.f_91080_.m_5534_(c, 0);
        }
    }

    /** A key's GLFW code: a letter or digit by itself ("J"), any key by its GLFW name ("escape", "GLFW_KEY_ENTER"). */
    private int keyCode(String key) {
        String k = key.toUpperCase(java.util.Locale.ROOT);
        if (k.length() == 1 && (k.charAt(0) >= 'A' && k.charAt(0) <= 'Z' || k.charAt(0) >= '0' && k.charAt(0) <= '9')) {
            return k.charAt(0);
        }
        String wanted = k.startsWith("GLFW_KEY_") ? k : "GLFW_KEY_" + k;
        // Read from the class file: loading GLFW would load its native library, which is not here.
        int[] code = {Integer.MIN_VALUE};
        try (InputStream in = loader.getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            if (in != null) {
                new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public org.objectweb.asm.FieldVisitor visitField(int access, String name, String descriptor,
                                                                     String signature, Object value) {
                        if (name.equals(wanted) && value instanceof Integer i) code[0] = i;
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (code[0] == Integer.MIN_VALUE) throw new IllegalArgumentException("No key named " + key);
        return code[0];
    }

    /**
     * A click on the open screen (button 0 left, 1 right; with the left shift key held down when shift), on the frame
     * drawn with the mouse there: pressed, then released.
     */
    private void click(double x, double y, int button, boolean shift) {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen == null) throw new IllegalStateException("No screen is open to click");
        mouseX = x;
        mouseY = y;
        if (shift) InputConstants.setKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            screen.m_88315_(new GuiGraphics(), (int) x, (int) y, 0.0F);
            screen.m_6375_(x, y, button);
            if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, button);
        } finally {
            if (shift) InputConstants.setKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
    }

    /**
     * The left button goes down at X, Y on the open screen (on a frame drawn with the mouse there), a frame
     * is drawn every 50 ms for S seconds of real time, then the button is let go.
     */
    private void hold(double x, double y, double seconds) {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen == null) throw new IllegalStateException("No screen is open to hold the mouse on");
        mouseX = x;
        mouseY = y;
        screen.m_88315_(new GuiGraphics(), (int) x, (int) y, 0.0F);
        screen.m_6375_(x, y, 0);
        long end = System.nanoTime() + (long) (seconds * 1e9);
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(Math.max(1, Math.min(50, left / 1_000_000)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (mc.f_91080_ != null) mc.f_91080_.m_88315_(new GuiGraphics(), (int) x, (int) y, 0.0F);
        }
        if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, 0);
    }

    /** Files dragged from the desktop and dropped on the window: the open screen gets them. */
    private void drop(List<Path> files) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) throw new IllegalStateException("No screen is open to drop files on");
        screen.m_7400_(files.stream().map(Path::toAbsolutePath).toList());
    }

    /**
     * One frame, printed as "NAME screen: text @X,Y" a piece of text drawn: the HUD overlays the mods
     * registered (always, under any screen, as in game), the name tags over the players near and, while
     * Tab is held with no screen open, the player list, then a line
     * naming the open screen and its size, then what the screen drew (with the mouse where it is).
     */
    private void screen(String name) {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics hud = new GuiGraphics();
        if (guiOverlays != null && mc.f_91073_ != null) {
            for (IGuiOverlay overlay : guiOverlays.getOverlays().values()) {
                overlay.render((ForgeGui) mc.f_91065_, hud, 0.0F, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            }
        }
        hud.drawnText().forEach(t -> printDrawn(name, t));
        if (mc.f_91074_ != null) {
            nameTags(name, mc.f_91074_);
            if (mc.f_91080_ == null && InputConstants.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_TAB)) playerList(name);
        }
        Screen screen = mc.f_91080_;
        if (screen == null) {
            out.println(name + " screen: [no screen open]");
            return;
        }
        out.println(name + " screen: [" + screen.getClass().getSimpleName() + " " + screen.f_96543_ + "x"
                + screen.f_96544_ + "]");
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, (int) mouseX, (int) mouseY, 0.0F);
        g.drawnText().forEach(t -> printDrawn(name, t));
    }

    /**
     * The name tags over the other players within 64 blocks of the client's player, nearest first, as
     * "NAME screen: [name tag] TEXT": each the player's display name as Forge's RenderNameTagEvent leaves it.
     */
    private void nameTags(String name, LocalPlayer self) {
        List<net.minecraft.world.entity.player.Player> near = new ArrayList<>(Minecraft.m_91087_().f_91073_.m_6443_(net.minecraft.world.entity.player.Player.class,
                self.m_20191_().m_82400_(64), p -> !p.m_20148_().equals(self.m_20148_()) && p.m_20280_(self) <= 4096));
        near.sort(java.util.Comparator.comparingDouble(p -> p.m_20280_(self)));
        for (net.minecraft.world.entity.player.Player p : near) {
            var event = new net.minecraftforge.client.event.RenderNameTagEvent(p, p.m_5446_());
            MinecraftForge.EVENT_BUS.post(event);
            out.println(name + " screen: [name tag] " + event.getContent().getString());
        }
    }

    /** The player list, by name, as "NAME screen: [player list] TEXT": each the name the server gives for the tab list. */
    private void playerList(String name) {
        List<ServerPlayer> all = new ArrayList<>(server.getPlayerList().getPlayers());
        all.sort(java.util.Comparator.comparing(p -> p.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER));
        for (ServerPlayer p : all) {
            Component shown = p.getTabListDisplayName();
            out.println(name + " screen: [player list] " + (shown != null ? shown : p.m_7755_()).getString());
        }
    }

    /** "NAME screen: text @X,Y": the text and where it starts, in the GUI pixels a click takes. */
    private void printDrawn(String name, GuiGraphics.Text t) {
        out.println(name + " screen: " + t.text() + " @" + t.x() + "," + t.y());
    }

    // ---------------------------------------------------------------- helpers

    /** A field's value read by name up the class chain, or null when there is no such field. */
    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
