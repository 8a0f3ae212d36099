package com.brilavex.common.ui;

import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Hashtable;

/**
 * <P>This component encapsulates a background to a set of nodes.
 * Supported properties:
 * <ul>
 * <li> overlay  if true, this screen keeps track of an external dirty
 * rectangle made up of the areas reported to it.
 * <li> res set the target screen dimension, in pixels, that this set was created for
 * <li> tr,transrect (str,selftransrect for the self window)  name of a node, or a
 * rect supplied in place (x,y,w,h), used as the transition window.
 * <li> tw, transwindow (stw,selftranswindow for the self window)  as above, but
 * uses a window of four integers, instead of a node reference.
 * </ul>
 */
public class Screen extends Menu {
    /** name of the node that provides the transition light-weight clipping
     * window for this screen */
    public static final String TRANS_RECT_NAME = "TRANS_RECT";

    /** name of the node that provides the transition light-weight clipping
     * window for the self only,  for this screen */
    public static final String SELF_TRANS_RECT_NAME = "SELF_TRANS_RECT";

    /** an absolute transition window rectangle (X1, Y1, X2, Y2)*/
    public int[] transWindow = null;

    /** an absolute self transition window rectangle (X1, Y1, X2, Y2)*/
    public int[] selfTransWindow = null;

    //transient reference to the transition rectangle
    public Rect transRect = null;

    //transient reference to the self transition rectangle
    public Rect selfTransRect = null;

    //transient name of the transition rectangle
    public String transRectName = null;

    //transient name of the self transition rectangle
    public String selfTransRectName = null;

    //set the target dimensions
    public int resW = 0, resH = 0;

    //last layout, used to detect layouts for forced update
    public Rect.Rct lastLayout = null;

    //flag indicating if this screen is an overlay
    public boolean isOverlay = false;

    //dirty rect used to indicate what part of the screen is dirty, only
    // tracked for overlay screens
    public Rect.Rct externalDirtyRect = null;

		public Screen() {
        layoutStyle = 0;
        setFlag(5, true);
        setInputFlag(25, false);
    }

	public Screen(Screen source) { this(); copy(source); }

    /** @inheritDoc */
    public void copy(Node aSource)  {
		super.copy(aSource);

        if (getFlag(11));

        //mark all rects for a restore render
        for (int i = 0; i < children.size(); i++) {
            Node c = (Node)children.elementAt(i);
            if (c instanceof Rect) {
                ((Rect)c).setFlag(19, true);
            }
        }
        setFlag(19, true);

		// Screen fields are copied only when the source is of this object's class or a subclass;
		// otherwise only the superclass copy applies.
		if (getClass().isInstance(aSource)) {
            Screen s  = (Screen)aSource;
            // The window arrays are duplicated, not shared with the source, so getTransWindow on
            // either screen writes only into its own array.
            transWindow        = (s.transWindow == null) ? null : s.transWindow.clone();
            selfTransWindow        = (s.selfTransWindow == null) ? null : s.selfTransWindow.clone();
            transRectName      = s.transRectName;
            selfTransRectName      = s.selfTransRectName;
            // The rect is looked up again among this screen's own copied children by its fixed
            // name, so it never points at a node of the source. If none is found, getTransWindow
            // resolves it later from transRectName.
            if (s.transRect != null) transRect = (Rect)find(TRANS_RECT_NAME);
            if (s.selfTransRect != null) selfTransRect = (Rect)find(SELF_TRANS_RECT_NAME);
            isOverlay          = s.isOverlay;
            resW = s.resW;
            resH = s.resH;
        }
    }


    /** @inheritDoc */
    public void layout(int pX, int pY, int pW, int pH, boolean force) {
        // Any change of position or size since the last call forces a full layout. Bit 0x100 makes
        // getExternalDirtyRect report the whole screen rect.
        if (lastLayout == null) lastLayout = new Rect.Rct();
        if (!force) {
            if (lastLayout.x != pX ||
                lastLayout.y != pY ||
                lastLayout.w != pW ||
                lastLayout.h != pH
            ) {
                force = true;
                dirtyFlags |= 0x100;
            }
        }
        // Recorded on every call, forced or not, so the next comparison is against this layout.
        lastLayout.set(pX, pY, pW, pH);
        super.layout(pX, pY, pW, pH, force);
    }


    /** @return true if this screen is an overlay screen */
    public boolean isOverlay() {
        return isOverlay;
    }


    /** Adds an external dirty rectangle to this screen. */
    public void addToExternalDirtyRect(int cX, int cY, int cW, int cH) {
        // Only overlay screens with flag 13 set collect areas. Each call grows the rect by union,
        // and postrender clears it.
        if (getFlag(13) && isOverlay) {
            if (getFlag(11));
            if (externalDirtyRect == null) externalDirtyRect = UiFactory.getRct();
            externalDirtyRect.setToUnion(cX, cY, cW, cH);
            // The result is clipped to the visible area, shifted by the padding and scroll
            // offsets.
            if (rect != null && getFlag(5)) {
                //intersect the clipping area
                externalDirtyRect.setToIntersection(-paddingL + offsetX, -paddingT + offsetY, rect.w, rect.h);
            }
        }
    }


    /** @inheritDoc */
    public void postrender() {
        // Cleared only after the superclass has rendered, so the collected area covers the whole
        // frame and the next frame starts empty.
        super.postrender();

        //reset external dirty rect
        if (externalDirtyRect != null) externalDirtyRect.reset();
    }


    /** @inheritDoc */
	public int[] getSelfTransWindow()  {
        // Returns null unless a self window was configured. The array is updated in place from the
        // rect's last absolute position.
        if (selfTransWindow != null) {
            if (selfTransRect == null && selfTransRectName != null) {
                selfTransRect = (Rect)find(selfTransRectName);
            }

            if (selfTransRect != null) {
                if (selfTransRect.getRect() != null &&
                    selfTransRect.getLastAbsX() != -999999999
                ){
                    selfTransWindow[0] = selfTransRect.getLastAbsX();
                    selfTransWindow[1] = selfTransRect.getLastAbsY();
                    // The window holds corners, not a size: a rect at (10,20) with w=100, h=50
                    // gives {10,20,110,70}.
                    selfTransWindow[2] = selfTransWindow[0] + selfTransRect.getRect().w;
                    selfTransWindow[3] = selfTransWindow[1] + selfTransRect.getRect().h;
                }
            }
        }
        return selfTransWindow;
    }


    /** @inheritDoc */
	public int[] getTransWindow() {
        // Same as getSelfTransWindow, but for the main transition window.
        if (transWindow != null) {
            if (transRect == null && transRectName != null) {
                transRect = (Rect)find(transRectName);
            }

            if (transRect != null) {
                if (transRect.getRect() != null &&
                    transRect.getLastAbsX() != -999999999
                ){
                    transWindow[0] = transRect.getLastAbsX();
                    transWindow[1] = transRect.getLastAbsY();
                    transWindow[2] = transWindow[0] + transRect.getRect().w;
                    transWindow[3] = transWindow[1] + transRect.getRect().h;
                }
            }
        }
        return transWindow;
    }


    /** @inheritDoc */
    public Rect.Rct getExternalDirtyRect() {
        // After a full-screen dirty or a layout change, the whole rect is reported instead of the
        // collected areas.
        if ((dirtyFlags & 1) > 0 ||
            (dirtyFlags & 0x100) > 0
        ){
            if (externalDirtyRect == null) externalDirtyRect = new Rect.Rct();
            externalDirtyRect.set(rect);
        }

        return externalDirtyRect != null && externalDirtyRect.isValid() ? externalDirtyRect : null;
    }


    /**
	 * @inheritDoc
     */
    public boolean set(String aName, String aValue) {
        boolean handled = false;
        if (aName != null && aValue != null) {
            // A '$' value is replaced by the named property. If the property is missing, the
            // literal text, '$' included, is kept.
            if (aValue.length() > 0 && aValue.charAt(0) == '$') {
                //try to get property if there's a property prefix with following name
                String v = UiManager.getProperty(aValue);
                if (v != null) aValue = v;
            }

            // aName must be non-empty, because charAt(0) throws on an empty string.
            switch (aName.charAt(0)) {
                case 'o': {
                    if (aName.equals("overlay")) {
                        isOverlay = aValue.equals("true");
                        handled = true;
                    }
                } break;
                case 'r': {
                    if (aName.equals("res")) {
                        String[] t = Utils.tokenize(aValue, ',');
                        if (t != null && t.length >= 2) {
                            try{
                                resW = Integer.parseInt(t[0]);
                                resH = Integer.parseInt(t[1]);
                            }catch (Exception e){}
                        }
                        // The name counts as handled even when the numbers fail to parse. If only
                        // the second one fails, resW keeps its new value.
                        handled = true;

                    }
                } break;
                case 't':
                case 's': {
                    if (aName.equals("tw") || //trans window
                        aName.equals("transwindow") ||
                        aName.equals("stw") || //self trans window
                        aName.equals("selftranswindow")
                    ){
                        String[] t = Utils.tokenize(aValue, ',');
                        if (t != null && t.length >= 4) {
                            int[] window = new int[4];

                            //handled only if all four values parse
                            int i = 0;
                            for (; i < 4; i++) {
                                try{
                                    window[i] = Integer.parseInt(t[i]);
                                }catch (Exception e){
                                    break;
                                }
                            }
                            // The new array replaces the old one only after all four values
                            // parse. On a bad value the old window stays, and the name is passed
                            // to super.set.
                            if (i >= 4) {
                                handled = true;
                                // The first letter tells the self window ('s') from the main one
                                // ('t').
                                switch (aName.charAt(0)) {
                                    case 's': selfTransWindow = window; break;
                                    case 't': transWindow = window; break;
                                }
                            }
                        }

                    }else if (
                        aName.equals("tr") || //trans rect
                        aName.equals("transrect") ||
                        aName.equals("str") || //self trans rect
                        aName.equals("selftransrect")
                    ){
                        //must check if it's a window or a node
                        String[] t = Utils.tokenize(aValue, ',');
                        if (t != null && t.length >= 4) {
                            //create rect here
                            Rect r = null;
                            switch (aName.charAt(0)) {
                                case 's': {
                                    // The hidden child rect is created once and reused on later
                                    // sets. Only its geometry is replaced.
                                    if (selfTransRect  == null) {
                                        selfTransRect = (Rect)UiFactory.createNode("rect");
                                        selfTransRect.setName(SELF_TRANS_RECT_NAME);
                                        selfTransRect.setVisible(false);
                                        selfTransRect.setLayoutFlag(11, true);
                                        addChild(selfTransRect);
                                    }

                                    // A fresh zeroed window, filled from the rect by
                                    // getSelfTransWindow.
                                    selfTransWindow = new int[4];
                                    r = selfTransRect;
                                } break;
                                case 't': {
                                    if (transRect  == null) {
                                        transRect = (Rect)UiFactory.createNode("rect");
                                        transRect.setName(TRANS_RECT_NAME);
                                        transRect.setVisible(false);
                                        transRect.setLayoutFlag(11, true);
                                        addChild(transRect);
                                    }

                                    transWindow = new int[4];
                                    r = transRect;
                                } break;
                            }

                            if (r != null) {
                                //insert substituted property,  if any
                                for (int i = 0; i < 4; i++) {
                                    // Each coordinate gets its own '$' property substitution
                                    // before it is handed to the rect.
                                    if (t[i].length() > 0 && t[i].charAt(0) == '$') {
                                        //try to get property if there's a property prefix with following name
                                        String v = UiManager.getProperty(t[i]);
                                        if (v != null) t[i] = v;
                                    }
                                }
                                r.setX(t[0]);
                                r.setY(t[1]);
                                r.setW(t[2]);
                                r.setH(t[3]);
                                handled = true;
                            }

                        }else {
                            //fewer than 4 values, so it's treated as the name of a node
                            switch (aName.charAt(0)) {
                                case 's': {
                                    selfTransWindow = new int[4];
                                    selfTransRectName = aValue;
                                    selfTransRect = (Rect)find(aValue);
                                } break;
                                case 't': {
                                    transWindow = new int[4];
                                    transRectName = aValue;
                                    transRect = (Rect)find(aValue);
                                } break;
                            }
                            handled = true;
                        }

                    }
                } break;
            }

            // Only properties handled here are synched. Others are synched, if at all, by the
            // superclass.
            if (handled) {
                if (synch) UiManager.synch(this, "set", aName, aValue);
            }else {
                handled = super.set(aName, aValue);
            }
        }

        return handled;
    }

    /**
	 * @inheritDoc
     */
    public void initialize(Hashtable initArgs) {

        //make sure all rects are marked for a restore
        for (int i = 0; i < children.size(); i++) {
            Node c = (Node)children.elementAt(i);
            if (c instanceof Rect) {
                ((Rect)c).setFlag(19, true);
            }
        }

        super.initialize(initArgs);
    }


}
