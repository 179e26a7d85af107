// Stand-in for the Simple Voice Chat mod: it loads the classes marked @ForgeVoicechatPlugin and keeps the handlers they register.
package de.maxhenkel.voicechat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

/** The plugins loaded, and the handlers each event type has; a player's voice passes them. */
public final class VoicePlugins {
    private VoicePlugins() {}

    public static final List<VoicechatPlugin> PLUGINS = new ArrayList<>();
    public static final Map<Class<?>, List<Consumer<?>>> HANDLERS = new HashMap<>();

    /** Each plugin class is constructed and registers its event handlers. */
    public static void load(List<String> classes, ClassLoader loader) {
        PLUGINS.clear();
        HANDLERS.clear();
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                HANDLERS.computeIfAbsent(type, k -> new ArrayList<>()).add(onEvent);
            }
        };
        for (String name : classes) {
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                PLUGINS.add(plugin);
                plugin.registerEvents(registration);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not load the voice chat plugin " + name, e);
            }
        }
    }

    /** The player talks: his microphone packet passes the handlers; true when none dropped it, so it is heard. */
    @SuppressWarnings("unchecked")
    public static boolean speak(UUID player) {
        boolean[] dropped = {false};
        VoicechatConnection sender = () -> () -> player;
        MicrophonePacketEvent packet = new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return sender;
            }

            @Override
            public void cancel() {
                dropped[0] = true;
            }
        };
        for (Consumer<?> h : HANDLERS.getOrDefault(MicrophonePacketEvent.class, List.of())) {
            ((Consumer<MicrophonePacketEvent>) h).accept(packet);
        }
        return !dropped[0];
    }
}
