/*
 * Starts with no request, waits for the tutorial and counts light pixels in the title bar's corner
 * and dark pixels in a body strip to show that text was drawn.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

public class GuiFilesTest extends PhoneTest {
	@Test
	public void theGuiFilesLoadAndTheTutorialScreenDrawsItsTextWithTheBitmapFont() throws Exception {
		launch(null);
		waitFor("Tutorial");
		// The title bar is dark with light letters; the body is white with dark letters.
		Bitmap screen = phone.screen();
		assertTrue(count(screen, 0, 0, 160, 24, true) > 40);
		assertTrue(count(screen, 0, 30, 320, 60, false) > 200);
	}

	private static int count(Bitmap b, int x0, int y0, int x1, int y1, boolean light) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int c = b.getPixel(x, y);
				// Luminance is the plain mean of red, green and blue, from 0 to 255; above 200
				// counts as light and below 60 as dark.
				int lum = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
				if (light ? lum > 200 : lum < 60) {
					n++;
				}
			}
		}
		return n;
	}
}
