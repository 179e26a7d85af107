package com.draroza.realm;

/**
 * Sixteen 0xRRGGBB colours a flag is woven in.
 */
public final class FlagPalette {

  private FlagPalette() {}

  /**
   * Sixteen entries, so valid indices run from 0 to 15. The entries carry no alpha byte.
   */
  public static final int[] RGB = {
    0xF0EDE2, 0xE1B12C, 0xB22222, 0x1F4E9C,
    0x2E7D32, 0x6B2D8C, 0x1C1A1A, 0xC8641E,
    0x7A1E1E, 0x7FB3E0, 0x8C2A5A, 0x6B4423,
    0x8A8A8A, 0x14305E, 0x1C4A22, 0xF2D98A
  };
}
