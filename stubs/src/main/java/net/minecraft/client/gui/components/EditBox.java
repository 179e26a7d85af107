// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.EditBox (only what Draroza calls).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: value, cursor, length cap, filter and responder; typing edits the value. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private int textColor = 14737632;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setValue: refused when the filter refuses it; cut to the length cap. */
    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        textColor = color;
    }

    /** canConsumeInput */
    public boolean m_94204_() {
        return f_93624_ && m_93696_();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** Puts text at the cursor, within the length cap and the filter. */
    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String add = text.length() > room ? text.substring(0, room) : text;
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor += add.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor = from;
        changed();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Only these six keys are handled, unlike Minecraft's EditBox, which also selects text,
        // jumps by word with Ctrl, and does select-all, copy, cut and paste.
        switch (keyCode) {
            case 259 -> delete(cursor - 1, cursor); // backspace
            case 261 -> delete(cursor, cursor + 1); // delete
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = value.length(); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_ || button != 0 || !inside(mouseX, mouseY)) {
            return false;
        }
        // Minecraft puts the cursor at the clicked character; this stub always moves it to the
        // end.
        cursor = value.length();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (f_93619_ - 8) / 2 : y;
        // Only the whole value is drawn, without the border, cursor, selection highlight or
        // scrolling Minecraft draws.
        graphics.m_280056_(font, value, tx, ty, textColor, true);
    }
}
