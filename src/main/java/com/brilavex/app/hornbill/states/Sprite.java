/*
 * Holds one constant, TRANS_NONE, whose value is zero.
 */
package com.brilavex.app.hornbill.states;

public class Sprite {
	public static final int TRANS_NONE = 0;
}
