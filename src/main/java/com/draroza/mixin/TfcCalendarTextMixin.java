package com.draroza.mixin;

import com.draroza.client.TfcScreens;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * TFC's calendar screen draws its labels in the default 4210752 text colour;
 * TfcScreens picks the colour instead.
 */
@Pseudo
@Mixin(targets = "net.dries007.tfc.client.screen.CalendarScreen", remap = false)
public abstract class TfcCalendarTextMixin {

    /**
     * Every 4210752 literal in renderLabels is replaced. ink gets the screen and the original
     * colour.
     */
    @ModifyConstant(method = {"renderLabels", "m_280003_"}, constant = @Constant(intValue = 4210752), remap = false)
    private int draroza$cream(int colour) {
        return TfcScreens.ink(this, colour);
    }
}
