// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.EventRegistration (only what Draroza calls).
package de.maxhenkel.voicechat.api.events;

public interface EventRegistration {
}
