// Stand-in for Patchouli: vazkii.patchouli.api.PatchouliAPI (only what Draroza calls).
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PatchouliAPI {

    private static final PatchouliAPI INSTANCE = new PatchouliAPI();

    public static PatchouliAPI get() {
        return INSTANCE;
    }

    /**
     * Does nothing in this stub, unlike Patchouli, which opens the book at that entry for the
     * player.
     */
    public void openBookEntry(ServerPlayer player, ResourceLocation book, ResourceLocation entry, int page) {
    }
}
