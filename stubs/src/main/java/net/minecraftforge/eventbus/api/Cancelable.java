// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.api.Cancelable (only what Draroza calls).
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Cancelable {
}
