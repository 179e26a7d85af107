// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.ClickEvent (only what Draroza calls).
package net.minecraft.network.chat;

/** What clicking a piece of chat does: an action and its text (a command, a URL, ...). */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && java.util.Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        RUN_COMMAND,
        SUGGEST_COMMAND;

        public String getName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
