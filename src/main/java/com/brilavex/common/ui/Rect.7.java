package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Node;
import java.util.Vector;

/**
 * Node with a box model (padding, border, scroll offset) that renders its content into an
 * offscreen render cache and then blits the visible part onto the parent graphics.
 */
public class Rect extends Node implements Drawable {

	public static int MAX_OVERDRAG_PERCENT = 30;

	public int x = 0;
	public int y = 0;
	public int w = 0;
	public int h = 0;

	public Drawable rParent = null;
	public Rct rect = null;

	public int desiredW = 0;
	public int desiredH = 0;

	public int offsetX = 0;
	public int offsetY = 0;

	public int paddingT = 0;
	public int paddingL = 0;
	public int paddingB = 0;
	public int paddingR = 0;

	public int borderT = 0;
	public int borderL = 0;
	public int borderB = 0;
	public int borderR = 0;

	public int dirtyFlags = 0;

	public GImage renderCache = null;
	public Rct cacheRect = null;
	private Rct cached_dirtyRect = null;
	private Rct cached_renderCacheDirtyRect = null;

	public int[] bgElasticCoords = null;
	public Vector bgImages = null;
	public Vector overlayChildren = null;
	public Scrollbar scrollbar = null;

	public void layoutSelf() {

		validateOffsets();

	} // layoutSelf

	/**
	 * Each side is drawn as one line per pixel of thickness, moving inward only while that side
	 * still has thickness left. For example, borderT 2 and borderB 1 draw tops at myY and myY+1
	 * and one bottom at myY+myH.
	 */
	protected void drawBorder(int myX, int myY, int myW, int myH, GGraphics g) {

		int colorTL = getBorderColor();
		int colorBR = getBorderBottomColor();
		// -1 means no separate bottom color, so the bottom and right sides use the top color.
		if (colorBR == -1)
			colorBR = colorTL;

		int myT = myY;
		int myL = myX;
		int myB = myY + myH;
		int myR = myX + myW;

		int maxBorder = (borderT > borderL ? borderT : borderL);
		maxBorder = (maxBorder > borderB ? maxBorder : borderB);
		maxBorder = (maxBorder > borderR ? maxBorder : borderR);

		int borderThick = 0;
		g.setColor(colorTL);

		while (borderThick < maxBorder) {
			if (colorBR != colorTL)
				g.setColor(colorBR);

			// draw bottom and right edges with the bottom color
			if (borderB > borderThick) {
				g.drawLine(myL, myB, myR, myB);
			}

			if (borderR > borderThick) {
				g.drawLine(myR, myT, myR, myB);
			}

			if (colorBR != colorTL) {
				g.setColor(colorTL);
			}

			// draw top and left edges with the border color
			if (borderT > borderThick) {
				g.drawLine(myL, myT, myR, myT);
			}
			if (borderL > borderThick) {
				g.drawLine(myL, myT, myL, myB);
			}

			borderThick++;
			if (borderT > borderThick)
				myT++;
			if (borderL > borderThick)
				myL++;
			if (borderB > borderThick)
				myB--;
			if (borderR > borderThick)
				myR--;
		}

	} // drawBorder
	/**
	 * Returns false and draws nothing unless something is dirty (flags 0x100, 0x200, 0x400) or a
	 * full blit is forced by drawAll, 0x1000 or 0x4000. Returns true whenever it repaints or
	 * blits.
	 */
	public boolean drawCached(int pX, int pY, boolean drawAll, Rct pDirtyRect,
			GGraphics g, Drawable renderParent) {

		boolean dirty = (dirtyFlags & 0x100) > 0;
		boolean childrenDirty = (dirtyFlags & 0x200) > 0;
		boolean childrenDirtyRect = (dirtyFlags & 0x400) > 0;
		boolean renderCacheDirty = dirty || childrenDirty || childrenDirtyRect;

		boolean blitEntireRenderCache = drawAll
				|| (dirtyFlags & 0x1000) > 0
				|| (dirtyFlags & 0x4000) > 0;
		// rParent is set only when rendering under a node other than the tree parent.
		this.rParent = (renderParent == parent) ? null : renderParent;

		if (renderCacheDirty || blitEntireRenderCache) {

			if (UiManager.isRenderLogging())
				Logger.startTiming("drawCached");

			if (blitEntireRenderCache) {
				pDirtyRect = null;
				this.dirtyFlags |= 0x100;
			}
			// A full repaint makes the child-only dirty paths pointless, so they are cleared.
			if (drawAll || dirty) {
				pDirtyRect = null;
				dirty = true;
				childrenDirty = false;
				childrenDirtyRect = false;
				blitEntireRenderCache = true;
				this.dirtyFlags |= 0x100;
			}

			if (getFlag(11)) {
			}

			int myW = rect.w;
			int myH = rect.h;
			int myX = 0;
			int myY = 0;

			// check for dirty rectangle..

			if (!drawAll && (dirty || blitEntireRenderCache))
				UiManager.addDirtyRect(getLastAbsX(), getLastAbsY(), myW, myH);

			boolean layoutScrollbar = (this.scrollbar != null
					&& this == this.scrollbar.parent && this.scrollbar
					.getFlag(30));

			if (getFlag(11)) {
			}

			if (layoutScrollbar && this.scrollbar.rect != null
					&& this.scrollbar.getFlag(29)) {
				myW -= this.scrollbar.rect.w;
			}

			// The cache is never smaller than the visible area.
			int cacheW = (desiredW > myW) ? desiredW : myW;
			int cacheH = (desiredH > myH) ? desiredH : myH;

			// check for out - of - bounds
			boolean subCache = false;
			// The cache is capped at twice the visible size, and the cache then holds only a
			// window of the content. For example, myW 240 and desiredW 1000 give cacheW 480 and
			// switch to sub-caching.
			if (cacheW > myW * 2) {
				cacheW = myW * 2;
				subCache = true;
			}
			if (cacheH > myH * 2) {
				cacheH = myH * 2;
				subCache = true;
			}

			if (!subCache && desiredH > myH) {
				// Extra rows let content be dragged past its end without a new buffer. For
				// example, rect.h 200 at 30 percent adds 60 rows.
				int maxOverdrag = (rect.h * MAX_OVERDRAG_PERCENT) / 100;
				cacheH += maxOverdrag;
			}

			GGraphics parentG = g;

			// discard unneeded cache

			if (cacheRect != null
					&& (cacheH > cacheRect.h || cacheW > cacheRect.w)) {
				UiFactory.releaseRct(cacheRect);
				cacheRect = null;
			}

			if (subCache && cacheRect == null) {
				cacheRect = UiFactory.getRct();
				cacheRect.x = offsetX - cacheW;
				cacheRect.y = offsetY - cacheH;
				if (cacheRect.x < 0)
					cacheRect.x = 0;
				if (cacheRect.y < 0)
					cacheRect.y = 0;
				cacheRect.w = cacheW;
				cacheRect.h = cacheH;

				dirty = true;
				this.dirtyFlags |= 0x100;
				renderCacheDirty = true;
				blitEntireRenderCache = true;
				pDirtyRect = null;
			}

			// discard current Cache..

			if (renderCache != null
					&& (cacheH > renderCache.getHeight() || cacheW > renderCache
							.getWidth())) {
				UiFactory.releaseBuffer(renderCache, getFullNamePath(), this);
				renderCache = null;
			}

			if (renderCache == null) {

				Logger.info("Requesting render cache. w: " + cacheW + " , h: "
						+ cacheH + " - " + getFullNamePath());

				// A new buffer has no content, so everything must be repainted and blitted.
				dirty = true;
				this.dirtyFlags |= 0x100;
				renderCacheDirty = true;
				blitEntireRenderCache = true;
				pDirtyRect = null;
				renderCache = UiFactory.getBuffer(cacheW, cacheH,
						getFullNamePath(), this);
			}

			renderCache.getGraphics().setClip(0, 0, cacheW, cacheH);

			if (subCache) {
				// check which side of cacheRect the the visible area of this
				// rect is on..

				int fullDesiredW = (desiredW > myW) ? desiredW : myW;
				int fullDesiredH = (desiredH > myH) ? desiredH : myH;

				boolean moveCacheL = (desiredW > myW
						&& offsetX < cacheRect.x);
				boolean moveCacheR = (desiredW > myW
						&& (offsetX + rect.w) > (cacheRect.x + cacheRect.w));
				boolean moveCacheT = (desiredH > myH
						&& offsetY < cacheRect.y && cacheRect.y > 0);
				boolean moveCacheB = (desiredH > myH
						&& (offsetY + rect.h) > (cacheRect.y + cacheRect.h) && (cacheRect.y
						+ cacheRect.h < fullDesiredH));

				if (moveCacheL || moveCacheR || moveCacheT || moveCacheB) {
					int oldY = cacheRect.y;

					final int l = 4, t = 5;

					if (moveCacheL || moveCacheR) {
						int xFactor = moveCacheL ? l : 1;
						// Scrolling left puts the visible area near the right of the window
						// (offsetX minus 4/5 of rect.w). Scrolling right puts it near the left
						// (minus 1/5). With rect.w 200 that is offsetX-160 or offsetX-40.
						cacheRect.x = offsetX - ((rect.w * xFactor) / 5);
					} else {
						cacheRect.x = offsetX - ((rect.w) / 2);
					}

					if (moveCacheT || moveCacheB) {
						int yFactor = moveCacheT ? t : 1;

						// With t = 5, scrolling up places the window a full rect.h above offsetY,
						// so the visible part sits at its bottom.
						cacheRect.y = offsetY - ((rect.h * yFactor) / 5);
					} else {
						cacheRect.y = offsetY - ((rect.h) / 2);
					}

					// keep the cache rect inside the full area
					if (cacheRect.x < 0)
						cacheRect.x = 0;
					if (cacheRect.y < 0)
						cacheRect.y = 0;
					if (cacheRect.x + cacheRect.w > fullDesiredW)
						cacheRect.x = fullDesiredW - cacheRect.w;
					if (cacheRect.y + cacheRect.h > (fullDesiredH + 0))
						cacheRect.y = (fullDesiredH - cacheRect.h) + 0;

					Logger.info("Moved cache rect.  Old y: " + oldY
							+ ", new y: " + cacheRect.y);

					// invalidate everything
					this.dirtyFlags |= 0x100;
					dirty = true;
					renderCacheDirty = true;
					blitEntireRenderCache = true;
					pDirtyRect = null;
				}
			}

			int cacheOffX = (subCache && cacheRect != null) ? cacheRect.x : 0;
			int cacheOffY = (subCache && cacheRect != null) ? cacheRect.y : 0;

			// The parent clip is saved here, restored after cache drawing and at the end, then
			// released.
			Rct parentClip = UiFactory.getRct();
			parentClip.getClip(g);

			Rct parentDirty = null;
			Rct clip = null;

			// This is a pooled copy, because pDirtyRect is reassigned below. It is copied back and
			// released at the end.
			if (pDirtyRect != null) {
				parentDirty = UiFactory.getRct();
				parentDirty.set(pDirtyRect);
			}

			System.currentTimeMillis();
			boolean draw = true;
			int childrenDrawn = 0;

			if (renderCacheDirty == true) {

				pDirtyRect = null;

				myW = cacheW;
				myH = cacheH;

				g = renderCache.getGraphics();
				if (dirty) {
					g.setClip(0, 0, cacheW, cacheH);
				} else if (childrenDirtyRect) {
					// The stored child dirty rect is shifted in place from content to cache
					// coordinates, so its values change with each call that reaches here.
					pDirtyRect = cached_renderCacheDirtyRect;
					pDirtyRect.x += paddingL - cacheOffX;
					pDirtyRect.y += paddingT - cacheOffY;;
					g.setClip(pDirtyRect.x, pDirtyRect.y, pDirtyRect.w,
							pDirtyRect.h);
				} else if (childrenDirty) {
					g.setClip(0, 0, cacheW, cacheH);
				}

				clip = UiFactory.getRct();
				clip.getClip(g);

				/* PAINT BACKGROUND COLOR */
				if ((dirty || pDirtyRect != null) && getFlag(1)) {

					g.setColor(getColor());
					g.fillRect(0, 0, cacheW, cacheH);

					if (bgImages != null) {

						GImage bgImg = getBackgroundImage();
						if (bgImg != null) {

							boolean elastic = getFlag(10);
							final int tileX = getFlag(8) ? 0
									: 1;
							final int tileY = getFlag(9) ? 0
									: 1;

							if (elastic) {

								int[] coords = bgElasticCoords;

								UiUtil
										.drawElasticImage(bgImg, 0, 0, cacheW,
												cacheH, coords, g,
												(pDirtyRect != null));
							} else {
								UiUtil.drawTiledImage(bgImg, 0, 0, cacheW,
										cacheH, tileX, tileY, g);
							}
						}
					}

				}

				boolean checkVisible = true;

				int myX1 = myX + paddingL;
				int myY1 = myY + paddingT;
				int myW1 = myW - (paddingL + paddingR);
				int myH1 = myH - (paddingT + paddingB);

				if (dirty || pDirtyRect != null) {

					// drawSelf must see its offset relative to the cache window, so offsetY is
					// swapped for cacheOffY and restored right after.
					int offY = offsetY;
					offsetY = cacheOffY;
					drawSelf(myX1 - cacheOffX, myY1 - cacheOffY,
							cacheW - (paddingL + paddingR), cacheH
									- (paddingT + paddingB), g);
					offsetY = offY;
				}

				// draw children of this node..

				if (children != null && children.size() > 0) {

					// prerender children

					prerenderChildren(myX1 - cacheOffX, myY1 - cacheOffY,
							cacheW - (paddingL + paddingR), cacheH
									- (paddingT + paddingB), dirty, pDirtyRect,
							g);
					// After prerendering, children draw against the cache clip, with the graphics
					// clip opened to the whole cache.
					if (pDirtyRect != null) {

						pDirtyRect.set(clip);
						g.setClip(0, 0, cacheW, cacheH);
					}

					boolean checkSequentialClip = getLayoutFlag(8);

					for (int i = 0; i < getNumChildren(); i++) {

						Node node = (Node) children.elementAt(i);

						if (node != null && node instanceof Rect) {
							Rect child = (Rect) node;

							if (child == null
									|| dirty
									|| pDirtyRect != null
									|| (child.dirtyFlags & 0xff00) != 0) {

								if (child != null
										&& child.getFlag(2)
										&& child.activity >= 0) {

									boolean validRegion = true;

									// Only children that are not themselves dirty and have layout
									// flag 9 are tested against the clip.
									if (checkVisible
											&& (child.dirtyFlags & 0x100) == 0
											&& child
													.getLayoutFlag(9)) {

										validRegion = clip
												.intersects(
														myX1 - cacheOffX
																+ child.rect.x,
														myY1 - cacheOffY
																+ child.rect.y,
														child.rect.w,
														child.rect.h);
									}

									// - optimization - assumes items are
									// ordered
									// sequentially
									// (checkSequentialClip) and breaks out if
									// this
									// object falls after current clip region

									if (!validRegion) {
										// Only when children are in vertical order (layout flag 8)
										// can a child below the clip end the loop. Otherwise it is
										// only skipped.
										if (checkSequentialClip
												&& !clip
														.intersectsBottom(myY1
																+ child.rect.y
																- cacheOffY)) {
											break;
										} else {
											continue;
										}
									}

									if (child.draw(myX1 - cacheOffX, myY1
											- cacheOffY, dirty, pDirtyRect, g,
											this)) {
										childrenDrawn++;
									}
								}
							}
						}

					} // for childList
				}
			}

			parentClip.setClip(parentG);

			// switch to the position on the parent graphics..

			pDirtyRect = parentDirty;

			myX = pX + rect.x;
			myY = pY + rect.y;

			myW = rect.w;
			myH = rect.h;

			if (layoutScrollbar && this.scrollbar.rect != null
					&& this.scrollbar.getFlag(29)) {
				myW -= this.scrollbar.rect.w;
			}

			if (!dirty && !blitEntireRenderCache && pDirtyRect == null
					&& cached_dirtyRect != null) {
				pDirtyRect = cached_dirtyRect;
				// The stored dirty rect is shifted in place from content to parent coordinates
				// before it limits the blit.
				pDirtyRect.x += (myX - offsetX) + paddingL;
				pDirtyRect.y += (myY - offsetY) + paddingT;

				parentG.clipRect(pDirtyRect.x, pDirtyRect.y, pDirtyRect.w,
						pDirtyRect.h);
			} else if (!dirty && !blitEntireRenderCache && pDirtyRect != null) {
				parentG.clipRect(pDirtyRect.x, pDirtyRect.y, pDirtyRect.w,
						pDirtyRect.h);
			}

			// set clipping rectangle to visible point on screen..

			if (getFlag(5))
				parentG.clipRect(myX, myY, myW, myH);

			clip = clip == null ? UiFactory.getRct() : clip;
			clip.getClip(parentG);

			// draw the rendered image on the screen

			draw = (dirty || pDirtyRect != null || childrenDrawn > 0 || blitEntireRenderCache);

			if (draw) {

				// clip off the part scrolled past the end of the content

				if (offsetY > (desiredH - myH)) {
					// This clips off the blank region scrolled past the end of the content. For
					// example, desiredH 500, myH 200 and offsetY 350 give overdrag 50 and a clip
					// height of 150.
					int overdrag = (offsetY + myH) - desiredH;
					parentG.clipRect(myX, myY, myW, myH - overdrag);
				}

				// The cache image starts at the window origin, so its position is corrected by
				// cacheOffX and cacheOffY.
				parentG.drawImage(renderCache, myX - offsetX + cacheOffX, myY
						- offsetY + cacheOffY);
				clip.setClip(parentG);
			}

			// clear immediate space outside self

			if (blitEntireRenderCache) {
				dirty = true;
				this.dirtyFlags |= 0x100;

				if (!getFlag(4)) {
					// Unless flag 4 is set, the strip exposed by dragging past either end is
					// filled with the background color.
					if (offsetY < 0) {
						parentG.setColor(getColor());
						parentG.fillRect(myX, myY, myW, -offsetY);
					} else if (offsetY > (desiredH - myH)) {
						int overdrag = (offsetY + myH) - desiredH;
						parentG.setColor(getColor());
						parentG.fillRect(myX, (myY + myH) - overdrag, myW,
								overdrag);
					}
				}
			}

			boolean drawBorder = false;

			if (getFlag(0)
					&& (dirty || pDirtyRect != null || (dirtyFlags & 0x8000) > 0))
				drawBorder = true;

			if (drawBorder)
				drawBorder(myX, myY, myW, myH, parentG);

			/* FOREGROUND ELEMENTS... */

			// overlay children are drawn in front of the cached content.

			if (overlayChildren != null && overlayChildren.size() > 0) {

				clip.setClip(parentG);

				for (int i = 0; i < overlayChildren.size(); i++) {

					Node node = (Node) overlayChildren.elementAt(i);
					if (node != null && node instanceof Rect) {

						Rect child = (Rect) node;

						if (child != null && child.rect != null
								&& child.getFlag(2)
								&& child.activity >= 0) {

							if (dirty
									|| childrenDirty
									|| pDirtyRect == null
									|| pDirtyRect.intersects(
											child.rect.x + myX, child.rect.y
													+ myY, child.rect.w,
											child.rect.h)) {

								child.draw(myX, myY, true, pDirtyRect, parentG,
										this);
							}
						}
					}
				}
			}

			boolean drawScrollbar = false;
			if (this.scrollbar != null && this == this.scrollbar.parent
					&& this.scrollbar.rect != null
					&& this.scrollbar.isScrollable()) {

				if (dirty || pDirtyRect != null
						|| (this.scrollbar.dirtyFlags & 0x100) > 0) {
					drawScrollbar = true;
				}
			}

			if (drawScrollbar) {

				// A dirty scrollbar gets a null dirty rect so it repaints fully. setClip replaces
				// the clip here, and it is restored below.
				Rct rct = (this.scrollbar.dirtyFlags & 0x100) > 0 ? null
						: pDirtyRect;

				parentG.setClip(this.scrollbar.rect.x + myX,
						this.scrollbar.rect.y + myY, this.scrollbar.rect.w,
						this.scrollbar.rect.h);

				this.scrollbar.draw(myX, myY, dirty, rct, parentG, this);
			}

			// restore clipping..
			parentClip.setClip(parentG);

			UiFactory.releaseRct(parentClip);

			if (pDirtyRect != null && parentDirty != null)
				pDirtyRect.set(parentDirty);

			if (parentDirty != null)
				UiFactory.releaseRct(parentDirty);

			if (clip != null)
				UiFactory.releaseRct(clip);

			if (UiManager.isRenderLogging())
				Logger.stopTiming("drawCached");

			return true;

		}

		return false;
	} // drawCached

} // Rect
