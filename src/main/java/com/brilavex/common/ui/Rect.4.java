package com.brilavex.common.ui;

import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeUtil;
import java.util.Vector;

/**
 * The Rect class contains methods and properties for UI rectangles, the
 * representations of key objects on the screen.
 */
public class Rect extends Node implements Drawable {
    // Basic Properties -------------------------------------------------------

    /** ABS X location */
    public int x = 0;
    /** ABS Y location */
    public int y = 0;
    /** Either requested W or actual W (see getW() and getW(int)) */
    public int w = 0;
    /** Either requested H or actual H (see getH() and getH(int)) */
    public int h = 0;

    /** Bounds used to validate offsets and update the scrollbar */
    public Rct rect = null;

    /** Horizontal Offset of content */
    public int offsetX = 0;
    /** Vertical Offset of content */
    public int offsetY = 0;
    /** Desired W as calculated by calcDesiredSize */
    public int desiredW = 0;
    /** Desired H as calculated by calcDesiredSize */
    public int desiredH = 0;

    // Spacing, Padding, Justification ----------------------------------------

    /** horizontal and vertical alignment */
    public int alignX = 0;
    /**
     * 3 matches neither center (1) nor bottom (4) in getY(int), so by default y is used as given.
     */
    public int alignY = 3;

    public int justifyX = 2;
    public int justifyY = 2;

    /** top, left, bottom, right */
    public int paddingT = 0;
    public int paddingL = 0;
    public int paddingB = 0;
    public int paddingR = 0;
    /** border widths */
    public int borderT = 0;
    public int borderL = 0;
    public int borderB = 0;
    public int borderR = 0;

    // Dirtyness --------------------------------------------------------------

    /** A mask of the dirty flags */
    public int dirtyFlags = 0;

    // Advanced Properties ----------------------------------------------------
    /** The drawable parent of this Rect */
    public Drawable rParent = null;
    // States -----------------------------------------------------------------

    /** The current state */
    public int state = 0;
    /** The color per state; -1 means not set */
    public int[] color = { 0xffffff, 0xffffffff, 0xffffffff, 0xffffffff };
    /** The gradient image shown at the bottom edge of scrollable content */
    public Img fadeImage = null;
    /** The fade color; -1 means derived from the normal color */
    public int fadeColor = 0xffffffff;
    /**
     * Height in pixels of the fade image, used when it is created.
     */
    public int fadeHeight = 20;
    /** Additional rects that follow this rect's state */
    public Vector stateList = null;

    /** The scrollbar kept in step with the content offsets */
    public Scrollbar scrollbar = null;
    /** Whether changes are synchronized through the UiManager */
    public boolean synch = false;

    public boolean setState(int newState, boolean synchState) {
        if (getFlag(11)) {
            int a = 1;
            int i = a + 1;
        }

        if (newState == state) {
            return false;
        }

        // Activity -1 refuses every change. Activity 0 only lets the rect turn grey (state 3).
        switch (activity) {
            case -1: return false;
            case 0:
                if (newState != 3) {
                    return false;
                }
                break;
        }

        // The "leaving" event fires while state still holds the old value, and the "entering"
        // event fires only after the assignment. Keep this order.
        if (events != null) {
            switch (state) {
                case 0:
                    handleEvent(UiFactory.ON_DENORMAL, this);
                    break;
                case 1:
                    handleEvent(UiFactory.ON_DEFOCUS, this);
                    break;
                case 2:
                    handleEvent(UiFactory.ON_DESELECT, this);
                    break;
                case 3:
                    handleEvent(UiFactory.ON_DEGREY, this);
                    break;
                default:
                    break;
            }
        }

        state = newState;

        if (events != null) {
            switch (state) {
                case 0:
                    handleEvent(UiFactory.ON_NORMAL, this);
                    break;
                case 1:
                    handleEvent(UiFactory.ON_FOCUS, this);
                    break;
                case 2:
                    handleEvent(UiFactory.ON_SELECT, this);
                    break;
                case 3:
                    handleEvent(UiFactory.ON_GREY, this);
                    break;
                default:
                    break;
            }
        }

        boolean changeOnState = getInputFlag(25);
        if (changeOnState) {
            if (getFlag(11)) {
                // if at this point we're dirty, then the state color isn't changing properly.
            }

            setDirty();
        }

        // propagate the state to the children (if enabled) and to the state list
        Vector sl = null;
        for (int t = 0; t < 2; t++) {
            switch (t) {
                // Children follow only when input flag 17 is set. Rects in stateList always get
                // the chance. Either way, each target must have input flag 19.
                case 0: sl = (getInputFlag(17) ? children : null); break;
                case 1: sl = stateList;     break;
            }
            if (sl != null && sl.size() > 0) {
                for (int i = 0; i < sl.size(); i++) {
                    Node n = (Node) sl.elementAt(i);
                    if (n != null && n instanceof Rect) {
                        Rect r = (Rect) n;
                        if (r.getInputFlag(19)) {
                            boolean loading = r.isLoading;
                            // Marks the target as loading only for the nested call, then restores
                            // its own previous value, so its lazy size calculation is skipped
                            // while it follows this state.
                            if (changeOnState) {
                                r.isLoading = true;
                            }
                            // Passes false so only the rect where the change started synchronizes
                            // through the UiManager.
                            r.setState(state, false);
                            r.isLoading = loading;
                        }
                    }
                }
            }
        }

        // The scrollbar always follows the state, with the same loading guard as the children.
        if (scrollbar != null) {
            boolean loading = scrollbar.isLoading;
            if (changeOnState) {
                scrollbar.isLoading = true;
            }
            scrollbar.setState(state, false);
            scrollbar.isLoading = loading;
        }

        if (synch && synchState) {
            UiManager.synch(this, "set", "state", get("state"));
        }

        return true;
    }

    public void setPadding(int padT, int padL, int padB, int padR) {
        if (padT != paddingT ||
            padL != paddingL ||
            padB != paddingB ||
            padR != paddingR) {
            paddingT = padT;
            paddingL = padL;
            paddingB = padB;
            paddingR = padR;
            // Uses the same dirty bit as width and height changes, since padding alters the size.
            setDirty(32);
            childrenChanged(null); // make sure parents adjust right
        }
    }

    /**
     * Sets the width of the border. The padding is raised to at least the
     * border width on each side.
     */
    public void setBorderWidth(int bordT, int bordL, int bordB, int bordR) {
        if (bordT != borderT ||
            bordL != borderL ||
            bordB != borderB ||
            bordR != borderR) {
            borderT = bordT;
            borderL = bordL;
            borderB = bordB;
            borderR = bordR;

            // use the larger of border and padding on each side
            int padT = paddingT;
            int padL = paddingL;
            int padB = paddingB;
            int padR = paddingR;

            // Padding is raised to at least the border width on each side. For example padding 2
            // and border 5 give padding 5. A smaller border never lowers the padding.
            if (borderL > padL) {
                padL = borderL;
            }
            if (borderR > padR) {
                padR = borderR;
            }
            if (borderT > padT) {
                padT = borderT;
            }
            if (borderB > padB) {
                padB = borderB;
            }

            // NOTE: setting padding triggers a setDirty if it changed
            if (padT == paddingT && padL == paddingL &&
                padB == paddingB && padR == paddingR) {
                // Padding is unchanged, so only the border redraw bit is set.
                setDirty(128);
            } else {
                setPadding(padT, padL, padB, padR);
            }
        }
    }

// ************************** ACTIVITY RELATED METHODS **********************

    public void select() {
        final boolean logInput = UiManager.isInputLogging();
        Vector sl = (getInputFlag(18) ? children : null);

        if (logInput) {
            Logger.info("SELECT: " + this.name + "; select all children: " + (sl != null));
        }

        // Children are selected before this rect's own SELECT handler and select event. Only
        // children with input flag 20 are included, and only when input flag 18 is set.
        if (sl != null && sl.size() > 0) {
            for (int i = 0; i < sl.size(); i++) {
                Node n = (Node) sl.elementAt(i);
                if (n != null && n instanceof Rect) {
                    Rect r = (Rect) n;
                    if (r.getInputFlag(20)) {
                        if (logInput) {
                            Logger.info("** -- " + this.name + " calling SELECT on child: " + r.name);
                        }
                        r.select();
                    }
                }
            }
        }

        if (events != null) {
            handleEvent(UiFactory.SELECT, this);
        }

        if (getInputFlag(16)) {
            sendSelectEvent();
        }
    }

    public boolean hold() {
        boolean handled = false;

        final boolean logInput = UiManager.isInputLogging();
        Vector sl = (getInputFlag(18) ? children : null);

        if (logInput) {
            Logger.info("HOLD: " + this.name + "; hold all children: " + (sl != null));
        }

        if (sl != null && sl.size() > 0) {
            for (int i = 0; i < sl.size(); i++) {
                Node n = (Node) sl.elementAt(i);
                if (n != null && n instanceof Rect) {
                    Rect r = (Rect) n;
                    if (r.getInputFlag(20)) {
                        if (logInput) {
                            Logger.info("** -- " + this.name + " calling SELECT on child: " + r.name);
                        }
                        // |= rather than || so that every child is held even after one has handled
                        // it.
                        handled |= r.hold();
                    }
                }
            }
        }

        if (events != null) {
            // The result is true if any child or this rect handled the hold.
            handled |= handleEvent(UiFactory.HOLD, this);
        }
        return handled;
    }

    /** sends an item select event carrying the full path of this rect */
    protected void sendSelectEvent() {
        Event evt = UiFactory.createEvent(UiFactory.ITEM_SELECT_EVENT.getType());
        evt.addData("path", NodeUtil.getFullPath(this));
        UiManager.sendEvent(evt, this);
    }

    // ------------------------------------------------------------------------

    // VISIBLITY METHODS ----------------------------------------------------

    /** update the visible flag and the dirtyFlags */
    public void setVisible(boolean vis) {
        if (vis != getFlag(2)) {
            if (vis && !getFlag(15)) {
                // the dirty flag is set and the parents are only told that a child is dirty,
                // instead of calling setDirty on this rect.
                dirtyFlags |= 1;
                // Both the node parent and the drawable parent are told, since they may differ.
                if (parent != null && parent instanceof Rect) {
                    ((Rect) parent).childDirty(false);
                }
                if (rParent != null && rParent instanceof Rect) {
                    ((Rect) rParent).childDirty(false);
                }
            } else {
                // This path is taken for hiding and for showing when flag 15 is set.
                dirtyFlags &= ~(1);
                // turn the visible flag on before marking dirty
                setFlag(2, true);
                setDirty(15);
            }

            // When hiding, the flag was forced on for the setDirty above; this is the line that
            // actually clears it.
            setFlag(2, vis);

            if (events != null) {
                handleEvent((vis ? UiFactory.ON_VISIBLE : UiFactory.ON_INVISIBLE), this);
            }

            if (synch) {
                UiManager.synch(this, "set", "visible", "" + vis);
            }

        }
    }

    /** clamps the content offsets to the scrollable range */
    protected void validateOffsets() {
        if (rect == null) {
            return; // nothing to validate against yet
        }

        // A zero offset is never changed. Otherwise offsets are clamped to 0..desired-visible. For
        // example desiredH 300, rect.h 100 and offsetY 250 give 200. When the content fits, a
        // positive offset is left as it is here.
        if (offsetY != 0 && rect.isValid()) {
            if (offsetY < 0 || desiredH == 0) {
                offsetY = 0;
            } else if (desiredH > rect.h) {
                if (offsetY > desiredH - rect.h) {
                    offsetY = desiredH - rect.h;
                }
            }
        }

        if (offsetX != 0 && rect.isValid()) {
            if (offsetX < 0 || desiredW == 0) {
                offsetX = 0;
            } else if (desiredW > rect.w) {
                if (offsetX > desiredW - rect.w) {
                    offsetX = desiredW - rect.w;
                }
            }
        }
    }

    /**
     * Return whether this rect is visible.
     *
     * @return true if the visible flag is set
     */
    public boolean getVisible() {
        return getFlag(2);
    }

    /**
     * Return the current absolute X location, relative to the parent rect. Note,
     * that if the x:align value was set to either HCENTER or RIGHT, the x location will
     * still be set at 0; these aligned positions are not returned.
     *
     * @return int the current absolute X location
     */
    public int getX() {
        return x;
    }

    /**
     * Return the current absolute Y location, relative to the parent rect
     * @return int the current absolute Y location
     */
    public int getY() {
        return y;
    }

    /**
     * Return the current absolute X location, relative to the parent rect. Note,
     * that the x:align value will be taken into account in the returned value.
     *
     * @param parentW - the parent width
     * @return int the current absolute X location
     */
    public int getX(int parentW) {
        int myX = x;
        if (getLayoutFlag(0)) {
            // With the percent flag, x is a percent of the free space. For example parentW 200,
            // width 50 and x 50 give (150 * 50) / 100 = 75. Alignment is then added on top.
            myX = ((parentW - getW(parentW)) * x) / 100;
        }
        switch (alignX) {
            case 1: myX += ((parentW - getW(parentW)) / 2); break;
            case 2: myX += parentW - getW(parentW);         break;
        }
        return myX;
    }

    /**
     * Return the current absolute Y location, relative to the parent rect. Note,
     * that the y:align value will be taken into account in the returned value.
     *
     * @param parentH - the parent height
     * @return int the current absolute Y location
     */
    public int getY(int parentH) {
        int myY = y;
        if (getLayoutFlag(1)) {
            myY = ((parentH - getH(parentH)) * y) / 100;
        }
        // Vertical alignment uses 1 for center and 4 for bottom. The default of 3 adds nothing.
        switch (alignY) {
            case 1: myY += ((parentH - getH(parentH)) / 2); break;
            case 4: myY += parentH - getH(parentH);         break;
        }
        return myY;
    }

    /** @see setX(String) */
    public void setX(int newX) {
        // Leaves the percent flag as it is, so on a percent rect this sets a new percent.
        if (x != newX) {
            setDirty(16);
            x = newX;
            if (synch) {
            }
        }
    }

    /** @see setY(String) */
    public void setY(int newY) {
        if (y != newY) {
            setDirty(16);
            y = newY;
            if (synch) {
            }
        }
    }

    /**
     * Sets the x layout property. May be a percent (ends in % sign)
     *
     * @param newX a String representation of the x position, either numeric or numeric with % sign
     */
    public void setX(String newX) {
        boolean newPct = false;
        // A trailing "%" makes x a percent of the parent's free space. A non-numeric remainder,
        // including "%" alone, makes parseInt throw NumberFormatException.
        if (newX.endsWith("%")) {
            newPct = true;
            newX = newX.substring(0, newX.length() - 1);
        }

        int intX = Integer.parseInt(newX);
        if (intX != x || newPct != getLayoutFlag(0)) {
            setDirty(16);
            setLayoutFlag(0, newPct);
            x = intX;
        }

        if (synch) {
        }

    }

    /**
     * Sets the y layout property. May be a percent (ends in % sign)
     *
     * @param newY a String representation of the y position, either numeric or numeric with % sign
     */
    public void setY(String newY) {
        boolean newPct = false;
        if (newY.endsWith("%")) {
            newPct = true;
            newY = newY.substring(0, newY.length() - 1);
        }

        int intY = Integer.parseInt(newY);
        if (intY != y || newPct != getLayoutFlag(1)) {
            setDirty(16);
            setLayoutFlag(1, newPct);
            y = intY;
        }

        if (synch) {
        }

    }

    /**
     * Return the current absolute W, possibly determined by the desiredW
     * and the calculation of the children's width and locations.
     *
     * @return the current absolute W, possibly determined by the desiredW
     *         and the calculation of the children's width and locations.
     */
    public int getW() {
        if (w == 0 && desiredW == 0 && !isLoading) {
            // Only computes when neither an explicit nor a desired width exists. A fixed height
            // bounds the children; otherwise the previous desiredH is used.
            calcDesiredSize(0, (h > 0 && !getLayoutFlag(5) && !getLayoutFlag(3) ? h : desiredH));
        }
        // For fill rects this returns the raw w, which is the signed offset (for example -10). Use
        // getW(int) for the resolved width.
        return (w <= 0 && !getLayoutFlag(4) ? desiredW : w);
    }

    /**
     * Return the current absolute H, possibly determined by the desiredH
     * and the calculation of the children's height and locations.
     *
     * @return the current absolute H, possibly determined by the desiredH
     *         and the calculation of the children's height and locations.
     */
    public int getH() {
        if (h == 0 && desiredH == 0 && !isLoading) {
            // Mirror of getW(): a fixed, non-fill, non-percent width bounds the children's height
            // calculation.
            calcDesiredSize((w > 0 && !getLayoutFlag(4) && !getLayoutFlag(2) ? w : desiredW), 0);
        }
        return (h <= 0 && !getLayoutFlag(5) ? desiredH : h);
    }

    /**
     * Return the width, taking into account the percent, fill and max width.
     *
     * @param parentW the width of the parent rect
     * @return the resolved width of this rect
     */
    public int getW(int parentW) {
        final boolean isPercent = getLayoutFlag(2);
        final boolean isFill = getLayoutFlag(4);
        final boolean isMax = getLayoutFlag(6);
        int myW;
        if (isFill) {
            if (isPercent) {
                // With fill, w is an offset from the parent width. For example w = -10 and parentW
                // = 200 give 190, or 180 when percent is also set.
                myW = (w + 100) * parentW / 100;
            } else {
                myW = parentW + w;
            }
        } else {
            if (isPercent) {
                myW = (w * parentW) / 100;
            } else {
                myW = this.w;
            }
        }

        // Called for its side effect: it computes desiredW lazily, which the expressions below
        // rely on.
        getW();
        // With the max flag, the smaller of desiredW and the computed width wins. A plain width of
        // 0 falls back to desiredW.
        return (isMax ? (desiredW > myW ? myW : desiredW) :
            (!isPercent && !isFill ? (myW == 0 ? desiredW : myW) : myW));
    }

    /**
     * Return the height, taking into account the percent, fill and max height.
     *
     * @param parentH the height of the parent rect
     * @return the resolved height of this rect
     */
    public int getH(int parentH) {
        final boolean isPercent = getLayoutFlag(3);
        final boolean isFill = getLayoutFlag(5);
        final boolean isMax = getLayoutFlag(7);

        int myH;
        if (isFill) {
            if (isPercent) {
                myH = (h + 100) * parentH / 100;
            } else {
                myH = parentH + h;
            }
        } else {
            if (isPercent) {
                myH = (h * parentH) / 100;
            } else {
                myH = this.h;
            }
        }
        getH();
        return (isMax ? (desiredH > myH ? myH : desiredH) :
            (!isPercent && !isFill ? (myH == 0 ? desiredH : myH) : myH));
    }

    /** @see setW(String) */
    public void setW(int newW) {
        // Leaves the percent and fill flags as they are, so the new number is read under the
        // current mode.
        if (w != newW) {
            setDirty(32);
            w = newW;
            if (synch) {
                UiManager.synch(this, "set", "w", "" + newW);
            }
        }
    }

    /** @see setH(String) */
    public void setH(int newH) {
        if (h != newH) {
            setDirty(32);
            h = newH;
            if (synch) {
                UiManager.synch(this, "set", "h", "" + newH);
            }
        }
    }

    /**
     * Sets the w layout property. May be a percent (ends in % sign), or it can be
     * fill, "fill", "fill+x", "fill-x" where x is a numeric value (100 means 100 pixels
     * bigger / smaller than the parent container's width)
     *
     * @param newW a String representation of the width position, either numeric, numeric with % sign, or "fill"
     */
    public void setW(String newW) {
        boolean newPct = false;
        boolean newFill = false;
        // The "%" is stripped before the fill test, so "fill-10%" sets both percent and fill.
        // getW(200) then gives (-10 + 100) * 200 / 100 = 180.
        if (newW.endsWith("%")) {
            newPct = true;
            newW = newW.substring(0, newW.length() - 1);
        }
        if (newW.startsWith("fill")) {
            newFill = true;
            if (newW.length() > 5) {
                char sign = newW.charAt(4);
                // Keeps the sign for "fill-x" but drops a leading '+'. For example "fill-20" gives
                // -20, "fill+20" gives 20, and plain "fill" gives 0. At least two characters must
                // follow "fill", so "fill5" is read as 0, and any other sign character reaches
                // parseInt as is.
                newW = newW.substring(4);
                switch (sign) {
                    case '+': newW = newW.substring(1); break;
                    case '-': break;
                }
            } else {
                newW = "0";
            }
        }

        int intW = Integer.parseInt(newW);
        if (intW != w || newPct != getLayoutFlag(2) ||
                newFill != getLayoutFlag(4)) {
            setDirty(32);
            setLayoutFlag(2, newPct);
            setLayoutFlag(4, newFill);
            w = intW;
        }
        if (synch) {
            // This sends the stripped number text, not the input: "50%" goes out as "50" and
            // "fill+20" as "20". It is sent even when nothing changed.
            UiManager.synch(this, "set", "w", "" + newW);
        }

    }

    /**
     * Sets the h layout property. May be a percent (ends in % sign), or it can be
     * fill, "fill", "fill+x", "fill-x" where x is a numeric value (100 means 100 pixels
     * bigger / smaller than the parent container's height)
     *
     * @param newH a String representation of the height position, either numeric, numeric with % sign, or "fill"
     */
    public void setH(String newH) {
        boolean newPct = false;
        boolean newFill = false;
        if (newH.endsWith("%")) {
            newPct = true;
            newH = newH.substring(0, newH.length() - 1);
        }
        if (newH.startsWith("fill")) {
            newFill = true;
            if (newH.length() > 5) {
                char sign = newH.charAt(4);
                newH = newH.substring(4);
                switch (sign) {
                    case '+': newH = newH.substring(1); break;
                    case '-': break;
                }
            } else {
                newH = "0";
            }

        }
        int intH = Integer.parseInt(newH);
        if (intH != h || newPct != getLayoutFlag(3) ||
            newFill != getLayoutFlag(5)) {
            setDirty(32);
            setLayoutFlag(3, newPct);
            setLayoutFlag(5, newFill);
            h = intH;
        }
        if (synch) {
            UiManager.synch(this, "set", "h", "" + newH);
        }

    }

    public void setJustifyX(int justify) {
        if (this.justifyX != justify) {
            this.justifyX = justify;
            setDirty();
        }
    }

    public void setJustifyY(int justify) {
        if (this.justifyY != justify) {
            this.justifyY = justify;
            setDirty();
        }
    }

    public int getJustifyX() {
        return this.justifyX;
    }

    public int getJustifyY() {
        return this.justifyY;
    }

    /**
     * Determine the area taken up by all the children for the purpose of drawing
     * them.
     *
     * @param maxW - the maximum width allowed by the parent for calculating the desired W
     * @param maxH - the maximum height allowed by the parent for calculating the desired H
     */
    protected void calcDesiredSize(int maxW, int maxH) {
        if (isLoading) {
            return;
        }
        int numChildren = getNumChildren();
        if (numChildren == 0) {
            return;
        }

        boolean fillW = getLayoutFlag(4);
        boolean fillH = getLayoutFlag(5);
        boolean percentW = getLayoutFlag(2);
        boolean percentH = getLayoutFlag(3);
        // A dimension is only calculated when it has no explicit size and is neither fill nor
        // percent.
        boolean calcW = !(fillW || percentW) && w == 0;
        boolean calcH = !(fillH || percentH) && h == 0;


        if (calcW || calcH) {
            int myW = (w > 0 && !fillW && !percentW) ? w : desiredW;
            int myH = (h > 0 && !fillH && !percentH) ? h : desiredH;

            // Children are laid out inside the padding. A size of 0 means no bound was known.
            if (myW > 0) {
                myW -= (paddingL + paddingR);
            }

            if (myH > 0) {
                myH -= (paddingT + paddingB);
            }

            int minX = 999999;
            int minY = 999999;
            int maxX = 0;
            int maxY = 0;
            for (int i = 0; i < numChildren; i++) {
                // track the bounds covered by the children
                Node child = getChild(i);
                if (child != null && child instanceof Rect) {
                    Rect rChild = (Rect) child;
                    // Each child recalculates first, so the getX/getW calls below see fresh
                    // desired sizes.
                    rChild.calcDesiredSize(myW, myH);
                    int childX1 = rChild.getX(myW);
                    int childX2 = childX1 + rChild.getW(myW);
                    int childY1 = rChild.getY(myH);
                    int childY2 = childY1 + rChild.getH(myH);
                    if (childX1 < minX) {
                        minX = childX1;
                    }
                    if (childX2 > maxX) {
                        maxX = childX2;
                    }
                    if (childY1 < minY) {
                        minY = childY1;
                    }
                    if (childY2 > maxY) {
                        maxY = childY2;
                    }
                }
            }

            int desiredW = this.desiredW;
            int originalDesiredH = desiredH;

            if (calcW) {
                // Only the far edges count. For example, padding 4 on each side and children
                // reaching x 100 give desiredW 108.
                this.desiredW = paddingL + maxX + paddingR;
            }
            if (calcH) {
                desiredH = paddingT + maxY + paddingB;
            }
            // Only a change in desiredH tells the parent; a change in width alone does not.
            if (parent != null && desiredH != originalDesiredH) {
                if (getFlag(11)) {

                }
                parent.childrenChanged(this);
            }
        }
    }

    /** sets the scrollbar values from the offsets and the desired size,
     *  when the rect is valid
     */
    protected void updateScrollbar() {
        if (scrollbar != null && rect != null && rect.isValid()) {
            // Orientation comes from the scrollbar's own shape: taller than wide means vertical.
            boolean verticalSB = scrollbar.h > scrollbar.w;
            int ph = rect.h;
            int pw = rect.w;
            if (verticalSB) {
                if (desiredH > ph) {
                    // The guard above keeps both divisors positive. For example rect.h 100,
                    // desiredH 400 and offsetY 150 give 25% visible and 150 * 100 / 300 = 50%
                    // scrolled.
                    int pctVisible = (ph * 100) / desiredH;
                    int pctScrolled = (offsetY * 100) / (desiredH - ph);
                    scrollbar.setScroll(pctVisible, pctScrolled, this);
                } else {
                    // All content fits, so nothing is visible to scroll.
                    scrollbar.setScroll(0, 0, this);
                }
            } else { // horizontal scrollbar
                if (desiredW > pw) {
                    int pctVisible = (pw * 100) / desiredW;
                    int pctScrolled = (offsetX * 100) / (desiredW - pw);
                    scrollbar.setScroll(pctVisible, pctScrolled, this);
                } else {
                    scrollbar.setScroll(0, 0, this);
                }
            }
        }
    }

    protected void updateFadeImage() {
        if (!getFlag(6)) {
            if (fadeImage != null) {
                fadeImage.setVisible(false);
            }
        } else {
            // Created once. fadeHeight and the fade color are read only here, so later changes to
            // them do not reach an existing image.
            if (fadeImage == null) {
                fadeImage = (Img) UiFactory.createNode("image");
                if (fadeImage == null) {
                    return;
                }

                fadeImage.name = "fadeImage";
                fadeImage.setW("fill");
                fadeImage.setH(fadeHeight);
                // 4 is bottom alignment in getY(int), so the fade sits on the bottom edge.
                fadeImage.alignY = 4;
                fadeImage.setFlag(1, false);
                fadeImage.setFlag(3, true);
                fadeImage.setFlag(2, false);
                fadeImage.setFlag(28, false);
                fadeImage.setLayoutFlag(11, true);
                fadeImage.tileX = 0;

                // set image to linear gradient
                int color = getFadeColor();
                // The first two colors have their alpha bits cleared; the last two keep the full
                // fade color.
                GImage img = UiUtil.createGradientImage(128, fadeHeight,
                        color & 0x00ffffff,
                        color & 0x00ffffff,
                        color, color);
                if (img != null) {
                    fadeImage.setImage(img, 0);
                }

                addChild(fadeImage);
            }

            // now set the visible flag, after the image has been added
            if (fadeImage != null && rect != null) {
                // Shown only while content remains below the visible area. For example desiredH
                // 300, rect.h 100 and offsetY 200 hide it.
                fadeImage.setVisible(this.desiredH > rect.h && offsetY < desiredH - rect.h);
            }
        }
    }

    public int getFadeColor() {
        // When unset, the normal color is used with its alpha forced to fully opaque.
        return fadeColor != 0xffffffff ? fadeColor : color[0] | 0xff000000;
    }

    /**
     * Index is the state: 0 normal, 1 focus, 2 select, 3 grey. An unset (-1) grey color falls back
     * to normal. Select falls back to focus, then to normal. Out-of-range states use normal.
     */
    public int getColor() {
        int st = state;
        if (st == 3 && color[st] == -1) {
            st = 0;
        }
        if (st == 2 && color[st] == -1) {
            st = 1;
        }
        if (st == 1 && color[st] == -1) {
            st = 0;
        }
        return (st < color.length && st > -1 ? color[st] : color[0]);
    }

    public void setColor(int col, int st) {
        // States outside 0..3 are ignored.
        if (st >= 0 && st < 4) {
            color[st] = col;
            // Marks dirty only when st is the current state, even if the current state's color
            // falls back to st.
            if (st == state) {
                setDirty();
            }
            if (synch) {
            }
        }
    }

    public void setTransparent(boolean transp) {
        // Flag 3 is the transparency flag that setFlag and getFlag read here.
        if (transp != getFlag(3)) {
            setFlag(3, transp);
            setDirty();
            if (synch) {
                UiManager.synch(this, "set", "transp", "" + transp);
            }
        }
    }

}
