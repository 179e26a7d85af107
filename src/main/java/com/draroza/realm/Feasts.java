/*
 * Runs realm feasts: the declare command checks rank, peace, cooldown, standing capital, the
 * player's position and coin, then stores a Feast in FEASTS keyed by realm id. The server tick
 * handler reads that map about once a second to count how long each online player stands in the
 * host's capital. It ends feasts whose realm is gone, whose realm is at war or whose time is up,
 * and only the timed-out ones go through finish, which feeds qualifying attendees, writes the
 * chronicle and credits an epithet. While any feast is in the map, the attack handler cancels
 * player-on-player attacks where either side stands in a feast hall.
 */
package com.draroza.realm;

import com.mojang.brigadier.context.CommandContext;
import com.draroza.claims.Actors;
import com.draroza.claims.Fiefs;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Realm feasts. A realm at peace with a standing capital may declare a feast
 * there. While it lasts, guest-right holds in the capital: a player standing
 * in a feast hall can neither be attacked by another player nor attack one.
 * Those who stay long enough leave well fed, and the feast is written into
 * the chronicle.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Feasts {

  private Feasts() {}

  /**
   * One running feast: endsMs is a wall-clock deadline compared against System.currentTimeMillis,
   * and seconds counts the sampled seconds each player spent in the host capital.
   */
  private static final class Feast {
    final String realmId;
    final long endsMs;
    /** Seconds each player has spent in the hall. */
    final Map<UUID, Integer> seconds = new HashMap<>();

    Feast(String realmId, long endsMs) {
      this.realmId = realmId;
      this.endsMs = endsMs;
    }
  }

  /**
   * At most one feast per realm, because declare refuses when the realm id is already a key; the
   * info and declare commands, the attack handler and the tick handler all share this map.
   */
  private static final Map<String, Feast> FEASTS = new HashMap<>();
  /**
   * Only advances while a feast exists, because onTick returns before incrementing when FEASTS is
   * empty.
   */
  private static int tick;

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    // Registers both /realm feast and /realm feast info to show info; /realm feast declare starts
    // one.
    event.getDispatcher().register(
        Commands.m_82127_("realm")
            .then(
                Commands.m_82127_("feast")
                    .executes(Feasts::info)
                    .then(Commands.m_82127_("info").executes(Feasts::info))
                    .then(Commands.m_82127_("declare").executes(Feasts::declare))));
  }

  // ---------------------------------------------------------------------
  // Commands
  // ---------------------------------------------------------------------

  private static int info(CommandContext<CommandSourceStack> ctx) {
    ServerPlayer p = ctx.getSource().m_230896_();
    if (p == null) {
      return 0;
    }
    RealmState rs = RealmState.get(p.m_20194_());
    long now = System.currentTimeMillis();
    boolean any = false;
    for (Feast f : FEASTS.values()) {
      Realm r = rs.realms.get(f.realmId);
      if (r == null) {
        continue;
      }
      any = true;
      // Integer division floors, then the result is clamped to at least 1: 90 seconds left shows 1
      // minute, and so does a feast past endsMs that the tick handler has not removed yet.
      long minsLeft = Math.max(1, (f.endsMs - now) / 60000L);
      p.m_213846_(Component.m_237113_(
          "§6\uD83C\uDF56 §e" + r.displayName + "§6 feasts at §e" + r.capital.name
              + "§6 — §f" + minsLeft + "§6 min left. §7Guest-right holds there."));
    }
    if (!any) {
      p.m_213846_(Component.m_237113_("§7No feast is being held."));
    }
    // The cooldown line appears only for the caller's own realm, and only when that realm is not
    // already feasting.
    Realm mine = rs.realmOf(p.m_20148_());
    if (mine != null && !FEASTS.containsKey(mine.id)) {
      // Hours are floored but shown as at least 1, so 1.5 hours (5400000 ms) and 30 minutes both
      // read "1h".
      long wait = (mine.lastFeastMs + DrarozaConfig.FEAST_COOLDOWN_MS) - now;
      p.m_213846_(Component.m_237113_(wait > 0
          ? "§7Your realm may feast again in §f" + Math.max(1, wait / 3600000L) + "h§7."
          : "§7Your realm may declare a feast: §f/realm feast declare §7(in your capital, §f"
              + Coins.format(DrarozaConfig.FEAST_COIN) + "§7)."));
    }
    return 1;
  }

  private static int declare(CommandContext<CommandSourceStack> ctx) {
    ServerPlayer p = ctx.getSource().m_230896_();
    if (p == null) {
      return 0;
    }
    RealmState rs = RealmState.get(p.m_20194_());
    Realm r = rs.realmOf(p.m_20148_());
    if (r == null) {
      return fail(p, "You serve no realm.");
    }
    if (!Realms.isMonarch(r, p.m_20148_()) && !Realms.canGranted(r, p.m_20148_(), Realms.P_PROCLAIM)) {
      return fail(p, "Only the crown, or one it lets proclaim, may declare a feast.");
    }
    if (FEASTS.containsKey(r.id)) {
      return fail(p, "Your realm is already feasting.");
    }
    Capital cap = r.capital;
    if (!Fiefs.holdsFief(cap)) {
      return fail(p, "A feast needs a standing capital to hold it in.");
    }
    if (atWar(rs, r.id)) {
      return fail(p, "Not while your realm is at war.");
    }
    long now = System.currentTimeMillis();
    long wait = (r.lastFeastMs + DrarozaConfig.FEAST_COOLDOWN_MS) - now;
    if (wait > 0) {
      return fail(p, "Your realm feasted too recently. §7Again in §f"
          + Math.max(1, wait / 3600000L) + "h§7.");
    }
    if (!inHall(r, p)) {
      return fail(p, "Declare it in your capital, §e" + cap.name + "§c — that is where the"
          + " guests will come.");
    }
    // Taking coin is the last check, so a refusal for any earlier reason costs nothing, and once
    // it succeeds the declaration cannot fail.
    if (!Coins.take(p, DrarozaConfig.FEAST_COIN)) {
      return fail(p, "A feast costs §e" + Coins.format(DrarozaConfig.FEAST_COIN)
          + "§c in coin.");
    }

    // The cooldown counts from the declaration, so a feast later broken up by war still uses it
    // up; rs is marked changed because lastFeastMs lives on the realm.
    r.lastFeastMs = now;
    rs.m_77762_();
    FEASTS.put(r.id, new Feast(r.id, now + DrarozaConfig.FEAST_MS));
    long mins = DrarozaConfig.FEAST_MS / 60000L;
    // trim drops the leading space when the title is empty.
    String who = (Titles.of(rs, r, p.m_20148_()) + " " + p.m_36316_().getName()).trim();
    p.m_20194_().m_6846_().m_240416_(
        Component.m_237113_("§6\uD83C\uDF56 §f" + who + "§6 of §e" + r.displayName
            + "§6 declares a feast at §e" + cap.name + "§6! For §f" + mins
            + "§6 minutes all who come are under guest-right — no blade may be raised"
            + " in " + cap.name + "."),
        false);
    News.history("\uD83C\uDF56  A Feast",
        "**" + r.displayName + "** declares a feast at **" + cap.name + "**. For "
            + mins + " minutes, all who come are under guest-right.", 0x3498DB);
    Cues.toRealms(Cues.Cue.FOUNDED, r);
    return 1;
  }

  private static int fail(ServerPlayer p, String msg) {
    p.m_213846_(Component.m_237113_("§c" + msg));
    return 0;
  }

  private static boolean atWar(RealmState rs, String realmId) {
    for (War w : rs.wars.values()) {
      // Any war whose state is anything other than "ended" counts, as long as the realm is a
      // principal in it.
      if (!"ended".equals(w.state) && Wars.isPrincipal(w, realmId)) {
        return true;
      }
    }
    return false;
  }

  private static boolean inHall(Realm r, ServerPlayer p) {
    Capital cap = r.capital;
    // Block coordinates are shifted right by 4 to get chunk coordinates, which floors for
    // negatives: x = 37 gives chunk 2, and x = -1 gives chunk -1.
    String dim = p.m_9236_().m_46472_().m_135782_().toString();
    return Fiefs.covers(cap.dimension, cap.chunkX, cap.chunkZ, cap.tier,
        dim, p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4);
  }

  /** The feast whose hall {@code p} stands in, or null. */
  private static Feast feastAt(RealmState rs, ServerPlayer p) {
    // Returns the first match in HashMap order, which is unspecified; callers only test the result
    // for null.
    for (Feast f : FEASTS.values()) {
      Realm r = rs.realms.get(f.realmId);
      if (r != null && inHall(r, p)) {
        return f;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------
  // Guest-right
  // ---------------------------------------------------------------------

  /**
   * While a feast stands, an attack on a player is cancelled when either the
   * victim or the attacking player stands in a feast hall.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onAttack(LivingAttackEvent event) {
    // The empty-map test keeps the common case cheap, and non-player victims are never protected.
    if (FEASTS.isEmpty() || !(event.getEntity() instanceof ServerPlayer victim)) {
      return;
    }
    UUID by = Actors.principal(event.getSource().m_7639_());
    // Attacks with no principal, or where the principal is the victim, are left alone.
    if (by == null || by.equals(victim.m_20148_())) {
      return;
    }
    RealmState rs = RealmState.get(victim.m_20194_());
    // Null when the principal is not an online player; then only the victim's position can invoke
    // guest-right.
    ServerPlayer attacker = victim.m_20194_().m_6846_().m_11259_(by);
    // guest-right holds if EITHER party stands in a feast hall
    if (feastAt(rs, victim) == null && (attacker == null || feastAt(rs, attacker) == null)) {
      return;
    }
    event.setCanceled(true);
    if (attacker != null) {
      attacker.m_5661_(Component.m_237113_(
          "§6\uD83C\uDF56 Guest-right holds at the feast."), true);
    }
  }

  // ---------------------------------------------------------------------
  // Attendance + end
  // ---------------------------------------------------------------------

  @SubscribeEvent
  public static void onTick(TickEvent.ServerTickEvent event) {
    // Runs only in the END phase, and skips counting entirely while no feast exists.
    if (event.phase != TickEvent.Phase.END || FEASTS.isEmpty()) {
      return;
    }
    tick++;
    // Proceeds every 20th tick, so each pass is treated as one second; at the usual 20 ticks a
    // second that holds, but server lag makes attendance undercount.
    if (tick % 20 != 0) {
      return;
    }
    MinecraftServer server = event.getServer();
    RealmState rs = RealmState.get(server);
    long now = System.currentTimeMillis();

    // An explicit iterator lets feasts be removed mid-loop without a
    // ConcurrentModificationException.
    Iterator<Feast> it = FEASTS.values().iterator();
    while (it.hasNext()) {
      Feast f = it.next();
      Realm r = rs.realms.get(f.realmId);
      // A feast whose realm no longer exists is dropped silently, without finish, a broadcast or
      // rewards.
      if (r == null) {
        it.remove();
        continue;
      }
      // a host realm that goes to war loses its feast
      if (atWar(rs, r.id)) {
        // Removal here skips finish, so no one is fed and nothing is chronicled.
        it.remove();
        server.m_6846_().m_240416_(
            Component.m_237113_("§c\u2694 The feast at " + r.capital.name
                + " is broken up — §e" + r.displayName + "§c is at war."), false);
        continue;
      }
      for (ServerPlayer p : server.m_6846_().m_11314_()) {
        if (inHall(r, p)) {
          // merge starts a newcomer at 1 and adds 1 on each later pass.
          f.seconds.merge(p.m_20148_(), 1, Integer::sum);
        }
      }
      // Attendance is sampled once more in this final pass before finish reads it.
      if (now >= f.endsMs) {
        it.remove();
        finish(server, rs, r, f);
      }
    }
  }

  private static void finish(MinecraftServer server, RealmState rs, Realm r, Feast f) {
    int guests = 0;
    Set<String> guestRealms = new HashSet<>();
    for (Map.Entry<UUID, Integer> e : f.seconds.entrySet()) {
      // Anyone below the threshold, member or guest, gets nothing and is not counted.
      if (e.getValue() < DrarozaConfig.FEAST_ATTEND_SECONDS) {
        continue;
      }
      UUID p = e.getKey();
      // Only non-members count as guests; qualifying members are still fed below.
      if (!r.isMember(p)) {
        guests++;
        String theirs = rs.playerRealm.get(p);
        // A guest with no realm adds to guests but not to guestRealms.
        if (theirs != null) {
          guestRealms.add(theirs);
        }
      }
      ServerPlayer sp = server.m_6846_().m_11259_(p);
      if (sp != null) {
        // The effect lasts 1800 ticks at amplifier 0, and only qualifying players who are online
        // receive it and the message.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1800, 0));
        sp.m_213846_(Component.m_237113_(
            "§6\uD83C\uDF56 You leave the feast at §e" + r.capital.name + "§6 well fed and in good heart."));
      }
    }
    // For example, 3 guests from 1 realm gives "R held a feast at C, and 3 guests from 1 realm
    // broke bread there.", while 0 guests gives "R held a feast at C.".
    String summary = r.displayName + " held a feast at " + r.capital.name
        + (guests == 0 ? "." : ", and " + guests + " guest" + (guests == 1 ? "" : "s")
            + (guestRealms.isEmpty() ? ""
                : " from " + guestRealms.size() + " realm" + (guestRealms.size() == 1 ? "" : "s"))
            + " broke bread there.");
    Chronicle.write(rs, Chronicle.OATH, r.id, summary);
    server.m_6846_().m_240416_(
        Component.m_237113_("§6\uD83C\uDF56 The feast at §e" + r.capital.name + "§6 is over."
            + (guests > 0 ? " §7" + guests + " guest" + (guests == 1 ? "" : "s") + " attended." : "")),
        false);
    // The epithet is credited only when at least one non-member qualified.
    if (guests > 0) {
      Epithets.credit(rs, r, Epithets.Deed.FEAST);
    }
  }
}
