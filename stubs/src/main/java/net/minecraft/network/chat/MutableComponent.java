// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.MutableComponent (only what Draroza calls).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** A component whose style and siblings can be changed. Holds literal text, or a translation key and args. */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");

    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text == null ? "null" : text, null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args);
    }

    String literalText() {
        return text;
    }

    String translationKey() {
        return key;
    }

    Object[] translationArgs() {
        return args;
    }

    /** This component's own text, without its siblings. */
    private String ownText() {
        if (key == null) return text;
        StringBuilder b = new StringBuilder();
        Matcher m = ARG.matcher(key);
        int next = 0;
        int end = 0;
        boolean used = false;
        while (m.find()) {
            b.append(key, end, m.start());
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // A position past the args, as in "%3$s" with two args, keeps its placeholder text
            // here while the other placeholders are still filled; Minecraft instead fails the
            // format and shows the whole key unformatted.
            b.append(i >= 0 && i < args.length ? argText(args[i]) : m.group());
            end = m.end();
            used = true;
        }
        b.append(key.substring(end));
        // A key with no placeholders gets each arg appended after a space, so key "hello" with arg
        // 5 reads "hello 5"; Minecraft ignores such args and shows only "hello".
        if (!used) {
            for (Object a : args) b.append(' ').append(argText(a));
        }
        return b.toString();
    }

    private static String argText(Object a) {
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(ownText());
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    /** The text as it stands now, whose toString() is getString(). */
    @Override
    public FormattedCharSequence m_7532_() {
        String text = getString();
        // The sequence holds no per-character styles and gives its text only through toString,
        // whereas Minecraft's sequence hands each character to a sink with its style.
        return new FormattedCharSequence() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** setStyle */
    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent setStyle(Style s) {
        return m_6270_(s);
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(Component c) {
        return m_7220_(c);
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        return m_6270_(op.apply(style));
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) {
        return m_6270_(style.applyFormat(f));
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... fs) {
        Style s = style;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return m_6270_(s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text)
                && java.util.Objects.equals(m.key, key) && java.util.Arrays.equals(m.args, args)
                && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, java.util.Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
