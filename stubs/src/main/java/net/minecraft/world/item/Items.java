// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Items (only what Draroza calls).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names and the armour a player can wear; each registers itself as "minecraft:<name>" in the item registry. */
public class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** COBBLESTONE */
    public static final Item f_42594_ = register("cobblestone", new BlockItem(Blocks.f_50652_, new Item.Properties()));
    /** BOW */
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    /** ARROW */
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    /** WRITTEN_BOOK */
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));
    /** CROSSBOW */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    /** SHIELD */
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    /** CHEST */
    public static final Item f_42009_ = register("chest", new BlockItem(Blocks.f_50087_, new Item.Properties()));

    static {
        // The armour sets (feet, legs, chest, head) with the game's armour and toughness, and the turtle shell.
        armour("leather", 0, 1, 2, 3, 1);
        armour("chainmail", 0, 1, 4, 5, 2);
        armour("iron", 0, 2, 5, 6, 2);
        armour("golden", 0, 1, 3, 5, 2);
        armour("diamond", 2, 3, 6, 8, 3);
        armour("netherite", 3, 3, 6, 8, 3);
        register("turtle_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, 0, new Item.Properties()));
        // The game's other items the mod names (ingots, string, the iron pickaxe and shovel, ...), each as what it is.
        net.minecraftforge.host.ModItems.register("minecraft");
    }

    private static void armour(String material, float toughness, int... feetToHead) {
        String[] kinds = {"boots", "leggings", "chestplate", "helmet"};
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < 4; i++) {
            register(material + "_" + kinds[i], new ArmorItem(slots[i], feetToHead[i], toughness, new Item.Properties()));
        }
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, "minecraft:" + name, item);
    }
}
