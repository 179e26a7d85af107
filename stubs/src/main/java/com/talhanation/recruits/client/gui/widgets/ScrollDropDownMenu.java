// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.widgets.ScrollDropDownMenu (only what Draroza calls).
package com.talhanation.recruits.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A drop-down list: shows the selected option; a click opens the list below it, a click on an option
 * selects it (when selection is allowed) and closes the list. The open list shows up to five rows
 * and scrolls with the wheel.
 */
public class ScrollDropDownMenu<T> extends net.minecraft.client.gui.components.AbstractWidget {
    private static final int ROWS = 5;

    private T selected;
    private final List<T> options;
    private final Function<T, String> label;
    private final Consumer<T> onSelect;
    private boolean open;
    private int scroll;
    private int hovered = -1;
    private int bgFill = 0xFF000000;
    private int bgFillHovered = 0xFF444444;
    private int bgFillSelected = 0xFF666666;
    private int displayColor = 0xFFFFFFFF;
    private int optionTextColor = 0xFFFFFFFF;
    public boolean canSelect = true;

    public ScrollDropDownMenu(T selected, int x, int y, int width, int height, List<T> options,
            Function<T, String> label, Consumer<T> onSelect) {
        super(x, y, width, height, Component.literal(""));
        this.selected = selected;
        this.options = new ArrayList<>(options);
        this.label = label;
        this.onSelect = onSelect;
    }

    public void setBgFill(int color) {
        bgFill = color;
    }

    public void setBgFillHovered(int color) {
        bgFillHovered = color;
    }

    public void setBgFillSelected(int color) {
        bgFillSelected = color;
    }

    public void setDisplayColor(int color) {
        displayColor = color;
    }

    public void setOptionTextColor(int color) {
        optionTextColor = color;
    }

    private int shownRows() {
        return Math.min(ROWS, options.size());
    }

    /** The option row under the point while open, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        if (!open || mouseX < x || mouseX >= x + f_93618_) {
            return -1;
        }
        int row = (int) Math.floor((mouseY - (y + f_93619_)) / f_93619_);
        if (row < 0 || row >= shownRows()) {
            return -1;
        }
        return scroll + row;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        if (!f_93624_) {
            return false;
        }
        return inside(mouseX, mouseY) || rowAt(mouseX, mouseY) >= 0;
    }

    public void onMouseClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY)) {
            open = !open;
            return;
        }
        int row = rowAt(mouseX, mouseY);
        if (row >= 0 && canSelect) {
            selected = options.get(row);
            onSelect.accept(selected);
        }
        open = false;
    }

    public void onMouseMove(double mouseX, double mouseY) {
        hovered = rowAt(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!open || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        int max = Math.max(0, options.size() - ROWS);
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.m_91087_().f_91062_;
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, bgFill);
        String shown = selected == null ? "" : label.apply(selected);
        graphics.m_280056_(font, shown, x + 2, y + (f_93619_ - 8) / 2, displayColor, false);
        if (!open) {
            return;
        }
        for (int i = 0; i < shownRows(); i++) {
            int index = scroll + i;
            T option = options.get(index);
            int top = y + f_93619_ * (i + 1);
            int fill = option == selected ? bgFillSelected : index == hovered ? bgFillHovered : bgFill;
            graphics.m_280509_(x, top, x + f_93618_, top + f_93619_, fill);
            graphics.m_280056_(font, label.apply(option), x + 2, top + (f_93619_ - 8) / 2, optionTextColor, false);
        }
    }
}
