// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Font (only what Draroza calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A fixed-width font: every character is 6 pixels wide, formatting codes (a section sign and the
 * character after it) take no width; lines are 9 pixels high.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    /** The text of a line this font split (or any sequence), formatting codes kept. */
    public static String plain(FormattedCharSequence text) {
        return text instanceof Line line ? line.text : String.valueOf(text);
    }

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
            } else {
                n++;
            }
        }
        return n * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(plain(text));
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * split: word-wraps the text to lines no wider than maxWidth (a word longer than a line is cut),
     * breaking at newlines too.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String tried = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(tried) <= maxWidth) {
                    line.setLength(0);
                    line.append(tried);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                String rest = word;
                while (m_92895_(rest) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = m_92834_(rest, maxWidth);
                    lines.add(new Line(head));
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /** A line of text this font split off. */
    private static final class Line implements FormattedCharSequence {
        private final String text;

        private Line(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
