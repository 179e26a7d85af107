// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ListTag (only what Draroza calls).
package net.minecraft.nbt;

public class ListTag extends CollectionTag<Tag> {
    private final java.util.List<Tag> list = new java.util.ArrayList<>();

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }
}
