package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import java.util.Vector;

/**
 * Base ui node class.  This extends the base Node class and
 * implements the Drawable interface.
 *
 */
public class Rect extends Node implements Drawable {
    public int x = 0;
    public int y = 0;
    public int w = 0;
    public int h = 0;

    /**
     * Position relative to the parent's content origin. draw reads this, not x, y, w and h.
     */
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

    // Pointer to the 'virtual' render parent.
    public Drawable rParent = null;

    /**
     * Held relative to this rect's content origin.
     */
    private Rct cached_dirtyRect = null;

    public int[] bgElasticCoords = null;
    public Vector bgImages = null;
    public Vector overlayChildren = null;
    public Scrollbar scrollbar = null;


    /**
     * Draw this rect.
     */
    public boolean draw
            (int pX, int pY, boolean drawAll, Rct pDirtyRect, GGraphics g, Drawable renderParent)
    {
        boolean dirty, childrenDirty, childrenDirtyRect;
        Vector overlayDirtyRects; // used to track children's dirtiness which is drawn in overlay
        Scrollbar scroller;
        Rct clip, oldClip, dirtyRect;
        int myW, myH, myX, myY;
        Node node;
        Rect child;

        // Bits used here: 0x100 marks this rect dirty, 0x200 dirty children, 0x400 a children
        // dirty rect. Any bit in 0xFF00 makes a child worth visiting.
        dirty = (drawAll || ((dirtyFlags & 0x100) > 0) ? true : false);
        childrenDirty = ((dirtyFlags & 0x200) > 0) ? true : false;
        childrenDirtyRect = ((dirtyFlags & 0x400) > 0) ? true : false;

        // Hidden (flag 2 off), activity -1, or no valid rect: nothing is drawn and false is
        // returned.
        if (!getFlag(2) || activity == -1 || rect == null || !rect.isValid()) {
            // invalid draw request
            if (((rect == null) || !rect.isValid()) &&
                UiManager.isRenderLogging())
            {
                Logger.error("** Rect.draw(): " + name + " has no valid rect!  Exiting.");
                if (rect != null) {
                    Logger.error(" * rect: " + rect);
                }
            }
            return false;
        }

        myW = rect.w;
        myH = rect.h;
        myX = pX + rect.x;
        myY = pY + rect.y;
        scroller = null;
        dirtyRect = null;

        // A dirty area that misses this rect is dropped so it triggers no partial redraw here.
        if (pDirtyRect != null &&
            !pDirtyRect.intersects(myX, myY, myW, myH))
        {
            pDirtyRect = null;
        }

        // The cached path is tried only when content is larger than the rect and flag 14 is set.
        // If it draws, the normal path is skipped.
        if (getFlag(14) &&
            ((desiredW > rect.w) || (desiredH > rect.h)))
        {
            if (UiManager.isRenderCaching(this)) {
                if (drawCached(pX, pY, drawAll, pDirtyRect, g, renderParent)) {
                    return true;
                }
            }
        }

        if (dirty || childrenDirty || childrenDirtyRect || (pDirtyRect != null)) {
            // Add this rect's area to the dirty region ahead of time.
            if (!drawAll && dirty &&
                !(this instanceof Scrollbar))/* don't draw scrollbar dirtyrect, its handled below */
            {
                // Registers the area before drawing. The scrollbar is excluded because its area is
                // drawn at 452.
                UiManager.addDirtyRect(getLastAbsX(), getLastAbsY(), myW, myH);
            }

            // Get our scroller.
            if (scrollbar != null &&
                this == scrollbar.parent &&
                scrollbar.getFlag(30))
            {
                scroller = scrollbar;
            }

            if (getFlag(11)) {}

            // Calc the size taken up by the scrollbar, if it overlaps our parent.
            if (scroller != null &&
                scrollbar.rect != null &&
                scrollbar.getFlag(29))
            {
                // A scrollbar with flag 29 overlaps the content, so its width is removed. For
                // example, w 200 and a 6 wide bar leave 194.
                myW -= scrollbar.rect.w;
            }

            // Set the render parent as our current parent
            // if our parent != the specified renderParent.
            if (renderParent != parent) {
                rParent = renderParent;
            } else {
                rParent = null;
            }

            // A full redraw covers every partial case, so the partial dirty rect and the children
            // flags are dropped.
            if (dirty) {
                // Tag this for later, so our children
                // know that we're dirty.
                dirtyFlags |= 0x100;

                pDirtyRect = null;
                childrenDirty = false;
                childrenDirtyRect = false;
            }

            if (getFlag(11)) {}

            // Save the parent's clip.
            clip = UiFactory.getRct();
            clip.getClip(g);

            if (childrenDirtyRect &&
                ((pDirtyRect == null) || !pDirtyRect.intersects(myX, myY, myW, myH)))
            {
                // Use the cached dirty area, moved into this rect's content coordinates.
                pDirtyRect = cached_dirtyRect;
                // Moves the cached area from content-relative to absolute coordinates in place.
                // For example, paddingL 2, myX 10 and offsetX 5 add 7 to x. The block at 368
                // applies the inverse.
                pDirtyRect.x += paddingL + myX - offsetX;
                pDirtyRect.y += paddingT + myY - offsetY;
            }

            // Save the parent's current dirty rect.
            if (pDirtyRect != null) {
                // Keep a copy because pDirtyRect is overwritten at 261 and restored at 464, so the
                // caller's object holds its original value on return.
                dirtyRect = UiFactory.getRct();
                dirtyRect.set(pDirtyRect);
                // Clip the dirty rect.
                pDirtyRect.clipRect(g);
            }

            // Draw the border..
            if (getFlag(0) &&
                (dirty || (pDirtyRect != null) || ((dirtyFlags & 0x8000) > 0)))
            {
                drawBorder(myX, myY, myW, myH, g);
            }

            // Clip the area so we only draw things in the content area.
            if (getFlag(5)) {
                // Content clip excludes the border. For example, myW 100, borderL 2 and borderR 3
                // give width 95.
                g.clipRect(myX + borderL, myY + borderT, myW - (borderL + borderR), myH - (borderT + borderB));
            }

            // Content clip, used for culling children and for resetting the dirty rect.
            oldClip = UiFactory.getRct();
            oldClip.getClip(g);

            // BACKGROUND STUFF
            // if dirty...
            if (dirty || (pDirtyRect != null)) {
                g.setColor(getColor());
                if (getFlag(1)) {
                    g.fillRect(myX + borderL, myY + borderT, myW - (borderL + borderR), myH - (borderT + borderB));

                } else if ((offsetY < 0) && !getFlag(3)) {
                    g.fillRect(myX + borderL, myY + borderT, myW - (borderL + borderR), -offsetY - borderT);

                } else if (((desiredH > myH) &&
                          (offsetY > (desiredH - myH)) &&
                          !getFlag(3)))
                {
                    g.fillRect(
                        myX + borderL, myY + borderT,
                        myW - (borderL + borderR),
                        offsetY - (desiredH - myH) - borderB);
                }

                if (bgImages != null) {
                    GImage bg = getBackgroundImage();
                    if (bg != null) {
                        boolean elastic = getFlag(10);
                        int tileX = (getFlag(8) ? 0 : 1);
                        int tileY = (getFlag(9) ? 0 : 1);

                        if (elastic) {
                            UiUtil.drawElasticImage(
                                bg, myX + borderL, myY + borderT,
                                myW - (borderL + borderR),
                                myH - (borderT + borderB),
                                bgElasticCoords, g, (pDirtyRect != null));
                        } else {
                            UiUtil.drawTiledImage(
                                bg, myX + borderL, myY + borderT,
                                myW - (borderL + borderR),
                                myH - (borderT + borderB),
                                tileX, tileY, g);
                        }
                    }
                }
            }

            // False only when there is no dirty rect and the content fits, or clipping (flag 5) is
            // off. Then every child is drawn without culling.
            boolean checkVisible =
                (((pDirtyRect == null) &&
                  (((desiredW <= myW) && (desiredH <= myH)) ||
                   !getFlag(5))) ? false : true);

            // Give ourselves a draw cycle.
            if (dirty || (pDirtyRect != null)) {
                // Content origin is shifted by padding minus scroll offset. For example, myX 10,
                // paddingL 4 and offsetX 30 give -16.
                drawSelf(
                    (myX + (paddingL - offsetX)),
                    (myY + (paddingT - offsetY)),
                    (myW - (paddingL + paddingR)),
                    (myH - (paddingT + paddingB)),
                    g);
            }

            // in-flow children render.
            overlayDirtyRects = null;
            if (children != null && children.size() > 0) {

                prerenderChildren(
                    (myX + (paddingL - offsetX)),
                    (myY + (paddingT - offsetY)),
                    (myW - (paddingL + paddingR)),
                    (myH - (paddingT + paddingB)),
                    dirty, pDirtyRect, g);

                // prerenderChildren may change the clip. Reset the dirty rect to the content clip,
                // then rebuild that clip from the parent's clip.
                if (pDirtyRect != null) {
                    // Reset the dirty rect to the content clip and restore the parent's clip.
                    pDirtyRect.set(oldClip);
                    clip.setClip(g);

                    if (getFlag(5)) {
                        g.clipRect(myX + borderL, myY + borderT, myW - (borderL + borderR), myH - (borderT + borderB));
                    }
                }

                // From here the four values describe the scrolled content area. 349 recomputes
                // them.
                myX += (paddingL - offsetX);
                myY += (paddingT - offsetY);
                myW -= (paddingL + paddingR);
                myH -= (paddingT + paddingB);

                // for performance issues, if we're dirty, we dont care about overlayChildren
                boolean checkSequentialClip = getLayoutFlag(8);
                // Overlay dirty tracking is only needed on a partial redraw with overlay children
                // present.
                if (!dirty && (overlayChildren != null) &&
                    (childrenDirty || (pDirtyRect != null)))
                {
                    overlayDirtyRects = new Vector();

                }

                for (int i=0; i<getNumChildren(); ++i) {
                    node = (Node)this.children.elementAt(i);

                    // Make sure the child is valid, skipping it if not.
                    if (!(node != null && node instanceof Rect)) {
                        continue;
                    }
                    child = (Rect)node;

                    if (!(dirty || (pDirtyRect != null) ||
                        (child == null) || ((child.dirtyFlags & 0xFF00) != 0)))
                    {
                        continue;
                    }

                    // If we are not visible or activity < 0, skip.
                    if (!(child != null &&
                        child.getFlag(2) &&
                        child.activity >= 0 &&
                        child.rect != null))
                    {
                        continue;
                    }

                    if (checkVisible) {
                        // Skips a child whose bottom is above this rect's top edge.
                        if ((child.rect.y + myY + child.rect.h < this.rect.y + pY)) {
                            continue;
                        }

                        // Layout flag 8 assumes children are ordered top to bottom. The first
                        // child starting below this rect ends the loop, so any later sibling is
                        // never drawn.
                        if (checkSequentialClip) {
                            // non-spanning layout mode... assume rect is below sibling
                            if ((child.rect.y + myY) > (this.rect.y + pY + this.rect.h)) {
                                break;
                            }
                        }

                        if (((child.dirtyFlags & 0xFF00) == 0) &&
                            child.getLayoutFlag(9) &&
                            !oldClip.intersects(child.rect.x + myX, child.rect.y + myY, child.rect.w, child.rect.h))
                        {
                            // A clean child starting at or below the clip's bottom means later
                            // siblings are below it too when layout flag 8 is set. Otherwise only
                            // this child is skipped.
                            if (checkSequentialClip && (pDirtyRect == null) &&
                                !oldClip.intersectsBottom(child.rect.y + myY))
                            {
                                break;
                            } else {
                                continue;
                            }
                        }
                    }

                    // Ok NOW we can call the child's draw method
                    child.draw(myX, myY, dirty, pDirtyRect, g, this);

                    // if dirty, dont track these
                    if (!dirty && (overlayDirtyRects != null) &&
                        ((child.dirtyFlags & 0x100) > 0))
                    {
                        // Track our child's dirty area. This will get us an accurate
                        // region on the screen to redraw overlay children that
                        // intersect these child rects.
                        overlayDirtyRects.addElement(child.rect);
                    }
                }
            }

            // restore our previous coordinates (removes paddingT & paddingL offsets).
            myX = pX + rect.x;
            myY = pY + rect.y;
            myW = rect.w;
            myH = rect.h;

            // Calc the size taken up by the scrollbar, if it overlaps our parent.
            if (scroller != null &&
                scrollbar.rect != null &&
                scrollbar.getFlag(29))
            {
                myW -= scrollbar.rect.w;
            }

            // top-level dirty rect stuff
            if (!dirty &&
                (pDirtyRect != null) &&
                (overlayDirtyRects != null) &&
                (cached_dirtyRect != null))
            {
                // Stores the dirty area relative to the content origin by subtracting the same
                // offset that 162 adds.
                cached_dirtyRect.x =
                    pDirtyRect.x -
                    (paddingL + myX - offsetX);
                cached_dirtyRect.y =
                    pDirtyRect.y -
                    (paddingT + myY - offsetY);
                cached_dirtyRect.w = pDirtyRect.w;
                cached_dirtyRect.h = pDirtyRect.h;
                overlayDirtyRects.addElement(cached_dirtyRect);
            }

            // Overlay children render..
            if (overlayChildren != null &&
                overlayChildren.size() > 0)
            {
                // Overlays are clipped to the parent's clip and the whole rect, border included,
                // not to the content clip.
                clip.setClip(g);

                if (getFlag(5)) {
                    g.clipRect(myX, myY, myW, myH);
                }

                for (int i=0; i<overlayChildren.size(); ++i) {
                    node = (Node)this.overlayChildren.elementAt(i);

                    // Make sure the child is valid, skipping it if not.
                    if (!(node != null && node instanceof Rect)) {
                        continue;
                    }
                    child = (Rect)node;

                    if (!(child != null &&
                        child.rect != null &&
                        child.getFlag(2) &&
                        child.activity >= 0))
                    {
                        continue;
                    }

                    // A clean overlay child is drawn once for each dirty region it overlaps, with
                    // that region as its dirty rect. Overlapping three regions means three draws.
                    if (!dirty &&
                        ((child.dirtyFlags & 0x100) == 0) &&
                        (overlayDirtyRects != null) &&
                        (overlayDirtyRects.size() > 0))
                    {
                        // One of our children is dirty, so draw only
                        // overlapping overlay children.
                        for (int j=0; j<overlayDirtyRects.size(); ++j) {
                            Rct olDirty = (Rct)overlayDirtyRects.elementAt(j);
                            if (!olDirty.intersects(
                                child.rect.x + paddingL + offsetX,
                                child.rect.y + paddingT + offsetY,
                                child.rect.w, child.rect.h))
                            {
                                continue;
                            }

                            // set the overlay dirty area as the pDirty.
                            olDirty.x += paddingL + myX + offsetX;
                            olDirty.y += paddingT + myY + offsetY;

                            child.draw(myX, myY, dirty, olDirty, g, this);

                            olDirty.x -= (paddingL + myX + offsetX);
                            olDirty.y -= (paddingT + myY + offsetY);
                        }

                    } else {
                        // Draw all overlay children.
                        child.draw(myX, myY, dirty, pDirtyRect, g, this);
                    }
                }
            }

            // Ok now lets show our scroller stuff..
            if (
                (scrollbar != null) &&
                (this == scrollbar.parent) &&
                scrollbar.isScrollable() &&
                (scrollbar.rect != null) &&
                (
                 (((scrollbar.dirtyFlags & 0x100) > 0) ||
                  (dirty || (pDirtyRect != null)))
                 )
                )
            {
                // Replaces the clip with the scrollbar area rather than intersecting it.
                g.setClip(
                    scrollbar.rect.x + myX,
                    scrollbar.rect.y + myY,
                    scrollbar.rect.w, scrollbar.rect.h);
                scrollbar.draw(myX, myY, dirty, pDirtyRect, g, this);
            }

            // The parent's clip must be back before returning. The pooled Rct objects are released
            // after they are last used.
            clip.setClip(g); // set our *original* clip before moving on.
            UiFactory.releaseRct(clip);

            if (pDirtyRect != null && dirtyRect != null) {
                // Restore the dirty rect we were given.
                pDirtyRect.set(dirtyRect);
            }

            if (dirtyRect != null) {
                UiFactory.releaseRct(dirtyRect);
            }

            if (oldClip != null) {
                UiFactory.releaseRct(oldClip);
            }

            return true;
        }
        // nothing to draw
        return false;
    }

    /**
     * Hook, empty here. Called before in-flow children with the content area.
     */
    public void prerenderChildren(int myX, int myY, int myW, int myH, boolean drawAll, Rct pDirtyRect, GGraphics g)
    {}

    public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g)
    {}

    public boolean arrangeChildren(int myW, int myH)
    {
        return false;
    }

    /**
     * Null or unknown method names do nothing. The result is always null.
     */
    public Object execute(String method, String arg1, String arg2, String arg3) {
        if (method != null) {
            if (method.equalsIgnoreCase("removeChild")) {
                this.removeChild(arg1);
            }
            else if (method.equalsIgnoreCase("addEvent")) {
                Event evt;
                String trigger;

                evt = UiFactory.createEvent(arg1);
                trigger = arg2;
                this.addEvent(evt, trigger);
            }
        }
        return null;
    }

    /**
     * Simple rect class.
     */
    static public class Rct {
        /**
         * reset() puts these sentinel values back. isValid() rejects them, and any width or height
         * of 0 or less.
         */
        public int x = 9999999;
        public int y = 9999999;
        public int w = -1;
        public int h = -1;

        public Rct() {
            reset();
        }

        public Rct(int ax, int ay, int aw, int ah) {
            set(ax, ay, aw, ah);
        }

        public String toString() {
            return " (" + x + "," + y + "," + w + "," + h + ") ";
        }

        public void reset() {
            x = y = 9999999;
            w = h = -1;
        }

        public boolean isValid() {
            return ((x != 9999999) &&
                    (y != 9999999) &&
                    (w > 0) &&
                    (h > 0));
        }

        /**
         * A null argument leaves the values unchanged.
         */
        public void set(Rct rect) {
            if (rect != null) {
                x = rect.x;
                y = rect.y;
                w = rect.w;
                h = rect.h;
            }
        }

        public void set(int ax, int ay, int aw, int ah) {
            x = ax;
            y = ay;
            w = aw;
            h = ah;
        }

        public void getClip(GGraphics g) {
            x = g.getClipX();
            y = g.getClipY();
            w = g.getClipWidth();
            h = g.getClipHeight();
        }

        public void setClip(GGraphics g) {
            if (g != null) {
                g.setClip(x, y, w, h);
            }
        }

        public void clipRect(GGraphics g) {
            if (g != null) {
                g.clipRect(x, y, w, h);
            }
        }

        public boolean intersects(Rct r) {
            return intersects(r.x, r.y, r.w, r.h);
        }

        /**
         * Basic rect collision detect. Returns true if passed rect overlaps eachother.
         */
        public boolean intersects(int ax, int ay, int aw, int ah) {
            // Edges are exclusive: (0,0,10,10) and (10,0,5,5) do not intersect.
            return ((ax + aw) > x) && (ax < (x + w)) &&
                    ((ay + ah) > y) && (ay < (y + h));
        }

        /**
         *  Basic rect collision detect for top/sides . Returns true if passed rect
         *  overlaps eachother on the top and side edges, but not the bottom.
         */
        public boolean intersectsTopSides(int ax, int ay, int aw, int ah) {
            // Ignores the bottom edge, so any area below the top counts.
            return ((ax + aw) > x) && (ax < (x + w)) &&
                    ((ay + ah) > y);
        }

        /**
         *  Basic rect collision detect for bottom edge.
         */
        public boolean intersectsBottom(int ay) {
            // True if ay is above the bottom edge.
            return ay < (y + h);
        }

        /**
         * returns true if this rectangle contains the given rectangle.
         */
        public boolean contains(int ax, int ay, int aw, int ah) {
            // Edges are inclusive: an equal rect is contained.
            return (ax >= x) && (ay >= y) &&
                    ((ax + aw) <= (x + w)) &&
                    ((ay + ah) <= (y + h));
        }

        public boolean isContained(int ax, int ay, int aw, int ah) {
            return (x >= ax) && (y >= ay) && (x + w <= ax + aw) && (y + h <= ay + ah);
        }

        //true if the argument *rect* is contained by this instance.
        public boolean contains(Rct rect) {
            if (rect == null) {
                return false;
            }
            return (rect.x >= x) && (rect.y >= y) &&
                    ((rect.x + rect.w) <= (x + w)) &&
                    ((rect.y + rect.h) <= (y + h));

        }

        //as in instance *i* contained by the argument *rect*.
        public boolean isContained(Rct rect) {
            if (rect == null) {
                return false;
            }
            return (x >= rect.x) && (y >= rect.y) &&
                    ((x + w) <= (rect.x + rect.w)) &&
                    ((y + h) <= (rect.y + rect.h));

        }

        /**
         * returns this rectangle after it has been intersected with
         * the given rectangle.
         */
        public Rct setToIntersection(int cx, int cy, int cw, int ch) {
            // An invalid rect is returned unchanged. No overlap leaves w or h at 0 or less, which
            // isValid() then rejects. For example, (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
            int x1, y1, x2, y2;

            if (!isValid()) {
                return this;
            }

            x1 = x + w;
            y1 = y + h;
            x2 = cx + cw;
            y2 = cy + ch;

            if (cx > x) {
                x = cx;
            }
            if (cy > y) {
                y = cy;
            }
            if (x2 < x1) {
                x1 = x2;
            }
            if (y2 < y1) {
                y1 = y2;
            }

            w = x1 - x;
            h = y1 - y;

            return this;
        }

        /**
         * returns this rectangle after it has been united with
         * the given rectangle.
         */
        public Rct setToUnion(int cx, int cy, int cw, int ch) {
            // An invalid rect takes the argument as is. For example, (0,-5,10,10)... more
            // precisely, (0,0,10,10) with (5,-5,10,10) gives (0,-5,15,15).
            int x2 = cx + cw;
            int y2 = cy + ch;

            if (!isValid()) {
                w = cw;
                x = cx;
                h = ch;
                y = cy;
            } else {
                if (cx < x) {
                    w += x - cx;
                    x = cx;
                }
                if (cy < y) {
                    h += y - cy;
                    y = cy;
                }
            }

            int x1 = x + w;
            int y1 = y + h;

            if (x2 > x1) {
                w += (x2 - x1);
            }
            if (y2 > y1) {
                h += (y2 - y1);
            }

            return this;
        }
    } // Rct

}
