package com.draroza.network;

import java.util.UUID;

/** One marked player for the client: realm name, display color, title and
 *  rank symbol, sent flattened rather than as the realm object. */
public record RealmTag(UUID id, String realm, int color, String title, String sym) {}
