// Stand-in for Chisels & Bits: mod.chiselsandbits.api.IChiselsAndBitsAPI (only what Draroza calls).
package mod.chiselsandbits.api;

import mod.chiselsandbits.api.permissions.PermissionHandler;

/** The mod's API: its one permission handler, which the chisel asks before it changes a block. */
public interface IChiselsAndBitsAPI {
    PermissionHandler PERMISSIONS = new PermissionHandler();

    static IChiselsAndBitsAPI getInstance() {
        return () -> PERMISSIONS;
    }

    PermissionHandler getPermissionHandler();
}
