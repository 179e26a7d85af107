// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.MenuScreens (the screen the client shows for each kind of menu).
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Which screen shows which kind of menu (the game registers its chest's; a mod registers its own at client setup).
 * The client opens it when the server opens a menu to its player. Its screen shows the server's menu itself: the
 * stand-in client's view of a container is the server's own, as its level is.
 */
public class MenuScreens {

    /** The screen made for a menu: (menu, the client player's inventory, title). */
    public interface ScreenConstructor<M extends AbstractContainerMenu, S extends Screen> {
        S create(M menu, Inventory inventory, Component title);
    }

    private static final Map<Class<?>, ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    static {
        register(net.minecraft.world.inventory.ChestMenu.class, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    /** register: menus of that class open that screen. */
    public static <M extends AbstractContainerMenu, S extends Screen> void register(Class<M> menu, ScreenConstructor<M, S> screen) {
        SCREENS.put(menu, screen);
    }

    /** The server opened {@code menu} to the client's player: its screen opens (none for a menu no screen is registered for). */
    @SuppressWarnings("unchecked")
    public static void open(AbstractContainerMenu menu, Component title) {
        Minecraft mc = Minecraft.m_91087_();
        ScreenConstructor<AbstractContainerMenu, ?> make = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(menu.getClass());
        if (mc.f_91074_ == null || make == null) return;
        mc.f_91074_.f_36096_ = menu;
        mc.m_91152_(make.create(menu, mc.f_91074_.m_150109_(), title));
    }

    /** The server closed {@code menu}: its screen on the client closes. */
    public static void closed(AbstractContainerMenu menu) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_36096_ != menu) return;
        mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
        if (mc.f_91080_ instanceof AbstractContainerScreen<?> screen && screen.m_6262_() == menu) mc.m_91152_(null);
    }
}
