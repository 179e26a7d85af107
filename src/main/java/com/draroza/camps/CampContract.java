package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The coin bargain. A camp will lend its men to a realm that is at war, for
 * money, for one war.
 *
 * The price is posted per man by the camp's tier, not bargained. Real recruits
 * change hands — setOwnerUUID — not a roster, because the lord commands real
 * troops. When the contract ends the living men are handed back to the camp;
 * one that fell or cannot be found is counted as lost.
 */
public final class CampContract {
    // ---- Contract econ ----

    /** What it costs to rent a man, at this settlement. The bigger the camp,
     *  the dearer its men. */
    public static int pricePerMan(Camp camp) {
        CampTier tier = CampTier.of(camp);
        // The multiplier grows with the tier: at a base of 20, a FORT asks 60 a man and a
        // STRONGHOLD 80. The switch has no default, so a new tier needs its own case here before
        // this compiles.
        return CampConfig.CONTRACT_PRICE_BASE * switch (tier) {
            case OUTPOST -> 1;
            case CAMP -> 2;
            case FORT -> 3;
            case STRONGHOLD -> 4;
        };
    }

    /**
     * An empty campId marks a contract loadAll will drop, so every stored contract must carry a
     * camp id.
     */
    public String campId = "";
    public String realmId = "";
    /** Who bargained. */
    public UUID captain;
    /**
     * Wall-clock milliseconds. sweep closes the contract once nowMs reaches this value.
     */
    public long endsMs;
    /** Entity UUIDs of the lent men, not runtime entity ids. */
    public final Set<UUID> lent = new LinkedHashSet<>();

    // =======================================================================
    // SIGNING
    // =======================================================================

    /**
     * Rent the camp's men, for coin, for the duration of a war.
     * Returns null on success or the reason you have been turned away.
     *
     * @param server server
     * @param realms realm state
     * @param camps  camp state
     * @param player the signing party
     * @param camp   the camp you are standing at
     */
    public static String sign(MinecraftServer server, RealmState realms, CampState camps,
                              ServerPlayer player, Camp camp) {
        if (camp == null || !camp.built) return "There is no camp here to treat with.";

        Realm mine = realms.realmOf(player.m_20148_());
        if (mine == null) return "You are not in a realm.";

        // Men are hired for a war, not for a walk.
        if (Wars.activeFor(realms, mine.id) == null) {
            return "You are not at war. Men are hired for a war, not for a walk.";
        }

        // Contracts are keyed by camp id, so a camp carries at most one at a time.
        if (camps.contracts.containsKey(camp.id)) {
            return "§e" + camp.name + "§c is already under contract.";
        }

        if (camp.hostile()) {
            return "§e" + camp.name + "§c is past treating with you.";
        }

        // A camp that holds a grudge against your realm will not treat.
        if (CampMemory.grudged(realms, camp, player)) {
            return "§e" + camp.name + "§c knows your banner and will not treat.";
        }

        // Nor will a camp that has marked you.
        if (CampOccupation.isWanted(camp, player.m_20148_(), System.currentTimeMillis())) {
            return "§e" + camp.name + "§c has not forgotten you.";
        }

        if (camp.ghosts.isEmpty()) return "§e" + camp.name + "§c has nobody to lend.";

        // Hands are laid on real recruits, so the camp has to be loaded.
        ServerLevel level = levelOf(server, camp.dimension);
        // A null level means the camp's dimension id matched no level on this server.
        if (level == null || !level.m_46749_(new BlockPos(camp.x, camp.y, camp.z))) {
            return "§e" + camp.name + "§c is too far off to treat with. Go to them.";
        }

        // Collect the men who are alive and present.
        java.util.List<AbstractRecruitEntity> men = new java.util.ArrayList<>();
        for (UUID id : camp.ghosts) {
            Entity e = level.m_8791_(id);
            // Only living recruits found here are counted and charged for. Ghosts that are absent
            // or not recruits are skipped.
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) men.add(r);
        }
        if (men.isEmpty()) return "§e" + camp.name + "§c has nobody standing to lend.";

        // The price is posted per man, not bargained.
        int price = pricePerMan(camp) * men.size();
        // Nothing has changed hands yet, so turning the player away here needs no undoing.
        if (!Coins.take(player, price)) {
            return "The captain of §e" + camp.name + "§c wants §f" + Coins.format(price)
                    + "§c for " + men.size() + " men, and you do not have it.";
        }
        Cues.play(player, Cues.Cue.COIN);

        CampContract deal = new CampContract();
        deal.campId = camp.id;
        deal.realmId = mine.id;
        deal.captain = player.m_20148_();
        // The length is fixed at signing. sweep still closes the contract early if the realm's war
        // ends first.
        deal.endsMs = System.currentTimeMillis() + CampConfig.CONTRACT_MS;

        // Change the hands, and record only the men who actually changed them.
        for (AbstractRecruitEntity r : men) {
            if (!take(r, player)) continue;
            deal.lent.add(r.m_20148_());
        }
        // If nobody marched, the whole price goes back and no contract is stored, so a camp never
        // holds a contract with an empty list.
        if (deal.lent.isEmpty()) {
            Coins.give(player, price);
            return "None of them would march.";
        }

        // Stored only after at least one man was lent. This entry is what refuses a second signing
        // and what CampDefence consults through isLent.
        camps.contracts.put(camp.id, deal);

        // The camp remembers who hired it.
        CampWelcome.hired(camp, player.m_20148_());
        camps.m_77762_(); realms.m_77762_();

        server.m_6846_().m_240416_(Component.m_237113_(
                "§6⚑ §e" + mine.displayName + "§6 has taken §f" + deal.lent.size()
                        + "§6 men of §e" + camp.name + "§6 into its service."), false);
        Draroza.LOGGER.info("[Draroza] {} contracted {} men of camp {} for {}",
                mine.displayName, deal.lent.size(), camp.id, Coins.format(price));
        return null;
    }

    // ---- Hire plumbing ----

    /** Change the hands: owner, no target, listen, follow, and despawnTimer —
     *  the field, not a setter. */
    private static boolean take(AbstractRecruitEntity re, ServerPlayer lord) {
        // Any throwable counts as a refusal. The man is then left out of lent, and the camp keeps
        // commanding him.
        try {
            re.setOwnerUUID(Optional.of(lord.m_20148_()));
            re.setIsOwned(true);
            re.m_6710_(null);
            re.setListen(true);
            re.setFollowState(2);
            re.setAggroState(CampConfig.AGGRO_HOSTILE);
            re.setShouldHoldPos(false);
            re.despawnTimer = -1;
            return true;
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] contract take failed: {}", t.toString());
            return false;
        }
    }

    /** Put a man back where he was lent from. Not ours to march away with. */
    static void give(AbstractRecruitEntity re, Camp camp, BlockPos post) {
        // A failure is only logged. end() still counts the man as returned.
        try {
            re.setOwnerUUID(Optional.empty());
            re.setIsOwned(false);
            re.m_6710_(null);
            // Hand him back to the camp's own stance at its seat.
            CampPopulation.stance(re, camp, post);
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] contract return failed: {}", t.toString());
        }
    }

    // =======================================================================
    // SETTLEMENT
    // =======================================================================

    /**
     * Close contracts that are done.
     *
     * A contract ends when its time is up, or when the hirer's war does.
     */
    public static void sweep(MinecraftServer server, RealmState realms, CampState camps, long nowMs) {
        if (camps.contracts.isEmpty()) return;
        // Ids are gathered first and ended in a second pass, because end() removes from the same
        // map whose values are being walked here.
        List<String> done = new ArrayList<>();
        for (CampContract c : camps.contracts.values()) {
            boolean out = nowMs >= c.endsMs;
            // Checked for each contract, so a realm making peace releases every camp it hired at
            // once.
            boolean peace = Wars.activeFor(realms, c.realmId) == null;
            if (out || peace) done.add(c.campId);
        }
        for (String id : done) end(server, camps, id, camps.contracts.get(id));
        if (!done.isEmpty()) camps.m_77762_();
    }

    private static void end(MinecraftServer server, CampState camps, String campId, CampContract c) {
        // Removed before any lookup, so a contract whose camp or record is gone still does not
        // linger.
        camps.contracts.remove(campId);
        if (c == null) return;
        Camp camp = camps.byId(campId);
        // If the camp no longer exists, nobody is returned and nothing is announced.
        if (camp == null) return;

        ServerLevel level = levelOf(server, camp.dimension);
        int returned = 0, lost = 0;
        BlockPos post = new BlockPos(camp.x, camp.y, camp.z);
        for (UUID id : c.lent) {
            // With no level, every lent man is counted as lost.
            Entity e = level == null ? null : level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) {
                lost++; // dead, or not to be found
                continue;
            }
            give(r, camp, post);
            returned++;
        }

        // Tell the server.
        if (server != null) {
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§7The men of §e" + camp.name + "§7 return from service"
                            + (lost > 0 ? " — §f" + returned + "§7 of §f" + (returned + lost) + "§7 came back." : ".")), false);
        }
        Draroza.LOGGER.info("[Draroza] contract on camp {} ended: {} home, {} lost",
                campId, returned, lost);
    }

    /** True if this recruit is lent out under the camp's contract. */
    public static boolean isLent(CampState camps, String campId, UUID recruit) {
        CampContract c = camps.contracts.get(campId);
        return c != null && c.lent.contains(recruit);
    }

    /** True if the camp's service is sold for the moment. */
    public static boolean under(CampState camps, String campId) {
        return camps.contracts.containsKey(campId);
    }

    private static ServerLevel levelOf(MinecraftServer server, String dim) {
        if (server == null) return null;
        for (ServerLevel l : server.m_129785_()) {
            // Compared with the same id string that CampDefence.owning builds for a player's
            // level.
            if (l.m_46472_().m_135782_().toString().equals(dim)) return l;
        }
        return null;
    }

    // ---- Persistence ----

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("c", campId);
        t.m_128359_("r", realmId);
        // The captain is optional. load leaves it null when the key is absent.
        if (captain != null) t.m_128362_("p", captain);
        t.m_128356_("e", endsMs);
        ListTag ls = new ListTag();
        for (UUID id : lent) {
            CompoundTag x = new CompoundTag();
            x.m_128362_("u", id);
            ls.add(x);
        }
        t.m_128365_("l", ls);
        return t;
    }

    public static CampContract load(CompoundTag t) {
        CampContract c = new CampContract();
        c.campId = t.m_128461_("c");
        c.realmId = t.m_128461_("r");
        if (t.m_128403_("p")) c.captain = t.m_128342_("p");
        c.endsMs = t.m_128454_("e");
        // 10 is the NBT compound type, so only compound entries are read.
        ListTag ls = t.m_128437_("l", 10);
        for (Tag tag : ls) c.lent.add(((CompoundTag) tag).m_128342_("u"));
        return c;
    }

    public static ListTag saveAll(Map<String, CampContract> contracts) {
        ListTag out = new ListTag();
        for (CampContract c : contracts.values()) out.add(c.save());
        return out;
    }

    public static Map<String, CampContract> loadAll(ListTag tag) {
        Map<String, CampContract> out = new LinkedHashMap<>();
        for (Tag t : tag) {
            CampContract c = load((CompoundTag) t);
            // Entries without a camp id are dropped. For a repeated id, the later entry wins.
            if (!c.campId.isEmpty()) out.put(c.campId, c);
        }
        return out;
    }
}
