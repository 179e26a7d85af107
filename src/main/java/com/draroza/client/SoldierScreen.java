/*
 * Client inventory screen for one recruit. A central sheet shows his name, company emblem, level,
 * XP and what he is doing, with a Record panel (vitals, loyalty, duty, rations, trade) and an
 * Orders panel (stance, movement, horse, service) on either side. When the screen is too narrow
 * for both panels, they share one slot and a button swaps them. Every frame the panels re-read the
 * recruit and redeclare their buttons to the shared Ui helper, which also receives the clicks.
 * Orders go out as recruits-mod messages, retraining goes over its own channel, and transfers and
 * releases go through CommandClient. Loyalty and realm-mate data come from SoldierInfo, which the
 * tick handler asks for again every 40 ticks.
 */
package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.MessengerMainScreen;
import com.talhanation.recruits.client.gui.PatrolLeaderScreen;
import com.talhanation.recruits.client.gui.RecruitMoreScreen;
import com.talhanation.recruits.client.gui.ScoutScreen;
import com.talhanation.recruits.client.gui.SiegeEngineerScreen;
import com.talhanation.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.talhanation.recruits.compat.workers.IVillagerWorker;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.ICompanion;
import com.talhanation.recruits.entities.MessengerEntity;
import com.talhanation.recruits.entities.NomadEntity;
import com.talhanation.recruits.entities.ScoutEntity;
import com.talhanation.recruits.entities.SiegeEngineerEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.inventory.RecruitInventoryMenu;
import com.talhanation.recruits.network.MessageAggroGui;
import com.talhanation.recruits.network.MessageClearTargetGui;
import com.talhanation.recruits.network.MessageClearUpkeepGui;
import com.talhanation.recruits.network.MessageDismountGui;
import com.talhanation.recruits.network.MessageFollowGui;
import com.talhanation.recruits.network.MessageGroup;
import com.talhanation.recruits.network.MessageListen;
import com.talhanation.recruits.network.MessageMountEntityGui;
import com.talhanation.recruits.network.MessageOpenSpecialScreen;
import com.talhanation.recruits.world.RecruitsGroup;
import com.draroza.network.SoldierPacket;
import com.draroza.network.DrarozaNet;
import com.draroza.recruits.Retrain;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds the recruit taken from the menu; most text and bars are re-read from the entity on each
 * frame rather than stored here.
 */
public final class SoldierScreen extends AbstractContainerScreen<RecruitInventoryMenu> {

    /**
     * Both textures are drawn at half size. A 352x446 region of the 512-wide sheet fills the
     * 176x223 box, and a 272x446 region of the side sheet fills 136x223.
     */
    private static final ResourceLocation SHEET = Ink.tex("recruit/soldier");
    private static final ResourceLocation SIDE = Ink.tex("recruit/side");
    private static final int CW = 176;
    private static final int CH = 223;
    private static final int SW = 136;
    /**
     * Horizontal space between the sheet and each side panel.
     */
    private static final int GAP = 4;
    private static final int SIDE_TEX = 512;

    private final AbstractRecruitEntity recruit;
    private final Player player;
    private final boolean noble;
    private final Ui ui;
    /**
     * Set during layout. When true, only one side panel is drawn, and showRecord picks whether it
     * is the Record or the Orders panel.
     */
    private boolean narrow;
    private boolean showRecord;
    /**
     * True while the give-to list is open over the Orders panel.
     */
    private boolean giving;
    /**
     * Left edges of the two side panels. They are the same value when narrow, because both panels
     * then use the slot to the right of the sheet.
     */
    private int leftX, rightX;
    /**
     * Built lazily in the tick handler once the client knows any groups. It is cleared on each
     * layout so that it is rebuilt at the new sheet position.
     */
    private ScrollDropDownMenu<RecruitsGroup> companies;
    /**
     * Ticks left before the next SoldierInfo request. Zero makes the next tick ask at once.
     */
    private int askIn;

    /**
     * Puts the sheet size into the base-class size fields. Whether he is a noble is fixed here,
     * and that flag disables several buttons and removes Aggressive from the stance cycle.
     */
    public SoldierScreen(RecruitInventoryMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.recruit = menu.getRecruit();
        this.player = inv.f_35978_;
        this.noble = recruit instanceof VillagerNobleEntity;
        this.ui = new Ui(Minecraft.m_91087_().f_91062_);
        this.f_97726_ = CW;
        this.f_97727_ = CH;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both panels need 136 + 4 + 176 + 4 + 136 = 456 pixels, so 464 leaves a 4-pixel margin on
        // each side.
        narrow = this.f_96543_ < 464;
        if (narrow) {
            // Too little room for both side panels: shift the sheet left and share one panel on its right.
            this.f_97735_ = Math.max(2, (this.f_96543_ - (CW + GAP + SW)) / 2);
            this.rightX = this.f_97735_ + CW + GAP;
            this.leftX = this.rightX;
        } else {
            // The left panel ends GAP pixels before the sheet; with the sheet at 150 it starts at
            // 10.
            this.leftX = this.f_97735_ - GAP - SW;
            this.rightX = this.f_97735_ + CW + GAP;
        }
        // Dropping the menu and zeroing the counter makes the next tick rebuild the drop-down at
        // the current position and request fresh info.
        this.companies = null;
        this.askIn = 0;
    }

    /**
     * Each order sent through this helper also plays the button click sound, so every order gets
     * the same feedback.
     */
    private void send(Object msg) {
        Main.SIMPLE_CHANNEL.sendToServer(msg);
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    private void follow(int state) {
        // Sends nothing when he is already in that follow state, but Come to me (4) is always sent,
        // since it carries where the lord stands now.
        if (state == 4 || recruit.getFollowState() != state) send(new MessageFollowGui(state, recruit.m_20148_()));
    }

    // Stance cycle order: Passive, Defend, Aggressive.
    private static final int[] STANCES = {3, 0, 1};

    /**
     * Indexed by the state value itself: 0 Defend, 1 Aggressive, 2 Raid, 3 Passive. Raid has a
     * name but is not in the cycle.
     */
    private static final String[] STANCE_NAME = {"Defend", "Aggressive", "Raid", "Passive"};

    /**
     * Finds the current state's position in STANCES: Passive (3) is 0, Aggressive (1) is 2, and
     * Defend or Raid is 1. It then steps by dir with wrap-around.
     */
    private void stance(int dir) {
        int st = recruit.getState();
        int i = (st == 3 ? 0 : st == 1 ? 2 : 1);
        // Example: from Defend, i is 1 and dir +1 gives index 2, which is Aggressive. For a noble
        // the second step gives floorMod(3, 3) = 0, which is Passive.
        int next = STANCES[Math.floorMod(i + dir, STANCES.length)];
        // Nobles may not turn aggressive, so that step is skipped.
        if (noble && next == 1) next = STANCES[Math.floorMod(i + (2 * dir), STANCES.length)];
        send(new MessageAggroGui(next, recruit.m_20148_()));
    }

    /**
     * Companions and workers get a screen chosen by their type, and the first matching instanceof
     * wins, so the order of the chain decides. Plain recruits get the promote screen instead.
     */
    private void promote() {
        if (recruit instanceof ICompanion || recruit instanceof IVillagerWorker) {
            Minecraft mc = Minecraft.m_91087_();
            if (recruit instanceof ScoutEntity s) mc.m_91152_(new ScoutScreen(s, player));
            else if (recruit instanceof SiegeEngineerEntity s) mc.m_91152_(new SiegeEngineerScreen(s, player));
            else if (recruit instanceof MessengerEntity s) mc.m_91152_(new MessengerMainScreen(s, player));
            else if (recruit instanceof AbstractLeaderEntity s) mc.m_91152_(new PatrolLeaderScreen(s, player));
            else if (recruit instanceof IVillagerWorker w && w.hasOnlyScreen()) mc.m_91152_(w.getSpecialScreen(recruit, player));
            else {
                // No local screen fits, so the server is asked to open one and this screen is
                // closed.
                Main.SIMPLE_CHANNEL.sendToServer(new MessageOpenSpecialScreen(player, recruit.m_20148_()));
                m_7379_();
            }
        } else {
            RecruitEvents.openPromoteScreen(player, recruit);
            m_7379_();
        }
    }

    /**
     * The same test as promote's first branch. It decides whether the button reads Duties or
     * Promote.
     */
    private boolean special() {
        return recruit instanceof ICompanion || recruit instanceof IVillagerWorker;
    }

    /**
     * Used only to bar mounted kinds from retraining as crossbowmen.
     */
    private boolean mounted() {
        return recruit instanceof HorsemanEntity || recruit instanceof NomadEntity;
    }

    /**
     * Returns null when the kind needs no item (FOOT), when some non-empty pack stack passes the
     * kind's test, or when reading the inventory throws. Otherwise it returns the hint that
     * completes the tooltip.
     */
    private String lacks(Retrain.Kind k) {
        Predicate<ItemStack> want = switch (k) {
            case BOW -> Retrain::isBow;
            case CROSSBOW -> Retrain::isCrossbow;
            case SHIELD -> Retrain::isShield;
            case FOOT -> null;
        };
        if (want == null) return null;
        try {
            SimpleContainer inventory = recruit.getInventory();
            for (int i = 0; i < inventory.m_6643_(); i++) {
                if (!inventory.m_8020_(i).m_41619_() && want.test(inventory.m_8020_(i))) return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        // FOOT has already returned above, so the default case here only ever covers SHIELD.
        return switch (k) {
            case BOW -> "put a bow in his pack first.";
            case CROSSBOW -> "put a crossbow in his pack first.";
            default -> "put a shield in his pack first.";
        };
    }

    /**
     * Identifies him by entity id rather than UUID and sends the kind by its enum name. The shift
     * flag asks for his whole company nearby, as the tooltip says. The click sound is played here
     * because this path does not go through send.
     */
    private void retrain(Retrain.Kind k) {
        DrarozaNet.SOLDIER.sendToServer(new SoldierPacket.Retrain(recruit.m_19879_(), k.name(), m_96638_()));
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }


    /**
     * A pure copy of stance's stepping, used for the tooltip preview; it must stay in step with
     * stance so the preview matches the click. A canAgg of 0 means noble. Example: from Passive
     * with dir -1, i = floorMod(-1, 3) = 2, which is Aggressive; with canAgg 0 it becomes
     * floorMod(-2, 3) = 1, which is Defend.
     */
    private static int next(int st, int dir, int canAgg) {
        int i = (st == 3 ? 0 : st == 1 ? 2 : 1);
        int n = STANCES[Math.floorMod(i + dir, 3)];
        if (canAgg == 0 && n == 1) n = STANCES[Math.floorMod(i + (2 * dir), 3)];
        return n;
    }

    /**
     * Any value other than 1, 2 or 3 falls to the Defend text.
     */
    private static String stanceTip(int st) {
        return switch (st) {
            case 1 -> "Aggressive: he fights any stranger on sight.";
            case 3 -> "Passive: he fights nobody, not even to save himself.";
            case 2 -> "Raid: not a stance this season. Pick another.";
            default -> "Defend: he fights your enemies, beasts, and anyone who attacks him or you.";
        };
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The counter starts at 0, so the first tick asks right away and then every 40 ticks after
        // that.
        if (--askIn <= 0) {
            askIn = 40;
            SoldierInfo.ask(recruit.m_19879_());
        }
        // Waits until the client holds a non-empty group list. The menu sits at (64, 114) on the
        // sheet and is 106 by 11 pixels.
        if (companies == null && ClientManager.groups != null
                && !ClientManager.groups.isEmpty()) {
            var current = recruit.getGroup() == null ? null : ClientManager.getGroup(recruit.getGroup());
            companies = new ScrollDropDownMenu<>(current, f_97735_ + 64, f_97736_ + 114, 106, 11,
                    ClientManager.groups, RecruitsGroup::getName,
                    sel -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGroup(sel.getUUID(), recruit.m_20148_())));
            companies.setBgFill(0xFF16201D);
            companies.setBgFillHovered(0xFF2A3A34);
            companies.setBgFillSelected(0xFF3A4A42);
            companies.setDisplayColor(Ink.CREAM);
            companies.setOptionTextColor(Ink.CREAM);
            // This flag gates both the drawing and the clicks of the menu below, and it is set
            // only when the player owns this recruit.
            companies.f_93624_ = player.m_20148_().equals(recruit.getOwnerUUID());
            // A company's own leader cannot be moved out of it.
            companies.canSelect = current == null || recruit.getGroup() == null
                    || !recruit.m_20148_().equals(current.leaderUUID);
        }
        if (!recruit.m_6084_()) m_7379_();
    }


    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The menu is checked first because it is drawn above everything else at z 400. Otherwise
        // a click on its open list would reach a button or slot underneath.
        if (companies != null && companies.f_93624_ && companies.m_5953_(mx, my)) {
            companies.onMouseClick(mx, my);
            return true;
        }
        // Left and right clicks both go to Ui; right click drives the secondary actions, such as
        // stepping the stance backward.
        if ((button == 0 || button == 1) && ui.click(mx, my, button)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_94757_(double mx, double my) {
        if (companies != null) companies.onMouseMove(mx, my);
        super.m_94757_(mx, my);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling goes to the drop-down first, so its list can scroll while it is over other
        // widgets.
        if (companies != null && companies.m_6050_(mx, my, delta)) return true;
        return super.m_6050_(mx, my, delta);
    }


    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // Draws a 352x446 texture region into 176x223, which halves it.
        g.m_280411_(SHEET, f_97735_, f_97736_, CW, CH, 0, 0, 352, 446, 512, 512);
        g.m_280411_(SIDE, rightX, f_97736_, SW, CH, 0, 0, 272, 446, SIDE_TEX, SIDE_TEX);
        if (!narrow) {
            // In narrow mode leftX equals rightX, so drawing this would only cover the same panel
            // again.
            g.m_280411_(SIDE, leftX, f_97736_, SW, CH, 0, 0, 272, 446, SIDE_TEX, SIDE_TEX);
        }
        // Draws the recruit at scale 30. The last two arguments are the cursor offsets from a
        // point on the sheet.
        InventoryScreen.m_274545_(g, this.f_97735_ + 52, this.f_97736_ + 83, 30,
                this.f_97735_ + 52 - mouseX, this.f_97736_ + 38 - mouseY, recruit);
    }

    /**
     * Coordinates here are relative to the sheet's top-left corner.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        String name = recruit.m_7755_().getString();
        String kind = recruit.m_8077_() ? recruit.m_6095_().m_20676_().getString() : "";
        int kw = kind.isEmpty() ? 0 : f_96547_.m_92895_(kind);
        // Worked example: a type name 40 pixels wide leaves 160 - 40 - 6 = 114 pixels for the
        // name, and the type is right-aligned to end at 168.
        name = Ink.fit(f_96547_, name, 160 - kw - 6);
        g.m_280056_(f_96547_, name, 8, 6, Ink.CREAM, true);
        if (!kind.isEmpty()) {
            g.m_280056_(f_96547_, kind, 168 - kw, 6, Ink.DIM, false);
        }
        var grp = recruit.getGroup() == null ? null : ClientManager.getGroup(recruit.getGroup());
        if (grp != null) {
            int i = grp.getImage();
            // An emblem index outside the image list falls back to the first image instead of
            // failing.
            if (i < 0 || i >= RecruitsGroup.IMAGES.size()) {
                i = 0;
            }
            RenderSystem.enableBlend();
            // Scales a 21-pixel emblem to 16 pixels.
            g.m_280411_(RecruitsGroup.IMAGES.get(i), 90, 21, 16, 16, 0, 0, 21, 21, 21, 21);
        }
        String lvl = "Lvl " + recruit.getXpLevel();
        // Centred on x 98. The 28-wide bar below spans 84 to 112, so it shares that centre.
        g.m_280056_(f_96547_, lvl, 98 - f_96547_.m_92895_(lvl) / 2, 46, Ink.GOLD, true);
        int max = maxXp();
        // When the XP cap is unknown (0), the bar stays empty and only the raw XP is printed.
        darkBar(g, 84, 57, 28, max > 0 ? (float) recruit.getXp() / max : 0, Ink.GOLD);
        String xp = max > 0 ? recruit.getXp() + "/" + max : String.valueOf(recruit.getXp());
        g.m_280056_(f_96547_, xp, 98 - f_96547_.m_92895_(xp) / 2, 62, Ink.DIM, false);
        g.m_280056_(f_96547_, Ink.fit(f_96547_, doing(), 106), 66, 90, Ink.CREAM, false);
        boolean listen = recruit.getListen();
        String l = listen ? "Listening" : "Deaf to orders";
        // Centred on 117, halfway between the arrow buttons at 64 to 76 and 158 to 170.
        g.m_280056_(f_96547_, l, 117 - f_96547_.m_92895_(l) / 2, 103, listen ? 0xFF7CC25A : 0xFFE0705E, false);

    }

    /**
     * The fill width is clamped to 0 through w, so fractions above 1 or below 0 still draw inside
     * the track.
     */
    private static void darkBar(GuiGraphics g, int x, int y, int w, float f, int col) {
        g.m_280509_(x, y, x + w, y + 3, 0xFF060908);
        g.m_280509_(x, y, x + Math.max(0, Math.min(w, Math.round(w * f))), y + 3, col);
    }

    private String doing() {
        // Checked before the switch so that a following recruit who is riding reads differently.
        // Unknown states show Waiting.
        if (recruit.m_20202_() != null && recruit.getFollowState() == 1) return "Riding with you";
        return switch (recruit.getFollowState()) {
            case 1 -> "Following you";
            case 2 -> "Holding his ground";
            case 3 -> "Holding his post";
            case 4 -> "Holding by you";
            case 5 -> "Protecting";
            case 6 -> "At work";
            case 0 -> "At ease";
            default -> "Waiting";
        };
    }

    /**
     * Reading the server config value on the client may throw. Returning 0 tells callers to show
     * XP without a maximum.
     */
    private static int maxXp() {
        try {
            return RecruitsServerConfig.RecruitsMaxXpForLevelUp.get();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Order matters. The dimmed background comes first, then Ui.begin resets the frame's
        // state, then the base draws the sheet and slots, and then the panels. The give-to list
        // and the drop-down are drawn last so they sit on top.
        this.m_280273_(g);
        ui.begin(mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partial);
        listenToggles(g);

        // In narrow mode the swap button sits in the top-right corner of the shared panel.
        if (narrow) {
            ui.button(g, rightX + SW - 58, f_97736_ + 7, 50, 12,
                    showRecord ? "Orders" : "Record", null, Ink.LEATHER, true, false,
                    () -> showRecord = !showRecord, null, "Switch between his record and his orders.");
        }
        if (!narrow || showRecord) record(g, narrow ? rightX : leftX);
        if (!narrow || !showRecord) orders(g, rightX);
        if (giving) giveTo(g, rightX);

        if (companies != null && companies.f_93624_) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            companies.m_88315_(g, mouseX, mouseY, partial);
            g.m_280168_().m_85849_();
        }

        this.m_280072_(g, mouseX, mouseY);
        // The Ui tooltip is drawn only when the menu's carried stack is empty and no slot is
        // hovered, so it does not clash with the item tooltip drawn just before.
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ == null) {
            Ink.tooltip(g, f_96547_, ui.tip, mouseX, mouseY, f_96543_, f_96544_);
        }
    }

    /**
     * Both arrows do the same thing, because the setting has only two values. Each click sends the
     * opposite of the value read this frame. Nobles see both arrows disabled.
     */
    private void listenToggles(GuiGraphics g) {
        boolean listen = recruit.getListen();
        Runnable flip = () -> send(new MessageListen(!listen, recruit.m_20148_()));
        ui.button(g, f_97735_ + 64, f_97736_ + 101, 12, 11, "<", null, Ink.LEATHER, !noble, false,
                flip, null, "Listen to orders, or not.");
        ui.button(g, f_97735_ + 158, f_97736_ + 101, 12, 11, ">", null, Ink.LEATHER, !noble, false,
                flip, null, "Listen to orders, or not.");
    }


    private void title(GuiGraphics g, String text, int ox) {
        String t = text.toUpperCase(Locale.ROOT);
        int w = f_96547_.m_92895_(t);
        // When narrow, the title is left-aligned at +12 to leave room for the swap button, and the
        // stars are dropped.
        int x = narrow ? ox + 12 : ox + (SW - w) / 2;
        g.m_280056_(f_96547_, t, x, f_97736_ + 9, Ink.RUBRIC, false);
        if (!narrow) {
            Ink.star(g, x - 12, f_97736_ + 8);
            Ink.star(g, x + w + 3, f_97736_ + 8);
        }
    }

    private void label(GuiGraphics g, String text, int x, int y) {
        Ink.section(g, f_96547_, text, x, y);
    }

    /**
     * w = 136 - 16 = 120, and half = (120 - 2) / 2 = 59, which gives two 59-pixel columns with a
     * 2-pixel gap. Row y values are offsets from the sheet's top.
     */
    private void orders(GuiGraphics g, int ox) {
        title(g, "Orders", ox);
        final int st = recruit.getState();
        final int fs = recruit.getFollowState();
        int x = ox + 8;
        int y = f_97736_;
        int w = SW - 16;
        int half = (w - 2) / 2;
        final int canAgg = noble ? 0 : 1;

        label(g, "Stance", x, y + 20);
        // The state is clamped to 0 through 3 before it indexes the names. A left click steps
        // forward and a right click steps back.
        ui.button(g, x, y + 29, w, 16, STANCE_NAME[Math.max(0, Math.min(3, st))],
                icon(Leather.I_STANCE), Ink.LEATHER, true, false, () -> stance(1), () -> stance(-1),
                stanceTip(st) + "\nClick: " + STANCE_NAME[next(st, 1, canAgg)]
                + ". Right-click: " + STANCE_NAME[next(st, -1, canAgg)] + ".");

        label(g, "Movement", x, y + 49);
        // The second flag marks the button for the current follow state. Following is disabled for
        // nobles.
        ui.button(g, x, y + 58, half, 16, "Follow", null, Ink.LEATHER, !noble, fs == 1,
                () -> follow(1), null, "Follow you, and fight beside you.");
        ui.button(g, x + half + 2, y + 58, half, 16, "Hold", null, Ink.LEATHER, true, fs == 2,
                () -> follow(2), null, "Stop, and hold where he stands.");
        ui.button(g, x, y + 75, half, 16, "To post", null, Ink.LEATHER, true, fs == 3,
                () -> follow(3), null, "Back to the spot he was last told to hold.");
        ui.button(g, x + half + 2, y + 75, half, 16, "At ease", null, Ink.LEATHER, true, fs == 0,
                () -> follow(0), null, "Wander free about where he is.");
        ui.button(g, x, y + 92, w, 16, "Come to me", icon(Leather.I_MOVE), Ink.LEATHER, !noble, fs == 4,
                () -> follow(4), null, "Come to where you stand, and hold there.");
        ui.button(g, x, y + 109, w, 16, "Break off", icon(Leather.I_BREAKOFF), Ink.LEATHER, true, false,
                () -> send(new MessageClearTargetGui(player.m_20148_(), recruit.m_20148_())), null,
                "Stop fighting: forget every target.");

        label(g, "Horse", x, y + 129);
        ui.button(g, x, y + 138, half, 16, "Mount", null, Ink.LEATHER, !noble, false,
                () -> send(new MessageMountEntityGui(recruit.m_20148_(), false)), null, "Mount the nearest free horse.");
        ui.button(g, x + half + 2, y + 138, half, 16, "Dismount", null, Ink.LEATHER, true, false,
                () -> send(new MessageDismountGui(player.m_20148_(), recruit.m_20148_())), null, "Down from the saddle.");
        ui.button(g, x, y + 155, w, 16, "To his horse", icon(Leather.I_MOUNT), Ink.LEATHER, !noble, false,
                () -> send(new MessageMountEntityGui(recruit.m_20148_(), true)), null,
                "Back into the saddle of his own horse.");

        label(g, "Service", x, y + 175);
        boolean upkeep = recruit.hasUpkeep();
        // Enabled only while he has upkeep, because clearing it otherwise has nothing to do.
        ui.button(g, x, y + 184, half, 16, "Stores", null, Ink.LEATHER, upkeep, false,
                () -> send(new MessageClearUpkeepGui(recruit.m_20148_())), null,
                upkeep ? "Forget his stores: he no longer draws food and pay from them."
                       : "He keeps no stores to forget.");
        ui.button(g, x + half + 2, y + 184, half, 16, "More\u2026", null, Ink.LEATHER, !noble, false,
                () -> Minecraft.m_91087_().m_91152_(new RecruitMoreScreen(this, recruit, player)), null,
                "Rename him, dismiss him, and the rest.");
        if (!noble) {
            // Promotion opens at XP level 3, except for workers, who can always use it.
            boolean can = recruit.getXpLevel() >= 3 || recruit instanceof IVillagerWorker;
            ui.button(g, x, y + 201, half, 16, special() ? "Duties" : "Promote", null, Ink.LEATHER, can, false, this::promote, null,
                    special() ? "What this man is for." : (can ? "Raise him to a captain, a scout, a messenger or the like." : "He can be promoted at level 3."));
        }
        boolean mine = player.m_20148_().equals(recruit.getOwnerUUID());
        // Only the owner can give him away. The button stays marked while the list is open, and a
        // second click closes it.
        ui.button(g, x + half + 2, y + 201, half, 16, "Give to\u2026", null, Ink.LEATHER, mine, giving,
                () -> giving = !giving, null,
                "Hand him to another member of your realm. He walks to them, and is theirs when he reaches them.\nShift-click a name: his whole company near you.");
    }

    /**
     * The names come from SoldierInfo's mates list, where type 10 selects compound entries holding
     * a UUID u and a name n. With no info yet, the list is treated as empty.
     */
    private void giveTo(GuiGraphics g, int ox) {
        CompoundTag info = SoldierInfo.of(recruit.m_19879_());
        ListTag mates = info == null ? new ListTag() : info.m_128437_("mates", 10);
        int x0 = ox + 6, w = SW - 12;
        int rows = Math.max(1, mates.size());
        // The height is 38 plus 15 per row, with at least one row for the empty message. The
        // bottom is anchored at top + 196, so the box grows upward; three mates give h = 83 and y0
        // = top + 113.
        int h = 38 + rows * 15;
        int y0 = f_97736_ + 196 - h;
        g.m_280168_().m_85836_();
        // Raised to z 300 so it draws over the Orders panel, but below the drop-down at 400.
        g.m_280168_().m_252880_(0, 0, 300);
        // Any click outside the list closes it.
        ui.region(-4000, -4000, 8000 + f_96543_, 8000 + f_96544_, () -> giving = false, () -> giving = false);
        Ink.nine(g, Ink.ORN, x0, y0, w, h, 0, 16, 32, 32, 5, 512, 256);
        g.m_280056_(f_96547_, "Give him to", x0 + 7, y0 + 6, Ink.RUBRIC, false);
        if (mates.isEmpty()) {
            g.m_280056_(f_96547_, Ink.fit(f_96547_, "No realm-mate is online.", w - 14), x0 + 7, y0 + 20, Ink.MUTED, false);
        }
        for (int i = 0; i < mates.size(); i++) {
            var m = mates.m_128728_(i);
            UUID to = m.m_128342_("u");
            String name = m.m_128461_("n");
            // A click sends a transfer with his entity id, the target UUID and the shift state,
            // asks for fresh info and closes the list.
            ui.button(g, x0 + 6, y0 + 18 + i * 15, w - 12, 13, name,
                    null, Ink.VELLUM, true, false, () -> {
                CompoundTag t = new CompoundTag();
                t.m_128405_("id", recruit.m_19879_());
                t.m_128362_("to", to);
                t.m_128379_("company", m_96638_());
                CommandClient.send("transfer", t);
                SoldierInfo.ask(recruit.m_19879_());
                giving = false;
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }, null, "Send him to " + name + ". Shift-click: his whole company near you.");
        }
        g.m_280056_(f_96547_, Ink.fit(f_96547_, "shift: his company", w - 14), x0 + 7, y0 + h - 14, Ink.FAINT, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Adapts Ui's icon callback to Leather.icon, whose arguments come in a different order.
     */
    private Ink.Icon icon(int which) {
        return (g, x, y, row) -> Leather.icon(g, which, row, x, y);
    }

    private void record(GuiGraphics g, int ox) {
        int x = ox + 8;
        int y = f_97736_;
        int w = SW - 16;
        title(g, "Record", ox);

        float hp = recruit.m_21223_();
        // Treats a max health below 1 as 1, so the division never uses zero.
        float maxHp = Math.max(1, recruit.m_21233_());
        stat(g, x, y + 22, w, "Health", Math.round(hp) + " / " + Math.round(maxHp), hp / maxHp,
                hp / maxHp > .5f ? Ink.VERD : hp / maxHp > .25f ? Ink.OCHRE : Ink.BLOOD);
        float morale = recruit.getMorale();
        stat(g, x, y + 40, w, "Morale", String.valueOf(Math.round(morale)), morale / 100f, tone(morale));
        float hunger = recruit.getHunger();
        // Hunger is treated as 0 to 100: 70 and up is well fed, 50 peckish, 20 hungry, and
        // anything lower starving.
        String fed = hunger >= 70 ? "well fed" : hunger >= 50 ? "peckish" : hunger >= 20 ? "hungry" : "starving";
        stat(g, x, y + 58, w, "Hunger", Math.round(hunger) + ", " + fed, hunger / 100f, tone(hunger));

        CompoundTag info = SoldierInfo.of(recruit.m_19879_());
        if (info == null) {
            // A fraction of -1 tells stat to draw no meter while the info request is pending.
            stat(g, x, y + 76, w, "Loyalty", "\u2026", -1, 0);
            g.m_280056_(f_96547_, "asking\u2026", x, y + 94, Ink.FAINT, false);
        } else {
            float loy = info.m_128457_("loy"), at = info.m_128457_("rebelAt");
            boolean rebel = info.m_128471_("rebel");
            stat(g, x, y + 76, w, "Loyalty", rebel ? "turned" : String.valueOf(Math.round(loy)), loy / 100f,
                    rebel ? Ink.BLOOD : loy <= at + 10 ? Ink.BLOOD : loy >= 60 ? Ink.VERD : Ink.OCHRE);
            // Tick on the loyalty meter where he would desert.
            int tick = x + Math.round(w * at / 100f);
            // Worked example: with w of 120 and rebelAt of 30, the tick falls 36 pixels from the
            // left edge.
            g.m_280509_(tick, y + 85, tick + 1, y + 92, Ink.RUBRIC);
            String[] pers = SoldierInfo.personality(info.m_128461_("pers"));
            ui.text(g, pers[0] + " by nature", x, y + 94, w, Ink.FAINT);
            ui.hover(x, y + 74, w, 30, pers[0] + " \u2014 " + pers[1] + "\nSettles at "
                    + Math.round(info.m_128457_("base")) + " when fed and paid. Below "
                    + Math.round(at) + " he deserts.");
        }
        Ink.divider(g, x, x + w, y + 106);
        int max = maxXp();
        // The section-sign code greys the XP part of the value.
        stat(g, x, y + 112, w, "Level", recruit.getXpLevel() + "  \u00A78"
                + (max > 0 ? recruit.getXp() + " / " + max : recruit.getXp()) + " xp", -1, 0);
        stat(g, x, y + 122, w, "Kills", String.valueOf(recruit.getKills()), -1, 0);
        String duty = info == null ? "" : info.m_128461_("auto");
        String marching = info == null ? "" : info.m_128461_("marching");
        // A march destination is shown only when no automatic duty is reported.
        if (duty.isEmpty() && !marching.isEmpty()) {
            duty = "marching to " + marching;
        }
        // The release button appears only for the owner, only while a duty is set, and not while
        // he is marching.
        boolean release = !duty.isEmpty() && marching.isEmpty() && player.m_20148_().equals(recruit.getOwnerUUID());
        g.m_280056_(f_96547_, "Duty", x, y + 133, Ink.MUTED, false);
        // Reserves 16 pixels on the right for the release button, so the duty text ends before it.
        int rw = release ? 16 : 0;
        ui.textRight(g, duty.isEmpty() ? "your orders" : duty, x + w - rw, y + 133, w - f_96547_.m_92895_("Duty") - 4 - rw,
                duty.isEmpty() ? Ink.FAINT : Ink.INK);
        if (release) {
            ui.button(g, x + w - 13, y + 131, 13, 11, "", icon(Leather.I_BREAKOFF), Ink.LEATHER, true, false, () -> {
                CompoundTag t = new CompoundTag();
                t.m_128405_("id", recruit.m_19879_());
                CommandClient.send("release", t);
                SoldierInfo.ask(recruit.m_19879_());
            }, null, "Release: take him off " + duty + ". He waits on your orders.");
        }
        ui.hover(x, y + 131, w - rw, 11, duty.isEmpty()
                ? "He answers to you alone: no siege, guard post or garrison holds him."
                : "He is " + duty + ". Any order you give him yourself takes him off it.");
        Ink.divider(g, x, x + w, y + 146);
        stat(g, x, y + 152, w, "Upkeep", recruit.hasUpkeep() ? "from stores" : "none", -1, 0);
        int rations = rations();
        // -1 means reading the pack failed, which is shown as ?.
        stat(g, x, y + 162, w, "Rations", rations < 0 ? "?" : rations == 0 ? "none" : rations + " in pack", -1, 0);
        ui.hover(x, y + 150, w, 22, "Fed and paid, he holds. Starve him, and one night he is gone.");

        label(g, "Trade", x, y + 176);
        trade(g, x, y + 186, w);
    }

    /**
     * Lays the trades out in a 2 by 2 grid. labels pairs with Kind.values() by position, so the
     * two must match in order and count.
     */
    private void trade(GuiGraphics g, int x, int y, int w) {
        Retrain.Kind now = Retrain.kindOf(recruit);
        boolean mine = player.m_20148_().equals(recruit.getOwnerUUID());
        int half = (w - 2) / 2;
        int h = 13;
        Retrain.Kind[] kinds = Retrain.Kind.values();
        String[] labels = {"Footman", "Shield", "Bowman", "Crossbow"};
        for (int i = 0; i < kinds.length; i++) {
            Retrain.Kind k = kinds[i];
            boolean is = now == k;
            String lacks = lacks(k);
            // Mounted men cannot take up the crossbow.
            boolean can = mine && now != null && !is && lacks == null
                    && !(k == Retrain.Kind.CROSSBOW && mounted());
            // When his type has no trade, every button shows that it is fixed.
            String tip = now == null
                    ? "A " + recruit.m_6095_().m_20676_().getString().toLowerCase() + " keeps his trade."
                    : is ? "He is a " + k.word + "."
                    : (lacks != null
                        ? "Retrain him as a " + k.word + ": " + lacks
                        : "Retrain him as a " + k.word + (k == Retrain.Kind.BOW
                            ? ". Give him arrows too, or he cannot loose."
                            : ".") + "\nShift-click: every man of his company near you who carries one.");
            // Column is i % 2 and row is i / 2, so i = 3 sits at x + 61, y + 15. The current trade
            // draws marked but gets no action.
            ui.button(g, x + (i % 2) * (half + 2), y + (i / 2) * (h + 2), half, h, labels[i],
                    null, Ink.LEATHER, can || is, is, is ? null : () -> retrain(k), null, tip);
        }
    }

    /**
     * Shared thresholds for morale and hunger: 60 and up is green, 30 to 59 ochre, and below 30
     * red.
     */
    private static int tone(float v) {
        return v >= 60 ? Ink.VERD : v >= 30 ? Ink.OCHRE : Ink.BLOOD;
    }

    /**
     * The value is right-aligned in the space left after the label and a 4-pixel gap. A negative
     * fraction skips the meter.
     */
    private void stat(GuiGraphics g, int x, int y, int w, String label, String value, float f, int col) {
        g.m_280056_(f_96547_, label, x, y, Ink.MUTED, false);
        ui.textRight(g, value, x + w, y, w - f_96547_.m_92895_(label) - 4, Ink.INK);
        if (f >= 0) Ink.meter(g, x, y + 10, w, f, col);
    }

    /**
     * Sums the sizes of the non-empty stacks that pass the item check; -1 if the inventory read
     * throws.
     */
    private int rations() {
        try {
            SimpleContainer inventory = recruit.getInventory();
            int n = 0;
            for (int i = 0; i < inventory.m_6643_(); i++) {
                ItemStack st = inventory.m_8020_(i);
                if (!st.m_41619_() && st.m_41614_()) n += st.m_41613_();
            }
            return n;
        } catch (Throwable ignored) {
            return -1;
        }
    }

}
