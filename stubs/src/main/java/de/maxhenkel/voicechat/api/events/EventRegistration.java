// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.EventRegistration (only what Draroza calls).
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {

    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
