// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.Attributes (only what Draroza calls).
package net.minecraft.world.entity.ai.attributes;

/** The attributes Draroza reads, with Minecraft's default values. */
public class Attributes {
    /** MAX_HEALTH. */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    /** MOVEMENT_SPEED. */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7);
    /** ATTACK_DAMAGE. */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);
    /** ARMOR. */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0);
    /** ARMOR_TOUGHNESS. */
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0);
}
