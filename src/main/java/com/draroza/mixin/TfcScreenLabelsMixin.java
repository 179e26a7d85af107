package com.draroza.mixin;

import com.draroza.client.TfcScreens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places and recolours container screen labels. Everything gates on
 * {@link TfcScreens#themed}, so other screens keep their own layout.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class TfcScreenLabelsMixin extends Screen {

    @Shadow protected int f_97728_;
    @Shadow protected int f_97729_;
    @Shadow protected int f_97731_;
    @Shadow protected int f_97726_;

    /**
     * Needed because Screen has no no-argument constructor; the mixin itself is never constructed.
     */
    protected TfcScreenLabelsMixin(Component title)
    {
        super(title);
    }

    /**
     * On themed screens the title is centred at y 7 and the inventory label
     * is moved off screen.
     */
    @Inject(method = "renderLabels", at = @At("HEAD"))
    private void draroza$placeLabels(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo ci)
    {
        // Both checks must pass; otherwise the fields keep whatever the screen set.
        if (TfcScreens.themed(this) && TfcScreens.check())
        {
            // With f_97726_ at 176 and a title 60 wide, the title starts at 58.
            f_97728_ = (f_97726_ - f_96547_.m_92852_(f_96539_)) / 2; // centred by the font's own width of the title
            f_97729_ = 7;
            // Nothing restores these fields, so they keep these values on later frames.
            f_97731_ = -10_000; // inventory label drawn off screen
        }
    }

    /** The default 4210752 label colour is chosen by TfcScreens instead. */
    @ModifyConstant(method = { "renderLabels" }, constant = @Constant(intValue = 4210752))
    private int draroza$cream(int colour)
    {
        // Runs for every container screen, themed or not; whether the colour changes is left to
        // ink.
        return TfcScreens.ink(this, colour);
    }
}
