/*
 * Swaps the 4210752 colour constant in TFCContainerScreen.drawCenteredLine for whatever
 * TfcScreens.ink returns, and passes the screen along so the colour can depend on it.
 */
package com.draroza.mixin;

import com.draroza.client.TfcScreens;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * TFCContainerScreen.drawCenteredLine draws in the hardcoded 4210752 text
 * colour; TfcScreens picks the colour instead.
 */
@Pseudo
@Mixin(targets = "net.dries007.tfc.client.screen.TFCContainerScreen", remap = false)
public abstract class TfcCenteredLineMixin {

    @ModifyConstant(method = "drawCenteredLine", constant = @Constant(intValue = 4210752), remap = false)
    private int draroza$cream(int colour) {
        // At runtime this is the screen instance itself.
        return TfcScreens.ink(this, colour);
    }
}
