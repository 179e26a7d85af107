// Stand-in for the Recruits mod: com.talhanation.recruits.init.ModShortcuts (only what Draroza calls).
package com.talhanation.recruits.init;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public class ModShortcuts {

    /** Opens the command screen; R by default. */
    public static final KeyMapping COMMAND_SCREEN_KEY = new KeyMapping("key.recruits.command_screen",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "category.recruits");
}
