// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.horse.Horse (a horse a man can ride; no taming, no saddle).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }
}
