package com.draroza.command;

import com.draroza.siege.Escalade;
import com.draroza.siege.GateWorks;
import com.draroza.siege.RamRoad;
import com.draroza.siege.Survey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A siege approach on a walled seat: the gate road, the ram, the ladder spots and the battery,
 * with their saved form.
 */
public final class Approach {

	/** One ladder approach. */
	public static final class Ladder {
		public Survey.LadderSpot spot;
		public UUID ladder;
		public UUID carrier;
		public final Escalade.Drill drill = new Escalade.Drill();
		public boolean told;
	}

	/**
	 * Gates in road order, outermost first, as built by road(); load keeps at most six.
	 */
	public final List<long[]> road = new ArrayList<>();
	public UUID ram;
	public UUID ramDriver;
	public final List<Ladder> ladders = new ArrayList<>();
	public final List<BlockPos> battery = new ArrayList<>();
	public int line = 1;
	public long lineMs;
	public BlockPos wayIn;
	public double wallDist;
	public int px, pz;                   // plaza centre, for "outward"
	public String seatKey = "";
	public String seatName = "";

	public final RamRoad.Drill ramDrill = new RamRoad.Drill();

	/** The last survey result. */
	public Survey.Result survey;
	public boolean laid;
	public String ramNote = "";
	public long lookedForEngines;

	/**
	 * Any road gate, any ladder or a positive wall distance counts as walled.
	 */
	public boolean walled() { return !road.isEmpty() || !ladders.isEmpty() || wallDist > 0; }

	public Vec3 outward(double x, double z) {
		double gx = x - (px + 0.5), gz = z - (pz + 0.5);
		// The 0.001 floor avoids dividing by zero at the plaza centre, where the result is the
		// zero vector.
		double m = Math.max(0.001, Math.hypot(gx, gz));
		return new Vec3(gx / m, 0, gz / m);
	}

	/** Index of the first road gate still standing, or -1 when none is. */
	public int nextGate(ServerLevel level) {
		// Scans in road order, so the outermost gate still standing wins.
		for (int i = 0; i < road.size(); i++) if (GateWorks.standing(level, road.get(i))) return i;
		return -1;
	}

	// Planning.

	/**
	 * The gate road: start at the gate nearest the muster, then hop to the nearest gate that lies
	 * closer to the plaza, up to six gates. Gates within 8 blocks of the plaza are skipped.
	 */
	public static List<long[]> road(List<long[]> gates, BlockPos plaza, BlockPos muster) {
		List<long[]> out = new ArrayList<>();
		// First stop: the gate closest to the muster, skipping gates right at the plaza.
		long[] cur = null;
		double curD = Double.MAX_VALUE;
		for (long[] g : gates) {
			Vec3 c = GateWorks.centre(g);
			double dp = Math.hypot(c.f_82479_ - plaza.m_123341_(), c.f_82481_ - plaza.m_123343_());
			if (dp < 8) continue; // too close to the plaza: not a road gate
			double dm = Math.hypot(c.f_82479_ - muster.m_123341_(), c.f_82481_ - muster.m_123343_());
			if (cur == null || dm < curD) { cur = g; curD = dm; }
		}
		// Stops after six gates or when no gate further in lies within reach.
		while (cur != null && out.size() < 6) {
			out.add(cur);
			Vec3 at = GateWorks.centre(cur);
			double atP = Math.hypot(at.f_82479_ - plaza.m_123341_(), at.f_82481_ - plaza.m_123343_());
			long[] best = null;
			// The distance here is not squared, so a hop must be shorter than 64 blocks.
			double bestD = 8.0 * 8.0; // farthest hop to the next gate
			for (long[] g : gates) {
				// List.contains compares arrays by identity, so only the same array instance
				// counts as already used.
				if (out.contains(g)) continue;
				Vec3 c = GateWorks.centre(g);
				double dp = Math.hypot(c.f_82479_ - plaza.m_123341_(), c.f_82481_ - plaza.m_123343_());
				if (dp < 8) continue;                       // too close to the plaza
				// The next gate must be at least 4 blocks nearer the plaza: from a gate 30 blocks
				// out, only gates at 26 or less qualify.
				if (dp > atP - 4) continue;                 // only ever work inward, never loop back
				double d = Math.hypot(c.f_82479_ - at.f_82479_, c.f_82481_ - at.f_82481_);
				if (d < bestD) { bestD = d; best = g; }
			}
			cur = best;
		}
		return out;
	}

	/**
	 * The ladder spots facing the approach, at least 12 blocks from any road gate and from each
	 * other, sorted by score favouring those facing the approach. At most {@code want} spots.
	 */
	public static List<Survey.LadderSpot> spots(Survey.Result r, double ax, double az,
	                                            List<long[]> road, int want) {
		List<Survey.LadderSpot> out = new ArrayList<>();
		java.util.List<Survey.LadderSpot> all = new ArrayList<>(r.ladders);
		// Lower keys sort first. Score 5 facing fully (dot 1) gives 2 and beats score 4 facing
		// sideways (dot 0), which gives 4.
		all.sort(java.util.Comparator.comparingDouble(s -> s.score() - 3.0 * (s.ox() * ax + s.oz() * az)));
		for (Survey.LadderSpot s : all) {
			if (out.size() >= want) break;
			// With ox and oz in -1..1, a spot facing sideways or away gives a dot product of 0 or
			// less and is dropped.
			if (s.ox() * ax + s.oz() * az < 0.3) continue;       // must actually face the approach
			boolean nearGate = false;
			for (long[] g : road) {
				Vec3 c = GateWorks.centre(g);
				if (Math.hypot(c.f_82479_ - s.top().m_123341_(), c.f_82481_ - s.top().m_123343_()) < 12) { nearGate = true; break; }
			}
			if (nearGate) continue;
			boolean close = false;
			for (Survey.LadderSpot o : out)
				if (Math.hypot(o.top().m_123341_() - s.top().m_123341_(), o.top().m_123343_() - s.top().m_123343_()) < 12) { close = true; break; }
			if (!close) out.add(s);
		}
		return out;
	}

	// Persistence.

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		ListTag rd = new ListTag();
		for (long[] g : road) { CompoundTag c = new CompoundTag(); c.m_128388_("b", g); rd.add(c); }
		t.m_128365_("road", rd);
		if (ram != null) t.m_128362_("ram", ram);
		if (ramDriver != null) t.m_128362_("driver", ramDriver);
		ListTag ls = new ListTag();
		for (Ladder l : ladders) {
			CompoundTag c = spot(l.spot);
			if (l.ladder != null) c.m_128362_("ladder", l.ladder);
			if (l.carrier != null) c.m_128362_("carrier", l.carrier);
			ls.add(c);
		}
		t.m_128365_("ladders", ls);
		long[] bt = new long[battery.size()];
		for (int i = 0; i < bt.length; i++) bt[i] = battery.get(i).m_121878_();
		t.m_128388_("battery", bt);
		t.m_128405_("line", line);
		t.m_128356_("lineMs", lineMs);
		if (wayIn != null) t.m_128356_("wayIn", wayIn.m_121878_());
		t.m_128347_("wallDist", wallDist);
		t.m_128405_("px", px);
		t.m_128405_("pz", pz);
		t.m_128359_("seat", seatKey);
		t.m_128359_("name", seatName);
		return t;
	}

	public static Approach load(CompoundTag t) {
		Approach a = new Approach();
		// Type 10 reads only compound entries. Empty gate arrays or arrays over 64 longs are
		// dropped, and at most six are kept, the same cap road() uses.
		for (var e : t.m_128437_("road", 10)) {
			long[] b = ((CompoundTag) e).m_128467_("b");
			if (b.length > 0 && b.length <= 64 && a.road.size() < 6) a.road.add(b);
		}
		if (t.m_128403_("ram")) a.ram = t.m_128342_("ram");
		if (t.m_128403_("driver")) a.ramDriver = t.m_128342_("driver");
		for (var e : t.m_128437_("ladders", 10)) {
			CompoundTag c = (CompoundTag) e;
			if (a.ladders.size() >= 4) break;
			Ladder l = new Ladder();
			l.spot = spot(c);
			if (c.m_128403_("ladder")) l.ladder = c.m_128342_("ladder");
			if (c.m_128403_("carrier")) l.carrier = c.m_128342_("carrier");
			a.ladders.add(l);
		}
		for (long lo : t.m_128467_("battery")) if (a.battery.size() < 4) a.battery.add(BlockPos.m_122022_(lo));
		// A missing "line" reads 0 and is clamped up to the default of 1.
		a.line = Math.max(1, Math.min(4, t.m_128451_("line")));
		a.lineMs = t.m_128454_("lineMs");
		// The key is checked first because a missing long would read as 0 and decode to a real
		// position.
		if (t.m_128441_("wayIn")) a.wayIn = BlockPos.m_122022_(t.m_128454_("wayIn"));
		a.wallDist = t.m_128459_("wallDist");
		a.px = t.m_128451_("px");
		a.pz = t.m_128451_("pz");
		a.seatKey = t.m_128461_("seat");
		a.seatName = t.m_128461_("name");
		return a;
	}

	static CompoundTag spot(Survey.LadderSpot s) {
		CompoundTag c = new CompoundTag();
		c.m_128356_("base", s.base().m_121878_()); c.m_128356_("face", s.face().m_121878_()); c.m_128356_("top", s.top().m_121878_());
		c.m_128350_("yaw", s.yaw()); c.m_128405_("h", s.height()); c.m_128405_("ox", s.ox()); c.m_128405_("oz", s.oz());
		return c;
	}

	static Survey.LadderSpot spot(CompoundTag c) {
		return new Survey.LadderSpot(BlockPos.m_122022_(c.m_128454_("base")), BlockPos.m_122022_(c.m_128454_("face")),
			BlockPos.m_122022_(c.m_128454_("top")), c.m_128457_("yaw"), c.m_128451_("h"),
			Math.max(-1, Math.min(1, c.m_128451_("ox"))), Math.max(-1, Math.min(1, c.m_128451_("oz"))), 0);
	}
}
