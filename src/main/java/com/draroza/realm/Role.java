package com.draroza.realm;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** A named role and its powers. */
public final class Role {
    public String name;
    /**
     * Insertion order is kept, so save writes powers in the order they were granted and load
     * restores that order.
     */
    public final Set<String> perms = new LinkedHashSet<>();
    /** When set, every member automatically holds this role — "everyone" is a role like any other. */
    public boolean everyone;

    public Role() {}

    public Role(String name) {
        this.name = name;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", name);
        t.m_128379_("everyone", everyone);
        ListTag l = new ListTag();
        for (String p : perms)
            l.add(StringTag.m_129297_(p));
        t.m_128365_("perms", l);
        return t;
    }

    public static Role load(CompoundTag t) {
        Role r = new Role(t.m_128461_("name"));
        r.everyone = t.m_128471_("everyone");
        ListTag l = t.m_128437_("perms", 8); // 8: string tags
        for (int i = 0; i < l.size(); i++)
            r.perms.add(l.m_128778_(i));
        return r;
    }
}
