package com.brilavex.common.ui;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Node;

import java.util.Vector;

/**
 * A custom container layout element which arranges its children in either rows or columns.
 *
 */
public class Layout extends Rect {

    /**
     * Flag indicating that we have already laid children out. This is necessary since
     * determining child's height etc can be an expensive process
     */
    public static final int IS_LAID_OUT = 30;

    // layout attributes
    public int spacing = 0; // spacing between the children
    public int layoutX = LAYOUT_LEFT; // how to align children along x-axis: LEFT by default
    public int layoutY = LAYOUT_TOP; // how to align children along y-axis: TOP by default
    public int layoutStyle = LAYOUT_ROWS; // whether to arrange children in rows or columns: default is rows

    /**
     * LAYOUT_NONE is 0 both as a style and as an alignment; on an axis it leaves children's
     * positions untouched.
     */
    public static final int LAYOUT_NONE = 0;
    public static final int LAYOUT_1_COLUMN = 1; // arrange children in a single column
    public static final int LAYOUT_1_ROW = 2; // arrange children in a single row
    public static final int LAYOUT_COLUMNS = 3; // arrange children in columns (i.e. down first then over)
    public static final int LAYOUT_ROWS = 4; // when no layoutStyle is set, this is the default: arrange in rows (i.e. over first then down)

    /**
     * The x and y alignments share one numbering. LAYOUT_CENTER and LAYOUT_JUSTIFY serve either
     * axis, and a value meant for the other axis matches no case and keeps children at the start.
     */
    public static final int LAYOUT_LEFT = 1; // The default: left-align children
    public static final int LAYOUT_RIGHT = 2; // right-align children
    public static final int LAYOUT_TOP = 3; // The default: top-align children
    public static final int LAYOUT_BOTTOM = 4; // bottom-align children
    public static final int LAYOUT_CENTER = 5; // center children in the layout
    public static final int LAYOUT_JUSTIFY = 6; // justify children in the layout


    // override the constructors to initialize new flags
    public Layout() {
        super();
        setFlag(1, false); // default is non-fading
    }

    public Layout(final Layout orig) {
        // this() runs first, then copy() overwrites the fields with those of orig.
        this();
        copy(orig);
    }

    @Override
    public void copy(final Node node) {
        super.copy(node);
        // A source that is not a Layout copies only what super.copy copies; spacing and the layout
        // settings keep their current values.
        if (node instanceof Layout) {
            final Layout lay = (Layout) node;
            spacing = lay.spacing;
            layoutX = lay.layoutX;
            layoutY = lay.layoutY;
            layoutStyle = lay.layoutStyle;
        }
    }

    /**
     * Invalidates the arrangement of this layout unless the changed child is the one
     * currently being laid out.
     */
    @Override
    public void childrenChanged(final Node child) {

        if (getFlag(11)) {
        }
        // A null child means the layout itself changed, which is what the setters pass. Only the
        // child currently being measured is ignored.
        if ((child == null) || (child != layoutChild)) {

            // Clearing this makes the next arrangeChildren call do a full pass instead of
            // returning at once.
            setFlag(IS_LAID_OUT, false);

            // 0. reset the desired dimensions of the Layout if the children are changing or we are changing
            // since we want it to be recalculated again.
            if (((rect != null) &&
                    ((((rect.w == desiredW) && (desiredW != 0)) || ((rect.h == desiredH) && (desiredH != 0))))) ||
                    (getLayoutFlag(7) || getLayoutFlag(6))) {

                // a change to Layout may affect its parent's size so notify
                if (parent != null) {
                    parent.childrenChanged(this);
                }

                if (rParent != null) {
                    rParent.childrenChanged(this);
                }
            }

            if (getFlag(11)) {
            }

            // Zeroing the desired size after the parents are notified makes getW/getH report 0
            // until the next calcDesiredSize, unless w or h is set explicitly. A parent Layout
            // sees that zero and measures this layout again.
            desiredH = 0;
            desiredW = 0;

            setDirty(32);

        } else {
            if (getFlag(11)) {
            }
        }
    }

    /**
     * Changing any padding will affect alignment so kick off a
     * childrenChange event
     */
    @Override
    public void setPadding(final int padT, final int padL, final int padB, final int padR) {
        // Unchanged padding triggers no relayout.
        if ((padT != paddingT) || (padL != paddingL) || (padB != paddingB) || (padR != paddingR)) {

            if (paddingT != padT) {
                paddingT = padT;
            }
            if (paddingL != padL) {
                paddingL = padL;
            }
            if (paddingB != padB) {
                paddingB = padB;
            }
            if (paddingR != padR) {
                paddingR = padR;
            }

            // call childChanged on this also to cause a rearrangement
            childrenChanged(null);
        }
    }

    /**
     * Sets the space between children
     *
     * @param spacing - a space in pixels
     */
    public void setSpacing(final int spacing) {

        if (spacing != this.spacing) {
            this.spacing = spacing;
            childrenChanged(null);
        }
    }

    public void setLayoutX(final int align) {
        if (layoutX != align) {
            layoutX = align;
            childrenChanged(null);
        }
    }

    public void setLayoutY(final int align) {
        if (layoutY != align) {
            layoutY = align;
            childrenChanged(null);
        }
    }

    public void setLayoutStyle(final int style) {
        if (layoutStyle != style) {
            if (getFlag(11)) {
            }
            layoutStyle = style;
            setLayoutFlag(8, layoutStyle == LAYOUT_1_COLUMN);
            childrenChanged(null);
        }
    }

    /**
     * Need to redefine desiredW to be way it behaves by default
     * since we also use it as an internal dimension.
     */
    @Override
    public int getW() {
        // A positive w, or layout flag 4, makes w the answer; otherwise the size from the last
        // arrangement is returned. A child with w 0 and flag 4 can also become the fill child of a
        // single row.
        return (w > 0 || getLayoutFlag(4)) ? w : desiredW;
    }

    /**
     * Need to redefine desiredH to be way it behaves by default
     * since we also use it as an internal dimension.
     */
    @Override
    public int getH() {
        // A positive h, or layout flag 5, makes h the answer. A child with h 0 and flag 5 can
        // become the fill child of a single column.
        return (h > 0 || getLayoutFlag(5)) ? h : desiredH;
    }

    // child which is being laid out and whose dimensions are temporary: changes to it do not
    // invalidate the Layout while it is being laid out
    public Rect layoutChild = null;

    /**
     * Overriding components to correctly handle a (width, height) of (0,0)
     */
    @Override
    protected void calcDesiredSize(final int maxW, final int maxH) {
        if (getFlag(11)) {
        }
        // Resetting first means a layout that skips the arrangement below reports a desired size
        // of 0.
        desiredH = 0;
        desiredW = 0;

        if (getFlag(11)) {
        }

        // This must be cleared before arrangeChildren runs, or a flag left from an earlier pass
        // makes it return at once.
        setFlag(IS_LAID_OUT, false);
        if (getFlag(2)) {
            if (activity != -1) {
                //arrange this components children 1st (find their positions in rows or columns acc to layout rules)
                // 1. get our maximum width and height.
                int myW = getW(maxW);
                int myH = getH(maxH);
                // correct for 0 width
                if (myW <= 0) {
                    myW = maxW;
                }
                if (myH <= 0) {
                    myH = maxH;
                }
                // take the padding out
                if (myW > 0) {
                    // Padding is only taken from a positive size, so 0 still reaches
                    // arrangeChildren meaning unbounded. Example: maxW 240 with paddingL 8 and
                    // paddingR 8 gives myW 224.
                    myW -= (paddingL + paddingR);
                }
                if (myH > 0) {
                    myH -= (paddingT + paddingB);
                }
                // 2. arrange the children.
                arrangeChildren(myW, myH);
            }
        }
    }

    public void arrangeChildrenIn1Column(int myW, int myH) {
        int cx, cy, cw, ch; // temporary variables for calculating child's x, y, width, and height
        int maxW = 0;
        int totalHeight = 0; // max width of the children, total height of all children
        int i = 0;
        int numVisibleItems = 0;
        // 1. Iterate through children and ask each one for its height. If that is 0, ask it to set its dimensions.

        final boolean canHaveFillChild = (myH > 0);
        Rect fillChild = null;

        Rect child;

        if (getFlag(11)) {
        }

        for (; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }

            // 1.1 skip inactive children
            child = (Rect) o;

            if (child.activity == -1) {
                continue;
            }


            if (child instanceof Scrollbar) {
                final Scrollbar sb = (Scrollbar) child;

                if (sb.getFlag(30)) {
                    if (this == sb.parent) {
                        // somehow we have the scroller inside the block
                        sb.activate(null);
                        // Once the scrollbar is gone every later child moves down one index.
                        // Stepping back keeps the child that now sits at index i from being
                        // skipped.
                        i--; // compensate since we removed the child here
                    }
                }
                continue; // don't add scrollbar to the column
            }

            // check if it's an overlay
            if (child.getLayoutFlag(11)) {
                makeChildOverlay(child);

                // The same index shift applies here. Without stepping back, the child that slides
                // into index i would never be measured.
                i--; // compensate for removing whatever child this is
                continue;
            }

            // While layoutChild points at a child, childrenChanged calls from that child do not
            // clear IS_LAID_OUT or the desired size. Measuring the child here therefore cannot
            // cancel the pass in progress, so layoutChild must go back to null once the child is
            // measured.
            layoutChild = child;

            cw = child.getW(myW);
            ch = 0; // this is set in the if() below

            // Only the first child that qualifies becomes the fill child; later candidates are
            // measured like any other.
            if (canHaveFillChild && (fillChild == null) &&
                    (child.getLayoutFlag(12) || ((child.h == 0) && (child.getLayoutFlag(5))))) {

                // the fillChild gets whatever height is left: it is sized after all its siblings
                fillChild = child;

                fillChild.h = 0;
                fillChild.setLayoutFlag(12, true); // make sure we recalc it at the end

            } else {

                ch = child.getH(myH);

                // A zero width or height means the child has not been sized yet. Layout flag 13
                // forces a re-measure even when both are known.
                if (cw == 0 || ch == 0 || child.getLayoutFlag(13)) { // ask the child to set its dimensions
                    child.calcDesiredSize(myW, myH); // that's the most we can give it
                    cw = child.getW(myW);
                    ch = child.getH(myH);
                }
            }
            layoutChild = null;

            // 1.3 max'em
            if (cw > maxW) {
                maxW = cw;
            }
            totalHeight += ch;

            // Spacing follows every counted child except the one at the last index of children.
            // For example, three children of height 20 with spacing 5 give totalHeight 70.
            if (i < (children.size() - 1)) { // if this it not the last child, add spacing
                totalHeight += spacing;
            }
            numVisibleItems++;
        }

        if (getFlag(11)) {
        }

        // if at this point we encounter a fillChild, then ReArrange it, knowing all its previous siblings
        // are laid out
        if (fillChild != null) { // give fillChild whatever's left on the screen
            layoutChild = fillChild;

            // With a fill child the layout claims the whole height it was offered. Padding is not
            // added on here as it is in the branch below.
            desiredH = myH;
            // The siblings' total height, spacing included, is stored in h as a negative number so
            // the fill child gets what they already use instead of a size of its own. For example,
            // with myH 300 and siblings using 120, h becomes -120 and 180 is left for the fill
            // child.
            fillChild.h = -(totalHeight);

            cw = fillChild.getW(myW);
            ch = fillChild.getH(myH);

            if (cw == 0 || ch == 0 || fillChild.getLayoutFlag(13)) { // ask child to set its dimensions
                fillChild.calcDesiredSize(myW, myH); // that's the most we can give it
                cw = fillChild.getW(myW);
                ch = fillChild.getH(myH);
            }
            if (cw > maxW) {
                maxW = cw;
            }

            layoutChild = null;

        } else { // set desiredH since there no fillChild to do it :)
            if (getFlag(11)) {
            }
            desiredH = paddingT + paddingB + totalHeight;
        }

        // 0 means no height limit was given, so the layout's own desired height becomes the span
        // used for alignment.
        if (myH == 0) {
            myH = desiredH;
        }

        // simply set desired W to be the max W
        desiredW = paddingL + paddingR + maxW;

        // set w to max of desiredW and myW, this will be used as the w for all children
        if (myW == 0) {
            myW = desiredW;
            if (scrollbar != null) {
                desiredW += scrollbar.getW(desiredW); // add in real width back: later the row aligners will subtract it
            }
        }

        // -----2. Now draw the children according to their alignment----

        cx = 0;

        cy = 0; // start at zero
        final int extraH = myH - totalHeight; // how much space we have vertically left around the last row
        int ySpacing = spacing; // default spacing between rows

        // Whole-column alignment only applies when height is left over. A fill child has already
        // taken the rest, and when totalHeight >= myH, extraH would be zero or negative.
        if (layoutY != LAYOUT_TOP && fillChild == null && totalHeight < myH) {
            switch (layoutY) {
                case LAYOUT_BOTTOM: {
                    cy += extraH;
                    break;
                }
                case LAYOUT_CENTER: {
                    cy += (extraH / 2);
                    break;
                }
                case LAYOUT_JUSTIFY: { // like center, but separate rows by extra space
                    // With one item, numVisibleItems - 1 would be zero, so one or two items are
                    // centred as a block instead of spread. Zero items also take this branch.
                    if (numVisibleItems <= 2) { // the draw 1st and last one near edges
                        cy += (extraH / 2);
                    } else {
                        // Example: myH 200, totalHeight 140 and 4 items give ySpacing an extra 60
                        // / 3 = 20.
                        ySpacing += (myH - totalHeight) / (numVisibleItems - 1); // an integer, division leaves some extra height around
                    }
                    break;
                }
            }
        }

        for (i = 0; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }

            child = (Rect) o;

            // 2.1 skip inactive children
            if (child.activity == -1) {
                continue;
            }

            layoutChild = child;

            cw = child.getW(myW);
            ch = child.getH(myH);

            layoutChild = null;

            // now we got the sizes

            cx = 0; // by default starting position is 0 (when alignment == TOP or LEFT)
            // extraW is negative when the child is wider than myW, which puts RIGHT or CENTER
            // children at a negative x.
            final int extraW = myW - cw; // how much space we have left beside the child
            switch (layoutX) {
                case LAYOUT_RIGHT: {
                    cx = extraW;
                    break;
                }
                case LAYOUT_CENTER:
                case LAYOUT_JUSTIFY: {
                    cx = (extraW / 2);
                    break;
                }
            }

            // LAYOUT_NONE on an axis leaves the child's coordinate on that axis as it was.
            if (layoutX != LAYOUT_NONE) {
                child.alignX = 0;
                child.x = cx; // set child to draw at the xpos
            }

            if (layoutY != LAYOUT_NONE) {
                child.alignY = 3;
                child.y = cy;
            }

            cy += (ch + ySpacing); // move down for the next child
        }

        // This is set only after every child has a position. Until childrenChanged or
        // calcDesiredSize clears it, arrangeChildren returns early.
        setFlag(IS_LAID_OUT, true);

        // ----3. At this point non-visible children of layout are calculated
        // calculate my layout for real since parent might depend on me
        validateOffsets();

        updateScrollbar();
        if (getFlag(6)) {
            updateFadeImage();
        }

        layoutChild = null; // nothing else is being laid out
    }

    public void arrangeChildrenIn1Row(int myW, int myH) {
        int cx, cy, cw, ch; // temporary variables for calculating child's x, y, width, and height
        int maxH = 0;
        int totalWidth = 0; // max height of the children, total width of all children
        int i = 0;
        int numVisibleItems = 0;

        // 1. Iterate through children and ask each one for its width. If that is 0, ask it to set its dimensions.

        final boolean canHaveFillChild = (myW > 0);
        Rect fillChild = null;

        Rect child;

        // first we try to fit everyone in with their given widths
        for (; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }

            // 1.1 skip inactive children
            child = (Rect) o;

            if (child.activity == -1) {
                continue;
            }

            if (child instanceof Scrollbar) {
                final Scrollbar sb = (Scrollbar) child;

                if (sb.getFlag(30)) {
                    if (this == sb.parent) {
                        // somehow we have the scroller inside the block
                        sb.activate(null);
                        i--; // compensate since we removed the child here
                    }
                }
                continue; // don't add scrollbar to the row
            }

            // check if it's an overlay
            if (child.getLayoutFlag(11)) {
                makeChildOverlay(child);

                i--; // compensate for removing whatever child this is
                continue;
            }

            layoutChild = child;

            ch = child.getH(myH);
            cw = 0; // this is set in the if() below

            if (canHaveFillChild && (fillChild == null) &&
                    (child.getLayoutFlag(12) || ((child.w == 0) && (child.getLayoutFlag(4))))) {

                // the fillChild gets whatever width is left: it is sized after all its siblings
                fillChild = child;

                fillChild.w = 0;
                fillChild.setLayoutFlag(12, true); // make sure we recalc it at the end

            } else {

                cw = child.getW(myW);

                if (cw == 0 || ch == 0 || child.getLayoutFlag(13)) { // ask the child to set its dimensions
                    child.calcDesiredSize(myW, myH); // that's the most we can give it
                    cw = child.getW(myW);
                    ch = child.getH(myH);
                }
            }
            layoutChild = null;

            // 1.3 max'em
            if (ch > maxH) {
                maxH = ch;
            }
            totalWidth += cw;

            if (i < (children.size() - 1)) { // if this it not the last child, add spacing
                totalWidth += spacing;
            }

            numVisibleItems++;
        }

        if (getFlag(11)) {
        }

        // if at this point we encounter a fillChild, then ReArrange it, knowing all its previous siblings
        // are laid out
        if (fillChild != null) { // give fillChild whatever's left on the screen
            layoutChild = fillChild;

            desiredW = myW;
            // The siblings' total width is stored negated in the same way. For example, with myW
            // 240 and siblings using 90, w becomes -90 and 150 is left for the fill child.
            fillChild.w = -(totalWidth);

            cw = fillChild.getW(myW);
            ch = fillChild.getH(myH);

            if (cw == 0 || ch == 0 || fillChild.getLayoutFlag(13)) { // ask child to set its dimensions
                fillChild.calcDesiredSize(myW, myH); // that's the most we can give it
                cw = fillChild.getW(myW);
                ch = fillChild.getH(myH);
            }
            layoutChild = null;

            if (ch > maxH) {
                maxH = ch;
            }
        } else { // set desiredW since there no fillChild to do it :)
            desiredW = paddingL + paddingR + totalWidth;
        }

        // If no width limit was given, the row's own desired width becomes the span used for
        // alignment.
        if (myW == 0) {
            myW = desiredW;
        }

        // simply set desired H to be the max H
        desiredH = paddingT + paddingB + maxH;

        // set h to max of desiredH and myH, this will be used as the h for all children
        if (myH == 0) {
            myH = desiredH;
            if (scrollbar != null) {
                desiredH += scrollbar.getH(desiredH); // add in real height back
            }
        }

        // -----2. Now draw the children according to their alignment----

        cx = 0;

        cy = 0; // start at zero
        final int extraW = myW - totalWidth; // how much space we have left around the last child
        int xSpacing = spacing; // default spacing between children

        // As in the column case, alignment applies only when there is no fill child and width is
        // left over.
        if (layoutX != LAYOUT_LEFT && fillChild == null && totalWidth < myW) {
            switch (layoutX) {
                case LAYOUT_RIGHT: {
                    cx += extraW;
                    break;
                }
                case LAYOUT_CENTER: {
                    cx += (extraW / 2);
                    break;
                }
                case LAYOUT_JUSTIFY: { // like center, but separate children by extra space
                    if (numVisibleItems <= 2) { // the draw 1st and last one near edges
                        cx += (extraW / 2);
                    } else {
                        // Example: myW 240, totalWidth 180 and 4 children give xSpacing an extra
                        // 60 / 3 = 20.
                        xSpacing += (myW - totalWidth) / (numVisibleItems - 1); // an integer, division leaves some extra width around
                    }
                    break;
                }
            }
        }

        for (i = 0; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }

            child = (Rect) o;

            // 2.1 skip inactive children
            if (child.activity == -1) {
                continue;
            }

            layoutChild = child;

            cw = child.getW(myW);
            ch = child.getH(myH);

            layoutChild = null;

            cy = 0; // by default starting position is 0 (when alignment == TOP or LEFT)
            final int extraH = myH - ch; // how much space we have left above and below the child
            switch (layoutY) {
                case LAYOUT_BOTTOM: {
                    cy = extraH;
                    break;
                }
                case LAYOUT_CENTER:
                case LAYOUT_JUSTIFY: {
                    cy = (extraH / 2);
                    break;
                }
            }

            if (layoutX != LAYOUT_NONE) {
                child.alignX = 0;
                child.x = cx; // set child to draw at the xpos
            }

            if (layoutY != LAYOUT_NONE) {
                child.alignY = 3;
                child.y = cy;
            }

            cx += (cw + xSpacing); // move right for the next child
        }

        setFlag(IS_LAID_OUT, true);

        // ----3. At this point non-visible children of layout are calculated
        // calculate my layout for real since parent might depend on me
        validateOffsets();

        updateScrollbar();
        if (getFlag(6)) {
            updateFadeImage();
        }

        layoutChild = null; // nothing else is being laid out
    }

    public boolean arrangeChildrenInColumns(int myW, int myH) {
        int i, j, cx, cy, cw, ch, colWidth, colHeight;
        Rect child;

        // 1. split children into separate columns
        colWidth = colHeight = 0;

        final Vector cols = new Vector();
        final Vector colHeights = new Vector();
        final Vector colWidths = new Vector();
        Vector col = new Vector(); // current column

        for (i = 0; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }

            // 2.1 skip inactive children
            child = (Rect) o;

            if (child.activity == -1) {
                continue;
            }

            // check if it's an overlay
            if (child.getLayoutFlag(11)) {
                makeChildOverlay(child);
                i--; // compensate for removing whatever child this is
                continue;
            }

            layoutChild = child;

            cw = child.getW(myW);
            ch = child.getH(myH);

            if (cw == 0 || ch == 0 || child.getLayoutFlag(13)) { // ask the child to set its dimensions
                child.calcDesiredSize(myW, myH); // that's the most we can give it
                cw = child.getW(myW);
                ch = child.getH(myH);
            }

            layoutChild = null;

            // first see if the child will fit vertically into current column
            if (col.size() > 0 && ((colHeight + spacing + ch) > myH) && layoutStyle != LAYOUT_1_COLUMN) { // does not fit, make new column

                // finalize last column
                cols.addElement(col);
                // colHeight holds one spacing before every child. Example: heights 30 and 50 with
                // spacing 6 give 92, stored as 86.
                colHeights.addElement(new Integer(colHeight - spacing)); // last spacing garbage
                colWidths.addElement(new Integer(colWidth));

                // reset temp vars and create new column
                col = new Vector();
                colWidth = colHeight = 0;
            }

            // add child
            col.addElement(child);

            if (cw > colWidth) {
                colWidth = cw;
            }

            colHeight += spacing + ch;
        }

        if (col.size() > 0) { // add last column if there is one
            cols.addElement(col);
            colHeights.addElement(new Integer(colHeight - spacing)); // garbage spacing again
            colWidths.addElement(new Integer(colWidth));
        }

        // 2. go through columns and for each determine column width.
        // update my's width at the same time if it is not explicitly set

        cx = 0;
        int totalWidth = 0;
        for (i = 0; i < colWidths.size(); i++) { // see total width
            totalWidth += ((Integer) colWidths.elementAt(i)).intValue();

            if (i < (colWidths.size() - 1)) {
                totalWidth += spacing; // add spacing except for last column
            }
        }

        desiredW = paddingL + paddingR + totalWidth;
        if (myW == 0) {
            myW = desiredW; // make myW the same
        }

        // 3. figure out height and adjust if needed
        colHeight = 0;
        int maxH = 0;
        for (i = 0; i < colHeights.size(); i++) { // see total layout height
            colHeight = ((Integer) colHeights.elementAt(i)).intValue();
            if (colHeight > maxH) {
                maxH = colHeight;
            }
        }

        desiredH = paddingT + paddingB + maxH;
        if (myH == 0) {
            myH = desiredH;
        }

        // 2.2.2 if the column contains fewer elements, adjust layout for the rest of elements if alignment requires
        int colSpacing = spacing; // default spacing
        int extraH;
        for (i = 0; i < cols.size(); i++) {// for each col, draw each child
            // draw children
            cy = 0; // start at zero

            colSpacing = spacing;

            col = (Vector) cols.elementAt(i);

            colHeight = ((Integer) colHeights.elementAt(i)).intValue();
            colWidth = ((Integer) colWidths.elementAt(i)).intValue();
            // When extraH <= 0 the column fills or overflows myH and gets no vertical alignment.
            extraH = myH - colHeight;

            // adjust for empty space
            if (extraH > 0) {
                switch (layoutY) {
                    case LAYOUT_BOTTOM: {
                        cy += extraH;
                        break;
                    }
                    case LAYOUT_CENTER: {
                        cy += (extraH / 2);
                        break;
                    }
                    case LAYOUT_JUSTIFY: { // like center, but separate children by extra space
                        if (col.size() == 1) {
                            cy += (extraH / 2);
                        } else {
                            // Example: extraH 40 in a column of 3 children adds 40 / 2 = 20 to
                            // each gap in that column only.
                            colSpacing += extraH / (col.size() - 1); // an integer, division leaves some extra height around
                        }
                        break;
                    }
                }
            }

            // draw each child
            for (j = 0; j < col.size(); j++) {
                child = (Rect) col.elementAt(j);

                layoutChild = child;

                cw = child.getW(myW);
                ch = child.getH(myH);

                layoutChild = null;

                child.alignX = 0;
                child.alignY = 3; // draw child at an x,y
                child.x = cx;
                child.y = cy;

                // Only CENTER and RIGHT move a narrower child; other layoutX values keep it at the
                // column's left edge.
                if (cw < colWidth) { // there is extra space around the child
                    switch (layoutX) {
                        case LAYOUT_CENTER: { // put the child in the center along the x-axis if narrower than the column
                            child.x += (colWidth - cw) / 2;
                            break;
                        }

                        case LAYOUT_RIGHT: { // push to the right if narrower
                            child.x += colWidth - cw;
                            break;
                        }
                    }
                }

                cy += ch + colSpacing;
            }

            // Columns are separated by plain spacing; colSpacing only widens the gaps within a
            // column.
            cx += spacing + colWidth;
        }

        setFlag(IS_LAID_OUT, true);
        validateOffsets();

        updateScrollbar();
        if (getFlag(6)) {
            updateFadeImage();
        }

        layoutChild = null; // nothing else is being laid out

        return true;
    }

    /**
     * Figures X, Y, W and H for each child and sets the results to each child's x, y, w, and h fields.
     * @param myW  int specifying the maximum width of the view which we need to layout
     * @param myH  int specifying the maximum height of the view which we need to layout
     * @return true  if the layout manager was successful, otherwise false
     */
    @Override
    public boolean arrangeChildren(int myW, int myH) {

        // remember whether the dirty flag was already set so that it can be restored afterwards
        final boolean dirty = ((dirtyFlags & 1) > 0);
        // Bit 1 of dirtyFlags is held set during the pass; logReturn puts it back to the state
        // saved in dirty.
        dirtyFlags |= 1;
        // 1. set's children's x,y,w, and h fields
        if (getFlag(IS_LAID_OUT)) {
            // Positions from the last pass still hold; false tells the caller nothing was
            // arranged.
            return logReturn(dirty, false); // apparently it has been laid out before: one lap is enough
        }

        if ((children == null) || (children.size() == 0)) { // optimization
            // Nothing is marked laid out here, so children added later are arranged on the next
            // call.
            return logReturn(dirty, false); // possibly, children need to be added later
        }

        switch (layoutStyle) {
            case LAYOUT_1_COLUMN: { // arrange in cols
                arrangeChildrenIn1Column(myW, myH);
                return logReturn(dirty, true);
            }

            case LAYOUT_1_ROW: {
                arrangeChildrenIn1Row(myW, myH);
                return logReturn(dirty, true);
            }


            case LAYOUT_COLUMNS: { // arrange in cols
                // Columns wrap on height, so an unbounded height cannot be split. IS_LAID_OUT
                // stays clear, so a later call with a real height tries again.
                if (myH == 0) {
                    return logReturn(dirty, false);
                }
                return logReturn(dirty, arrangeChildrenInColumns(myW, myH));
            }

            case LAYOUT_ROWS: {
                // Rows wrap on width, so an unbounded width returns false and leaves IS_LAID_OUT
                // clear for a later call.
                if (myW == 0) {
                    return logReturn(dirty, false);
                }
                break;
            }

            case LAYOUT_NONE: {
                // Marking the layout as laid out keeps later calls from moving children, which
                // stay where they were put.
                setFlag(IS_LAID_OUT, true);

                return logReturn(dirty, false); // remains where we put it, no arrangement
            }
        }

        int i, j, cx, cy, cw, ch, rowWidth, rowHeight;
        Rect child;

        // 1. split children into separate rows
        rowHeight = rowWidth = 0;

        final Vector rows = new Vector();
        final Vector rowHeights = new Vector();
        final Vector rowWidths = new Vector();
        Vector row = new Vector(); // current row

        for (i = 0; i < children.size(); i++) {

            final Object o = children.elementAt(i);

            if ((o == null) || (!(o instanceof Rect))) {
                continue;
            }
            // 2.1 skip inactive children
            child = (Rect) o;

            if (child.activity == -1) {
                continue;
            }

            // check if it's an overlay
            if (child.getLayoutFlag(11)) {
                makeChildOverlay(child);
                i--; // compensate for removing whatever child this is
                continue;
            }

            layoutChild = child;

            cw = child.getW(myW);
            ch = child.getH(myH);

            if (cw == 0 || ch == 0 || child.getLayoutFlag(13)) { // ask the child to set its dimensions
                child.calcDesiredSize(myW, myH); // that's the most we can give it
                cw = child.getW(myW);
                ch = child.getH(myH);
            }

            layoutChild = null;

            // first see if the child will fit horizontally into current row
            if (row.size() > 0 && ((rowWidth + spacing + cw) > myW) && layoutStyle != LAYOUT_1_ROW) { // does not fit, make new row
                // finalize last row
                rows.addElement(row);
                rowHeights.addElement(new Integer(rowHeight));
                // rowWidth holds one spacing before every child, so one is taken off. Example:
                // widths 40 and 60 with spacing 4 give 4+40+4+60 = 108, stored as 104.
                rowWidths.addElement(new Integer(rowWidth - spacing)); // last spacing garbage

                // reset temp vars and create new row
                row = new Vector();
                rowHeight = rowWidth = 0;
            }

            // add child
            row.addElement(child);

            if (ch > rowHeight) {
                rowHeight = ch;
            }

            rowWidth += spacing + cw;
        }

        if (row.size() > 0) { // add last row if there is one
            rows.addElement(row);
            rowHeights.addElement(new Integer(rowHeight));
            rowWidths.addElement(new Integer(rowWidth - spacing)); // garbage spacing again
        }

        // 2. go through rows and for each determine row height.
        // update my's height at the same time if it is not explicitly set

        cy = 0;
        int totalHeight = 0;
        for (i = 0; i < rowHeights.size(); i++) { // see total row height
            totalHeight += ((Integer) rowHeights.elementAt(i)).intValue();

            if (i < (rowHeights.size() - 1)) {
                totalHeight += spacing; // add spacing except for last row
            }
        }

        desiredH = paddingT + paddingB + totalHeight;
        if (myH == 0) {
            myH = desiredH;// make myH the same
        }

        // 3. figure out width and adjust if needed
        rowWidth = 0;
        int maxW = 0;
        for (i = 0; i < rowWidths.size(); i++) { // see total layout width
            rowWidth = ((Integer) rowWidths.elementAt(i)).intValue();

            if (rowWidth > maxW) {
                maxW = rowWidth;
            }
        }

        desiredW = paddingL + paddingR + maxW;
        if (myW == 0) {
            myW = desiredW; // make myW the same
            if (scrollbar != null) {
                desiredW += scrollbar.getW(desiredW); // add in real width back: later the row aligners will subtract it
            }
        }

        // 2.2 now draw the children according to their alignment
        // set children's x, y, w and h. Note that getW and getH must use myW so that they don't
        // depend on possibly smaller than what we allocated parent's w and h.

        cx = cy = 0;
        int rowSpacing = spacing; // default spacing
        int extraW;
        for (i = 0; i < rows.size(); i++) {// for each row, draw each child
            // draw children
            cx = 0; // start at zero
            rowSpacing = spacing;

            row = (Vector) rows.elementAt(i);

            rowHeight = ((Integer) rowHeights.elementAt(i)).intValue();
            rowWidth = ((Integer) rowWidths.elementAt(i)).intValue();

            // adjust for empty space
            extraW = myW - rowWidth;
            // A row wider than myW gets no alignment and starts at 0.
            if (extraW > 0) {
                switch (layoutX) {
                    case LAYOUT_RIGHT: {
                        cx += extraW;

                        break;
                    }
                    case LAYOUT_CENTER: {
                        cx += (extraW / 2);
                        break;
                    }
                    case LAYOUT_JUSTIFY: { // like center, but separate children by extra space
                        if (row.size() == 1) {
                            cx += (extraW / 2);
                        } else {
                            // Example: myW 200, row width 140 and 3 children add 60 / 2 = 30 to
                            // each gap. Only this row's gaps widen, because rowSpacing is reset
                            // for every row.
                            rowSpacing += extraW
                                    / (row.size() - 1); // an integer, division leaves some extra width around
                        }
                        break;
                    }
                }
            }

            // draw each child
            for (j = 0; j < row.size(); j++) {
                child = (Rect) row.elementAt(j);

                layoutChild = child;

                cw = child.getW(myW);
                ch = child.getH(myH);

                layoutChild = null;

                child.alignX = 0;
                child.alignY = 3;
                child.x = cx;
                child.y = cy;

                // Only BOTTOM and CENTER move a shorter child; any other layoutY leaves it at the
                // row's top.
                if (ch < rowHeight) { // there is extra space around the child
                    switch (layoutY) {
                        case LAYOUT_BOTTOM: { // push to the bottom if shorter than the row
                            child.y += rowHeight - ch;
                            break;
                        }
                        case LAYOUT_CENTER: { // put the child in the center along the y-axis if shorter than the row
                            child.y += (rowHeight - ch) / 2;
                            break;
                        }

                    }
                }
                cx += cw + rowSpacing;
            }
            // Rows are separated by plain spacing; the justified rowSpacing only widens gaps
            // within a row.
            cy += spacing + rowHeight;
        }

        setFlag(IS_LAID_OUT, true);
        validateOffsets();
        updateScrollbar();
        if (getFlag(6)) {
            updateFadeImage();
        }

        layoutChild = null; // nothing else is being laid out

        return logReturn(dirty, true);
    }

    /**
     * Logs the resulting height and restores the dirty flag to the state it had before arranging.
     */
    private boolean logReturn(final boolean dirty, final boolean retval) {
        // This runs on every path through logReturn, so early returns are logged too.
        Logger.info("Height in layout for " + name + ": " + desiredH);
        if (dirty) {
            // Restores bit 1 of dirtyFlags to what arrangeChildren found on entry.
            dirtyFlags |= 1;
        } else {
            dirtyFlags &= ~1;
        }
        return retval;
    }


    /**
     * Set the given attribute to the given value
     *
     * @param aName - the name of the attribute
     * @param aValue - the new string value of that attribute
     * @return true if succeeded in setting the attribute
     */
    @Override
    public boolean set(String aName, String aValue) {
        boolean retVal = false;

        if ((aName != null) && (aValue != null)) {
            // A value starting with '$' names a UiManager property. When no property is found, the
            // literal text, '$' included, is used.
            if ((aValue.length() > 0) && (aValue.charAt(0) == '$')) { // a constant has been used, get it from a hashtable
                final String propVal = UiManager.getProperty(aValue);
                if (propVal != null) {
                    aValue = propVal;
                }
            }

            boolean done = false;
            try {
                // An empty aName makes charAt throw. The catch then prints the error and returns
                // false without trying super.set.
                switch (aName.charAt(0)) {
                    case 'l': {
                        if ((aName.equals("lx") || aName.equals("layoutx"))) {
                            // An unrecognised value leaves layoutX unchanged, but the layout is
                            // still invalidated and the attribute counts as set.
                            if (aValue.equals("left")) {
                                layoutX = LAYOUT_LEFT;
                            } else if (aValue.equals("right")) {
                                layoutX = LAYOUT_RIGHT;
                            } else if (aValue.equals("center")) {
                                layoutX = LAYOUT_CENTER;
                            } else if (aValue.equals("justify")) {
                                layoutX = LAYOUT_JUSTIFY;
                            } else if (aValue.equals("none")) {
                                layoutX = LAYOUT_NONE;
                            }

                            childrenChanged(null);
                            done = true;
                        } else if ((aName.equals("ly") || aName.equals("layouty"))) {
                            if (aValue.equals("top")) {
                                layoutY = LAYOUT_TOP;
                            } else if (aValue.equals("bottom")) {
                                layoutY = LAYOUT_BOTTOM;
                            } else if (aValue.equals("center")) {
                                layoutY = LAYOUT_CENTER;
                            } else if (aValue.equals("justify")) {
                                layoutY = LAYOUT_JUSTIFY;
                            } else if (aValue.equals("none")) {
                                layoutY = LAYOUT_NONE;
                            }

                            childrenChanged(null);
                            done = true;
                        } else if ((aName.equals("ls") || aName.equals("layoutstyle"))) {
                            int ls = layoutStyle;
                            // "1col" is matched as a prefix, so "1column" as returned by get() is
                            // accepted back.
                            if (aValue.equals("column") || aValue.startsWith("1col")) {
                                ls = LAYOUT_1_COLUMN;
                            } else if (aValue.equals("row") || aValue.equals("1row")) {
                                ls = LAYOUT_1_ROW;
                            } else if (aValue.equals("grid") || aValue.equals("rows")) {
                                ls = LAYOUT_ROWS;
                            } else if (aValue.equals("columns")) {
                                ls = LAYOUT_COLUMNS;
                            } else if (aValue.equals("none")) {
                                ls = LAYOUT_NONE;
                            }

                            // setLayoutStyle already updates flag 8 and invalidates when the style
                            // changes; the next two lines run even when it does not.
                            setLayoutStyle(ls);
                            setLayoutFlag(8, (ls == LAYOUT_1_COLUMN));
                            childrenChanged(null);
                            done = true;
                        }
                        break;
                    }
                    case 's': {
                        if ((aName.equals("sp") || aName.equals("spacing"))) {
                            // A non-numeric value throws NumberFormatException, caught below, so
                            // spacing keeps its value and false is returned.
                            setSpacing(Integer.parseInt(aValue));
                            done = true;
                        }
                        break;
                    }
                }
            }
            catch (Exception e) {
                System.out.println("Layout.set() [" + name
                        + "]: error parsing " + aName + " = " + aValue);
                e.printStackTrace();
                return false;
            }

            // if we Change width or height off the layout, then its layout is no longer valid
            if (aName.equals("w") || aName.equals("h")) {
                // "w" and "h" are not handled in this class, so this invalidation runs before
                // super.set stores the new value.
                childrenChanged(null);
            }

            // now check super's properties if we haven't set anything
            if (done) {
                retVal = true;
                // Only attributes handled in this class are synced here; others are left to
                // super.set.
                if (synch) {
                    UiManager.synch(this, "set", aName, aValue); // backward sync if needed
                }
            } else {
                retVal = super.set(aName, aValue);
            }
        }
        return (retVal);
    }

    /**
     * Return the value of the requested attribute specified by $aName$
     *
     * @param aName - the name of the attribute
     * @return string - the string representation of the requested attribute
     */
    @Override
    public String get(final String aName) {

        String retVal = null;

        if (aName == null) {
            return (retVal);
        } // easy error.

        // An empty name throws StringIndexOutOfBoundsException here, with no catch as in set().
        switch (aName.charAt(0)) {

            case 'l': {
                if ((aName.equals("lx") || aName.equals("layoutx"))) {
                    // A value outside the listed constants falls out of the switch and is looked
                    // up through super.get.
                    switch (layoutX) {

                        case LAYOUT_LEFT:
                            return "left";
                        case LAYOUT_RIGHT:
                            return "right";
                        case LAYOUT_CENTER:
                            return "center";
                        case LAYOUT_JUSTIFY:
                            return "justify";
                        case LAYOUT_NONE:
                            return "none";
                    }
                } else if ((aName.equals("ly") || aName.equals("layouty"))) {
                    switch (layoutY) {
                        case LAYOUT_TOP:
                            return "top";
                        case LAYOUT_BOTTOM:
                            return "bottom";
                        case LAYOUT_CENTER:
                            return "center";
                        case LAYOUT_JUSTIFY:
                            return "justify";
                        case LAYOUT_NONE:
                            return "none";
                    }
                } else if ((aName.equals("ls") || aName.equals("layoutstyle"))) {
                    switch (layoutStyle) {
                        case LAYOUT_1_COLUMN:
                            return "1column";
                        case LAYOUT_1_ROW:
                            return "1row";
                        case LAYOUT_ROWS:
                            return "rows";
                        case LAYOUT_COLUMNS:
                            return "columns";
                        case LAYOUT_NONE:
                            return "none";
                    }
                }
                break;
            }

            case 's': {
                if ((aName.equals("sp") || aName.equals("spacing"))) {
                    return ("" + spacing);
                }
                break;
            }
        }

        // check the parent properties
        return super.get(aName);
    }
}
