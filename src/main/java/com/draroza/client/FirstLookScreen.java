/*
 * Shows a one-time welcome panel on the first title screen of a session, listing the installed
 * optional resource packs as toggles and, when Shaders reports availability, a row of shader
 * choices. Hook defers opening it until the title screen has finished its init, and only when the
 * stored flags say no choice was made yet. The enter button writes both flags to
 * draroza-client.properties, rebuilds the selected pack list from ALWAYS, the ticked looks and
 * ORDER, applies the shader choice and returns to the parent. Closing any other way returns
 * without saving, so the next session asks again.
 */
package com.draroza.client;

import com.draroza.Draroza;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Asked once, on the first title screen: which optional resource packs to use and, when shaders
 * are available, which shader pack.
 */
final class FirstLookScreen extends Screen {

    /**
     * Pack id as the repository lists it, the label shown on the row, and the grey description
     * line under it.
     */
    private record Look(String pack, String name, String line) {}

    /** Two versions of the same TFC textures; only one of them is offered. */
    private static final String ILAORE_NATURAL = "file/ILAORE's TFC 32x - Natural.zip";
    /**
     * Offered only when ILAORE_NATURAL is not installed; the constructor skips it otherwise.
     */
    private static final String ILAORE_CF = "file/[1.20.1_ver_0.23]_ILAORE's_TFC_32x.zip";

    /**
     * Candidate toggles in display order; the constructor keeps only installed ones, and since the
     * two TFC entries exclude each other, at most six rows show.
     */
    private static final List<Look> ALL_LOOKS = List.of(
            new Look(ILAORE_NATURAL, "Natural 32x textures",
                    "Richer TFC textures. Off: saves memory."),
            new Look(ILAORE_CF, "32x TFC textures",
                    "Richer TFC textures. Off: saves memory."),
            new Look("file/Knight\u2018sDarkAgesArmor_32x32.ver.1.5[1.20.x].zip",
                    "Dark Ages armour", "Mail, plate and helms as they were worn."),
            new Look("file/Real Recruits.zip", "Real Recruits",
                    "Soldiers that look like men, not villagers."),
            new Look("file/John Smith Legacy GUI-Only 1.20.1 v4.zip", "John Smith screens",
                    "Wooden inventories and menus. Off: grey."),
            new Look("file/Alagard Font.zip", "Medieval lettering",
                    "The Alagard font. Off: plainer, easier small."),
            new Look("file/medieval-melodies-1.7-1.0.0.zip", "Medieval music",
                    "Lute and pipe in place of the vanilla score."));

    /** Always on, never asked, whenever installed. */
    private static final List<String> ALWAYS = List.of("file/Perfected Anvil Helper.zip",
            "file/Renaming", "file/Draroza Overrides.zip", "file/Flintl0cks_v1.2.zip");

    /** Order of the managed packs in the selection, lowest first. */
    private static final List<String> ORDER = List.of(
            "file/Perfected Anvil Helper.zip",
            "file/Renaming", "file/Real Recruits.zip",
            "file/John Smith Legacy GUI-Only 1.20.1 v4.zip",
            "file/Knight\u2018sDarkAgesArmor_32x32.ver.1.5[1.20.x].zip",
            "file/Alagard Font.zip", "file/medieval-melodies-1.7-1.0.0.zip",
            "file/Flintl0cks_v1.2.zip",
            "file/ILAORE's TFC 32x - Natural.zip",
            "file/[1.20.1_ver_0.23]_ILAORE's_TFC_32x.zip",
            "file/Draroza Overrides.zip");

    /**
     * ROW is the height of each look row; render steps by it and makes each click region two
     * pixels shorter, leaving a gap between rows.
     */
    private static final int W = 300, ROW = 24;

    private final Screen parent;
    /** Only the looks actually installed. */
    private final List<Look> looks = new ArrayList<>();
    /**
     * Tick state per entry of looks, same index; flipped by each row's click region and read by
     * done.
     */
    private final boolean[] on;
    /**
     * Set for every entry in the constructor, since looks already holds only installed packs.
     */
    private final boolean[] present;

    private record Shade(String pack, String label, String line) {}

    /**
     * Extra panel height for the shader label, the button row and the description line; added to
     * the panel height only when shades is non-empty.
     */
    private static final int SHADE_H = 48;
    /** Installed shader packs, plus an Off choice. */
    private final List<Shade> shades = new ArrayList<>();
    /**
     * Starts at 0, the first entry added: Light when installed, else Hysteria, else Off.
     */
    private int shade; // index into shades

    /**
     * Created in init with the screen's font; render, hover, clicks and the tooltip all go through
     * it.
     */
    private Ui ui;


    /**
     * Both flags live in draroza-client.properties beside CommandBookHook's siegeKeyUnbound.
     */
    private static final String KEY = "firstLookChosen";
    /**
     * Written together with KEY by remember; chosen needs it only while shaders are available.
     */
    private static final String SHADER_KEY = "shaderChosen";

    /** Ask at most once per session. */
    private static boolean asked;

    FirstLookScreen(Screen parent) {
        super(Component.m_237113_("Welcome to Draroza"));
        this.parent = parent;
        // Offer only installed packs.
        PackRepository repo = Minecraft.m_91087_().m_91099_();
        for (Look look : ALL_LOOKS) {
            // When both TFC packs are installed, offer only the Natural one.
            if (repo.m_10514_().contains(look.pack)
                    && !(look.pack.equals(ILAORE_CF)
                        && repo.m_10514_().contains(ILAORE_NATURAL))) {
                looks.add(look);
            }
        }
        // Sized after filtering so that index i in both arrays lines up with looks.get(i).
        this.on = new boolean[looks.size()];
        this.present = new boolean[looks.size()];
        // A failed read counts as already chosen, so the boxes then mirror the current selection
        // rather than all starting ticked.
        boolean chosen = flag(KEY);
        for (int i = 0; i < looks.size(); i++) {
            present[i] = true;
            // Everything starts on until a choice was made; after that, mirror the current selection.
            on[i] = !chosen || repo.m_10523_().contains(looks.get(i).pack);
        }
        // Shader choices only when shaders are available.
        if (Shaders.available()) {
            if (Shaders.installed(Shaders.LIGHT)) {
                shades.add(new Shade(Shaders.LIGHT, "Light",
                        "Complementary: soft light. Runs on most PCs."));
            }
            if (Shaders.installed(Shaders.HYSTERIA)) {
                shades.add(new Shade(Shaders.HYSTERIA, "Hysteria",
                        "Hysteria: the full look. Needs a strong PC."));
            }
            // Off is added last whenever shaders are available, so shades is never empty then and
            // shades.get(shade) in render always has an entry.
            shades.add(new Shade(null, "Off", "No shaders: the fastest."));
        }
    }

    @Override
    protected void m_7856_() {
        this.ui = new Ui(this.f_96547_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        ui.begin(mx, my);
        // Panel height: 46 for the heading, ROW per look, SHADE_H for shaders, 30 for the button;
        // six looks with shaders give 46 + 144 + 48 + 30 = 268.
        int h = 46 + looks.size() * ROW + (shades.isEmpty() ? 0 : SHADE_H) + 30;
        int x0 = (this.f_96543_ - W) / 2;
        // Centres the panel; on a window shorter than h, y0 goes negative and the top is cut off.
        int y0 = (this.f_96544_ - h) / 2;

        Ink.nine(g, Ink.ORN, x0, y0, W, h, 0, 16, 32, 32, 5, 512, 256);
        Ink.centred(g, this.f_96547_, "Welcome to Draroza", this.f_96543_ / 2, y0 + 9, Ink.RUBRIC);
        Ink.centred(g, this.f_96547_, "Choose how the realms look to you.",
                this.f_96543_ / 2, y0 + 23, Ink.MUTED);
        Ink.rule(g, x0 + 16, x0 + W - 16, y0 + 35);

        for (int i = 0; i < looks.size(); i++) {
            Look look = looks.get(i);
            // idx is an effectively final copy of i, which the click lambda below requires.
            int y = y0 + 42 + i * ROW, idx = i;
            // Hover counts only for present rows, over the same rectangle the click region uses.
            boolean ov = present[i] && ui.over(x0 + 12, y - 2, W - 24, ROW - 2);
            Ink.check(g, x0 + 16, y + 1, on[i], ov);
            ui.text(g, present[i] ? look.name : look.name + " \u00a78(not installed)",
                    x0 + 30, y, W - 46, present[i] ? Ink.INK : Ink.FAINT);
            ui.text(g, look.line, x0 + 30, y + 10, W - 46, Ink.MUTED);
            if (present[i]) {
                // Registered during render with the row's current coordinates, the same rectangle
                // used for hover.
                ui.region(x0 + 12, y - 2, W - 24, ROW - 2, () -> on[idx] = !on[idx], null);
            }
        }

        if (!shades.isEmpty()) {
            // The shader block starts right below the last look row.
            int sy = y0 + 42 + looks.size() * ROW;
            // Splits the inner width evenly after 6-pixel gaps; with three choices, (300 - 32 -
            // 12) / 3 = 85, and integer division drops any remainder.
            int n = shades.size(), bw = (W - 32 - (n - 1) * 6) / n;
            Ink.rule(g, x0 + 16, x0 + W - 16, sy - 4);
            ui.text(g, "Shaders", x0 + 16, sy, W - 32, Ink.INK);
            for (int i = 0; i < n; i++) {
                int idx = i;
                // shade == i marks the current choice; a click only changes shade, which takes
                // effect in done.
                ui.button(g, x0 + 16 + i * (bw + 6), sy + 11, bw, 16, shades.get(i).label, null, Ink.VELLUM,
                        true, shade == i, () -> shade = idx, null, shades.get(i).line);
            }
            // Describe the selected shader choice below the row.
            ui.text(g, shades.get(shade).line, x0 + 16, sy + 31, W - 32, Ink.MUTED);
        }

        // The button sits 28 above the panel bottom, inside the 30 reserved for it in h.
        int by = y0 + h - 28;
        ui.button(g, (this.f_96543_ - 120) / 2, by, 120, 18, "Enter the realms", null, Ink.LEATHER, true,
                false, this::done, null,
                "You can change these any time under Options > Resource Packs (and Video Settings > Shader Packs).");

        // The tooltip is drawn after everything else so it lies on top.
        super.m_88315_(g, mx, my, pt);
        Ink.tooltip(g, this.f_96547_, ui.tip, mx, my, this.f_96543_, this.f_96544_);
    }

    private void done() {
        Minecraft mc = Minecraft.m_91087_();
        // Saved first, so the flags are written even if applying the packs below fails.
        remember();

        PackRepository repo = mc.m_91099_();
        // Copy of the selection before any change, for the comparison below.
        List<String> before = new ArrayList<>(repo.m_10523_());
        Set<String> want = new HashSet<>();
        // ALWAYS packs count only when installed, so a missing one is never added to the
        // selection.
        for (String id : ALWAYS) {
            if (repo.m_10514_().contains(id)) {
                want.add(id);
            }
        }
        for (int i = 0; i < looks.size(); i++) {
            if (present[i] && on[i]) {
                want.add(looks.get(i).pack);
            }
        }
        // Take out the managed and wanted packs, add the wanted ones back on top in ORDER,
        // then any wanted pack ORDER doesn't name.
        List<String> sel = new ArrayList<>(before);
        // Removing every ORDER pack means an unticked look drops out of the selection instead of
        // staying where it was.
        sel.removeIf(p -> ORDER.contains(p) || want.contains(p));
        // For example, before [vanilla, Real Recruits, X] with Real Recruits and Alagard wanted
        // gives [vanilla, X, Real Recruits, Alagard]: unmanaged packs keep their place below,
        // managed ones follow in ORDER.
        for (String f : ORDER) {
            if (want.contains(f)) {
                sel.add(f);
            }
        }
        // Iterates a HashSet, so packs added here come in no fixed order.
        for (String id : want) {
            if (!sel.contains(id)) {
                sel.add(id);
            }
        }
        // List equality is order-sensitive, so merely reordering managed packs into ORDER also
        // counts as a change.
        boolean changed = !sel.equals(before);

        if (!shades.isEmpty()) {
            // Applied every time, even when the pack list is unchanged; Off passes a null pack.
            Shaders.use(shades.get(shade).pack);
        }

        // The parent is shown before the pack update below runs.
        mc.m_91152_(parent);
        // Skips the repository and options update when sel equals before.
        if (!changed) {
            return;
        }

        repo.m_10509_(sel);
        mc.f_91066_.m_274546_(repo);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Ui sees the click first; when it reports handling it, the base screen never does.
        return ui.click(mx, my, button) || super.m_6375_(mx, my, button);
    }

    @Override
    public void m_7379_() {
        // Returns without remember, so neither flag is written and the next session's title screen
        // asks again.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("draroza-client.properties");
    }

    /**
     * True once the looks have been chosen, and the shader too when shaders are available.
     */
    private static boolean chosen() {
        // For example, KEY true and SHADER_KEY missing gives true only while Shaders.available()
        // is false; each flag call reads the file anew.
        return flag(KEY) && (flag(SHADER_KEY) || !Shaders.available());
    }

    private static boolean flag(String key) {
        try {
            Properties props = new Properties();
            if (Files.exists(file())) {
                try (InputStream in = Files.newInputStream(file())) {
                    props.load(in);
                }
            }
            // A missing file, a missing key or any value other than exactly true reads as not set.
            return "true".equals(props.getProperty(key));
        } catch (Exception e) {
            // If we can't remember, don't trap the player asking every launch.
            return true;
        }
    }

    /**
     * Loads the existing properties first so other keys in the shared file, such as
     * siegeKeyUnbound, survive the rewrite.
     */
    private static void remember() {
        try {
            Properties props = new Properties();
            if (Files.exists(file())) {
                try (InputStream in = Files.newInputStream(file())) {
                    props.load(in);
                }
            }
            props.setProperty(KEY, "true");
            props.setProperty(SHADER_KEY, "true");
            try (OutputStream out = Files.newOutputStream(file())) {
                props.store(out, "Draroza client one-time settings");
            }
        } catch (Exception e) {
            // Failure only logs: the screen still closes and applies the packs, but the question
            // returns next session.
            Draroza.LOGGER.warn("[Draroza] could not save the first-look choice: {}", e.toString());
        }
    }

    /**
     * Title-screen listener that decides once per session whether to show the panel.
     */
    @Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    static final class Hook {
        private Hook() {}

        @SubscribeEvent
        public static void onTitle(ScreenEvent.Init.Post event) {
            if (FirstLookScreen.asked
                    || !(event.getScreen() instanceof TitleScreen title)) {
                return;
            }
            // Set before the check, so a later title screen in the same session never re-reads the
            // file.
            FirstLookScreen.asked = true;
            if (FirstLookScreen.chosen()) {
                return;
            }
            // The title screen becomes the parent, so both done and closing return to it.
            Minecraft mc = Minecraft.m_91087_();
            // Switch later, not from inside the title screen's own init.
            mc.m_6937_(() -> mc.m_91152_(new FirstLookScreen(title)));
        }
    }
}
