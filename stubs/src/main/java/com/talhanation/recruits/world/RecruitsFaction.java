// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsFaction (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** A Recruits faction (team): its name, its leader and its members (the leader first), by UUID. */
public class RecruitsFaction {

    private final String name;
    private final UUID teamLeaderUUID;
    /** The members, the leader among them. */
    public final List<UUID> members = new ArrayList<>();

    public RecruitsFaction(UUID teamLeaderUUID) {
        this("", teamLeaderUUID);
    }

    public RecruitsFaction(String name, UUID teamLeaderUUID) {
        this.name = name;
        this.teamLeaderUUID = teamLeaderUUID;
        if (teamLeaderUUID != null) members.add(teamLeaderUUID);
    }

    public String getName() {
        return name;
    }

    public UUID getTeamLeaderUUID() {
        return teamLeaderUUID;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128362_("Leader", teamLeaderUUID);
        ListTag list = new ListTag();
        for (UUID m : members) list.add(StringTag.m_129297_(m.toString()));
        tag.m_128365_("Members", list);
        return tag;
    }

    public static RecruitsFaction fromNBT(CompoundTag tag) {
        RecruitsFaction f = new RecruitsFaction(tag.m_128461_("Name"), tag.m_128342_("Leader"));
        f.members.clear();
        ListTag list = tag.m_128437_("Members", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) f.members.add(UUID.fromString(list.m_128778_(i)));
        return f;
    }
}
