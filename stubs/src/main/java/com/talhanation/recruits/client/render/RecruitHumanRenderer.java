// Stand-in for the Recruits mod: com.talhanation.recruits.client.render.RecruitHumanRenderer (only what Draroza calls).
package com.talhanation.recruits.client.render;

public class RecruitHumanRenderer extends net.minecraft.client.renderer.entity.HumanoidMobRenderer<net.minecraft.world.entity.Mob> {
}
