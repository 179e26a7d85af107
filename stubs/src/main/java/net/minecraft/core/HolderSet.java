// Stand-in for Minecraft 1.20.1: net.minecraft.core.HolderSet (only what Draroza calls).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.tags.TagKey;

/** A set of holders; Named is a tag's members. */
public interface HolderSet<T> {
    /** size */
    int m_203632_();

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        void add(Holder<T> h) {
            contents.add(h);
        }

        @Override
        public int m_203632_() {
            return contents.size();
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}
