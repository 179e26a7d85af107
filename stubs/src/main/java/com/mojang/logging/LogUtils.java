// Stand-in for Mojang logging: com.mojang.logging.LogUtils (only what Draroza calls).
package com.mojang.logging;

public class LogUtils {
}
