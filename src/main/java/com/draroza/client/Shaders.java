package com.draroza.client;

import com.draroza.Draroza;

import java.nio.file.Files;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Shader-pack control through Oculus. Iris is reached by reflection only, so where Oculus is absent
 * this class does nothing and loads nothing.
 */
final class Shaders {

    /** File names of the supported shader packs in the shaderpacks folder. */
    static final String LIGHT = "ComplementaryReimagined_r5.9.3.zip";
    static final String HYSTERIA = "Hysteria-Shaders-Universal-v1.2.2.zip";

    private Shaders() {}

    /** True when Oculus is installed at all. */
    static boolean available() {
        return ModList.get().isLoaded("oculus");
    }

    /** True when the pack file sits in the game's shaderpacks folder. */
    static boolean installed(String pack) {
        return Files.exists(
                FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(pack));
    }

    /**
     * Select the pack and apply it. {@code pack} of null turns shaders off. Reflective across Iris's config API.
     *
     * @return true when the change was applied.
     */
    static boolean use(String pack) {
        try {
            // Iris is looked up by name so this class links without Oculus; when it is missing the
            // lookup throws and the catch below returns false.
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object cfg = iris.getMethod("getIrisConfig").invoke(null);
            var c = cfg.getClass();
            // Turning shaders off leaves the stored pack name as it was.
            if (pack != null) c.getMethod("setShaderPackName", String.class).invoke(cfg, pack);
            c.getMethod("setShadersEnabled", boolean.class).invoke(cfg, pack != null);
            // The change is saved to Iris's config first; reload then applies it.
            c.getMethod("save").invoke(cfg);
            iris.getMethod("reload").invoke(null);
            return true;
        } catch (Throwable t) {
            Draroza.LOGGER.warn(
                    "[Draroza] could not set the shader pack to {}: {}", pack == null ? "off" : pack, t.toString());
            return false;
        }
    }
}
