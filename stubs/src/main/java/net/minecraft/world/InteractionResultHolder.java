// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResultHolder (what an item's use gives back).
package net.minecraft.world;

/** The result of an item's use and the stack the hand holds after it. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** getResult */
    public InteractionResult m_19089_() {
        return result;
    }

    /** getObject */
    public T m_19095_() {
        return object;
    }
}
