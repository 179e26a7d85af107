// Stand-in for Forge 1.20.1: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (only what Draroza calls).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the mod being constructed; the host sets it around each mod's constructor. */
public class FMLJavaModLoadingContext {

    private static FMLJavaModLoadingContext current;

    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** The host sets the context of the mod it constructs next (null when done). */
    public static void set(FMLJavaModLoadingContext context) {
        current = context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
