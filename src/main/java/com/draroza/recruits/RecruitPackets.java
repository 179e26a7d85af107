package com.draroza.recruits;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import com.draroza.Draroza;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Checks Recruits' network messages against the player who sent them.
 * Each guarded message, by class name, has rules naming the fields that
 * must point at the sender, his men or his companies. Operators pass.
 */
public final class RecruitPackets {
    private RecruitPackets() {}

    /** The one debug page id a non-operator may send for his own man. */
    private static final int RENAME = 99;

    private enum Kind {
        LORD, SOLDIER, COMPANY, GIFT, CREATIVE, DEBUG, GROUP_NBT,
        OPS, COMPANIES, HIRE
    }

    /** One check of a message: its kind and the fields it reads. */
    private record Rule(Kind kind, String... fields) {}

    private static final Map<String, Rule[]> RULES = new HashMap<>();
    private static void rule(String message, Rule... rules) {
        RULES.put(message, rules);
    }
    private static Rule lord(String f) { return new Rule(Kind.LORD, f); }
    private static Rule soldier(String f) { return new Rule(Kind.SOLDIER, f); }
    private static Rule company(String... f) { return new Rule(Kind.COMPANY, f); }

    static {
        // === Messages whose field must be the sender's own UUID ==========
        for (String[] row : new String[][] {
                {"MessageAggro", "player"},
                {"MessageAttack", "playerUuid"},
                {"MessageBackToMountEntity", "uuid"},
                {"MessageClearTarget", "uuid"},
                {"MessageClearUpkeep", "uuid"},
                {"MessageDismount", "uuid"},
                {"MessageFaceCommand", "player_uuid"},
                {"MessageFormationFollowMovement", "player_uuid"},
                {"MessageMountEntity", "uuid"},
                {"MessageMovement", "player_uuid"},
                {"MessageProtectEntity", "uuid"},
                {"MessageRangedFire", "player"},
                {"MessageRest", "player"},
                {"MessageShields", "player"},
                {"MessageStrategicFire", "player"},
                {"MessageUpkeepPos", "player"}}) {
            rule(row[0], lord(row[1]));
        }
        rule("MessageUpkeepEntity", lord("player_uuid"));

        // === Messages naming one recruit, who must be the sender's =======
        for (String[] row : new String[][] {
                {"MessageAggroGui", "uuid"},
                {"MessageClearUpkeepGui", "uuid"},
                {"MessageDismountGui", "uuid"},
                {"MessageFollowGui", "uuid"},
                {"MessageListen", "uuid"},
                {"MessageDisband", "recruit"},
                {"MessagePromoteRecruit", "recruit"},
                {"MessageSetTargetPrio", "recruit"},
                {"MessageScoutTask", "recruit"},
                {"MessageMountEntityGui", "recruit"},
                {"MessageClearTargetGui", "recruit"},
                {"MessageSendMessenger", "recruit"},
                {"MessageSendTreaty", "recruit"},
                // === Patrol leaders ========================================
                {"MessagePatrolLeaderAddWayPoint", "worker"},
                {"MessagePatrolLeaderRemoveWayPoint", "worker"},
                {"MessagePatrolLeaderSetCycle", "recruit"},
                {"MessagePatrolLeaderSetEnemyAction", "recruit"},
                {"MessagePatrolLeaderSetInfoMode", "recruit"},
                {"MessagePatrolLeaderSetPatrolState", "recruit"},
                {"MessagePatrolLeaderSetPatrollingSpeed", "recruit"},
                {"MessagePatrolLeaderSetRoute", "recruit"},
                {"MessagePatrolLeaderSetWaitTime", "recruit"},
                // === Companions ============================================
                {"MessageRemoveAssignedGroupFromCompanion", "companion"}}) {
            rule(row[0], soldier(row[1]));
        }

        // === Companies ====================================================
        rule("MessageGroup", soldier("recruitUUID"), company("groupUUID"));
        rule("MessageSetLeaderGroup", soldier("leaderUUID"), company("groupUUID"));
        rule("MessageAssignGroupToCompanion", soldier("companionUUID"));
        rule("MessageApplyNoGroup", company("groupID"));
        rule("MessageDisbandGroup", company("groupUUID"));
        /** Both companies must be the sender's. */
        rule("MessageMergeGroup", company("groupUUID", "mergeUUID"));
        rule("MessageSplitGroup", company("groupUUID"));

        // === Gifting a man or a company to another lord ===================
        // Only through Draroza's Give to... button, never by these messages.
        rule("MessageAssignRecruitToPlayer", new Rule(Kind.GIFT));
        rule("MessageAssignGroupToPlayer", new Rule(Kind.GIFT));

        // A soldier egg: only a creative lord spawns men from nothing.
        rule("MessageWriteSpawnEgg", new Rule(Kind.CREATIVE));

        /** The recruit's debug page: his own man, and only page RENAME. */
        rule("MessageDebugGui", new Rule(Kind.DEBUG, "id", "uuid"));

        /** A whole company sent as NBT. */
        rule("MessageUpdateGroup", new Rule(Kind.GROUP_NBT, "groupNBT"));

        /** Treaties and enmities are Draroza's, never Recruits'. */
        rule("MessageChangeDiplomacyStatus", new Rule(Kind.OPS));

        /** The sender, and every company in the list, must be his. */
        rule("MessageSaveFormationFollowMovement",
                lord("player_uuid"), new Rule(Kind.COMPANIES, "groups"));

        /** No hiring a man who already serves another lord. */
        rule("MessageHire", lord("player"),
                new Rule(Kind.HIRE, "recruit"), company("groupUUID"));

        rule("MessageAssignNearbyRecruitsInGroup", company("groupUUID"));
    }

    /** Null when we let it through. */
    public static String refusal(Object message, ServerPlayer sender) {
        if (sender == null || message == null) return null;
        Rule[] rules = RULES.get(message.getClass().getSimpleName());
        if (rules == null) return null;
        if (sender.m_20310_(2)) return null; // an operator's hand

        for (Rule r : rules) {
            String why = switch (r.kind()) {
                case LORD -> {
                    UUID named = uuid(message, r.fields()[0]);
                    yield named != null && !sender.m_20148_().equals(named)
                            ? "That order names another lord." : null;
                }
                case SOLDIER -> soldier(sender, uuid(message, r.fields()[0]));
                case COMPANY -> {
                    String w = null;
                    for (String f : r.fields()) {
                        if (w == null) w = company(sender, uuid(message, f));
                    }
                    yield w;
                }
                case GIFT -> "Men are given with Give to... on their sheet: they march to their new lord.";
                case CREATIVE -> sender.m_7500_() ? null : "Soldier eggs are for creative mode.";
                case DEBUG -> {
                    String w = soldier(sender, uuid(message, r.fields()[1]));
                    Integer id = integer(message, r.fields()[0]);
                    // Only page RENAME is open to non-operators.
                    yield w != null ? w
                            : (id != null && id == RENAME) ? null
                            : "The soldier's debug page is for operators.";
                }
                case GROUP_NBT -> groupNbt(sender, tag(message, r.fields()[0]));
                case OPS -> "Treaties and enmities are made in the Chancery.";
                case COMPANIES -> {
                    String w = null;
                    CompoundTag t = tag(message, r.fields()[0]);
                    if (t != null) {
                        for (UUID g : RecruitsGroup.uuidListFromNbt(t)) {
                            if (w == null) w = company(sender, g);
                        }
                    }
                    yield w;
                }
                case HIRE -> {
                    Entity e = entity(sender, uuid(message, r.fields()[0]));
                    yield e instanceof AbstractRecruitEntity man
                            && man.getIsOwned() && man.getOwnerUUID() != null
                            && !sender.m_20148_().equals(man.getOwnerUUID())
                            ? "He already serves another lord." : null;
                }
            };
            if (why != null) return why;
        }
        // The entity an upkeep message targets is judged by UpkeepStores.
        if ("MessageUpkeepEntity".equals(message.getClass().getSimpleName())) {
            return UpkeepStores.entityRefusal(sender,
                    entity(sender, uuid(message, "target")));
        }
        return null;
    }

    /** Logs every refusal; tells the sender at most once a minute. */
    public static void refuse(Object message, ServerPlayer sender, String why) {
        Draroza.LOGGER.warn("[Draroza] refused {} from {}: {}",
                message.getClass().getSimpleName(), sender.m_36316_().getName(), why);
        long now = System.currentTimeMillis();
        Long last = TOLD.get(sender.m_20148_());
        if (last != null && now - last < 60_000L) return;
        TOLD.put(sender.m_20148_(), now);
        UpkeepStores.tell(sender, why);
    }

    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    private static String soldier(ServerPlayer sender, UUID id) {
        if (id == null) return null;
        Entity e = entity(sender, id);
        // Not loaded in the sender's level: nothing to check.
        if (e == null) return null;
        if (e instanceof AbstractRecruitEntity r
                && !sender.m_20148_().equals(r.getOwnerUUID())) {
            return "He is not one of your men.";
        }
        return null;
    }

    private static String company(ServerPlayer sender, UUID id) {
        if (id == null || RecruitEvents.recruitsGroupsManager == null) return null;
        RecruitsGroup g = RecruitEvents.recruitsGroupsManager.getGroup(id);
        if (g == null) return null; // no such company
        return sender.m_20148_().equals(g.getPlayerUUID()) ? null : "That company is not yours.";
    }

    /**
     * A company sent whole: it must name the sender as its lord, must not
     * be CompanySort.BY_TYPE, and must be his if it already exists. A new
     * company must come without men.
     */
    private static String groupNbt(ServerPlayer sender, CompoundTag tag) {
        if (tag == null) return null;
        RecruitsGroup sent;
        try {
            sent = RecruitsGroup.fromNBT(tag);
        } catch (RuntimeException e) {
            // A malformed body is refused rather than thrown.
            return "That company could not be read.";
        }
        if (sent == null) return null;
        if (!sender.m_20148_().equals(sent.getPlayerUUID())) return "That company is not yours.";
        UUID id = sent.getUUID();
        if (id == null) return null;
        if (CompanySort.BY_TYPE.equals(id)) return "That company is not yours.";
        if (RecruitEvents.recruitsGroupsManager.getGroup(id) == null) {
            return sent.members != null && !sent.members.isEmpty()
                    ? "A new company starts with no men." : null;
        }
        return company(sender, id);
    }

    private static Entity entity(ServerPlayer sender, UUID id) {
        return id == null ? null : ((ServerLevel) sender.m_9236_()).m_8791_(id);
    }

    private static UUID uuid(Object m, String field) {
        return read(m, field, UUID.class);
    }

    private static Integer integer(Object m, String field) {
        return read(m, field, Integer.class);
    }

    private static CompoundTag tag(Object m, String field) {
        return read(m, field, CompoundTag.class);
    }

    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    /**
     * @return the field's value, or null when the field is missing,
     *     unreadable or of another type.
     */
    private static <T> T read(Object m, String field, Class<T> type) {
        Class<?> c = m.getClass();
        Field f = FIELDS.computeIfAbsent(c.getName() + "#" + field, k -> {
            try {
                Field x = c.getDeclaredField(field);
                x.setAccessible(true);
                return x;
            } catch (NoSuchFieldException gone) {
                Draroza.LOGGER.error("[Draroza] Recruits changed {}: no field {} -- its guard cannot read it",
                        c.getSimpleName(), field);
                return null;
            }
        });
        if (f == null) return null;
        try {
            return type.cast(f.get(m));
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
