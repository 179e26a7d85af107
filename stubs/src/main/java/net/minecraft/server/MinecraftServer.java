// Stand-in for Minecraft 1.20.1: net.minecraft.server.MinecraftServer (only what Draroza calls).
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

/**
 * One server on a world folder: the overworld (data in <world>/data), the nether (<world>/DIM-1/data)
 * and the end (<world>/DIM1/data), its players, commands, tick count, recipes and packs. What it is
 * sent as a command source is printed to standard output. Its thread is the one that made it.
 */
public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, DimensionDataStorage> storages = new LinkedHashMap<>();
    /** Where each level's entities are saved (next to its data folder). */
    private final Map<ResourceKey<Level>, File> entityFiles = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PackRepository packRepository;
    private final RecipeManager recipeManager = new RecipeManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private String motd = "A Minecraft Server";

    public MinecraftServer(Path worldDir) {
        // Minecraft's bootstrap: the vanilla items (and through them the blocks) are in their registries
        // before anything looks them up by id.
        Objects.requireNonNull(Items.f_41852_);
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
        playerList.loadOps(worldDir.resolve("ops.json"));
        profileCache.load(worldDir.resolve("usercache.json"));
        this.packRepository = new PackRepository(m_129843_(LevelResource.f_78180_));
        configurePacks();
        loadRecipes();
        addLevel(Level.OVERWORLD, worldDir.resolve("data"));
        addLevel(Level.NETHER, worldDir.resolve("DIM-1").resolve("data"));
        addLevel(Level.END, worldDir.resolve("DIM1").resolve("data"));
        long time = levelData().m_128454_("Time");
        for (ServerLevel level : levels.values()) level.setGameTime(time);
    }

    private void addLevel(ResourceKey<Level> dimension, Path dataDir) {
        DimensionDataStorage storage = new DimensionDataStorage(dataDir.toFile());
        storages.put(dimension, storage);
        ServerLevel level = new ServerLevel(this, dimension, storage);
        levels.put(dimension, level);
        entityFiles.put(dimension, dataDir.resolveSibling("entities.dat").toFile());
        File saved = entityFiles.get(dimension);
        File blocks = dataDir.resolveSibling("blocks.dat").toFile();
        try {
            if (blocks.isFile()) level.loadBlocks(NbtIo.readCompressed(blocks));
            if (saved.isFile()) level.loadEntities(NbtIo.readCompressed(saved).m_128437_("Entities", 10));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId());
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    /** getLevel: null for a dimension this server does not have. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return getLevel(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return getPlayerList();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getProfilePermissions: 4 for an operator, else 0. */
    public int m_129944_(GameProfile profile) {
        return getProfilePermissions(profile);
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getScoreboard */
    public Scoreboard m_129896_() {
        return scoreboard;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /**
     * reloadResources: switches on exactly the given packs (those that exist) and tells the player list,
     * which posts the datapack sync. The recipes are read again from the packs.
     */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        packRepository.m_10506_();
        packRepository.m_10509_(selectedIds);
        loadRecipes();
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The packs the world keeps switched on (level.dat's DataPacks: Enabled, Disabled; "vanilla" alone for a new
     * world), those still there, and every pack in the folder it lists neither way, as a new one is switched on.
     */
    private void configurePacks() {
        java.util.List<String> enabled = new java.util.ArrayList<>(java.util.List.of("vanilla"));
        java.util.List<String> disabled = new java.util.ArrayList<>();
        if (worldDir.resolve("level.dat").toFile().isFile()) {
            CompoundTag packs = levelData().m_128469_("DataPacks");
            enabled.clear();
            net.minecraft.nbt.ListTag on = packs.m_128437_("Enabled", 8), off = packs.m_128437_("Disabled", 8);
            for (int i = 0; i < on.size(); i++) enabled.add(on.m_128778_(i));
            for (int i = 0; i < off.size(); i++) disabled.add(off.m_128778_(i));
        }
        for (String id : packRepository.m_10514_()) {
            if (!enabled.contains(id) && !disabled.contains(id)) enabled.add(id);
        }
        packRepository.m_10509_(enabled);
    }

    /** level.dat's Data: empty for a new world. */
    private CompoundTag levelData() {
        File levelDat = worldDir.resolve("level.dat").toFile();
        try {
            return levelDat.isFile() ? NbtIo.readCompressed(levelDat).m_128469_("Data") : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** level.dat's DataPacks (the packs switched on, in order, and those there but off) and Time (the game time). */
    private void savePacks() throws IOException {
        net.minecraft.nbt.ListTag on = new net.minecraft.nbt.ListTag(), off = new net.minecraft.nbt.ListTag();
        for (String id : packRepository.m_10523_()) on.add(net.minecraft.nbt.StringTag.m_129297_(id));
        for (String id : packRepository.m_10514_()) {
            if (!packRepository.m_10523_().contains(id)) off.add(net.minecraft.nbt.StringTag.m_129297_(id));
        }
        CompoundTag packs = new CompoundTag();
        packs.m_128365_("Enabled", on);
        packs.m_128365_("Disabled", off);
        CompoundTag data = new CompoundTag();
        data.m_128365_("DataPacks", packs);
        data.m_128356_("Time", m_129783_().m_46467_());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        Files.createDirectories(worldDir);
        NbtIo.writeCompressed(root, worldDir.resolve("level.dat").toFile());
    }

    /** The recipes of the mods' own data (Forge's mod resources, always on), then of each folder pack switched on, in order. */
    private void loadRecipes() {
        java.util.Set<Path> data = new java.util.LinkedHashSet<>();
        for (net.minecraftforge.forgespi.language.IModFileInfo mod : net.minecraftforge.fml.ModList.get().getModFiles()) {
            data.add(mod.getFile().findResource("data"));
        }
        for (String id : packRepository.m_10523_()) {
            if (id.startsWith("file/")) data.add(m_129843_(LevelResource.f_78180_).resolve(id.substring(5)).resolve("data"));
        }
        recipeManager.load(java.util.List.copyOf(data));
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** Advances the server by one tick: each level's tick, then the tasks other threads handed to execute. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.m_8793_(() -> true);
        }
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }

    /** getMotd */
    public String m_129916_() {
        return motd;
    }

    /** setMotd */
    public void m_129989_(String motd) {
        this.motd = motd;
    }

    /** isSameThread: whether the caller runs on the server's thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now when called on the server thread, else on the next tick. */
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            pending.add(task);
        }
    }

    /**
     * Writes every dirty SavedData of every dimension, each level's entities and placed blocks, the packs switched
     * on and the game time (level.dat), the operators and the profiles seen to the world folder.
     */
    public void saveEverything() {
        for (DimensionDataStorage storage : storages.values()) {
            storage.save();
        }
        for (Map.Entry<ResourceKey<Level>, ServerLevel> e : levels.entrySet()) {
            CompoundTag root = new CompoundTag();
            root.m_128365_("Entities", e.getValue().saveEntities());
            File file = entityFiles.get(e.getKey());
            try {
                Files.createDirectories(file.toPath().getParent());
                NbtIo.writeCompressed(root, file);
                NbtIo.writeCompressed(e.getValue().saveBlocks(), file.toPath().resolveSibling("blocks.dat").toFile());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        try {
            savePacks();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        playerList.saveOps(worldDir.resolve("ops.json"));
        profileCache.save(worldDir.resolve("usercache.json"));
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
