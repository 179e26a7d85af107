/*
 * Runs the realm book as a client screen built from one server snapshot tag, d. Every frame, the
 * page for the open tab reads d through small accessors (s, i, list, kind, may) and draws at a
 * fixed design size, with clickable regions and hover tips declared through calls on ui. Most
 * actions either send a command through run, prefill the chat line, or open one of three modal
 * plates: picker, hold-to-confirm, or flag. run arms refreshIn so that tick asks for a new
 * snapshot eight ticks later, and show then swaps in that snapshot while clampSelections keeps
 * list indices in range. init must run before drawing, because it sets k, left and top and builds
 * the two text fields the pages read.
 */
package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.StringReader;
import com.draroza.network.ChanceryPacket;
import com.draroza.network.DrarozaNet;
import com.draroza.realm.RealmTier;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Chancery: the realm's book, drawn at a fixed design size and scaled as a whole to fit the
 * window. The server pushes a snapshot ({@link #show}); each action here sends a command (or
 * prefills the chat line) and then asks for a fresh snapshot.
 */
public final class ChanceryScreen extends Screen {

    // -- Layout: the book is designed at this size, then scaled as a whole --
    private static final int W = 416, H = 232;
    private static final int ROW = 11;
    /** Where the bottom button row sits. */
    private static final int BTN_Y = 180;

    /**
     * Builds a texture location in the draroza namespace. For example, tex("seals") resolves to
     * textures/gui/chancery/seals.png.
     */
    private static ResourceLocation tex(String n) {
        return new ResourceLocation("draroza", "textures/gui/chancery/" + n + ".png");
    }
    /**
     * The three sheets used by seals, shield and icon. Each draw call passes the sheet size
     * itself: seals 192 by 480, shield 192 by 112, icons ICON_SHEET_W by 32.
     */
    private static final ResourceLocation SEALS = tex("seals");
    private static final ResourceLocation SHIELD = tex("shield");
    private static final ResourceLocation ICONS = tex("icons");

    // -- Tabs: the seals down the margin --
    private static final String[] TABS = {"Court", "Members & Roles", "Land & Map", "Towns", "Diplomacy",
                                          "War Room", "Codex", "Counting House", "Vassals & Stewards", "Roll of Realms"};
    /**
     * Tab indices. Each one is also a position in TABS, a row of the seals sheet and the value
     * kept in lastTab, so reordering them means reordering all of those together.
     */
    private static final int COURT = 0, HOUSEHOLD = 1, MARCHES = 2, HOLDINGS = 3, DIPLOMACY = 4,
                             WAR = 5, CODEX = 6, COUNTING = 7, FEALTY = 8, ROLL = 9;
    /**
     * Seals sit 21 design pixels apart from y 9. Tab 0 is at 9 and tab 9 at 198, so the last
     * 24-pixel seal ends at 222, inside the 232-high book.
     */
    private static int sealY(int t) { return 9 + t * 21; }
    /** Remembered across openings of the screen. */
    private static int lastTab = COURT;

    /** Icon strip cells (8x8), as laid out in {@code icons.png}. */
    private static final int I_CROWN = 0, I_PEOPLE = 1, I_TOWER = 2, I_FLAG = 3, I_SWORDS = 4, I_LAUREL = 5,
                             I_SCROLL = 6, I_CHAIN = 7, I_LOCK = 8, I_EYE = 9, I_SEAL = 10, I_QUILL = 11,
                             I_HOURGLASS = 12, I_SHACKLES = 13, I_LETTER = 14, I_COIN = 15, I_KEY = 16,
                             I_CLASP = 17, I_TENT = 18, I_HUT = 19, I_HOUSE = 20, I_VILLAGE = 21,
                             I_CASTLE = 22, I_TOWN = 23, I_CITY = 24, I_BROKEN = 25;
    /**
     * Each icon cell is 32 texture pixels wide on the sheet and is drawn at 8. That gives 832 / 32
     * = 26 cells, indices 0 to 25, matching the constants above.
     */
    private static final int ICON_SHEET_W = 832;
    /** Permission bits of the snapshot's {@code perms}. */
    private static final int P_CLAIM = 0, P_TOWNS = 1, P_INVITE = 2, P_KICK = 3, P_WAR = 4,
                             P_DIPLOMACY = 5, P_GOVERNOR = 6, P_ROLES = 7;

    // -- State --
    private CompoundTag d;
    /**
     * Starts on the tab chosen last, because lastTab is static and outlives the screen. init drops
     * back to the Court when this snapshot does not open that tab.
     */
    private int tab = lastTab;
    private float k = 1f;            // design-to-screen scale
    private int left, top;           // book origin, in screen pixels
    /**
     * run sets this to 8 and tick counts it down. A click that runs several commands therefore
     * still leads to a single snapshot request, eight ticks after the last one.
     */
    private int refreshIn = -1;      // client ticks until we ask for a fresh snapshot; -1 = none

    /**
     * Whether the banner colour grid is open. Changing tab, opening a picker and opening a
     * confirmation all close it.
     */
    private boolean palette;
    /** The open confirmation, if any. Irreversible acts make the user HOLD the button; see {@link #confirmDraw}. */
    private Confirm confirm;
    /**
     * flagging keeps the flag plate up. flagDraft holds the pixels decoded from a dropped file,
     * and flagError the message shown when decoding failed. The Court's Flag button clears both
     * when it opens the plate.
     */
    private boolean flagging;
    private byte[] flagDraft;
    private String flagError;
    /** The name strip's field: a real {@link EditBox} placed over the page. */
    private EditBox roleBox;

    /**
     * An index into the household list, or -1 for no member. Clicking the selected row again
     * clears it, and clampSelections resets it when the list gets shorter.
     */
    private int selMember = -1;
    /**
     * An index into seats. It stays at 0 or above, so the Towns page shows the first town when
     * nothing else was chosen.
     */
    private int selSeat = 0;
    /**
     * An index into CHAPTERS. It is changed only by the Codex contents rows, and each change sends
     * codexPage back to 0.
     */
    private int chapter = 0;         // Codex
    /**
     * Clamped against codexPages on every Codex draw, so a page number left over from a longer
     * chapter cannot run past the end.
     */
    private int codexPage = 0;       // which page of the open chapter is showing
    /**
     * The first visible row of each list. Each is clamped on every draw and scroll to between 0
     * and the list size minus its visible rows, so an empty list scrolls to 0.
     */
    private int scrollMembers, scrollSeats, scrollStewards;
    /**
     * The first visible role on the Members & Roles list. The wheel bounds it loosely, and
     * household clamps it again to the rows that fit.
     */
    private int scrollRoles;
    /** The role whose editor is open, by id; null shows the list of roles. */
    private String selRole;
    /** A role just created or renamed, opened once a snapshot knows it. */
    private String pendingRole;
    /**
     * The message shown above the name strip. nameRole sets it on a rejected name, and both
     * startNaming and an accepted name clear it.
     */
    private String nameError;
    /** Counting-house views: your stalls, the market, the stall you stand at. */
    private static final int V_STALLS = 0, V_MARKET = 1, V_HERE = 2;
    /**
     * One of V_STALLS, V_MARKET or V_HERE. opening may move it to V_HERE when the snapshot asks,
     * and back to V_STALLS once the player has no stall in front of them.
     */
    private int shopView = 0;
    /**
     * selStall indexes the stalls list. selMarket indexes the filtered, sorted list from
     * marketRows, not the raw market list, which is why every search edit resets it to -1.
     */
    private int selStall = 0, selMarket = -1;
    private int scrollStalls, scrollMarket;
    /** The Roll of Realms' sorts. */
    private static final int BY_MIGHT = 0, BY_RENOWN = 1, BY_AGE = 2;
    /** Roll list rows and row height. */
    private static final int ROLL_ROWS = 7, ROLL_ROW = 21;
    /**
     * Labels indexed by BY_MIGHT, BY_RENOWN and BY_AGE. They serve as the sort buttons' text and
     * as the label of the rank fact in rollRealm.
     */
    private static final String[] ROLL_SORTS = {"Might", "Renown", "Age"};
    /**
     * The active sort for rollRows. Picking a different sort also resets scrollRoll to the top.
     */
    private int rollSort = BY_MIGHT;
    private int scrollRoll;
    /** The open realm, by id, so a refresh does not move the selection to another realm. */
    private String selRoll;
    /**
     * Labels indexed by landView: 0 lists the charters granted, 1 lists the camps heard of.
     */
    private static final String[] LAND_VIEWS = {"Charters", "Camps heard of"};
    private int landView;
    /** Market listing filter. */
    private EditBox search;

    /** @param pick receives the chosen row's value, not its label. */
    private record Picker(String title, List<String[]> rows, Consumer<String> pick) {}
    /**
     * Non-null while the choice plate is up. While it is set, clicks, scrolls and Escape all go to
     * the plate first.
     */
    private Picker picker;
    private int pickScroll;
    /**
     * Rows visible in the picker at once. pickerDraw sizes the plate to at most this many rows.
     */
    private static final int PICK_ROWS = 12;

    /** Item stacks by id, so rows do not look up the registry every frame. */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    /**
     * Created in the constructor with the game font, and given click as its link sound.
     */
    private final Ui ui;

    /**
     * Visible rows of the left-page lists, 11 pixels each. Eleven rows from y 45 end at 166, clear
     * of the button row at 180.
     */
    private static final int MEMBER_ROWS = 11;
    private static final int SEAT_ROWS = 11;
    private static final int STALL_ROWS = 11;
    /**
     * The market lists one row fewer and starts lower (MARKET_TOP), leaving room for the search
     * frame at y 44 to 56. Ten rows from 61 end at 171.
     */
    private static final int MARKET_ROWS = 10;
    private static final int LIST_TOP = 47;
    private static final int MARKET_TOP = 61;
    /** How long a confirmation must be held. */
    private static final long HOLD_MS = 2000L;

    /**
     * Private: instances are made only through show, which runs opening before the screen is set.
     */
    private ChanceryScreen(CompoundTag d) {
        super(Component.m_237113_("The Chancery"));
        this.d = d;
        // The text helper is given the game's font and this screen's click sound, so links sound
        // like the screen's buttons.
        this.ui = new Ui(Minecraft.m_91087_().f_91062_);
        ui.linkSound = this::click;
    }

    /**
     * Open (or refresh) the Chancery from a server snapshot. A snapshot carrying a review list
     * opens the flag review screen instead.
     */
    public static void show(CompoundTag data) {
        // Every snapshot from the server arrives here.
        Minecraft mc = Minecraft.m_91087_();
        // A review list comes first: it goes to FlagReviewScreen, and the Chancery is neither
        // opened nor updated. The 10 passed with it is the NBT compound tag type, so the list is
        // read as compounds.
        if (data.m_128441_("review")) {
            mc.m_91152_(new FlagReviewScreen(data.m_128437_("review", 10)));
            return;
        }
        // When the Chancery is already on screen, it keeps its tab, scrolls and selections and
        // only swaps the data; clampSelections then repairs any index the new lists no longer
        // reach. A new screen skips that step here, because init calls clampSelections itself.
        if (mc.f_91080_ instanceof ChanceryScreen open) {
            open.d = data;
            open.opening();
            open.clampSelections();
        } else {
            ChanceryScreen screen = new ChanceryScreen(data);
            screen.opening();
            mc.m_91152_(screen);
        }
    }

    /** Ask the server for a snapshot, if it has the Chancery channel. */
    public static void request() {
        // Sends nothing without a connection or a player. A server whose mod lacks the Chancery
        // channel gets no packet; the player sees a short red notice instead.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null || mc.f_91074_ == null) return;
        if (!DrarozaNet.CHANCERY.isRemotePresent(mc.m_91403_().m_104910_())) {
            mc.f_91074_.m_5661_(Component.m_237113_(
                    "§cThis server's Draroza has no Chancery yet."), true);
            return;
        }
        DrarozaNet.CHANCERY.sendToServer(new ChanceryPacket.Request());
    }

    /** Honour an opening request carried in the snapshot ({@code openTab}/{@code openView}). */
    private void opening() {
        // Only the "counting" request is acted on. It also writes lastTab, so later openings start
        // there too. The stall view is picked only when the snapshot really carries a stall tag.
        if ("counting".equals(d.m_128461_("openTab"))) {
            lastTab = COUNTING;
            tab = COUNTING;
            if ("stall".equals(d.m_128461_("openView")) && d.m_128441_("stall")) shopView = V_HERE;
        }
        // Falls back to the stalls list once the player has left the stall, including when V_HERE
        // was chosen on an earlier snapshot.
        if (shopView == V_HERE && !d.m_128441_("stall")) shopView = V_STALLS;
    }

    @Override
    protected void m_7856_() {
        // Fit the book to the window, never above 1:1.
        k = Math.min(1f, Math.min((f_96543_ - 8) / (float) W, (f_96544_ - 8) / (float) H));
        // Centres the scaled book. Example: a 320 by 200 window gives k = min(1, 312/416, 192/232)
        // = 0.75. The book is then 312 by 174, with left = (320 - 312) / 2 = 4 and top = (200 -
        // 174) / 2 = 13.
        left = Math.round((f_96543_ - W * k) / 2f);
        top = Math.round((f_96544_ - H * k) / 2f);
        // A tab that needs a realm falls back to the Court when the snapshot has none.
        if (!open(tab)) tab = COURT;

        // init runs again on every resize. The field is rebuilt at the new position and scale, and
        // its text is carried over. Only its place and width follow k; its height stays 10 screen
        // pixels.
        String kept = search == null ? "" : search.m_94155_();
        search = new EditBox(f_96547_, left + Math.round(64 * k), top + Math.round(46 * k),
                Math.round(148 * k), 10, Component.m_237113_("Search the market"));
        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(-792892);
        search.m_94144_(kept);
        // Any edit resets the market scroll and selection. selMarket indexes the filtered rows, so
        // after the filter changes it would point at a different listing.
        search.m_94151_(q -> { scrollMarket = 0; selMarket = -1; });
        // The field is added to the screen so it receives focus, keys and its own drawing through
        // super render. That is also why the book's click handler passes clicks on it straight to
        // the screen.
        m_142416_(search);

        // Built the same way as the search field and placed over the name strip at book position
        // 239, 184. The typed name survives a resize.
        String keptName = roleBox == null ? "" : roleBox.m_94155_();
        roleBox = new EditBox(f_96547_, left + Math.round(239 * k), top + Math.round(184 * k),
                Math.round(96 * k), 10, Component.m_237113_("Role name"));
        roleBox.m_94182_(false);
        roleBox.m_94199_(32);
        // Spaces are allowed while typing; they become underscores when the name is applied.
        roleBox.m_94153_(v -> v.chars().allMatch(c ->
                c == ' ' || StringReader.isAllowedInUnquotedString((char) c)));
        roleBox.m_94202_(-792892);
        roleBox.m_94144_(keptName);
        m_142416_(roleBox);
        // Must come after the search field exists: clampSelections calls marketRows, which reads
        // the field's text.
        clampSelections();
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // Only a positive value counts down, so -1 stays idle. The request goes out on the tick
        // that reaches 0, and the value then rests at 0 until the next run.
        if (refreshIn > 0 && --refreshIn == 0) request();
        // Field visibility is worked out again on every tick and every frame. The search field
        // shows only on the market view; the name field shows only while a naming mode is open
        // with no picker or confirmation above it.
        if (search != null) search.f_93624_ = tab == COUNTING && shopView == V_MARKET;
        if (roleBox != null) roleBox.f_93624_ = tab == HOUSEHOLD && naming != NAME_NONE && picker == null && confirm == null;
    }

    // -- Snapshot readers --------------------------------------------------------------------

    private boolean has() { return d.m_128471_("has"); }
    /**
     * A missing key reads as an empty string or 0 in CompoundTag. The pages treat both as "none",
     * so an older or partial snapshot draws empty rather than failing.
     */
    private String s(String key) { return d.m_128461_(key); }
    private int i(String key) { return d.m_128451_(key); }
    private ListTag list(String key) { return d.m_128437_(key, 10); }
    /**
     * The crown passes every check. Anyone else needs bit perm of the perms number. Example: perms
     * = 129 sets bits 0 and 7, so may(P_CLAIM) and may(P_ROLES) are true while may(P_WAR) is
     * false.
     */
    private boolean may(int perm) { return d.m_128471_("crown") || (d.m_128451_("perms") & 1 << perm) != 0; }

    /** Without a realm only the Court, the Land, the Codex, the Counting House and the Roll open. */
    private boolean open(int t) {
        return has() || t == COURT || t == MARCHES || t == CODEX || t == COUNTING || t == ROLL;
    }

    /** Repair selections that pointed past the end of a list that just changed. */
    private void clampSelections() {
        // Lists can shrink between snapshots. Example: seats falling from 5 to 3 with selSeat at 4
        // moves it to 2, and to 0 when no seat is left. The member and market selections instead
        // drop to -1, meaning none.
        if (selMember >= list("household").size()) selMember = -1;
        int m = list("seats").size();
        if (selSeat >= m) selSeat = Math.max(0, m - 1);
        int st = list("stalls").size();
        if (selStall >= st) selStall = Math.max(0, st - 1);
        if (selMarket >= marketRows().size()) selMarket = -1;
    }

    /** A disabled button's reason, when there is one, else its normal tip. */
    private static String tip(String override, String normal) {
        return override != null ? override : normal;
    }

    /** Prefill the chat screen with a command that still needs arguments. */
    private void chat(String prefill) {
        // Replaces this screen with the chat screen, so the Chancery closes and the player
        // finishes the command by hand. No refresh is armed, because nothing is sent yet.
        Minecraft.m_91087_().m_91152_(new ChatScreen(prefill));
    }

    /** Send a command, and ask for a fresh snapshot a few ticks later. */
    private void run(String command) {
        // The command goes out without a leading slash through the connection. Without a
        // connection nothing is sent and no refresh is armed. With one, refreshIn restarts at 8
        // each time, so back-to-back commands share one later request.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) return;
        mc.m_91403_().m_246623_(command);
        refreshIn = 8;
    }

    /** Mouse position in book pixels. */
    private double px(double mx) { return (mx - left) / k; }
    private double py(double my) { return (my - top) / k; }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The text fields are widgets: let the screen route clicks on them.
        if (search != null && search.f_93624_ && search.m_5953_(mx, my)) return super.m_6375_(mx, my, button);
        // A click on a visible text field goes straight to the screen's widget handling, ahead of
        // any plate or page region, so the field can take focus even while the book has regions
        // under it.
        if (roleBox != null && roleBox.f_93624_ && roleBox.m_5953_(mx, my)) return super.m_6375_(mx, my, button);

        // While a plate is up, every button press goes to ui with book coordinates and is reported
        // as handled. Neither the page behind nor any widget sees it.
        if (confirm != null || flagging || picker != null) {
            // A plate is up: everything waits on it.
            ui.click(px(mx), py(my), button);
            return true;
        }
        // Right and middle clicks skip the page regions and go to the screen's default handling.
        if (button != 0) return super.m_6375_(mx, my, button);
        if (ui.click(px(mx), py(my), button)) return true;
        // A left click that no page region took removes focus from both text fields before the
        // screen handles the click.
        if (search != null) search.m_93692_(false);
        if (roleBox != null) roleBox.m_93692_(false);
        return super.m_6375_(mx, my, button);
    }

    /** Releasing the mouse anywhere stops a confirmation hold. */
    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // With held reset to 0, confirmDraw shows an empty bar on the next frame and never reaches
        // the commit. A hold must therefore be one unbroken press.
        if (confirm != null && button == 0) confirm.held = 0L;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (picker != null) {
            // While the picker is up, the wheel moves only its rows. Rolling up (delta above 0)
            // moves one row back, and the bound keeps the last PICK_ROWS rows in view.
            pickScroll = clamp(pickScroll + (delta > 0 ? -1 : 1), 0, Math.max(0, picker.rows().size() - PICK_ROWS));
            return true;
        }
        // The confirmation and flag plates have nothing to scroll, but they still take the wheel
        // so the page behind them stays put.
        if (confirm != null || flagging) return true;
        double x = px(mx);
        int step = delta > 0 ? -1 : 1;
        // Which list scrolls depends on the tab and on which half of the book is under the
        // pointer. W / 2 = 208 is the spine between the two pages.
        boolean leftPage = x < W / 2.0;
        if (tab == HOUSEHOLD && leftPage) {
            // Example: 20 members with 11 visible rows bounds the offset to 0 through 9.
            scrollMembers = clamp(scrollMembers + step, 0, Math.max(0, list("household").size() - MEMBER_ROWS));
            return true;
        }
        if (tab == HOUSEHOLD && selRole == null) {
            // On the right page, the roles list scrolls only while no role editor is open. Its
            // upper bound here is the list size minus 1; household clamps it again to the rows
            // that actually fit.
            scrollRoles = clamp(scrollRoles + step, 0, Math.max(0, list("offices").size() - 1));
            return true;
        }
        if (tab == HOLDINGS && leftPage) {
            scrollSeats = clamp(scrollSeats + step, 0, Math.max(0, list("seats").size() - SEAT_ROWS));
            return true;
        }
        if (tab == COUNTING && leftPage && shopView == V_STALLS) {
            scrollStalls = clamp(scrollStalls + step, 0, Math.max(0, list("stalls").size() - STALL_ROWS));
            return true;
        }
        if (tab == COUNTING && leftPage && shopView == V_MARKET) {
            scrollMarket = clamp(scrollMarket + step, 0, Math.max(0, marketRows().size() - MARKET_ROWS));
            return true;
        }
        if (tab == FEALTY && !leftPage) {
            // stewardRows leaves out the capital, so the bound uses the towns shown, not every
            // seat.
            scrollStewards = clamp(scrollStewards + step, 0, Math.max(0, stewardRows().size() - STEWARD_ROWS));
            return true;
        }
        if (tab == ROLL && leftPage) {
            scrollRoll = clamp(scrollRoll + step, 0, Math.max(0, list("roll").size() - ROLL_ROWS));
            return true;
        }
        if (tab == CODEX && !leftPage) {
            // codexPages is at least 1, so the bound never drops below page 0.
            codexPage = clamp(codexPage + step, 0, codexPages() - 1);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * Every caller passes an upper bound of at least 0, so a short or empty list clamps to 0
     * instead of going negative.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * The one sound used for every button, link, row and seal in the book.
     */
    private void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0f));
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // A focused search field takes the keys first. Escape only unfocuses it, so the first
        // Escape press does not close the screen.
        if (search != null && search.f_93624_ && search.m_93696_()) {
            if (key == 256) { search.m_93692_(false); return true; }
            return search.m_7933_(key, scan, mods) || search.m_94204_() || super.m_7933_(key, scan, mods);
        }
        // The name strip gets the keys next: Esc cancels, Enter applies.
        if (roleBox != null && roleBox.f_93624_ && roleBox.m_93696_()) {
            // Escape closes the name strip by leaving naming mode. The next tick or frame then
            // hides the field, because its visibility depends on naming.
            if (key == 256) { naming = NAME_NONE; roleBox.m_93692_(false); return true; }
            // Both Enter keys apply the name, the same as the strip's button.
            if (key == 257 || key == 335) { nameRole(); return true; }
            return roleBox.m_7933_(key, scan, mods) || roleBox.m_94204_() || super.m_7933_(key, scan, mods);
        }
        // Escape closes the plate it belongs to, before anything behind it.
        if (picker != null && key == 256) { picker = null; return true; }
        if (confirm != null && key == 256) { confirm = null; return true; }
        if (flagging && key == 256) { flagging = false; return true; }
        // The same key that opens the Chancery also closes it, when no field has focus and no
        // plate is up.
        if (ChanceryKeys.OPEN.m_90832_(key, scan)) { m_7379_(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    // -- Drawing -----------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        // The same visibility rule as tick, applied here so that a tab change shows or hides the
        // fields within the same frame.
        if (search != null) search.f_93624_ = tab == COUNTING && shopView == V_MARKET;
        if (roleBox != null) roleBox.f_93624_ = tab == HOUSEHOLD && naming != NAME_NONE && picker == null && confirm == null;
        // The pointer is converted to book pixels once per frame, so every hit test made while
        // drawing the pages uses design coordinates.
        ui.begin(px(mouseX), py(mouseY));

        // Everything until the matching pop is drawn in design pixels, shifted to the book's
        // origin and scaled by k. The widgets, drawn by super render, and the tooltip both come
        // after the pop, in screen pixels.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);
        g.m_280168_().m_85841_(k, k, 1f);

        Ink.book(g);
        seals(g);

        // A player with no realm sees the founding page on the Court tab. Every other tab that
        // init or a seal click allowed draws as usual.
        if (!has() && tab == COURT) {
            founding(g);
        } else {
            switch (tab) {
                case COURT -> court(g);
                case HOUSEHOLD -> household(g);
                case MARCHES -> marches(g);
                case HOLDINGS -> holdings(g);
                case DIPLOMACY -> diplomacy(g);
                case WAR -> war(g);
                case CODEX -> codex(g);
                case COUNTING -> counting(g);
                case FEALTY -> fealty(g);
                case ROLL -> roll(g);
                default -> {}
            }
        }
        // The ribbon is drawn after the page, so its text sits over the book's bottom band
        // whatever the page drew there.
        ribbon(g);

        // The overlays are drawn in this order, so a later one covers an earlier one. The palette
        // is pushed forward 200 and the other plates 300.
        if (palette) paletteDraw(g);
        if (flagging) flagDraw(g);
        if (picker != null) pickerDraw(g);
        if (confirm != null) confirmDraw(g);

        g.m_280168_().m_85849_();
        // Widgets (the two edit boxes) are drawn unscaled by the screen. The tooltip comes last so
        // it sits over everything, and it gets the screen size for placement.
        super.m_88315_(g, mouseX, mouseY, partial);
        Ink.tooltip(g, f_96547_, ui.tip, mouseX, mouseY, f_96543_, f_96544_);
    }

    // -- Chrome ------------------------------------------------------------------------------

    /** The wax seals down the margin: locked, selected, hovered or resting. */
    private void seals(GuiGraphics g) {
        for (int t = 0; t < TABS.length; t++) {
            int y = sealY(t);
            final int tt = t;
            boolean locked = !open(t);
            boolean sel = t == tab;
            boolean hov = ui.over(8, y, 24, 24);
            // Picks the sheet column: 0 resting, 1 hovered, 2 selected, 3 locked; locked wins over
            // the others. The selected seal is also drawn 3 pixels further right, so it stands out
            // of the margin.
            int state = locked ? 3 : sel ? 2 : hov ? 1 : 0;
            RenderSystem.enableBlend();
            g.m_280411_(SEALS, 8 + (sel ? 3 : 0), y, 24, 24,
                    state * 48, t * 48, 48, 48, 192, 48 * TABS.length);
            if (!locked) {
                // Locked seals get no click region. Choosing a different tab remembers it in
                // lastTab and closes the palette and any name strip; clicking the tab already open
                // does nothing, not even the sound.
                ui.region(8, y, 24, 24, () -> { if (tab != tt) { lastTab = tt; tab = tt; palette = false; naming = NAME_NONE; click(); } }, null);
            }
            // Every seal has a hover tip, and locked ones add the reason.
            ui.hover(8, y, 24, 24, TABS[t] + (locked ? " — found or join a realm first" : ""));
        }
    }

    /** One icon from the strip, at {@code (x,y)}. */
    private void icon(GuiGraphics g, int which, int x, int y) {
        RenderSystem.enableBlend();
        // Reads cell which at u = which * 32 on the 832 by 32 sheet and draws it at 8 by 8. For
        // example, I_SEAL (10) is taken from u = 320.
        g.m_280411_(ICONS, x, y, 8, 8, which * 32, 0.0F, 32, 32, ICON_SHEET_W, 32);
    }

    // -- Flags ------------------------------------------------------------------------------

    /**
     * A realm's flag at {@code (x,y)}, small or on its pole; {@code false} when the realm has no
     * valid flag, so the caller can draw something else.
     */
    private boolean flag(GuiGraphics g, String realmId, int x, int y, boolean big) {
        // Flags come from the snapshot's flags compound, one byte array per realm id. The bytes
        // are drawn only when FlagArt.valid accepts them; otherwise the caller draws a swatch or
        // shield in their place.
        if (realmId == null || realmId.isEmpty()) return false;
        byte[] px = d.m_128469_("flags").m_128463_(realmId);
        if (!FlagArt.valid(px)) return false;
        // The small form is a 10 by 7 ink frame with the cloth drawn 8 by 5 inside it, offset by
        // one pixel.
        if (!big) {
            g.m_280509_(x, y, x + 10, y + 7, Ink.INK);
            FlagArt.draw(g, px, x + 1, y + 1, 8, 5);
            return true;
        }
        // The pole, its knob, and a border around the cloth.
        g.m_280509_(x - 3, y - 3, x - 1, y + 52, -11914720);
        g.m_280509_(x - 4, y - 5, x, y - 2, Ink.GOLD);
        g.m_280509_(x - 1, y - 1, x + FlagArt.W + 1, y + FlagArt.H + 1, Ink.INK);
        return FlagArt.draw(g, px, x, y, FlagArt.W, FlagArt.H);
    }

    /** A picture dropped on the window while the flag plate is open becomes the draft flag. */
    @Override
    public void m_7400_(List<Path> files) {
        // Drops are ignored unless the flag plate is open. Only the first file is read, and a
        // failed read also clears any earlier draft, which disables the send button again.
        if (!flagging || files.isEmpty()) return;
        try {
            flagDraft = FlagArt.fromFile(files.get(0));
            flagError = null;
        } catch (Exception e) {
            flagDraft = null;
            // An IllegalArgumentException with a message shows that message as it stands. Any
            // other failure, or one with no message, gets the generic PNG or JPG advice.
            flagError = e instanceof IllegalArgumentException && e.getMessage() != null
                    ? e.getMessage() : "That file is not a picture the heralds can read. Use a PNG or a JPG.";
        }
    }

    private void flagDraw(GuiGraphics g) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        // A translucent wash over the whole book dims the page behind the plate. It is drawn 300
        // forward, so it covers what render drew before it.
        g.m_280509_(0, 0, W, H, -1609298938);
        // Declared before the plate's own controls, with no action, over an area far larger than
        // the book, whatever the window size.
        ui.region(-4000, -4000, 8000, 8000, null, null);

        final int w = 240, h = 170;
        // Centres a 240 by 170 plate on the book, raised by 6. That gives x0 = (416 - 240) / 2 =
        // 88 and y0 = (232 - 170) / 2 - 6 = 25.
        int x0 = (W - w) / 2, y0 = (H - h) / 2 - 6;
        Ink.nine(g, Ink.ORN, x0, y0, w, h, 0, 16, 32, 32, 5, 512, 256);

        // 208 is W / 2, the book's horizontal centre, used by every plate.
        centredFit(g, "The Realm's Flag", 208, y0 + 8, w - 16, Ink.RUBRIC);

        // The preview: the draft if one was dropped, else the flag that flies now.
        final int py = y0 + 22, fw = 92, fh = 60;
        int fx = 208 - fw / 2;
        g.m_280509_(fx - 1, py - 1, fx + fw + 1, py + fh + 1, Ink.INK);
        // Three cases: a dropped draft, else the flag the realm flies now, else a blank field with
        // a prompt when FlagArt.draw reports it could not draw the current flag.
        if (flagDraft != null) {
            FlagArt.draw(g, flagDraft, fx, py, fw, fh);
        } else if (!FlagArt.draw(g, d.m_128469_("flags").m_128463_(s("id")), fx, py, fw, fh)) {
            g.m_280509_(fx, py, fx + fw, py + fh, -1450560);
            centred(g, "drop a picture", 208, py + fh / 2 - 4, Ink.FAINT);
        }

        // The note shows in priority order: the error in dark red, then the preview advice when a
        // draft exists, then the drop instructions, with a pending-flag remark when the snapshot
        // says one waits.
        String note = flagError != null ? "§4" + flagError
                : flagDraft != null
                ? "This is how the heralds will paint it: 46 by 30, in their sixteen colours. Staff must approve it before anyone else sees it."
                : "Drag a PNG or JPG picture from your computer and drop it on this window. Plain shapes and strong colours come out best."
                        + (d.m_128471_("flagPending") ? " §8(Your last one waits on an operator.)" : "");
        centredWrap(g, note, 208, py + fh + 6, w - 20, 4, flagError != null ? Ink.RUBRIC : Ink.INK);

        int by = y0 + h - 24;
        int bw = 80;
        ui.button(g, x0 + 10, by, bw, 16, "Put it away", null, Ink.VELLUM, true, false,
            () -> { click(); flagging = false; }, null,
                "Close this; nothing is sent.");
        // Sent only with a draft. It goes through CommandClient under the key "flag", not through
        // run, so refreshIn is set by hand afterwards to get the new flagPending state.
        ui.button(g, x0 + bw + 14, by, w - bw - 24, 16, "Send to the heralds", null, Ink.LEATHER, flagDraft != null, false, () -> {
            CompoundTag t = new CompoundTag();
            t.m_128382_("px", flagDraft);
            CommandClient.send("flag", t);
            click();
            flagging = false;
            refreshIn = 8;
        }, null, flagDraft == null ? "Drop a picture first" : "An operator looks at it before it flies.");
        g.m_280168_().m_85849_();
    }

    // -- Confirmation: hold to commit --------------------------------------------------------

    private static final class Confirm {
        /**
         * Holds the text and commands of one confirmation, which never change. Only held changes:
         * the hold button sets it to the press time, and a mouse release resets it.
         */
        final String title;
        final String body;
        final String act;
        final String[] commands;
        /** When the press began; 0 = not pressing. */
        long held;
        Confirm(String title, String body, String act, String[] commands) {
            this.title = title; this.body = body; this.act = act; this.commands = commands;
        }
    }

    /** Open the confirmation plate; the commands run once its button has been held long enough. */
    private void ask(String title, String body, String act, String... commands) {
        // Closes the palette and replaces any confirmation already open, so a second ask drops the
        // first without running it.
        palette = false;
        confirm = new Confirm(title, body, act, commands);
    }

    private void confirmDraw(GuiGraphics g) {
        // A local copy, so the actions and the commit below keep working on this confirmation even
        // after the confirm field is set to null.
        final Confirm c = confirm;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(0, 0, W, H, -1609298938);
        ui.region(-4000, -4000, 8000, 8000, null, null);

        final int w = 220;
        int x0 = (W - w) / 2;
        // The body wraps to at most 5 lines, and the plate grows 10 pixels a line. Example: 3
        // lines give h = 66 + 30 = 96, and y0 = (232 - 96) / 2 - 8 = 60.
        int lines = Math.min(f_96547_.m_92923_(Component.m_237113_(c.body), w - 20).size(), 5);
        final int h = 66 + lines * 10;
        int y0 = (H - h) / 2 - 8;
        Ink.nine(g, Ink.ORN, x0, y0, w, h, 0, 16, 32, 32, 5, 512, 256);

        centredFit(g, c.title, 208, y0 + 8, w - 16, Ink.RUBRIC);
        centredWrap(g, c.body, 208, y0 + 22, w - 20, 5, Ink.INK);

        int by = y0 + h - 24;
        int bw = 96;
        ui.button(g, x0 + 10, by, bw, 16, "Keep it", null, Ink.VELLUM, true, false, () -> { click(); confirm = null; }, null,
                "Close this; nothing is done.");
        int hx = x0 + w - 10 - bw;
        // The hold button fills as it is held.
        long now = Util.m_137550_();
        // The share of HOLD_MS elapsed since the press, capped at 1. Example: 1000 ms into a hold
        // gives done = 0.5.
        float done = c.held == 0 ? 0f : Math.min(1f, (now - c.held) / (float) HOLD_MS);
        // The hold button is drawn with an empty label and gets its state by hand: pressed while
        // held, hovered, or idle. Its text is drawn separately below.
        Ink.button(g, f_96547_, hx, by, bw, 16, "", Ink.CRIMSON, c.held != 0 ? Ink.PRESSED : ui.over(hx, by, bw, 16) ? Ink.HOVER : Ink.IDLE, null);
        // The fill grows across the button's 90-pixel inside: (96 - 6) * 0.5 = 45 pixels at the
        // halfway mark.
        if (done > 0) g.m_280509_(hx + 3, by + 3, hx + 3 + Math.round((bw - 6) * done), by + 13, -1863792774);
        centredFit(g, c.held != 0 ? "Hold…" : "Hold: " + c.act, hx + bw / 2, by + 4 + (c.held != 0 ? 1 : 0),
                bw - 8, Ink.CREAM);
        // Pressing the button only starts the clock. Nothing is committed by the click itself,
        // only by this draw method once the time has run.
        ui.region(hx, by, bw, 16, () -> c.held = Util.m_137550_(), null);
        ui.hover(hx, by, bw, 16, "Press and hold for two seconds. Let go early and nothing happens.");
        g.m_280168_().m_85849_();

        // The commit is checked while drawing, so it fires on the first frame after two seconds.
        // confirm is cleared first so the plate closes; the commands then run in order, and each
        // run restarts the refresh countdown.
        if (done >= 1f) {
            confirm = null;
            for (String cmd : c.commands) run(cmd);
            click();
        }
    }

    // -- Picker: choose one row from a list --------------------------------------------------

    private void pick(String title, List<String[]> rows, Consumer<String> then) {
        // Closes the palette and starts the new list at its top. A picker already open is replaced
        // without calling its callback.
        palette = false;
        pickScroll = 0;
        picker = new Picker(title, rows, then);
    }

    /** Every realm: {@code [name, id, colour]}, by name. */
    private List<String[]> realmRows() {
        // Rows carry the realm's colour as a third column, so pickerDraw puts a swatch beside each
        // name. The sort is by name, ignoring case.
        List<String[]> out = new ArrayList<>();
        for (CompoundTag t : tags(list("realmsAll"))) out.add(new String[] {t.m_128461_("n"), t.m_128461_("id"), t.m_128461_("c")});
        out.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
        return out;
    }

    /** Names from a snapshot list: {@code [label, value]}. */
    private List<String[]> nameRows(String key) {
        List<String[]> out = new ArrayList<>();
        // Label and value are both the name, so the command built from the chosen row gets the
        // name itself.
        for (CompoundTag t : tags(list(key))) out.add(new String[] {t.m_128461_("n"), t.m_128461_("n")});
        return out;
    }

    /** A realm's name by id, from any list in the snapshot that carries it; else the id itself. */
    private String realmName(String id) {
        // Searches the full realm list first, then either side of each war, which carries names
        // under a and d. An id found nowhere comes back as itself, so the confirmation text still
        // reads.
        for (CompoundTag t : tags(list("realmsAll"))) if (t.m_128461_("id").equals(id)) return t.m_128461_("n");
        for (CompoundTag w : tags(list("wars"))) {
            if (w.m_128461_("aid").equals(id)) return w.m_128461_("a");
            if (w.m_128461_("did").equals(id)) return w.m_128461_("d");
        }
        return id;
    }

    /** Declare war on a chosen realm: pick the goal, then confirm. */
    private void declareGoal(String id) {
        String n = realmName(id);
        // The second column of each goal row is the word placed into the command, e.g. "realm war
        // declare <id> humiliate". The confirmation body quotes the same word.
        List<String[]> goals = List.of(
                new String[] {"Subjugate: they swear to you", "subjugate"},
                new String[] {"Humiliate: a beating, no oath", "humiliate"},
                new String[] {"Conquest: annex a rebel vassal", "conquest"});
        // Two plates in sequence: the goal picker closes on a choice, and its callback then opens
        // the hold-to-confirm plate. The war is declared only after the hold.
        pick("War on " + n + " -- for what?", goals, goal -> ask("Declare war on " + n + "?",
                "A war of " + goal + ". It musters first, then the campaign begins; it ends in parley, capitulation, or the score.",
                "Declare", "realm war declare " + id + " " + goal));
    }

    /** Realm members, by name: {@code [label, value]}. */
    private List<String[]> memberRows() {
        // Same shape as nameRows over household, used to pick a steward by name.
        List<String[]> out = new ArrayList<>();
        for (CompoundTag t : tags(list("household"))) out.add(new String[] {t.m_128461_("n"), t.m_128461_("n")});
        return out;
    }

    private void pickerDraw(GuiGraphics g) {
        // A local copy, so each row's action still reaches the right callback after picker is set
        // to null.
        final Picker pk = picker;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(0, 0, W, H, -1609298938);
        ui.region(-4000, -4000, 8000, 8000, null, null);

        // Sized for at least one row, so the "no one to choose" line has room. Example: 5 rows
        // give h = 52 + 55 = 107, and y0 = (232 - 107) / 2 - 4 = 58.
        int rows = Math.min(PICK_ROWS, Math.max(1, pk.rows().size()));
        final int w = 240, h = 52 + rows * 11;
        int x0 = (W - w) / 2, y0 = (H - h) / 2 - 4;
        Ink.nine(g, Ink.ORN, x0, y0, w, h, 0, 16, 32, 32, 5, 512, 256);

        centredFit(g, pk.title(), 208, y0 + 8, w - 16, Ink.RUBRIC);

        int y = y0 + 22;
        int lx = x0 + 12;
        int rx = x0 + w - 14;
        // Clamped again while drawing, so the offset stays in range even if it was never scrolled.
        pickScroll = clamp(pickScroll, 0, Math.max(0, pk.rows().size() - PICK_ROWS));
        if (pk.rows().isEmpty()) g.m_280056_(f_96547_, "There is no one to choose.", lx, y, Ink.MUTED, false);
        for (int j = pickScroll; j < pk.rows().size() && j < pickScroll + PICK_ROWS; j++, y += 11) {
            String[] r = pk.rows().get(j);
            boolean hov = ui.over(lx - 3, y - 1, rx - lx + 3, 11);
            Ink.wash(g, lx - 3, y - 1, rx, y + 11 - 1, false, hov);
            int tx = lx;
            // Only rows with a non-empty third column (the realm rows) get a colour square. Their
            // text is pushed right by 11 pixels to clear it.
            if (r.length > 2 && !r[2].isEmpty()) {
                swatch(g, lx, y, r[2]); // the realm's colour, beside its name
                tx = lx + 11;
            }
            ui.text(g, r[0], tx, y, rx - tx - 2, Ink.INK);
            final String value = r[1];
            // The picker is cleared before its callback runs. A callback that opens a confirmation
            // or another picker therefore keeps it instead of having it wiped.
            ui.region(lx - 3, y - 1, rx - lx + 3, 11, () -> { click(); picker = null; pk.pick().accept(value); }, null);
        }
        if (pk.rows().size() > PICK_ROWS) scrollHint(g, rx + 3, y0 + 22, pickScroll, pk.rows().size(), PICK_ROWS);

        int by = y0 + h - 24;
        // The cancel button spans 168 to 248, centred on 208 like the plate.
        ui.button(g, 168, by, 80, 16, "Never mind", null, Ink.VELLUM, true, false, () -> { click(); picker = null; }, null,
                "Close this; nothing is done.");
        g.m_280168_().m_85849_();
    }

    // -- Shared widgets -----------------------------------------------------------------------

    /** A button with its tip written beside the enablement it explains. */
    private void button(GuiGraphics g, int x, int y, int w, String label, boolean danger, boolean enabled, Runnable action, String tip) {
        // All page buttons go through here: 16 pixels tall, crimson when marked as danger, leather
        // otherwise. The click sound plays before the action.
        ui.button(g, x, y, w, 16, label, null, danger ? Ink.CRIMSON : Ink.LEATHER, enabled, false,
            () -> { click(); action.run(); }, null, tip);
    }

    private void centred(GuiGraphics g, String s, int cx, int y, int color) { Ink.centred(g, f_96547_, s, cx, y, color); }

    /** Centred and clipped to {@code maxWidth}; a clipped line shows in full on hover. */
    private void centredFit(GuiGraphics g, String s, int cx, int y, int maxWidth, int color) {
        // The clipped text is centred by its own width. A hover with the full string is added only
        // when clipping actually cut something.
        String f = Ink.fit(f_96547_, s, maxWidth);
        int fw = f_96547_.m_92895_(f);
        g.m_280056_(f_96547_, f, cx - fw / 2, y, color, false);
        if (!f.equals(s)) ui.hover(cx - fw / 2, y - 1, fw, 10, s);
    }

    /** Wrap, centre, and return the y after the last line drawn. */
    private int centredWrap(GuiGraphics g, String s, int cx, int y, int maxWidth, int maxLines, int color) {
        // Each wrapped line is centred on its own width. Lines past maxLines are dropped without a
        // hover. Example: two lines drawn from y 105 return 125.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(s), maxWidth);
        for (int n = 0; n < lines.size() && n < maxLines; n++, y += 10) {
            FormattedCharSequence l = lines.get(n);
            g.m_280649_(f_96547_, l, cx - f_96547_.m_92724_(l) / 2, y, color, false);
        }
        return y;
    }

    /** The realm's shield: the tinted field, the untinted rim over it, and a large initial. */
    private void shield(GuiGraphics g, String hex, int x, int y, String initial) {
        // Two passes over the same sheet. First the left half (u 0) is drawn tinted by the realm
        // colour through the shader colour. Then, after resetting the shader colour to white, the
        // right half (u 96) is drawn untinted, so the rim and everything after keep their true
        // colours.
        int rgb = rgb(hex);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, 1f);
        g.m_280411_(SHIELD, x, y, 48, 56, 0.0F, 0.0F, 96, 112, 192, 112);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        g.m_280411_(SHIELD, x, y, 48, 56, 96.0F, 0.0F, 96, 112, 192, 112);
        // The initial is drawn at double size, centred on the shield at x + 24, and pushed forward
        // 10 so it sits over both shield passes.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 24, y + 17, 10);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280056_(f_96547_, initial, -f_96547_.m_92895_(initial) / 2, 0, Ink.CREAM, true);
        g.m_280168_().m_85849_();
    }

    /** A small bordered colour square. */
    private void swatch(GuiGraphics g, int x, int y, String hex) {
        // A 7 by 7 ink square with the colour filled 5 by 5 inside. The alpha is forced opaque,
        // because rgb returns only the low 24 bits.
        g.m_280509_(x, y, x + 7, y + 7, Ink.INK);
        g.m_280509_(x + 1, y + 1, x + 6, y + 6, 0xFF000000 | rgb(hex));
    }

    /** The land meter's colour by how full the realm's claim limit is. */
    private static int landColour(float f) {
        // Three bands. Example: 45 of 60 chunks gives 0.75, which takes the middle colour; from
        // 0.95 up the first colour shows.
        return f >= 0.95f ? -6081237 : f >= 0.75f ? -4618961 : -10585542;
    }

    /** One fact line: icon, optional label, value. */
    private void fact(GuiGraphics g, int ic, int x, int y, String label, String value) {
        icon(g, ic, x, y);
        // A label is greyed with the section code and reset before the value. The text width runs
        // to the right page's edge at 398, whatever x is.
        String s = label.isEmpty() ? value : "§8" + label + ":§r " + value;
        ui.text(g, s, x + 11, y, 398 - x - 11, Ink.INK);
    }

    private void scrollHint(GuiGraphics g, int x, int y0, int scroll, int count, int visible) {
        // The bar covers visible rows of 11 pixels each, the row height shared by the lists that
        // use it.
        Ink.scroll(g, x, y0, visible * 11, scroll, count, visible);
    }

    // -- Court --------------------------------------------------------------------------------

    private void court(GuiGraphics g) {
        Ink.heading(g, f_96547_, "The Court", Ink.L0, Ink.L1, Ink.HEAD);

        String realm = s("realm");
        // No valid flag means a shield in the realm's colour, showing the first letter of the name
        // in upper case, or "?" when the name is empty.
        if (!flag(g, s("id"), 111, 37, true)) {
            shield(g, s("color"), 109, 33, realm.isEmpty() ? "?" : realm.substring(0, 1).toUpperCase());
        }
        centredFit(g, "§l" + realm, 133, 94, 162, Ink.INK);
        int fd = i("foundedDays");
        // Example: foundedDays 1 reads "a day old", while 0 or below reads "newly founded". The 4
        // added to the returned y spaces the crown's name below.
        int y = centredWrap(g, "A " + s("tier") + (fd > 0 ? " · " + days(fd) + " old" : " · newly founded"),
                133, 105, 162, 2, Ink.MUTED) + 4;
        // The ruler's title and name are joined and trimmed, so a missing part leaves no stray
        // space; the epithet is added only when present.
        String crown = (s("ruler") + " " + s("monarch")).trim()
                + (s("epithet").isEmpty() ? "" : " " + s("epithet"));
        y = centredWrap(g, crown, 133, y, 162, 2, Ink.INK);
        if (!s("coMonarch").isEmpty()) {
            y = centredWrap(g, "& " + (s("coRuler") + " " + s("coMonarch")).trim()
                    + (s("coEpithet").isEmpty() ? "" : " " + s("coEpithet")), 133, y, 162, 2, Ink.INK);
        }
        // With a flag, a second link sews it onto what the player holds.
        if (FlagArt.valid(d.m_128469_("flags").m_128463_(s("id")))) {
            int gap = 10;
            int w1 = f_96547_.m_92895_("title style"), w2 = f_96547_.m_92895_("sew the flag");
            int lx = 133 - (w1 + gap + w2) / 2;
            ui.link(g, lx, y + 2, "title style", () -> chat("/realm style "), null,
                    "Choose the culture and form of your title");
            ui.link(g, lx + w1 + gap, y + 2, "sew the flag", () -> run("realm flag fly"), null,
                    "Sew the realm's flag onto the standard, banner or flag in your hand (Betsy Ross)");
        } else {
            ui.link(g, 133 - f_96547_.m_92895_("title style") / 2, y + 2, "title style", () -> chat("/realm style "), null,
                    "Choose the culture and form of your title");
        }

        if (!s("capital").isEmpty()) {
            // The capital block sits at y 177, or 18 below the links when the crown text runs
            // longer. The divider goes 6 pixels above it.
            int cy = Math.max(y + 18, 177);
            Ink.divider(g, 82, 184, cy - 6);
            centred(g, "Capital", 133, cy, Ink.MUTED);
            String ct = s("capitalTier");
            centredFit(g, s("capital") + (ct.isEmpty() || "none".equals(ct) ? "" : ", a " + ct),
                    133, cy + 10, 162, Ink.INK);
        }

        Ink.heading(g, f_96547_, "State of the Realm", Ink.R0, Ink.R1, Ink.HEAD);
        int x = 236, yy = 33, dy = 12;
        int online = i("online");
        fact(g, I_PEOPLE, x, yy, "Members", i("members")
                + (online > 0 ? "  §8(" + online + " online)" : ""));
        // Each fact is 12 pixels below the previous, through the yy += dy in its arguments. The
        // order of these calls is therefore the order on the page.
        fact(g, I_TOWER, x, yy += dy, "Towns", String.valueOf(i("towns")));
        int claimed = i("claimed"), limit = i("limit");
        fact(g, I_FLAG, x, yy += dy, "Land", claimed + " / " + limit + " chunks");
        // A limit of 0 or below draws an empty meter instead of dividing by zero. The meter goes 9
        // below the Land line, and yy steps 5 further to clear it.
        float f = limit <= 0 ? 0f : (float) claimed / limit;
        Ink.meter(g, x + 11, yy + 9, 398 - x - 11, f, landColour(f));
        yy += 5;
        String liege = liegeName();
        // A realm with a liege shows that liege; a sovereign realm shows its vassal count instead.
        fact(g, I_CHAIN, x, yy += dy, liege.isEmpty() ? "Vassals" : "Liege",
                liege.isEmpty() ? String.valueOf(i("vassals")) : liege);
        fact(g, I_LAUREL, x, yy += dy, "Wars won", String.valueOf(i("warWins")));
        fact(g, I_SCROLL, x, yy += dy, "Oaths", i("oathsKept") + " kept · " + i("oathsBroken") + " broken");
        ListTag wars = list("wars");
        // The first war names its foe, and the rest are counted. Example: three wars read "At war
        // with <foe> +2".
        String war = wars.isEmpty() ? "At peace"
                : "At war with " + foe(wars.m_128728_(0))
                        + (wars.size() > 1 ? " +" + (wars.size() - 1) : "");
        fact(g, I_SWORDS, x, yy += dy, "", war);
        boolean lock = d.m_128471_("lockdown"), hid = d.m_128471_("hidden");
        if (lock || hid) {
            fact(g, lock ? I_LOCK : I_EYE, x, yy += dy, "",
                    (lock ? "Sealed" : "") + (lock && hid ? " · " : "") + (hid ? "Hidden from the map" : ""));
        }

        // The crown's actions.
        boolean can = d.m_128471_("crown");
        // Non-null only for someone other than the crown, so each tip below shows the reason for
        // the greyed button instead of its usual text.
        String crownOnly = can ? null : "Only the crown may do this";
        final int BW = 79, x2 = 236 + BW + 4;
        button(g, 236, 144, BW, "Rename", false, can,
                () -> chat("/realm rename "), tip(crownOnly, "Give the realm a new name"));
        button(g, x2, 144, BW, "Banner", false, can,
                () -> palette = !palette, tip(crownOnly, "Choose the realm's colour"));
        // Toggles from the current state: a sealed realm gets "Unseal" and the off command, and an
        // unsealed one gets the reverse.
        button(g, 236, 162, BW, lock ? "Unseal" : "Seal", false, can,
                () -> run("realm seal " + (lock ? "off" : "on")),
                tip(crownOnly, lock ? "Let members build again"
                        : "Seal: only the crown, stewards and members whose role grants claim may build"));
        boolean pend = d.m_128471_("flagPending");
        button(g, x2, 162, BW, pend ? "Flag (sent)" : "Flag…", false, can,
                () -> { flagging = true; flagDraft = null; flagError = null; },
                tip(crownOnly, pend ? "Your flag waits on staff approval. You may send another."
                        : "Raise a flag for the realm: drop a picture on the book"));

        // One hold sends both commands, "realm dissolve" and then "realm dissolve confirm", in
        // that order.
        button(g, 318, BTN_Y, 80, "Dissolve", true, can, () ->
                ask("Dissolve " + s("realm") + "?",
                    "The realm ends for good: its land, towns, roles and members are all released, and nothing brings it back.",
                    "Dissolve", "realm dissolve", "realm dissolve confirm"),
                tip(crownOnly, "End the realm. You will hold a button down to confirm."));
    }

    /** The liege's name, or empty when the realm is sovereign. */
    private String liegeName() {
        // Returns the first liege relation's name. An empty result is what court and the other
        // pages test to mean sovereign.
        for (CompoundTag t : kind("liege")) return t.m_128461_("n");
        return "";
    }

    /** The other side of a war, from our side. */
    private static String foe(CompoundTag w) {
        // attacker says whether this realm started the war, so the foe is the defender (d) when
        // true and the attacker (a) when false.
        return w.m_128471_("attacker") ? w.m_128461_("d") : w.m_128461_("a");
    }

    // -- Members & Roles ----------------------------------------------------------------------

    private void household(GuiGraphics g) {
        Ink.heading(g, f_96547_, "Members", Ink.L0, Ink.L1, Ink.HEAD);
        ListTag hh = list("household");
        int online = 0;
        // Counts online members for the header line; it does not affect which rows are shown.
        for (int j = 0; j < hh.size(); j++) if (hh.m_128728_(j).m_128471_("on")) online++;
        g.m_280056_(f_96547_, hh.size() + " members · " + online + " online", 52, 33, Ink.MUTED, false);

        scrollMembers = clamp(scrollMembers, 0, Math.max(0, hh.size() - MEMBER_ROWS));
        int y = 45;
        for (int j = scrollMembers; j < hh.size() && j < scrollMembers + MEMBER_ROWS; j++, y += 11) {
            final int i = j;
            CompoundTag t = hh.m_128728_(j);
            boolean sel = j == selMember;
            boolean hov = ui.over(49, y - 1, 165, 11);
            Ink.wash(g, 49, y - 1, 214, y + 11 - 1, sel, hov);
            // Online pip.
            g.m_280509_(52, y + 2, 56, y + 6, t.m_128471_("on") ? -11568586 : -5727612);
            boolean crown = t.m_128471_("crown");
            if (crown) icon(g, I_CROWN, 58, y);
            // The name, clipped so it does not run under the office on the right.
            int nx = 52 + (crown ? 16 : 8);
            String office = t.m_128461_("title");
            if (office.isEmpty()) office = t.m_128461_("offices");
            int ow = office.isEmpty() ? 0 : Math.min(60, f_96547_.m_92895_(office));
            ui.text(g, t.m_128461_("n"), nx, y, 214 - nx - ow - 8, Ink.INK);
            if (!office.isEmpty()) ui.textRight(g, office, 210, y, 60, Ink.MUTED);
            // Clicking the selected row deselects it. Clicking another row selects that one.
            ui.region(49, y - 1, 165, 11, () -> { selMember = i == selMember ? -1 : i; click(); }, null);
        }
        if (hh.size() > MEMBER_ROWS) scrollHint(g, 217, 45, scrollMembers, hh.size(), MEMBER_ROWS);

        String sel = selMember >= 0 && selMember < hh.size() ? hh.m_128728_(selMember).m_128461_("n") : null;
        // The crown's own row can be selected but not banished; the Banish button stays disabled
        // for it.
        boolean selCrown = sel != null && hh.m_128728_(selMember).m_128471_("crown");
        button(g, 52, BTN_Y, 79, "Summon…", false, may(P_INVITE),
                () -> pick("Summon to court", nameRows("strangers"), n -> run("realm court summon " + n)),
                may(P_INVITE) ? "Invite a player to swear to the realm" : "You may not summon");
        button(g, 135, BTN_Y, 79, "Banish", true, sel != null && !selCrown && may(P_KICK),
                () -> ask("Banish " + sel + "?",
                    sel + " is cast out of the realm and loses every role and post.",
                    "Banish", "realm court banish " + sel),
                sel == null ? "Choose a member first" : "Cast " + sel + " out");

        // Right page: the open role's editor, or petitions, the selected member and the roles.
        if (pendingRole != null && role(pendingRole) != null) { selRole = pendingRole; pendingRole = null; }
        CompoundTag open = role(selRole);
        if (open != null) {
            Ink.heading(g, f_96547_, "The Role", Ink.R0, Ink.R1, Ink.HEAD);
            roleEditor(g, open, sel);
        } else {
            // While a refresh is due, a selRole that no listed role matches is kept. A role just
            // acted on therefore survives until its snapshot arrives; once no refresh is pending,
            // an unmatched selRole is dropped.
            if (refreshIn <= 0) selRole = null;
            Ink.heading(g, f_96547_, selMember >= 0 ? "The Member" : "Roles", Ink.R0, Ink.R1, Ink.HEAD);
            ListTag pet = list("petitions");
            int yr = 33;
            if (!pet.isEmpty()) {
                Ink.section(g, f_96547_, "Petitions to join", 236, yr); yr += 12;
                // At most three petitions show. The accept and decline links are placed right to
                // left first, and the name gets the width left of them.
                for (int j = 0; j < pet.size() && j < 3; j++, yr += 11) {
                    String who = pet.m_128728_(j).m_128461_("n");
                    icon(g, I_LETTER, 236, yr);
                    int lx = 398;
                    if (may(P_INVITE)) {
                        lx = ui.linkRight(g, 398, yr, "decline", () -> run("realm court decline " + who), null, "Refuse " + who);
                        lx = ui.linkRight(g, lx - 6, yr, "accept", () -> run("realm court accept " + who), null, "Take " + who + " in");
                    }
                    ui.text(g, who, 247, yr, lx - 236 - 17, Ink.INK);
                }
                yr += 6;
            }
            if (selMember >= 0 && selMember < hh.size()) {
                CompoundTag t = hh.m_128728_(selMember);
                String who = (t.m_128461_("title") + " " + t.m_128461_("n")).trim()
                        + (t.m_128461_("epithet").isEmpty() ? "" : " " + t.m_128461_("epithet"));
                ui.text(g, "§l" + who, 236, yr, 162, Ink.INK);
                // Offline members show hours since last seen, through hours.
                String seen = t.m_128471_("on") ? "§2online now" : "seen " + hours(t.m_128451_("seenH")) + " ago";
                ui.text(g, seen, 236, yr + 11, 162, Ink.MUTED);
                String offices = t.m_128461_("offices");
                ui.text(g, offices.isEmpty() ? "holds no role" : offices, 236, yr + 21, 162, Ink.MUTED);
                yr += 34;
            }
            Ink.section(g, f_96547_, "Roles", 236, yr); yr += 12;
            ListTag offices = list("offices");
            if (offices.isEmpty()) g.m_280056_(f_96547_, "No roles yet.", 236, yr, Ink.MUTED, false);
            // Match held offices by ", " bounds, so one role's name inside another's does not count.
            String held = sel == null ? "" : ", " + hh.m_128728_(selMember).m_128461_("offices") + ", ";
            // The rows that fit between the list's top and y 174, at least one. Example: a list
            // starting at y 45 fits (174 - 45) / 11 = 11 rows.
            int roleTop = yr, roleRows = Math.max(1, (174 - roleTop) / 11);
            scrollRoles = clamp(scrollRoles, 0, Math.max(0, offices.size() - roleRows));
            if (offices.size() > roleRows) scrollHint(g, 401, roleTop, scrollRoles, offices.size(), roleRows);
            for (int j = scrollRoles; j < offices.size() && j < scrollRoles + roleRows; j++, yr += 11) {
                CompoundTag o = offices.m_128728_(j);
                String office = o.m_128461_("n");
                // A role without an id is addressed by its name, both in commands and in selRole.
                String id = o.m_128461_("id").isEmpty() ? office : o.m_128461_("id");
                boolean every = o.m_128471_("every");
                // With a member selected, each role offers to appoint or dismiss them.
                int lx = 398;
                // Rows offer appoint or dismiss only when a member is selected, the viewer may
                // manage roles, and the role is not the one everyone holds.
                if (sel != null && may(P_ROLES) && !every) {
                    // Example: a member whose offices read "Grand Marshal" gives ", Grand Marshal,
                    // ", which does not contain ", Marshal, ". Looking at the Marshal role, they
                    // are offered "appoint", not "dismiss".
                    boolean holds = held.contains(", " + office + ", ");
                    String verb = holds ? "dismiss" : "appoint";
                    lx = ui.linkRight(g, 398, yr, verb, () -> run("realm role " + verb + " " + id + " " + sel), null,
                            (holds ? "Dismiss " + sel + " from " : "Appoint " + sel + " as ") + office);
                }
                boolean hov = ui.over(233, yr - 1, lx - 236 - 3, 11);
                Ink.wash(g, 233, yr - 1, lx - 4, yr + 11 - 1, false, hov);
                icon(g, I_SEAL, 236, yr);
                ui.text(g, (every ? "Everyone" : office) + " §8(" + o.m_128451_("holders") + ")",
                        247, yr, lx - 236 - 17, Ink.INK);
                // Opening a role also closes any open name strip, so the strip cannot be applied
                // to the wrong role.
                ui.region(233, yr - 1, lx - 236 - 3, 11, () -> { selRole = id; naming = NAME_NONE; click(); }, null);
                ui.hover(236, yr, lx - 236 - 6, 11,
                        (o.m_128461_("powers").isEmpty() ? "No powers granted"
                                : "Powers: " + o.m_128461_("powers").replace('_', ' ').replace(",", ", "))
                        + (may(P_ROLES) ? ". Click to edit." : ". Click to see it."));
            }
            // While a new role is being named, the strip takes the place of the New role button.
            if (naming == NAME_NEW) nameStrip(g, "Create", "Name the new role, then press Create (or Enter). Esc to cancel.");
            else button(g, 277, BTN_Y, 80, "New role…", false, may(P_ROLES),
                    () -> startNaming(NAME_NEW, ""),
                    may(P_ROLES) ? "Make a new role, then tick its powers" : "You may not create roles");
        }
    }

    /** A role in {@code offices}, by id (or name when it has no id), ignoring case. */
    private CompoundTag role(String id) {
        // Returns null for a null id or when no office matches. The comparison ignores case, which
        // nameRole relies on to find name clashes.
        if (id == null) return null;
        for (CompoundTag o : tags(list("offices")))
            if (id.equalsIgnoreCase(o.m_128461_("id").isEmpty() ? o.m_128461_("n") : o.m_128461_("id"))) return o;
        return null;
    }

    /** Short labels for power keys. */
    private static final String[][] POWER_SHORT = {
        {"claim","Claim land"}, {"towns","Towns"}, {"invite","Summon"}, {"kick","Banish"},
        {"declare_war","Make war"}, {"diplomacy","Diplomacy"}, {"appoint_governor","Stewards"},
        {"manage_shops","Shops"}, {"manage_roles","Roles"}, {"proclaim","Decrees"}};
    private static final int PAIR = 21;
    private static String powerShort(String k) {
        // Keys missing from the table fall back to the key with underscores turned into spaces,
        // e.g. "some_power" becomes "some power".
        for (String[] p : POWER_SHORT) if (p[0].equals(k)) return p[1];
        return k.replace('_', ' ');
    }

    /**
     * An open role: its powers as ticks, who holds it, and rename/delete. Controls the viewer
     * may not use are greyed.
     */
    private void roleEditor(GuiGraphics g, CompoundTag o, String sel) {
        String name = o.m_128461_("n");
        String id = o.m_128461_("id").isEmpty() ? name : o.m_128461_("id");
        boolean every = o.m_128471_("every"); // the role every member holds
        boolean edit = may(P_ROLES);
        int y = 33;
        // The back link is placed first, and its left edge limits how wide the role's title may
        // run.
        int bx = ui.linkRight(g, 398, y, "‹ all roles", () -> { selRole = null; naming = NAME_NONE; click(); }, null, "Back to the list of roles");
        ui.text(g, "§l" + (every ? "Everyone" : name), 236, y, bx - 236 - 6, Ink.INK);
        ui.text(g, every ? "every member holds it, always"
                : o.m_128451_("holders") + (o.m_128451_("holders") == 1 ? " holder" : " holders"),
                236, y + 10, 162, Ink.MUTED);
        y += 24;
        Ink.section(g, f_96547_, "Powers", 236, y); y += 12;
        // Wrapped in ", " on both sides, so the check below matches a whole power key and never
        // part of a longer one.
        String powers = ", " + o.m_128461_("powers") + ", ";
        List<CompoundTag> keys = tags(list("powerKeys"));
        // Two columns of ticks.
        final int colW = 81;
        for (int j = 0; j < keys.size(); j++) {
            CompoundTag pk = keys.get(j);
            String k = pk.m_128461_("k");
            boolean on = powers.contains(", " + k + ", "); // exact power, not a substring
            // Even entries go in the left column at 236, odd entries in the right at 317. Example:
            // the fourth key (j = 3) sits at x 317, one row down.
            int x = 236 + (j % 2) * colW, yy = y + (j / 2) * 11;
            boolean hov = edit && ui.over(x, yy - 1, colW - 4, 11);
            Ink.check(g, x, yy, on, hov);
            ui.text(g, powerShort(k), x + 11, yy, colW - 16, on ? Ink.INK : Ink.MUTED);
            // Built from the current state, so a click on a ticked box revokes and a click on an
            // empty one grants.
            final String cmd = "realm role " + (on ? "revoke " : "grant ") + id + " " + k;
            // Granting a power other than claim to everyone asks first.
            if (edit) ui.region(x, yy - 1, colW - 4, 11, () -> {
                click();
                // Granting any power except claim to the everyone role waits for a held
                // confirmation. Revoking, and every other role's grants, run at once.
                if (every && !on && !"claim".equals(k)) ask("Give every member " + powerShort(k) + "?",
                        "Everyone in the realm, and everyone who joins it, will be able to "
                                + pk.m_128461_("l") + ".", "Grant", cmd);
                else run(cmd);
            }, null);
            ui.hover(x, yy - 1, colW - 4, 11, "Lets its holders " + pk.m_128461_("l")
                    + (edit ? (on ? ". Click to take it away." : ". Click to grant it.") : ". You may not change roles."));
        }
        // The y moves past the tick rows, rounded up. Example: 5 keys take 3 rows, so 33 pixels
        // plus 6 of space.
        y += ((keys.size() + 1) / 2) * 11 + 6;

        // The role everyone holds keeps no list of holders.
        if (!every) {
        Ink.section(g, f_96547_, "Held by", 236, y); y += 12;
        // The 8 is the NBT string tag type, so who reads as a list of names.
        ListTag who = o.m_128437_("who", 8);
        // When a member is selected, one row is kept free at the bottom for the appoint link.
        int maxY = 174 - (sel != null ? 11 : 0);
        int shown = 0;
        // Stops when the next row would pass maxY. shown counts the rows drawn, for the "more"
        // line after the loop.
        for (int j = 0; j < who.size() && y + 11 <= maxY; j++, shown++, y += 11) {
            String w = who.m_128778_(j);
            int lx = edit ? ui.linkRight(g, 398, y, "dismiss", () -> run("realm role dismiss " + id + " " + w), null, "Take " + name + " from " + w) - 6 : 398;
            icon(g, I_PEOPLE, 236, y);
            ui.text(g, w, 247, y, lx - 236 - 11, Ink.INK);
        }
        if (who.isEmpty()) { g.m_280056_(f_96547_, "nobody yet", 247, y, Ink.MUTED, false); y += 11; }
        else if (shown < o.m_128451_("holders")) { ui.text(g, "§8…and " + (o.m_128451_("holders") - shown) + " more", 247, y, 151, Ink.MUTED); y += 11; }

        // Appoint the selected member, if they do not hold it yet.
        boolean holds = false;
        // Exact name match; a null sel never matches, so holds stays false.
        for (int j = 0; j < who.size(); j++) if (who.m_128778_(j).equals(sel)) holds = true;
        if (edit && sel != null && !holds)
            ui.link(g, 247, y, "appoint " + sel, () -> run("realm role appoint " + id + " " + sel), null, "Give " + sel + " this role");
        else if (edit && sel == null && y + 11 <= 176)
            ui.text(g, "§8pick a member to appoint", 247, y, 151, Ink.MUTED);
        }

        // The rename strip takes the place of both buttons; returning here leaves them undrawn.
        if (naming == NAME_RENAME) {
            nameStrip(g, "Rename", "Type the role's new name, then press Rename (or Enter). Esc to cancel.");
            return;
        }
        final int BW = 79, x2 = 236 + BW + 4;
        // One reason feeds both buttons' tips. The everyone role's explanation outranks the
        // missing-permission one.
        String why = every ? "The commons is everyone's role: tick its powers, but it keeps its name"
                : edit ? null : "You may not change roles";
        button(g, 236, BTN_Y, BW, "Rename…", false, edit && !every,
            () -> startNaming(NAME_RENAME, name), why != null ? why : "Give " + name + " a new name");
        button(g, x2, BTN_Y, BW, "Delete", true, edit && !every,
            () -> ask("Delete " + name + "?",
                    "The role ends: everyone who holds it loses it and its powers.",
                    "Delete", "realm role dissolve " + id),
            why != null ? why
                    : "Delete this role. You will hold a button down to confirm.");
    }

    // -- The name strip: naming a new role or renaming one ------------------------------------

    private static final int NAME_NONE = 0, NAME_NEW = 1, NAME_RENAME = 2;
    private int naming = NAME_NONE;

    /** Open the strip in the given mode, prefilled and focused. */
    private void startNaming(int mode, String start) {
        // Opening the strip clears the old error and prefills the field: empty for a new role, the
        // current name for a rename.
        naming = mode;
        nameError = null;
        if (roleBox != null) {
            roleBox.m_94144_(start);
            roleBox.f_93624_ = true;
            // The field becomes the screen's focused child and is focused itself, so typing goes
            // into it at once.
            m_7522_(roleBox);
            roleBox.m_93692_(true);
        }
    }

    /** The strip's frame, placeholder, error line and apply button; the field itself is {@link #roleBox}. */
    private void nameStrip(GuiGraphics g, String act, String tip) {
        // The strip frame spans 236 to 336 by 182 to 194. roleBox was placed in init at book
        // position 239, 184 and scaled by k, so it lands inside this frame.
        g.m_280509_(236, 182, 336, 194, -10864094);
        g.m_280509_(237, 183, 335, 193, -12901354);
        // The placeholder shows only while the field is empty and unfocused.
        if (roleBox != null && roleBox.m_94155_().isEmpty() && !roleBox.m_93696_())
            g.m_280056_(f_96547_, "a name, one word", 239, 184, -6517904, false);
        ui.hover(236, 182, 100, 12, nameError != null ? nameError : tip);
        if (nameError != null) ui.text(g, "§4" + nameError, 236, 170, 162, Ink.RUBRIC);
        // Apply is enabled only when the field holds more than spaces.
        button(g, 340, BTN_Y, 58, act, false, roleBox != null && !roleBox.m_94155_().isBlank(),
                this::nameRole, tip);
    }

    /**
     * Apply the typed name: create or rename the role, and open it once the next snapshot knows
     * the new name. Spaces become underscores.
     */
    private void nameRole() {
        if (roleBox == null) return;
        // Spaces become underscores, e.g. " my role " becomes "my_role".
        String n = roleBox.m_94155_().trim().replace(' ', '_');
        if (n.isEmpty()) return;
        CompoundTag clash = role(n);
        // A clash blocks the name unless this is a rename of the open role to a variant of its own
        // name that differs only in case, such as "marshal" to "Marshal".
        if (clash != null && (naming != NAME_RENAME || !n.equalsIgnoreCase(selRole))) {
            nameError = "A role called " + clash.m_128461_("n") + " already exists."; return;
        }
        // Checked after trimming and replacing spaces, so "a" is rejected, while a two-character
        // name passes.
        if (n.length() < 2) { nameError = "A role's name needs two letters or more."; return; }
        nameError = null;
        // pendingRole makes household open the new role once a snapshot lists it.
        if (naming == NAME_NEW) { run("realm role found " + n); pendingRole = n; }
        else if (naming == NAME_RENAME && selRole != null && role(selRole) != null) {
            run("realm role rename " + selRole + " " + n);
            pendingRole = n; // follow the new name through the snapshot, like a creation
        }
        // Whichever branch ran, the strip closes and the field empties, including a rename whose
        // open role has gone, which sends nothing.
        naming = NAME_NONE;
        roleBox.m_94144_("");
        roleBox.m_93692_(false);
        click();
    }

    // -- Land & Map -----------------------------------------------------------------------------

    /** The grid half-radius in chunks, around the player's chunk. */
    private static final int MAP_R = 6;
    /** One chunk, in design pixels. */
    private static final int CELL = 8;

    private void marches(GuiGraphics g) {
        Ink.heading(g, f_96547_, "The Land", Ink.L0, Ink.L1, Ink.HEAD);
        // The grid is 13 chunks wide, centred on 133. That gives x0 = 133 - 52 = 81, and the map
        // spans 81 to 185 across and 35 to 139 down.
        final int n = MAP_R * 2 + 1;
        int x0 = 133 - n * CELL / 2, y0 = 35;
        byte[] cells = d.m_128463_("map");
        ListTag pal = list("palette");
        g.m_280509_(x0 - 2, y0 - 2, x0 + n * CELL + 2, y0 + n * CELL + 2, -9741755);
        g.m_280509_(x0 - 1, y0 - 1, x0 + n * CELL + 1, y0 + n * CELL + 1, -1451080);

        for (int cz = 0; cz < n; cz++) for (int cx = 0; cx < n; cx++) {
            // Each cell is a 1-based index into the palette; 0 is unclaimed.
            int idx = cells.length == n * n ? (cells[cz * n + cx] & 0xFF) : 0;
            int x = x0 + cx * CELL, y = y0 + cz * CELL;
            // An index past the end of the palette is drawn as unclaimed rather than failing.
            if (idx > 0 && idx <= pal.size()) {
                CompoundTag p = pal.m_128728_(idx - 1);
                String rel = p.m_128461_("rel");
                // The realm's own land is drawn more opaque than anyone else's.
                int alpha = "own".equals(rel) ? 0xE0 : 0xA0;
                g.m_280509_(x, y, x + CELL, y + CELL, alpha << 24 | rgb(p.m_128461_("c")));
                relMark(g, x, y, rel);
            } else {
                // Faint grid lines on unclaimed land.
                g.m_280509_(x, y, x + CELL, y + 1, 0x14000000);
                g.m_280509_(x, y, x + 1, y + CELL, 0x14000000);
            }

            if (ui.over(x, y, CELL, CELL)) {
                g.m_280509_(x, y, x + CELL, y + 1, Ink.INK);
                g.m_280509_(x, y + CELL - 1, x + CELL, y + CELL, Ink.INK);
                g.m_280509_(x, y, x + 1, y + CELL, Ink.INK);
                g.m_280509_(x + CELL - 1, y, x + CELL, y + CELL, Ink.INK);
                // Cell (0, 0) is chunk pcx - 6, pcz - 6, so the centre cell (6, 6) is the chunk
                // the player stands in.
                final int ccx = i("pcx") + cx - MAP_R, ccz = i("pcz") + cz - MAP_R;
                if (idx > 0 && idx <= pal.size()) {
                    CompoundTag p = pal.m_128728_(idx - 1);
                    // Sets the same tip text that render passes to Ink.tooltip at the end of the
                    // frame.
                    ui.tip = p.m_128461_("n") + relWord(p.m_128461_("rel")) + "  §8(chunk " + ccx + ", " + ccz + ")";
                } else ui.tip = "Unclaimed  §8(chunk " + ccx + ", " + ccz + ")";
            }
        }

        // The player, at the centre of the grid.
        int cxp = x0 + MAP_R * CELL + CELL / 2, cyp = y0 + MAP_R * CELL + CELL / 2;
        // A dark cross with a light centre, drawn at x0 + 52, y0 + 52, the middle of the centre
        // cell.
        g.m_280509_(cxp - 2, cyp - 1, cxp + 2, cyp + 1, -15461356);
        g.m_280509_(cxp - 1, cyp - 2, cxp + 1, cyp + 2, -15461356);
        g.m_280509_(cxp - 1, cyp - 1, cxp + 1, cyp + 1, -5728);

        Ink.compass(g, x0 + n * CELL + 4, y0);

        int ly = y0 + n * CELL + 6;
        String here = s("here");
        ly = centredWrap(g, here.isEmpty() ? "You stand on unclaimed land." : "You stand in " + here + relWord(s("hereRel")) + ".",
                133, ly, 162, 2, Ink.INK);

        // The legend sits at y 177, or lower when the "you stand" text runs past 173.
        int legY = Math.max(ly + 4, 177), col2 = 137;
        legend(g, 60, legY, "own", "yours");
        legend(g, col2, legY, "ally", "an ally");
        legend(g, 60, legY + 11, "bond", "sworn bond");
        legend(g, col2, legY + 11, "war", "at war");
        ui.hover(52, legY - 1, 162, 21, "Each square is one chunk; you are at the centre.");

        Ink.heading(g, f_96547_, "Land & Charters", Ink.R0, Ink.R1, Ink.HEAD);
        // Without a realm, the right page shows only the advice and the camps, and skips every
        // land control.
        if (!has()) {
            Ink.wrap(g, f_96547_, "Found or join a realm to hold land of your own.", 236, 398, 33, 53, Ink.MUTED);
            Ink.section(g, f_96547_, "Camps heard of", 236, 59);
            camps(g, 71);
            return;
        }
        int claimed = i("claimed"), limit = i("limit");
        float f = limit <= 0 ? 0f : (float) claimed / limit;
        fact(g, I_FLAG, 236, 33, "Land", claimed + " / " + limit + " chunks");
        Ink.meter(g, 247, 43, 151, f, landColour(f));
        g.m_280056_(f_96547_, "Where you stand:", 236, 54, Ink.MUTED, false);
        final int BW = 79;
        // Both actions act on the chunk the player is standing in, so the snapshot's map refreshes
        // around the same spot.
        button(g, 236, 65, BW, "Claim here", false, may(P_CLAIM),
                () -> run("realm land claim"), may(P_CLAIM) ? "Claim the chunk you stand in" : "You may not claim land");
        button(g, 236 + BW + 4, 65, BW, "Cede here", false, may(P_CLAIM),
                () -> run("realm land cede"), may(P_CLAIM) ? "Give up the chunk you stand in" : "You may not cede land");

        // The view switch: charters granted, or camps heard of.
        int vx = 236, vy = 89;
        // The open view draws as rubric text with a bullet, the other as a link. vx moves right
        // past each entry.
        for (int v = 0; v < LAND_VIEWS.length; v++) {
            final int view = v;
            if (v == landView) {
                Ink.bullet(g, vx, vy + 1, false);
                g.m_280056_(f_96547_, LAND_VIEWS[v], vx + 7, vy, Ink.RUBRIC, false);
                vx += 7 + f_96547_.m_92895_(LAND_VIEWS[v]) + 10;
            } else vx = ui.link(g, vx, vy, LAND_VIEWS[v], () -> landView = view, null, null) + 10;
        }
        g.m_280509_(236, vy + 10, 398, vy + 11, Ink.RULE);
        int y = vy + 14;
        if (landView == 1) { camps(g, y); }
        else {
            List<CompoundTag> trusted = kind("trusted");
            if (trusted.isEmpty()) g.m_280056_(f_96547_, "none — no outsider may build", 236, y, Ink.MUTED, false);
            for (CompoundTag t : trusted) {
                // Charters stop once a row would start below y 164, leaving the bottom band for
                // the button.
                if (y > 164) break;
                String id = t.m_128461_("id"), name = t.m_128461_("n");
                icon(g, I_KEY, 236, y);
                int rx = may(P_DIPLOMACY)
                        ? ui.linkRight(g, 398, y, "revoke", () -> run("realm land revoke " + id), null, "Withdraw " + name + "'s charter")
                        : 398;
                ui.text(g, name, 247, y, rx - 236 - 17, Ink.INK);
                y += 11;
            }
        }
        button(g, 277, BTN_Y, 80, "Charter…", false, may(P_DIPLOMACY),
                () -> pick("Let which realm build here?", realmRows(), id -> run("realm land charter " + id)),
                may(P_DIPLOMACY) ? "Let another realm build on your land" : "You may not grant charters");
    }

    /** A mark inside a map cell for its relation, so colour is not the only cue. */
    private void relMark(GuiGraphics g, int x, int y, String rel) {
        // Each relation gets its own small mark, so cells stay readable without telling the
        // colours apart: two bars for war, a dot for an ally, a wide bar for a bond. Land of this
        // realm gets none.
        if ("war".equals(rel)) {
            g.m_280509_(x + 2, y + 2, x + 6, y + 3, -14022134);
            g.m_280509_(x + 2, y + 5, x + 6, y + 6, -14022134);
        } else if ("ally".equals(rel)) {
            g.m_280509_(x + 3, y + 3, x + 5, y + 5, -792892);
        } else if ("bond".equals(rel)) {
            g.m_280509_(x + 2, y + 3, x + 6, y + 5, -792892);
        }
    }

    private int legend(GuiGraphics g, int x, int y, String rel, String word) {
        // The "own" sample uses the realm's own colour at the same strength as its map cells; war
        // and the others use fixed colours.
        int col = "own".equals(rel)
                ? (0xE0000000 | rgb(s("color"))) : "war".equals(rel) ? -1598866886 : -1597398489;
        g.m_280509_(x, y, x + CELL, y + CELL, -9741755);
        g.m_280509_(x + 1, y + 1, x + CELL - 1, y + CELL - 1, col);
        relMark(g, x, y, rel);
        g.m_280056_(f_96547_, word, x + CELL + 3, y, Ink.FAINT, false);
        return x + CELL + 3 + f_96547_.m_92895_(word) + 7;
    }

    /** The camps the player has heard of: name, distance and direction, and what they are. */
    private void camps(GuiGraphics g, int y0) {
        ListTag camps = list("camps");
        if (camps.isEmpty()) {
            Ink.wrap(g, f_96547_, "None yet — ride out and watch for cookfire smoke.",
                    236, 398, y0, y0 + 20, Ink.MUTED);
            return;
        }
        int y = y0;
        // Rows stop once one would start below y 164.
        for (int j = 0; j < camps.size() && y <= 164; j++, y += 11) {
            CompoundTag t = camps.m_128728_(j);
            boolean hostile = t.m_128471_("hostile");
            boolean hires = t.m_128471_("hires");
            int dist = t.m_128451_("dist");
            String dir = t.m_128461_("dir");
            // Example: dist 40 with dir "north-east" reads "40 NE"; dist 0 reads "here". An
            // unknown direction leaves only the number.
            String where = dist == 0 ? "here" : dist + " " + compass(dir);
            Ink.right(g, f_96547_, where, 398, y, Ink.MUTED);
            ui.text(g, t.m_128461_("n"), 236, y, 156 - f_96547_.m_92895_(where),
                    hostile ? Ink.RUBRIC : hires ? Ink.LAPIS : Ink.INK);
            ui.hover(236, y - 1, 162, 11, t.m_128461_("n") + (dist == 0 ? ", where you stand" : ", some " + dist + " blocks " + dir) + ".\n"
                    + (("bandits".equals(t.m_128461_("kind")) ? "Bandits." : "A levy camp.")
                    + (hostile ? " Hostile: they fight on sight." : hires ? " Its captain may sell you men." : "")));
        }
    }

    /** A direction word as a compass abbreviation. */
    private static String compass(String dir) {
        return switch (dir) {
            case "north" -> "N";
            case "north-east" -> "NE";
            case "east" -> "E";
            case "south-east" -> "SE";
            case "south" -> "S";
            case "south-west" -> "SW";
            case "west" -> "W";
            case "north-west" -> "NW";
            default -> "";
        };
    }

    /** A relation to our realm, as a short suffix. */
    private static String relWord(String rel) {
        return switch (rel) {
            case "own" -> " §8(yours)§r";
            case "ally" -> " §8(ally)§r";
            case "war" -> " §8(at war)§r";
            case "bond" -> " §8(sworn bond)§r";
            default -> "";
        };
    }

    // -- Towns ----------------------------------------------------------------------------------

    private void holdings(GuiGraphics g) {
        Ink.heading(g, f_96547_, "Towns", Ink.L0, Ink.L1, Ink.HEAD);
        ListTag seats = list("seats");
        g.m_280056_(f_96547_, seats.size() == 1 ? "1 town" : seats.size() + " towns", 52, 33, Ink.MUTED, false);
        scrollSeats = clamp(scrollSeats, 0, Math.max(0, seats.size() - SEAT_ROWS));
        int y = 45;
        for (int j = scrollSeats; j < seats.size() && j < scrollSeats + SEAT_ROWS; j++, y += 11) {
            final int i = j;
            CompoundTag t = seats.m_128728_(j);
            boolean sel = j == selSeat;
            boolean hov = ui.over(49, y - 1, 165, 11);
            Ink.wash(g, 49, y - 1, 214, y + 11 - 1, sel, hov);
            // The capital shows a crown; other towns show the icon for their rank.
            icon(g, t.m_128471_("cap") ? I_CROWN : seatIcon(t), 52, y);
            int dist = t.m_128451_("dist");
            // Example: dist 12345 shows "12k", 950 shows "950", and a negative distance shows a
            // dash.
            String ds = dist < 0 ? "—" : dist >= 10000 ? dist / 1000 + "k" : String.valueOf(dist);
            Ink.right(g, f_96547_, ds, 210, y, Ink.MUTED);
            String tier = t.m_128471_("colony") ? "colony" : t.m_128461_("tier");
            // Clipped to stop short of the distance.
            ui.text(g, t.m_128461_("n"), 63, y, 139 - f_96547_.m_92895_(ds), Ink.INK);
            ui.region(49, y - 1, 165, 11, () -> { selSeat = i; click(); }, null);
            ui.hover(49, y - 1, 165, 11, t.m_128461_("n") + ", a " + tier
                    + (t.m_128471_("cap") ? ", the capital" : "")
                    + (dist >= 0 ? ", " + dist + " blocks away" : ""));
        }
        if (seats.size() > SEAT_ROWS) scrollHint(g, 217, 45, scrollSeats, seats.size(), SEAT_ROWS);
        if (seats.isEmpty()) g.m_280056_(f_96547_, "No towns yet.", 52, 45, Ink.MUTED, false);

        button(g, 52, BTN_Y, 96, "Found a town…", false, may(P_TOWNS),
                () -> chat("/realm town found "), may(P_TOWNS) ? "Found a town where you stand" : "You may not found towns");
        Ink.heading(g, f_96547_, "The Town", Ink.R0, Ink.R1, Ink.HEAD);
        // The town page is drawn only when selSeat points into the list.
        if (!seats.isEmpty() && selSeat < seats.size()) {
            CompoundTag t = seats.m_128728_(selSeat);
            String n = t.m_128461_("n");
            boolean cap = t.m_128471_("cap"), colony = t.m_128471_("colony");
            icon(g, cap ? I_CROWN : seatIcon(t), 236, 33);
            ui.text(g, "§l" + n, 247, 33, 150, Ink.INK);
            String tier = colony ? "a colony, taking root" : "a " + t.m_128461_("tier");
            ui.text(g, cap ? tier + " · the capital" : tier, 236, 44, 162, Ink.MUTED);

            int y2 = 59;
            String steward = t.m_128461_("steward");
            // The capital is the crown's own, so its ruler is labelled Crown rather than Steward.
            fact(g, I_PEOPLE, 236, y2, cap ? "Crown" : "Steward",
                    steward.isEmpty() ? "§8none — unruled" : steward);
            int dist = t.m_128451_("dist");
            y2 += 12;
            fact(g, I_FLAG, 236, y2, "At",
                    t.m_128451_("x") + ", " + t.m_128451_("z")
                    + (dist >= 0 ? "  §8(" + dist + " away)" : ""));
            if (!cap) {
                int sealIcon = t.m_128471_("sealed") ? I_LOCK : I_KEY;
                y2 += 12;
                fact(g, sealIcon, 236, y2, "",
                        t.m_128471_("sealed") ? "Sealed — steward and crown build" : "Open to its people");
            }
            if (colony) {
                // need is kept at 1 or more, so the meter's division never hits zero. The text
                // caps the count at need, while the meter gets the uncapped fraction.
                int need = Math.max(1, d.m_128469_("nums").m_128451_("colonyBlocks"));
                int got = t.m_128451_("blocks");
                y2 += 12;
                fact(g, I_TENT, 236, y2, "Rooting", Math.min(got, need) + " / " + need + " blocks");
                Ink.meter(g, 247, y2 + 9, 151, (float) got / need, -10585542);
            } else if (!t.m_128471_("valid")) {
                y2 += 12;
                fact(g, I_HOURGLASS, 236, y2, "", "Not yet built up — no fief");
            }

            final int BW = 79, x2 = 236 + BW + 4;
            // Raising the capital uses its own command; other towns are raised by name. A colony
            // cannot be raised.
            button(g, 236, 162, BW, "Raise", false, may(P_TOWNS) && !colony,
                    () -> run(cap ? "realm capital raise" : "realm town raise " + n),
                    colony ? "A colony takes root on its own"
                            : may(P_TOWNS) ? "Lift " + n + " one rank" : "You may not raise towns");
            if (!cap) {
                boolean sealed = t.m_128471_("sealed");
                // The crown, or the viewer stewarding this town, may seal it.
                boolean holds = d.m_128471_("crown") || t.m_128471_("mine");
                // A town without an id is addressed by its name.
                String tid = t.m_128461_("id").isEmpty() ? n : t.m_128461_("id");
                button(g, x2, 162, BW, sealed ? "Unseal" : "Seal", false, holds,
                        () -> run("realm town seal " + tid + (sealed ? " off" : " on")),
                        !holds ? "Only its steward or the crown may seal it"
                                : sealed ? "Let the town's people build again"
                                        : "Only its steward, the crown and members whose role grants claim may build");
                button(g, 236, BTN_Y, BW, "Steward…", false, may(P_GOVERNOR),
                        () -> pick("Steward of " + n, memberRows(), m -> run("realm town steward " + n + " " + m)),
                        "Appoint a steward to " + n);
                // Only the crown may move the capital, and never to a colony; the move waits for a
                // held confirmation.
                button(g, x2, BTN_Y, BW, "Make capital", true, d.m_128471_("crown") && !colony,
                        () -> ask("Move the crown to " + n + "?",
                                "The capital moves to " + n + ", and the old capital becomes a town of the realm.",
                                "Move it", "realm capital move " + n),
                        "Move the crown to " + n + ". You will hold a button down to confirm.");
            }
        }
    }

    // -- Vassals & Stewards -------------------------------------------------------------------

    /** Steward rows shown at once. */
    private static final int STEWARD_ROWS = 5;

    /** Every town but the capital, which the crown keeps. */
    private List<CompoundTag> stewardRows() {
        // Keeps the snapshot's town order; the capital is left out because the crown keeps it.
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag t : tags(list("seats"))) if (!t.m_128471_("cap")) out.add(t);
        return out;
    }

    /**
     * An index into stewardRows, or -1 before the Vassals page first picks a row.
     */
    private int selSteward = -1;

    /** Left: our liege and our vassals, with tribute. Right: who stewards each town, and its controls. */
    private void fealty(GuiGraphics g) {
        final boolean crown = d.m_128471_("crown");
        Ink.heading(g, f_96547_, "Vassals", Ink.L0, Ink.L1, Ink.HEAD);
        List<CompoundTag> vassals = tags(list("vassalRows"));
        // in is land received from vassals; out is land paid to the liege, shown only when there
        // is one.
        int in = i("tribIn"), out = i("tribOut");
        int y = 33;
        ui.text(g, in > 0 ? "Tribute received: +" + in + " land"
                : vassals.isEmpty() ? "No realm is sworn to you." : "Their tribute: nothing yet",
                52, y, 162, Ink.MUTED);
        ui.hover(52, y - 1, 162, 10, "Tribute is paid in land: chunks a vassal may not claim, which its liege may. A vassal nobody plays pays nothing.");
        y += 14;
        List<CompoundTag> liege = kind("liege");
        if (!liege.isEmpty()) {
            CompoundTag l = liege.get(0);
            // forced marks fealty won in war, and liegeGone a liege long absent. Together they
            // decide whether renounce is offered: only to the crown, and for forced fealty only
            // once the liege is gone.
            boolean forced = d.m_128471_("forced"), gone = d.m_128471_("liegeGone");
            icon(g, I_CROWN, 52, y); g.m_280056_(f_96547_, "Your liege", 63, y, Ink.RUBRIC, false); y += 11;
            if (!flag(g, l.m_128461_("id"), 53, y, false)) swatch(g, 54, y, l.m_128461_("c"));
            // Fealty won in war may only be renounced once the liege has long been gone.
            int rx = crown && (!forced || gone) ? ui.linkRight(g, 214, y, "renounce", () -> ask("Renounce your fealty?",
                    "You cast off your liege. Renouncing an oath is remembered, and your liege may answer it with war.",
                    "Renounce", "realm fealty renounce"), null, "Renounce your fealty") - 6 : 214;
            ui.text(g, l.m_128461_("n"), 65, y, rx - 52 - 13, Ink.INK); y += 10;
            ui.text(g, "§8" + (forced ? "conquered" : "sworn") + " · you pay " + out, 65, y, 149, Ink.MUTED);
            ui.hover(52, y - 11, 162, 21, "You pay " + out + " land in tribute: chunks you may not claim, which your liege may."
                    + (forced ? (gone ? " Your fealty was won in war, but your liege has been gone so long you may renounce it."
                            : " Your fealty was won in war: only a rebellion frees you.") : ""));
            y += 14;
        }
        icon(g, I_CHAIN, 52, y); g.m_280056_(f_96547_, "Sworn to you", 63, y, Ink.RUBRIC, false); y += 11;
        if (vassals.isEmpty()) { ui.text(g, "none", 63, y, 151, Ink.MUTED); }
        int shown = 0;
        for (CompoundTag t : vassals) {
            // Each vassal takes 21 pixels: name, then terms. Rows stop before one would pass y
            // 176, and the rest are summed up after the loop.
            if (y + 21 > 176) break;
            String id = t.m_128461_("id"), n = t.m_128461_("n");
            if (!flag(g, id, 53, y, false)) swatch(g, 54, y, t.m_128461_("c"));
            int rx = crown ? ui.linkRight(g, 214, y, "release", () -> ask("Release " + n + "?",
                    "The vassal goes free and sovereign; its tribute and its oath end.",
                    "Release", "realm fealty release " + id), null, "Release this vassal") - 6 : 214;
            ui.text(g, n, 65, y, rx - 52 - 13, Ink.INK);
            int m = t.m_128451_("members"), tw = t.m_128451_("towns");
            int on = t.m_128451_("on");
            ui.text(g, "§8" + (t.m_128471_("forced") ? "conquered" : "sworn")
                            + " · pays " + t.m_128451_("tribute"), 65, y + 10, 149, Ink.MUTED);
            ui.hover(52, y + 9, 162, 11, n + ": " + m + (m == 1 ? " member" : " members")
                    + (on > 0 ? ", " + on + " here now" : "") + ", " + tw + (tw == 1 ? " town" : " towns")
                    + ". Sworn " + (t.m_128471_("forced") ? "by conquest" : "freely")
                    + "; pays you " + t.m_128451_("tribute") + " land in tribute.");
            y += 21; shown++;
        }
        // Counts the vassals that did not fit and points to the Diplomacy page, which lists them
        // all.
        if (shown < vassals.size()) ui.text(g, "§8…and " + (vassals.size() - shown) + " more (Diplomacy lists them all)", 63, y, 151, Ink.MUTED);
        boolean dip = may(P_DIPLOMACY);
        button(g, 52, BTN_Y, 96, "Demand fealty…", false, dip,
                () -> pick("Demand fealty of", realmRows(), id -> run("realm fealty demand " + id)),
                dip ? "Demand another realm's fealty" : "Demanding fealty needs the diplomacy power");

        Ink.heading(g, f_96547_, "Stewards", Ink.R0, Ink.R1, Ink.HEAD);
        List<CompoundTag> towns = stewardRows();
        String charge = null;
        // The first town the viewer stewards. It changes the header text and is where the
        // selection starts.
        for (CompoundTag t : towns) if (t.m_128471_("mine")) { charge = t.m_128461_("n"); break; }
        ui.text(g, charge != null ? "Your charge: " + charge : "Who holds each town", 236, 33, 162, Ink.MUTED);
        ui.hover(236, 32, 162, 10, "A town's steward may seal it, keep a watch on it, and have its crier proclaim.");
        if (towns.isEmpty()) {
            ui.text(g, "No towns yet: the capital is the crown's own.", 236, 47, 162, Ink.MUTED);
        } else {
            // Opens on the viewer's own town, else the first, and scrolls so that town is the last
            // visible row. Example: town 7 of 10 gives a scroll of 7 - 5 + 1 = 3, showing towns 3
            // to 7.
            if (selSteward < 0 || selSteward >= towns.size()) {     // open on yours, else the first
                selSteward = 0;
                for (int j = 0; j < towns.size(); j++) if (towns.get(j).m_128471_("mine")) { selSteward = j; break; }
                scrollStewards = clamp(selSteward - STEWARD_ROWS + 1, 0, Math.max(0, towns.size() - STEWARD_ROWS));
            }
            scrollStewards = clamp(scrollStewards, 0, Math.max(0, towns.size() - STEWARD_ROWS));
            boolean appoint = may(P_GOVERNOR);
            // Two lines a town: its name, then its steward with watch and seal icons.
            int y2 = 47;
            // Two-line rows of 21 pixels. Five of them fill 105 pixels, the same height given to
            // the scroll bar below.
            for (int j = scrollStewards; j < towns.size() && j < scrollStewards + STEWARD_ROWS; j++, y2 += 21) {
                final int row = j;
                CompoundTag t = towns.get(j);
                String n = t.m_128461_("n"), id = t.m_128461_("id"), steward = t.m_128461_("steward");
                boolean sel = j == selSteward;
                boolean hov = ui.over(233, y2 - 1, 165, 21);
                Ink.wash(g, 233, y2 - 1, 398, y2 + 21 - 1, sel, hov);
                ui.region(233, y2 - 1, 165, 21, () -> { selSteward = row; click(); }, null);
                icon(g, seatIcon(t), 236, y2);
                int rx = 398;
                // A town with a steward offers dismiss; one without offers appoint, through the
                // member picker.
                if (appoint && !steward.isEmpty()) rx = ui.linkRight(g, 398, y2, "dismiss", () -> run("realm town dismiss " + id), null, "Dismiss " + steward + " as steward of " + n) - 6;
                else if (appoint) rx = ui.linkRight(g, 398, y2, "appoint…", () -> pick("Steward of " + n, memberRows(), m -> run("realm town steward " + id + " " + m)), null, "Name a member steward of " + n) - 6;
                ui.text(g, n, 247, y2, rx - 236 - 11, Ink.INK);
                // Watch and seal icons are placed from 389 leftward, 10 pixels apart, and each one
                // shortens the steward text.
                int ix = 389;
                if (t.m_128471_("watch")) { icon(g, I_EYE, ix, y2 + 10); ui.hover(ix, y2 + 9, 9, 10, "A watch is kept on " + n); ix -= 10; }
                if (t.m_128471_("sealed")) { icon(g, I_LOCK, ix, y2 + 10); ui.hover(ix, y2 + 9, 9, 10, n + " is sealed"); ix -= 10; }
                ui.text(g, "§8" + (steward.isEmpty() ? "no steward" : steward + (t.m_128471_("stewOn") ? " · here" : " · away")), 247, y2 + 10, ix - 236 - 13, Ink.MUTED);
            }
            if (towns.size() > STEWARD_ROWS) Ink.scroll(g, 401, 47, 105, scrollStewards, towns.size(), STEWARD_ROWS);
            // Controls for the selected town: its steward or the crown only.
            CompoundTag t = towns.get(selSteward);
            final String n = t.m_128461_("n"), id = t.m_128461_("id");
            // The crown or the town's own steward may use the controls below.
            boolean holds = crown || t.m_128471_("mine");
            boolean sealed = t.m_128471_("sealed"), watch = t.m_128471_("watch");
            boolean hasSteward = !t.m_128461_("steward").isEmpty();
            String no = "Only " + n + "'s steward or the crown may";
            final int BW = 52;
            ui.button(g, 236, BTN_Y, BW, 16, sealed ? "Unseal" : "Seal", null, Ink.LEATHER, holds, sealed,
                    () -> { click(); run("realm town seal " + id + (sealed ? " off" : " on")); }, null,
                    !holds ? no + " seal it." : sealed ? n + " is sealed. Click: let its people build again."
                            : "Seal " + n + ": only its steward, the crown and members whose role grants claim may build there.");
            // Watch is enabled when one is already kept, so it can be stood down, or when a
            // steward exists to keep it.
            ui.button(g, 236 + BW + 3, BTN_Y, BW, 16, "Watch", null, Ink.LEATHER, holds && (watch || hasSteward), watch,
                    () -> { click(); run("realm town watch " + id + (watch ? " off" : " on")); }, null,
                    !holds ? no + " set its watch." : watch ? "A watch is kept: its steward hears of anyone who enters. Click: stand it down."
                            : !hasSteward ? n + " has no steward to keep a watch." : "Keep a watch: its steward hears of anyone who walks into " + n + ".");
            // The crier only prefills the chat line; the player types the message.
            ui.button(g, 236 + 2 * (BW + 3), BTN_Y, BW, 16, "Crier", null, Ink.LEATHER, holds, false,
                    () -> { click(); chat("/realm town proclaim " + id + " "); }, null,
                    !holds ? no + " proclaim in its name." : "Have the crier of " + n + " proclaim a message to the realm.");
        }
    }

    /** A town's icon by its rank; a colony shows a tent. */
    private static int seatIcon(CompoundTag t) {
        // A colony shows a tent whatever its tier. Unknown tiers show a flag.
        if (t.m_128471_("colony")) return I_TENT;
        return switch (t.m_128461_("tier")) {
            case "hamlet" -> I_HUT;
            case "manor" -> I_HOUSE;
            case "village" -> I_VILLAGE;
            case "keep" -> I_TOWER;
            case "castle" -> I_CASTLE;
            case "town" -> I_TOWN;
            case "city" -> I_CITY;
            default -> I_FLAG;
        };
    }

    // -- Diplomacy ------------------------------------------------------------------------------

    private void diplomacy(GuiGraphics g) {
        Ink.heading(g, f_96547_, "Friends", Ink.L0, Ink.L1, Ink.HEAD);
        final boolean dip = may(P_DIPLOMACY);
        final boolean crown = d.m_128471_("crown");
        // relations returns the y below its list, and each list below starts from that y. Break
        // links appear only for those with the diplomacy power.
        int y = relations(g, 52, 214, 33, "Allies", I_CLASP, kind("ally"), "none sworn",
                164, dip ? "break" : null,
                id -> ask("Break the alliance?", "Your sworn alliance ends, and so does every war call it carries.",
                        "Break it", "realm ally break " + id), "Break the alliance");
        y += 6;
        // The realm's own offers still waiting on the other side.
        List<CompoundTag> out = kind("ally_out");  // our offers still unanswered
        // When outgoing offers exist, the "none waiting" line is dropped, so those offers follow
        // the title directly.
        y = offers(g, 52, 214, y, "Offers of alliance", kind("ally_in"),
                out.isEmpty() ? "none waiting" : null,
                164, dip, (id, n) -> run("realm ally offer " + id),
                n -> "Swear alliance with " + n, id -> run("realm ally decline " + id));
        // Outgoing offers are listed greyed with no links, stopping below y 164.
        for (CompoundTag t : out) {
            if (y > 164) break;
            icon(g, I_HOURGLASS, 52, y);
            ui.text(g, "§8" + t.m_128461_("n") + " (yours, unanswered)", 63, y, 151, Ink.MUTED);
            y += 10;
        }
        final int BW = 52;
        button(g, 52, BTN_Y, BW, "Ally", false, dip,
                () -> pick("Offer alliance to", realmRows(), id -> run("realm ally offer " + id)),
                "Offer another realm alliance");
        // Only the crown may swear or demand fealty. Swearing waits for a held confirmation;
        // demanding runs at once.
        button(g, 52 + BW + 3, BTN_Y, BW, "Swear", false, crown,
                () -> pick("Swear fealty to", realmRows(),
                        id -> ask("Swear fealty to " + realmName(id) + "?",
                                "Your realm becomes their vassal: you pay them tribute in land and answer their summons to war.",
                                "Swear", "realm fealty swear " + id)),
                "Offer your fealty to another realm");
        button(g, 52 + 2 * (BW + 3), BTN_Y, BW, "Demand", false, crown,
                () -> pick("Demand fealty of", realmRows(),
                        id -> run("realm fealty demand " + id)),
                "Demand another realm's fealty");

        Ink.heading(g, f_96547_, "Bonds & Foes", Ink.R0, Ink.R1, Ink.HEAD);
        // The right column runs to y 189, lower than the left one, which stops at 164 to leave
        // room for its buttons.
        int yr = relations(g, 236, 398, 33, "Liege", I_CROWN, kind("liege"), "sovereign — none",
                189, crown ? "renounce" : null,
                id -> ask("Renounce your fealty?",
                        "You cast off your liege. Renouncing an oath is remembered, and your liege may answer it with war.",
                        "Renounce", "realm fealty renounce"), "Renounce your fealty");
        yr += 6;
        yr = relations(g, 236, 398, yr, "Vassals", I_CHAIN, kind("vassal"), "none",
                189, crown ? "release" : null,
                id -> ask("Release this vassal?", "The vassal goes free and sovereign; its tribute and its oath end.",
                        "Release", "realm fealty release " + id), "Release this vassal");
        yr += 6;
        // Both directions of fealty offer share one list. offers tells them apart by each row's k.
        List<CompoundTag> fealty = new ArrayList<>(kind("fealty_swear"));
        fealty.addAll(kind("fealty_demand"));
        yr = offers(g, 236, 398, yr, "Offers of fealty", fealty, "none waiting", 189, crown,
                (id, n) -> run("realm fealty accept " + id), n -> "Answer " + n,
                id -> run("realm fealty decline " + id));
        yr += 6;

        // Foes, built from the wars list.
        List<CompoundTag> foes = new ArrayList<>();
        // Foes are built from the wars list as bare rows with only a name and a colour. With no
        // id, flag finds nothing, so each foe gets a colour square.
        for (CompoundTag w : tags(list("wars"))) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("n", foe(w));
            t.m_128359_("c", w.m_128471_("attacker") ? w.m_128461_("dc") : w.m_128461_("ac"));
            foes.add(t);
        }
        // Drawn only when the list can start above y 179.
        if (yr < 179) relations(g, 236, 398, yr, "At war with", I_SWORDS, foes, "no one", 189, null, null, null);
    }

    /** A titled list of realms, each with its flag or colour, and an optional action link. */
    private int relations(GuiGraphics g, int x0, int x1, int y, String title, int ic,
                          List<CompoundTag> rows, String empty, int yMax, String verb, Consumer<String> act, String verbTip) {
        icon(g, ic, x0, y);
        g.m_280056_(f_96547_, title, x0 + 11, y, Ink.RUBRIC, false); y += 11;
        // An empty list draws its empty text, if any, and returns. Each row is 10 pixels, and rows
        // stop once y passes yMax.
        if (rows.isEmpty()) { if (empty != null) { g.m_280056_(f_96547_, empty, x0 + 11, y, Ink.MUTED, false); y += 10; } return y; }
        for (CompoundTag t : rows) {
            if (y > yMax) break;
            String id = t.m_128461_("id");
            if (!flag(g, id, x0 + 1, y, false)) swatch(g, x0 + 2, y, t.m_128461_("c"));
            // Without a verb, no link is drawn and the name runs to x1.
            int rx = verb != null ? ui.linkRight(g, x1, y, verb, () -> act.accept(id), null, verbTip) - 6 : x1;
            ui.text(g, t.m_128461_("n"), x0 + 13, y, rx - x0 - 13, Ink.INK);
            y += 10;
        }
        return y;
    }

    /** Offers received, each with accept and decline links when allowed. */
    private int offers(GuiGraphics g, int x0, int x1, int y, String title, List<CompoundTag> rows, String empty,
                       int yMax, boolean allowed, BiConsumer<String, String> accept, Function<String, String> acceptTip,
                       Consumer<String> decline) {
        icon(g, I_LETTER, x0, y);
        g.m_280056_(f_96547_, title, x0 + 11, y, Ink.RUBRIC, false); y += 11;
        if (rows.isEmpty()) { if (empty != null) { g.m_280056_(f_96547_, empty, x0 + 11, y, Ink.MUTED, false); y += 10; } return y; }
        for (CompoundTag t : rows) {
            if (y > yMax) break;
            String id = t.m_128461_("id"), n = t.m_128461_("n"), k2 = t.m_128461_("k");
            if (!flag(g, id, x0 + 1, y, false)) swatch(g, x0 + 2, y, t.m_128461_("c"));
            int rx = x1;
            if (allowed) {
                // decline is placed at the right edge and accept to its left. Fealty offers
                // override the accept tip by their direction; every other kind uses acceptTip.
                rx = ui.linkRight(g, x1, y, "decline", () -> decline.accept(id), null, "Refuse " + n);
                rx = ui.linkRight(g, rx - 6, y, "accept", () -> accept.accept(id, n), null,
                        "fealty_swear".equals(k2) ? "Take " + n + " as your vassal"
                        : "fealty_demand".equals(k2) ? "Swear fealty to " + n : acceptTip.apply(n)) - 6;
            }
            // A fealty offer says which way it runs.
            String label = n + ("fealty_swear".equals(k2) ? " §8would swear" : "fealty_demand".equals(k2) ? " §8demands" : "");
            ui.text(g, label, x0 + 13, y, rx - x0 - 13, Ink.INK);
            y += 10;
        }
        return y;
    }

    // -- War Room -------------------------------------------------------------------------------

    private void war(GuiGraphics g) {
        Ink.heading(g, f_96547_, "War Room", Ink.L0, Ink.L1, Ink.HEAD);
        List<CompoundTag> wars = tags(list("wars"));
        // The peace text is drawn only with no wars, but the loop and buttons below run either
        // way.
        if (wars.isEmpty()) {
            icon(g, I_SWORDS, 129, 57);
            centred(g, "Your realm is at peace.", 133, 71, Ink.MUTED);
            centredWrap(g, "A war needs a goal: subjugate, humiliate or conquer.",
                    133, 91, 162, 3, Ink.FAINT);
        }
        int y = 33, shown = 0;
        for (CompoundTag w : wars) {
            // Each card is about 50 pixels tall. Cards stop when the next would pass y 172, and
            // the rest are counted below.
            if (y + 50 > 172) break;
            y = warCard(g, w, y) + 6;
            shown++;
        }
        if (shown < wars.size()) g.m_280056_(f_96547_, "§o+" + (wars.size() - shown) + " more (/realm war)", 52, y, Ink.MUTED, false);

        boolean atWar = !wars.isEmpty();
        final int BW = 52;
        button(g, 52, BTN_Y, BW, "Declare", false, may(P_WAR),
                () -> pick("Declare war on", realmRows(), this::declareGoal),
                may(P_WAR) ? "Choose a realm, then what the war is for" : "You may not declare war");
        button(g, 52 + BW + 3, BTN_Y, BW, "Parley", false, atWar && may(P_DIPLOMACY),
                () -> run("realm war parley"),
                atWar ? "Propose terms to end the war" : "You are at peace");
        // With more than one war on, yielding asks which foe; a single war is asked plainly.
        button(g, 52 + 2 * (BW + 3), BTN_Y, BW, "Yield", true, atWar && d.m_128471_("crown"), () -> {
            // Only wars in state "active" are offered, each row carrying the foe's name, id and
            // colour. Each confirmation lists the capitulate command twice, and both are run in
            // order after the hold.
            if (list("wars").size() > 1) {
                List<String[]> foes = new ArrayList<>();
                for (CompoundTag w : tags(list("wars")))
                    if ("active".equals(w.m_128461_("state")))
                        foes.add(w.m_128471_("attacker")
                                ? new String[]{w.m_128461_("d"), w.m_128461_("did"), w.m_128461_("dc")}
                                : new String[]{w.m_128461_("a"), w.m_128461_("aid"), w.m_128461_("ac")});
                pick("Yield to which foe?", foes, id -> ask("Capitulate to " + realmName(id) + "?",
                        "This ends that war and grants your foe their goal. It cannot be undone.",
                        "Yield", "realm war capitulate " + id, "realm war capitulate " + id));
            } else {
                ask("Capitulate?", "This ends the war and grants your foe their goal. It cannot be undone.",
                        "Yield", "realm war capitulate", "realm war capitulate");
            }
        }, atWar ? "Capitulate. You will hold a button down to confirm." : "You are at peace");

        Ink.heading(g, f_96547_, "Captives & Rally", Ink.R0, Ink.R1, Ink.HEAD);
        Ink.section(g, f_96547_, "Ransoms", 236, 33);
        int yr = 45;
        // Ransoms list until y 120, leaving room for the rally section below.
        List<CompoundTag> ransoms = tags(list("ransoms"));
        if (ransoms.isEmpty()) { g.m_280056_(f_96547_, "none held, none owed", 247, yr, Ink.MUTED, false); yr += 11; }
        for (CompoundTag t : ransoms) {
            if (yr > 120) break;
            icon(g, I_SHACKLES, 236, yr);
            int rx = 398;
            boolean held = t.m_128471_("held");
            // held means this side holds the captive, so the pay link appears only for ransoms
            // owed to someone else.
            if (!held) {
                final String captor = t.m_128461_("captor");
                rx = ui.linkRight(g, 398, yr, "pay",
                        () -> ask("Pay " + t.m_128451_("gold") + " gold?",
                                "The ransom goes to " + captor + " and the captive goes free.",
                                "Pay", "ransom pay " + captor), null, "Pay " + t.m_128451_("gold") + " gold to free them") - 6;
            }
            // The sum is right-aligned against the pay link, or against the edge when there is
            // none. The name gets the width left of it.
            String sum = t.m_128451_("gold") + "g" + (held ? " held" : "");
            int sw = f_96547_.m_92895_(sum);
            g.m_280056_(f_96547_, sum, rx - sw, yr, Ink.MUTED, false);
            String who = held ? t.m_128461_("captive") : t.m_128461_("captive") + " §8by " + t.m_128461_("captor");
            ui.text(g, who, 247, yr, rx - sw - 236 - 17, Ink.INK);
            ui.hover(236, yr - 1, rx - 236, 11, held
                    ? t.m_128461_("captive") + " is your captive; their ransom is " + t.m_128451_("gold") + " gold."
                    : t.m_128461_("captive") + " is held by " + t.m_128461_("captor") + " for "
                    + t.m_128451_("gold") + " gold.");
            yr += 11;
        }
        yr += 8;
        Ink.divider(g, 236, 398, yr - 4);
        Ink.section(g, f_96547_, "Rally banner", 236, yr + 2);
        yr += 14;
        String rally = s("rally");
        if (!rally.isEmpty()) fact(g, I_FLAG, 236, yr, "Standing at", rally);
        else {
            // The range in the rally advice comes from the snapshot's nums compound.
            int range = d.m_128469_("nums").m_128451_("rallyRange");
            Ink.wrap(g, f_96547_, "None stands. In a war, the crown or a marshal plants a banner within "
                    + range + " chunks of the enemy's land; the fallen may rally to it.", 236, 398, yr, 198, Ink.MUTED);
        }
    }

    /** One war: both sides, its goal and clock, and the score bar; returns the y below it. */
    private int warCard(GuiGraphics g, CompoundTag w, int y) {
        // The attacker is on the first line, the defender after "vs" on the second, each with a
        // flag or a colour square.
        if (!flag(g, w.m_128461_("aid"), 51, y, false)) swatch(g, 52, y, w.m_128461_("ac"));
        ui.text(g, w.m_128461_("a"), 62, y, 152, Ink.INK);
        g.m_280056_(f_96547_, "§ovs", 53, y + 10, Ink.FAINT, false);
        int vx = 56 + f_96547_.m_92895_("vs") + 4;
        if (!flag(g, w.m_128461_("did"), vx - 1, y + 10, false)) swatch(g, vx, y + 10, w.m_128461_("dc"));
        ui.text(g, w.m_128461_("d"), vx + 10, y + 10, 214 - vx - 10, Ink.INK);
        String goal = w.m_128461_("goal");
        // The goal sets the icon: a chain for subjugate, a broken one for humiliate, a castle for
        // anything else.
        int gi = switch (goal) { case "subjugate" -> I_CHAIN; case "humiliate" -> I_BROKEN; default -> I_CASTLE; };
        icon(g, gi, 52, y + 21);
        boolean muster = "muster".equals(w.m_128461_("state"));
        // Example: a mustering subjugation with 90,000,000 ms left reads "Subjugate · mustering,
        // 25h 0m left".
        String line = cap(goal) + (w.m_128471_("rebel") ? " · rebellion" : "") + " · "
                + (muster ? "mustering, " : "") + clock(w.m_128454_("left")) + " left";
        ui.text(g, line, 63, y + 21, 151, Ink.MUTED);
        // Centred bar: the attacker's lead fills left of centre, the defender's right of it.
        int bx0 = 52, bx1 = 214, by = y + 33, mid = (bx0 + bx1) / 2;
        g.m_280509_(bx0, by, bx1, by + 7, Ink.INK);
        g.m_280509_(bx0 + 1, by + 1, bx1 - 1, by + 6, -1648976);
        int score = w.m_128451_("score"), margin = Math.max(1, w.m_128451_("margin"));
        // score over margin, capped to -1 through 1; margin is kept at 1 or more. Example: score
        // 30, margin 100 gives 0.3, and with the middle at (52 + 214) / 2 = 133 the attacker's
        // colour fills round(80 * 0.3) = 24 pixels, from 109 to 133.
        float f = Math.max(-1f, Math.min(1f, score / (float) margin));
        int len = Math.round((mid - bx0 - 1) * Math.abs(f));
        if (f > 0) g.m_280509_(mid - len, by + 1, mid, by + 6, 0xFF000000 | rgb(w.m_128461_("ac")));
        if (f < 0) g.m_280509_(mid, by + 1, mid + len, by + 6, 0xFF000000 | rgb(w.m_128461_("dc")));
        g.m_280509_(mid, by - 1, mid + 1, by + 8, Ink.INK);    // the centre pin
        String sc = Math.abs(score) + "/" + margin;
        Ink.right(g, f_96547_, sc, 214, by + 10, Ink.MUTED);
        // A score of 0 reads Level. Otherwise the side with the lead is named, positive for the
        // attacker and negative for the defender.
        if (score == 0) g.m_280056_(f_96547_, "Level", 52, by + 10, Ink.INK, false);
        else ui.text(g, (score > 0 ? w.m_128461_("a") : w.m_128461_("d")) + " leads",
                52, by + 10, 162 - f_96547_.m_92895_(sc) - 6, Ink.INK);
        return by + 19;
    }

    // -- Codex ----------------------------------------------------------------------------------

    private static final String[][] CHAPTERS = {
        {"Realms", "A realm is founded with /realm found <name> <capital>, and its capital stands where you do. Others join by petition (/realm apply) or by summons. A realm rises through eight ranks -- Fledgling, Lordship, County, Duchy, Grand Duchy, Kingdom, Empire, Hegemony -- by its people, its towns, its land, its capital's rank and, at the top, the realms sworn to it. The crown's title follows the rank, in the culture and form the ruler chooses (/realm style)."},
        {"Land", "Land is claimed a chunk at a time (/realm land claim), up to a limit set by the realm's active people and its rank. Each town holds a fief around it that needs no claiming. Claimed land that no town with a steward covers is unguarded: an outsider who lingers there may break blocks. A realm whose people stop coming keeps its first day away free; after that its expansion locks, then its land decays, and at last it dissolves. A seal lets only the crown, stewards and members whose role grants claim build; a charter lets another realm build on your land."},
        {"Towns", "Towns are founded inside your land (/realm town found) and raised rank by rank -- hamlet, manor, village, keep, castle, town, city -- once enough is built there and the bill is paid. Each has a steward who rules it and may seal it. A town founded on open ground far from any realm is a colony: it holds a small foothold at once, and takes root as a hamlet once enough blocks are laid near its centre."},
        {"War", "A war is declared with a goal -- subjugate, humiliate or conquest -- and cannot win more than it asked for. It musters first (a warning), then the campaign begins. Score comes from holding the field on enemy ground near their towns and from taking towns -- a town is taken by holding its town square, the 3x3 chunks at its centre (/realm siege). Allies can be summoned. A war ends in parley, in capitulation, or when the campaign clock runs out and the score decides it. The first hotbar slots are keepsakes: a single weapon or tool there comes back to you when you die."},
        {"Sieges", "In peace a realm's land is closed: no outsider builds, breaks, burns or blasts there. In war it opens to the enemy alone. Walls are not banned but priced: stone breaks slowly, and siege shot wears masonry down a step at a time. What a siege struck can be repaired in one step. Engines may only be deployed where the war allows. In war, the crown or a marshal may plant a rally banner near the enemy; for a minute after respawning, the fallen may rally to it."},
        {"Oaths", "An alliance is sworn when both realms offer it (/realm ally offer). A realm may swear fealty to another, or have it demanded; a vassal serves its liege in war, and a realm that breaks faith is branded an oathbreaker. Covenants bind many realms at once. Peace can be bought with terms, and a treaty is a written book. Every deed goes into the Chronicle, and rulers earn epithets from what they do -- the Conqueror, the Faithless, the Builder."},
        {"Coin", "Money is struck coin: 1 gold = 8 silver = 64 bronze = 512 copper. A stall sells from any container it is raised on. Ore is scarce by design -- many small seams, no motherlodes -- so no realm can arm itself from its own ground alone; trade, tribute and war make up the rest."},
        {"Customs", "A crown may declare a feast in its capital (/realm feast declare). For its length everyone in the capital is under guest-right: no player and no soldier can hurt anyone there, so rivals may meet and talk, and guests who stay leave well fed. A proclamation (/realm proclaim) is read to the whole realm. Music marks the great moments of war and state; /music turns it off."},
    };
    /** Chapter icons, in {@link #CHAPTERS} order. */
    private static final int[] CHAPTER_ICONS =
            {I_CROWN, I_FLAG, I_TOWER, I_SWORDS, I_CASTLE, I_CLASP, I_COIN, I_LAUREL};

    /** Lines per codex page. */
    private static final int CODEX_LINES = 13;

    /** The open chapter's text, after its initial letter, broken into lines; the first two are narrower to clear the initial. */
    private List<String> codexLines() {
        // Breaks the chapter into lines word by word. The first letter is left out because
        // Ink.initial draws it large on the first page.
        String text = CHAPTERS[chapter][1];
        String rest = text.substring(1);        // the first letter is the initial
        List<String> out = new ArrayList<>();
        String[] words = rest.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // The first two lines are 143 wide and start at 255; the rest are 162 wide and start
            // at 236. Both end at 398.
            int width = out.size() < 2 ? 143 : 162;
            String tryLine = line.length() == 0 ? word : line + " " + word;
            // A single word wider than the line still goes on a line of its own, because the break
            // needs a non-empty line before it.
            if (f_96547_.m_92895_(tryLine) > width && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(tryLine);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private int textPages() {
        // Rounds up. Example: 30 lines give (30 + 12) / 13 = 3 pages, and an empty chapter still
        // has 1.
        return Math.max(1, (codexLines().size() + CODEX_LINES - 1) / CODEX_LINES);
    }
    /** The Realms chapter has one more page: the table of what each rank asks. */
    private int codexPages() {
        // The extra page exists only for chapter 0 and is always its last page.
        return textPages() + (chapter == 0 ? 1 : 0);
    }

    private void codex(GuiGraphics g) {
        Ink.heading(g, f_96547_, "The Codex", Ink.L0, Ink.L1, Ink.HEAD);
        g.m_280056_(f_96547_, "Contents", 52, 33, Ink.MUTED, false);
        for (int c = 0; c < CHAPTERS.length; c++) {
            // Contents rows are 15 pixels apart. Choosing one also sends codexPage back to the
            // first page.
            int y = 46 + c * 15;
            final int cc = c;
            boolean sel = c == chapter;
            boolean hov = ui.over(49, y - 3, 165, 14);
            Ink.wash(g, 49, y - 3, 214, y + 11, sel, hov);
            icon(g, CHAPTER_ICONS[c], 52, y);
            g.m_280056_(f_96547_, (c + 1) + ". " + CHAPTERS[c][0], 64, y, sel ? Ink.RUBRIC : Ink.INK, false);
            ui.region(49, y - 3, 165, 14, () -> { chapter = cc; codexPage = 0; click(); }, null);
        }

        Ink.heading(g, f_96547_, CHAPTERS[chapter][0], Ink.R0, Ink.R1, Ink.HEAD);
        int pages = codexPages();
        // Clamped again here, in case the chapter changed to one with fewer pages.
        codexPage = clamp(codexPage, 0, pages - 1);
        if (pages > 1) {
            centred(g, (codexPage + 1) + " / " + pages, 317, BTN_Y + 3, Ink.FAINT);
            if (codexPage > 0) ui.link(g, 236, BTN_Y + 3, "‹ back", () -> codexPage--, null, null);
            if (codexPage < pages - 1) ui.linkRight(g, 398, BTN_Y + 3, "next ›", () -> codexPage++, null, null);
        }
        // The last page of the Realms chapter is the rank table, drawn instead of any text.
        if (chapter == 0 && codexPage == pages - 1) { tierTable(g, 33); return; }

        List<String> lines = codexLines();
        int from = codexPage * CODEX_LINES;
        int y = 33;
        if (codexPage == 0) Ink.initial(g, f_96547_, CHAPTERS[chapter][1].charAt(0), 236, 34);
        for (int j = from; j < lines.size() && j < from + CODEX_LINES; j++, y += 11) {
            // The first two lines of the first page go beside the initial and 2 pixels lower.
            // Every other line starts at the left edge.
            int x = codexPage == 0 && j < 2 ? 255 : 236;     // beside the initial
            g.m_280056_(f_96547_, lines.get(j), x, y + (j < 2 && codexPage == 0 ? 2 : 0), Ink.INK, false);
        }
    }

    /** What each rank asks, read from {@link RealmTier}: members, towns, land and the capital's rank. */
    private void tierTable(GuiGraphics g, int y) {
        Ink.section(g, f_96547_, "What each rank asks", 236, y); y += 14;
        // fits gives each column's clip width for its value.
        final int[] cols = {306, 326, 346, 368};
        final int[] heads = {I_PEOPLE, I_TOWER, I_FLAG, I_CROWN};
        final int[] fits = {18, 18, 20, 30};               // the widest thing that column may hold
        for (int c = 0; c < cols.length; c++)
            icon(g, heads[c], cols[c], y);
        String[] tips = {"Members it needs", "Towns it needs", "Chunks of land it needs", "The rank its capital needs"};
        for (int c = 0; c < cols.length; c++)
            ui.hover(cols[c] - 1, y - 1, 10, 10, tips[c]);
        y += 11;
        g.m_280509_(236, y - 2, 398, y - 1, Ink.RULE);
        String[] seat = {"—", "hamlet", "manor", "village", "keep", "castle", "town", "city"};
        for (RealmTier t : RealmTier.values()) {
            // The viewer's rank is found by tierIdx matching the tier's ordinal. It is highlighted
            // only when the viewer has a realm.
            boolean ours = has() && t.ordinal() == i("tierIdx");
            int col = ours ? Ink.RUBRIC : Ink.INK;
            if (ours) Ink.wash(g, 233, y - 1, 400, y + 10, true, false);
            ui.text(g, t.label.replace(" Realm", ""), 236, y, cols[0] - 236 - 4, col);
            String[] v = {String.valueOf(t.reqMembers), String.valueOf(t.reqTowns),
                          String.valueOf(t.reqChunks), seat[Math.max(0, Math.min(seat.length - 1, t.reqCap))]};
            for (int c = 0; c < v.length; c++)
                g.m_280056_(f_96547_, Ink.fit(f_96547_, v[c], fits[c]), cols[c], y, col, false);
            y += 11;
        }
        y += 3;
        Ink.wrap(g, f_96547_, "People, towns, land and the capital's rank. A Kingdom, Empire and Hegemony also need 1, 2 and 3 vassals.",
                236, 398, y, 180, Ink.MUTED);
    }

    // -- Counting House -----------------------------------------------------------------------

    /** Three views: your stalls, the market, and the stall you stand at. */
    private void counting(GuiGraphics g) {
        Ink.heading(g, f_96547_, "Counting House", Ink.L0, Ink.L1, Ink.HEAD);
        int x = 52;
        // Three tabs across the page top. The open one is rubric with an underline, the disabled
        // one grey, and the others links. x steps past each label plus 8 pixels.
        for (int v = 0; v < 3; v++) {
            String label = v == V_STALLS ? "Your stalls" : v == V_MARKET ? "Market" : "This stall";
            // "This stall" is disabled unless the snapshot has a stall the player stands at.
            boolean enabled = v != V_HERE || d.m_128441_("stall");
            final int view = v;
            if (v == shopView) {
                g.m_280056_(f_96547_, label, x, 33, Ink.RUBRIC, false);
                g.m_280509_(x, 42, x + f_96547_.m_92895_(label), 43, Ink.RUBRIC);
                x += f_96547_.m_92895_(label);
            } else if (!enabled) {
                g.m_280056_(f_96547_, label, x, 33, -4673889, false);
                x += f_96547_.m_92895_(label);
            } else x = ui.link(g, x, 33, label, () -> { shopView = view; selMarket = -1; }, null, null);
            x += 8;
        }
        switch (shopView) {
            case V_MARKET -> market(g);
            // The V_HERE view draws nothing when the stall tag is missing; opening switches such a
            // view back to the stalls.
            case V_HERE -> { if (d.m_128441_("stall")) atStall(g); }
            default -> yourStalls(g);
        }
    }

    /** Your stalls on the left; the selected one's ledger and controls on the right. */
    private void yourStalls(GuiGraphics g) {
        ListTag stalls = list("stalls");
        // New stall is always enabled, because creation happens in chat against the block the
        // player looks at.
        button(g, 52, BTN_Y, 96, "New stall…", false, true,
                () -> chat("/shop create "),
                "Look at an empty chest or barrel on your realm's land, then name the stall");

        if (stalls.isEmpty()) {
            g.m_280056_(f_96547_, "You keep no stalls.", 52, 47, Ink.MUTED, false);
            Ink.wrap(g, f_96547_, "Raise one on an empty chest or barrel on your realm's land, or on land whose crown has chartered your realm.",
                    52, 214, 61, 170, Ink.FAINT);
            Ink.heading(g, f_96547_, "The Ledger", Ink.R0, Ink.R1, Ink.HEAD);
            return;
        }
        scrollStalls = clamp(scrollStalls, 0, Math.max(0, stalls.size() - STALL_ROWS));
        int y = LIST_TOP;
        for (int j = scrollStalls; j < stalls.size() && j < scrollStalls + STALL_ROWS; j++, y += 11) {
            final int i = j;
            CompoundTag t = stalls.m_128728_(j);
            boolean sel = j == selStall;
            boolean hov = ui.over(49, y - 1, 165, 11);
            Ink.wash(g, 49, y - 1, 214, y + 11 - 1, sel, hov);
            ListTag offers = t.m_128437_("offers", 10);
            if (!offers.isEmpty()) {
                // A stall's row shows the item of its first offer, or a coin when it offers
                // nothing.
                item(g, offers.m_128728_(0).m_128461_("item"), 52, y);
            } else icon(g, I_COIN, 52, y);
            String till = t.m_128461_("tillText");
            // The till is right-aligned with a width of at most 56. Another keeper's stall adds
            // that keeper's name.
            int tw = ui.textRight(g, till, 212, y, 56, Ink.MUTED);
            String name = t.m_128461_("n")
                    + (t.m_128471_("own") ? "" : " §8(" + t.m_128461_("keeper") + ")");
            ui.text(g, name, 63, y, 151 - tw - 8, Ink.INK);
            ui.region(49, y - 1, 165, 11, () -> { selStall = i; click(); }, null);
        }
        if (stalls.size() > STALL_ROWS) scrollHint(g, 217, 47, scrollStalls, stalls.size(), STALL_ROWS);

        // selStall is kept in range by clampSelections, so only a bound check is needed here.
        if (selStall < stalls.size()) {
            CompoundTag s = stalls.m_128728_(selStall);
            drawLedger(g, s, "The Ledger");
            keeperControls(g, s);
        }
    }

    /** The keeper's controls; most need the player to stand at the stall. */
    private void keeperControls(GuiGraphics g, CompoundTag s) {
        // atHand means the player is standing at this stall. Every control needs it, and Collect
        // also needs ownership and a till above 0.
        boolean at = s.m_128471_("atHand");
        boolean own = s.m_128471_("own");
        String away = "Stand at the stall and look at it to do this";
        final int BW = 52;
        button(g, 236, 162, BW, "Collect", false, at && own && s.m_128451_("till") > 0,
                () -> run("shop collect"),
                !at ? away : !own ? "Only the stall's owner may empty its till"
                        : "Take the till's coin into your purse");
        button(g, 236 + BW + 3, 162, BW, "Stock", false, at,
                () -> chat("/shop offer "),
                at ? "Hold the goods, then: price, coin (gold/silver/bronze/copper), and how many per lot" : away);
        button(g, 236 + 2 * (BW + 3), 162, BW, "Fund", false, at,
                () -> chat("/shop fund "),
                at ? "Put coin in the till, so the stall can buy" : away);
        button(g, 236 + BW + 3, BTN_Y, BW, "Close", true, at,
                () -> ask("Close the stall?",
                        "The stall is taken down; its goods and till come back to you.",
                        "Close it", "shop remove"),
                at ? "Close the stall: its goods and till come back to you. You will hold a button down to confirm."
                        : away);
    }

    /** A listing's note as a tip line, without its grey code and parentheses. */
    private static String cond(CompoundTag row) {
        // Example: a note of "§8(damaged)" becomes "As listed: damaged" and a line break. An empty
        // note gives an empty string, so the tip starts with the action.
        String n = row.m_128461_("note").replace("§8", "").trim();
        if (n.startsWith("(") && n.endsWith(")")) n = n.substring(1, n.length() - 1);
        return n.isEmpty() ? "" : "As listed: " + n + "\n";
    }

    /** A stall's listings: for sale, wanted and barter, with an unlist link on each when at hand. */
    private void drawLedger(GuiGraphics g, CompoundTag s, String title) {
        Ink.heading(g, f_96547_, title, Ink.R0, Ink.R1, Ink.HEAD);
        ui.text(g, "§l" + s.m_128461_("n"), 236, 33, 162, Ink.INK);
        int dist = s.m_128451_("dist");
        String where = s.m_128451_("x") + ", " + s.m_128451_("z") + (dist >= 0 ? " · " + dist + " m" : "");
        ui.text(g, "§8" + where + " · till " + s.m_128461_("tillText"), 236, 44, 162, Ink.MUTED);
        boolean at = s.m_128471_("atHand");
        if (!at) g.m_280056_(f_96547_, "§oStand at it to manage it", 236, 54, Ink.FAINT, false);

        ListTag offers = s.m_128437_("offers", 10);
        ListTag requests = s.m_128437_("requests", 10);
        ListTag barters = s.m_128437_("barters", 10);
        // All three lists share one y, and no new row starts below 148. A section heading is added
        // only when at least one row still fits under it.
        int y = 67;
        final int limit = 148;
        if (offers.isEmpty() && requests.isEmpty() && barters.isEmpty()) {
            g.m_280056_(f_96547_, "Nothing listed.", 236, y, Ink.MUTED, false);
        } else {
            if (!offers.isEmpty()) { Ink.section(g, f_96547_, "For sale", 236, y); y += 11; }
            for (int j = 0; j < offers.size() && y <= limit; j++, y += 11) {
                CompoundTag o = offers.m_128728_(j);
                ledgerRow(g, y, o.m_128461_("item"), o.m_128451_("count"), o.m_128461_("price"),
                        "×" + o.m_128451_("stock"), at ? "offer" : null, j + 1);
            }
            if (!requests.isEmpty() && y <= limit - 11) { Ink.section(g, f_96547_, "Wanted", 236, y); y += 11; }
            for (int j = 0; j < requests.size() && y <= limit; j++, y += 11) {
                CompoundTag q = requests.m_128728_(j);
                ledgerRow(g, y, q.m_128461_("item"), q.m_128451_("count"), q.m_128461_("price"),
                        "×" + q.m_128451_("wanted"), at ? "request" : null, j + 1);
            }
            if (!barters.isEmpty() && y <= limit - 11) { Ink.section(g, f_96547_, "Barter", 236, y); y += 11; }
            for (int j = 0; j < barters.size() && y <= limit; j++, y += 11) {
                CompoundTag b = barters.m_128728_(j);
                item(g, b.m_128461_("give"), 236, y);
                int rx = at ? unlist(g, "barter", j + 1, y) : 398;
                ui.text(g, b.m_128451_("giveCount") + " " + itemName(b.m_128461_("give"))
                        + " §8for " + b.m_128451_("wantCount") + " " + itemName(b.m_128461_("want")),
                        246, y, rx - 236 - 14, Ink.INK);
            }
        }
    }

    /** An unlist link at the right of a ledger row; returns its left edge. */
    private int unlist(GuiGraphics g, String kind, int n, int y) {
        // Returns the link's left edge minus 5, and the row's price and name are fitted left of
        // it.
        return ui.linkRight(g, 398, y, "x", () -> run("shop unlist " + kind + " " + n), null,
                "Unlist it — the goods go back to the keeper") - 5;
    }

    /** One priced row: the item, count and name on the left, price and quantity on the right. */
    private void ledgerRow(GuiGraphics g, int y, String id, int count, String price, String n, String unlistKind, int index) {
        // The right-hand text is placed first, and the name gets what is left; the 16 covers the
        // item picture and gaps.
        item(g, id, 236, y);
        int rx = unlistKind != null ? unlist(g, unlistKind, index, y) : 398;
        String right = price + (n.isEmpty() ? "" : " §8" + n);
        int rw = f_96547_.m_92895_(right);
        g.m_280056_(f_96547_, right, rx - rw, y, Ink.INK, false);
        ui.text(g, count + " " + itemName(id), 246, y, rx - 236 - 16 - rw, Ink.INK);
    }

    /** Every market listing matching the search, sorted by kind, item name, then price. */
    private List<CompoundTag> marketRows() {
        // The query is matched without case against the item's display name, the stall name and
        // the realm name. An empty query keeps every listing.
        String q = search == null ? "" : search.m_94155_().trim().toLowerCase();
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag t : tags(list("market"))) {
            if (!q.isEmpty() && !itemName(t.m_128461_("item")).toLowerCase().contains(q)
                    && !t.m_128461_("stall").toLowerCase().contains(q) && !t.m_128461_("realm").toLowerCase().contains(q)) {
                continue;
            }
            out.add(t);
        }
        // kind is compared in reverse string order, so a "buy" listing follows any kind whose name
        // sorts after "buy". Ties go by item name, ignoring case, then by price from low to high.
        out.sort((a, b) -> {
            int k = a.m_128461_("kind").compareTo(b.m_128461_("kind"));
            if (k != 0) return -k;
            int c = itemName(a.m_128461_("item")).compareToIgnoreCase(itemName(b.m_128461_("item")));
            return c != 0 ? c : Integer.compare(a.m_128451_("price"), b.m_128451_("price"));
        });
        return out;
    }

    /** The market: the filtered listing on the left, the selected listing's stall on the right. */
    private void market(GuiGraphics g) {
        // The search field's frame; the field itself is the EditBox placed here in init.
        g.m_280509_(52, 44, 214, 56, -10864094);
        g.m_280509_(53, 45, 213, 55, -12901354);
        icon(g, I_EYE, 54, 46);
        if (search != null && search.m_94155_().isEmpty() && !search.m_93696_()) {
            g.m_280056_(f_96547_, "search goods, stalls, realms", 65, 46, -6517904, false);
        }
        List<CompoundTag> rows = marketRows();
        scrollMarket = clamp(scrollMarket, 0, Math.max(0, rows.size() - MARKET_ROWS));
        int y = MARKET_TOP;
        // Separates an empty market from a query that matches nothing.
        if (rows.isEmpty()) g.m_280056_(f_96547_, list("market").isEmpty()
                ? "No stall has anything listed." : "Nothing matches.", 52, y, Ink.MUTED, false);
        for (int j = scrollMarket; j < rows.size() && j < scrollMarket + MARKET_ROWS; j++, y += 11) {
            final int row = j;
            CompoundTag t = rows.get(j);
            boolean sel = j == selMarket;
            boolean hov = ui.over(49, y - 1, 165, 11);
            Ink.wash(g, 49, y - 1, 214, y + 11 - 1, sel, hov);
            item(g, t.m_128461_("item"), 52, y);
            boolean buys = "buy".equals(t.m_128461_("kind"));
            // Buying listings show their price prefixed with a green "pays".
            String price = (buys ? "§2pays " : "") + t.m_128461_("priceText");
            int pw = f_96547_.m_92895_(price);
            g.m_280056_(f_96547_, price, 212 - pw, y, Ink.INK, false);
            ui.text(g, t.m_128451_("count") + " " + itemName(t.m_128461_("item")),
                    62, y, 146 - pw, Ink.INK);
            ui.region(49, y - 1, 165, 11, () -> { selMarket = row; click(); }, null);
        }
        if (rows.size() > MARKET_ROWS) scrollHint(g, 217, MARKET_TOP, scrollMarket, rows.size(), MARKET_ROWS);

        Ink.heading(g, f_96547_, "The Stall", Ink.R0, Ink.R1, Ink.HEAD);
        if (selMarket >= 0 && selMarket < rows.size()) {
            CompoundTag t = rows.get(selMarket);
            ui.text(g, "§l" + t.m_128461_("stall"), 236, 33, 162, Ink.INK);
            ui.text(g, "§8kept by " + t.m_128461_("keeper")
                    + (t.m_128461_("realm").isEmpty() ? "" : " of " + t.m_128461_("realm")), 236, 44, 162, Ink.MUTED);
            int dist = t.m_128451_("dist");
            // A negative distance means the stall is in another world. Otherwise the distance gets
            // a compass bearing from the player.
            String way = dist < 0 ? "in another world" : dist + " m " + bearing(t.m_128451_("x"), t.m_128451_("z"));
            fact(g, I_FLAG, 236, 58, "At", t.m_128451_("x") + ", " + t.m_128451_("y") + ", " + t.m_128451_("z"));
            fact(g, I_EYE, 236, 70, "", way);
            boolean buys = "buy".equals(t.m_128461_("kind"));
            Ink.section(g, f_96547_, buys ? "It buys" : "It sells", 236, 86);
            ledgerRow(g, 97, t.m_128461_("item"), t.m_128451_("count"), t.m_128461_("priceText"),
                    (buys ? "wants " : "") + "×" + t.m_128451_("n"), null, 0);
            int yy = 113;
            Ink.section(g, f_96547_, "Also at this stall", 236, yy); yy += 11;
            int shown = 0;
            // Other listings of the same stall share its key.
            for (CompoundTag o : tags(list("market"))) {
                // Listings with the same key belong to the same stall. The selected listing itself
                // is skipped, and rows stop below y 189.
                if (o == t || !o.m_128461_("key").equals(t.m_128461_("key"))) continue;
                if (yy > 189) break;
                boolean ob = "buy".equals(o.m_128461_("kind"));
                ledgerRow(g, yy, o.m_128461_("item"), o.m_128451_("count"),
                        (ob ? "§2pays " : "") + o.m_128461_("priceText"), "", null, 0);
                yy += 11; shown++;
            }
            if (shown == 0) g.m_280056_(f_96547_, "nothing else", 236, yy, Ink.FAINT, false);
        } else {
            Ink.wrap(g, f_96547_, "Every stall on the server, and what it sells and buys. Choose a line to see where it stands. To trade, walk there and right-click the stall.",
                    236, 398, 33, 198, Ink.MUTED);
        }
    }

    /** The stall the player stands at: buy, barter and sell; its ledger instead when the player manages it. */
    private void atStall(GuiGraphics g) {
        CompoundTag stall = d.m_128469_("stall");
        ListTag offers = stall.m_128437_("offers", 10);
        ListTag barters = stall.m_128437_("barters", 10);
        ListTag requests = stall.m_128437_("requests", 10);
        int y = 47;
        Ink.section(g, f_96547_, "For sale", 52, y); y += 12;
        if (offers.isEmpty()) { g.m_280056_(f_96547_, "nothing", 62, y, Ink.MUTED, false); y += 10; }
        // Sale rows stop below y 150 to leave room for barter.
        for (int j = 0; j < offers.size() && y <= 150; j++, y += 11) {
            CompoundTag o = offers.m_128728_(j);
            item(g, o.m_128461_("item"), 52, y);
            // A lot with no stock left shows "sold out" and gets no buy link.
            boolean out = o.m_128451_("stock") <= 0;
            int rx = 214;
            if (!out) {
                final int n = j + 1;
                final String it = o.m_128461_("item");
                // Shift-click prefills the command to choose how many; a plain click buys one lot.
                rx = ui.linkRight(g, 214, y, "buy", () -> {
                    if (m_96638_()) chat("/shop buy " + n + " ");
                    else run("shop buy " + n + " 1 " + it);
                }, null, cond(o) + "Buy one lot · shift-click to choose how many") - 6;
            }
            String price = out ? "§8sold out" : o.m_128461_("price");
            int pw = f_96547_.m_92895_(price);
            g.m_280056_(f_96547_, price, rx - pw, y, Ink.INK, false);
            ui.text(g, o.m_128451_("count") + " " + itemName(o.m_128461_("item")),
                    62, y, rx - 52 - 16 - pw, out ? Ink.MUTED : Ink.INK);
        }
        y += 6;
        Ink.section(g, f_96547_, "Barter", 52, y); y += 12;
        if (barters.isEmpty()) { g.m_280056_(f_96547_, "nothing", 62, y, Ink.MUTED, false); }
        // Barter rows stop below y 168, and a trade link appears only while stock remains.
        for (int j = 0; j < barters.size() && y <= 168; j++, y += 11) {
            CompoundTag b = barters.m_128728_(j);
            item(g, b.m_128461_("give"), 52, y);
            int rx = 214;
            if (b.m_128451_("stock") > 0) {
                final int n = j + 1;
                final String give = b.m_128461_("give");
                rx = ui.linkRight(g, 214, y, "trade",
                        () -> run("shop trade " + n + " " + give), null,
                        cond(b) + "Hand over what it asks, take what it gives") - 6;
            }
            ui.text(g, b.m_128451_("giveCount") + " " + itemName(b.m_128461_("give"))
                    + " §8for " + b.m_128451_("wantCount") + " " + itemName(b.m_128461_("want")),
                    62, y, rx - 52 - 10, b.m_128451_("stock") > 0 ? Ink.INK : Ink.MUTED);
        }

        // A stall the player may manage shows its ledger and controls on the right; otherwise the
        // right page shows what the stall buys.
        if (stall.m_128471_("manage")) {
            drawLedger(g, stall, "Your Stall");
            keeperControls(g, stall);
        } else {
            Ink.heading(g, f_96547_, "The Stall", Ink.R0, Ink.R1, Ink.HEAD);
            ui.text(g, "§l" + stall.m_128461_("n"), 236, 33, 162, Ink.INK);
            ui.text(g, "§8kept by " + stall.m_128461_("keeper")
                    + (stall.m_128461_("realm").isEmpty() ? "" : " of " + stall.m_128461_("realm")), 236, 44, 162, Ink.MUTED);
            Ink.section(g, f_96547_, "It buys", 236, 57);
            int yr = 69;
            if (requests.isEmpty()) { g.m_280056_(f_96547_, "nothing", 246, yr, Ink.MUTED, false); }
            for (int j = 0; j < requests.size() && yr <= 140; j++, yr += 11) {
                CompoundTag q = requests.m_128728_(j);
                item(g, q.m_128461_("item"), 236, yr);
                // Selling is offered only when the stall can pay and still wants the item;
                // otherwise the price becomes "till empty".
                boolean can = q.m_128471_("canPay") && q.m_128451_("wanted") > 0;
                int rx = 398;
                if (can) {
                    final int n = j + 1;
                    final String want = q.m_128461_("item");
                    rx = ui.linkRight(g, 398, yr, "sell",
                            () -> run("shop sell " + n + " " + want), null,
                            "Sell them one lot from your pack") - 6;
                }
                String price = can ? q.m_128461_("price") : "§8till empty";
                int pw = f_96547_.m_92895_(price);
                g.m_280056_(f_96547_, price, rx - pw, yr, Ink.INK, false);
                ui.text(g, q.m_128451_("count") + " " + itemName(q.m_128461_("item")),
                        246, yr, rx - 236 - 16 - pw, can ? Ink.INK : Ink.MUTED);
            }
            Ink.wrap(g, f_96547_, "Coin comes from, and goes to, the purse you carry.",
                    236, 398, 168, 198, Ink.FAINT);
        }
    }

    // -- Item helpers ---------------------------------------------------------------------------

    /** The item stack for an id; unknown ids (and air) resolve to the empty stack. */
    private ItemStack stack(String id) {
        // Each id is looked up once and cached, misses included, for as long as the screen lives.
        // An id that does not parse caches the empty stack.
        return stacks.computeIfAbsent(id, key -> {
            ResourceLocation rl = ResourceLocation.m_135820_(key);
            if (rl == null) return ItemStack.f_41583_;
            Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
            // Air counts as no item, so both air and unknown ids draw a coin and show the raw id.
            return item != null && item != Items.f_41852_ ? new ItemStack(item) : ItemStack.f_41583_;
        });
    }

    /** The item's display name, or the id itself when it is not an item. */
    private String itemName(String id) {
        ItemStack st = stack(id);
        // An empty stack means the raw id is shown in place of a name.
        return st.m_41619_() ? id : st.m_41786_().getString();
    }

    /** The item at half scale, or a coin icon when the id is not an item. */
    private void item(GuiGraphics g, String id, int x, int y) {
        ItemStack st = stack(id);
        if (st.m_41619_()) {
            icon(g, I_COIN, x, y);
            return;
        }
        // The item is drawn at half scale, so its 16-pixel picture fills an 8-pixel row slot.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        g.m_280480_(st, 0, 0);
        g.m_280168_().m_85849_();
    }

    /** An eight-point bearing from the player to a block; {@code "here"} within two blocks. */
    private static String bearing(int x, int z) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return "";
        // Measured to the block's centre, hence the 0.5. Within two blocks (a squared distance
        // under 4) it reads "here".
        double dx = x + 0.5 - p.m_20185_(), dz = z + 0.5 - p.m_20189_();
        if (dx * dx + dz * dz < 4) return "here";
        // The angle is 0 toward negative z (north) and 90 toward positive x (east). Examples: dx
        // 10, dz 0 gives 90, which is index 2, E; dx 0, dz -10 gives 0, which is N.
        double a = Math.toDegrees(Math.atan2(dx, -dz));
        String[] c = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // floorMod folds negative angles into range. Example: -90 degrees rounds to -2, which
        // folds to 6, W.
        return c[Math.floorMod(Math.round(a / 45.0), 8)];
    }

    // -- Founding: the Court page without a realm ---------------------------------------------

    private void founding(GuiGraphics g) {
        Ink.heading(g, f_96547_, "A Charter", Ink.L0, Ink.L1, Ink.HEAD);
        centred(g, "You swear to no crown.", 133, 41, Ink.INK);
        centredWrap(g, "Found a realm of your own, or petition one that stands.",
                133, 61, 162, 3, Ink.MUTED);
        // A grey shield marked "?" stands in for the realm the player does not have.
        shield(g, "#8a8a8a", 109, 85, "?");
        centredWrap(g, "The Land map, the Codex and the market are open to you.",
                133, BTN_Y - 1, 162, 2, Ink.FAINT);

        Ink.heading(g, f_96547_, "Your Choice", Ink.R0, Ink.R1, Ink.HEAD);
        g.m_280056_(f_96547_, "/realm found <name> <capital>", 236, 39, Ink.MUTED, false);
        g.m_280056_(f_96547_, "/realm apply <realm>", 236, 51, Ink.MUTED, false);
        // Both buttons only prefill the chat line.
        button(g, 257, 120, 120, "Found a realm…", false, true,
                () -> chat("/realm found "), "/realm found <name> <capital> — name your realm and its capital");
        button(g, 257, 142, 120, "Join a realm…", false, true,
                () -> chat("/realm apply "), "Petition a realm to take you in");
    }

    // -- Roll of Realms -------------------------------------------------------------------------

    private List<CompoundTag> rollRows() {
        List<CompoundTag> rows = tags(list("roll"));
        // The values are negated, so higher might or renown sorts first.
        Comparator<CompoundTag> byMight = Comparator.comparingInt(t -> -t.m_128451_("might"));
        Comparator<CompoundTag> byRenown = Comparator.comparingInt(t -> -t.m_128451_("renown"));
        // Oldest first; a realm with no founding date sorts last.
        Comparator<CompoundTag> byAge = Comparator.comparingLong(
                t -> t.m_128454_("born") <= 0 ? Long.MAX_VALUE : t.m_128454_("born"));
        Comparator<CompoundTag> cmp = switch (rollSort) {
            case BY_RENOWN -> byRenown;
            case BY_AGE -> byAge;
            default -> byMight;
        };
        // Ties fall back to name order, so equal rows keep a stable place.
        rows.sort(cmp.thenComparing(t -> t.m_128461_("n"), String.CASE_INSENSITIVE_ORDER));
        // Returns a new list, so sorting never reorders the snapshot's own roll.
        return rows;
    }

    /** The roll: sort buttons and the ranked list on the left, the selected realm on the right. */
    private void roll(GuiGraphics g) {
        Ink.heading(g, f_96547_, "Roll of Realms", Ink.L0, Ink.L1, Ink.HEAD);

        final int bw = 52;
        for (int j = 0; j < ROLL_SORTS.length; j++) {
            final int jj = j;
            // The open sort's button is drawn as selected. Choosing another sort sends the list
            // back to the top.
            ui.button(g, 52 + j * (bw + 3), 31, bw, 16, ROLL_SORTS[j], null, Ink.VELLUM, true,
                    rollSort == j, () -> { if (rollSort != jj) { rollSort = jj; scrollRoll = 0; click(); } }, null,
                    j == BY_MIGHT ? "Rank, land, sworn men, towns, vassals and wars won"
                        : j == BY_RENOWN ? "Wars won and oaths kept, less oaths broken"
                        : "The oldest realms first");
        }
        List<CompoundTag> rows = rollRows();
        String mine = has() ? s("id") : "";
        // Keeps the selected realm when it is still on the roll. Otherwise it picks the viewer's
        // own realm, then the first row, and null for an empty roll.
        if (selRoll == null || rows.stream().noneMatch(t -> t.m_128461_("id").equals(selRoll)))
            selRoll = !mine.isEmpty() ? mine : rows.isEmpty() ? null : rows.get(0).m_128461_("id");

        int y = 49;
        if (rows.isEmpty()) centredWrap(g, "No realm has been founded yet. Be the first.",
                133, y + 20, 162, 3, Ink.MUTED);
        scrollRoll = clamp(scrollRoll, 0, Math.max(0, rows.size() - ROLL_ROWS));
        // Seven rows of 21 pixels from y 49 end at 196, the same 147-pixel height given to the
        // scroll bar below.
        for (int j = scrollRoll; j < rows.size() && j < scrollRoll + ROLL_ROWS; j++, y += ROLL_ROW) {
            CompoundTag t = rows.get(j);
            String id = t.m_128461_("id");
            boolean sel = id.equals(selRoll);
            boolean hov = ui.over(49, y - 1, 165, 21);
            Ink.wash(g, 49, y - 1, 214, y + ROLL_ROW - 1, sel, hov);
            if (id.equals(mine)) { // a frame around your own realm's row
                // The viewer's own row gets a one-pixel frame on all four sides, over its wash.
                int c = -4617682; g.m_280509_(49, y - 1, 214, y, c); g.m_280509_(49, y - 2 + ROLL_ROW, 214, y - 1 + ROLL_ROW, c);
                g.m_280509_(49, y - 1, 50, y - 1 + ROLL_ROW, c); g.m_280509_(213, y - 1, 214, y - 1 + ROLL_ROW, c);
            }
            String rank = String.valueOf(j + 1);
            // The rank number is the row's place in the open sort, and the first three are drawn
            // in rubric.
            g.m_280056_(f_96547_, rank, 58 - f_96547_.m_92895_(rank) / 2, y + 6, j < 3 ? Ink.RUBRIC : Ink.MUTED, false);
            if (!flag(g, id, 66, y + 6, false)) swatch(g, 67, y + 6, t.m_128461_("c"));
            final int tx = 80;
            ui.text(g, t.m_128461_("n"), tx, y, 214 - tx - 3, Ink.INK);
            ui.text(g, rollLine(t), tx, y + 10, 214 - tx - 3, Ink.MUTED);
            ui.region(49, y - 1, 165, 21, () -> { if (!id.equals(selRoll)) { selRoll = id; click(); } }, null);
        }
        if (rows.size() > ROLL_ROWS) Ink.scroll(g, 217, 49, 147, scrollRoll, rows.size(), ROLL_ROWS);

        CompoundTag open = null; int rank = 0;
        // The rank passed on is the selected realm's 1-based place in the sorted rows.
        for (int j = 0; j < rows.size(); j++) if (rows.get(j).m_128461_("id").equals(selRoll)) { open = rows.get(j); rank = j + 1; }
        if (open == null) { Ink.heading(g, f_96547_, "A Realm", Ink.R0, Ink.R1, Ink.HEAD); return; }
        rollRealm(g, open, rank, rows.size(), open.m_128461_("id").equals(mine));
    }

    /** A row's second line, matching the open sort. */
    private String rollLine(CompoundTag t) {
        // A negative days value means no founding date is known.
        int days = t.m_128451_("days");
        return switch (rollSort) {
            case BY_RENOWN -> t.m_128451_("wins") + " won · " + t.m_128451_("kept") + " kept · "
                    + t.m_128451_("broken") + " broken";
            case BY_AGE -> days < 0 ? "founded before the records" : days == 0 ? "founded today" : "founded " + days(days) + " ago";
            default -> {
                // Example Might line: "Duchy · 12 sworn · 2 vassals · at war". At war replaces the
                // liege note, because the else branch adds the liege only in peace.
                StringBuilder b = new StringBuilder(t.m_128461_("tier")).append(" · ").append(t.m_128451_("m")).append(" sworn");
                if (t.m_128451_("v") > 0) b.append(" · ").append(t.m_128451_("v")).append(t.m_128451_("v") == 1 ? " vassal" : " vassals");
                if (t.m_128471_("war")) b.append(" · at war");
                else if (t.m_128441_("liege")) b.append(" · vassal of ").append(t.m_128461_("liege"));
                yield b.toString();
            }
        };
    }

    /** The selected realm: flag, ruler, facts, its place in the open sort, and actions. */
    private void rollRealm(GuiGraphics g, CompoundTag t, int rank, int of, boolean own) {
        String id = t.m_128461_("id"), name = t.m_128461_("n");
        // The realm's name is clipped to 138 pixels to fit the page heading.
        Ink.heading(g, f_96547_, Ink.fit(f_96547_, name, 138), Ink.R0, Ink.R1, Ink.HEAD);

        int fx = 240, fy = 36;
        // Without a flag, a plain field in the realm's colour fills the same space, so the text
        // beside it lines up either way.
        if (!flag(g, id, fx, fy, true)) {       // no flag: a plain field in the realm's colour
            g.m_280509_(fx - 1, fy - 1, fx + FlagArt.W + 1, fy + FlagArt.H + 1, Ink.INK);
            g.m_280509_(fx, fy, fx + FlagArt.W, fy + FlagArt.H, 0xFF000000 | rgb(t.m_128461_("c")));
        }

        // Beside the flag: ruler, co-ruler, epithet, age.
        int tx = fx + FlagArt.W + 8, tw = 398 - tx, y = 33;
        String ruler = t.m_128461_("ruler");
        y = wrapLeft(g, ruler.isEmpty() ? "No crown sits" : ruler, tx, y, tw, 2, Ink.INK);
        if (!t.m_128461_("coRuler").isEmpty()) y = wrapLeft(g, "& " + t.m_128461_("coRuler"), tx, y, tw, 1, Ink.INK);
        if (!t.m_128461_("epithet").isEmpty()) { ui.text(g, t.m_128461_("epithet"), tx, y, tw, -6262742); y += 10; }
        int days = t.m_128451_("days");
        String age = days < 0 ? "" : days == 0 ? "founded today" : days(days) + " old";
        // The age sits beside the flag when there is room, else on the rank line.
        boolean ageBeside = !age.isEmpty() && y <= 63;
        if (ageBeside) ui.text(g, age, tx, y, tw, Ink.MUTED);

        int x = 236, yy = 80, dy = 11;
        Ink.divider(g, 246, 388, yy - 5);
        fact(g, I_CROWN, x, yy, "Rank", t.m_128461_("tier") + (ageBeside ? "" : age.isEmpty() ? "" : " · " + age));
        fact(g, I_FLAG, x, yy += dy, "Land", t.m_128451_("land") + " chunks · " + t.m_128451_("towns") + (t.m_128451_("towns") == 1 ? " town" : " towns"));
        fact(g, I_PEOPLE, x, yy += dy, "Sworn", t.m_128451_("m") + (own && i("online") > 0 ? "  §8(" + i("online") + " online now)" : ""));
        if (!t.m_128461_("capital").isEmpty())
            fact(g, I_TOWER, x, yy += dy, "Capital", t.m_128461_("capital"));
        if (t.m_128441_("liege"))
            fact(g, I_CLASP, x, yy += dy, "Liege", t.m_128461_("liege"));
        String vassals = t.m_128461_("vassals");
        fact(g, I_CHAIN, x, yy += dy, "Vassals", vassals.isEmpty() ? "none" : vassals);
        fact(g, I_SWORDS, x, yy += dy, "Wars", t.m_128451_("wins") + " won" + (t.m_128471_("war") ? " · at war now" : ""));
        fact(g, I_SCROLL, x, yy += dy, "Oaths", t.m_128451_("kept") + " kept · " + t.m_128451_("broken") + " broken");
        // Under Might the server's own rank is shown when it sent one; otherwise the list position.
        int shownRank = rollSort == BY_MIGHT && t.m_128441_("rank") ? t.m_128451_("rank") : rank;
        // The pool is at least the rows listed, so a rank never reads higher than its total even
        // when rollTotal is missing.
        int pool = Math.max(of, i("rollTotal"));
        fact(g, I_LAUREL, x, yy += dy, ROLL_SORTS[rollSort],
                (rollSort == BY_AGE ? "" : rollScore(t) + "  ")
                        + "§8(rank " + shownRank + " of " + pool + ")");

        final int bw = 79, x2 = 236 + bw + 4;
        // Closes the book first, then sends the chronicle command for this realm's first page, so
        // the reply is read in chat.
        button(g, 236, BTN_Y, bw, "Chronicle", false, true,
                () -> { m_7379_(); run("realm chronicle " + name + " 1"); }, "Read " + name + "'s chronicle in the chat");
        if (own) {
            button(g, x2, BTN_Y, bw, "The Court", false, true,
                    () -> { lastTab = COURT; tab = COURT; }, "Open your own realm's Court");
        } else {
            boolean ally = kind("ally").stream().anyMatch(r -> r.m_128461_("id").equals(id));
            boolean theirs = kind("ally_in").stream().anyMatch(r -> r.m_128461_("id").equals(id)); // they offered: accepting seals it
            boolean sent = kind("ally_out").stream().anyMatch(r -> r.m_128461_("id").equals(id));
            // Offering needs a realm, the diplomacy power, and no alliance or outgoing offer
            // already in place. When the other realm offered first, the same command accepts
            // theirs.
            boolean can = has() && may(P_DIPLOMACY) && !ally && !sent;
            button(g, x2, BTN_Y, bw, theirs ? "Accept…" : "Envoy…", false, can,
                    () -> ask(theirs ? "Accept " + name + "'s alliance?" : "Send an envoy to " + name + "?",
                            theirs ? name + " has offered you alliance. Accepting seals it at once, and the realms hear of it."
                                   : "Your realm offers " + name + " alliance. They answer it in their own Chancery.",
                            theirs ? "Seal it" : "Send it", "realm ally offer " + id),
                    !has() ? "Found or join a realm first" : ally ? "Already your ally"
                            : sent ? "Your offer is already sent" : !may(P_DIPLOMACY) ? "Only those who may treat with realms"
                            : theirs ? "They have offered you alliance: answer it" : "Offer " + name + " alliance");
        }
    }

    /** The figure the roll is sorted by: renown under Renown, else might. */
    private String rollScore(CompoundTag t) {
        // Formatted with grouping separators for the default locale, e.g. 12345 as "12,345".
        return String.format("%,d", rollSort == BY_RENOWN ? t.m_128451_("renown") : t.m_128451_("might"));
    }

    /** Left-aligned wrap; returns the y after it, and shows the full text on hover when clipped. */
    private int wrapLeft(GuiGraphics g, String s, int x, int y, int maxWidth, int maxLines, int color) {
        // Lines beyond maxLines are dropped, and the full text is shown on hover over the drawn
        // lines instead.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(s), maxWidth);
        int y0 = y;
        for (int j = 0; j < lines.size() && j < maxLines; j++, y += 10)
            g.m_280649_(f_96547_, lines.get(j), x, y, color, false);
        if (lines.size() > maxLines) ui.hover(x, y0, maxWidth, y - y0, s);
        return y;
    }

    // -- The ribbon along the bottom of the book ---------------------------------------------

    private void ribbon(GuiGraphics g) {
        int y = Ink.RIBBON_Y;
        // On the Roll: the count of realms, and what the open sort measures.
        if (tab == ROLL) {
            // On the Roll, the ribbon shows the roll's size and what the open sort measures, each
            // clipped to half the ribbon.
            int n = i("rollTotal");
            String l = n + (n == 1 ? " realm" : " realms") + " on the roll";
            String r = switch (rollSort) {
                case BY_RENOWN -> "Renown: wars won, oaths kept and broken";
                case BY_AGE -> "Age: the first founded first";
                default -> "Might: rank, land, sworn, vassals, wars";
            };
            int half = 165;
            g.m_280056_(f_96547_, Ink.fit(f_96547_, l, half), 54, y, Ink.CREAM, true);
            String rf = Ink.fit(f_96547_, r, half);
            g.m_280056_(f_96547_, rf, 396 - f_96547_.m_92895_(rf), y, Ink.GOLD, true);
            return;
        }
        // Without a realm, only the mod's name is centred.
        if (!has()) {
            Ink.centred(g, f_96547_, "Draroza", 225, y, Ink.CREAM);
            return;
        }
        // At war, the word is tinted rather than cream.
        boolean war = !list("wars").isEmpty();
        String w = war ? "⚔ At war" : "At peace";
        g.m_280056_(f_96547_, w, 396 - f_96547_.m_92895_(w), y, war ? -16246 : Ink.CREAM, true);
        String tier = s("tier");
        // The tier is centred on a fixed point; the realm's name gets the width left of it.
        int cx = 225;
        g.m_280056_(f_96547_, tier, cx - f_96547_.m_92895_(tier) / 2, y, Ink.GOLD, true);
        // The name is clipped to end 10 pixels before the tier. Example: a 40-pixel tier leaves
        // 225 - 20 - 64 = 141 pixels.
        String realm = Ink.fit(f_96547_, s("realm"), cx - f_96547_.m_92895_(tier) / 2 - 54 - 10);
        g.m_280056_(f_96547_, realm, 54, y, Ink.CREAM, true);
    }

    // -- Palette: the realm's banner colour ---------------------------------------------------

    private static final String[] SWATCHES = {
        "#b33a3a", "#7a1f1a", "#d4762c", "#c9a227", "#6b8e23", "#2e6b3a",
        "#2a7f7a", "#2d5c9e", "#1f3a6b", "#5b3a8c", "#8c3a6b", "#6b4a2a",
        "#e8e0cc", "#8a8a8a", "#3a3a3a", "#141414",
    };

    /** Swatch positions: two rows of eight. */
    private static int swatchX(int j) { return 249 + (j % 8) * 17; }
    /**
     * Two rows of eight, 17 pixels apart. Example: swatch 9 sits at x 249 + 17 = 266 and y 104 +
     * 17 = 121.
     */
    private static int swatchY(int j) { return 104 + (j / 8) * 17; }

    private void paletteDraw(GuiGraphics g) {
        g.m_280168_().m_85836_();
        // Pushed 200 forward, under the other plates' 300, so a confirmation opened later draws
        // over it.
        g.m_280168_().m_252880_(0, 0, 200);
        final int x0 = 242, y0 = 88, x1 = 392, y1 = 142;
        // A click anywhere outside a swatch closes the palette.
        ui.region(-4000, -4000, W + 8000, H + 8000, () -> palette = false, () -> palette = false);
        Ink.nine(g, Ink.ORN, x0 - 2, y0 - 2, x1 - x0 + 4, y1 - y0 + 4, 0, 16, 32, 32, 5, 512, 256);
        g.m_280056_(f_96547_, "Choose a banner colour", x0 + 5, y0 + 3, Ink.RUBRIC, false);
        for (int j = 0; j < SWATCHES.length; j++) {
            int sx = swatchX(j), sy = swatchY(j);
            final int jj = j;
            boolean h = ui.over(sx, sy, 14, 14);
            g.m_280509_(sx - 1, sy - 1, sx + 15, sy + 15, h ? -1917330 : Ink.INK);
            g.m_280509_(sx, sy, sx + 14, sy + 14, 0xFF000000 | rgb(SWATCHES[j]));
            // Sends the swatch's hex as it stands, e.g. "realm banner #2d5c9e", and closes the
            // palette first.
            ui.region(sx, sy, 14, 14, () -> { palette = false; click(); run("realm banner " + SWATCHES[jj]); }, null);
            ui.hover(sx, sy, 14, 14, SWATCHES[j]);
        }
        g.m_280168_().m_85849_();
    }

    // -- Helpers -----------------------------------------------------------------------------

    /** The snapshot's relations of one kind. */
    private List<CompoundTag> kind(String k) {
        // Collects the relation rows of one kind. An unknown kind gives an empty list, which the
        // pages show as "none".
        List<CompoundTag> out = new ArrayList<>();
        ListTag rel = list("relations");
        for (int j = 0; j < rel.size(); j++) {
            CompoundTag t = rel.m_128728_(j);
            if (k.equals(t.m_128461_("k"))) out.add(t);
        }
        return out;
    }

    /**
     * Copies the list's compounds into a Java list, so the pages can use for-each loops and sort
     * without touching the ListTag.
     */
    private static List<CompoundTag> tags(ListTag l) {
        List<CompoundTag> out = new ArrayList<>();
        for (int j = 0; j < l.size(); j++) out.add(l.m_128728_(j));
        return out;
    }

    /**
     * Capitalises only the first letter; an empty string comes back as it is.
     */
    private static String cap(String str) {
        return str.isEmpty() ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /** Milliseconds as minutes, hours and minutes, or days and hours. */
    private static String clock(long left) {
        // Examples: 1,800,000 ms reads "30m", 90,000,000 ms reads "25h 0m", and three days reads
        // "3d 0h". Below 48 hours it stays in hours.
        long m = left / 60000L;
        if (m < 60) return m + "m";
        long h = m / 60;
        return h < 48 ? h + "h " + (m % 60) + "m" : (h / 24) + "d " + (h % 24) + "h";
    }

    /**
     * 1 gives "a day"; any other count, 0 included, gives "<n> days".
     */
    private static String days(int n) {
        return n == 1 ? "a day" : n + " days";
    }

    /**
     * Examples: 0 gives "within the hour", 30 gives "30h", and 72 gives "3 days".
     */
    private static String hours(int h) {
        if (h < 1) return "within the hour";
        if (h < 48) return h + "h";
        return (h / 24) + " days";
    }

    /** A hex colour ({@code #rrggbb} or {@code rrggbb}) as RGB; a dark red when it does not parse. */
    private static int rgb(String hex) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // The leading '#' is optional, and only the low 24 bits are kept. Example: "#2d5c9e"
            // and "2d5c9e" give the same colour.
            return Integer.parseInt(h, 16) & 0xFFFFFF;
        } catch (Exception ex) {
            // Any text that does not parse falls back to one fixed colour instead of failing.
            return 0xB33A3A;
        }
    }
}
