// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsGroup (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A lord's company: its id, name, lord, icon and the UUIDs of its men. */
public class RecruitsGroup {

    /** The company icons, by image index. */
    public static final List<ResourceLocation> IMAGES = new ArrayList<>();

    static {
        for (int i = 0; i < 12; i++) {
            IMAGES.add(new ResourceLocation("recruits", "textures/gui/image/group_" + i + ".png"));
        }
    }

    private UUID uuid;
    private String name;
    private UUID playerUUID;
    private int image;
    private boolean disabled;
    /** The man who leads the company; null for none. */
    public UUID leaderUUID;
    public boolean removed;
    public List<UUID> members = new ArrayList<>();

    public RecruitsGroup(String name, Player player, int image) {
        this(UUID.randomUUID(), name, player.m_20148_(), image);
    }

    private RecruitsGroup(UUID uuid, String name, UUID playerUUID, int image) {
        this.uuid = uuid;
        this.name = name;
        this.playerUUID = playerUUID;
        this.image = image;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public int getImage() {
        return image;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** How many men the company holds. */
    public int getCount() {
        return members.size();
    }

    /** Writes the company as {@link #fromNBT} reads it. */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        tag.m_128359_("Name", name);
        if (playerUUID != null) tag.m_128362_("PlayerUUID", playerUUID);
        tag.m_128405_("Image", image);
        tag.m_128379_("Disabled", disabled);
        tag.m_128379_("Removed", removed);
        if (leaderUUID != null) tag.m_128362_("Leader", leaderUUID);
        tag.m_128365_("Members", uuidListToNbt(members));
        return tag;
    }

    /**
     * Reads a company: {@code UUID}, {@code Name}, {@code PlayerUUID}, {@code Image}, {@code Disabled},
     * {@code Removed}, {@code Leader} and {@code Members} (a UUID list as {@link #uuidListToNbt} writes it).
     */
    public static RecruitsGroup fromNBT(CompoundTag tag) {
        RecruitsGroup g = new RecruitsGroup(tag.m_128342_("UUID"), tag.m_128461_("Name"),
                tag.m_128403_("PlayerUUID") ? tag.m_128342_("PlayerUUID") : null, tag.m_128451_("Image"));
        g.disabled = tag.m_128471_("Disabled");
        g.removed = tag.m_128471_("Removed");
        g.members = uuidListFromNbt(tag.m_128469_("Members"));
        if (tag.m_128403_("Leader")) g.leaderUUID = tag.m_128342_("Leader");
        return g;
    }

    /** A list of UUIDs as a tag: {@code UUIDs}, a list of compounds each holding one {@code UUID}. */
    public static CompoundTag uuidListToNbt(List<UUID> list) {
        ListTag ids = new ListTag();
        for (UUID id : list) {
            CompoundTag one = new CompoundTag();
            one.m_128362_("UUID", id);
            ids.add(one);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("UUIDs", ids);
        return tag;
    }

    public static List<UUID> uuidListFromNbt(CompoundTag tag) {
        List<UUID> out = new ArrayList<>();
        ListTag ids = tag.m_128437_("UUIDs", Tag.TAG_COMPOUND);
        for (int i = 0; i < ids.size(); i++) {
            out.add(ids.m_128728_(i).m_128342_("UUID"));
        }
        return out;
    }
}
