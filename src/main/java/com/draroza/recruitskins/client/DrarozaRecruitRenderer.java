/*
 * Swaps only the texture lookup of the Recruits human renderer, sending every skin request to
 * SkinMap.
 */
package com.draroza.recruitskins.client;

import com.talhanation.recruits.client.render.RecruitHumanRenderer;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.recruitskins.SkinMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Recruits human renderer that replaces each unit's texture with the skin
 * picked by SkinMap.
 */
public class DrarozaRecruitRenderer extends RecruitHumanRenderer {
    public DrarozaRecruitRenderer(EntityRendererProvider.Context pContext) {
        super(pContext);
    }

    public ResourceLocation getTextureLocation(AbstractRecruitEntity recruit) {
        return SkinMap.skinFor(recruit);
    }

    /**
     * Base texture hook taking a plain Entity; the cast holds for the Recruits types registered in
     * ClientEvents, and delegating keeps both lookups on one skin.
     */
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((AbstractRecruitEntity) entity);
    }
}
