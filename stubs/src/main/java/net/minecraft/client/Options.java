// Stand-in for Minecraft 1.20.1: net.minecraft.client.Options (only what Draroza calls).
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The client options: the hide-GUI switch, volumes by sound source (1.0 unless set), the selected
 * resource packs and the forward key. save writes them, with every key binding, to options.txt in the game folder;
 * load reads the key bindings and volumes back.
 */
public class Options {
    /** hideGui */
    public boolean f_92062_;
    private final Map<SoundSource, Float> volumes = new LinkedHashMap<>();
    /** resourcePacks: the selected pack ids, in order. */
    public List<String> f_92117_ = new ArrayList<>();
    /** keyUp: the forward key, W unless rebound. */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
            org.lwjgl.glfw.GLFW.GLFW_KEY_W, "key.categories.movement");

    /** getSoundSourceVolume */
    public float m_92147_(SoundSource source) {
        return volumes.getOrDefault(source, 1.0f);
    }

    /** save: one "name:value" line per option, as Minecraft's options.txt has them. */
    public void m_92169_() {
        List<String> lines = new ArrayList<>();
        lines.add("hideGui:" + f_92062_);
        lines.add("resourcePacks:" + f_92117_);
        for (Map.Entry<SoundSource, Float> v : volumes.entrySet()) {
            lines.add("soundCategory_" + v.getKey().name().toLowerCase() + ":" + v.getValue());
        }
        for (KeyMapping key : KeyMapping.all()) {
            lines.add("key_" + key.getName() + ":" + key.getKey());
        }
        Path file = FMLPaths.GAMEDIR.get().resolve("options.txt");
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }

    /** load: the key bindings and sound volumes options.txt keeps, read back as the client starts. */
    public void load() {
        Path file = FMLPaths.GAMEDIR.get().resolve("options.txt");
        volumes.clear();
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                if (line.startsWith("soundCategory_")) {
                    for (SoundSource source : SoundSource.values()) {
                        if (!source.name().toLowerCase().equals(line.substring(14, colon))) continue;
                        try {
                            volumes.put(source, Float.parseFloat(line.substring(colon + 1)));
                        } catch (NumberFormatException e) {
                            System.err.println("Skipping bad option: " + line);
                        }
                    }
                }
                if (!line.startsWith("key_")) continue;
                for (KeyMapping key : KeyMapping.all()) {
                    if (key.getName().equals(line.substring(4, colon))) key.m_90848_(com.mojang.blaze3d.platform.InputConstants.m_84851_(line.substring(colon + 1)));
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load options: " + e);
        }
        KeyMapping.m_90854_();
    }

    /** updateResourcePacks: takes the repository's selected packs as the options' pack list, and saves. */
    public void m_274546_(PackRepository repository) {
        f_92117_ = new ArrayList<>(repository.m_10523_());
        m_92169_();
    }
}
