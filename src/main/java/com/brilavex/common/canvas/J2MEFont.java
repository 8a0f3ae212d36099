/*
 * Wraps a MIDP Font as a GFont so generic code can pass it around, and J2MEGraphics.setFont
 * unwraps it through getFont.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.graphics.GFont;

import javax.microedition.lcdui.Font;

public class J2MEFont implements GFont {
	Font font;
	public J2MEFont(Font font) {
		this.font = font;
	}
	
	public Font getFont() {
		return font;
	}
	
	public GFont getFont(int face, int style, int size) {
		return null;
	}

	public int getHeight() {
		return font.getHeight();
	}
}
