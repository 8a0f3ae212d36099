package com.brilavex.common.nodes;

/**
 * Default implementation of a KeyMap
 *
 * @see com.brilavex.common.nodes.KeyMap
 */
public class DefaultKeyMap implements KeyMap {
    /**
     * Maps every device key code to 0, the value of KEY_NUM0.
     */
    public int getKeyCode(int aKeyCode) {
        return 0;
    }
}
