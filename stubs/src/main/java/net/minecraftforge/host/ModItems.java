// Stand-in for Forge's registration of the game's and the other mods' items, as each loads (the host's part).
package net.minecraftforge.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The items listed in {@code mod_items.txt} beside this class ({@code ID KIND [ARGS]} a line), each made as the
 * kind of item it is and registered under its id when the mod of its namespace registers its items. An id
 * already registered (by a stand-in, or by an earlier start in the same JVM) is left as it is.
 */
public final class ModItems {
    private static final List<String[]> LINES = read();

    private ModItems() {
    }

    /** Registers the listed items of one mod (the ids of that namespace). */
    public static synchronized void register(String namespace) {
        for (String[] w : LINES) {
            ResourceLocation id = new ResourceLocation(w[0]);
            if (id.m_135827_().equals(namespace)) register(id, w);
        }
    }

    /** Registers every listed item not registered yet. */
    public static synchronized void registerAll() {
        for (String[] w : LINES) register(new ResourceLocation(w[0]), w);
    }

    private static void register(ResourceLocation id, String[] w) {
        if (BuiltInRegistries.ITEM.containsKey(id)) return;
        Registry.register(BuiltInRegistries.ITEM, id, make(id, w));
    }

    private static Item make(ResourceLocation id, String[] w) {
        Item.Properties props = new Item.Properties();
        return switch (w[1]) {
            case "item" -> new Item(props);
            case "food" -> new Item(props.m_41489_(new FoodProperties.Builder().m_38760_(Integer.parseInt(w[2])).m_38767_()));
            case "block" -> {
                if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                    Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.m_284310_()));
                }
                yield new BlockItem(BuiltInRegistries.BLOCK.get(id), props);
            }
            case "armor" -> new ArmorItem(EquipmentSlot.valueOf(w[2]), Integer.parseInt(w[3]), Float.parseFloat(w[4]), props);
            case "bow" -> new BowItem(props.m_41503_(Integer.parseInt(w[2])));
            case "shield" -> new ShieldItem(props.m_41503_(Integer.parseInt(w[2])));
            case "sword" -> new SwordItem(props.m_41503_(Integer.parseInt(w[2])), Float.parseFloat(w[3]));
            case "axe" -> new AxeItem(props.m_41503_(Integer.parseInt(w[2])), Float.parseFloat(w[3]));
            case "pickaxe" -> new PickaxeItem(props.m_41503_(Integer.parseInt(w[2])));
            case "shovel" -> new ShovelItem(props.m_41503_(Integer.parseInt(w[2])));
            case "tool" -> new DiggerItem(props.m_41503_(Integer.parseInt(w[2])));
            default -> throw new IllegalStateException("mod_items.txt: unknown kind " + w[1] + " of " + id);
        };
    }

    private static List<String[]> read() {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ModItems.class.getResourceAsStream("mod_items.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String s = line.strip();
                if (!s.isEmpty() && !s.startsWith("#")) lines.add(s.split("\\s+"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
