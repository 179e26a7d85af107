// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.Resource (only what Draroza calls).
package net.minecraft.server.packs.resources;

import java.net.URL;

/** One asset found by the resource manager. */
public class Resource {
    public Resource(URL url) {
    }
}
