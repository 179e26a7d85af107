// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.Attribute (only what Draroza calls).
package net.minecraft.world.entity.ai.attributes;

/** A named attribute with the value an entity has when nothing changes it. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double m_22082_() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
