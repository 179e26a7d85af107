// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HumanoidModel (only what Draroza calls).
package net.minecraft.client.model;

public class HumanoidModel {
}
