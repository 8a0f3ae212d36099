package com.brilavex.common.ui;

import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.NodeUtil;

import java.util.Vector;

/**
 * Drawing and focus helpers shared by the UI nodes.
 */
public class UiUtil {

	/**
	 * The node's name path from its root, with the screen slot (the second name) as the wildcard
	 * "*", so that the same node on each screen of a frame has the same path.
	 */
	public static String[] getWildCardNamePathArr(Rect r) {
		String[] arr = NodeUtil.getFullPathArr(r);
		if (arr != null && arr.length > 1) {
			arr[1] = "*";
		}
		return arr;
	}

	/**
	 * An image of w x h whose ARGB colour blends between the four given corner colours.
	 */
	public static GImage createGradientImage(int w, int h, int topLeft, int topRight, int bottomLeft, int bottomRight) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int pctY = h > 1 ? 100 * y / (h - 1) : 0;
			int left = blendColors(topLeft, bottomLeft, pctY);
			int right = blendColors(topRight, bottomRight, pctY);
			for (int x = 0; x < w; x++) {
				rgb[y * w + x] = blendColors(left, right, w > 1 ? 100 * x / (w - 1) : 0);
			}
		}
		try {
			return GFactory.createRGBImage(rgb, w, h, true);
		} catch (Exception e) {
			Logger.error("Couldn't create gradient image", e);
			return null;
		}
	}

	/**
	 * Draws the image tilesX times across and tilesY times down from (x, y), within w x h; a
	 * count of 0 repeats the image until it fills that side.
	 */
	public static void drawTiledImage(GImage img, int x, int y, int w, int h, int tilesX, int tilesY, GGraphics g) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int nx = tilesX == 0 ? (w + iw - 1) / iw : tilesX;
		int ny = tilesY == 0 ? (h + ih - 1) / ih : tilesY;
		g.saveClip();
		g.clipRect(x, y, w, h);
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				g.drawImage(img, x + i * iw, y + j * ih);
			}
		}
		g.restoreClip();
	}

	public static void drawElasticImage(GImage img, int x, int y, int w, int h, int[] coords, GGraphics g) {
		drawElasticImage(img, x, y, w, h, coords, g, false);
	}

	/**
	 * Nine-slice drawing: coords are the left, top, right and bottom lines (image pixels) of the
	 * middle part; the corners keep their size, the edges and the middle repeat to fill w x h.
	 * Without coords the image is cut in thirds.
	 */
	public static void drawElasticImage(GImage img, int x, int y, int w, int h, int[] coords, GGraphics g, boolean dirty) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int[] c = coords != null ? coords : new int[] {iw / 3, ih / 3, iw - iw / 3, ih - ih / 3};
		int[] srcX = {0, c[0], c[2], iw};
		int[] srcY = {0, c[1], c[3], ih};
		int[] dstX = {x, x + c[0], x + w - (iw - c[2]), x + w};
		int[] dstY = {y, y + c[1], y + h - (ih - c[3]), y + h};
		for (int row = 0; row < 3; row++) {
			int sh = srcY[row + 1] - srcY[row];
			int dh = dstY[row + 1] - dstY[row];
			for (int col = 0; col < 3; col++) {
				int sw = srcX[col + 1] - srcX[col];
				int dw = dstX[col + 1] - dstX[col];
				if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
					continue;
				}
				for (int ty = 0; ty < dh; ty += sh) {
					for (int tx = 0; tx < dw; tx += sw) {
						g.drawRegion(img, srcX[col], srcY[row], Math.min(sw, dw - tx), Math.min(sh, dh - ty), 0,
								dstX[col] + tx, dstY[row] + ty);
					}
				}
			}
		}
	}

	/**
	 * A copy of the image resized to w x h (nearest pixel).
	 */
	public static GImage scaleImage(GImage img, int w, int h) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (w <= 0 || h <= 0 || iw <= 0 || ih <= 0) {
			return img;
		}
		int[] src = new int[iw * ih];
		img.getRGB(src, 0, iw, 0, 0, iw, ih);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			int sy = y * ih / h;
			for (int x = 0; x < w; x++) {
				dst[y * w + x] = src[sy * iw + x * iw / w];
			}
		}
		try {
			return GFactory.createRGBImage(dst, w, h, true);
		} catch (Exception e) {
			Logger.error("Couldn't scale image", e);
			return img;
		}
	}

	/**
	 * Blends each ARGB channel: 0 percent gives from, 100 gives to.
	 */
	public static int blendColors(int from, int to, int percent) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (from >>> shift) & 0xff;
			int b = (to >>> shift) & 0xff;
			result |= (((100 - percent) * a + percent * b) / 100) << shift;
		}
		return result;
	}

	/**
	 * The colour's RGB as six hex digits, as "color" values are written.
	 */
	public static String toHexColor(int color) {
		String hex = Integer.toHexString(color & 0xffffff);
		while (hex.length() < 6) {
			hex = "0" + hex;
		}
		return hex;
	}

	/**
	 * The index of the next item in the list from start, going DOWN (forwards) or UP (backwards),
	 * that is active and focusable (and takes keys when skipNoKeyInput); with wrap the search goes
	 * round the list. INDEX_NONE when there is none; start is only returned with includeStart.
	 */
	public static int findNeighbor(Vector list, int start, int dir, boolean wrap, boolean skipNoKeyInput, boolean includeStart) {
		int n = list == null ? 0 : list.size();
		if (n == 0) {
			return Menu.INDEX_NONE;
		}
		int step = dir == UiFactory.UP || dir == UiFactory.LEFT ? -1 : 1;
		for (int k = includeStart ? 0 : 1; k <= n; k++) {
			int i = start + step * k;
			if (wrap) {
				i = ((i % n) + n) % n;
			} else if (i < 0 || i >= n) {
				break;
			}
			if (k == n && !includeStart) {
				break;
			}
			Rect r = (Rect) list.elementAt(i);
			if (r != null && r.activity == 1 && r.isFocusable() && (!skipNoKeyInput || r.getInputFlag(14))) {
				return i;
			}
		}
		return Menu.INDEX_NONE;
	}

	/**
	 * The item of the list nearest to from on the screen in the given direction; with wrap, when
	 * none lies that way, the one farthest the other way. Null when there is none.
	 */
	public static Rect findNearestNeighbor(Vector list, Rect from, int dir, boolean wrap, boolean focusableOnly) {
		if (list == null || from == null) {
			return null;
		}
		Rect.Rct f = from.getScreenRect();
		if (f == null) {
			return null;
		}
		boolean vertical = dir == UiFactory.UP || dir == UiFactory.DOWN;
		int sign = dir == UiFactory.UP || dir == UiFactory.LEFT ? -1 : 1;
		int fromMain = vertical ? f.y + f.h / 2 : f.x + f.w / 2;
		int fromCross = vertical ? f.x + f.w / 2 : f.y + f.h / 2;
		Rect best = null;
		Rect farthest = null;
		long bestScore = Long.MAX_VALUE;
		long farthestScore = Long.MAX_VALUE;
		for (int i = 0; i < list.size(); i++) {
			Rect r = (Rect) list.elementAt(i);
			if (r == null || r == from || (focusableOnly && (r.activity != 1 || !r.isFocusable()))) {
				continue;
			}
			Rect.Rct s = r.getScreenRect();
			if (s == null || (s.x <= f.x && s.y <= f.y && s.x + s.w >= f.x + f.w && s.y + s.h >= f.y + f.h)) {
				// a container of the item isn't its neighbour
				continue;
			}
			int main = (vertical ? s.y + s.h / 2 : s.x + s.w / 2) - fromMain;
			int cross = Math.abs((vertical ? s.x + s.w / 2 : s.y + s.h / 2) - fromCross);
			if (main * sign > 0) {
				long score = (long) Math.abs(main) * Math.abs(main) + 4L * cross * cross;
				if (score < bestScore) {
					bestScore = score;
					best = r;
				}
			} else if (main * sign < 0) {
				long score = -(long) Math.abs(main) * 1000 + cross;
				if (score < farthestScore) {
					farthestScore = score;
					farthest = r;
				}
			}
		}
		return best != null || !wrap ? best : farthest;
	}
}
