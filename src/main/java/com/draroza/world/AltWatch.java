package com.draroza.world;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rule 7: one household, one realm. When a second account joins from an
 * address recently used by another, staff are told, and an account that is
 * not staff-approved and shares a connection with a member of a different
 * realm is refused founding or joining a realm.
 *
 * The address is never written to disk. The world keeps a slow salted hash: enough
 * to say "these two accounts shared a connection", and costly to walk back to
 * an address even with the salt beside it.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class AltWatch extends SavedData {
  /**
   * Key of this data in the world save; renaming it starts an empty watch and loses all stored
   * approvals.
   */
  private static final String NAME = "draroza_altwatch";
  /** How long a shared address keeps counting: 60 days. */
  private static final long FORGET_MS = 60L * 24 * 3600 * 1000;
  /** PBKDF2 rounds per address hash: what each guess costs someone holding the save. */
  private static final int ROUNDS = 100_000;

  /** Permission node `draroza.staff.alts`: who is told about shared
   *  connections. By default, whoever Staff.canModerate allows. */
  public static final net.minecraftforge.server.permission.nodes.PermissionNode<Boolean> STAFF =
      new net.minecraftforge.server.permission.nodes.PermissionNode<>(
          "draroza", "staff.alts",
          net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
          (player, uuid, ctx) -> player != null && com.draroza.core.Staff.canModerate(player));
  private String salt = "";
  /** hash -> (account -> when we last saw them there) */
  private final Map<String, Map<UUID, Long>> seen = new HashMap<>();
  /** account -> name */
  private final Map<UUID, String> names = new HashMap<>();
  /** Staff-approved accounts: exempt from the one-realm-per-connection
   *  refusal. Lives in the world save. */
  private final Set<UUID> allowed = new HashSet<>();

  static AltWatch get(MinecraftServer server) {
    return server.m_129783_().m_8895_()
        .m_164861_(AltWatch::load, AltWatch::new, NAME);
  }

  private AltWatch() {
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    salt = HexFormat.of().formatHex(b);
    m_77762_();
  }

  private static AltWatch load(CompoundTag t) {
    AltWatch w = new AltWatch();
    // Keep the saved salt over the fresh one from the constructor, or every stored hash would stop
    // matching the same address at the next login.
    if (!t.m_128461_("salt").isEmpty()) w.salt = t.m_128461_("salt");
    for (Tag e : t.m_128437_("seen", 10)) {
      CompoundTag c = (CompoundTag) e;
      Map<UUID, Long> accounts = new LinkedHashMap<>();
      for (Tag a : c.m_128437_("a", 10)) {
        CompoundTag at = (CompoundTag) a;
        accounts.put(at.m_128342_("u"), at.m_128454_("t"));
        if (!at.m_128461_("n").isEmpty()) w.names.put(at.m_128342_("u"), at.m_128461_("n"));
      }
      w.seen.put(c.m_128461_("h"), accounts);
    }
    for (Tag e : t.m_128437_("allowed", 10)) w.allowed.add(((CompoundTag) e).m_128342_("u"));
    return w;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag t) {
    t.m_128359_("salt", salt);
    ListTag l = new ListTag();
    for (var e : seen.entrySet()) {
      CompoundTag c = new CompoundTag();
      c.m_128359_("h", e.getKey());
      ListTag a = new ListTag();
      for (var acc : e.getValue().entrySet()) {
        CompoundTag at = new CompoundTag();
        at.m_128362_("u", acc.getKey());
        at.m_128356_("t", acc.getValue());
        // An account seen under several hashes has its name written once per hash; load keeps
        // whichever comes last, and an empty name is skipped there.
        at.m_128359_("n", names.getOrDefault(acc.getKey(), ""));
        a.add(at);
      }
      c.m_128365_("a", a);
      l.add(c);
    }
    t.m_128365_("seen", l);
    net.minecraft.nbt.ListTag al = new net.minecraft.nbt.ListTag();
    for (UUID u : allowed) {
      CompoundTag c = new CompoundTag();
      c.m_128362_("u", u);
      al.add(c);
    }
    t.m_128365_("allowed", al);
    return t;
  }

  private String hash(String address) {
    try {
      return HexFormat.of().formatHex(javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new javax.crypto.spec.PBEKeySpec(address.toCharArray(),
              salt.getBytes(StandardCharsets.UTF_8), ROUNDS, 256)).getEncoded());
    } catch (Exception e) {
      // An empty hash means "do not record"; onLogin returns on it, so a hashing failure silently
      // turns the watch off.
      return "";
    }
  }

  /** The single SHA-256 that older saves hold; read only to carry their sightings over. */
  private String oldHash(String address) {
    try {
      MessageDigest d = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(
          d.digest((salt + "|" + address).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return "";  // nothing to carry over
    }
  }

  // --- watching ------------------------------------------------------------

  @SubscribeEvent
  public static void onGather(net.minecraftforge.server.permission.events.PermissionGatherEvent.Nodes event) {
    event.addNodes(STAFF);
  }

  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
    String address = p.m_9239_();
    // Empty and "local" addresses are never hashed, so they can never group accounts together.
    if (address == null || address.isEmpty() || address.equals("local")) return;
    AltWatch w = get(p.m_20194_());
    String h = w.hash(address);
    if (h.isEmpty()) return;

    long now = System.currentTimeMillis();
    // Prune before adding, so accounts older than 60 days do not push this address to two accounts
    // and raise a false alert.
    w.forget(now);
    Map<UUID, Long> accounts = w.seen.computeIfAbsent(h, k -> new LinkedHashMap<>());
    Map<UUID, Long> before = w.seen.remove(w.oldHash(address));
    if (before != null) accounts.putAll(before);
    accounts.put(p.m_20148_(), now);
    w.names.put(p.m_20148_(), p.m_36316_().getName());
    w.m_77762_();

    // A repeat login by the same account only refreshes its stamp, so the size stays at one and no
    // alert goes out.
    if (accounts.size() < 2) return;
    // Someone else logged in from here recently: tell the staff.
    List<String> others = new ArrayList<>();
    for (UUID u : accounts.keySet()) if (!u.equals(p.m_20148_()))
      others.add(w.names.getOrDefault(u, u.toString()));
    // Every pair is checked, including this player: three accounts give three pairs.
    String note = concern(p.m_20194_(), new ArrayList<>(accounts.keySet()));
    String line = "§6[Staff] §e" + p.m_36316_().getName()
        + "§7 shares a connection with §e" + String.join("§7, §e", others)
        + (note.isEmpty() ? "" : " §c" + note)
        + "§7 -- /staff alts";
    Draroza.LOGGER.warn("[altwatch] {} shares a connection with {}{}",
        p.m_36316_().getName(), others, note.isEmpty() ? "" : " (" + note + ")");
    // The player who just joined is not told, even when they hold the staff node.
    for (ServerPlayer s : p.m_20194_().m_6846_().m_11314_())
      if (s != p && net.minecraftforge.server.permission.PermissionAPI
          .getPermission(s, STAFF, new net.minecraftforge.server.permission.nodes.PermissionDynamicContext<?>[0]))
        s.m_213846_(Component.m_237113_(line));
  }

  // --- refusal -------------------------------------------------------------

  /** If this account, within the last 60 days, shared a connection with a
   *  member of a realm other than realmId, and is neither an operator nor
   *  staff-approved, refuse it and tell the staff. Returns a reason or null
   *  if they may proceed. */
  public static String realmRefusal(ServerPlayer who, String realmId) {
    if (who == null || who.m_20194_() == null) return null;
    if (who.m_20310_(2)) return null;  // staff answer for themselves
    AltWatch w = get(who.m_20194_());
    if (w.allowed.contains(who.m_20148_())) return null;  // staff-cleared alt
    RealmState st = RealmState.get(who.m_20194_());
    long now = System.currentTimeMillis();
    for (var ent : w.seen.entrySet()) {
      if (!ent.getValue().containsKey(who.m_20148_())) continue;
      for (var acc : ent.getValue().entrySet()) {
        if (acc.getKey().equals(who.m_20148_())) continue;
        // Only the other account's stamp is aged here; forget is not run, so stale entries still
        // present are skipped one by one. FORGET_MS is 5,184,000,000 ms; the 60L keeps the product
        // in long, where int would overflow.
        if (now - acc.getValue() > FORGET_MS) continue;
        Realm r = st.realmOf(acc.getKey());
        // Sharing a connection with a member of a DIFFERENT realm, while
        // founding or joining one, is refused; the staff are told first.
        if (r != null && !r.id.equals(realmId)) {
          String line = "§6[Staff] §e" + who.m_36316_().getName()
              + "§7 was kept out of " + (realmId == null ? "founding a realm" : "a realm")
              + ": shares a connection with §e" + w.names.getOrDefault(acc.getKey(), "?")
              + "§7 (" + r.displayName + "). §f/staff alts allow " + who.m_36316_().getName()
              + "§7 if they are not one household.";
          Draroza.LOGGER.info("[altwatch] refused {} (connection shared with {})",
              who.m_36316_().getName(), w.names.get(acc.getKey()));
          for (ServerPlayer s : who.m_20194_().m_6846_().m_11314_())
            if (s != who && net.minecraftforge.server.permission.PermissionAPI
                .getPermission(s, STAFF, new net.minecraftforge.server.permission.nodes.PermissionDynamicContext<?>[0]))
              s.m_213846_(Component.m_237113_(line));
          return "Another account that plays from your connection is in a different realm. One household, one realm: join theirs, or ask staff to approve this account (rule 7). Staff have been told.";
        }
      }
    }
    return null;
  }

  private void forget(long now) {
    for (Map<UUID, Long> a : seen.values()) a.values().removeIf(t -> now - t > FORGET_MS);
    seen.values().removeIf(Map::isEmpty);
  }

  /** Notes on each pair of accounts sharing a connection: same realm,
   *  realms at war (open or mustering), or liege and vassal. Repeated notes
   *  are listed once. */
  private static String concern(MinecraftServer server, List<UUID> accounts) {
    RealmState st = RealmState.get(server);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < accounts.size(); i++)
      for (int j = i + 1; j < accounts.size(); j++) {
        Realm a = st.realmOf(accounts.get(i)), b = st.realmOf(accounts.get(j));
        if (a == null || b == null) continue;
        // Same realm is noted alone; the war and liege checks are only for different realms.
        if (a.id.equals(b.id)) { out.add("same realm"); continue; }
        // An open war, or one not yet ended in which both are principals.
        if (Wars.activeBetween(st, a.id, b.id) != null || musteringBetween(st, a.id, b.id))
          out.add("realms at war");
        else if (a.id.equals(b.liege) || b.id.equals(a.liege)) out.add("liege and vassal");
      }
    // The LinkedHashSet drops repeated notes and keeps first-seen order, e.g. "same realm, realms
    // at war".
    return String.join(", ", new LinkedHashSet<>(out));
  }

  /** Are both realms principals of the same war that has not ended? */
  private static boolean musteringBetween(RealmState st, String a, String b) {
    // Any war not in state "ended" counts, so one still mustering is caught before
    // Wars.activeBetween sees it.
    for (com.draroza.war.War w : st.wars.values())
      if (!"ended".equals(w.state) && Wars.isPrincipal(w, a) && Wars.isPrincipal(w, b))
        return true;
    return false;
  }

  /** Have these two accounts logged in from the same connection, as far as
   *  the kept hashes go? The address is never stored, only a salted hash. */
  public static boolean sharesConnection(MinecraftServer server, UUID a, UUID b) {
    if (a == null || b == null) return false;
    // Stamps are not checked, so entries past 60 days still count until the next forget runs on a
    // login or a list.
    for (var acc : get(server).seen.values())
      if (acc.containsKey(a) && acc.containsKey(b)) return true;
    return false;
  }

  // --- staff commands ------------------------------------------------------

  /** Allow/disallow an account to found or join any realm despite a shared
   *  connection. The approval is kept in the world save. */
  public static int allow(net.minecraft.commands.CommandSourceStack src, String name, boolean on) {
    AltWatch w = get(src.m_81377_());
    UUID who = null;
    // Names are never pruned, so an account can be found here after its connection entries have
    // aged out. The match ignores case.
    for (var e : w.names.entrySet()) if (e.getValue().equalsIgnoreCase(name)) who = e.getKey();
    if (who == null) { src.m_81352_(Component.m_237113_("No account of that name has shared a connection.")); return 0; }
    // Without operator rights, no one may clear themselves or an account
    // that shares their connection.
    if (!src.m_6761_(2) && src.m_81373_() instanceof ServerPlayer me
        && (me.m_20148_().equals(who) || sharesConnection(src.m_81377_(), me.m_20148_(), who))) {
      src.m_81352_(Component.m_237113_("That account shares your connection: ask an operator."));
      return 0;
    }
    // Staff are told even when nothing changed; the return value is 1 only when the set actually
    // changed.
    boolean changed = on ? w.allowed.add(who) : w.allowed.remove(who);
    w.m_77762_();
    String n = w.names.get(who);
    // Report the change to the source and to the staff.
    src.m_288197_(() -> Component.m_237113_(on
        ? "§a" + n + " may found or join any realm." : "§7" + n + " is held to one realm per connection again."), true);
    com.draroza.core.Staff.tellStaff(src.m_81377_(),
        "§d[Staff] §7" + src.m_81368_() + (on ? " let " : " stopped ") + n
            + (on ? " into any realm (shared connection)" : " joining realms past a shared connection"),
        src.m_81373_() instanceof ServerPlayer actor ? actor : null);
    Draroza.LOGGER.info("[altwatch] {} {} {}", src.m_81368_(), on ? "allowed" : "disallowed", n);
    return changed ? 1 : 0;
  }

  public static int list(net.minecraft.commands.CommandSourceStack src) {
    AltWatch w = get(src.m_81377_());
    // Prune first, so only groups from the last 60 days are counted and listed.
    w.forget(System.currentTimeMillis());
    RealmState st = RealmState.get(src.m_81377_());
    int groups = 0;
    for (var acc : w.seen.values()) {
      if (acc.size() < 2) continue;
      groups++;
      List<String> who = new ArrayList<>();
      for (UUID u : acc.keySet()) {
        Realm r = st.realmOf(u);
        who.add("§e" + w.names.getOrDefault(u, u.toString()) + "§7 ("
            + (r == null ? "no realm" : r.displayName) + ")");
      }
      String note = concern(src.m_81377_(), new ArrayList<>(acc.keySet()));
      src.m_288197_(() -> Component.m_237113_("§6• §r" + String.join("§7, ", who)
          + (note.isEmpty() ? "" : "  §c" + note)), false);
    }
    if (groups == 0)
      src.m_288197_(() -> Component.m_237113_("§7No two accounts have shared a connection in the last 60 days."), false);
    else {
      // groups changes inside the loop, and a lambda may only capture an effectively final copy.
      int n = groups;
      src.m_288197_(() -> Component.m_237113_("§7" + n
          + " group(s). Siblings and flatmates share connections honestly -- this is a lead, not a verdict (rule 7)."), false);
    }
    return 1;
  }
}
