package com.draroza.recruitskins;

import net.minecraftforge.fml.common.Mod;

/**
 * Skin overrides for Recruits units.
 */
@Mod(DrarozaRecruitSkins.MODID)
public class DrarozaRecruitSkins {
    /**
     * ClientEvents subscribes under this id, so both must stay identical.
     */
    public static final String MODID = "warspirerecruitskins";

}
