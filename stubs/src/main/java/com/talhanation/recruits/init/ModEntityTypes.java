// Stand-in for the Recruits mod: com.talhanation.recruits.init.ModEntityTypes (only what Draroza calls).
package com.talhanation.recruits.init;

import java.util.function.Supplier;

import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CaptainEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.MessengerEntity;
import com.talhanation.recruits.entities.NomadEntity;
import com.talhanation.recruits.entities.PatrolLeaderEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.entities.ScoutEntity;
import com.talhanation.recruits.entities.SiegeEngineerEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The recruit entity types, registered as recruits:&lt;name&gt; in the entity type registry. */
public class ModEntityTypes {

    public static final Supplier<EntityType<RecruitEntity>> RECRUIT = register("recruit", RecruitEntity::new);
    public static final Supplier<EntityType<RecruitShieldmanEntity>> RECRUIT_SHIELDMAN =
            register("recruit_shieldman", RecruitShieldmanEntity::new);
    public static final Supplier<EntityType<BowmanEntity>> BOWMAN = register("bowman", BowmanEntity::new);
    public static final Supplier<EntityType<CrossBowmanEntity>> CROSSBOWMAN =
            register("crossbowman", CrossBowmanEntity::new);
    public static final Supplier<EntityType<HorsemanEntity>> HORSEMAN = register("horseman", HorsemanEntity::new);
    public static final Supplier<EntityType<NomadEntity>> NOMAD = register("nomad", NomadEntity::new);
    public static final Supplier<EntityType<ScoutEntity>> SCOUT = register("scout", ScoutEntity::new);
    public static final Supplier<EntityType<PatrolLeaderEntity>> PATROL_LEADER =
            register("patrol_leader", PatrolLeaderEntity::new);
    public static final Supplier<EntityType<CaptainEntity>> CAPTAIN = register("captain", CaptainEntity::new);
    public static final Supplier<EntityType<MessengerEntity>> MESSENGER = register("messenger", MessengerEntity::new);
    public static final Supplier<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER =
            register("siege_engineer", SiegeEngineerEntity::new);

    /**
     * Registers each type straight into the entity type registry when the class loads, and returns
     * a supplier that always gives that same type. The Recruits mod registers its types through
     * Forge's DeferredRegister instead, whose RegistryObject suppliers resolve only after
     * registration.
     */
    private static <T extends Entity> Supplier<EntityType<T>> register(String name, EntityType.EntityFactory<T> factory) {
        EntityType<T> type = Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("recruits", name),
                new EntityType<>(factory));
        return () -> type;
    }
}
