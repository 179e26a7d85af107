// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.ProjectileImpactEvent (only what Draroza calls).
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends EntityEvent {
}
