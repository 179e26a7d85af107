package com.draroza.mixin;

import com.talhanation.smallships.config.SmallShipsConfig;

import net.minecraftforge.common.ForgeConfigSpec;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The TFC ships read SmallShips' common shipGeneralDoItemDrop flag when
 * picking their drop item; this points them at the server config's flag
 * instead. require = 0 so a missing target doesn't fail the load.
 */
@Pseudo
@Mixin(targets = {
        "com.w8b40t.tfships.common.entity.ship.TFCCogEntity",
        "com.w8b40t.tfships.common.entity.ship.TFCBriggEntity",
        "com.w8b40t.tfships.common.entity.ship.TFCGalleyEntity"
}, remap = false)
public abstract class TfshipsDropMixin {

    // Only the static read of the Common flag is swapped; the drop logic around it is unchanged.
    @Redirect(
            method = { "m_38369_", "getDropItem" }, // SRG and mapped names both
            remap = false,
            require = 0, at = @At(value = "FIELD", remap = false, opcode = Opcodes.GETSTATIC,
            target = "Lcom/talhanation/smallships/config/SmallShipsConfig$Common;shipGeneralDoItemDrop:Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue;"))
    private ForgeConfigSpec.BooleanValue draroza$doItemDrop() {
        // Returns the value holder itself, so the caller's own read of it now gets the Server
        // setting.
        return SmallShipsConfig.Server.shipGeneralDoItemDrop;
    }
}
