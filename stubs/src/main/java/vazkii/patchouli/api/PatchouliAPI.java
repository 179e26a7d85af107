// Stand-in for Patchouli: vazkii.patchouli.api.PatchouliAPI (only what Draroza calls).
package vazkii.patchouli.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PatchouliAPI {

    private static final PatchouliAPI INSTANCE = new PatchouliAPI();

    /** The page each player has open, as "book entry page". */
    private final Map<ServerPlayer, String> open = new WeakHashMap<>();

    public static PatchouliAPI get() {
        return INSTANCE;
    }

    public void openBookEntry(ServerPlayer player, ResourceLocation book, ResourceLocation entry, int page) {
        open.put(player, book + " " + entry + " " + page);
    }
}
