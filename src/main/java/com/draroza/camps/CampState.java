package com.draroza.camps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/** The registry of every camp we have sited. */
public final class CampState extends SavedData {
    public static final String DATA_NAME = "draroza_camps";

    public final Map<String, Camp> camps = new LinkedHashMap<>();
    /** Every id ever issued, live or lost. Read it before you mint again. */
    public final Set<String> retiredIds = new LinkedHashSet<>();
    public long lastSitedMs;

    /** Open camp contracts. */
    public final Map<String, CampContract> contracts = new LinkedHashMap<>();
    /** Leftover gate positions by dimension, packed as longs. */
    public final Map<String, Set<Long>> leftoverGates = new LinkedHashMap<>();

    public static CampState get(MinecraftServer server) {
        // A single registry held in the overworld's data storage covers all dimensions.
        return server.m_129783_().m_8895_().m_164861_(
                CampState::load, CampState::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Camp c : camps.values()) list.add(c.save());
        tag.m_128365_("camps", list);
        ListTag retired = new ListTag();
        for (String id : retiredIds) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("i", id);
            retired.add(t);
        }
        tag.m_128365_("retired", retired);
        tag.m_128356_("lastSited", lastSitedMs);
        tag.m_128365_("contracts", CampContract.saveAll(contracts));
        ListTag left = new ListTag();
        for (Map.Entry<String, Set<Long>> e : leftoverGates.entrySet()) {
            // Empty sets are not saved, so their dimension keys are gone after a reload.
            if (e.getValue().isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("d", e.getKey());
            t.m_128388_("p", e.getValue().stream().mapToLong(Long::longValue).toArray());
            left.add(t);
        }
        tag.m_128365_("leftoverGates", left);
        return tag;
    }

    public static CampState load(CompoundTag tag) {
        CampState s = new CampState();
        for (Tag e : tag.m_128437_("camps", 10)) {
            Camp c = Camp.load((CompoundTag) e);
            // Re-centre each camp as it loads.
            CampBuilder.recentre(c);
            // Camps without an id are dropped. Their ids are not added to the retired set.
            if (c.id != null && !c.id.isEmpty()) s.camps.put(c.id, c);
        }
        for (Tag e : tag.m_128437_("retired", 10)) {
            s.retiredIds.add(((CompoundTag) e).m_128461_("i"));
        }
        // A camp we still hold can never be handed its own name a second time.
        s.retiredIds.addAll(s.camps.keySet());
        s.lastSitedMs = tag.m_128454_("lastSited");
        s.contracts.putAll(CampContract.loadAll(tag.m_128437_("contracts", 10)));
        for (Tag e : tag.m_128437_("leftoverGates", 10)) {
            CompoundTag t = (CompoundTag) e;
            Set<Long> at = s.leftoverGates.computeIfAbsent(t.m_128461_("d"), k -> new LinkedHashSet<>());
            // Duplicate positions collapse in the set.
            for (long l : t.m_128467_("p")) at.add(l);
        }
        return s;
    }

    public int totalGhosts() {
        int n = 0;
        for (Camp c : camps.values()) n += c.ghosts.size();
        return n;
    }

    /** Recruits the world reserves for camps, built or not — what the cap counts. */
    public int reservedGhosts() {
        int n = 0;
        // A built camp reserves at least its size. For example, size 12 with 5 ghosts counts 12,
        // and with 15 ghosts counts 15. An unbuilt camp counts only its present ghosts.
        for (Camp c : camps.values()) n += c.built ? Math.max(c.size, c.ghosts.size()) : c.ghosts.size();
        return n;
    }

    /**
     * Is there room under the global recruit cap for one more camp with a
     * stronghold's full garrison?
     */
    public boolean roomForAnotherCamp() {
        // Assumes the next camp may be a stronghold at full garrison. Reaching the cap exactly
        // still counts as room.
        return reservedGhosts() + CampTier.STRONGHOLD.garrisonMax <= CampConfig.GLOBAL_CAMP_RECRUITS;
    }

    public Camp byId(String id) {
        // A null or empty id returns null without a lookup.
        return id == null || id.isEmpty() ? null : camps.get(id);
    }

    /** The camp {@code e} belongs to, if we know them. */
    public Camp of(Entity e) {
        return e == null ? null : byId(Camps.campIdOf(e));
    }
}
