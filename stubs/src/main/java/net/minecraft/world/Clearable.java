// Stand-in for Minecraft 1.20.1: net.minecraft.world.Clearable (only what Draroza calls).
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();

    /** tryClear: empties the object when it is Clearable (a block entity, say); anything else is left alone. */
    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.m_6211_();
        }
    }
}
