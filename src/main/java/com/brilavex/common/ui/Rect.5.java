package com.brilavex.common.ui;

import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeUtil;
import com.brilavex.common.utils.Utils;
import java.util.Vector;

/**
 * A node with box geometry, scroll offsets and per-state look. State is 0 normal, 1 focus, 2
 * select or 3 grey, and it indexes the color, border and background image arrays.
 */
public class Rect extends Node implements Drawable
    {

    public int w = 0;
    public int h = 0;
    public int offsetX = 0;
    public int offsetY = 0;

    public int alignX = 0;
    /**
     * 3 is the top code used by "aligny".
     */
    public int alignY = 3;


    /**
     * -1 means scroll by a page; other values are set from "scrollstep".
     */
    public int scrollStep = 0;

    public GImage renderCache = null;


    public int state = 0;

    /**
     * One fill color per state (normal, focus, select, grey).
     */
    public int[] color = new int[] {0xFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    /**
     * Slots 0-3 hold the border color for states normal, focus, select and grey; slots 4-7 hold
     * the bottom border color for the same states. Slot 0 starts at 0xFFFFFF, not the 0xFFFFFFFF
     * unset marker, so the normal state always has a color.
     */
    public int[] borderColors = new int[] {0xFFFFFF, 0xFFFFFFFF,   0xFFFFFFFF,   0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,   0xFFFFFFFF,   0xFFFFFFFF};
    public int[] bgElasticCoords = null;
    public Vector bgImages = null;
    public int fadeColor = 0xFFFFFFFF;
    public int fadeHeight = 20;
    public Vector stateList = null;
    public String stateListString = null;
    public Vector  dirtyList = null;
    public String dirtyListString = null;
    public String scrollbarString = null;
    public Scrollbar scrollbar = null;
    public boolean synch = false;
    public String[] synchSiblings = null;
    public String wildCardName = null;
    public String[] wildCardNamePath = null;


    public int getBorderColor()
        {
        int st = state;
        // 0xFFFFFFFF marks a state color as unset. Grey falls back to normal, select falls back to
        // focus, and focus falls back to normal, so select can fall through two steps to normal.
        if (st==3 && borderColors[3] == 0xFFFFFFFF)
            st = 0;
        if (st==2 && borderColors[2] == 0xFFFFFFFF)
            st = 1;
        if (st==1 && borderColors[1] == 0xFFFFFFFF)
            st = 0;

        return st>=0 &&  st<borderColors.length? borderColors[st] : borderColors[0];
        }

    public GImage getBackgroundImage()
        {
        if (bgImages == null || bgImages.size() == 0)
            return null;
        int idx = state;
        int len = bgImages.size();
        String img = null;
        // fall back from the current state towards the normal state image
        while (idx>0)
            {
            if (idx<len)
                {
                img = (String)bgImages.elementAt(idx);
                if (img!=null && !img.equals("null"))
                    break;
                }
            if (idx == 3)
                idx = 0;
            else
                idx --;
            }


        // Reached with idx 0 when no higher state had an image; after a break this re-reads the
        // same entry.
        if (idx>=0 && idx<len)
            img = (String)bgImages.elementAt(idx);
        if (img!=null && !img.equals("null"))
            return UiFactory.loadImage(img);
        else
            return null;
        }


    public int getBorderBottomColor()
        {
        int st = state;
        if (st==3 && borderColors[3] == 0xFFFFFFFF)
            st = 0;
        if (st==2 && borderColors[2] == 0xFFFFFFFF)
            st = 1;
        if (st==1 && borderColors[1] == 0xFFFFFFFF)
            st = 0;

        // Bottom border colors sit four slots after the border color of the same state, and the
        // same fallback applies. Example: state 2 with both slots 2 and 1 unset reads slot 4.
        return  borderColors[st+4];
        }
    /**	 Sets an attribute specified by name to the value specified.
     *	Returns false if the name or the value is null.
    */
    @Override
    public boolean set(String aName, String aValue)
        {
        if (aName==null || aValue==null)
            return false;
        boolean set = false;
        boolean synchValue = false;

        // A value starting with '$' is replaced by the property of that key; if no such property
        // exists, the literal text is kept.
        if (aValue.length()>0 && aValue.charAt(0) == '$')//reserved character. Ref a Property
            {
            String propVal = UiManager.getProperty(aValue);//the key with $ in front
            if (propVal!=null)
                aValue = propVal;
            }

        // The name must not be empty, since its first character picks the branch. Any name left
        // unhandled here (set still false) is passed to the parent's set().
        switch(aName.charAt(0))
            {
            case 'n':
                {
                // A changed name only raises flag 19; set stays false, so the parent's set() still
                // stores the name.
                if ((aName.equals("n") || aName.equals("name")) && !aValue.equals(name))
                    {
                    setFlag(19, true);
                    }

                }
            break;


            case 'x':
                if (aName.equals("x"))
                    {
                    setX(aValue);
                    set = true;
                    }
                break;
            case 'y':
                if (aName.equals("y"))
                    {
                    setY(aValue);
                    set = true;
                    }
                break;
            case 'w':
                if (aName.equals("w"))
                    {
                    setW(aValue);
                    set = true;
                    }
                else if (aName.equals("wrap"))
                    {
                    boolean bool = aValue.toLowerCase().equals("true")? true:false;
                    setFlag(7, bool);
                    set = true;
                    }
                break;
            case 'h':
                if (aName.equals("h"))
                    {
                    setH(aValue);
                    set = true;
                    }
                break;
            case 'p':
                if (aName.equals("p") || aName.equals("padding"))
                    {
                    try{
                        int pL, pR, pT, pB;
                        // The comma form needs four values, in the order top, left, bottom, right.
                        // If a value fails to parse, the padding is left as it was and the name
                        // goes to the parent's set().
                        if (aValue.indexOf(",")!=-1)
                            {
                            String[] padding = Utils.tokenize(aValue, ',');
                            pT = Integer.parseInt(padding[0]);
                            pL = Integer.parseInt(padding[1]);
                            pB = Integer.parseInt(padding[2]);
                            pR = Integer.parseInt(padding[3]);
                            }
                        else
                            {
                            pR = Integer.parseInt(aValue);
                            pB = pT = pL = pR;
                            }
                        setPadding(pT, pL, pB, pR);
                        set = true;
                        }
                    catch (NumberFormatException nfe)
                        {}
                    }
                break;
            case 't':
                if (aName.equals("transp") || aName.equals("transparent"))
                    {
                    boolean bool = aValue.toLowerCase().equals("true")? true:false;
                    setTransparent(bool);
                    set = true;
                    }
                else if (aName.startsWith("templ"))
                    {
                    boolean bool = aValue.toLowerCase().equals("true")? true:false;
                    setFlag(17, bool);
                    set = true;
                    }
                else if (aName.equals("tod") || aName.equals("transpoverdrag"))
                    {
                    boolean bool = aValue.toLowerCase().equals("true")? true:false;
                    setFlag(4, bool);
                    set = true;
                    }
                break;
            case 'b':


                    
                if ((aName.equals("bw") || aName.equals("borderw")) || aName.equals("borderwidth"))
                    {
                    try{
                        int bL, bR, bT, bB;
                        if (aValue.indexOf(",")!=-1)
                            {
                            String[] border = Utils.tokenize(aValue, ',');
                            bT = Integer.parseInt(border[0]);
                            bL = Integer.parseInt(border[1]);
                            bB = Integer.parseInt(border[2]);
                            bR = Integer.parseInt(border[3]);
                            }
                        else
                            {
                            bL = bR = bT = bB = Integer.parseInt(aValue);
                            }
                        setBorderWidth(bT, bL, bB, bR);
                        set = true;
                        }
                    catch (NumberFormatException nfe)
                        {}
                    }
                else if ((aName.startsWith("bc") || aName.startsWith("bordercolor")))
                    {
                    //one entry per state: border color, optionally followed by ",bottom border color"

                    String[] sCols = Utils.tokenize(aValue, ';');
                    int col = 0xFFFFFF;
                    for (int i=0; i<sCols.length; i++)
                        {
                        String[] tokens = Utils.tokenize(sCols[i], ',');
                        try{col = Integer.parseInt(tokens[0], 16);}
                        catch (Exception ex){}
                        borderColors[i] = col;
                        if (tokens.length>1)
                            {
                            borderColors[i+4] = Integer.parseInt(tokens[1], 16);
                            }
                        }
                    // More than one entry means the look varies by state, so the same flag as
                    // "changeonstate" is raised. Supplying one entry never clears it.
                    if (sCols.length > 1)
                        setInputFlag(25, true);

                    setDirty(128);
                    set = true;
                    }
                else if (aName.startsWith("bg"))
                    {
                    if (aName.length() > 2)
                        {
                        // The part after "bg" is lower-cased, so "bgImg" and "bgimg" match alike.
                        String value = aName.substring(2).toLowerCase();
                        char first = value.charAt(0);
                        switch (first)
                            {
                            case 'c':
                            case 'e':
                                if (value.startsWith("el") || value.startsWith("coord"))
                                    {
                                    // Any value other than "false" turns the flag on. Coordinates
                                    // are stored only when exactly four comma-separated values are
                                    // given, and any that fail to parse stay 0.
                                    setFlag(10, aValue.equals("false")?false:true);
                                    //parse coords
                                    if (aValue.indexOf(',') != -1)
                                        {
                                        String[] coords = Utils.tokenize(aValue, ',');
                                        if (coords.length == 4)
                                            {
                                            bgElasticCoords = new int[4];
                                            for (int i=0; i<4; i++)
                                                {
                                                try{bgElasticCoords[i] = Integer.parseInt(coords[i]);}
                                                catch (Exception ex){}
                                                }
                                            }
                                        }
                                    set = true;
                                    }
                                break;
                            case 'i':
                                if (value.startsWith("img") || value.startsWith("image"))
                                    {
                                    Vector imgs = new Vector();
                                    //one image name per state, separated by ';'
                                    String[] str = Utils.tokenize(aValue, ';');
                                    if(str == null)
                                        return false;
                                    //empty entries are stored as "null"
                                    for (int i=0; i<str.length; i++)
                                        {
                                        if (str[i] == null || str[i].equals(""))
                                            str[i] = "null";
                                        imgs.addElement(str[i]);
                                        }
                                    if (str.length>1)
                                        setInputFlag(25, true);
                                    bgImages = imgs;
                                    setDirty();
                                    set = true;
                                    }
                                break;
                            case 't':
                                if (value.equals("tx") || value.equals("tilex"))
                                    {
                                    setFlag(8, aValue.toLowerCase().equals("true")?true:false);
                                    set = true;
                                    }
                                else if (value.equals("ty") || value.equals("tiley"))
                                    {
                                    setFlag(9, aValue.toLowerCase().equals("true")?true:false);
                                    set = true;
                                    }
                                break;
                            }
                        }
                    }
                break;
            case 'o':
                if (aName.equals("ox") || aName.equals("offsetx"))
                    {
                    // The value must be a plain integer; the scrollbar is updated after the new
                    // offset is stored.
                    setDirty(64);
                    offsetX = Integer.parseInt(aValue);
                    updateScrollbar();
                    set = true;
                    }
                else if (aName.equals("oy") || aName.equals("offsety"))
                    {
                    setDirty(64);
                    int oldOY = offsetY;
                    offsetY = Integer.parseInt(aValue);
                    updateScrollbar();
                    set = true;
                    }
                else if (aName.equals("ol") || aName.startsWith("overlay"))
                    {
                    boolean ol = aValue.toLowerCase().equals("true")?true:false;
                    // Only an actual change touches the flag and layout. The parent is told only
                    // when turning the overlay on, and only if it is a Rect.
                    if (ol != getLayoutFlag(11))
                        {
                        setLayoutFlag(11, ol);
                        setDirty(32);
                        if (ol && parent!=null && parent instanceof Rect)
                            ((Rect)parent).makeChildOverlay(this);
                        }
                    set = true;
                    }
                break;
            case 'a':
                if (aName.equals("ax") || aName.equals("alignx"))
                    {
                    if (aValue.equals("center"))
                        alignX = 1;
                    else if (aValue.equals("left"))
                        alignX = 0;
                    else if (aValue.equals("right"))
                        alignX = 2;
                    else if (aValue.startsWith("fill"))
                        {
                        // "fill" centers the box, and its size is doubled after setW reads the
                        // value; for example, 50 becomes 100.
                        alignX = 1;
                        setW(aValue);
                        w *= 2;
                        }
                    setDirty(32);
                    set = true;
                    }
                else if (aName.equals("ay") || aName.equals("aligny"))
                    {
                    // Codes are 1 center, 3 top and 4 bottom. Any other value leaves the alignment
                    // as it was but still marks the layout dirty.
                    if (aValue.equals("center"))
                        alignY = 1;
                    else if (aValue.equals("top"))
                        alignY = 3;
                    else if (aValue.equals("bottom"))
                        alignY = 4;
                    else if (aValue.startsWith("fill"))
                        {
                        alignY = 1;
                        setH(aValue);
                        h *= 2;
                        }
                    setDirty(32);
                    set = true;
                    }
                else if (aName.equals("arl") || aName.equals("alwaysrelayout"))
                    {
                    setLayoutFlag(13, aValue.equals("true"));
                    set = true;
                    }
                break;
            case 'j':
                if (aName.equals("jx") || aName.equals("justifyx"))
                    {
                    // Justify uses its own codes: left 0, right 1, anything else 2. Right here is
                    // 1, unlike alignX, where it is 2.
                    if (aValue.equals("left"))
                        setJustifyX(0);
                    else if (aValue.equals("right"))
                        setJustifyX(1);
                    else //center
                        setJustifyX(2);
                    set = true;
                    synchValue = true;
                    }
                else if (aName.equals("jy") || aName.equals("justifyy" ))
                    {
                    if (aValue.equals("top"))
                        setJustifyY(3);
                    else if (aValue.equals("bottom"))
                        setJustifyY(4);
                    else //center
                        setJustifyY(2);
                    set = true;
                    synchValue = true;
                    }
                break;
            case 'c':
                if (aName.equals("clip" ))
                    {
                    setFlag(5, aValue.equals("true"));
                    setDirty();
                    set = true;
                    }
                else if (aName.equals("cache"))
                    {
                    boolean bool = aValue.equals("true");
                    // Acts only on a change. Turning the cache off drops the held image; turning
                    // it on marks the node dirty.
                    if (bool != getFlag(14))
                        {
                        setFlag(14, bool);
                        if (bool)
                            {
                            setDirty();
                            }
                        else
                            renderCache = null;
                        }
                    set = true;
                    }
                else if (aName.equals("cs") || aName.equals("cgs") || aName.equals("childrengetstate"))
                    {
                    setInputFlag(17, aValue.equals("true"));
                    set = true;
                    }
                else if (aName.equals("ci") || aName.equals("cgi") || aName.equals("childrengetinput"))
                    {
                    setInputFlag(18, aValue.equals("true"));
                    set = true;
                    }
                else if (aName.equals("cos") || aName.equals("changes") || aName.equals("changeonstate"))
                    {
                    setInputFlag(25, aValue.equals("true"));
                    set = true;
                    }
                else if (aName.equals("c") || aName.startsWith("color") || aName.equals("clrs") || aName.equals("colors"))
                    {
                    // One hex color per state, separated by ';', at most four. An entry that fails
                    // to parse keeps its old color.
                    String[] str = Utils.tokenize(aValue, ';');
                    for (int i=0; i<str.length; i++)
                        {
                        try{color[i] = Integer.parseInt(str[i], 16);}
                        catch (Exception ex){}
                        }
                    if (str.length>1)
                        setInputFlag(25, true);
                    setDirty();
                    set = true;
                    }

                break;
            case 'd':
                if (aName.equals("debug"))
                    {
                    setFlag(11, aValue.equals("true"));
                    set = true;
                    }
                else if (aName.equals("dirty"))
                    {
                    if (aValue.equals("true"))
                        setDirty();
                    set = true;
                    }
                // This chain is separate from the one above; "debug" and "dirty" pass through it
                // without a match.
                if (aName.equals("dbg") || aName.equals("drawbg"))
                    {
                    setFlag(1, aValue.equals("true"));
                    setDirty();
                    set = true;
                    }
                else if (aName.equals("db") || aName.equals("drawb") || aName.equals("drawborder"))
                    {
                    setFlag(0, aValue.equals("true"));
                    setDirty();
                    set = true;
                    }
                else if (aName.equals("dl") || aName.equals("dirtylist"))
                    {
                    dirtyListString = aValue;
                    dirtyList = NodeUtil.buildNodeList(aValue, this);
                    set = true;
                    }
                break;
            case 'f':
                if ((aName.equals("foc") || aName.equals("focusable")))
                    {
                    setInputFlag(23, aValue.toLowerCase().equals("true"));
                    set = true;
                    }
                else if (aName.equals("fof") || aName.equals("fireonfocus"))
                    {
                    setInputFlag(21, aValue.toLowerCase().equals("true"));
                    set = true;
                    }
                else if (aName.equals("fop") || aName.startsWith("fireonpress"))
                    {
                    setInputFlag(22, aValue.toLowerCase().equals("true"));
                    set = true;
                    }
                else if (aName.startsWith("fade"))
                    {
                    // None of the fade names set the result flag, so they are also passed to the
                    // parent's set().
                    if (aName.equals("fade"))
                        {
                        if (aValue.equals("false"))
                            {
                            setFlag(6, false);
                            }
                        else
                            {
                            setFlag(6, true);
                            if (!aValue.equals("true"))
                                {
                                try
                                    {
                                    // Any other value is read as one number. Exactly six
                                    // characters are read as a hex color, otherwise as a decimal
                                    // height. Example: "FF0000" sets the color and "30" sets the
                                    // height to 30, but "123456" would also be taken as a color.
                                    if (aValue.length() == 6)
                                        fadeColor = Integer.parseInt(aValue, 16);
                                    else fadeHeight = Integer.parseInt(aValue);
                                    }
                                catch (Exception ex){}
                                }
                            }
                        }
                    else if (aName.equals("fadec") || aName.equals("fadecolor"))
                        {
                        try{fadeColor = Integer.parseInt(aValue, 16);}
                        catch (Exception ex){}
                        }
                    else if (aName.equals("fadeh") || aName.equals("fadeheight"))
                        {
                        try{fadeHeight = Integer.parseInt(aValue);}
                        catch (Exception ex){}
                        }
                    }
                break;

            case 's':
                if (aName.equals("st") || aName.equals("state"))
                    {
                    // An unknown state name leaves set false, so the name goes to the parent's
                    // set() and no synch happens.
                    if (aValue.equals("normal"))
                        {
                        setState(0,true);
                        set = true;
                        }
                    if (aValue.equals("focus"))
                        {
                        setState(1,true);
                        set = true;
                        }
                    if (aValue.startsWith("select"))
                        {
                        setState(2,true);
                        set = true;
                        }
                    if (aValue.equals("grey"))
                        {
                        setState(3,true);
                        set = true;
                        }
                    synchValue = true;
                    }
                else if (aName.equals("sl") || aName.equals("statelist"))
                    {
                    stateListString = aValue;
                    stateList = NodeUtil.buildNodeList(aValue, this);
                    set = true;
                    }
                else if ((aName.equals("sse") || aName.equals("sendsevt") || aName.equals("sendselectevent")))
                    {
                    setInputFlag(16, aValue.equals("true"));
                    set = true;
                    synchValue = true;
                    }
                else if ((aName.equals("se") || aName.equals("sevt") || aName.equals("selectevent")))
                    {
                    String[] eventList = Utils.tokenize(aValue, ';');
                    if (eventList != null)
                        {
                        // A null event is added ahead of the listed events for the select type.
                        addEvent(UiFactory.NULL_EVENT, UiFactory.SELECT.getType());
                        for (int i=0; i<eventList.length; i++)
                            {
                            addEvent(UiFactory.createEvent(eventList[i].trim(), this), UiFactory.SELECT.getType());
                            }
                        }
                    set = true;
                    synchValue = true;
                    }
                else if ((aName.equals("sb") || aName.equals("scrollbar")))
                    {
                    scrollbarString = aValue;
                    Node scroll = UiManager.find(scrollbarString, this);
                    // Only a Scrollbar is kept. If the lookup fails, the string is updated but the
                    // previous scrollbar stays.
                    if (scroll!=null && scroll instanceof Scrollbar)
                        {
                        scroll = (Scrollbar)scroll;
                        scrollbar = (Scrollbar)scroll;
                        }
                    set = true;
                    }
                else if ((aName.equals("sst") || aName.equals("scrollstep")))
                    {
                    // "page" is stored as -1; a value that does not parse keeps the old step.
                    if (aValue.equals("page"))
                        scrollStep = -1;
                    else
                        {
                        try
                            {
                            scrollStep = Integer.parseInt(aValue);
                            }
                        catch (Exception ex){}
                        }
                    set = true;
                    synchValue = true;
                    }
                else if (aName.startsWith("synch"))
                    {
                    int c=1;
                    if (getFlag(11))
                        c++;
                    // Any value other than "false" enables synch. Siblings are reset first and
                    // only rebuilt from a ';' list when the value is neither "true" nor "false".
                    setFlag(16, !aValue.equals("false"));
                    synchSiblings = null;
                    // any value other than "true"/"false" is a ';' separated list of siblings
                    if (!aValue.equals("true") && !aValue.equals("false"))
                        {
                        synchSiblings = Utils.tokenize(aValue, ';');
                        }
                    set = true;
                    }
                break;
            case 'g':
                if (aName.equals("gps") || aName.equals("getparentstate"))
                    {
                    setInputFlag(19, aValue.equals("true"));
                    set = true;
                    }
                else if (aName.equals("gpi") || aName.equals("getparentinput"))
                    {
                    setInputFlag(20, aValue.equals("true"));
                    set = true;
                    }
                break;
            case 'i':
                if (aName.equals("input"))
                    {
                    String[] inputs = Utils.tokenize(aValue, ',');
                    // Both input kinds are cleared first, so the list replaces the earlier
                    // setting; unknown tokens are ignored.
                    setInputFlag(14, false);
                    setInputFlag(15, false);
                    for (int i=0; i<inputs.length; i++)
                        {
                        if (inputs[i].equals("keys"))
                            setInputFlag(14, true);
                        else if (inputs[i].equals("pointer"))
                            setInputFlag(15, true);
                        }
                    set = true;
                    }
                break;
            case 'm':
                if (aName.equals("mw") || aName.startsWith("maxw"))
                    {
                    boolean maxW = aValue.equals("true");
                    // The flag and layout are touched only when the value changes.
                    if (maxW != getLayoutFlag(6))
                        {
                        setLayoutFlag(6, maxW);
                        setDirty(32);
                        }
                    set = true;
                    }
                else if (aName.equals("mh") || aName.startsWith("maxh"))
                    {
                    boolean maxH = aValue.equals("true");
                    if (maxH != getLayoutFlag(7))
                        {
                        setLayoutFlag(7, maxH);
                        setDirty(32);
                        }
                    set = true;
                    }
                break;
            case 'u':
                if (aName.equals("unique") || aName.equals("uniquename"))
                    {
                    // Changing uniqueness discards any stored wildcard name and path.
                    setFlag(19, aValue.equals("true"));
                    wildCardName = null;
                    wildCardNamePath = null;
                    set = true;
                    }
                break;
            case 'v':
                if (aName.equals("vis") || aName.equals("visible"))
                    {
                    setVisible(aValue.equals("true"));
                    set = true;
                    }
                break;
            }
        //do synch

        if (set)
            {
            // Siblings are synched only for attributes handled here that are marked to synch, and
            // only when this node has synch on.
            if (synch && synchValue)
                {
                UiManager.synch(this, "set", aName, aValue);
                }
            }
        else
            set = super.set(aName, aValue);
        return set;
        }


    }
