// Stand-in for the Recruits mod: its faction screen (no class of that name in Recruits), opened with its faction key.
package com.talhanation.recruits.client.gui;

import java.util.List;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.network.MessageCreateFaction;
import com.talhanation.recruits.network.MessageJoinFaction;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Founding and joining a faction: a name typed in the box (click it first) is founded with Create; each faction
 * listed (name and members) is joined with its Join. The server decides and answers. The stand-in client reads the
 * factions from the server's list, as its level is the server's.
 */
public class FactionScreen extends Screen {
    private static final int W = 200;
    private static final int H = 170;

    private EditBox name;
    private int left;
    private int top;

    public FactionScreen() {
        super(Component.m_237113_("Factions"));
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        name = m_142416_(new EditBox(f_96547_, left + 8, top + 30, 120, 16, Component.m_237113_("Name")));
        name.m_94199_(32);
    }

    private List<RecruitsFaction> factions() {
        return FactionEvents.recruitsFactionManager.getFactions();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280614_(f_96547_, f_96539_, left + 8, top + 6, 0x404040, false);
        g.m_280056_(f_96547_, "New faction", left + 8, top + 20, 0x404040, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280056_(f_96547_, "Create", left + 140, top + 34, 0xFFFFFF, true);
        List<RecruitsFaction> all = factions();
        g.m_280056_(f_96547_, all.isEmpty() ? "No faction yet" : "Join a faction", left + 8, top + 54, 0x404040, false);
        for (int i = 0; i < all.size(); i++) {
            int y = top + 66 + i * 14;
            g.m_280056_(f_96547_, all.get(i).getName() + " (" + all.get(i).members.size() + ")", left + 8, y, 0x404040, false);
            g.m_280056_(f_96547_, "Join", left + 166, y, 0xFFFFFF, true);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        if (in(mouseX, mouseY, left + 134, top + 30, 58, 16)) {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageCreateFaction(name.m_94155_()));
            return true;
        }
        List<RecruitsFaction> all = factions();
        for (int i = 0; i < all.size(); i++) {
            if (in(mouseX, mouseY, left + 160, top + 64 + i * 14, 32, 12)) {
                Main.SIMPLE_CHANNEL.sendToServer(new MessageJoinFaction(all.get(i).getName()));
                return true;
            }
        }
        return false;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
