package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.siegemachinecompat.client.ClientEvents;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.group.RecruitsGroupListScreen;
import com.talhanation.recruits.config.RecruitsClientConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IStrategicFire;
import com.talhanation.recruits.init.ModShortcuts;
import com.talhanation.recruits.inventory.CommandMenu;
import com.talhanation.recruits.network.MessageAggro;
import com.talhanation.recruits.network.MessageAttack;
import com.talhanation.recruits.network.MessageBackToMountEntity;
import com.talhanation.recruits.network.MessageClearTarget;
import com.talhanation.recruits.network.MessageClearUpkeep;
import com.talhanation.recruits.network.MessageDismount;
import com.talhanation.recruits.network.MessageFaceCommand;
import com.talhanation.recruits.network.MessageMountEntity;
import com.talhanation.recruits.network.MessageMovement;
import com.talhanation.recruits.network.MessageProtectEntity;
import com.talhanation.recruits.network.MessageRangedFire;
import com.talhanation.recruits.network.MessageRest;
import com.talhanation.recruits.network.MessageSaveFormationFollowMovement;
import com.talhanation.recruits.network.MessageShields;
import com.talhanation.recruits.network.MessageStrategicFire;
import com.talhanation.recruits.network.MessageUpkeepEntity;
import com.talhanation.recruits.network.MessageUpkeepPos;
import com.talhanation.recruits.world.RecruitsGroup;
import com.draroza.command.Doctrine;
import com.draroza.command.Formations;
import com.draroza.command.Plan;
import com.draroza.recruits.SiegeCrews;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

import ru.magistu.siegemachines.api.enitity.Useable;

/**
 * The command book: five pages (Orders, Siege plan, Garrison, Engines,
 * Defences) drawn in page pixels at one scale.
 *
 * <p>The live data (plan, posts, siege state, maps) lives in
 * {@link CommandClient}; this screen is a view over it plus actions, sent
 * either as Recruits' own packets or through {@link CommandClient#send}.
 */
public final class CommandBookScreen extends AbstractContainerScreen<CommandMenu> {

	// The book's size in page pixels.
	private static final int W = 416;
	private static final int H = 232;
	private static ResourceLocation command(String n) {
		return new ResourceLocation("draroza", "textures/gui/command/" + n + ".png");
	}
	private static final ResourceLocation SHEET = command("sheet");
	private static final ResourceLocation SEALS = command("seals");
	private static final ResourceLocation ICONS = command("icons");

	// Icon indices into ICONS (a 33x3 strip of 32px faces).
	private static final int I_FOLLOW = 0, I_HOLD = 1, I_MOVE = 2, I_POST = 3, I_ADVANCE = 4,
			I_FALLBACK = 5, I_REST = 6, I_STANCE = 7, I_SHIELDS = 8, I_CHARGE = 9, I_BREAKOFF = 10,
			I_VOLLEY = 11, I_HOLDFIRE = 12, I_FIREWILL = 13, I_BESIEGE = 14, I_GUARD = 15,
			I_PROTECT = 16, I_UPKEEP = 17, I_MOUNT = 18, I_DISMOUNT = 19, I_FACE = 20,
			I_TIGHT = 21, I_RANKS = 22, I_FORM = 23; // + Formations.Kind.ordinal()
	private static final int I_RAM = 30, I_LADDER = 31, I_ENGINE = 32;
	private static final int ICON_SHEET_W = 1056, ICON_SHEET_H = 96;

	private static final String[] TABS = {"Orders", "Siege plan", "Garrison", "Engines", "Defences"};

	// Index into TABS.
	private static final int ORDERS = 0, SIEGE = 1, GARRISON = 2;
	static final int ENGINES = 3;
	static final int DEFENCES = 4;

	/** Height of the seal sheet: five seals of 48px. */
	private static final int SEAL_SHEET_H = 240;

	/** The page last shown: the book reopens on it. */
	private static int lastTab = ORDERS;
	/** The next open goes straight to this page (-1: follow lastTab); one shot. */
	static int openOn = -1;
	private static Formations.Kind formation;
	private static boolean tight, ranks;

	/* Orders page layout (page px): the companies column, the order rows. */
	private static final int CX0 = 50, CX1 = 156, OY = 28, ODY = 18, OW = 76;

	/* The seals' column, down the book's left edge. */
	private static int sealY(int t) {
		return 14 + t * 30;
	}
	private static final int[] OCOLS = {164, 243, 322};
	/** Company rows on the Siege tab before it scrolls. */
	private static final int BATTLE_ROWS = 7;
	/** Its row pitch. */
	private static final int BATTLE_ROW = 21;
	private int battleScroll;

	// ---- live session state ----

	private final Player player;
	private final Ui ui;

	private int tab = lastTab;
	private float k = 1f; // gui scale factor: 1 whenever the window fits, shrink only on tiny windows
	private int left, top;
	private boolean sticky; // once set, releasing the hotkey no longer closes the book
	private int syncIn;     // resync countdown
	private int statIn;     // group-stat recount countdown
	private int planDirty = -1; // debounce countdown for plan edits
	private int flashFor;
	/** A short note shown in the status line. */
	private String flash = "";
	private Plan plan = new Plan();
	private BlockPos rayBlock;   // crosshair block, cast once per open
	private Entity rayEntity;    // likewise
	private String aim = "";     // "Aim: ..." line
	private final Map<UUID, Stats> stats = new HashMap<>();
	/** The role row under the pointer this frame. */
	private Doctrine.Role hoverRole;
	
	private record Engine(int id, String kind, String name, int dist, String crew, boolean fixed,
			int layDist, String layWhy) {

		/** A crew of your own works it. */
		boolean mine() {
			return crew.equals("your crew");
		}

		/** Laid at all (the relay's dist is -1 when it is not). */
		boolean laid() {
			return layDist >= 0;
		}
		
	}
	private final List<Engine> engines = new ArrayList<>();
	/** Engines you marked by hand: kind -> entity id, and theirs alone get the orders. */
	private static final Map<String, Integer> marked = new HashMap<>();
	private static final int EROW = 20, EMAX = 6;
	/** How far the engine scan reaches. */
	private static final int EREACH = 64;
	/** Whether the Siege tab shows the how-to spread. */
	private boolean siegeHelp;
	
	/** Cheap rollup of a company's live state, for the company rows and the status line. */
	private static final class Stats {
		int men, follow, hold, protect, wander, rest;
		int passive, defend, aggressive, shields, ranged, shooters;
		float hp;           // mean health fraction
	}

	public CommandBookScreen(CommandMenu menu, Inventory inv, Component title) {
		super(menu, inv, Component.m_237113_("Command"));
		this.player = inv.f_35978_;
		this.ui = new Ui(Minecraft.m_91087_().f_91062_);
		this.ui.linkSound = this::click;
		this.f_97726_ = W;
		this.f_97727_ = H;
		if (formation == null) {
			formation = fromRecruits(ClientManager.formationSelection);
		}
		// per-open redirect (one shot)
		if (openOn >= 0) {
			this.tab = openOn;
			openOn = -1;
			this.sticky = true;
		}
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// 1:1 whenever the window fits; shrink only when it must.
		this.k = Math.min(1f, Math.min((this.f_96543_ - 8) / (float) W, (this.f_96544_ - 8) / (float) H));

		// drawn size (true size at 1:1, shrunk only when the window forces it)
		this.left = Math.round((this.f_96543_ - W * k) / 2f);
		// k keeps the book whole with an 8px margin. A 300x200 window gives min(292/416, 192/232)
		// = 0.702, so left = round((300 - 292) / 2) = 4. Any window of at least 424x240 keeps k at
		// 1.
		this.top = Math.round((this.f_96544_ - H * k) / 2f);
		ClientManager.updateGroups();
		takeAim();
		this.plan = Plan.load(CommandClient.data.m_128469_("plan"));
		count();
		takeMaps();
		// Zero, so the first tick sends a sync at once rather than after the 40-tick interval.
		this.syncIn = 0; // ask for the world now
	}

	/** Fresh data has arrived: adopt the plan unless an edit is still pending, and the maps. */
	void refresh() {
		// While an edit waits to be saved, incoming data keeps the local plan. Otherwise the
		// server's older copy would overwrite the click on screen.
		if (planDirty < 0) {
			this.plan = Plan.load(CommandClient.data.m_128469_("plan"));
		}
		takeMaps();
	}

	/** Adopt both maps; ask for fresh ones only for the page on screen. */
	private void takeMaps() {
		// Both maps are taken from every data packet, but a fresh read is asked only for the page
		// that draws it.
		WORKS_MAP.take(CommandClient.data.m_128469_("works"));
		WAYS_MAP.take(CommandClient.data.m_128469_("approach"));
		if (tab == DEFENCES) {
			WORKS_MAP.ask();
		}
		// ways is static, so a book reopened on the Siege tab still asks for the ways-in map if
		// that page was last shown.
		if (tab == SIEGE && ways) {
			WAYS_MAP.ask();
		}
	}

	@Override
	public boolean m_7043_() {
		return false; // the game keeps running behind the book
	}

	// ---- tick: resync + debounced save + group stats + note timer ----

	@Override
	protected void m_181908_() {
		// The interval is 40 ticks, two seconds at the usual 20 ticks a second. While the book is
		// open the server is asked again and again, and refresh() adopts the answers.
		if (--this.syncIn <= 0) {
			this.syncIn = 40;
			CommandClient.send("sync", new CompoundTag());
		}
		// planDirty is -1 when nothing waits, counts down while an edit waits, and is set back to
		// -1 by sendPlan(). Only the step from 1 to 0 sends, so one burst of edits makes one
		// packet.
		if (this.planDirty > 0 && --this.planDirty == 0) {
			sendPlan();
		}
		if (--this.statIn <= 0) {
			this.statIn = 5;
			ClientManager.updateGroups();
			count();
		}
		if (this.flashFor > 0) {
			this.flashFor--;
		}
	}

	@Override
	public void m_7379_() {
		// On close, an edit still inside its debounce window is sent now, or it would be lost with
		// the screen.
		if (this.planDirty > 0) {
			sendPlan();
		}
		super.m_7379_();
	}

	@Override
	public void m_7861_() {
		// The same flush on removal, which also covers another screen replacing this one.
		// sendPlan() resets planDirty, so a close followed by a removal sends only once.
		if (this.planDirty > 0) {
			sendPlan();
		}
		super.m_7861_();
	}

	private void sendPlan() {
		CompoundTag t = new CompoundTag();
		t.m_128365_("plan", this.plan.save());
		CommandClient.send("plan", t);
		this.planDirty = -1;
	}

	/** A plan edit: queue the debounced save and keep the book open around it. */
	private void planChanged() {
		// Ten ticks is half a second. Each further edit restarts the count, so a run of chip
		// clicks is saved once, after the last.
		this.planDirty = 10;
		this.sticky = true;
	}

	/** Cast the crosshair once per open: stable text, zero per-frame raycasts. */
	private void takeAim() {
		Minecraft mc = Minecraft.m_91087_();
		// The entity comes from the game's own crosshair hit. The block comes from a separate
		// 200-block pick, so a block far beyond normal reach can still be the target of Go there
		// and Volley.
		this.rayEntity = mc.f_91077_ instanceof EntityHitResult e ? e.m_82443_() : null;
		HitResult hit = this.player.m_19907_(200D, 1.0F, true);
		// A miss is also a BlockHitResult, so the type check keeps rayBlock null when nothing was
		// hit.
		this.rayBlock = (hit instanceof BlockHitResult b && hit.m_6662_() == HitResult.Type.BLOCK) ? b.m_82425_() : null;
		if (this.rayEntity != null) {
			this.aim = "Aim: " + this.rayEntity.m_5446_().getString() + ", " + Math.round(this.player.m_20270_(this.rayEntity)) + " m";
		} else if (this.rayBlock != null && mc.f_91073_ != null) {
			// Distance is measured to the block's centre, hence the +0.5 on each axis.
			this.aim = "Aim: " + mc.f_91073_.m_8055_(this.rayBlock).m_60734_().m_49954_().getString().toLowerCase() + ", "
					+ Math.round(Math.sqrt(this.player.m_20275_(this.rayBlock.m_123341_() + 0.5, this.rayBlock.m_123342_() + 0.5, this.rayBlock.m_123343_() + 0.5))) + " m";
		} else {
			this.aim = "Aim: nothing in reach";
		}
	}

	/** Companies roster + per-group status off the live entity list. */
	private void count() {
		this.stats.clear();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) {
			return;
		}
		UUID me = this.player.m_20148_();
		// Only living recruits within a 100-block box that take this player's commands are
		// counted, so far companies show no men here.
		for (AbstractRecruitEntity r : mc.f_91073_.m_6443_(AbstractRecruitEntity.class,
				this.player.m_20191_().m_82400_(100D),
				r -> r.m_6084_() && r.isEffectedByCommand(me))) {
			UUID g = r.getGroup();
			// Recruits outside any company are left out: stats is keyed by company UUID.
			if (g == null) {
				continue;
			}
			Stats s = this.stats.computeIfAbsent(g, x -> new Stats());
			s.men++;
			// Max health is floored at 1 so the fraction cannot divide by zero. The sum is divided
			// by the head count below.
			s.hp += r.m_21223_() / Math.max(1f, r.m_21233_());
			// Follow states 2, 3 and 4 all count as holding and 5 as protecting. Anything else, 0
			// included, counts as wandering.
			switch (r.getFollowState()) {
				case 1 -> s.follow++;
				case 2, 3, 4 -> s.hold++;
				case 5 -> s.protect++;
				default -> s.wander++;
			}
			if (r.getShouldRest()) {
				s.rest++;
			}
			// State 1 counts as aggressive and 3 as passive. Every other value, 2 included, counts
			// as defend, which is why stance() never reports 2.
			switch (r.getState()) {
				case 1 -> s.aggressive++;
				case 3 -> s.passive++;
				default -> s.defend++;
			}
			if (r.getShouldBlock()) {
				s.shields++;
			}
			if (r.getShouldRanged()) {
				s.ranged++;
			}
			if (r instanceof IStrategicFire) {
				s.shooters++;
			}
		}
		for (Stats s : this.stats.values()) {
			// A mean health fraction, e.g. two men at 1.0 and 0.5 give 0.75. men is at least 1 for
			// any entry, and the max() only guards it.
			s.hp /= Math.max(1, s.men);
		}
		// Engines are rescanned on the same 5-tick cadence, which is also what drops marks on
		// engines gone out of reach.
		scanEngines();
	}

	/**
	 * The siege engines in reach, nearest first, with who crews them and where
	 * they are laid. Marks on engines no longer in sight are dropped.
	 */
	private void scanEngines() {
		this.engines.clear();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) {
			return;
		}
		// EREACH is also the reach the empty-list text names.
		List<Entity> found = mc.f_91073_.m_6249_(null, this.player.m_20191_().m_82400_(EREACH),
				e -> e.m_6084_() && SiegeCrews.kind(e) != null);
		// Nearest first by squared distance. The Engines page shows only the first EMAX, so far
		// engines drop off first.
		found.sort(Comparator.comparingDouble(this.player::m_20280_));
		// Where each engine is laid, by entity id.
		Map<Integer, CompoundTag> lays = new HashMap<>();
		// Type 10 asks for a list of compound tags. A missing or differently typed list comes back
		// empty.
		for (CompoundTag t : tags(CommandClient.data.m_128437_("lays", 10))) {
			lays.put(t.m_128451_("id"), t);
		}
		for (Entity e : found) {
			String kind = SiegeCrews.kind(e);
			LivingEntity c = SiegeCrews.crew(e);
			// The exact text "your crew" is what Engine.mine() compares against. Change both
			// together.
			String crew = c == null ? "no crew"
					: c == this.player ? "you are at it"
					: (c instanceof AbstractRecruitEntity r && this.player.m_20148_().equals(r.getOwnerUUID())) ? "your crew"
					: "someone else's crew";
			// Only kind "engine" can be fixed. Rams and ladders are always reported as movable.
			boolean fixed = kind.equals("engine") && e instanceof Useable u && u.isStationary();
			CompoundTag lay = lays.get(e.m_19879_());
			this.engines.add(new Engine(e.m_19879_(), kind, e.m_5446_().getString(),
					(int) Math.round(Math.sqrt(this.player.m_20280_(e))), crew, fixed,
					lay == null ? -1 : lay.m_128451_("dist"),
					lay == null ? "" : lay.m_128461_("why")));
		}
		// This loops over a copy because entries are removed inside the loop. Each removal also
		// tells the server to unselect, so both sides drop the mark together.
		for (String kind : new ArrayList<>(marked.keySet())) {
			int id = marked.get(kind);
			if (this.engines.stream().noneMatch(en -> en.id == id)) {
				marked.remove(kind);
				CompoundTag t = new CompoundTag();
				t.m_128359_("op", "unselect");
				t.m_128359_("kind", kind);
				CommandClient.send("engine", t);
			}
		}
	}

	/**
	 * At most nine companies, one per number key, and only those with men. Rows, key picks and
	 * active() all index this same list.
	 */
	private List<RecruitsGroup> present() {
		List<RecruitsGroup> out = new ArrayList<>();
		if (ClientManager.groups == null) {
			return out;
		}
		for (RecruitsGroup g : ClientManager.groups) {
			if (!g.removed && g.getCount() > 0 && out.size() < 9) {
				out.add(g);
			}
		}
		return out;
	}

	/** Every company of yours, whether or not any of it is in sight: garrisons are far away. */
	private List<RecruitsGroup> everyGroup() {
		List<RecruitsGroup> out = new ArrayList<>();
		if (ClientManager.groups == null) {
			return out;
		}
		for (RecruitsGroup g : ClientManager.groups) {
			if (!g.removed && out.size() < 9) {
				out.add(g);
			}
		}
		return out;
	}

	/** The groups a row-wide order applies to (checked ∩ currently present). */
	private List<RecruitsGroup> active() {
		List<RecruitsGroup> out = new ArrayList<>();
		for (RecruitsGroup g : present()) {
			if (!g.isDisabled()) {
				out.add(g);
			}
		}
		return out;
	}

	/** The automatic service a company is under (siege, guard, garrison), or "" for none. */
	private String auto(RecruitsGroup g) {
		// An empty string means no service. A company with no entry in "auto" reads as "".
		return CommandClient.data.m_128469_("auto").m_128461_(g.getUUID().toString());
	}

	/** The dominant stance among the active groups: 1 aggressive, 3 passive, 0 defend. */
	private int stance() {
		// Summed over men, not companies. Ties go to defend: aggressive 2, defend 2, passive 1
		// gives 0.
		int p = 0, d = 0, a = 0;
		for (RecruitsGroup g : active()) {
			Stats s = this.stats.get(g.getUUID());
			if (s != null) {
				p += s.passive;
				d += s.defend;
				a += s.aggressive;
			}
		}
		return a > d && a > p ? 1 : p > d && p > a ? 3 : 0;
	}

	/** Whether most of the active men satisfy the predicate: a toggle's state. */
	private boolean most(ToIntFunction<Stats> f) {
		int yes = 0, all = 0;
		for (RecruitsGroup g : active()) {
			Stats s = this.stats.get(g.getUUID());
			if (s != null) {
				yes += f.applyAsInt(s);
				all += s.men;
			}
		}
		// A strict majority: 2 of 4 men is not most, 3 of 4 is. With no men counted it is always
		// false.
		return all > 0 && yes * 2 > all;
	}

	private int menChosen() {
		int n = 0;
		for (RecruitsGroup g : active()) {
			Stats s = this.stats.get(g.getUUID());
			if (s != null) {
				n += s.men;
			}
		}
		return n;
	}

	/** Hover text: the order's own words when it can be given, else what is missing. */
	private static String tip(boolean any, String none, String tip) {
		return any ? tip : none;
	}

	private static String fraction(int pct) {
		// Rounds down to the listed share: 60 reads "1/2", 30 reads "1/4".
		return pct >= 75 ? "3/4" : pct >= 50 ? "1/2" : "1/4";
	}

	/** Rounds-walked setting as a person reads it. */
	private static String rounds(int r) {
		// 39 reads "a third", 40 "half the men", 100 and above "all of them".
		return r <= 0 ? "none walk" : r < 40 ? "a third" : r < 100 ? "half the men" : "all of them";
	}

	/** The engine you marked for this kind, located in the current scan, if it is still in sight. */
	private Engine markedEngine(String kind) {
		Integer id = marked.get(kind);
		if (id == null) {
			return null;
		}
		for (Engine e : this.engines) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	/** Lay the marked engine (or all of yours) on a spot, or free it. */
	private void lay(String op, String what) {
		CompoundTag t = new CompoundTag();
		t.m_128359_("op", op);
		Integer id = marked.get("engine");
		if (id != null) {
			t.m_128405_("id", id);
		}
		CommandClient.send("engine", t);
		engineSaid(what);
	}

	/** An engine order: to the marked one of that kind, else the nearest. */
	private void engineOp(String op, String what, String kind, boolean withGroups) {
		// With a null kind, neither kind nor id is sent. The Climb! order uses this.
		CompoundTag t = new CompoundTag();
		t.m_128359_("op", op);
		if (kind != null) {
			t.m_128359_("kind", kind);
			Integer id = marked.get(kind);
			if (id != null) {
				t.m_128405_("id", id);
			}
		}
		if (withGroups) {
			// Each company goes as its own compound with a UUID under "g". An empty list is still
			// sent when none is active.
			ListTag l = new ListTag();
			for (RecruitsGroup g : active()) {
				CompoundTag c = new CompoundTag();
				c.m_128362_("g", g.getUUID());
				l.add(c);
			}
			t.m_128365_("groups", l);
		}
		CommandClient.send("engine", t);
		engineSaid(what);
	}

	/** A machine of that kind is in sight this scan. */
	private boolean has(String kind) {
		for (Engine e : this.engines) {
			if (e.kind.equals(kind)) {
				return true;
			}
		}
		return false;
	}

	/** A command sent as the player's own. */
	private void run(String command, String what) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return;
		}
		mc.f_91074_.f_108617_.m_246623_(command);
		engineSaid(what);
	}

	/** A signal to every engine of yours in range. */
	private void signal(String op, String what) {
		CompoundTag t = new CompoundTag();
		t.m_128359_("op", op);
		CommandClient.send("engine", t);
		engineSaid(what);
	}

	private void engineSaid(String what) {
		this.sticky = true;
		Minecraft.m_91087_().f_91065_.m_93063_(Component.m_237113_("§7Crews: §f" + what), false);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** Mark one engine for its kind's orders, or unmark it: a second click. */
	private void mark(Engine e) {
		CompoundTag t = new CompoundTag();
		Integer was = marked.get(e.kind);
		// was is unboxed against the int id, so this compares values. Engine.id must stay a
		// primitive for that.
		if (was != null && was == e.id) {
			marked.remove(e.kind);
			t.m_128359_("op", "unselect");
			t.m_128359_("kind", e.kind);
		} else {
			marked.put(e.kind, e.id);
			t.m_128359_("op", "select");
			t.m_128405_("id", e.id);
		}
		CommandClient.send("engine", t);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.8F));
		// Any mark keeps the book open when the hotkey is released.
		this.sticky = true;
	}

	/** The siege-machine compat mod's crewing keys, by name. */
	private static final class CompatKeys {
		private static KeyMapping key(String which) {
			return switch (which) {
				case "fire_siege"      -> ClientEvents.FIRE_SIEGE_KEY;
				case "ram_swing"       -> ClientEvents.RAM_SWING_KEY;
				case "ram_jump"        -> ClientEvents.RAM_JUMP_KEY;
				case "ladder_dismount" -> ClientEvents.LADDER_DISMOUNT_KEY;
				default                -> ClientEvents.SIEGE_SCREEN_KEY;
			};
		}

		/** The name of a key; "" when it is unbound, absent, or the mod never loaded. */
		static String name(String which) {
			// Throwable, not Exception: with the compat mod absent, touching its key fields can
			// fail with a linkage error, and the page must still draw.
			try {
				KeyMapping k = key(which);
				// An unbound key gives "", which hint() turns into no suffix at all.
				return (k == null || k.m_90862_()) ? "" : k.m_90863_().getString();
			} catch (Throwable t) {
				// whatever goes wrong in the other mod, the book must still draw
				return "";
			}
		}

		/** A tooltip suffix naming the key, when there is one to name. */
		static boolean isSiegeKeyUnused = false;

		static String hint(String which) {
			String n = name(which);
			return n.isEmpty() ? "" : "\nKey " + n + " does it without the book.";
		}

		/** Whether this keypress is the compat mod's siege screen key. */
		static boolean isSiegeKey(int keyCode, int scan) {
			// Failures count as "not the siege key", so keyboard input still reaches the book.
			try {
				KeyMapping k = key("siege_screen");
				return k != null && k.m_90832_(keyCode, scan);
			} catch (Throwable t) {
				return false;
			}
		}
	}
	
	// ---- packets (recruits' own contracts; server commits) ----

	private void send(Object msg) {
		Main.SIMPLE_CHANNEL.sendToServer(msg);
	}

	private List<RecruitsGroup> chosen() {
		return chosen(true);
	}

	/**
	 * The active companies an order addresses. With orders set, any of them
	 * under an automatic service is first handed back to manual command.
	 */
	private List<RecruitsGroup> chosen(boolean orders) {
		List<RecruitsGroup> act = active();
		// An empty list is returned after the note. Every caller checks isEmpty() and sends
		// nothing.
		if (act.isEmpty()) {
			note("Pick a company first.");
			return act;
		}
		if (!orders) {
			return act;
		}
		List<UUID> freed = new ArrayList<>();
		for (RecruitsGroup g : act) {
			if (!auto(g).isEmpty()) {
				freed.add(g.getUUID());
			}
		}
		if (!freed.isEmpty()) {
			CommandClient.send("manual", freed);
		}
		return act;
	}

	/** What happened, and to whom: every order is echoed over the hotbar. */
	private void told(List<RecruitsGroup> act, String what) {
		StringBuilder who = new StringBuilder();
		// Three names at most. Five companies read "A, B, C and 2 more".
		for (int i = 0; i < act.size() && i < 3; i++) {
			who.append(i == 0 ? "" : ", ").append(act.get(i).getName());
		}
		if (act.size() > 3) {
			who.append(" and ").append(act.size() - 3).append(" more");
		}
		Minecraft.m_91087_().f_91065_.m_93063_(Component.m_237113_("§f" + who + "§7: " + what), false);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	private int formIndex() {
		// Recruits' own formation index, the reverse of fromRecruits().
		return formation.recruits;
   }

	/** Close order: chosen by hand, and always in a shield wall. */
	private boolean tightNow() {
		// A shield wall forces close order whatever the toggle says. The toggle's own value is
		// kept for when the shape changes.
		return tight || formation == Formations.Kind.SHIELDWALL;
	}

	/** Hold ranks: chosen by hand, and always in a shield wall. */
	private boolean ranksNow() {
		return ranks || formation == Formations.Kind.SHIELDWALL;
   }

	/** A shield wall moves with shields up. */
	private void wallShields(List<RecruitsGroup> act) {
		// Other shapes leave shields as they are, so moving never lowers them.
		if (formation != Formations.Kind.SHIELDWALL) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageShields(this.player.m_20148_(), g.getUUID(), true));
		}
	}

	/**
	 * Callers pass these states: 2 hold, 3 back to post, 6 go there, 7 advance, 8 fall back.
	 */
	private void move(int state, String what) {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		UUID me = this.player.m_20148_();
		send(new MessageSaveFormationFollowMovement(me, new ArrayList<>(), -1)); // drop FOLLOW
		for (RecruitsGroup g : act) {
			send(new MessageMovement(me, state, g.getUUID(), formIndex(), tightNow(), ranksNow()));
		}
		wallShields(act);
		told(act, what);
	}

	private void follow() {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		UUID me = this.player.m_20148_();
		// Index 0 is the loose shape. A shaped follow goes as one packet naming every company;
		// loose follow is a per-company movement to state 1.
		if (formIndex() != 0) {
			List<UUID> ids = new ArrayList<>();
			for (RecruitsGroup g : act) {
				ids.add(g.getUUID());
			}
			send(new MessageSaveFormationFollowMovement(me, ids, formIndex()));
		} else {
			for (RecruitsGroup g : act) {
				send(new MessageMovement(me, 1, g.getUUID(), 0, tightNow(), ranksNow()));
			}
		}
		wallShields(act);
		told(act, "follow you");
	}

	private void face() {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageFaceCommand(this.player.m_20148_(), g.getUUID(), formIndex(), tightNow(), ranksNow()));
		}
		told(act, "face about");
	}

	private void rest() {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageRest(this.player.m_20148_(), g.getUUID(), true));
		}
		told(act, "rest");
	}

	/**
	 * The stance cycle: click steps Defend to Aggressive to Passive, right-click
	 * steps back.
	 */
	private static int nextStance(int st, int dir) {
		// The ring runs passive, defend, aggressive. From defend (i = 1), +1 gives ring[2] = 1
		// aggressive and -1 gives ring[0] = 3 passive. Any other value, 2 included, is treated as
		// defend.
		int[] ring = {3, 0, 1};
		int i = st == 3 ? 0 : st == 1 ? 2 : 1;
		return ring[Math.floorMod(i + dir, ring.length)];
	}

	/** What the stance does, in the commander's terms. */
	private static String stanceBlurb(int st) {
		return switch (st) {
			case 1 -> "They fight any stranger on sight, not only your enemies.";
			case 3 -> "They fight nobody, not even to save themselves.";
			default -> "They fight your enemies at war, beasts, and anyone who attacks them or you.";
		};
	}

	private void stance(int dir) {
		List<RecruitsGroup> act = chosen(false);
		if (act.isEmpty()) {
			return;
		}
		// The next stance is taken from the dominant stance of all active men, so mixed companies
		// all end on the same one.
		int next = nextStance(stance(), dir);
		for (RecruitsGroup g : act) {
			send(new MessageAggro(this.player.m_20148_(), next, g.getUUID()));
		}
		told(act, next == 3 ? "passive" : next == 1 ? "aggressive" : "defend");
	}

	private void shields(boolean up) {
		List<RecruitsGroup> act = chosen(false);
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageShields(this.player.m_20148_(), g.getUUID(), up));
		}
		told(act, up ? "shields up" : "shields down");
	}

	/** Charge: the companies attack what you are looking at. */
	private void charge() {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageAttack(this.player.m_20148_(), g.getUUID()));
		}
		told(act, "charge!");
	}

	private void breakOff() {
		List<RecruitsGroup> act = chosen(false);
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageClearTarget(this.player.m_20148_(), g.getUUID()));
		}
		told(act, "break off");
	}

	/** Strategic volley at where you are looking. */
	private void volley() {
		List<RecruitsGroup> act = chosen(false);
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageStrategicFire(this.player.m_20148_(), g.getUUID(), true));
		}
		told(act, "loose!");
	}

	/** Fire at will, or hold fire. */
	private void fire(boolean atWill) {
		List<RecruitsGroup> act = chosen(false);
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			// Holding fire also stops any volley.
			if (!atWill) {
				send(new MessageStrategicFire(this.player.m_20148_(), g.getUUID(), false));
			}
			send(new MessageRangedFire(this.player.m_20148_(), g.getUUID(), atWill));
		}
		told(act, atWill ? "fire at will" : "hold fire");
	}

	private void protect() {
		// With nothing under the crosshair this returns without a note. The button is enabled only
		// over a living entity.
		if (this.rayEntity == null) {
			return;
		}
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		UUID me = this.player.m_20148_();
		for (RecruitsGroup g : act) {
			send(new MessageProtectEntity(me, this.rayEntity.m_20148_(), g.getUUID()));
			// 5 is the protect state that count() reads back as escorting.
			send(new MessageMovement(me, 5, g.getUUID(), formIndex(), tightNow(), ranksNow())); // protect
		}
		told(act, "protect " + this.rayEntity.m_5446_().getString());
	}

	/** An entity with an inventory under the crosshair: a container, a carrier, a pack animal. */
	private boolean upkeepEntity() {
		return this.rayEntity instanceof Container
				|| this.rayEntity instanceof InventoryCarrier
				|| this.rayEntity instanceof AbstractHorse;
	}

	/** A container or chest block under the crosshair. */
	private boolean upkeepBlock() {
		Minecraft mc = Minecraft.m_91087_();
		return this.rayBlock != null && mc.f_91073_ != null
				&& (mc.f_91073_.m_7702_(this.rayBlock) instanceof Container
				|| mc.f_91073_.m_8055_(this.rayBlock).m_60734_() instanceof ChestBlock);
	}

	/** Upkeep: bind the companies to what you are looking at; shift-click forgets their stores. */
	private void upkeep() {
		// active() rather than chosen() here, so a shift-click that forgets stores never frees a
		// company from its service.
		List<RecruitsGroup> act = active();
		if (act.isEmpty()) {
			note("Pick a company first.");
			return;
		}
		UUID me = this.player.m_20148_();
		// Shift held: every active company forgets its stores, and nothing needs to be under the
		// crosshair.
		if (m_96638_()) {
			for (RecruitsGroup g : act) {
				send(new MessageClearUpkeep(me, g.getUUID()));
			}
			told(act, "stores forgotten");
			return;
		}
		if (!upkeepEntity() && !upkeepBlock()) {
			note("Look at a chest, or a pack animal, first.");
			return;
		}
		act = chosen(false);
		for (RecruitsGroup g : act) {
			// When both an entity and a block are under the crosshair, the entity wins.
			if (upkeepEntity()) {
				send(new MessageUpkeepEntity(me, this.rayEntity.m_20148_(), g.getUUID()));
			} else {
				send(new MessageUpkeepPos(me, g.getUUID(), this.rayBlock));
			}
		}
		told(act, "draw their stores from there");
	}

	/** Mount the entity you are looking at, or each man his own mount. */
	private void mount(boolean that) {
		// that is true only when rayEntity was set when the button was drawn. mount(true) with no
		// entity would fail on the null.
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			if (that) {
				send(new MessageMountEntity(this.player.m_20148_(), this.rayEntity.m_20148_(), g.getUUID()));
			} else {
				send(new MessageBackToMountEntity(this.player.m_20148_(), g.getUUID()));
			}
		}
		told(act, "mount up");
	}

	private void dismount() {
		List<RecruitsGroup> act = chosen();
		if (act.isEmpty()) {
			return;
		}
		for (RecruitsGroup g : act) {
			send(new MessageDismount(this.player.m_20148_(), g.getUUID()));
		}
		told(act, "dismount");
	}

	/** Sends the active companies to besiege. */
	private void besiege() {
		// Unlike move orders this neither frees companies from a service nor echoes a line. The
		// server receives the bare list of company ids.
		List<RecruitsGroup> act = active();
		if (act.isEmpty()) {
			note("Pick a company first.");
			return;
		}
		List<UUID> ids = new ArrayList<>();
		for (RecruitsGroup g : act) {
			ids.add(g.getUUID());
		}
		CommandClient.send("besiege", ids);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** Sets the active companies to guard a spot. */
	private void guard() {
		List<RecruitsGroup> act = active();
		if (act.isEmpty()) {
			note("Pick a company first.");
			return;
		}
		List<UUID> ids = new ArrayList<>();
		for (RecruitsGroup g : act) {
			ids.add(g.getUUID());
		}
		CommandClient.send("guard", ids);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** Posts the active companies as the garrison of a fief. */
	private void garrisonFief() {
		List<RecruitsGroup> act = active();
		if (act.isEmpty()) {
			note("Pick a company first.");
			return;
		}
		List<UUID> ids = new ArrayList<>();
		for (RecruitsGroup g : act) {
			ids.add(g.getUUID());
		}
		CommandClient.send("garrison", ids);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** An action with an empty payload. */
	private void act(String action) {
		CommandClient.send(action, new CompoundTag());
		click();
	}

	/** Hand off to Recruits' own company page, closing the book cleanly. */
	private void manage() {
		Minecraft mc = Minecraft.m_91087_();
		if (this.planDirty > 0) {
			sendPlan();
		}
		if (mc.f_91074_ != null) {
			// The open container is closed before Recruits' list screen replaces this one.
			mc.f_91074_.m_6915_();
		}
		mc.m_91152_(new RecruitsGroupListScreen(this.player));
	}

	// ---- plan edits: every change is the whole order of battle, serialised

	/** A plan row: the stored one, else one inferred from the company's men and shooters. */
	private Plan.Assignment assignment(RecruitsGroup g) {
		Plan.Assignment a = this.plan.companies.get(g.getUUID());
		if (a != null) {
			return a;
		}
		Stats s = this.stats.get(g.getUUID());
		return Plan.inferred(s == null ? 0 : s.men, s == null ? 0 : s.shooters);
	}

	private void role(RecruitsGroup g, int dir) {
		Plan.Assignment a = assignment(g);
		// The row is replaced, not changed in place, so the stored plan holds a fresh Assignment.
		this.plan.companies.put(g.getUUID(), new Plan.Assignment(Doctrine.next(a.role(), dir), a.form()));
		planChanged();
	}

	private void form(RecruitsGroup g, int dir) {
		Plan.Assignment a = assignment(g);
		this.plan.companies.put(g.getUUID(), new Plan.Assignment(a.role(), a.form().next(dir)));
		planChanged();
	}

	/** Steps through the preset tactics; from a hand-edited (Custom) set, to the first or last. */
	private void tactic(int dir) {
		// Relies on STORM, INVEST and PROBE holding ordinals 0, 1 and 2 in this order.
		Doctrine.Tactic[] real = {Doctrine.Tactic.STORM, Doctrine.Tactic.INVEST, Doctrine.Tactic.PROBE};
		Doctrine.Tactic cur = Doctrine.matching(this.plan.rules);
		// From Custom, +1 starts at i = -1, giving STORM, and -1 starts at 3, giving PROBE. From
		// STORM, -1 wraps to PROBE.
		int i = cur == Doctrine.Tactic.CUSTOM ? (dir > 0 ? -1 : real.length) : cur.ordinal();
		this.plan.rules.copyFrom(Doctrine.preset(real[Math.floorMod(i + (dir < 0 ? -1 : 1), real.length)]));
		planChanged();
	}

	// ---- helpers ----

	/** A fleeting line in the status band. */
	private void note(String line) {
		this.flash = line;
		// A note shows for 60 ticks, three seconds, and then the status line returns.
		this.flashFor = 60;
	}

	/** Book-pixel coordinates from a window hit: the page is drawn at scale k. */
	private double px(double mx) {
		// The inverse of the translate and scale in render: with left = 4 and k = 0.5, window x
		// 104 is book x 200.
		return (mx - this.left) / this.k;
	}

	private double py(double my) {
		return (my - this.top) / this.k;
	}

	private void click() {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
	}

	// ---- input ----

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// Only left and right buttons reach the page. Every click is eaten, so nothing behind the
		// book reacts.
		if (button == 0 || button == 1) {
			this.ui.click(px(mx), py(my), button);
		}
		return true; // the page is paper: clicks may not fall through it
	}

	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		// Wheel scrolling is taken only over the left half of the Siege plan (208 of 416 px) and
		// not on the ways-in map. Anywhere else it goes to the default handling.
		if (this.tab == SIEGE && !ways && px(mx) < 208) {
			int max = Math.max(0, everyGroup().size() - BATTLE_ROWS);
			// One row per notch, clamped. everyGroup() caps at nine and seven rows show, so the
			// scroll never exceeds 2.
			this.battleScroll = Math.max(0, Math.min(max, this.battleScroll + (delta > 0 ? -1 : 1)));
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	private void openTab(int t) {
		// Clicking the open seal does nothing: no sound, no map request.
		if (this.tab == t) {
			return;
		}
		// lastTab is static, so the next open of the book lands here.
		lastTab = t;
		this.tab = t;
		// The how-to spread never carries over to another tab.
		this.siegeHelp = false;
		this.sticky = true; // switching tabs must not close the book
		// Fetch the maps the new page shows.
		takeMaps();
		click();
	}

	/** Pick one company: shift solos it, a plain click toggles it into the set. */
	private void pick(List<RecruitsGroup> gs, int row, boolean solo) {
		RecruitsGroup g = gs.get(row);
		if (solo) {
			for (RecruitsGroup o : gs) {
				// Identity comparison. gs comes straight from ClientManager's list, so g is one of
				// its elements.
				o.setDisabled(o != g);
			}
		} else {
			g.setDisabled(!g.isDisabled());
		}
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.8F));
	}

	@Override
	public boolean m_6348_(double mx, double my, int button) {
		return true;
	}

	@Override
	public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
		return true;
	}

	/** Whether the Recruits command key toggles the screen (Recruits' client config). */
	private static boolean toggleKey() {
		try {
			return RecruitsClientConfig.CommandScreenToggle.get();
		} catch (Throwable t) {
			// config not loaded: behave as a toggle
			return true;
		}
	}

	/** Whether this is the Recruits command-screen key. */
	private static boolean isCommandKey(int key, int scan) {
		return ModShortcuts.COMMAND_SCREEN_KEY != null && ModShortcuts.COMMAND_SCREEN_KEY.m_90832_(key, scan);
	}

	@Override
	public boolean m_7933_(int key, int scan, int mods) {
		// As a toggle, the command key closes the book.
		if (toggleKey() && isCommandKey(key, scan)) {
			// The toggle-mode close comes before any page key handling, so the command key never
			// picks a company.
			m_7379_();
			return true;
		}
		// So does the siege screen key.
		if (CompatKeys.isSiegeKey(key, scan)) {
			// The compat mod's siege-screen key closes the book too, in either key mode.
			m_7379_();
			return true;
		}
		if (this.tab == ORDERS) {
			List<RecruitsGroup> gs = present();
			// Number keys beyond the listed companies are still consumed, so they never fall
			// through to the game's hotbar keys.
			if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) { // 1-9: pick a company
				int row = key - GLFW.GLFW_KEY_1;
				if (row < gs.size()) {
					pick(gs, row, m_96638_());
				}
				return true;
			}
			if (key == GLFW.GLFW_KEY_A) { // all on / all off
				// If every listed company is on, all go off. Otherwise all go on. With none
				// listed, all is false and nothing changes.
				boolean all = !gs.isEmpty() && gs.stream().noneMatch(RecruitsGroup::isDisabled);
				for (RecruitsGroup g : gs) {
					g.setDisabled(all);
				}
				return true;
			}
		}
		return super.m_7933_(key, scan, mods);
	}

	@Override
	public boolean m_7920_(int key, int scan, int mods) {
		// Held-key mode: releasing the command key closes the book, unless it was used meanwhile.
		if (!toggleKey() && !this.sticky && isCommandKey(key, scan)) {
			// Only in held mode and only while nothing has set sticky. Any order, pick of a tab or
			// plan edit turns this close off.
			m_7379_();
			return true;
		}
		return super.m_7920_(key, scan, mods);
	}

	// ---- render ----

	@Override
	protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
		// Everything is drawn in book-pixel space (see m_88315_); nothing here.
	}

	@Override
	protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
		// The pages draw their own labels.
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// The world behind the book is drawn softened first.
		m_280273_(g); // the world still shows through, softened
		// The pointer is handed to the Ui in book pixels, matching the page's own coordinates.
		this.ui.begin(px(mouseX), py(mouseY));
		// Only the Siege page sets hoverRole during drawing, so it must start each frame empty.
		this.hoverRole = null; // a row repaints it; an off row clears it this frame
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(this.left, this.top, 0);
		// Scale applies to x and y only. Everything until the pop is in page pixels.
		g.m_280168_().m_85841_(this.k, this.k, 1);
		Ink.book(g);
		seals(g);
		switch (this.tab) { case ORDERS -> orders(g); case SIEGE -> { if (this.siegeHelp) { siegeHelp(g); } else if (ways) { waysPage(g); } else { siege(g); } } case GARRISON -> garrison(g); case ENGINES -> engines(g); case DEFENCES -> defences(g); }
		g.m_280168_().m_85849_();
		// The tooltip is drawn after the pop, in window coordinates, so it is never scaled or
		// clipped by the book.
		Ink.tooltip(g, this.f_96547_, this.ui.tip, mouseX, mouseY, this.f_96543_, this.f_96544_);
	}

	// ---- the seals: the book's only navigation ----

	private void seals(GuiGraphics g) {
		for (int t = 0; t < TABS.length; t++) {
			int y = sealY(t);
			final int tt = t;
			boolean sel = t == this.tab, hov = this.ui.over(8, y, 24, 24);
			RenderSystem.enableBlend();
			// states share a sheet: 0 normal, 1 hover, 2 selected; one row per seal
			g.m_280411_(SEALS, 8 + (sel ? 3 : 0), y, 24, 24, (sel ? 2 : hov ? 1 : 0) * 48, t * 48, 48, 48, 192, SEAL_SHEET_H);
			this.ui.region(8, y, 24, 24, () -> openTab(tt), null);
			this.ui.hover(8, y, 24, 24, TABS[t]);
		}
	}

	/** One icon of the 33x3 strip at (x, y) in page space, drawn 32 -> 8px. */
	private void icon(GuiGraphics g, int which, int row, int x, int y) {
		RenderSystem.enableBlend();
		// The face sits at u = which * 32, e.g. I_RAM 30 reads from u = 960. The 1056-wide sheet
		// holds 33 faces and the row picks one of three.
		g.m_280411_(ICONS, x, y, 8, 8, which * 32, row * 32, 32, 32, ICON_SHEET_W, ICON_SHEET_H);
	}

	/** An ink button icon from this page's icon sheet. */
	private Ink.Icon ic(int which) {
		return (g, x, y, row) -> icon(g, which, row, x, y);
	}

	/** A company's own standard, drawn small; an unknown image falls back to the first. */
	private void groupIcon(GuiGraphics g, RecruitsGroup group, int x, int y) {
		int i = group.getImage();
		// An out-of-range image index falls back to the first standard instead of failing on the
		// list lookup.
		if (i < 0 || i >= RecruitsGroup.IMAGES.size()) {
			i = 0;
		}
		RenderSystem.enableBlend();
		g.m_280411_(RecruitsGroup.IMAGES.get(i), x, y, 8, 8, 0, 0, 21, 21, 21, 21);
	}

   /** An order button, 16px high; an icon below 0 means none. */
	private void button(GuiGraphics g, int x, int y, int w, String label, int icon, boolean danger, boolean enabled, boolean selected, Runnable left, Runnable right, String tip) {
		this.ui.button(g, x, y, w, 16, label, icon < 0 ? null : ic(icon), danger ? Ink.CRIMSON : Ink.LEATHER, enabled, selected, left, right, tip);
   }

	/** The status band: situation left, figures right. */
	private void ribbon(GuiGraphics g, String left, String right) {
		// The right text is right-aligned on 396. The left text gets what remains of 342 px less
		// 10, and when cut it shows in full on hover.
		int rw = right.isEmpty() ? 0 : this.f_96547_.m_92895_(right);
		g.m_280056_(this.f_96547_, right, Ink.RIBBON_X1 - rw, Ink.RIBBON_Y, Ink.GOLD, true);
		String l = Ink.fit(this.f_96547_, left, 342 - rw - 10);
		g.m_280056_(this.f_96547_, l, Ink.RIBBON_X0, Ink.RIBBON_Y, Ink.CREAM, true);
		if (!l.equals(left)) {
			this.ui.hover(54, 210, this.f_96547_.m_92895_(l), 12, left);
		}
   }

	/** A rules row: label, leader, and a chip (click steps forward, right-click back). */
	private void ruleRow(GuiGraphics g, int y, String label, String value, Runnable next, Runnable back, String tip) {
		// The leader dots stop 4px short of the chip, which is as wide as its value text.
		Ink.leader(g, this.f_96547_, label, 236, 398, y, this.f_96547_.m_92895_(value) + 4);
		this.ui.chip(g, 398, y, value, next, back, tip);
	}

	// ---- Orders: companies, the three order columns, and formation ----

	private void orders(GuiGraphics g) {
		RenderSystem.enableBlend();
		g.m_280411_(SHEET, 40, 7, 370, 196, 0, 0, 740, 392, 740, 392);
		columnHead(g, I_FOLLOW, "Companies", CX0, CX1);
		String[] heads = {"Move", "Fight", "Duties"};
		int[] headIcons = {I_MOVE, I_CHARGE, I_BESIEGE};
		for (int i = 0; i < 3; i++) {
			columnHead(g, headIcons[i], heads[i], OCOLS[i], OCOLS[i] + OW);
		}

		companies(g);
		orderButtons(g);

		// status line: a fleeting note owns it, else the situation you act on
		List<RecruitsGroup> act = active();
		String line;
		if (this.flashFor > 0) {
			line = this.flash;
		} else if (act.isEmpty()) {
			line = "Pick the companies this order is for.";
		} else {
			int st = stance();
			line = act.size() + (act.size() == 1 ? " company, " : " companies, ") + menChosen()
					+ " men: " + (st == 3 ? "passive" : st == 1 ? "aggressive" : "defend")
					+ (most(s -> s.shields) ? ", shields up" : "");
		}
		g.m_280509_(CX0, 155, 398, 156, Ink.RULE);
		this.ui.text(g, line, OCOLS[0], 159, 398 - OCOLS[0], this.flashFor > 0 ? Ink.RUBRIC : Ink.MUTED);
		this.ui.link(g, CX0, 159, "Manage companies", this::manage, null,
				"Make, rename and fill your companies (Recruits' own page).");

		formationStrip(g);
		int men = menChosen();
		ribbon(g, this.aim, men + (men == 1 ? " man" : " men"));
	}

	/** A column head: small ink icon, label, and the rule beneath. */
	private void columnHead(GuiGraphics g, int icon, String label, int x0, int x1) {
		icon(g, icon, 0, x0, 13);
		g.m_280056_(this.f_96547_, label, x0 + 11, 13, Ink.RUBRIC, false);
		g.m_280509_(x0, 23, x1, 24, Ink.RULE);
	}

	/**
	 * The company checklist. Two lines per company (name, then what it is
	 * doing) while six or fewer fit; more than that, one line and a thin bar.
	 */
	private void companies(GuiGraphics g) {
		List<RecruitsGroup> gs = present();
		// Six rows of 20 run from 28 to 148 and nine rows of 13 end at 145, so either layout stays
		// above the rule at 155.
		boolean roomy = gs.size() <= 6;
		int rowH = roomy ? 20 : 13;
		int y = OY;
		for (int i = 0; i < gs.size(); i++, y += rowH) {
			RecruitsGroup grp = gs.get(i);
			boolean on = !grp.isDisabled();
			boolean hov = this.ui.over(CX0 - 3, y - 2, 111, rowH);
			Ink.wash(g, CX0 - 3, y - 2, 158, y + rowH - 2, on, hov);
			Ink.check(g, CX0, y, on, hov);
			groupIcon(g, grp, CX0 + 10, y);
			Stats s = this.stats.get(grp.getUUID());
			// With no counted men nearby, the company's own count is shown instead.
			int men = s == null ? grp.getCount() : s.men;
			// the number nails the column's right edge; the name flows up to it
			String ms = String.valueOf(men);
			Ink.right(g, this.f_96547_, ms, CX1, y, on ? Ink.INK : Ink.MUTED);
			// The name's width is 82 px less the count's width, so a long name is cut before it
			// reaches the number.
			this.ui.text(g, grp.getName(), CX0 + 20, y, 82 - this.f_96547_.m_92895_(ms), on ? Ink.INK : Ink.MUTED);
			float hp = s == null ? 1f : s.hp;
			// Above 0.5 and above 0.3 are the bar's two thresholds. With no stats, health reads as
			// full.
			int bar = hp > 0.5f ? Ink.VERD : hp > 0.3f ? Ink.OCHRE : Ink.BLOOD;
			// What they are doing, named under the company.
			String doing = doing(grp, s);
			if (roomy) {
				icon(g, glyph(doing), 0, CX0 + 20, y + 10);
				g.m_280056_(this.f_96547_, Ink.fit(this.f_96547_, doing, 54), CX0 + 30, y + 10, Ink.FAINT, false);
				// the mean health, small enough not to crowd the word
				g.m_280509_(CX1 - 16, y + 13, CX1, y + 15, 1080049696);
				// 16 px at full health, 8 at 0.5. It is never under 1 px, so a nearly dead company
				// still shows a sliver.
				g.m_280509_(CX1 - 16, y + 13, CX1 - 16 + Math.max(1, Math.round(16 * hp)), y + 15, bar);
			} else {
				// the compact bar, where rows are too tight for a line of ink
				g.m_280509_(CX0 + 20, y + 9, CX0 + 20 + Math.max(1, Math.round(56 * hp)), y + 10, bar);
			}
			final int row = i;
			this.ui.region(CX0 - 3, y - 2, 111, rowH,
					() -> pick(gs, row, m_96638_()), null);
			this.ui.hover(CX0 - 3, y - 2, 111, rowH, grp.getName() + " — " + men
					+ (men == 1 ? " man" : " men") + " near you, " + Math.round(hp * 100) + "% health. "
					+ cap(doing) + ".\nKey " + (i + 1) + ": pick. Shift-click: only this company.");
		}
		if (gs.isEmpty()) {
			Ink.wrap(g, this.f_96547_, "No company of yours is within 100 blocks.", CX0, CX1, 28, 150, Ink.MUTED);
		} else if (y + 22 <= 152) {
			g.m_280056_(this.f_96547_, "1-9 pick, A all", CX0, y + 2, Ink.FAINT, false);
			g.m_280056_(this.f_96547_, "shift: only that one", CX0, y + 12, Ink.FAINT, false);
		}
	}

	/** The three order columns: greyed instead of hidden, hover says what the world lacks. */
	private void orderButtons(GuiGraphics g) {
		boolean any = !active().isEmpty();
		String none = "Pick a company first: click one on the left, or press its number.";
		int x = OCOLS[0], y = OY;

		button(g, x, y, OW, "Follow me", I_FOLLOW, false, any, false, this::follow, null,
				tip(any, none, "Follow me" + (formation != Formations.Kind.LOOSE ? ", in " + formation.label.toLowerCase() : "") + "."));
		button(g, x, y += ODY, OW, "Hold here", I_HOLD, false, any, false, () -> move(2, "hold here"), null,
				tip(any, none, "Stop, and hold where they stand."));
		// Only a block target counts for Go there and Volley. An entity under the crosshair is not
		// enough.
		final boolean aimed = this.rayBlock != null;
		button(g, x, y += ODY, OW, "Go there", I_MOVE, false, any && aimed, false, () -> move(6, "move out"), null,
				!any ? none : !aimed ? "Look at a spot first." : "March to where you are looking, and hold it.");
		button(g, x, y += ODY, OW, "To post", I_POST, false, any, false, () -> move(3, "return to their posts"), null,
				tip(any, none, "Back to the spot they were last told to hold."));
		button(g, x, y += ODY, OW, "Advance", I_ADVANCE, false, any, false, () -> move(7, "advance"), null,
				tip(any, none, "The formation steps ten blocks the way you face."));
		button(g, x, y += ODY, OW, "Fall back", I_FALLBACK, false, any, false, () -> move(8, "fall back"), null,
				tip(any, none, "The formation steps ten blocks back."));
		// The column's last button adds ODY without updating y.
		button(g, x, y + ODY, OW, "Rest", I_REST, false, any, false, this::rest, null,
				tip(any, none, "Sit down and recover. Any movement order stands them up."));

		x = OCOLS[1]; y = OY;
		int st = stance();
		// Indexed by the stance value 0 to 3, so entry 2 is "Raid".
		String[] stanceName = {"Defend", "Aggressive", "Raid", "Passive"};
		button(g, x, y, OW, stanceName[st], I_STANCE, false, any, false, () -> stance(1), () -> stance(-1),
				tip(any, none, "Stance: " + stanceName[st] + ". " + stanceBlurb(st)
						+ "\nClick: " + stanceName[nextStance(st, 1)] + ". Right-click: "
						+ stanceName[nextStance(st, -1)] + "."));
		boolean up = most(s -> s.shields);
		// The button follows the majority and clicks to the opposite, so a split company is pushed
		// one way for all.
		button(g, x, y += ODY, OW, "Shields", I_SHIELDS, false, any, up, () -> shields(!up), null,
				tip(any, none, up ? "Shields are up. Click: lower them." : "Shields up: they block, and give ground slower."));
		final boolean target = this.rayBlock != null || this.rayEntity != null;
		button(g, x, y += ODY, OW, "Charge", I_CHARGE, false, any && target, false, this::charge, null,
				!any ? none : !target ? "Look at the enemy first." : "Attack what you are looking at, and what is near it.");
		button(g, x, y += ODY, OW, "Break off", I_BREAKOFF, false, any, false, this::breakOff, null,
				tip(any, none, "Stop fighting: forget every target."));
		button(g, x, y += ODY, OW, "Volley", I_VOLLEY, false, any && aimed, false, this::volley, null,
				!any ? none : !aimed ? "Look at a spot first." : "Archers loose volleys at where you are looking, over walls.");
		boolean loosing = most(s -> s.ranged);
		button(g, x, y + ODY, OW, loosing ? "Hold fire" : "At will", loosing ? I_HOLDFIRE : I_FIREWILL, false, any, false, () -> fire(!loosing), null,
				tip(any, none, loosing ? "They shoot at will. Click: stop shooting, and stop any volley; archers draw their swords."
						: "They hold their fire. Click: archers shoot at any enemy in range."));

		x = OCOLS[2]; y = OY;
		// Whether a siege can begin is read from the last data the server sent, not worked out
		// here.
		boolean canSiege = CommandClient.data.m_128471_("canBesiege");
		String siegeTip = CommandClient.data.m_128461_("besiege");
		button(g, x, y, OW, "Besiege", I_BESIEGE, true, any && canSiege, false, this::besiege, null,
				!any ? none : (siegeTip.isEmpty() ? "Besiege the enemy town you are looking at." : siegeTip)
						+ (canSiege ? "\nThe army forms up, bombards and storms its town square by your Siege plan. There is no other siege to start: in a war, holding a town's square IS the siege (see /realm siege)." : ""));
		button(g, x, y += ODY, OW, "Guard", I_GUARD, false, any, false, this::guard, null,
				tip(any, none,
                "Guard a spot: keep watch over where you are looking (or where you stand), by your Garrison standing orders. They hold it while you are away. Garrison holds a whole fief."));
		boolean canHold = CommandClient.data.m_128471_("canGarrison");
		String holdTip = CommandClient.data.m_128461_("garrison");
		button(g, x, y += ODY, OW, "Garrison", I_GUARD, false, any && canHold, false, this::garrisonFief, null,
				!any ? none : (holdTip.isEmpty() ? "Stand in, or look at, one of your realm's fiefs." : holdTip)
						+ (canHold ? ".\nSentries stand at the town centre and at the four edges of the fief; the rest walk its border. They answer anyone hostile anywhere in it, chase no further than your Chase order past its edge, and keep it while you are away." : ""));
		final boolean guardable = this.rayEntity instanceof LivingEntity;
		button(g, x, y += ODY, OW, "Protect", I_PROTECT, false, any && guardable, false, this::protect, null,
				!any ? none : !guardable ? "Look at who they should protect first." : "Guard " + this.rayEntity.m_5446_().getString() + ".");
		// The tip says whether there is a store under the crosshair.
		boolean store = upkeepEntity() || upkeepBlock();
		button(g, x, y += ODY, OW, "Upkeep", I_UPKEEP, false, any, false, this::upkeep, null,
				tip(any, none, (store ? "Draw food and pay from what you are looking at."
						: "Look at a chest, or a pack animal, to set their stores.") + "\nShift-click: forget their stores."));
		// Players and recruits under the crosshair are not mounts. Any other entity is offered as
		// one.
		final boolean mount = this.rayEntity != null && !(this.rayEntity instanceof Player) && !(this.rayEntity instanceof AbstractRecruitEntity);
		button(g, x, y += ODY, OW, "Mount up", I_MOUNT, false, any, false, () -> mount(mount), null,
				tip(any, none, mount ? "Mount " + this.rayEntity.m_5446_().getString() + "." : "Back into the saddle: each man to his own mount."));
		button(g, x, y + ODY, OW, "Dismount", I_DISMOUNT, false, any, false, this::dismount, null,
				tip(any, none, "Everybody down from the saddle."));
	}

	/** The formation row: one button per shape, close order, hold ranks, and Face. */
	private void formationStrip(GuiGraphics g) {
		int y = 172;
		g.m_280056_(this.f_96547_, "Formation", CX0, y + 4, Ink.RUBRIC, false);
		Formations.Kind[] kinds = Formations.Kind.values();
		// The first shape button starts at least 56 px in, further if the label is wider.
		int x = CX0 + Math.max(56, this.f_96547_.m_92895_("Formation") + 6);
		for (Formations.Kind f : kinds) {
			this.ui.button(g, x, y, 20, 16, "", ic(I_FORM + f.ordinal()), Ink.LEATHER, true, f == formation, () -> {
				formation = f;
				// The choice is written back to Recruits, so its own command screen shows the same
				// shape.
				ClientManager.formationSelection = f.recruits; // share the choice
			}, null, f.label + ": " + f.blurb + "\nThe shape for Follow, Hold, Go there, Advance and Face.");
			x += 21;
		}
		boolean wall = formation == Formations.Kind.SHIELDWALL;
		x += 4;
		// Under a shield wall both toggles are disabled and drawn on, since the wall forces them.
		this.ui.button(g, x, y, 20, 16, "", ic(I_TIGHT), Ink.LEATHER, !wall, tight || wall, () -> tight = !tight, null,
				"Close order: half the spacing." + (wall ? " (A shield wall always is.)" : ""));
		this.ui.button(g, x + 21, y, 20, 16, "", ic(I_RANKS), Ink.LEATHER, !wall, ranks || wall, () -> ranks = !ranks, null,
				"Hold ranks: nobody steps out of the formation to chase." + (wall ? " (A shield wall always does.)" : ""));
		boolean any = !active().isEmpty();
		// The two toggles end 41 px past x. Face starts 5 px later and runs to the page edge at
		// 398.
		int fx = x + 46;
		button(g, fx, y, 398 - fx, "Face", I_FACE, false, any, false, this::face, null,
				tip(any, "Pick a company first.", "Turn the formation to face the way you are looking."));
	}

	/** What a company is doing: its service first, then rest, then its commonest follow state. */
	private String doing(RecruitsGroup grp, Stats s) {
		String a = auto(grp);
		if (a.equals("siege")) return "besieging";
		if (a.equals("guard")) return "on guard";
		if (a.equals("garrison")) return "garrison";
		if (s == null || s.men == 0) return "unseen";
		// Resting wins only with more than half the men resting.
		if (s.rest * 2 > s.men) return "resting";
		// Ties go to following, then holding, then escorting.
		int best = Math.max(Math.max(s.follow, s.hold), Math.max(s.protect, s.wander));
		return best == s.follow ? "following" : best == s.hold ? "holding" : best == s.protect ? "escorting" : "at ease";
	}

	/** The icon for a company's doing. */
	private static int glyph(String doing) {
		return switch (doing) {
			case "besieging" -> I_BESIEGE;
			case "on guard", "garrison" -> I_GUARD;
			case "resting" -> I_REST;
			case "following" -> I_FOLLOW;
			case "escorting" -> I_PROTECT;
			case "at ease", "unseen" -> I_FORM;
			default -> I_HOLD;
		};
	}

	private static String cap(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** The six steps: how to besiege, first to last. */
	private static final String[][] SIEGE_STEPS = {
			{"War first", "Declare war and wait out its muster. Besiege works only once the campaign has begun."},
			{"Companies", "Make companies on Orders (Manage companies). Here, give each a role -- vanguard, archers, engineers, reserve... -- and a formation: line, wedge, block, shield wall."},
			{"Engines first", "Build rams, ladders and guns and set them down near the town BEFORE you besiege, within 96 blocks of you. Your engineers crew them. One brought up later still joins: a ram takes the gate road, a ladder the next low wall."},
			{"Scout", "Look at the enemy town and open Ways In: Scout reads its walls, its gates and the stretches low enough to ladder. Mark a gate, a ladder or guns by hand if the scouts missed one."},
			{"Rules", "Set the rules on the Siege page: how far out to form up, how long to bombard, when to storm, and what to do when it goes badly."},
			{"Besiege", "Pick the companies on Orders and press Besiege, looking at the town. The army marches, forms up in its ranks, bombards, then storms. Hold the town square to take the town."},
	};

	/** Which spread of the two is open (0 / 1). */
	private int helpSpread;
	private static final int MX0 = 50;
	private static final int MY0 = 30;
	private static final int MBW = 166;
	private static final int MBH = 168;
	private static final int PAPER = -1451340;
	private static final int EDGE = -8756152;
	private static final int GOLD = -3631570;
	private static final int BLUE = -13803622;

	/**
	 * How a siege runs: the six steps over two spreads, three to a spread,
	 * flipped by a link.
	 */
	private void siegeHelp(GuiGraphics g) {
		// Spread 0 shows steps 1 to 3 and spread 1 shows steps 4 to 6: two on the left page, the
		// third on the right.
		int first = this.helpSpread * 3;
		Ink.heading(g, this.f_96547_, this.helpSpread == 0 ? "How a Siege Runs" : "Then", Ink.L0, Ink.L1, Ink.HEAD);
		Ink.heading(g, this.f_96547_, this.helpSpread == 0 ? "Engines" : "Besiege", Ink.R0, Ink.R1, Ink.HEAD);
		// Two steps on the left page, the third on the right.
		int y = 33;
		for (int i = first; i < first + 2; i++) {
			g.m_280056_(this.f_96547_, (i + 1) + ". " + SIEGE_STEPS[i][0], 52, y, Ink.RUBRIC, false);
			y = Ink.wrap(g, this.f_96547_, SIEGE_STEPS[i][1], 58, 214, y + 10, 189, Ink.INK) + 6;
		}
		g.m_280056_(this.f_96547_, (first + 3) + ". " + SIEGE_STEPS[first + 2][0], 236, 33, Ink.RUBRIC, false);
		Ink.wrap(g, this.f_96547_, SIEGE_STEPS[first + 2][1], 242, 398, 43, 177, Ink.INK);
		// Flip to the other spread.
		if (this.helpSpread == 0) {
			this.ui.linkRight(g, 398, 189, "next ›", () -> { this.helpSpread = 1; click(); }, null, null);
		} else {
			this.ui.linkRight(g, 398, 189, "‹ steps 1-3", () -> { this.helpSpread = 0; click(); }, null, null);
		}
		// Back to the plan.
		this.ui.link(g, 236, 189, "‹ the plan", () -> { this.siegeHelp = false; this.helpSpread = 0; click(); }, null, null);
		ribbon(g, "How a siege runs", (this.helpSpread + 1) + " / 2");
	}

	// ---- Siege plan: the order of battle, and the rules it is fought by ----

	private void siege(GuiGraphics g) {
		// Left, the order of battle: who goes in, as what, in which formation.
		Ink.heading(g, this.f_96547_, "Order of Battle", Ink.L0, Ink.L1, Ink.HEAD);
		List<RecruitsGroup> gs = everyGroup();
		if (gs.isEmpty()) {
			Ink.wrap(g, this.f_96547_, "You have no companies yet. Make one on the Orders page (Manage companies).",
					52, 214, 33, 189, Ink.MUTED);
		} else {
			g.m_280056_(this.f_96547_, "company", 63, 33, Ink.FAINT, false);
			Ink.right(g, this.f_96547_, "form", 214, 33, Ink.FAINT);
			// Clamped each frame because companies can vanish between frames. With seven or fewer
			// the scroll is 0.
			this.battleScroll = Math.max(0, Math.min(this.battleScroll, Math.max(0, gs.size() - BATTLE_ROWS)));
			int y = 44;
			for (int i = this.battleScroll; i < gs.size() && i < this.battleScroll + BATTLE_ROWS; i++, y += BATTLE_ROW) {
				RecruitsGroup grp = gs.get(i);
				Plan.Assignment a = assignment(grp);
				groupIcon(g, grp, 52, y + 1);
				this.ui.text(g, grp.getName(), 63, y + 1, 189 - 63, Ink.INK);
				this.ui.button(g, 194, y, 20, 12, "", ic(I_FORM + a.form().ordinal()), Ink.LEATHER, true, false,
						() -> form(grp, 1), () -> form(grp, -1),
						a.form().label + ": " + a.form().blurb + "\nClick: the next. Right-click: back.");
				// The role: a bullet, then its chip.
				Ink.bullet(g, 65, y + 12, true);
				int cx1 = 73 + this.f_96547_.m_92895_(a.role().label);
				this.ui.chip(g, cx1, y + 11, a.role().label, () -> role(grp, 1), () -> role(grp, -1),
						a.role().label + ": " + a.role().blurb);
				if (this.ui.over(52, y, 162, 21)) {
					this.hoverRole = a.role();
				}
			}
			if (gs.size() > BATTLE_ROWS) {
				Ink.scroll(g, 218, 44, 145, this.battleScroll, gs.size(), BATTLE_ROWS);
			}
			// Under the rows, the role under the pointer (else the first row's), when it fits.
			Doctrine.Role shown = this.hoverRole != null ? this.hoverRole : assignment(gs.get(this.battleScroll)).role();
			int by = y + 4;
			// The role's blurb is drawn only when all of its lines fit above 198, never cut short.
			if (by + 12 + Ink.lines(this.f_96547_, shown.blurb, 162) * 10 <= 198) {
				Ink.divider(g, 52, 214, by);
				g.m_280056_(this.f_96547_, shown.label, 52, by + 6, Ink.RUBRIC, false);
				Ink.wrap(g, this.f_96547_, shown.blurb, 52, 214, by + 16, 198, Ink.MUTED);
			}
		}

		// Right, the rules of the siege to come.
		Ink.heading(g, this.f_96547_, "Siege Rules", Ink.R0, Ink.R1, Ink.HEAD);
		Doctrine.Rules r = this.plan.rules;
		Doctrine.Tactic t = Doctrine.matching(r);
		g.m_280056_(this.f_96547_, "Tactic", 236, 33, Ink.INK, false);
		this.ui.chip(g, 398, 33, t.label, () -> tactic(1), () -> tactic(-1),
				"A tactic sets every rule below; change one and it is yours.");
		// The rules start 4 px under the tactic's blurb, however many lines it wraps to.
		int y = Ink.wrap(g, this.f_96547_, t.blurb, 236, 398, 43, 63, Ink.MUTED) + 4;

		ruleRow(g, y, "Form up", r.muster + " blocks out", () -> { r.muster = Doctrine.next(Doctrine.MUSTER, r.muster, 1); planChanged(); }, () -> { r.muster = Doctrine.next(Doctrine.MUSTER, r.muster, -1); planChanged(); },
				"Where the army forms up: this far out from the town square's edge, on the side it comes from.");
		y += 11;
		ruleRow(g, y, "Bombard", r.bombard == 0 ? "none" : r.bombard + (r.bombard == 1 ? " minute" : " minutes"), () -> { r.bombard = Doctrine.next(Doctrine.BOMBARD, r.bombard, 1); planChanged(); }, () -> { r.bombard = Doctrine.next(Doctrine.BOMBARD, r.bombard, -1); planChanged(); },
				"How long the archers volley the town square before anybody goes in.");
		y += 11;
		ruleRow(g, y, "Assault", r.assault.label, () -> { r.assault = Doctrine.next(r.assault, 1); planChanged(); }, () -> { r.assault = Doctrine.next(r.assault, -1); planChanged(); },
				"When the vanguard storms the town square.");
		y += 11;
		// the losses row carries two chips: the share, and what is done at it
		String at = "at " + fraction(r.lossAt);
		// The two chips go right to left: each call returns its own left edge, which places the
		// next chip and the leader's end.
		int lx = this.ui.chip(g, 398, y, r.losses.label, () -> { r.losses = Doctrine.next(r.losses, 1); planChanged(); }, () -> { r.losses = Doctrine.next(r.losses, -1); planChanged(); },
				"...does this. Falling back means to the form-up point; retreating means back to you, out of the siege.");
		int ax = this.ui.chip(g, lx - 15, y, at, () -> { r.lossAt = Doctrine.next(Doctrine.LOSS_AT, r.lossAt, 1); planChanged(); }, () -> { r.lossAt = Doctrine.next(Doctrine.LOSS_AT, r.lossAt, -1); planChanged(); },
				"A company down to this share of the men it started with...");
		Ink.leader(g, this.f_96547_, "Losses", 236, 398, y, 398 - ax + 4);
		y += 11;
		ruleRow(g, y, "Contested", r.contested.label, () -> { r.contested = Doctrine.next(r.contested, 1); planChanged(); }, () -> { r.contested = Doctrine.next(r.contested, -1); planChanged(); },
				"When the town square is contested -- your hold on it slips, or their people stand on it.");
		y += 11;
		ruleRow(g, y, "If you fall", r.fall.label, () -> { r.fall = Doctrine.next(r.fall, 1); planChanged(); }, () -> { r.fall = Doctrine.next(r.fall, -1); planChanged(); },
				"If you die during the siege. Falling back, they wait at the form-up point for you to lead them in again.");
		y += 11;
		ruleRow(g, y, "Once taken", r.taken.label, () -> { r.taken = Doctrine.next(r.taken, 1); planChanged(); }, () -> { r.taken = Doctrine.next(r.taken, -1); planChanged(); },
				"When the town falls. Garrisoning, the vanguard and main body keep its town square as a guard post.");

		// Below them, the siege under way -- or the way to begin one.
		Ink.divider(g, 236, 398, 146);
		CompoundTag s = CommandClient.data.m_128469_("siege");
		String ribbonRight = t.label;
		String ribbonLeft;
		// An empty siege tag means no siege is under way.
		if (s.m_128456_()) {
			g.m_280056_(this.f_96547_, "No siege under way.", 236, 151, Ink.INK, false);
			this.ui.link(g, 236, 163, "How a siege runs ›", () -> { this.siegeHelp = true; click(); }, null,
					"What to do, in order: war, companies, engines, scouting, the rules, then Besiege.");
			ribbonLeft = "No siege under way";
		} else {
			icon(g, I_BESIEGE, 0, 236, 151);
			this.ui.text(g, s.m_128461_("seat"), 236 + 11, 151, 162 - 11, Ink.INK);
			this.ui.text(g, cap(s.m_128461_("phaseLabel")), 236, 161, 162, Ink.MUTED);
			String grip = "held " + clock(s.m_128454_("grip")) + " of " + clock(s.m_128454_("gripMax"));
			this.ui.text(g, s.m_128451_("men") + " men · " + grip, 236, 171, 162, Ink.MUTED);
			ribbonLeft = "Besieging " + s.m_128461_("seat") + ": " + s.m_128461_("phaseLabel");
			ribbonRight = grip;
		}
		int bw = 52, by = 180;
		button(g, 236, by, bw, "Ways in", -1, false, true, false, () -> { ways = true; this.sticky = true; takeMaps(); click(); }, null,
				"The walls of the town you besiege, or are looking toward: which gates the ram breaks, where the ladders go up, what the guns batter -- and how far the assault has got.");
		if (!s.m_128456_()) {
			button(g, 236 + bw + 3, by, bw, "Call off", -1, true, true, false, () -> act("calloff"), null,
					"End the siege. Your men come back to you if you are near, else hold where they stand.");
			boolean waiting = s.m_128471_("waiting");
			button(g, 236 + 2 * (bw + 3), by, bw, "Assault!", -1, false, waiting, false, () -> act("signal"), null,
					waiting ? "Sound the assault: the vanguard goes in now." : "The assault is not waiting on your signal.");
		}
		ribbon(g, ribbonLeft, ribbonRight);
	}

	/** Milliseconds as minutes:seconds. */
	private static String clock(long ms) {
		// 125000 ms reads "2:05". Negative values read "0:00".
		long sec = Math.max(0, ms) / 1000;
		return sec / 60 + ":" + (sec % 60 < 10 ? "0" : "") + sec % 60;
	}

	// ---- Garrison: the posts keeping ground, and the standing orders they carry ----

	private void garrison(GuiGraphics g) {
		Ink.heading(g, this.f_96547_, "Posts", Ink.L0, Ink.L1, Ink.HEAD);
		ListTag posts = CommandClient.data.m_128437_("posts", 10);
		// men adds up every post, but only the first six are drawn.
		int y = 33, men = 0, shown = 0;
		for (CompoundTag t : tags(posts)) {
			men += t.m_128451_("men");
			// continue, not break, so posts past the sixth still add their men to the ribbon.
			if (shown >= 6) {
				continue;
			}
			shown++;
			icon(g, I_GUARD, 0, 52, y);
			int d = t.m_128451_("dist");
			boolean fief = "fief".equals(t.m_128461_("kind"));
			String name = fief ? t.m_128461_("seat") + ": " + t.m_128461_("name") : t.m_128461_("name");
			final String id = t.m_128461_("id");
			int rx = 201;
			this.ui.button(g, rx, y - 2, 13, 12, "", ic(I_BREAKOFF), Ink.LEATHER, true, false, () -> {
				CompoundTag a = new CompoundTag();
				a.m_128359_("id", id);
				CommandClient.send("recall", a);
				click();
			}, null, "Recall: stand this watch down. They come back to you if you are near, else hold where they stand.");
			this.ui.text(g, name, 63, y, rx - 52 - 15, Ink.INK);
			// A raised alarm is named in red.
			String alarm = t.m_128461_("alarm"), where;
			int col = Ink.MUTED;
			// Only fiefs carry alarms. A point post always shows its position.
			if (fief && alarm.equals("bell")) {
				where = "the enemy is at the town centre!";
				col = Ink.RUBRIC;
			} else if (fief && alarm.equals("hue")) {
				where = "hue and cry: " + t.m_128451_("intruders") + " in the fief";
				col = Ink.RUBRIC;
			} else if (fief) {
				where = t.m_128451_("size") + "x" + t.m_128451_("size") + " chunks, " + t.m_128451_("men") + " men"
						+ (d >= 0 ? ", " + d + " m" : ", elsewhere");
			} else {
				where = t.m_128451_("x") + ", " + t.m_128451_("z")
						+ (d >= 0 ? ", " + d + " m" : ", elsewhere") + ", " + t.m_128451_("men") + " men";
			}
			this.ui.text(g, where, 63, y + 10, 214 - 63, col);
			if (fief) {
				this.ui.hover(52, y, rx - 52 - 4, 20, t.m_128461_("seat") + " (" + t.m_128461_("name") + "), "
						+ t.m_128451_("size") + "x" + t.m_128451_("size") + " chunks. "
						+ t.m_128451_("nSeat") + " at the town centre, " + t.m_128451_("nGate") + " at the edges, "
						+ t.m_128451_("nWalk") + " walking the border. "
						+ (alarm.equals("bell") ? "The enemy is on the town square!"
								: alarm.equals("hue") ? "Hue and cry: " + t.m_128451_("intruders") + " hostile in the fief."
								: "All quiet."));
			}
			y += 24;
		}
		if (posts.isEmpty()) {
			g.m_280056_(this.f_96547_, "Nobody stands guard.", 52, 33, Ink.MUTED, false);
		}
		String help = "Guard keeps the spot you look at; Garrison holds the whole fief you stand in. Both on Orders.";
		// The help sits at the foot of the page and is left out if it would run into the last
		// post.
		int hy = 198 - Ink.lines(this.f_96547_, help, 162) * 10;
		if (hy > y + 2) {
			Ink.wrap(g, this.f_96547_, help, 52, 214, hy, 198, Ink.FAINT);
		}

		// Right, the standing orders they hold.
		Ink.heading(g, this.f_96547_, "Standing Orders", Ink.R0, Ink.R1, Ink.HEAD);
		int yy = 33;
		ruleRow(g, yy, "Watch ring", plan.ring + " blocks", () -> { plan.ring = Doctrine.next(Doctrine.RING, plan.ring, 1); planChanged(); }, () -> { plan.ring = Doctrine.next(Doctrine.RING, plan.ring, -1); planChanged(); },
				"Guard: how wide a ring the watch keeps round its spot. Anything hostile inside it is fought.\nGarrison: how wide a ring the sentries keep round the town centre.");
		yy += 11;
		ruleRow(g, yy, "Chase", plan.chase + " past it", () -> { plan.chase = Doctrine.next(Doctrine.CHASE, plan.chase, 1); planChanged(); }, () -> { plan.chase = Doctrine.next(Doctrine.CHASE, plan.chase, -1); planChanged(); },
				"How far past the ring -- or past the fief's edge -- they chase before they break off and walk back.");
		yy += 11;
		ruleRow(g, yy, "Rounds", rounds(plan.rounds), () -> { plan.rounds = Doctrine.next(Doctrine.ROUNDS, plan.rounds, 1); planChanged(); }, () -> { plan.rounds = Doctrine.next(Doctrine.ROUNDS, plan.rounds, -1); planChanged(); },
				"How many walk: a post's ring, or a garrison's border. The rest stand as sentries (a garrison always keeps one at the town centre).");
		yy += 11;
		ruleRow(g, yy, "Challenge", plan.challenge.label, () -> { plan.challenge = Doctrine.next(plan.challenge, 1); planChanged(); }, () -> { plan.challenge = Doctrine.next(plan.challenge, -1); planChanged(); },
				"Who they fight on sight: foes at war and beasts -- or any stranger not of your realm or its allies.");
		yy += 14;
		Ink.divider(g, 236, 398, yy);
		Ink.section(g, this.f_96547_, "The alarm", 236, yy + 6);
		Ink.wrap(g, this.f_96547_, "Anyone hostile inside the ring: every man comes home. A garrison raises the "
				+ "hue and cry for anyone hostile in the fief, and falls back to the town centre when the enemy "
				+ "stands on it. Whoever hurts one of them is fought for a minute.", 236, 398,
				yy + 18, 198, Ink.MUTED);

		int max = CommandClient.data.m_128451_("postMax");
		int fiefs = 0;
		for (CompoundTag t : tags(posts)) {
			if ("fief".equals(t.m_128461_("kind"))) {
				fiefs++;
			}
		}
		// Every post that is not a fief is a point post.
		int points = posts.size() - fiefs;
		ribbon(g, points + (points == 1 ? " post, " : " posts, ") + fiefs + (fiefs == 1 ? " garrison, " : " garrisons, ") + men + " men on guard",
				max > 0 ? posts.size() + " of " + max + " posts" : "");
	}

	// ---- Engines: the machines in the field, and in whose hands ----

	/** The icon for each kind of engine. */
	private static int kindIcon(String kind) {
		// Any kind other than ram or ladder is drawn as a gun.
		return kind.equals("ram") ? I_RAM : kind.equals("ladder") ? I_LADDER : I_ENGINE;
	}

	private void engines(GuiGraphics g) {
		// Left, the engines in reach: click one to mark it.
		Ink.heading(g, this.f_96547_, "Engines in Sight", Ink.L0, Ink.L1, Ink.HEAD);
		int y = 33;
		// At most EMAX rows: 6 x 20 runs from 33 to 153.
		for (int i = 0; i < this.engines.size() && i < EMAX; i++, y += EROW) {
			Engine e = this.engines.get(i);
			Integer m = marked.get(e.kind);
			boolean on = m != null && m == e.id;
			boolean hov = this.ui.over(49, y - 2, 216 - 49, EROW);
			Ink.wash(g, 49, y - 2, 216, y + EROW - 2, on, hov);
			Ink.check(g, 52, y, on, hov);
			icon(g, kindIcon(e.kind), 0, 62, y);
			String d = e.dist + " m";
			Ink.right(g, this.f_96547_, d, 214, y, Ink.MUTED);
			this.ui.text(g, e.name, 72, y, 138 - this.f_96547_.m_92895_(d), Ink.INK);
			String c = e.crew + (e.fixed ? ", fixed" : "");
			// A laid engine names how far out it is laid, or that it cannot reach the spot.
			boolean cannot = e.laid() && !e.layWhy.isEmpty();
			String row = c + (!e.laid() ? "" : cannot ? ", laid: cannot reach" : ", laid " + e.layDist + " m out");
			g.m_280056_(this.f_96547_, Ink.fit(this.f_96547_, row, 142), 72, y + 10,
					cannot ? Ink.RUBRIC : e.mine() ? Ink.VERD : Ink.FAINT, false);
			this.ui.region(49, y - 2, 216 - 49, EROW, () -> mark(e), null);
			this.ui.hover(49, y - 2, 216 - 49, EROW, e.name + ", " + e.dist + " m: " + c
					+ (!e.laid() ? ""
							: ".\nLaid on a spot " + e.layDist + " m from it"
									+ (cannot ? ", which it cannot reach: " + e.layWhy : ""))
					+ (on ? ".\nMarked: its orders go to it. Click to unmark."
							: ".\nClick to mark it: the " + e.kind + " orders go to this one."));
		}
		if (this.engines.isEmpty()) {
			Ink.wrap(g, this.f_96547_, "No siege engine within " + EREACH + " blocks of you.", 52, 214, 33, 80, Ink.MUTED);
		}
		String help = "Mark an engine to give it its orders. Unmarked, the nearest answers -- or all of yours, for Aim and Loose!";
		int hy = 198 - Ink.lines(this.f_96547_, help, 162) * 10;
		if (hy > y + 2) {
			Ink.wrap(g, this.f_96547_, help, 52, 214, hy, 198, Ink.FAINT);
		}

		// Right, the crews' orders.
		Ink.heading(g, this.f_96547_, "Crews", Ink.R0, Ink.R1, Ink.HEAD);
		final boolean aimed = this.rayBlock != null;
		String look = "Look at the spot first.";
		final boolean ram = has("ram"), ladder = has("ladder"), engine = has("engine");
		String noRam = "No ram in sight.", noLadder = "No siege ladder in sight.", noEngine = "No catapult or gun in sight.",
				markFirst = "Mark which one first: click it on the left.";
		final boolean ramM = marked.containsKey("ram"), ladderM = marked.containsKey("ladder"),
				engineM = marked.containsKey("engine");
		int bw = 79, x1 = 236, x2 = 236 + bw + 4;

		// The ram.
		y = crewHead(g, "ram", "Ram", 33);
		button(g, x1, y, bw, "Drive at", I_ADVANCE, false, ram && aimed, false,
				() -> engineOp("ramto", "drive the ram", "ram", false), null, !ram ? noRam
						: !aimed ? look
								: "A man of yours takes the ram and drives it the planned way to the gate you look at -- "
										+ "round walls and houses, never up them -- and beats it down. At anything else, he drives it there.");
		button(g, x2, y, bw, "Swing", I_CHARGE, false, ram, false, () -> signal("swing", "swing!"), null,
				!ram ? noRam : "Every ram your men drive, within 40 blocks: swing." + CompatKeys.hint("ram_swing"));
		y += ODY;
		button(g, x1, y, bw, "Heave", I_RAM, false, ram, false, () -> signal("lift", "heave!"), null,
				!ram ? noRam : "Lift your rams up over the lip in front of them." + CompatKeys.hint("ram_jump"));
		button(g, x2, y, bw, "Halt", I_BREAKOFF, false, ram, false, () -> engineOp("halt", "the ram stops", "ram", false), null,
				!ram ? noRam : (ramM ? "Stop the marked ram" : "Stop your nearest ram") + " where it is, and call off its drive.");

		// The ladder.
		y = crewHead(g, "ladder", "Ladder", y + EROW);
		button(g, x1, y, bw, "Carry to", I_MOVE, false, ladder && aimed, false,
				() -> engineOp("ladderto", "carry the ladder", "ladder", true), null, !ladder ? noLadder
						: !aimed ? look
								: "A man of yours carries the ladder the planned way to the stretch of wall you look at and sets it "
										+ "square to it. The companies you picked on Orders climb it and hold the wall.");
		button(g, x2, y, bw, "Climb!", I_LADDER, false, ladder && !active().isEmpty(), false,
				() -> engineOp("climb", "up the ladder!", null, true), null, !ladder ? noLadder
						: active().isEmpty() ? "Pick the companies to climb on the Orders page first."
								: "The companies you picked on Orders go up your ladder nearest you, and step off onto the wall.");
		y += ODY;
		button(g, x1, y, bw, "Get off", I_DISMOUNT, false, ladder, false, () -> signal("getoff", "off the ladders"), null,
				!ladder ? noLadder : "Your men on any ladder within 40 blocks step off." + CompatKeys.hint("ladder_dismount"));
		button(g, x2, y, bw, "Halt", I_BREAKOFF, false, ladder, false, () -> engineOp("halt", "the ladder stops", "ladder", false), null,
				!ladder ? noLadder : (ladderM ? "Stop the marked ladder" : "Stop your nearest ladder") + " where it is, and call off its carry.");

		// The catapults and guns, together.
		y = crewHead(g, "engine", "Artillery", y + EROW);
		Engine markedArtillery = markedEngine("engine");
		// With a mark, only that engine counts, and only while it is still in this scan. Without
		// one, any engine of yours will do.
		final boolean manned = engineM ? (markedArtillery != null && markedArtillery.mine())
				: this.engines.stream().anyMatch(en -> en.kind.equals("engine") && en.mine());
		final boolean laid = engineM ? (markedArtillery != null && markedArtillery.laid())
				: this.engines.stream().anyMatch(en -> en.kind.equals("engine") && en.laid());
		// The same choice decides whom the tooltips name.
		final String which = engineM ? "The marked engine" : "Every engine your bowmen work within 40 blocks";
		button(g, x1, y, bw, "Aim here", I_FACE, false, engine && manned && aimed, false,
				() -> lay("aim", "lay on that spot"), null, !engine ? noEngine
						: !manned ? (engineM ? "The marked engine has no crew of yours. Put a bowman on it."
								: "None of these engines has a crew of yours. Put a bowman on one.")
								: !aimed ? look
										: which + " turns onto the spot you are looking at and keeps firing on it, "
												+ "until you free it.\nIts crew fires whenever the barrel is on and loaded; "
												+ "Hold fire (Orders) stops them, Loose! fires now.");
		button(g, x2, y, bw, "Loose!", I_VOLLEY, false, engine, false, () -> signal("fire", "loose!"), null,
				!engine ? noEngine : "Every engine your bowmen work, within 40 blocks, looses where it is aimed now."
						+ CompatKeys.hint("fire_siege"));
		y += ODY;
		button(g, x1, y, bw, "Free aim", I_FIREWILL, false, laid, false, () -> lay("free", "free aim"), null,
				!laid ? "Not laid on a spot. Aim here lays an engine; a volley ordered to a gun crew does too."
						: which + " drops its spot and fires on enemies it can reach again.");
		// Only a marked engine can be known as fixed, so an unmarked Haul to stays enabled.
		final boolean fixed = markedArtillery != null && markedArtillery.fixed();
		button(g, x2, y, bw, "Haul to", I_MOVE, false, engine && aimed && !fixed, false,
				() -> run("rangedtarget", "haul the engine"), null, !engine ? noEngine
						: fixed ? "The marked engine is fixed: it cannot be hauled."
								: !aimed ? look
										: "A bowman of yours takes the engine and hauls it to where you are looking. Not the fixed ones.");
		// Halt for artillery needs a mark, unlike the ram and ladder Halts, which fall back to the
		// nearest.
		button(g, x1, y + ODY, bw, "Halt", I_BREAKOFF, false, engine && engineM && !fixed, false,
				() -> run("cancelrangedmovement", "the engine stops"), null, !engine ? noEngine
						: !engineM ? markFirst
								: fixed ? "The marked engine is fixed: it is not moving."
										: "Stop hauling the marked engine where it is.");

		// The bound keys, where they exist.
		String fire = CompatKeys.name("fire_siege"), swing = CompatKeys.name("ram_swing");
		// With both keys bound this reads e.g. "R loose, G swing". With neither, the ribbon's
		// right side is empty.
		String keys = (fire.isEmpty() ? "" : fire + " loose")
				+ (swing.isEmpty() ? "" : (fire.isEmpty() ? "" : ", ") + swing + " swing");
		ribbon(g, this.aim, keys);
	}

	/** One crew's header row: the icon, its name, and who answers if none is marked. */
	private int crewHead(GuiGraphics g, String kind, String name, int y) {
		// Returns y + 11, the row where the crew's first buttons go.
		icon(g, kindIcon(kind), 0, 236, y);
		g.m_280056_(this.f_96547_, name, 236 + 11, y, Ink.RUBRIC, false);
		Integer m = marked.get(kind);
		String who = null;
		if (m != null) {
			for (Engine e : this.engines) {
				if (e.id == m) {
					who = "marked, " + e.dist + " m";
				}
			}
		}
		if (who == null) {
			who = has(kind) ? "the nearest" : "none in sight";
		}
		Ink.right(g, this.f_96547_, who, 398, y, Ink.FAINT);
		return y + 11;
	}

	// ---- Defences: the walls you hold, as the scouts read them ----

	private static final WorksMap WORKS_MAP = new WorksMap("works");
	/**
	 * Both maps are static, so what they last received carries over when the book reopens.
	 */
	private static final WorksMap WAYS_MAP = new WorksMap("approach");
	/**
	 * Static, so the Siege tab reopens on whichever page it last showed.
	 */
	private static boolean ways; // the siege tab's page: rules, or its ways-in map
	/** A pin set on a map (world x, z); the map verbs act there. */
	private static int[] worksPin, waysPin;
	/** The walk or gate whose orders are open; "" for none. */
	private static String picked = "";

	private static CompoundTag worksTag() {
		return CommandClient.data.m_128469_("works");
	}

	private static CompoundTag waysTag() {
		return CommandClient.data.m_128469_("approach");
	}

	/** Sends one edit, and keeps the book open. */
	private void edit(String action, String op, Consumer<CompoundTag> fill) {
		CompoundTag t = new CompoundTag();
		t.m_128359_("op", op);
		if (fill != null) {
			fill.accept(t);
		}
		CommandClient.send(action, t);
		this.sticky = true;
	}

	/** edit() plus the click that makes a verb feel it happened. */
	private void press(String action, String op, Consumer<CompoundTag> fill) {
		edit(action, op, fill);
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** Adds the pin's x and z to a tag, when there is a pin. */
	private static Consumer<CompoundTag> at(int[] pin) {
		// With no pin the tag goes without x and z.
		return t -> {
			if (pin != null) {
				t.m_128405_("x", pin[0]);
				t.m_128405_("z", pin[1]);
			}
		};
	}

	/** Where a map verb acts, in words: at the pin, or where you look. */
	private static String pinOrLook(int[] pin, String look) {
		return pin != null ? "At the pin on the map (" + pin[0] + ", " + pin[1] + "). Right-click the map to lift it."
				: look + "\nOr click the map to set a pin, and this acts there.";
	}

	/** "You are here": a light dot ringed in ink. */
	private void you(GuiGraphics g, WorksMap m) {
		// The dot is drawn twice, larger and then smaller, which gives it its ring.
		float x = m.gx(this.player.m_20185_()), y = m.gy(this.player.m_20189_());
		WorksMap.dot(g, x, y, 2, Ink.INK);
		WorksMap.dot(g, x, y, 1, Ink.CREAM);
	}

	/** The pin: a red cross over a white one, so it reads on walls too. */
	private static void pinMark(GuiGraphics g, WorksMap m, int[] pin) {
		if (pin == null) {
			return;
		}
		float x = m.gx(pin[0] + 0.5), y = m.gy(pin[1] + 0.5);
		WorksMap.cross(g, x, y, 4, 0xFFFFFFFF);
		WorksMap.cross(g, x, y, 3, Ink.RUBRIC);
	}

	/** The compass over the map's far corner. */
	private void mapDressing(GuiGraphics g) {
		Ink.compass(g, 202, 32);
	}

	/** The wounded threshold, in words. */
	private static String woundedLabel(int pct) {
		// 40 reads "below 1/3", 50 "below 1/2", 0 or less "never".
		return pct <= 0 ? "never" : "below " + (pct >= 50 ? "1/2" : pct >= 34 ? "1/3" : "1/4");
	}

	/** Steps a works-level rule one click forward or back. */
	private void rule(String field, int dir) {
		edit("works", "rule", t -> {
			t.m_128359_("field", field);
			t.m_128405_("dir", dir);
		});
	}

	/** One setting of one gate, by id. */
	private void gate(String id, String field, int dir) {
		edit("works", "gate", t -> {
			t.m_128359_("id", id);
			t.m_128359_("field", field);
			t.m_128405_("dir", dir);
		});
	}

	/** The walks then the gates, as the one list the selector walks. */
	private static List<CompoundTag> worksItems(CompoundTag w) {
		// Walks come first and gates after. The < > selector steps in this order.
		List<CompoundTag> out = new ArrayList<>(tags(w.m_128437_("walks", 10)));
		out.addAll(tags(w.m_128437_("gates", 10)));
		return out;
	}

	private static CompoundTag pickedItem(List<CompoundTag> items) {
		for (CompoundTag t : items) {
			if (t.m_128461_("id").equals(picked)) {
				return t;
			}
		}
		return null;
	}

	/** Steps the selector forward or back, wrapping; from nothing picked, to the first or last. */
	private void pickNext(List<CompoundTag> items, int dir) {
		// items must not be empty: floorMod by a zero size throws. The arrows that call this are
		// drawn only for more than one item.
		int i = -1;
		for (int k = 0; k < items.size(); k++) {
			if (items.get(k).m_128461_("id").equals(picked)) {
				i = k;
			}
		}
		// Stepping forward from nothing picked (i = -1) lands on the first item.
		picked = items.get(Math.floorMod((i < 0 && dir < 0 ? items.size() : i) + dir, items.size())).m_128461_("id");
	}

	/**
	 * The id of the gate or walk nearest a map point (book px): gates first,
	 * within 4.5, then walk segments, within 3.5; "" for none.
	 */
	private String worksHit(CompoundTag w, double x, double y) {
		// Distances are in book pixels. Gates win within 4.5; walks are tried only when no gate is
		// that close, within 3.5.
		String best = "";
		double bd = 4.5;
		for (CompoundTag gt : tags(w.m_128437_("gates", 10))) {
			int[] at = gt.m_128465_("at");
			if (at.length < 2) {
				continue;
			}
			// Block coordinates get +0.5 so distances run to the block's centre.
			double d = Math.hypot(x - WORKS_MAP.gx(at[0] + 0.5), y - WORKS_MAP.gy(at[1] + 0.5));
			if (d < bd) {
				bd = d;
				best = gt.m_128461_("id");
			}
		}
		if (!best.isEmpty()) {
			return best;
		}
		bd = 3.5;
		for (CompoundTag wk : tags(w.m_128437_("walks", 10))) {
			int[] p = wk.m_128465_("pts");
			// pts is a flat list of x, z pairs. An odd trailing value is ignored.
			int n = p.length / 2;
			for (int i = 0; i < n; i++) {
				int j = i + 1;
				if (j >= n) {
					// Only a loop of three or more stops gets its closing segment back to the
					// first stop.
					if (!wk.m_128471_("loop") || n < 3) {
						break;
					}
					j = 0;
				}
				double d = WorksMap.toSegment(x, y,
						WORKS_MAP.gx(p[2 * i] + 0.5), WORKS_MAP.gy(p[2 * i + 1] + 0.5),
						WORKS_MAP.gx(p[2 * j] + 0.5), WORKS_MAP.gy(p[2 * j + 1] + 0.5));
				if (d < bd) {
					bd = d;
					best = wk.m_128461_("id");
				}
			}
		}
		return best;
	}

	/** Left click picks a walk or gate, else sets a pin; right click lifts the pin and the pick. */
	private void worksMapClick(double x, double y, boolean right) {
		if (right) {
			// Right-click clears both the pin and the pick.
			worksPin = null;
			picked = "";
		} else {
			String hit = worksHit(worksTag(), x, y);
			if (!hit.isEmpty()) {
				picked = hit;
			} else {
				// No walk or gate near the click: the pin goes down at the world x, z under it.
				worksPin = new int[] {WORKS_MAP.wx(x), WORKS_MAP.wz(y)};
			}
		}
		this.sticky = true;
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.8F));
	}

	private void defences(GuiGraphics g) {
		CompoundTag w = worksTag();

		Ink.heading(g, this.f_96547_, "In a Siege", Ink.R0, Ink.R1, Ink.HEAD);
		// No "key" means no fief is in view. The page then explains itself and returns.
		if (!w.m_128441_("key")) {
			Ink.heading(g, this.f_96547_, "Defences", Ink.L0, Ink.L1, Ink.HEAD);
			// No fief in sight: say why, and what the page is for.
			String why = w.m_128461_("why");
			int y = Ink.wrap(g, this.f_96547_, why.isEmpty()
					? "Stand in, or look at, one of your realm's fiefs." : why,
					52, 214, 33, 80, Ink.INK);
			Ink.wrap(g, this.f_96547_, "This page draws a fief's walls as the scouts read them: the walks its "
					+ "garrison keeps, the gates it works, where the wounded fall back to -- and the rules it "
					+ "fights a siege by.", 52, 214, y + 8, 198, Ink.FAINT);
			Ink.wrap(g, this.f_96547_, "Soldiers never take a seat. Defenders on the walls stand and shoot "
					+ "whatever comes; porters open the gates for our own and never while a foe is near.",
					236, 398, 33, 198, Ink.FAINT);
			ribbon(g, "No fief in sight", "");
			return;
		}
		// ---- LEFT: the walls, as drawn ----
		Ink.heading(g, this.f_96547_, "Works of " + w.m_128461_("name"), Ink.L0, Ink.L1, Ink.HEAD);
		boolean edit = w.m_128471_("edit"), has = w.m_128471_("has"), active = w.m_128471_("active");

		// draw() returns false when there is nothing to draw, and the page then says the ground is
		// unread.
		boolean drawn = WORKS_MAP.draw(g, MX0, MY0, MBW, MBH, PAPER, EDGE);
		String mapTip = null;
		if (!drawn) {
			Ink.wrap(g, this.f_96547_, "The scouts have not read this ground yet.", 52, 214, 53, 80, Ink.MUTED);
		} else {
			mapDressing(g);
			// What the pointer is over.
			String hit = WORKS_MAP.over(this.ui.mx(), this.ui.my()) ? worksHit(w, this.ui.mx(), this.ui.my()) : "";
			for (CompoundTag wk : tags(w.m_128437_("walks", 10))) {
				int[] p = wk.m_128465_("pts");
				int n = p.length / 2;
				String id = wk.m_128461_("id");
				boolean sel = id.equals(picked) || id.equals(hit);
				// Picked or hovered: red; proposed by the scouts: blue.
				int col = sel ? Ink.RUBRIC : wk.m_128471_("prop") ? BLUE : Ink.INK;
				// An open walk of n stops draws n - 1 segments. A loop of three or more draws n,
				// the last wrapping to stop 0 through % n.
				for (int i = 0; i + 1 < n || (wk.m_128471_("loop") && n >= 3 && i < n); i++) {
					int j = (i + 1) % n;
					float ax = WORKS_MAP.gx(p[2 * i] + 0.5), ay = WORKS_MAP.gy(p[2 * i + 1] + 0.5);
					float bx = WORKS_MAP.gx(p[2 * j] + 0.5), by = WORKS_MAP.gy(p[2 * j + 1] + 0.5);
					WorksMap.line(g, ax, ay, bx, by, col);
					if (sel) {
						// drawn twice as thick when picked
						WorksMap.line(g, ax + 1, ay, bx + 1, by, col);
					}
				}
				if (id.equals(hit)) {
					mapTip = wk.m_128461_("name") + ": " + wk.m_128461_("mode") + ", " + n + " stops"
							+ (wk.m_128471_("prop") ? ", proposed by the scouts" : ", walked by you") + ".\nClick: its orders.";
				}
			}
			for (CompoundTag gt : tags(w.m_128437_("gates", 10))) {
				int[] at = gt.m_128465_("at");
				if (at.length < 2) {
					continue;
				}
				String state = gt.m_128461_("state");
				String id = gt.m_128461_("id");
				// A gate reads red when DOWN, green when open, gold otherwise.
				int col = state.equals("DOWN") ? Ink.RUBRIC : state.equals("open") ? Ink.VERD : GOLD;
				float x = WORKS_MAP.gx(at[0] + 0.5), y = WORKS_MAP.gy(at[1] + 0.5);
				WorksMap.dot(g, x, y, id.equals(picked) || id.equals(hit) ? 3 : 2, Ink.INK);
				WorksMap.dot(g, x, y, id.equals(picked) || id.equals(hit) ? 2 : 1, col);
				if (id.equals(hit)) {
					mapTip = gt.m_128461_("name") + ": " + state + ".\nOpens for " + gt.m_128461_("opens")
							+ "; never with a foe within " + gt.m_128451_("range") + ".\nClick: its orders.";
				}
			}
			int[] rally = w.m_128465_("rally"), keep = w.m_128465_("keep"), breach = w.m_128465_("breach");
			if (keep.length == 2) {
				float x = WORKS_MAP.gx(keep[0] + 0.5), y = WORKS_MAP.gy(keep[1] + 0.5);
				WorksMap.dot(g, x, y, 3, Ink.INK);
				WorksMap.dot(g, x, y, 2, GOLD);
				// The keep's tip shows only when no walk or gate is under the pointer.
				if (Math.hypot(this.ui.mx() - x, this.ui.my() - y) < 4 && hit.isEmpty()) {
					mapTip = "The keep: where the last stand is made.";
				}
			}
			if (rally.length == 2) {
				float x = WORKS_MAP.gx(rally[0] + 0.5), y = WORKS_MAP.gy(rally[1] + 0.5);
				WorksMap.cross(g, x, y, 3, Ink.VERD);
				if (Math.hypot(this.ui.mx() - x, this.ui.my() - y) < 4 && hit.isEmpty()) {
					mapTip = "The rally point: the wounded fall back here and are dressed.";
				}
			}
			// A blinking cross where the wall is breached.
			if (breach.length == 2 && System.currentTimeMillis() / 400 % 2 == 0) {
				// The breach cross blinks: drawn for 400 ms, then hidden for 400 ms.
				float x = WORKS_MAP.gx(breach[0] + 0.5), y = WORKS_MAP.gy(breach[1] + 0.5);
				WorksMap.line(g, x - 3, y - 3, x + 3, y + 3, Ink.RUBRIC);
				WorksMap.line(g, x - 3, y + 3, x + 3, y - 3, Ink.RUBRIC);
			}
			// Over everything: your own position, and the pin awaiting its verb.
			you(g, WORKS_MAP);
			pinMark(g, WORKS_MAP, worksPin);
			// Anywhere else on the map: the coordinates, and what a click does.
			if (mapTip == null && WORKS_MAP.over(this.ui.mx(), this.ui.my())) {
				mapTip = WORKS_MAP.wx(this.ui.mx()) + ", " + WORKS_MAP.wz(this.ui.my())
						+ "\nClick: set a pin here (Mark here acts on it). Click a walk or a gate: its orders. Right-click: lift the pin.";
			}
			// Clicks outside the map area are ignored, even though the region covers the whole
			// box.
			this.ui.region(MX0, MY0, MBW, MBH, (cx, cy, b) -> {
				if (WORKS_MAP.over(cx, cy)) {
					worksMapClick(cx, cy, b == 1);
				}
			});
			this.ui.hover(MX0, MY0, MBW, MBH, mapTip);
		}

		// ---- RIGHT, top: how a breach or a loss is met, and what is aimed first ----
		int y = 33, wounded = w.m_128451_("wounded");
		ruleRow(g, y, "Wounded", woundedLabel(wounded), () -> rule("wounded", 1), () -> rule("wounded", -1),
				"A man of the garrison this badly hurt leaves the fight for the rally point, is dressed there, "
				+ "and goes back once he is at 3/4.");
		y += 11;
		ruleRow(g, y, "Breached", w.m_128461_("breached"), () -> rule("breached", 1), () -> rule("breached", -1),
				"If the enemy breaks in -- a gate down, a hole in the wall, a ladder up -- the reserve plugs the "
				+ "breach: it holds four blocks inside it, shields up. Or everybody holds his post.");
		y += 11;
		ruleRow(g, y, "Wall lost", w.m_128461_("lost"), () -> rule("lost", 1), () -> rule("lost", -1),
				"If the enemy holds more of the walls than we do: fall back to the keep and ring it, or hold to the last.");
		ruleRow(g, y + 11, "Engines", w.m_128471_("counter") ? "shoot them first" : "as any foe",
				() -> rule("counter", 1), () -> rule("counter", -1),
				"Archers on the walls and gun crews shoot the enemy's siege engines first: rams at a gate, ladders at the wall, then guns.");

		Ink.divider(g, 236, 398, 80);

		// ---- RIGHT, bottom: the one selected walk or gate, and everything you can do to it ----
		List<CompoundTag> items = worksItems(w);
		CompoundTag it = pickedItem(items);
		int iy = 86;
		// < > step through the works when there is more than one.
		int arrows = items.size() > 1
				? this.ui.linkRight(g, 398, iy, ">", () -> pickNext(items, 1), null, "The next one.") : 398;
		// The "<" sits 6 px left of ">". arrows ends as the left edge the item's name must stop
		// short of.
		if (items.size() > 1) {
			arrows = this.ui.linkRight(g, arrows - 6, iy, "<", () -> pickNext(items, -1), null, "The one before.");
		}
		if (it == null) {
			Ink.section(g, this.f_96547_,
					items.isEmpty() ? "No works yet" : items.size() + (items.size() == 1 ? " work" : " works"), 236, iy);
			Ink.wrap(g, this.f_96547_, items.isEmpty()
							? "Scout to have the walls read, or walk a wall yourself."
							: "Click a walk or a gate on the map (or < >) to give it orders. Blue: proposed by the scouts.",
					236, 398, iy + 12, 158, Ink.MUTED);
		} else {
			String id = it.m_128461_("id");
			Ink.bullet(g, 236, iy + 1, false);
			this.ui.text(g, it.m_128461_("name"), 244, iy, arrows - 236 - 14, Ink.RUBRIC);
			// Only walks carry "pts". Everything else in the list is a gate.
			if (it.m_128441_("pts")) {
				ruleRow(g, iy + 12, "Walkers", it.m_128461_("mode"), () -> edit("works", "mode", t -> { t.m_128359_("id", id); t.m_128405_("dir", 1); }),
						() -> edit("works", "mode", t -> { t.m_128359_("id", id); t.m_128405_("dir", -1); }),
						"Loop: walk it round and round. There and back: end to end and back. Hold: each walker keeps his own stop.\n"
						+ "Whoever sees a foe stops and shoots (archers) or holds the walk (the rest).");
				this.ui.text(g, it.m_128465_("pts").length / 2 + " stops" + (it.m_128471_("loop") ? ", a round" : "")
						+ (it.m_128471_("prop") ? ", proposed" : ", walked by you"), 236, iy + 24, 162, Ink.MUTED);
			} else {
				ruleRow(g, iy + 12, "Opens for", it.m_128461_("opens"), () -> gate(id, "opens", 1), () -> gate(id, "opens", -1),
						"Who the porters open this gate for as they come to it. Nobody: it stays as it is, and only a lever or a hand opens it.");
				ruleRow(g, iy + 23, "Never with", "a foe within " + it.m_128451_("range"), () -> gate(id, "range", 1), () -> gate(id, "range", -1),
						"It is never opened while a foe -- a beast, an enemy at war, a soldier at one of ours -- stands this near, and it drops when one comes. "
						+ "Ours caught in the arch are pushed back inside.");
				ruleRow(g, iy + 34, "Shuts", it.m_128451_("shut") + " s behind them", () -> gate(id, "shut", 1), () -> gate(id, "shut", -1),
						"How long the gate stays up after the last of ours has gone through.");
				String state = it.m_128461_("state");
				g.m_280056_(this.f_96547_, "Now: " + state, 236, iy + 46, state.equals("DOWN") ? Ink.RUBRIC : Ink.MUTED, false);
			}
			this.ui.linkRight(g, 398, iy + 58, "remove", () -> edit("works", "remove", t -> t.m_128359_("id", id)), null,
					"Take this off the works. A scout may propose it again; what you mark by hand is never replaced.");
		}
		// ---- actions at the bottom: read the walls, accept, walk one, mark a spot ----
		String noEdit = w.m_128441_("editWhy") ? w.m_128461_("editWhy")
				: "Only those who may raise and keep the realm's towns may change its works.";
		int bw = 79, x1 = 236, x2 = 236 + bw + 4;
		button(g, x1, 162, bw, "Scout", I_FACE, false, edit, false, () -> press("works", "scout", null), null,
				!edit ? noEdit : "The scouts read this fief's walls and gates and propose wall walks and gates for "
						+ "the garrison. Only ground that is loaded can be read: walk round the walls first. "
						+ "What you marked by hand is kept.");
		// Once the works are kept, the button becomes Stand down, drawn as a danger button without
		// an icon.
		button(g, x2, 162, bw, active ? "Stand down" : "Accept", active ? -1 : I_GUARD,
				active, edit && has, false, () -> press("works", "accept", null), null,
				!edit ? noEdit : !has ? "Scout first: there is nothing to accept yet."
						: active ? "The garrison stops keeping these works and walks the fief's bounds again. The works stay drawn here."
								: "The garrison keeps these works: walkers on the walls, porters at the gates, the "
										+ "wounded to the rally point, and the rules above. Until you accept, it walks "
										+ "the fief's bounds as before.");
		boolean rec = w.m_128471_("rec");
		button(g, x1, 180, bw, rec ? "Stop (" + w.m_128451_("recN") + ")" : "Walk a wall", I_MOVE, false, edit, rec,
				() -> press("works", "walk", null), null,
				!edit ? noEdit : rec ? "Keep this walk: " + w.m_128451_("recN") + " stops so far. A walk that ends where it began is a round."
						: "Walk along a wall top yourself, end to end, then press Stop: the garrison will walk it too. End where you began and it is a round.");
		// Right-click marks the keep at the same pin or crosshair spot.
		button(g, x2, 180, bw, "Mark here", I_POST, false, edit, false, () -> press("works", "mark", at(worksPin)), () -> press("works", "mark", t -> { t.m_128359_("what", "keep"); at(worksPin).accept(t); }),
				!edit ? noEdit : pinOrLook(worksPin, "On a portcullis you look at: the garrison works that gate (or no "
						+ "longer does). On ground: the wounded fall back there.") + "\nRight-click: the keep -- where the last stand is made.");

		int walks = w.m_128437_("walks", 10).size(), gates = w.m_128437_("gates", 10).size();
		String leftText = !has ? w.m_128461_("name") + ": no works yet -- Scout"
				: active ? w.m_128461_("name") + ": kept by " + w.m_128451_("men") + " men"
				: w.m_128461_("name") + ": proposed, not kept until you Accept";
		// A lost wall outranks a breach, and a breach outranks the counts.
		String rightText = w.m_128471_("wallLost") ? "the wall is lost!"
				: w.m_128465_("breach").length == 2 ? "BREACH!"
				: walks + (walks == 1 ? " walk, " : " walks, ") + gates + (gates == 1 ? " gate" : " gates");
		ribbon(g, leftText, rightText);
	}

	// ---- Ways in: the enemy town's walls, and how the assault goes in ----

	private static final String[] LINES = {"the walls", "the bailey", "the inner gate", "the plaza"};

	/** An x that takes one gate, ladder or gun line off the ways in. */
	private void dropLink(GuiGraphics g, int y, String kind, int i) {
		this.ui.linkRight(g, 398, y, "x", () -> edit("approach", "drop", t -> {
			t.m_128359_("kind", kind);
			t.m_128405_("i", i);
		}), null, "Take this off the ways in.");
	}

	/**
	 * The ways into an enemy town, as scouted: the map on the left, the gate
	 * road, ladders and guns on the right.
	 */
	private void waysPage(GuiGraphics g) {
		// "key" marks a scouted town, as "key" does for works.
		CompoundTag a = waysTag();
		boolean has = a.m_128441_("key");

		// RIGHT: the heading and the verbs
		Ink.heading(g, this.f_96547_, "Ways In", Ink.R0, Ink.R1, Ink.HEAD);
		String none = "Look toward an enemy town you are at war with, within reach, and Scout.";
		int bw = 52;
		button(g, 236, 162, bw, "Battle", -1, false, true, false, () -> { ways = false; click(); }, null,
				"Back to the order of battle and the siege rules.");
		button(g, 236 + bw + 3, 162, bw, "Scout", -1, false, true, false, () -> press("approach", "scout", null), null,
				"The scouts read the walls of the enemy town you are looking toward, afresh: its gates and the "
				+ "road through them, the stretches low enough to ladder. Only ground that is loaded can be read.");
		button(g, 236 + 2 * (bw + 3), 162, bw, "Ram", -1, false, has, false, () -> press("approach", "ram", null), null,
				!has ? none : "Your nearest ram, within 64 blocks of you, drives the gate road. "
						+ "Its driver is picked when the assault starts.");
		button(g, 236, 180, bw, "Gate", -1, false, has, false, () -> press("approach", "gate", at(waysPin)), null,
				!has ? none : pinOrLook(waysPin, "On the portcullis you look at.")
						+ "\nPuts the gate on the road the ram breaks, or takes it off. The road runs outermost first.");
		button(g, 236 + bw + 3, 180, bw, "Ladder", -1, false, has, false, () -> press("approach", "ladder", at(waysPin)), null,
				!has ? none : pinOrLook(waysPin, "On the stretch of wall you look at.")
						+ "\nYour nearest free siege ladder goes up at the low stretch there (3 to 8 high) -- or is called off. Four at most.");
		button(g, 236 + 2 * (bw + 3), 180, bw, "Guns", -1, false, has, false, () -> press("approach", "guns", at(waysPin)), null,
				!has ? none : pinOrLook(waysPin, "On the stretch of wall you look at.")
						+ "\nYour guns batter that stretch until it is breached -- or are taken off it.");

		if (!has) {
			Ink.heading(g, this.f_96547_, "No Town Scouted", Ink.L0, Ink.L1, Ink.HEAD);
			Ink.wrap(g, this.f_96547_, "Look toward an enemy town you are at war with, within reach, then press "
					+ "Scout: the scouts read its walls, the road of gates in, and the stretches low enough to "
					+ "ladder.", 52, 214, 33, 198, Ink.INK);
			Ink.wrap(g, this.f_96547_, "Besiege uses what they found: the ram breaks the gates one by one, "
					+ "ladders go up where they can, the guns batter the wall, and the army goes in by the "
					+ "first way that opens. Soldiers never take the seat.",
					236, 398, 33, 156, Ink.FAINT);
			ribbon(g, "No walled town scouted", "");
			return;
		}

		// LEFT: the scouted map, with the ways in marked on it
		Ink.heading(g, this.f_96547_, a.m_128461_("name"), Ink.L0, Ink.L1, Ink.HEAD);
		boolean drawn = WAYS_MAP.draw(g, MX0, MY0, MBW, MBH, PAPER, EDGE);
		String mapTip = null;
		List<CompoundTag> road = tags(a.m_128437_("road", 10));
		List<CompoundTag> lad = tags(a.m_128437_("ladders", 10));
		int[] bt = a.m_128465_("battery"), plaza = a.m_128465_("plaza"), ramAt = a.m_128465_("ramAt");
		final double mx = this.ui.mx(), my = this.ui.my();
		if (!drawn) {
			Ink.wrap(g, this.f_96547_, "The scouts' map is on its way.", 52, 214, 53, 80, Ink.MUTED);
		} else {
			mapDressing(g);
			// the road, drawn from the plaza outward through each gate
			if (plaza.length == 2) {
				// The road is drawn from the plaza outward by walking the list backward, which
				// reads it as running outermost first, as the Gate tooltip says.
				float px = WAYS_MAP.gx(plaza[0] + 0.5), pz = WAYS_MAP.gy(plaza[1] + 0.5);
				float lx = px, lz = pz;
				for (int i = road.size() - 1; i >= 0; i--) {
					int[] at = road.get(i).m_128465_("at");
					// A gate without a position is skipped, and the line continues from the last
					// gate drawn.
					if (at.length >= 2) {
						float x = WAYS_MAP.gx(at[0] + 0.5), z = WAYS_MAP.gy(at[1] + 0.5);
						WorksMap.line(g, lx, lz, x, z, -4681126);
						lx = x;
						lz = z;
					}
				}
				WorksMap.dot(g, px, pz, 3, Ink.INK);
				WorksMap.dot(g, px, pz, 2, GOLD);
				if (Math.hypot(mx - px, my - pz) < 4) {
					mapTip = "The town square: only you can take it. Soldiers never take a seat.";
				}
			}
			for (int i = 0; i < road.size(); i++) {
				int[] at = road.get(i).m_128465_("at");
				if (at.length < 2) {
					continue;
				}
				boolean up = road.get(i).m_128471_("up");
				float x = WAYS_MAP.gx(at[0] + 0.5), z = WAYS_MAP.gy(at[1] + 0.5);
				// gold for a standing gate, green for one down, with its number
				WorksMap.dot(g, x, z, 2, Ink.INK);
				WorksMap.dot(g, x, z, 1, up ? GOLD : Ink.VERD);
				g.m_280056_(this.f_96547_, String.valueOf(i + 1), Math.round(x) + 3, Math.round(z) - 4,
						up ? Ink.RUBRIC : Ink.VERD, false);
				if (Math.hypot(mx - x, my - z) < 4) {
					mapTip = "Gate " + (i + 1) + " of the road: " + (up ? "standing." : "down.");
				}
			}
			for (int i = 0; i < lad.size(); i++) {
				int[] top = lad.get(i).m_128465_("top");
				if (top.length < 2) {
					continue;
				}
				float x = WAYS_MAP.gx(top[0] + 0.5), z = WAYS_MAP.gy(top[1] + 0.5);
				icon(g, I_LADDER, 0, Math.round(x) - 4, Math.round(z) - 4);
				if (Math.hypot(mx - x, my - z) < 5) {
					mapTip = "Ladder " + (i + 1) + ": " + lad.get(i).m_128451_("h") + " high, "
						+ lad.get(i).m_128451_("over") + " over the wall"
						+ (lad.get(i).m_128471_("here") ? "." : ", its ladder far off.");
				}
			}
			// bt is a flat list of x, z pairs. An odd trailing value is ignored.
			for (int i = 0; i + 1 < bt.length; i += 2) {
				float x = WAYS_MAP.gx(bt[i] + 0.5), z = WAYS_MAP.gy(bt[i + 1] + 0.5);
				WorksMap.cross(g, x, z, 3, Ink.RUBRIC);
				if (Math.hypot(mx - x, my - z) < 4) {
					mapTip = "Your guns batter the wall here.";
				}
			}
			if (ramAt.length == 2) {
				float x = WAYS_MAP.gx(ramAt[0] + 0.5), z = WAYS_MAP.gy(ramAt[1] + 0.5);
				icon(g, I_RAM, 0, Math.round(x) - 4, Math.round(z) - 4);
				if (Math.hypot(mx - x, my - z) < 5) {
					mapTip = "Your ram.";
				}
			}
			// Over everything: your own position, and the pin awaiting its verb.
			you(g, WAYS_MAP);
			pinMark(g, WAYS_MAP, waysPin);
			// Anywhere else on the map: the coordinates, and what a click does.
			if (mapTip == null && WAYS_MAP.over(mx, my)) {
				mapTip = WAYS_MAP.wx(mx) + ", " + WAYS_MAP.wz(my)
						+ "\nClick: set a pin here (Gate, Ladder and Guns act on it). Right-click: lift the pin.";
			}
			this.ui.region(MX0, MY0, MBW, MBH, (cx, cy, b) -> {
				if (!WAYS_MAP.over(cx, cy)) {
					return;
				}
				waysPin = b == 1 ? null : new int[] {WAYS_MAP.wx(cx), WAYS_MAP.wz(cy)};
				this.sticky = true;
				Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.8F));
			});
			this.ui.hover(MX0, MY0, MBW, MBH, mapTip);
		}

		// RIGHT: the line the assault has reached, then what stands on each way in
		int line = Math.max(1, Math.min(4, a.m_128451_("line")));
		// line was clamped to 1..4 just above, so LINES[line - 1] is always in range.
		boolean running = a.m_128471_("running");
		this.ui.text(g, running ? "Line " + line + " of 4: " + LINES[line - 1] : "A draft: Besiege to begin",
				236, 33, 162, running ? Ink.INK : Ink.MUTED);
		this.ui.hover(236, 32, 162, 10,
				"The order of advance:\n"
				+ "1 The walls: the ram at the gate, ladders up, guns on the wall, archers covering.\n"
				+ "2 The bailey: once a gate is down, a breach made or a ladder up, the vanguard goes in by it.\n"
				+ "3 The inner gate: with two thirds of the vanguard inside, the ram takes the next gate, covered.\n"
				+ "4 The plaza: the road is open; the army holds the square's edge. Only you can take the seat.");
		int y = 46;
		// The lists stop above 150, clear of the buttons at 162. Sections that do not fit are left
		// out whole.
		final int limit = 150;

		icon(g, I_RAM, 0, 236, y);
		g.m_280056_(this.f_96547_, "Gate road", 236 + 11, y, Ink.RUBRIC, false);
		boolean ramOn = a.m_128441_("ram");
		if (ramOn) {
			int rx = this.ui.linkRight(g, 398, y, "x", () -> edit("approach", "drop", t -> t.m_128359_("kind", "ram")), null, "No ram on the road.");
			this.ui.textRight(g, a.m_128461_("ram"), rx - 6, y, rx - 236 - 66, Ink.MUTED);
		} else {
			Ink.right(g, this.f_96547_, "no ram", 398, y, Ink.RUBRIC);
		}
		y += 11;
		for (int i = 0; i < road.size() && y < limit; i++, y += 10) {
			int[] at = road.get(i).m_128465_("at");
			boolean up = road.get(i).m_128471_("up");
			g.m_280056_(this.f_96547_, (i + 1) + ". " + (at.length < 2 ? "?" : (at[0] + ", " + at[1])), 240, y, Ink.INK, false);
			Ink.right(g, this.f_96547_, up ? "standing" : "down", 398 - 13, y, up ? Ink.MUTED : Ink.VERD);
			dropLink(g, y, "gate", i);
		}
		if (road.isEmpty() && y < limit) {
			g.m_280056_(this.f_96547_, "no gate on it", 240, y, Ink.FAINT, false);
			y += 10;
		}

		if (y + 11 < limit) {
			y += 2;
			icon(g, I_LADDER, 0, 236, y);
			g.m_280056_(this.f_96547_, "Ladders", 236 + 11, y, Ink.RUBRIC, false);
			y += 11;
			for (int i = 0; i < lad.size() && y < limit; i++, y += 10) {
				int[] top = lad.get(i).m_128465_("top");
				g.m_280056_(this.f_96547_, (i + 1) + ". " + (top.length < 2 ? "?" : (top[0] + ", " + top[1])) + ", "
						+ lad.get(i).m_128451_("h") + " high", 240, y, Ink.INK, false);
				int over = lad.get(i).m_128451_("over");
				// Ladders reaching over the wall show how far. The others show "far off" only when
				// their ladder is not here.
				String st = over > 0 ? (over + " over") : (lad.get(i).m_128471_("here") ? "" : "far off");
				Ink.right(g, this.f_96547_, st, 398 - 13, y, over > 0 ? Ink.VERD : Ink.MUTED);
				dropLink(g, y, "ladder", i);
			}
			if (lad.isEmpty() && y < limit) {
				g.m_280056_(this.f_96547_, "none", 240, y, Ink.FAINT, false);
				y += 10;
			}
		}

		if (y + 11 < limit) {
			y += 2;
			icon(g, I_ENGINE, 0, 236, y);
			g.m_280056_(this.f_96547_, "Guns", 236 + 11, y, Ink.RUBRIC, false);
			y += 11;
			// Pairs are numbered from 1, and the drop link sends the pair's index, not the array
			// index.
			for (int i = 0; i + 1 < bt.length && y < limit; i += 2, y += 10) {
				g.m_280056_(this.f_96547_, (i / 2 + 1) + ". the wall at " + bt[i] + ", " + bt[i + 1], 240, y, Ink.INK, false);
				dropLink(g, y, "guns", i / 2);
			}
			if (bt.length == 0 && y < limit) {
				g.m_280056_(this.f_96547_, "not laid", 240, y, Ink.FAINT, false);
			}
		}

		// the ribbon names the line being fought, while a siege runs
		CompoundTag s = CommandClient.data.m_128469_("siege");
		// The siege line shows only when the ways-in tag says running and a siege is present.
		// Otherwise the ways tag's own summary shows.
		ribbon(g, running && !s.m_128456_()
						? "Besieging " + s.m_128461_("seat") + ": " + LINES[line - 1] : a.m_128461_("ways"),
				running && !s.m_128456_()
						? "held " + clock(s.m_128454_("grip")) + " of " + clock(s.m_128454_("gripMax")) : "");
	}

	// ---- tag surgery ----

	private static List<CompoundTag> tags(ListTag l) {
		List<CompoundTag> out = new ArrayList<>();
		// Each entry is read as a compound, which fits the type-10 lists every caller passes.
		for (int i = 0; i < l.size(); i++) {
			out.add(l.m_128728_(i));
		}
		return out;
	}

	/**
	 * Several Recruits indices share one shape, and the way back through Kind.recruits gives one
	 * index per shape. So a 6 read here returns as the wedge's own index, which may be 3.
	 */
	private static Formations.Kind fromRecruits(int i) {
		return switch (i) {
			case 0 -> Formations.Kind.LOOSE;
			case 3, 6 -> Formations.Kind.WEDGE;
			case 2, 7 -> Formations.Kind.BLOCK;
			case 4, 5 -> Formations.Kind.RING;
			case 8 -> Formations.Kind.COLUMN;
			default -> Formations.Kind.LINE; // 1, and anything unforeseen
		};
	}
}
