// Stand-in for Minecraft 1.20.1: net.minecraft.client.Minecraft (only what Draroza calls).
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The client, without a window: one instance holding the player, level, open screen, font, options,
 * HUD, sound manager and texture manager. The host sets player and level when it joins a world.
 * Screens are sized to a 480 x 270 GUI (a 1920 x 1080 window at GUI scale 4).
 */
public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** gameMode: sends what the player does in screens to the server. */
    public final net.minecraft.client.multiplayer.MultiPlayerGameMode f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gui */
    public final Gui f_91065_;
    /** hitResult: what the crosshair points at, or null. */
    public HitResult f_91077_;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private PackRepository resourcePacks;

    private Minecraft() {
        instance = this;
        // Forge's client runs its HUD as a ForgeGui, which draws the registered overlays.
        this.f_91065_ = new ForgeGui(this);
    }

    /** getInstance */
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager =
            new net.minecraft.server.packs.resources.ResourceManager() { };

    /** getResourceManager */
    public net.minecraft.server.packs.resources.ResourceManager m_91098_() {
        return resourceManager;
    }

    public static Minecraft m_91087_() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    /** getConnection: the player's link to the server, or null with no player. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourcePackRepository: the packs in the game folder's resourcepacks folder. */
    public PackRepository m_91099_() {
        if (resourcePacks == null) {
            resourcePacks = new PackRepository(FMLPaths.GAMEDIR.get().resolve("resourcepacks"));
        }
        return resourcePacks;
    }

    /** tell: queues a task for the next tick. */
    public void m_6937_(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs every queued task, including ones queued meanwhile. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** One client tick: the queued tasks run, then the open screen ticks. */
    public void tick() {
        runAllTasks();
        if (f_91074_ != null && f_91073_ != null) f_91077_ = pick(f_91074_);
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    /** pick: what the crosshair is on, as the game picks it each frame: the first entity along the look within 3 blocks, else the block within 4.5. */
    private HitResult pick(LocalPlayer p) {
        net.minecraft.world.phys.Vec3 eye = p.m_146892_(), look = p.m_20252_(1.0F);
        HitResult block = p.m_19907_(4.5D, 1.0F, false);
        double reach = Math.min(3.0D, Math.sqrt(block.m_82450_().m_82557_(eye)));
        for (double d = 0.0D; d <= reach; d += 0.1D) {
            net.minecraft.world.phys.Vec3 at = eye.m_82549_(look.m_82490_(d));
            for (net.minecraft.world.entity.Entity e : f_91073_.m_6249_(p, new net.minecraft.world.phys.AABB(at, at).m_82400_(0.05D),
                    e -> !e.m_20148_().equals(p.m_20148_()))) {
                return new net.minecraft.world.phys.EntityHitResult(e, at);
            }
        }
        return block;
    }

    /**
     * setScreen: with no world a null screen means the title screen. Forge's ScreenEvent.Opening may
     * swap or cancel the screen; the old screen is removed and the new one sized and initialised.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        Screen old = f_91080_;
        if (screen != null) {
            screen = opening(old, screen);
            if (screen == null) {
                return;
            }
        }
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Forge's ScreenEvent.Opening: the screen to open instead, or null when cancelled. */
    private Screen opening(Screen old, Screen screen) {
        ScreenEvent.Opening event = new ScreenEvent.Opening(old, screen);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        return event.getNewScreen();
    }
}
