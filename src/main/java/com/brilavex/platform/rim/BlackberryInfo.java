/*
 * Holds int constants for BlackBerry key presses and has no methods. Each code keeps a key value
 * in the upper 16 bits and sets bit 0 for the second character printed on the same key, so callers
 * compare codes with == as plain ints.
 */
package com.brilavex.platform.rim;

/**
 * Utility API for dealing with RIM Blackberrys.
 *
 */
public class BlackberryInfo {
    public final static int KEY_CODE_CALL = 17 << 16;

    /**
     * 9 << 17 equals 18 << 16, so this code follows the same upper-half layout as the others.
     */
    public final static int KEY_CODE_END = 9 << 17;

    /**
     * 16 << 24 sets bit 28; volume down and menu add 1 << 16 and 2 << 16 to it, so these three
     * codes differ only in those bits.
     */
    public final static int KEY_CODE_VOLUME_UP = 16 << 24;

    public final static int KEY_CODE_VOLUME_DOWN = 16 << 24 | 1 << 16;

    public final static int KEY_CODE_MENU = 16 << 24 | 2 << 16;

    /**
     * 2 << 18 equals 8 << 16.
     */
    public final static int KEY_CODE_DELETE = 2 << 18;

    public final static int KEY_CODE_BACK = 27 << 16;

    /**
     * 8 << 18 equals 32 << 16, and 32 is the ASCII value of a space.
     */
    public final static int KEY_CODE_SPACE = 8 << 18;

    public final static int KEY_CODE_SYMBOL = 20 << 16 | 1;

    public final static int KEY_CODE_SHIFT_1 = 261 << 16;

    /**
     * Same key value as KEY_CODE_SHIFT_1, with the low bit set.
     */
    public final static int KEY_CODE_SHIFT_2 = 261 << 16 | 1;

    /**
     * Shares key value 73 with KEY_CODE_I; comma, period and underscore likewise share with N, M
     * and U.
     */
    public final static int KEY_CODE_HYPHEN = 73 << 16 | 1;

    public final static int KEY_CODE_COMMA = 78 << 16 | 1;

    public final static int KEY_CODE_PERIOD = 77 << 16 | 1;

    public final static int KEY_CODE_MULTI_LEFT = 21 << 16;

    public final static int KEY_CODE_MULTI_RIGHT = 211 << 16;

    /**
     * Letters A to Z use their ASCII codes, 65 to 90, as key values; for example 65 << 16 =
     * 4259840.
     */
    public final static int KEY_CODE_A = 65 << 16;

    public final static int KEY_CODE_B = 66 << 16;

    public final static int KEY_CODE_C = 67 << 16;

    public final static int KEY_CODE_D = 68 << 16;

    public final static int KEY_CODE_E = 69 << 16;

    public final static int KEY_CODE_F = 70 << 16;

    public final static int KEY_CODE_G = 71 << 16;

    public final static int KEY_CODE_H = 72 << 16;

    public final static int KEY_CODE_I = 73 << 16;

    public final static int KEY_CODE_J = 74 << 16;

    public final static int KEY_CODE_K = 75 << 16;

    public final static int KEY_CODE_L = 76 << 16;

    public final static int KEY_CODE_M = 77 << 16;

    public final static int KEY_CODE_N = 78 << 16;

    public final static int KEY_CODE_O = 79 << 16;

    public final static int KEY_CODE_P = 80 << 16;

    public final static int KEY_CODE_Q = 81 << 16;

    public final static int KEY_CODE_R = 82 << 16;

    public final static int KEY_CODE_S = 83 << 16;

    public final static int KEY_CODE_T = 84 << 16;

    public final static int KEY_CODE_U = 85 << 16;

    public final static int KEY_CODE_UNDERSCORE = 85 << 16 | 1;

    public final static int KEY_CODE_V = 86 << 16;

    public final static int KEY_CODE_W = 87 << 16;

    public final static int KEY_CODE_X = 88 << 16;

    public final static int KEY_CODE_Y = 89 << 16;

    public final static int KEY_CODE_Z = 90 << 16;

    /**
     * 48 is the ASCII value of '0', and unlike the other digits this code leaves the low bit
     * clear.
     */
    public final static int KEY_CODE_0 = 48 << 16;

    // Digits share keys with letters; the low bit marks the alternate character.
    public final static int KEY_CODE_1 = 87 << 16 | 1;

    public final static int KEY_CODE_2 = 69 << 16 | 1;

    public final static int KEY_CODE_3 = 82 << 16 | 1;

    public final static int KEY_CODE_4 = 83 << 16 | 1;

    public final static int KEY_CODE_5 = 68 << 16 | 1;

    public final static int KEY_CODE_6 = 70 << 16 | 1;

    public final static int KEY_CODE_7 = 90 << 16 | 1;

    public final static int KEY_CODE_8 = 88 << 16 | 1;

    public final static int KEY_CODE_9 = 67 << 16 | 1;

}
