// Stand-in for the Recruits mod: com.talhanation.recruits.client.render.RecruitHumanRenderer (only what Draroza calls).
package com.talhanation.recruits.client.render;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** The Recruits renderer for its human units. */
public class RecruitHumanRenderer extends net.minecraft.client.renderer.entity.HumanoidMobRenderer<AbstractRecruitEntity> {
    public RecruitHumanRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
