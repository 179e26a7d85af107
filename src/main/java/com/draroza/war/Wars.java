package com.draroza.war;

import com.draroza.claims.Fiefs;
import com.draroza.combat.CuffGate;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.Covenant;
import com.draroza.diplomacy.Diplomacy;
import com.draroza.realm.Chronicle;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Council;
import com.draroza.realm.Epithets;
import com.draroza.realm.Flags;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmTier;
import com.draroza.realm.Settlement;
import com.draroza.realm.Treaty;
import com.draroza.recruits.RecruitLoyalty;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Wars {

  private Wars() {}

  /**
   * Read on every call, so a config change applies to wars already running.
   */
  private static int WAR_WIN_SCORE() { return DrarozaConfig.WAR_WIN_SCORE; }
  private static int WAR_KILL_SCORE() { return DrarozaConfig.WAR_KILL_SCORE; }
  public static final long KEEP_ENDED_MS = 24L * 60L * 60L * 1000L;

  private static int tickCount = 0;

  // ---- Composition: who is on which side ----

  /** +1 if on the attacker side, -1 on the defender side, 0 if not a party. */
  public static int sideOf(War w, String realmId) {
    if (w == null || realmId == null) return 0;
    if (realmId.equals(w.attackerId)) return 1;
    if (realmId.equals(w.defenderId)) return -1;
    if (w.atkAllies.contains(realmId)) return 1;
    if (w.defAllies.contains(realmId)) return -1;
    return 0;
  }

  public static boolean isPrincipal(War w, String realmId) {
    return w != null && realmId != null
        && (realmId.equals(w.attackerId) || realmId.equals(w.defenderId));
  }

  /**
   * Add war score on behalf of {@code scoringRealmId}. Score is signed from the
   * attacker's perspective; a party scoring for its own side adds positive ({@code +side})
   * toward the attacker and negative toward the defence. Capped at the win score. Only a
   * principal's scoring marks its side as having taken the field.
   */
  public static void addScore(RealmState st, War w, String scoringRealmId, int basePoints) {
    if (st == null || w == null || basePoints <= 0) return;
    int side = sideOf(w, scoringRealmId);
    if (side == 0) return;
    int pts = basePoints;
    // Scaled-down credit for non-principal allies — scale is relative, so this follows whatever
    // the admin sets for ALLY_KILL_SCORE against the kill base.
    if (!isPrincipal(w, scoringRealmId))
      pts = Math.max(1, Math.round(basePoints * ((float) DrarozaConfig.ALLY_KILL_SCORE / DrarozaConfig.WAR_KILL_SCORE)));
    // Only principals mark their side as having taken the field. settleBond reads atkTookField to
    // decide whether the bond is forfeit.
    if (isPrincipal(w, scoringRealmId))
      if (side > 0) w.atkTookField = true; else w.defTookField = true;
    int next = w.score + side * pts;
    // Clamped to ±WAR_WIN_SCORE. Example with a win score of 100: a score of 95 plus an attacker's
    // 10 gives 100, which ends the war on the next tick.
    w.score = Math.max(-WAR_WIN_SCORE(), Math.min(WAR_WIN_SCORE(), next));
    st.setDirtySoft();
  }

  public static boolean isRealmInAnyWar(RealmState st, String realmId) {
    // Counts wars still mustering as well as active ones. isRealmInActiveWar counts only active
    // wars.
    for (War w : st.wars.values()) if (!"ended".equals(w.state) && sideOf(w, realmId) != 0) return true;
    return false;
  }

  public static boolean isRealmInActiveWar(RealmState st, String realmId) {
    for (War w : st.wars.values()) if (w.isActive() && sideOf(w, realmId) != 0) return true;
    return false;
  }

  /**
   * The active war between {@code mine} and {@code owner}, provided the seat at
   * {@code dim}/{@code cx}/{@code cz} (if any) may be besieged right now; otherwise {@code null}.
   */
  public static War openAt(RealmState st, String mine, Realm owner, String dim, int cx, int cz) {
    if (mine == null || owner == null) return null;
    // Only active wars count, so during the muster no seat can be besieged and no kill scores.
    War w = activeBetween(st, mine, owner.id);
    if (w == null) return null;
    Fiefs.Seat seat = Fiefs.seatAt(owner, dim, cx, cz);
    // Ground with no seat is not gated by a siege notice; the war alone decides.
    if (seat != null && !SiegeNotice.open(w, seat.key(), System.currentTimeMillis())) return null;
    return w;
  }

  public static War activeBetween(RealmState st, String a, String b) {
    for (War w : st.wars.values()) {
      if (!w.isActive()) continue;
      int sa = sideOf(w, a), sb = sideOf(w, b);
      // Both realms must be parties on opposite sides. Two allies of the same side are never
      // "between" each other.
      if (sa != 0 && sb != 0 && sa != sb) return w;
    }
    return null;
  }

  private static boolean alreadyAtWar(RealmState st, String a, String b) {
    // Searched over every war, not just active ones: a muster is opposition too — you cannot
    // declare twice on a realm you are already held to arms against.
    for (War w : st.wars.values()) {
      if ("ended".equals(w.state)) continue;
      int sa = sideOf(w, a), sb = sideOf(w, b);
      if (sa != 0 && sb != 0 && sa != sb) return true;
    }
    return false;
  }

  // ---- Declarations ----

  /** Outcome of a declaration: the new war on success, or a player-facing reason on refusal. */
  public record DeclareResult(War war, String error) {}

  /** The reason {@code attacker} may not open a war of {@code goal} on {@code defender} now, or
   * {@code null} if nothing bars it. Uses the same checks as {@link #declare}. */
  public static String refuse(RealmState st, Realm attacker, Realm defender, WarGoal goal, long nowMs) {
    DeclareResult r = check(st, attacker, defender, goal, nowMs);
    return r == null ? null : r.error();
  }

  /** Everything the court demands before steel is drawn. A refusal is {@code error} with no war. */
  private static DeclareResult check(RealmState st, Realm attacker, Realm defender, WarGoal goal,
                                     long nowMs) {
    if (attacker == null || defender == null) return new DeclareResult(null, "Realm not found.");
    if (attacker.id.equals(defender.id))
      return new DeclareResult(null, "You cannot declare war on yourself.");
    if (alreadyAtWar(st, attacker.id, defender.id))
      return new DeclareResult(null, "You are already at war with them.");
    // Punishment is feudal: a liege may conquer its own vassal only once that vassal's
    // rebellion was crushed or its summons refused.
    boolean punitive = goal == WarGoal.CONQUEST && attacker.id.equals(defender.liege)
        && defender.rebellionCrushed;
    // Otherwise the bond between liege and vassal bars war between them.
    if (!punitive && (attacker.id.equals(defender.liege) || defender.id.equals(attacker.liege)))
      return new DeclareResult(null, "A liege and vassal cannot war each other — dissolve the bond first.");
    // Mutual allies must break the alliance before marching on each other.
    if (attacker.allies.contains(defender.id) && defender.allies.contains(attacker.id))
      return new DeclareResult(null, "You are allied with them — break the alliance before declaring war.");
    // Conquest is punishment of a vassal, not an ordinary casus belli.
    if (goal == WarGoal.CONQUEST && !punitive)
      return new DeclareResult(null, attacker.id.equals(defender.liege)
          ? "Your vassal has given you no cause — conquest requires a rebellion put down, or a summons openly refused."
          : "Conquest may only be declared against your own vassal — subjugate them first.");
    // Covenant, truce, new-realm protection and war limits all apply to non-punitive wars.
    if (!punitive) {
      String gate = gateDeclaration(st, attacker, defender, nowMs);
      if (gate != null) return new DeclareResult(null, gate);
    }
    return null;
  }

  public static DeclareResult declare(RealmState st, Realm attacker, Realm defender, WarGoal goal, long nowMs) {
    DeclareResult no = check(st, attacker, defender, goal, nowMs);
    if (no != null) return no;
    War w = new War();
    // Example id: "war_<nowMs>_<attackerId>". Rebellions use the vassal's id in the same place.
    w.id = "war_" + nowMs + "_" + attacker.id;
    w.attackerId = attacker.id;
    w.defenderId = defender.id;
    w.goal = goal;
    w.state = "muster";
    w.startMs = nowMs;
    w.musterEndMs = nowMs + DrarozaConfig.WAR_MUSTER_MS;
    st.wars.put(w.id, w);
    // Declaring war ends trust between the two realms.
    severTrust(attacker, defender);
    Chronicle.write(st, "war", w.attackerId, w.defenderId,
        attacker.displayName + " declared war upon " + defender.displayName
            + " (" + w.goal.name().toLowerCase(Locale.ROOT) + ").");
    var srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    PeaceTerms.forfeit(srv, st, attacker.id, defender.id, nowMs);
    // The defender's covenant is rallied against the attacker.
    Covenant.rally(srv, st, defender, attacker);
    st.m_77762_();
    Cues.warDeclared(st, w);
    return new DeclareResult(w, null);
  }

  /** A vassal rises against its liege, subject to the rebellion cooldown. */
  public static DeclareResult declareRebellion(RealmState st, Realm vassal, long nowMs) {
    if (vassal == null) return new DeclareResult(null, "Realm not found.");
    if (vassal.liege == null || vassal.liege.isEmpty())
      return new DeclareResult(null, "You serve no liege to rebel against.");
    Realm liege = st.realm(vassal.liege);
    // No war is started here: the liege bond is simply cleared.
    if (liege == null) {
      // Liege is gone (overthrown/destroyed) — the vassal is simply free.
      vassal.liege = ""; vassal.forcedVassal = false; st.m_77762_();
      return new DeclareResult(null, "Your liege no longer exists — you are already free.");
    }
    if (alreadyAtWar(st, vassal.id, liege.id))
      return new DeclareResult(null, "You are already at war with your liege.");
    // lastRebellionMs starts at 0, so a first rising is allowed once nowMs exceeds the cooldown.
    // Example: a 60-minute cooldown and a rising 30 minutes ago reports 30 more minutes. The
    // division floors.
    if (nowMs - vassal.lastRebellionMs < DrarozaConfig.REBELLION_COOLDOWN_MS) {
      long mins = (DrarozaConfig.REBELLION_COOLDOWN_MS - (nowMs - vassal.lastRebellionMs)) / 60000L;
      return new DeclareResult(null, "Your people are not ready to rise again — wait " + mins + " more minute(s).");
    }
    // Unlike declare(), a rebellion skips gateDeclaration: covenant, truce, new-realm protection
    // and war limits do not bar it, and no covenant is rallied.
    War w = new War();
    w.id = "war_" + nowMs + "_" + vassal.id;
    w.attackerId = vassal.id;
    w.defenderId = liege.id;
    // earned() treats every rebellion as earned before it looks at the goal, so SUBJUGATE here
    // never needs a captured seat.
    w.goal = WarGoal.SUBJUGATE; // success: vassal secedes to independence
    w.rebellion = true;
    w.state = "muster";
    w.startMs = nowMs;
    w.musterEndMs = nowMs + DrarozaConfig.WAR_MUSTER_MS;
    st.wars.put(w.id, w);
    Chronicle.write(st, "war", w.attackerId, w.defenderId,
        vassal.displayName + " rose in rebellion against " + liege.displayName + ".");
    vassal.rebelling = true;
    vassal.lastRebellionMs = nowMs;
    // Rising against the liege ends trust between them.
    severTrust(vassal, liege);
    st.m_77762_();
    Cues.rebellionDeclared(st, w);
    return new DeclareResult(w, null);
  }

  // ---- Scoring ----

  /** A slain player scores against the killer's side, if there is an active war between them. */
  public static void addKillScore(RealmState st, String killerRealmId, String victimRealmId) {
    War w = activeBetween(st, killerRealmId, victimRealmId);
    if (w == null) return;
    addScore(st, w, killerRealmId, WAR_KILL_SCORE());
    st.m_77762_();
  }

  /** A side concedes unconditionally. {@code surrenderingRealmId} is the realm giving up. */
  public static void surrender(RealmState st, War w, String surrenderingRealmId, long nowMs) {
    // The attacker surrendering hands the defender the win; the defender surrendering hands
    // the attacker the win.
    w.outcome = surrenderingRealmId.equals(w.attackerId) ? "defender" : "attacker";
    end(st, w, nowMs);
  }

  /**
   * End the war at once in favour of {@code winnerSide} (+1 attacker, -1 defender) because it
   * took the enemy capital.
   */
  public static void winByCapital(RealmState st, War w, int winnerSide) {
    if (w == null || !w.isActive()) return;
    // The score is forced to the full win value, so the record shows a decisive result whatever
    // the score was before.
    w.score = winnerSide > 0 ? WAR_WIN_SCORE() : -WAR_WIN_SCORE();
    w.outcome = winnerSide > 0 ? "attacker" : "defender";
    end(st, w, System.currentTimeMillis());
  }

  // ---- Honour: calling allies and breaking faith ----

  public static String summon(RealmState st, War w, Realm caller, Realm ally, long nowMs) {
    if (w == null || "ended".equals(w.state)) return "That war is over.";
    if (!isPrincipal(w, caller.id)) return "Only a principal may call banners.";
    boolean sworn = Diplomacy.allied(caller, ally);
    // A liege calls its own vassals; a vassal calls its liege. Anyone else must win allies.
    boolean lordCalls = caller.id.equals(ally.liege);
    boolean manCalls = ally.id.equals(caller.liege);

    if (!sworn && !lordCalls && !manCalls)
      return ally.displayName + " is not sworn to you.";

    // A vassal calls its liege only defensively: its liege owes it protection, not conquest.
    if (manCalls && !sworn && sideOf(w, caller.id) != -1)
      return "Your liege owes you protection, not conquest — you may call "
          + ally.displayName + " only to defend against an attack.";

    if (caller.forswornUntilMs > nowMs)
      return "Your realm is branded an oathbreaker. No one answers an oathbreaker's horn.";

    int side = sideOf(w, caller.id);
    if (sideOf(w, ally.id) != 0) return ally.displayName + " is already in this war.";

    // Pending calls count against the cap as well as allies already in the war, so a side cannot
    // overcommit with outstanding summons.
    int pledged = w.alliesOn(side).size();
    for (CallToArms c : w.calls) if (c.side == side) pledged++;
    if (pledged >= DrarozaConfig.WAR_MAX_ALLIES_PER_SIDE)
      return "Your side already fields as many banners as it may.";

    // Only one pending call per ally per war.
    for (CallToArms c : w.calls)
      if (c.allyId.equals(ally.id)) return "You have already called " + ally.displayName + ".";

    w.calls.add(new CallToArms(caller.id, ally.id, side, nowMs,
        nowMs + DrarozaConfig.CALL_TO_ARMS_ANSWER_MS));
    st.m_77762_();
    return null;
  }

  public static String answer(RealmState st, Realm ally, boolean join, long nowMs) {
    // Only the first pending call found for this ally is handled per answer. A further call in
    // another war needs its own answer.
    for (War w : st.wars.values()) {
      if ("ended".equals(w.state)) continue;
      for (CallToArms c : new ArrayList<>(w.calls)) {
        if (!c.allyId.equals(ally.id)) continue;
        // The call is consumed before the cap check, so an ally that answers too late loses the
        // call without being branded for it.
        w.calls.remove(c);
        if (join) {
          if (w.alliesOn(c.side).size() >= DrarozaConfig.WAR_MAX_ALLIES_PER_SIDE)
            { st.m_77762_(); return "That side already fields as many banners as it may — you answered too late."; }
          w.alliesOn(c.side).add(ally.id);
          ally.oathsKept++;
          // Joining the war ends trust with the opposing principal.
          severTrust(ally, c.side > 0 ? st.realm(w.defenderId) : st.realm(w.attackerId));
          Realm caller = st.realm(c.callerId);
          Chronicle.proclaim(st, "oath", ally.id, c.callerId,
              ally.displayName + " answered the call of " + (caller != null ? caller.displayName : c.callerId) + " and marched.");
          st.m_77762_();
          return null;
        } else {
          Realm caller = st.realm(c.callerId);
          breakFaith(st, ally, caller, nowMs);
          // A refusal brands the ally first and then applies the feudal consequence. Both steps
          // tolerate a missing caller.
          feudalDefault(st, ally, caller);
          return null;
        }
      }
    }
    return "Nobody has called you to arms.";
  }

  /** Brand {@code oathbreaker} for ignoring {@code caller}. */
  private static void breakFaith(RealmState st, Realm oathbreaker, Realm caller, long nowMs) {
    oathbreaker.forswornUntilMs = nowMs + DrarozaConfig.FORSWORN_MS;
    oathbreaker.oathsBroken++;
    Epithets.credit(st, oathbreaker, Epithets.Deed.BROKEN);
    Chronicle.proclaim(st, "breach", oathbreaker.id, caller == null ? null : caller.id,
        oathbreaker.displayName + " was called by " + (caller != null ? caller.displayName : "an ally")
            + " and did not come. Branded an oathbreaker.");
    // The alliance is forfeit.
    if (caller != null) { oathbreaker.allies.remove(caller.id); caller.allies.remove(oathbreaker.id); }
    st.m_77762_();
    broadcast("§c⚔ §e" + oathbreaker.displayName + "§c has broken faith and is branded an oathbreaker.");
  }

  /**
   * Feudal consequences of refusing a call: a vassal that refuses its liege opens itself to
   * conquest; a liege that refuses its vassal loses the bond.
   */
  private static void feudalDefault(RealmState st, Realm refuser, Realm caller) {
    if (refuser == null || caller == null) return;
    // Only the direct liege–vassal pair has consequences. A sworn ally that refuses is only
    // branded by breakFaith.
    if (caller.id.equals(refuser.liege)) {
      // The vassal refused its liege: treated like a crushed rebellion, so conquest is allowed.
      refuser.rebellionCrushed = true;
      Chronicle.proclaim(st, "breach", caller.id, refuser.id, refuser.displayName
          + " openly refused the summons of its liege " + caller.displayName
          + ". Felony: its fief lies open to the crown's justice.");
    } else if (refuser.id.equals(caller.liege)) {
      // The liege refused to defend its vassal: the vassal goes free.
      liberate(refuser, caller);
      Chronicle.proclaim(st, "defiance", caller.id, refuser.id, refuser.displayName
          + " would not defend its vassal " + caller.displayName + " when it was attacked."
          + " The bond is dissolved; " + caller.displayName + " stands free.");
    }
    st.m_77762_();
  }

  /** Calls left unanswered past their window count as broken faith. */
  private static void sweepCalls(RealmState st, long nowMs) {
    for (War w : st.wars.values()) {
      if ("ended".equals(w.state)) continue;
      for (CallToArms c : new ArrayList<>(w.calls)) {
        if (nowMs < c.expiresMs) continue;
        // Expiry only brands the ally. The feudal consequences in feudalDefault follow an explicit
        // refusal, never a lapse.
        w.calls.remove(c);
        Realm ally = st.realm(c.allyId);
        if (ally != null) breakFaith(st, ally, st.realm(c.callerId), nowMs);
      }
    }
  }

  /**
   * Drop mutual trust between two realms that are now at war. Only trust is removed; any formal
   * alliance is left as it is.
   */
  static void severTrust(Realm a, Realm b) {
    if (a == null || b == null) return;
    a.trusted.remove(b.id); b.trusted.remove(a.id);
  }

  private static String truceKey(String a, String b) {
    // Order-independent: truceKey("north", "east") and truceKey("east", "north") both give
    // "east|north".
    return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
  }

  /** Impose a truce between two realms until {@code untilMs}; only ever extends one. */
  public static void imposeTruce(RealmState st, String a, String b, long untilMs) {
    if (a == null || b == null || a.equals(b)) return;
    // merge with max means a shorter truce never cuts an existing one short.
    st.truces.merge(truceKey(a, b), untilMs, Math::max);
    st.m_77762_();
  }

  /** When the truce between two realms lapses (0 if none). */
  public static long truceUntil(RealmState st, String a, String b) {
    Long t = st.truces.get(truceKey(a, b));
    return t == null ? 0L : t;
  }

  // ---- Faction limits: a realm is not everyone's prey at once ----

  /** Offensive wars a realm already prosecutes, principal side. */
  private static int offensiveWars(RealmState st, String realmId) {
    int n = 0;
    for (War w : st.wars.values())
      if (!"ended".equals(w.state) && realmId.equals(w.attackerId)) n++;
    return n;
  }

  /** Wars a realm is already defending against. */
  private static int defensiveWars(RealmState st, String realmId) {
    int n = 0;
    for (War w : st.wars.values())
      if (!"ended".equals(w.state) && realmId.equals(w.defenderId)) n++;
    return n;
  }

  /** The realm's total hostile weight across its defensive wars, weighted by attacker capital tier. */
  private static int besetWeight(RealmState st, String realmId) {
    int total = 0;
    for (War w : st.wars.values()) {
      if ("ended".equals(w.state) || !realmId.equals(w.defenderId)) continue;
      Realm atk = st.realm(w.attackerId);
      int cap = atk != null && atk.capital != null ? RealmTier.capIndex(atk.capital.tier) : 0;
      // Each defensive war weighs at least 1, even if the attacker has no capital. Example:
      // attackers of cap index 0 and 3 weigh 1 + 3 = 4.
      total += Math.max(1, cap);
    }
    return total;
  }

  /**
   * Does the world refuse this campaign on the grounds above, and if so why: covenant membership,
   * truce, new-realm protection, and the offensive and beset limits.
   */
  private static String gateDeclaration(RealmState st, Realm attacker, Realm defender, long nowMs) {
    Covenant bloc = Covenant.of(st, attacker.id);
    if (bloc != null && bloc.members.contains(defender.id))
      return defender.displayName + " stands with you in the " + bloc.name
          + ". Renounce the covenant before you march on its members.";
    long truce = truceUntil(st, attacker.id, defender.id);
    if (truce > nowMs)
      return "A truce with " + defender.displayName + " holds for another "
          + hours(truce - nowMs) + ". Swords stay sheathed.";
    long age = nowMs - defender.foundedAtMs;
    // A foundedAtMs of 0 grants no protection at all.
    if (defender.foundedAtMs > 0 && age < DrarozaConfig.NEW_REALM_PROTECTION_MS)
      return defender.displayName + " is newly founded and under the peace of the realm for another "
          + hours(DrarozaConfig.NEW_REALM_PROTECTION_MS - age) + ".";
    if (offensiveWars(st, attacker.id) >= DrarozaConfig.MAX_OFFENSIVE_WARS)
      return "You already prosecute " + DrarozaConfig.MAX_OFFENSIVE_WARS
          + " wars. Finish one before starting another.";
    if (besetWeight(st, defender.id) >= DrarozaConfig.MAX_BESET_WEIGHT)
      return defender.displayName + " is already beset by enemies enough. Even a hated realm"
          + " is not everyone's prey at once.";
    return null;
  }

  /** Coarse, player-facing time: hours, minutes or seconds, never milliseconds. */
  public static String hours(long ms) {
    // Example: 500 ms gives "1 second", 90,000 ms gives "1 minute", and 5,400,000 ms gives "1
    // hour". Every step floors.
    if (ms < 60_000L) { long s = Math.max(1, ms / 1_000L); return s + (s == 1 ? " second" : " seconds"); }
    long h = ms / 3_600_000L;
    if (h >= 1) return h + (h == 1 ? " hour" : " hours");
    long m = Math.max(1, ms / 60_000L);
    return m + (m == 1 ? " minute" : " minutes");
  }

  /** Impose the truce a war leaves behind. Rebellions never earn one. */
  private static void recordTruce(RealmState st, War w, long nowMs) {
    if (w.rebellion) return;
    // put, not merge: the post-war truce replaces whatever was there, even a longer one.
    st.truces.put(truceKey(w.attackerId, w.defenderId), nowMs + DrarozaConfig.TRUCE_MS);
  }

  /** Forget truces that have run their course, so the ledger stops growing. */
  private static void sweepTruces(RealmState st, long nowMs) {
    st.truces.entrySet().removeIf(e -> e.getValue() == null || e.getValue() <= nowMs);
  }

  // ---- Ticking: muster -> active -> decision ----

  public static void tick(MinecraftServer server, long nowMs) {
    RealmState st = RealmState.get(server);
    boolean changed = false;
    Iterator<War> it = st.wars.values().iterator();
    // Wars are only collected here and ended after the loop, so end() and everything it calls
    // never run while the iterator over st.wars is live.
    List<War> ending = new ArrayList<>();
    while (it.hasNext()) {
      War w = it.next();

      if (w.isMuster()) {
        if (nowMs >= w.musterEndMs) {
          w.state = "active";
          w.campaignEndMs = nowMs + DrarozaConfig.WAR_CAMPAIGN_MS;
          changed = true;
          Realm atk = st.realm(w.attackerId), def = st.realm(w.defenderId);
          broadcast("§c⚔ The muster is over — §f"
              + (atk != null ? atk.displayName : w.attackerId) + "§c and §f"
              + (def != null ? def.displayName : w.defenderId)
              + "§c are at war in earnest. The campaign has begun.");
          Cues.campaignBegins(st, w);
        }
        // A war that just went active skips sampling this tick. Its lastSampleMs is still 0, so
        // its first sample adds no presence and no exhaustion.
        continue;
      }

      if (w.isActive()) {
        samplePresence(st, server, w, nowMs);
        // Standing warscore from objectives and occupation, banked into the same score the
        // kills feed.
        WarObjectives.sample(server, st, w, nowMs);
        sampleExhaustion(w, nowMs);
        // Must follow both samplers: each derives its step from the previous lastSampleMs, so
        // moving this line earlier would turn every step into zero.
        w.lastSampleMs = nowMs;
        // Both sides worn out with the field undecided: a white peace.
        if (wearyPeace(w)) { w.outcome = "peace"; ending.add(w); continue; }
        // Early decision: a decisive lead closes the campaign at once.
        if (w.score >= WAR_WIN_SCORE()) { w.outcome = "attacker"; ending.add(w); continue; }
        if (w.score <= -WAR_WIN_SCORE()) { w.outcome = "defender"; ending.add(w); continue; }
        // Campaign reckoning at the deadline.
        if (nowMs >= w.campaignEndMs) {
          reckon(w, nowMs, ending);
        }
      } else if ("ended".equals(w.state)) {
        // Aftermath held long enough: drop it from the board.
        if (nowMs - w.endMs > KEEP_ENDED_MS) { it.remove(); changed = true; }
      }
    }
    for (War w : ending) end(st, w, nowMs);
    Council.tick(server, st, nowMs);
    // Unanswered calls past their window become broken faith.
    sweepCalls(st, nowMs);
    // Periodically drop lapsed truces and expired attainders.
    if (tickCount++ % 720 == 0) {
      sweepTruces(st, nowMs);
      st.attainders.entrySet().removeIf(e -> e.getValue() == null || e.getValue().expired(nowMs));
    }
    if (changed || !ending.isEmpty()) st.m_77762_();
  }

  /**
   * Accumulate each side's presence time: a side earns the elapsed step (clamped) when at least
   * one of its members is online.
   */
  private static void samplePresence(RealmState st, MinecraftServer server, War w, long nowMs) {
    if (server == null) return;
    // The first sample (lastSampleMs 0) yields 0. Later steps are clamped to
    // WAR_PRESENCE_TICK_MAX_MS, so a stalled server credits at most one step.
    long delta = Math.min(DrarozaConfig.WAR_PRESENCE_TICK_MAX_MS,
        Math.max(0, nowMs - (w.lastSampleMs == 0L ? nowMs : w.lastSampleMs)));
    if (delta <= 0L) return;

    // One pass over the online roster marks both sides at once.
    boolean atk = false, def = false;
    for (ServerPlayer p : server.m_6846_().m_11314_()) {
      String rid = st.playerRealm.get(p.m_20148_());
      if (rid == null) continue;
      int s = sideOf(w, rid);
      // Allies count toward their side's presence, not only principals.
      if (s > 0) atk = true; else if (s < 0) def = true;
      if (atk && def) break;
    }
    if (atk) w.attackMs += delta;
    if (def) w.defenceMs += delta;
  }

  /**
   * Recompute each side's war exhaustion from the campaign's length and from how far the score
   * has gone against it, capped at 100.
   */
  private static void sampleExhaustion(War w, long nowMs) {
    long delta = Math.min(DrarozaConfig.EXHAUSTION_MAX_STEP_MS,
        Math.max(0, nowMs - (w.lastSampleMs == 0L ? nowMs : w.lastSampleMs)));
    if (delta <= 0L) return;
    long campaignStart = w.musterEndMs > 0L ? w.musterEndMs : w.startMs;
    long elapsed = Math.max(0L, nowMs - campaignStart);
    // Whole hours only. Example: 7.5 hours at EXHAUSTION_PER_HOUR 5 gives 35.
    int byTime = (int) Math.min(100L, (elapsed / 3_600_000L) * DrarozaConfig.EXHAUSTION_PER_HOUR);
    // One loss for every 1/25 of the win score the side is behind. Example: win score 100, score
    // -30 gives an attacker loss of 30 / 4 = 7. A win score below 25 makes each point a loss.
    int atkLoss = w.score < 0 ? Math.abs(w.score) / Math.max(1, WAR_WIN_SCORE() / 25) : 0;
    int defLoss = w.score > 0 ? w.score / Math.max(1, WAR_WIN_SCORE() / 25) : 0;
    // Recomputed from scratch on each sample, so exhaustion falls again if the score recovers.
    w.atkExhaustion = Math.min(100, byTime + atkLoss * DrarozaConfig.EXHAUSTION_PER_LOSS);
    w.defExhaustion = Math.min(100, byTime + defLoss * DrarozaConfig.EXHAUSTION_PER_LOSS);
  }

  /** Both sides have worn themselves past the line and the field is undecided. */
  private static boolean wearyPeace(War w) {
    return w.atkExhaustion >= DrarozaConfig.EXHAUSTION_TRUCE
        && w.defExhaustion >= DrarozaConfig.EXHAUSTION_TRUCE
        && Math.abs(w.score) < DrarozaConfig.WAR_DECISION_MARGIN;
  }

  /** The decisive reckoning at campaign end. */
  private static void reckon(War w, long nowMs, List<War> ending) {
    int margin = margin(w);
    if (w.score >= margin) { w.outcome = "attacker"; ending.add(w); return; }
    if (w.score <= -margin) { w.outcome = "defender"; ending.add(w); return; }

    // Undecided. Both sides proved presence -> a white peace.
    boolean atkShowed = w.attackMs >= DrarozaConfig.WAR_MUSTER_PROOF_MS;
    boolean defShowed = w.defenceMs >= DrarozaConfig.WAR_MUSTER_PROOF_MS;
    if (atkShowed && defShowed) { w.outcome = "peace"; ending.add(w); return; }
    // One side vanished and the other showed up -> the attentive side prevails.
    if (atkShowed) { w.outcome = "attacker"; ending.add(w); return; }
    if (defShowed) { w.outcome = "defender"; ending.add(w); return; }

    // Neither showed. Auto-extend the campaign window a limited number of times,
    // else a white peace — never a win granted to absence.
    if (w.extensions < DrarozaConfig.WAR_MAX_EXTENSIONS) {
      w.extensions++;
      w.campaignEndMs = nowMs + DrarozaConfig.WAR_CAMPAIGN_MS;
      return; // stays active for another campaign window
    }
    w.outcome = "peace"; ending.add(w);
  }

  /** Offer peace terms in an active war. Only a principal may offer, subject to a cooldown and
   * to not being too far behind; acceptance ends the war. */
  public static String proposeParley(RealmState st, War w, String realmId, long nowMs) {
    return proposeParley(st, w, realmId, nowMs, null);
  }
  public static String proposeParley(RealmState st, War w, String realmId, long nowMs, PeaceTerms.Offer terms) {
    int side = sideOf(w, realmId);
    if (side == 0) return "You are not a party to that war.";
    if (!isPrincipal(w, realmId)) return "Only a principal may treat for peace.";
    if (!w.isActive()) return "There is no campaign to halt yet.";
    // lastParleyMs is kept per war, so an offer by either principal holds back both.
    if (nowMs - w.lastParleyMs < DrarozaConfig.PARLEY_COOLDOWN_MS)
      return "Your heralds have only just returned. Wait before offering terms again.";
    // The score is read from the proposer's side. Example: an attacker at -60 with
    // PARLEY_SCORE_LOCK 50 is refused.
    int mine = (side > 0) ? w.score : -w.score;
    if (mine < -DrarozaConfig.PARLEY_SCORE_LOCK)
      return "You are being beaten too soundly to ask for terms. Fight, or capitulate.";
    // The offered terms must be payable.
    String tooMuch = PeaceTerms.afford(w, realmId, terms);
    if (tooMuch != null) return tooMuch;
    w.parleyTerms = terms;
    w.parleyBy = realmId;
    // A new offer replaces any standing one, including the other side's.
    w.parleyUntilMs = nowMs + DrarozaConfig.PARLEY_WINDOW_MS;
    w.lastParleyMs = nowMs;
    st.m_77762_();
    return null;
  }

  public static String acceptParley(RealmState st, War w, String realmId, long nowMs) {
    if (w == null || !w.isActive()) return "There is no war to end.";
    if (w.parleyBy == null || w.parleyBy.isEmpty()) return "Nobody has offered terms.";
    // The proposer cannot accept; together with the principal check below, only the other
    // principal can.
    if (w.parleyBy.equals(realmId)) return "You cannot accept your own offer.";
    if (!isPrincipal(w, realmId)) return "Only a principal may treat for peace.";
    // A lapsed offer is cleared on the failed accept, so it cannot be accepted later.
    if (nowMs > w.parleyUntilMs) { w.parleyBy = ""; w.parleyTerms = null; return "That offer has lapsed."; }
    // Negotiated terms are settled in favour of the proposer before the war ends.
    if (w.parleyTerms != null) {
      // Terms settle with the proposer as the winner, before end() runs.
      Realm negWinner = st.realm(w.parleyBy), negLoser = st.realm(realmId);
      PeaceTerms.settle(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(),
          st, negWinner, negLoser, w.parleyTerms, nowMs);
    }
    w.parleyTerms = null;
    w.outcome = "peace";
    Cues.sealing(w.id);
    end(st, w, nowMs);
    // A negotiated peace carries its own truce length.
    st.truces.put(truceKey(w.attackerId, w.defenderId), nowMs + DrarozaConfig.WHITE_PEACE_TRUCE_MS);
    st.m_77762_();
    return null;
  }

  public static String declineParley(RealmState st, War w, String realmId) {
    if (w == null || w.parleyBy == null || w.parleyBy.isEmpty()) return "Nobody has offered terms.";
    // Either principal may clear the offer, including the one who made it.
    if (!isPrincipal(w, realmId)) return "Only a principal may treat for peace.";
    w.parleyBy = ""; w.parleyUntilMs = 0L; w.parleyTerms = null; st.m_77762_();
    return null;
  }

  /** Read-only: a realm's first active war as attacker or defender, or null. */
  public static War activeFor(RealmState st, String realmId) {
    for (War w : st.wars.values())
      if (w.isActive() && isPrincipal(w, realmId)) return w;
    return null;
  }

  /** Read-only probe of the decision margin. */
  public static int marginOf(War w) { return margin(w); }
  /** Read-only probe of whether the war's declared goal is earned. */
  public static boolean goalEarned(War w) { return earned(w); }

  private static int margin(War w) {
    int base = DrarozaConfig.WAR_DECISION_MARGIN;
    if (w.goal == WarGoal.HUMILIATE) {
      // Integer percent and never below 1. Example: base 40 at 50% gives 20.
      return Math.max(1, base * DrarozaConfig.WAR_HUMILIATE_MARGIN_PCT / 100);
    }
    // SUBJUGATE / CONQUEST use the base margin.
    return base;
  }

  /** Did the victor earn the goal the war was fought for, not merely the field? */
  private static boolean earned(War w) {
    if (w.rebellion) return true;
    switch (w.goal) {
      case SUBJUGATE: return w.atkTookCap;
      case CONQUEST:  return w.atkTookCap || w.groundTaken;
      case HUMILIATE: return true; // costs no territory to collect
    }
    return true;
  }

  // ---- Ending + territory handoff ----

  private static void end(RealmState st, War w, long nowMs) {
    if ("ended".equals(w.state)) return;
    w.state = "ended";
    w.endMs = nowMs;

    // Territory, towns and the bond are settled before the null check below, so they happen even
    // when a principal realm no longer exists. annexing() reads w.outcome, so the outcome must be
    // set before end() is called.
    handBackContested(st, w);
    handBackTowns(st, w);

    // The attacker's bond is refunded, or forfeited to the defender if the attacker never
    // took the field and did not win.
    settleBond(st, w);

    Realm attacker = st.realm(w.attackerId);
    Realm defender = st.realm(w.defenderId);
    // With either principal gone, end() stops here: no truce is recorded, pending calls stay, and
    // no chronicle or treaty is written.
    if (attacker == null || defender == null) { st.m_77762_(); return; }

    // Any unanswered calls fall silent with the steel.
    w.calls.clear();

    // The truce keeps the same two realms from declaring again right away.
    recordTruce(st, w, nowMs);

    boolean rebellion = w.rebellion;
    String loserId = "attacker".equals(w.outcome) ? defender.id : "defender".equals(w.outcome) ? attacker.id : null;
    Realm victor = "attacker".equals(w.outcome) ? attacker
        : "defender".equals(w.outcome) ? defender : null;

    Chronicle.write(st, "war", w.attackerId, w.defenderId,
        victor == null ? "the war between " + attacker.displayName + " and " + defender.displayName + " ended without a victor."
            : victor.displayName + " prevailed over "
                + (victor == attacker ? defender.displayName : attacker.displayName) + ".");

    if (loserId != null) RecruitLoyalty.onWarLost(loserId);
    Cues.warEnded(st, w);
    if (victor != null) {
      Epithets.credit(st, victor, rebellion && victor == attacker
          ? Epithets.Deed.LIBERATED : Epithets.Deed.WON);
      Epithets.credit(st, victor == attacker ? defender : attacker, Epithets.Deed.LOST);
    }

    // Built before the outcome is applied to the realms.
    String terms = termsOf(w, attacker, defender);
    // A crushed rebellion by a realm that seceded from the defender folds back into it.
    boolean foldBack = false;

    if ("attacker".equals(w.outcome)) {
      attacker.warWins++;
      if (rebellion) {
        // The vassal won its independence.
        liberate(defender, attacker);
        Chronicle.write(st, "defiance", attacker.id, defender.id,
            attacker.displayName + " won its independence from " + defender.displayName + ".");
        broadcast("§a⚑ §e" + attacker.displayName + "§a has won its independence from §e" + defender.displayName + "§a!");
      } else if (!earned(w)) {
        // Won the field but not the goal: a humbling instead of the prize.
        humble(st, attacker, defender, nowMs);
        Chronicle.write(st, "fall", defender.id, attacker.id,
            attacker.displayName + " beat " + defender.displayName + " in the field but never "
                + (w.goal == WarGoal.SUBJUGATE ? "took its seat" : "held its ground")
                + "; the war ends in a humbling.");
      } else {
        switch (w.goal) {
          case SUBJUGATE -> {
            // The beaten realm's vassals are freed, and it becomes the victor's vassal.
            shatterHegemony(st, defender, attacker);
            // Removed from every other liege before setVassal, so the defender appears only in the
            // victor's vassals list.
            detachFromOldLiege(st, defender, attacker);
            setVassal(attacker, defender, true);
            Chronicle.write(st, "fall", defender.id, attacker.id,
                defender.displayName + " was beaten into fealty to " + attacker.displayName + ".");
          }
          case CONQUEST -> annex(st, attacker, defender);
          case HUMILIATE -> {
            humble(st, attacker, defender, nowMs);
            Chronicle.write(st, "fall", defender.id, attacker.id,
                defender.displayName + " was humbled by " + attacker.displayName + " and pays an indemnity.");
          }
        }
      }
    } else if ("defender".equals(w.outcome)) {
      defender.warWins++;
      if (rebellion) {
        attacker.rebelling = false;
        // Crushed rebellion: the vassal relationship holds and the liege may now use conquest.
        attacker.rebellionCrushed = true;
        // The rebel ruler is taken captive.
        captureRingleader(attacker);
        // Fold-back only when the rebel had seceded from this same defender.
        foldBack = defender.id.equals(attacker.secededFrom);
        Chronicle.write(st, "fall", attacker.id, defender.id,
            attacker.displayName + "'s rebellion was put down by " + defender.displayName + ".");
        if (!foldBack)
          broadcast("§c⚔ §e" + attacker.displayName + "§c's rebellion has been crushed by §e" + defender.displayName + "§c.");
      }
    }
    // Issued before the fold-back annex below, which deletes the rebel realm.
    Treaty.issue(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), st, w, terms, attacker, defender);

    // A failed breakaway is annexed back into the realm it left.
    if (foldBack) {
      // The roles are reversed here: the defender absorbs the beaten rebel.
      annex(st, defender, attacker);
      Chronicle.proclaim(st, "fall", attacker.id, defender.id,
          attacker.displayName + "'s breakaway collapsed; its towns return to " + defender.displayName + ".");
    }

    st.m_77762_();
  }

  private static String termsOf(War w, Realm attacker, Realm defender) {
    // A peace, or any outcome that is neither side's win, trades nothing.
    if (!"attacker".equals(w.outcome) && !"defender".equals(w.outcome))
      return "No terms. Both sides withdrew and nothing changed hands.";
    if ("defender".equals(w.outcome)) {
      return w.rebellion
          ? (defender.id.equals(attacker.secededFrom)
              ? attacker.displayName + "'s breakaway was put down. Its towns return to " + defender.displayName + "."
              : attacker.displayName + "'s rising was put down. The oath to " + defender.displayName + " stands.")
          : defender.displayName + " repelled the invasion. Nothing changed hands.";
    }
    // Attacker won.
    if (w.rebellion) return attacker.displayName + " is free of " + defender.displayName + " and answers to no one.";
    if (!earned(w))
      return attacker.displayName + " won the field but not the goal, and takes a humbling in its place: "
          + defender.displayName + " yields part of its right to expand, and its crown may be taken in"
          + " irons, until the term runs out.";
    return switch (w.goal) {
      case SUBJUGATE -> defender.displayName + " is sworn as vassal to " + attacker.displayName + ".";
      case CONQUEST -> defender.displayName + " is annexed. Its lands and people pass to " + attacker.displayName + ".";
      case HUMILIATE -> defender.displayName + " is humbled and pays an indemnity to " + attacker.displayName + ".";
    };
  }

  /** Inflict the humiliation term on a defeated realm, and put its monarch in irons. */
  private static void humble(RealmState st, Realm victor, Realm humbled, long nowMs) {
    humbled.humbledUntilMs = nowMs + DrarozaConfig.HUMILIATION_TERM_MS;
    humbled.humbledBy = victor.id;
    if (humbled.monarchUuid != null) {
      MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
      if (server != null)
        com.draroza.combat.CuffGate.forceSurrender(server, humbled.monarchUuid,
            DrarozaConfig.HUMILIATION_IRONS_MS, "Your realm has been humbled and you must answer for it");
    }
    broadcast("§6☠ §e" + humbled.displayName + "§6 has been humbled by §e" + victor.displayName + "§6 — their expansion is checked for three days.");
  }

  private static void broadcast(String msg) {
    MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (server == null) return;
    server.m_6846_().m_240416_(Component.m_237113_(msg), false);
  }

  /**
   * Settle the attacker's bond once. If the attacker never took the field and did not win, the
   * bond goes to the defender's monarch (or back to the payer if there is none) and the attacker
   * is branded forsworn; otherwise it returns to the payer.
   */
  private static void settleBond(RealmState st, War w) {
    // Nothing is settled when there is no bond or no payer.
    if (w.bondValue <= 0 || w.bondPayer == null) return;
    var srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    int sum = w.bondValue;
    // Zeroed before any payout, so a second end path finds nothing to settle.
    w.bondValue = 0; // settled once, whatever ends the war
    // Only a principal's own scoring sets atkTookField. Ally kills and winByCapital leave it
    // false, so an attacker whose war ends in peace or defeat without scoring itself forfeits the
    // bond.
    boolean betrayed = !w.atkTookField && !"attacker".equals(w.outcome);
    if (betrayed) {
      Realm defender = st.realm(w.defenderId);
      Realm attacker = st.realm(w.attackerId);
      // The bond is forfeited to the defender's monarch. With no defender realm or no monarch, it
      // goes back to the payer even though the attacker is still judged betrayed.
      if (defender != null && defender.monarchUuid != null)
        Coins.owe(srv, st, defender.monarchUuid, sum);
      else Coins.owe(srv, st, w.bondPayer, sum);
      if (attacker != null && defender != null) {
        attacker.oathsBroken++;
        Epithets.credit(st, attacker, Epithets.Deed.BROKEN);
        // Extends with max and never shortens an existing brand. breakFaith instead overwrites
        // forswornUntilMs outright.
        attacker.forswornUntilMs = Math.max(attacker.forswornUntilMs,
            System.currentTimeMillis() + DrarozaConfig.FORSWORN_MS);
        Chronicle.proclaim(st, "breach", attacker.id, defender.id,
            attacker.displayName + " declared upon " + defender.displayName
                + " and never took the field. The bond is forfeit.");
        if (srv != null) srv.m_6846_().m_240416_(
            Component.m_237113_("§c⚔ §e" + attacker.displayName + "§c declared war and"
                + " never came. Their bond passes to §e" + defender.displayName + "§c."), false);
      }
    } else {
      // The bond returns to whoever paid it.
      Coins.owe(srv, st, w.bondPayer, sum);
    }
  }

  /** Was this war fought to TAKE ground — a conquest — and won with its goal earned? */
  private static boolean annexing(War w) {
    // Depends on w.outcome, so it is only meaningful once the outcome is set.
    return !w.rebellion && w.goal == WarGoal.CONQUEST && "attacker".equals(w.outcome) && earned(w);
  }

  /**
   * Towns seized during the war return to the realms they were taken from — except the
   * defender's towns when this war annexes it.
   */
  private static void handBackTowns(RealmState st, War w) {
    boolean annexing = annexing(w);
    for (Map.Entry<String, String> e : w.seatsTaken.entrySet()) {
      if (annexing && e.getValue().equals(w.defenderId)) continue; // followed the conquest
      Realm original = st.realm(e.getValue());
      if (original == null) continue;
      String[] parts = e.getKey().split(";"); // key layout: "dim;cx;cz"
      if (parts.length != 3) continue;
      // Takes the first realm found holding a settlement at that chunk and stops searching after
      // it.
      for (Realm holder : st.realms.values()) {
        Settlement found = null;
        for (Settlement x : holder.settlements) {
          if (x != null && x.dimension.equals(parts[0]) && String.valueOf(x.chunkX).equals(parts[1])
              && String.valueOf(x.chunkZ).equals(parts[2])) { found = x; break; }
        }
        if (found == null) continue;
        // Left where it is if already home, or held by a realm outside this war.
        if (holder == original || sideOf(w, holder.id) == 0) break;
        holder.settlements.remove(found);
        original.settlements.add(found);
        break;
      }
    }
    w.seatsTaken.clear();
    w.seatHoldMs.clear();
  }

  /**
   * Return the contested chunks belonging to this war to their original owners — except the
   * defender's ground when this war annexes it. Chunks contested by another war are left alone.
   */
  private static void handBackContested(RealmState st, War w) {
    boolean annexing = annexing(w);
    for (Map.Entry<String, String> e : new ArrayList<>(st.contested.entrySet())) {
      String key = e.getKey();
      String originalOwner = e.getValue();
      Realm original = st.realm(originalOwner);
      if (original == null) { st.contested.remove(key); continue; }

      String[] parts = key.split(";");
      boolean mine;
      int off; // key layout: old keys are "dim;cx;cz"; fresh keys are "warId;dim;cx;cz"
      // Four-part keys name their war and are resolved only by that war. Three-part keys carry no
      // war id and are taken by any war in which the original owner is a principal.
      if (parts.length == 4) { mine = w.id.equals(parts[0]); off = 1; }
      else if (parts.length == 3) { mine = isPrincipal(w, originalOwner); off = 0; }
      else { st.contested.remove(key); continue; }
      if (!mine) continue; // ground fenced by a different war is that war's to resolve

      // The entry is removed before the annexation check, so ground that follows a conquest stays
      // with whoever holds it and leaves the contested ledger.
      st.contested.remove(key);
      if (annexing && originalOwner.equals(w.defenderId)) continue; // followed the conquest

      String dim = parts[off]; int cx, cz;
      // A malformed coordinate drops the entry without returning the chunk, because the entry was
      // already removed above.
      try { cx = Integer.parseInt(parts[off + 1]); cz = Integer.parseInt(parts[off + 2]); }
      catch (NumberFormatException ex) { continue; }
      // The chunk is stripped from every realm before it is added back, so afterwards only the
      // original owner holds it.
      for (Realm holder : st.realms.values())
        holder.territory.removeIf(c -> c.dimension.equals(dim) && c.x == cx && c.z == cz);
      original.territory.add(new ChunkRef(dim, cx, cz));
    }
  }

  /** The ruler of a crushed rebellion is put in irons for three hours. */
  private static void captureRingleader(Realm rebel) {
    if (rebel.monarchUuid == null) return;
    MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (server == null) return;
    // 10,800,000 ms, that is three hours in irons.
    com.draroza.combat.CuffGate.forceSurrender(server, rebel.monarchUuid,
        10_800_000L, "Your rebellion has been crushed and you are taken captive");
  }

  /** A throne overthrown breaks the realm that fell with it: every vassal of the beaten
   *  hegemon is freed, and if the victor was itself sworn to the beaten realm, that oath
   *  ends too. */
  private static void shatterHegemony(RealmState st, Realm beaten, Realm victor) {
    // Read before the loop because liberate() clears victor.liege when the victor is one of the
    // beaten realm's vassals, which would lose this fact.
    boolean victorWasSworn = beaten.id.equals(victor.liege);
    for (String vid : new ArrayList<>(beaten.vassals)) {
      Realm v = st.realm(vid);
      if (v == null) { beaten.vassals.remove(vid); continue; }
      liberate(beaten, v);
      if (v.id.equals(victor.id)) continue; // the victor gets its own entry below
      Chronicle.proclaim(st, "defiance", v.id, beaten.id, v.displayName
          + " was freed from " + beaten.displayName + " when it fell to " + victor.displayName + ".");
    }
    beaten.vassals.clear();
    // The conqueror owes nothing to the throne it just broke.
    if (beaten.id.equals(victor.liege)) liberate(beaten, victor);
    if (victorWasSworn) {
      Chronicle.proclaim(st, "defiance", victor.id, beaten.id, victor.displayName
          + " threw off " + beaten.displayName + " and took its former liege into fealty.");
    }
  }

  /** Re-subject {@code sworn} under {@code lord}, breaking any prior oath. */
  public static void imposeFealty(RealmState st, Realm lord, Realm sworn) {
    shatterHegemony(st, sworn, lord);
    detachFromOldLiege(st, sworn, lord);
    setVassal(lord, sworn, true);
    st.m_77762_();
  }

  // ---- Vassalage bookkeeping (liege is authoritative; mirrored into vassals set) ----

  public static void setVassal(Realm liege, Realm vassal, boolean forced) {
    // setVassal does not remove the vassal from a previous liege's list; detachFromOldLiege has to
    // run before it.
    vassal.liege = liege.id;
    vassal.forcedVassal = forced;
    vassal.rebelling = false;
    vassal.rebellionCrushed = false; // a new bond: the crushed-rebellion window resets
    // Idempotent: repeating the call never duplicates the vassal in the list.
    if (!liege.vassals.contains(vassal.id)) liege.vassals.add(vassal.id);
    // The vassal trusts its liege, whether the oath was forced or not.
    if (!vassal.trusted.contains(liege.id)) vassal.trusted.add(liege.id);
  }

  public static void detachFromOldLiege(RealmState st, Realm vassal, Realm newLiege) {
    for (Realm r : st.realms.values())
      if (!r.id.equals(newLiege.id)) r.vassals.remove(vassal.id);
  }

  public static void liberate(Realm liege, Realm vassal) {
    liege.vassals.remove(vassal.id);
    vassal.trusted.remove(liege.id);
    vassal.liege = "";
    vassal.forcedVassal = false;
    vassal.rebelling = false;
    vassal.rebellionCrushed = false;
  }

  // ---- Annexation ----

  private static void annex(RealmState st, Realm attacker, Realm defender) {
    com.draroza.sound.Cues.toRealms(com.draroza.sound.Cues.Cue.REALM_FALLS, defender);
    Chronicle.write(st, "fall", defender.id, attacker.id,
        defender.displayName + " was annexed by " + attacker.displayName + "; its seat at "
            + (defender.capital != null && !defender.capital.name.isEmpty() ? defender.capital.name : defender.displayName)
            + " is now a town of the conqueror.");
    // Territory passes wholesale.
    attacker.territory.addAll(defender.territory);
    // Convert the defender's capital into a town of the attacker's realm.
    if (defender.capital != null) {
      Settlement seat = new Settlement();
      seat.id = "annex_" + defender.id;
      seat.name = defender.capital.name.isEmpty() ? defender.displayName : defender.capital.name;
      seat.dimension = defender.capital.dimension;
      seat.blockX = defender.capital.blockX;
      seat.blockZ = defender.capital.blockZ;
      seat.blockY = defender.capital.blockY;
      seat.chunkX = defender.capital.chunkX;
      seat.chunkZ = defender.capital.chunkZ;
      seat.tier = defender.capital.tier;
      seat.validated = true;
      seat.blocksPlaced = defender.capital.blocksPlaced;
      seat.ledger.addAll(defender.capital.ledger);
      attacker.settlements.add(seat);
    }
    attacker.settlements.addAll(defender.settlements);

    // Detach the defender: drop its members, free its vassals, then delete it.
    for (UUID u : defender.members.keySet()) st.playerRealm.remove(u);
    for (Realm other : st.realms.values()) {
      other.vassals.remove(defender.id);
      // This also frees the attacker itself if it was the defender's vassal.
      if (defender.id.equals(other.liege)) other.liege = "";
    }
    // Realms are keyed by lower-case id, so the removal lowercases too.
    st.realms.remove(defender.id.toLowerCase(Locale.ROOT));
    st.retiredIds.add(defender.id); // addressable in history, never in the world
    // The fallen realm's flags are cleared.
    MinecraftServer flagServer = ServerLifecycleHooks.getCurrentServer();
    if (flagServer != null) {
      Flags.get(flagServer).clear(flagServer, defender.id);
    }
    News.told(defender.id);
    broadcast("§4☠ §e" + defender.displayName + "§4 has fallen; its lands pass to §e" + attacker.displayName + "§4.");
  }
}
