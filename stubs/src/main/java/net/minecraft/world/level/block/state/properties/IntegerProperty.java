// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.IntegerProperty (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class, range(min, max));
    }

    /** create */
    public static IntegerProperty m_61631_(String name, int min, int max) {
        // Nothing is checked here, unlike the game, which throws for a negative min or a max not
        // above min.
        return new IntegerProperty(name, min, max);
    }

    private static List<Integer> range(int min, int max) {
        List<Integer> out = new ArrayList<>();
        for (int i = min; i <= max; i++) out.add(i);
        return out;
    }
}
