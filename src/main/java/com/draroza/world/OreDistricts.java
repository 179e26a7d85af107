package com.draroza.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dries007.tfc.world.feature.vein.IVeinConfig;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The "ore" command: reports whether TFC: Ore Gen is loaded, whether each district-masked
 * vein in the registry carries Draroza's rarity, and the district density at the chunk the
 * player stands in, read from the red channel of that ore's district map.
 */
public final class OreDistricts {
    private OreDistricts() {}

    /** ore name (the district map's file name) and its TFC vein feature path, in report order. */
    private static final String[][] ORES = {
            {"native_copper", "surface_native_copper"},
            {"malachite", "surface_malachite"},
            {"tetrahedrite", "surface_tetrahedrite"},
            {"cassiterite", "surface_cassiterite"},
            {"hematite", "surface_hematite"},
            {"magnetite", "surface_magnetite"},
            {"limonite", "surface_limonite"},
            {"native_silver", "surface_native_silver"},
            {"native_gold", "normal_native_gold"},
            {"bismuthinite", "surface_bismuthinite"},
            {"garnierite", "normal_garnierite"},
            {"sphalerite", "surface_sphalerite"}
    };
    private static final double RADIUS_X = 40000.0;
    private static final double RADIUS_Z = 20000.0;

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("ore").executes(OreDistricts::report);
    }

    /** Config folder whose maps take precedence over the ones in the TFC: Ore Gen jar. */
    private static Path overrideDir() {
        return FMLPaths.CONFIGDIR.get().resolve("tfcoregen").resolve("ore_maps");
    }

    private static int report(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();

        // Which TFC: Ore Gen build is loaded, if any.
        String version = ModList.get().getModContainerById("tfcoregen")
                .map(m -> m.getModInfo().getVersion().toString()).orElse(null);
        src.m_288197_(() -> Component.m_237113_(version == null
                ? "§6Ore districts: §cTFC: Ore Gen is NOT loaded -- TFC rolls every vein as before"
                : version.contains("draroza")
                ? "§6Ore districts: §aTFC: Ore Gen " + version + " is loaded"
                : "§6Ore districts: §cTFC: Ore Gen " + version + " is loaded -- not the Draroza build, which Real World 3.2 needs"), false);

        var features = src.m_81377_().m_206579_()
                .m_175515_(Registries.f_256911_);
        // An arithmetic shift floors toward negative infinity, so block x -5 falls in the chunk
        // starting at -16 and cx is -8, while x 20 gives 16 + 8 = 24.
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        // The centre of the chunk the player stands in.
        double cx = (at.m_123341_() >> 4 << 4) + 8, cz = (at.m_123343_() >> 4 << 4) + 8;
        // Set when any ore has no readable map, so the closing hint about where maps are looked
        // for is sent once, after all the lines.
        boolean anyMissing = false;

        StringBuilder line = new StringBuilder();
        for (String[] o : ORES) {
            var f = features.m_7745_(new ResourceLocation("tfc", "vein/" + o[1]));
            // A missing feature or a non-vein config reads as -1, and ourRarity gives -2 on
            // failure, so two failed reads still differ and show as NOT OURS.
            int live = f != null && f.f_65378_() instanceof IVeinConfig v ? v.config().rarity() : -1;
            int ours = ourRarity(o[1]);
            String shape = live == ours ? "§aours" : "§cNOT OURS (" + live + " vs " + ours + ")";

            BufferedImage map = map(o[0]);
            String here;
            if (map == null) {
                here = "§cno map";
                anyMissing = true;
            } else {
                // The map spans 80000 x 40000 blocks centred on the origin, whatever its pixel size.
                double px = map.getWidth() / 2.0 + cx * map.getWidth() / (2 * RADIUS_X);
                // On a 1000 x 500 map, block x 0 lands on column 500, and block x 40000 lands on
                // column 1000, which is past width - 1 and so off map.
                double pz = map.getHeight() / 2.0 + cz * map.getHeight() / (2 * RADIUS_Z);
                // Only samples from 0 up to width - 1 go on, so the floor in sample always gives a
                // real pixel.
                if (px < 0 || pz < 0 || px > map.getWidth() - 1 || pz > map.getHeight() - 1) {
                    here = "§7off map";
                } else {
                    // The 0..1 density from sample is shown as a whole percent, so 0.426 prints as
                    // 43%.
                    here = "§f" + Math.round(sample(map, px, pz) * 100) + "%";
                }
            }
            // The builder is reused across ores. Its text is copied into msg because the message
            // lambda needs a value that does not change.
            line.setLength(0);
            line.append("§7").append(o[0]).append(": vein ").append(shape)
                    .append("§7, here ").append(here);
            String msg = line.toString();
            src.m_288197_(() -> Component.m_237113_(msg), false);
        }
        if (anyMissing) {
            src.m_288197_(() -> Component.m_237113_("§cMaps missing from both " + overrideDir() + " and the TFC: Ore Gen jar -- it skips those ores."), false);
        }
        return 1;
    }

    /** Bilinear sample of the red channel, scaled to 0..1. */
    private static double sample(BufferedImage map, double x, double z) {
        // This needs 0 <= x <= width - 1, and the same for z. At the last column the neighbour is
        // clamped onto itself, and fx is 0 there.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        int x1 = Math.min(x0 + 1, map.getWidth() - 1), z1 = Math.min(z0 + 1, map.getHeight() - 1);
        double fx = x - x0, fz = z - z0;
        double top = red(map, x0, z0) * (1 - fx) + red(map, x1, z0) * fx;
        double bottom = red(map, x0, z1) * (1 - fx) + red(map, x1, z1) * fx;
        return (top * (1 - fz) + bottom * fz) / 255.0;
    }

    private static int red(BufferedImage map, int x, int z) {
        // getRGB returns packed ARGB, with red in bits 16 to 23.
        return (map.getRGB(x, z) >> 16) & 0xFF;
    }

    /**
     * Loaded maps by ore name. A map in the override directory beats the one bundled in the
     * TFC: Ore Gen jar, file by file.
     */
    private static final Map<String, BufferedImage> MAPS = new HashMap<>();

    private static BufferedImage map(String ore) {
        // When the loader returns null, computeIfAbsent stores nothing, so a missing map is looked
        // for again on every run of the command.
        return MAPS.computeIfAbsent(ore, k -> {
            Path p = overrideDir().resolve(k + ".png");
            if (!Files.isRegularFile(p)) {
                var file = ModList.get().getModFileById("tfcoregen");
                if (file == null) return null;
                p = file.getFile().findResource("data", "tfcoregen", "ore_maps", k + ".png");
                // Without an override file, a tfcoregen jar that lacks the map counts as no map
                // rather than an error.
                if (!Files.exists(p)) return null;
            }
            try (InputStream in = Files.newInputStream(p)) {
                // ImageIO.read returns null when no reader can decode the file, and that also
                // shows as no map.
                return ImageIO.read(in);
            } catch (Exception e) {
                Draroza.LOGGER.warn("Ore map {} unreadable: {}", p, e.toString());
                return null;
            }
        });
    }

    /** Our tuning, read from the jar's data -- the thing to diff against the live registry; -2 if unreadable. */
    private static int ourRarity(String vein) {
        try (InputStream in = OreDistricts.class.getResourceAsStream(
                "/data/tfc/worldgen/configured_feature/vein/" + vein + ".json")) {
            if (in == null) return -2;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing "config" or "rarity" key throws, and the catch turns that into -2.
            return o.getAsJsonObject("config").get("rarity").getAsInt();
        } catch (Exception e) {
            return -2;
        }
    }
}
