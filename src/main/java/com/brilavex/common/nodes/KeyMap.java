package com.brilavex.common.nodes;

/**
 * Provides a device independent way to manage keyboard input. Implementations map device key codes
 * to the <code>KEY_</code> constants, abstracting the details of device-specific keyboard implementations.
 *
 * @see com.brilavex.common.nodes.DefaultKeyMap
 */
public interface KeyMap {
	/**
	 * Digit keys equal their digit, so KEY_NUM0 + n is the key for digit n; navigation and other
	 * keys follow from 10 upward.
	 */
	public static final int KEY_NUM0 = 0;
	public static final int KEY_NUM1 = 1;
	public static final int KEY_NUM2 = 2;
	public static final int KEY_NUM3 = 3;
	public static final int KEY_NUM4 = 4;
	public static final int KEY_NUM5 = 5;
	public static final int KEY_NUM6 = 6;
	public static final int KEY_NUM7 = 7;
	public static final int KEY_NUM8 = 8;
	public static final int KEY_NUM9 = 9;
	public static final int KEY_DOWN = 10;
	public static final int KEY_UP = 11;
	public static final int KEY_LEFT = 12;
	public static final int KEY_RIGHT = 13;
	public static final int KEY_FIRE = 14;
	public static final int KEY_STAR = 15;
	public static final int KEY_POUND = 16;
	public static final int KEY_UNKNOWN = -1;

	/**
	 * Returns one of the KEY_ constants for a device key code.
	 */
	public int getKeyCode(int aKeyCode);
}
