// Stand-in for Patchouli: vazkii.patchouli.api.PatchouliAPI (only what Draroza calls).
package vazkii.patchouli.api;

public class PatchouliAPI {
}
