// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.ChatScreen (only what Draroza calls).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The chat line: opens holding its initial text; Enter sends it (a leading '/' makes it a command). */
public class ChatScreen extends Screen {
    private final String initial;
    /** input */
    protected EditBox f_95573_;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        f_95573_ = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        f_95573_.m_94199_(256);
        f_95573_.m_94182_(false);
        f_95573_.m_94144_(initial);
        m_142416_(f_95573_);
        m_7522_(f_95573_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Enter acts here; unlike Minecraft, the sent line is not added to the recent-chat
        // history, and no command suggestions are offered.
        if (keyCode == 257 || keyCode == 335) {
            String line = f_95573_.m_94155_().trim();
            if (!line.isEmpty() && f_96541_.m_91403_() != null) {
                if (line.startsWith("/")) {
                    f_96541_.m_91403_().m_246623_(line.substring(1));
                } else {
                    f_96541_.m_91403_().sendChat(line);
                }
            }
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
