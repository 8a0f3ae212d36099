/*
 * Translates between Android key codes and the program's UiFactory key codes. convertKey takes a
 * raw code together with its KeyEvent. Keys that type characters come back as the Unicode
 * character the event produces, and navigation, media and system keys become UiFactory constants.
 * Every other key is folded to NONE or passed through unchanged. convertClockworkKey maps those
 * UiFactory constants back to Android codes, so ENTER becomes MSK and then returns to
 * KEYCODE_ENTER. altState is static, so every caller shares it.
 */
package com.brilavex.platform.android.platformWrappers;

import android.view.KeyEvent;

import com.brilavex.common.ui.UiFactory;

public class GravCanvas {
    /**
     * Holds one of ALT_NONE, ALT_ON_ONCE or ALT_LOCK_ON; ALT_STATE_LAST names the highest of these
     * values.
     */
    public static int altState = 0;
    public static final int ALT_NONE = 0;
    public static final int ALT_ON_ONCE = 1;
    public static final int ALT_LOCK_ON = 2;
    public static final int ALT_STATE_LAST = ALT_LOCK_ON;

    /**
     * These alias raw Android key codes, not UiFactory codes, so they match values only before
     * convertKey has translated them.
     */
    public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEY_NUM0 = KeyEvent.KEYCODE_0;
    public static final int KEY_NUM1 = KeyEvent.KEYCODE_1;
    public static final int KEY_NUM5 = KeyEvent.KEYCODE_5;
    public static final int KEY_NUM9 = KeyEvent.KEYCODE_9;
    public static final int KEY_STAR = KeyEvent.KEYCODE_STAR;
    public static final int KEY_POUND = KeyEvent.KEYCODE_POUND;
    public static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int BACKSPACE = KeyEvent.KEYCODE_BACK;
    public static final int ENTER = KeyEvent.KEYCODE_ENTER;
    public static final int DELETE = KeyEvent.KEYCODE_DEL;

    static public int convertKey(int aKeyCode, KeyEvent aWhichKey,
            boolean aIsUp) {
        int keycode = aKeyCode;
        // alphanumerics and comma/dot and space all seem to have the following
        // range
        if (aKeyCode >= KeyEvent.KEYCODE_0 && aKeyCode <= KeyEvent.KEYCODE_POUND
                || aKeyCode >= KeyEvent.KEYCODE_A
                && aKeyCode <= KeyEvent.KEYCODE_PERIOD
                || aKeyCode >= KeyEvent.KEYCODE_GRAVE
                && aKeyCode <= KeyEvent.KEYCODE_AT
                || aKeyCode == KeyEvent.KEYCODE_SPACE
                || aKeyCode == KeyEvent.KEYCODE_PLUS) {
            // aWhichKey must be non-null here because it supplies the result. getUnicodeChar()
            // takes the event's meta state into account, so shift can turn KEYCODE_A into 'A'
            // rather than 'a', and it gives 0 for a key with no printable character.
            keycode = aWhichKey.getUnicodeChar();
        } else {
            // now convert the non-alphanumerics to our codes:

            switch (aKeyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                keycode = UiFactory.VOLUME_UP;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                keycode = UiFactory.VOLUME_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                keycode = UiFactory.ACTION_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keycode = UiFactory.ACTION_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keycode = UiFactory.ACTION_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keycode = UiFactory.ACTION_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                keycode = UiFactory.ACTION_FIRE;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                keycode = UiFactory.CAMERA;
                break;
            case KeyEvent.KEYCODE_FOCUS:
                keycode = UiFactory.FOCUS;
                break;
            case KeyEvent.KEYCODE_MENU:
                keycode = UiFactory.MENU;
                break;
            case KeyEvent.KEYCODE_BACK:
                keycode = UiFactory.BACK;
                break;
            case KeyEvent.KEYCODE_ENTER:
                keycode = UiFactory.MSK;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                keycode = UiFactory.SEARCH;
                break;
            case KeyEvent.KEYCODE_DEL:
                keycode = UiFactory.DELETE;
                break;
            // Worked example: KEYCODE_TAB (61) matches no case and lies in 32..255, so it becomes
            // NONE, while a code above 255 returns as it came.
            default:
                // untranslated codes in the 32..255 range map to NONE,
                // anything else is sent back unchanged
                keycode = (aKeyCode >= 32 && aKeyCode <= 255) ? UiFactory.NONE
                        : aKeyCode;
            }
        }
        return keycode;
    }

    /**
     * True for codes 1 through KEYCODE_MUTE (91) in Android numbering, so 0 and negative codes are
     * false; KEYCODE_VOLUME_UP (24) is true and 'a' (97) is false.
     */
    public static boolean isSpecial(int aCode) {
        return (aCode > 0 && aCode <= KeyEvent.KEYCODE_MUTE);
    }

    // we could use this to process alt keys as necessary.
    public static void altPressed() {

    }

    /**
     * Inverse of convertKey's switch: each UiFactory constant listed maps to the Android code it
     * came from, and any other value, such as a Unicode character, is returned unchanged.
     */
    public static int convertClockworkKey(int keyCode) {
        int newCode = keyCode;
        
        if (keyCode == UiFactory.CAMERA) newCode = KeyEvent.KEYCODE_CAMERA;
        else if (keyCode == UiFactory.FOCUS) newCode = KeyEvent.KEYCODE_FOCUS;
        else if (keyCode == UiFactory.VOLUME_UP) newCode = KeyEvent.KEYCODE_VOLUME_UP;
        else if (keyCode == UiFactory.VOLUME_DOWN) newCode = KeyEvent.KEYCODE_VOLUME_DOWN;
        else if (keyCode == UiFactory.MENU) newCode = KeyEvent.KEYCODE_MENU;
        else if (keyCode == UiFactory.BACK) newCode = KeyEvent.KEYCODE_BACK;
        else if (keyCode == UiFactory.MSK) newCode = KeyEvent.KEYCODE_ENTER;
        else if (keyCode == UiFactory.SEARCH) newCode = KeyEvent.KEYCODE_SEARCH;
        else if (keyCode == UiFactory.DELETE) newCode = KeyEvent.KEYCODE_DEL;
        else if (keyCode == UiFactory.ACTION_FIRE) newCode = KeyEvent.KEYCODE_DPAD_CENTER;
        else if (keyCode == UiFactory.ACTION_DOWN) newCode = KeyEvent.KEYCODE_DPAD_DOWN;
        else if (keyCode == UiFactory.ACTION_UP) newCode = KeyEvent.KEYCODE_DPAD_UP;
        else if (keyCode == UiFactory.ACTION_LEFT) newCode = KeyEvent.KEYCODE_DPAD_LEFT;
        else if (keyCode == UiFactory.ACTION_RIGHT) newCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        
        return newCode;
    }
}
