// Stand-in for the Siege Machines mod's entity type registration (the types the start can spawn).
package ru.magistu.siegemachines.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import ru.magistu.siegemachines.entity.machine.Cannon;
import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.MachineType;
import ru.magistu.siegemachines.entity.machine.ShootingMachine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;
import ru.magistu.siegemachines.entity.projectile.Cannonball;
import ru.magistu.siegemachines.entity.projectile.Missile;

/** The siege engines and their missiles, registered as siegemachines:&lt;name&gt;. */
public class ModEntityTypes {
    public static final EntityType<ShootingMachine> BALLISTA =
            register("ballista", (t, l) -> new ShootingMachine(t, l, MachineType.BALLISTA));
    public static final EntityType<Cannon> CULVERIN = register("culverin", Cannon::new);
    public static final EntityType<Machine> BATTERING_RAM =
            register("battering_ram", (t, l) -> new Machine(t, l, MachineType.BATTERING_RAM));
    public static final EntityType<SiegeLadder> SIEGE_LADDER = register("siege_ladder", SiegeLadder::new);
    public static final EntityType<LadderSeat> LADDER_SEAT = register("ladder_seat", LadderSeat::new);
    public static final EntityType<Cannonball> CANNONBALL = register("cannonball", Cannonball::new);
    public static final EntityType<Missile> GIANT_ARROW = register("giant_arrow", Missile::new);

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("siegemachines", name),
                new EntityType<>(factory));
    }
}
