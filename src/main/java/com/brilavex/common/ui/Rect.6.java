package com.brilavex.common.ui;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;

public class Rect extends Node implements Drawable {
    public int x = 0;
    public int y = 0;
    public int w = 0;
    public int h = 0;

    public Rct screenRect = null;
    public Rct rect = null;

    /**
     * Value meaning no absolute position has been recorded this pass. postrender sets it back.
     */
    public int lastAbsPx = -999999999;
    public int lastAbsPy = -999999999;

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

    // child alignment and justification
    public int alignX = 0;
    /**
     * 3 is top in the alignY mapping, and 2 is center for both justify values.
     */
    public int alignY = 3;
    public int justifyX = 2;
    public int justifyY = 2;

    /**
     * The low byte holds this pass's dirty bits. During a render pass the high byte holds the
     * previous pass's bits.
     */
    public int dirtyFlags = 0;

    public GImage renderCache = null;
    public Rct cacheRect = null;
    
    private Rct dirtyRect = null;
    private Rct renderCacheDirtyRect = null;
    private Rct cached_dirtyRect = null;
    private Rct cached_renderCacheDirtyRect = null;

    public int state = 0; // normal, focus, select or grey

    /**
     * Indexed by state, from 0 to 3.
     */
    public int[] color = new int[] {
            0x00ffffff, 0xffffffff, 0xffffffff, 0xffffffff
    };
    public int[] borderColors = new int[] {
            0x00ffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
            0xffffffff, 0xffffffff
    };

    public int fadeColor = 0xffffffff;

    public Vector overlayChildren = null;

    public String stateListString = null;
    public String scrollbarString = null;
    public Scrollbar scrollbar = null;
    
    public boolean synch = false;
    public Node synchParent = null;	// set in initialize()
    public String fullNamePath = null;
    public String wildCardName = null;

    protected volatile Anim uiAnim = null; // removed from the Animator on deactivate

    // *********************************************************************************
    public String get( String aName )
    {
        String s;
        if ( aName == null )
            s = null;
        else
        {
            s = "";
            // A null name gives null. Layout flags add "%" and the fill flags add "fill". For
            // example, w 10 with both gives "fill+10%", and w 0 with fill gives "fill0".
            if ( aName.equals( "x" ) )
                s += x + ( getLayoutFlag( 0 ) ? "%" : "" );
            else if ( aName.equals( "y" ) )
                s += y + ( getLayoutFlag( 1 ) ? "%" : "" );
            else if ( aName.equals( "w" ) )
            {
                String isFill = "";
                if ( getLayoutFlag( 4 ) )
                    isFill += "fill" + ( w > 0 ? "+" : "" );
                s += isFill + w +
                        ( getLayoutFlag( 2 ) ? "%" : "" );
            }
            else if ( aName.equals( "h" ) )
            {
                String isFill = "";
                if ( getLayoutFlag( 5 ) )
                    isFill += "fill" + ( h > 0 ? "+" : "" );
                s += isFill + h +
                        ( getLayoutFlag( 3 ) ? "%" : "" );
            }
            else if ( aName.equals( "bw" ) || aName.equals( "borderw" ) || aName.equals( "borderwidth" ) )
                s += ( borderL == borderR && borderL == borderT && borderL == borderB) ? s + borderL :  (s + borderT + "," + borderL + "," + borderB + "," + borderR);
            else if ( aName.equals( "dbg" ) || aName.equals( "drawbg" ) )
                s +=  getFlag( 1 ) ? "true" : "false";
            else if ( aName.equals( "dirty" ) )
                s +=  ( dirtyFlags & 1 ) > 0;
            else if ( aName.equals( "db" ) || aName.equals( "drawb" ) || aName.equals( "drawborder" ) )
                s +=  getFlag( 0 ) ? "true" : "false";
            else if ( aName.equals( "vis" ) || aName.equals( "visible" ) )
                s +=  getFlag( 2 ) ? "true" : "false";
            else if ( aName.equals( "clip" ) )
                s +=  getFlag( 5 ) ? "true" : "false";
            else if ( aName.equals( "p" ) || aName.equals( "padding" ) )
                s +=  ( paddingL == paddingR && paddingL == paddingT && paddingL == paddingB) ? s + paddingL : (( s + paddingT + "," + paddingL + "," + paddingB + "," + paddingR)); 
            else if ( aName.startsWith( "transp" ) )
                s +=  getFlag( 3 ) ? "true" : "false";
            else if ( aName.equals( "cs" ) || aName.equals( "childState" ) )
                    s +=  getInputFlag( 17 ) ? "true" : "false";
            else if ( aName.startsWith( "c" ) || aName.startsWith( "color" ) )
            {
                // Suffix foc or focus picks index 1 and sel picks index 2. Unknown suffixes go to
                // super.get. Values print as signed hex without padding, so 0xffffffff gives "-1"
                // and 0x00ffffff gives "ffffff".
                if ( aName.endsWith( "clrs" ) || aName.endsWith( "colors" ) )
                    s += Utils.toString( color );
                else
                {
                    int indx = 0;
                    if ( aName.endsWith( "focus" ) || aName.endsWith( "foc" ) )
                        indx = 1;
                    else if ( aName.endsWith( "sel" ) )
                        indx = 2;

                    if ( indx > 0 || ( aName.equals( "c" ) || aName.equals( "color" ) ) )
                        s += Integer.toString( color[indx], 16 );
                    else
                        return super.get(aName);
                }                
            }
            else if ( aName.startsWith( "bc" ) || aName.startsWith( "bordercolor" ) )
            {
                if ( aName.endsWith( "clrs" ) || aName.endsWith( "colors" ) )
                    s += Utils.toString( borderColors );
                else
                {
                    int indx = 0;
                    if ( aName.endsWith( "focus" ) || aName.endsWith( "foc" ) )
                        indx = 1;
                    else if ( aName.endsWith( "sel" ) )
                        indx = 2;

                    if ( indx > 0 || ( aName.equals( "bc" ) || aName.equals( "bordercolor" ) ) )
                        s += Integer.toString( borderColors[indx], 16 );
                    else
                        return super.get(aName);
                }
            }
            else if ( aName.equals( "ax" ) || aName.equals( "alignx" ) )
            {
                // alignX 0, 1 and 2 mean left, center and right. Other values fall back to
                // super.get.
                switch( alignX )
                {
                case 0	:s +=  "left"; break;
                case 1	:s +=  "center"; break;
                case 2	:s +=  "right"; break;
                default	:return super.get(aName);
                }
            }
            else if ( aName.equals( "ay" ) || aName.equals( "aligny" ) )
            {
                // alignY uses 3, 1 and 4 for top, center and bottom.
                switch( alignY )
                {
                case 3	:s +=  "top"; break;
                case 1	:s +=  "center"; break;
                case 4	:s +=  "bottom"; break;
                default	:return super.get(aName);
                }
            }
            else if ( aName.equals( "st" ) || aName.equals( "state" ) )
            {
                switch( state )
                {
                case 0	:s +=  "normal"; break;
                case 1	:s +=  "focus"; break;
                case 2	:s +=  "select"; break;
                case 3	:s +=  "grey"; break;
                // An unknown state gives null instead of falling back to super.get.
                default	:return null;
                }
            }
            else if ( aName.equals( "sl" ) || aName.equals( "statelist" ) )
                return stateListString;
            else if ( aName.equals( "dl" ) || aName.equals( "dirtylist" ) )
                return stateListString;
            else if ( aName.equals( "sb" ) || aName.equals( "scrollbar" ) )
                return scrollbarString;
            else if ( aName.equals( "ox" ) || aName.equals( "offsetx" ) )
                s +=  offsetX + "" ;
            else if ( aName.equals( "oy" ) || aName.equals( "offsety" ) )
                s +=  offsetY + "" ;
            else if ( aName.equals( "jx" ) || aName.equals( "justifyx" ) )
                switch( justifyX )
                {
                case 0	:s +=  "left"; break;
                case 2	:s +=  "center"; break;
                case 1	:s +=  "right"; break;
                default	:return super.get(aName);
                }
            else if ( aName.equals( "jy" ) || aName.equals( "justifyy" ) )
                switch( justifyY )
                {
                case 3	:s +=  "top"; break;
                case 2	:s +=  "center"; break;
                case 4	:s +=  "bottom"; break;
                default	:return super.get(aName);
                }
            else if ( aName.equals( "fade" ) )
                s +=  ( !getFlag( 6 ) ? "false" :
                		( ( fadeColor != -1 ) ? (Integer.toHexString(fadeColor)) : "true" ) );
            else if ( aName.equals( "arl" ) || aName.equals( "alwaysrelayout" ) )
                s +=  ( getLayoutFlag( 13 ) ? "true" : "false" );
            else
                return super.get(aName);
        }
        return s;
    }

    // *********************************************************************************
    public void initialize(Hashtable initArgs)
    {
        // ON_INIT fires before the children are initialized, so this node's handler runs before
        // theirs.
        if ( events != null )
            handleEvent( UiFactory.ON_INIT, this );
    
        synchParent = null;
    	// synchParent is read only when flag 16 is set, and synch also requires a name.
    	if( initArgs != null && getFlag( 16 ) ) {
    		synchParent = (Node) initArgs.get( "synchParent" );
    	}
    	synch = ( name != null && synchParent != null && getFlag( 16 ) );
    
        if ( events != null )
        {
            // Input flags 26 and 27 mark that SELECT and HOLD handlers exist.
            if ( events.get( UiFactory.SELECT.getType() ) != null )
                setInputFlag( 26, true );
            if ( events.get( UiFactory.HOLD.getType() ) != null )
                setInputFlag( 27, true );
        }
    
        for ( int i = 0; i < getNumChildren(); i++ )
        {
            Node child = getChild(i);
            if ( child instanceof Rect )
                ((Rect) child).initialize(initArgs);
        }
        if ( overlayChildren != null )
            for ( int i = 0; i < overlayChildren.size(); i++ )
                ((Rect) overlayChildren.elementAt( i )).initialize(initArgs);
    
        // The scrollbar is looked up by name only once and kept if the result is a Scrollbar.
        if ( scrollbar == null && scrollbarString != null ) {
            Node scroll = UiManager.find( scrollbarString, this );
            
            if ( scroll != null && scroll instanceof Scrollbar )
                scrollbar = (Scrollbar)scroll;
        }
        // Only the owning parent initializes the scrollbar, and it passes no args, so the
        // scrollbar gets no synchParent.
        if ( scrollbar != null && scrollbar.parent == this )
            scrollbar.initialize(null);
    }

    // *********************************************************************************
    public void deinitialize() {
 
   	 	// Casts synchParent to Frame, so a synched node's synchParent must be a Frame.
   	 	if ( synch && synchParent != null && wildCardName != null ) {
   	 		// remove this from synchParent's synched siblings
   	 		((Frame) synchParent).removeSynchSiblings(fullNamePath);
   	 	}
    	for( int i = 0; i < getNumChildren(); i++ ) {
    		Node child = getChild(i);
    		if ( child instanceof Rect )
    			((Rect) child).deinitialize();
    	}
    	if ( overlayChildren != null )
    		for ( int i = 0; i < overlayChildren.size(); i++ )
    			((Rect) overlayChildren.elementAt( i )).deinitialize();
    
    	if ( scrollbar != null && scrollbar.parent == this )
    		scrollbar.deinitialize();
    }
    
    // *********************************************************************************
    public void prerender( int renderFlags ) {
        // Flag 12 marks this node as already prerendered in the current pass, and postrender
        // clears it. Hidden nodes and nodes with activity -1 are skipped with their children.
        if ( getFlag( 2 ) && activity != -1 && !getFlag( 12 ) )
        {
            setFlag( 12, true );
            if ( getFlag( 11 ) ) { }

            // move the dirty bits of the last pass into the high byte
            dirtyFlags <<= 8;
            // Bits 0x00-0xff of the last pass now sit in 0xff00, and the current low byte starts
            // empty. For example, 0x0024 becomes 0x2400, and anything shifted above bit 15 is
            // dropped.
            dirtyFlags &= 0xff00;
            
            if ( scrollbar != null && scrollbar.parent == this )
                scrollbar.prerender( renderFlags );
    
            // Flag 15 records only whether an ancestor asked for caching, before this node adds
            // its own request for its descendants.
            setFlag( 15, ( ( renderFlags & 0x8000 ) > 0 ) );
            // Once 0x8000 is set it passes to every descendant below a caching node.
            if ( UiManager.isRenderCaching() && getFlag( 14 ) )
                renderFlags |= 0x8000;
    
            for ( int i = 0; i < getNumChildren(); i++ )
            {
                Node child = getChild(i);
                if ( child instanceof Rect )
                    ((Rect) child).prerender( renderFlags );
            }
    
            if ( overlayChildren != null )
                for ( int i = 0; i < overlayChildren.size(); i++ )
                    ((Rect) overlayChildren.elementAt( i )).prerender( renderFlags );
    
            // 0x0400 here is bit 0x04 of the previous pass after the shift. Its dirty rect is kept
            // in the cached copy and emptied so the new pass starts with a fresh area.
            if ( dirtyRect != null
            		&& ( dirtyFlags & 0x0400) > 0
                    && dirtyRect.isValid() )
            {
                // save the last rects if last render was dirty
                if( cached_dirtyRect == null )
                	cached_dirtyRect = UiFactory.getRct();
            	cached_dirtyRect.set( dirtyRect );
                dirtyRect.reset();

                if ( getFlag( 14 ) ) {
	            	if( cached_renderCacheDirtyRect == null )
	            		cached_renderCacheDirtyRect = UiFactory.getRct();
	            	cached_renderCacheDirtyRect.set( renderCacheDirtyRect );
	                renderCacheDirtyRect.reset();
                }
            }
            else
            	dirtyFlags &= ~0x00000400;
        }
    }    
    // *********************************************************************************
    public void postrender() {
        setFlag( 12, false );
        if ( getFlag( 11 ) ) { }

        lastAbsPy = lastAbsPx = -999999999;

        // Keeps only the low byte, so the shifted copy made in prerender lives only between
        // prerender and postrender.
        dirtyFlags &= 0x00FF;
        
        if ( children != null )
            for ( int i = 0; i < children.size(); i++ )
            {
                Node child = (Node) children.elementAt( i );
                if ( child instanceof Rect )
                    ((Rect) child).postrender();
            }
        if ( overlayChildren != null )
            for ( int i = 0; i < overlayChildren.size(); i++ )
                ((Rect) overlayChildren.elementAt( i )).postrender();
    
        if ( scrollbar != null && scrollbar.parent == this )
            scrollbar.postrender();
    }
    
    public void activate()
    {
        setFlag( 13, true );
        dirtyFlags |= 1;

        // validateOffsets runs only when an offset is non-zero.
        if ( offsetX != 0 || offsetY != 0 )
            validateOffsets();
    
        // ON_SHOW is not fired while isLoading.
        if ( events != null && !isLoading )
            handleEvent( UiFactory.ON_SHOW, this );

        if ( children != null )
            for ( int i = 0; i < children.size(); i++ )
            {
                Node child = (Node) children.elementAt( i );
                if ( child instanceof Rect )
                    ((Rect) child).activate();
            }
    
        if ( overlayChildren != null )
            for ( int i = 0; i < overlayChildren.size(); i++ )
                ((Rect) overlayChildren.elementAt( i )).activate();

        if ( scrollbar != null && scrollbar.parent == this )
            scrollbar.activate();
    }

    public void deactivate()
    {
        // The animation is removed first so it does not run against a deactivated node.
        if ( uiAnim != null )
            Animator.getInstance().removeAnim(uiAnim);
        
        dirtyFlags |= 1;
        // ON_HIDE fires while flag 13 is still set and the rects are still held.
        if ( events != null )
            handleEvent( UiFactory.ON_HIDE, this );
        setFlag( 13, false );

        // Each pooled Rct goes back to UiFactory and is set to null, so a second deactivate
        // releases nothing twice.
        if ( dirtyRect != null ) {
        	UiFactory.releaseRct(dirtyRect);
        	dirtyRect = null;
        }
        if ( screenRect != null ) {
        	UiFactory.releaseRct(screenRect);
        	screenRect = null;
        }
        if ( cacheRect != null ) {
        	UiFactory.releaseRct(cacheRect);
        	cacheRect = null;
        }
        if ( cached_dirtyRect != null ) {
        	UiFactory.releaseRct(cached_dirtyRect);
        	cached_dirtyRect = null;
        }
        if ( renderCacheDirtyRect != null ) {
        	UiFactory.releaseRct(renderCacheDirtyRect);
        	renderCacheDirtyRect = null;
        }
        if ( cached_renderCacheDirtyRect != null ) {
        	UiFactory.releaseRct(cached_renderCacheDirtyRect);
        	cached_renderCacheDirtyRect = null;
        }
        if ( renderCache != null ) {
        	UiFactory.releaseBuffer(renderCache, getFullNamePath(), this);
        	renderCache = null;
        }
    
        if ( children != null )
            for ( int i = 0; i < children.size(); i++ )
            {
                Node child = (Node) children.elementAt( i );
                if ( child instanceof Rect )
                    ((Rect) child).deactivate();
            }
        if ( overlayChildren != null )
            for ( int i = 0; i < overlayChildren.size(); i++ )
                ((Rect) overlayChildren.elementAt( i )).deactivate();
    
        if ( scrollbar != null && scrollbar.parent == this )
            scrollbar.deactivate();
    }

    // *********************************************************************************
    public void layout( int pX, int pY, int pW, int pH, boolean forceLayout )
    {
    	// Layout bits 0x2000 and 0x0800 lie in the high byte, which prerender fills from the
    	// low-byte bits 0x20 and 0x08 and postrender clears. A missing rect always forces a full
    	// layout.
    	boolean layoutDirty = ( dirtyFlags & 0x2000 ) > 0 || rect == null;
    	boolean childrenLayoutDirty = ( dirtyFlags & 0x0800 ) > 0;
    	boolean layoutSelf = false;

    	if ( forceLayout )
    		layoutDirty = true;
    
        if ( layoutDirty || childrenLayoutDirty )
        {
            boolean layoutScrollbar = scrollbar != null && this == scrollbar.parent && scrollbar.getFlag( 30 );
            int sbInset = 0;
            int myH, myX, myW, myY;

            // Reaching this branch means rect is non-null, because layoutDirty is true whenever
            // rect is null.
            if ( !layoutDirty && ( !layoutScrollbar || scrollbar == null || ( scrollbar.dirtyFlags & 0x2000 ) <= 0 ) )
            {
                // only the children need layout: reuse the current rect
                myX = pX + rect.x;
                myY = pY + rect.y;
                myW = rect.w;
                myH = rect.h;
                if ( layoutScrollbar && scrollbar.rect != null )
                {
                    if ( scrollbar.getFlag( 29 ) )
                        myW -= scrollbar.rect.w;
                    else if ( !scrollbar.getLayoutFlag( 11 ) )
                        sbInset = scrollbar.rect.w;
                }
            }
            else
            {
               	myW = getW( pW );
               	myH = getH( pH );
                myX = pX + getX( pW );
                myY = pY + getY( pH );
    
            	boolean sizeChanged = ( rect != null && ( myW != rect.w || myH != rect.h ) );
            	// With no size yet or a changed size, the desired size and children are recomputed
            	// first. Position and size are then read again because getW and getH may depend on
            	// that result.
            	if ( myW == 0 || myH == 0 || sizeChanged )
    			{
            		calcDesiredSize( pW, pH );
            		arrangeChildren( myW - ( paddingL + paddingR ), myH - ( paddingT + paddingB ) );
        			myW = getW( pW );
        			myH = getH( pH );
         			myX = pX + getX( pW );
            		myY = pY + getY( pH );
    			}

            	// origW keeps the full width, scrollbar column included, and it is what setRect
            	// receives.
            	int origW = myW;
            	int sbW = 0;
            	int sbX = 0;
            	if ( layoutScrollbar ) {
            		if ( scrollbar.rect == null && scrollbar.hide )
            			scrollbar.setVisible( false );
            		scrollbar.calcDesiredSize( origW, myH );
            		sbW = scrollbar.getW( origW );
            		// The scrollbar sits at the right edge. For example, myW 200 with sbW 10 gives
            		// sbX 190.
            		sbX = myW - sbW;
            		// the scrollbar either takes its width from this rect or overlays the children
            		if ( scrollbar.getFlag( 29 ) )
            			myW -= sbW;
            		else if ( !scrollbar.getLayoutFlag( 11 ) )
            			sbInset = sbW;
            	}

            	arrangeChildren( myW - ( paddingL + paddingR ) - sbInset, myH - ( paddingT + paddingB ) );
            	// Height and y are read again after arranging because children may change this
            	// rect's height. Width is not read again.
            	myH = getH( pH );
            	myY = pY + getY( pH );

            	if ( layoutScrollbar ) {
            		// Called a second time so the scrollbar measures against the final height.
            		scrollbar.calcDesiredSize( origW, myH );
            		// With flag 28 the scrollbar fills the right column of this rect. Otherwise it
            		// keeps its own x, y, w and h relative to the parent's area.
            		if ( scrollbar.getFlag( 28 ) )
            			scrollbar.setRect( myX + sbX, myY, sbW, myH, myX, myY, origW, myH );
            		else
            			scrollbar.setRect( scrollbar.x, scrollbar.y, scrollbar.w, scrollbar.h, pX, pY, pW, pH );
            	}

            	setRect( myX, myY, origW, myH, pX, pY, pW, pH );
            	// Scroll offsets return to zero once the content fits.
            	if ( rect.h >= desiredH )
            		offsetY = 0;
            	if ( rect.w >= desiredW )
            		offsetX = 0;
            	if ( getFlag( 6 ) )
            		updateFadeImage();
            	layoutSelf = true;
            }

            if ( layoutDirty && scrollbar != null )
                updateScrollbar();
                        
            if ( layoutDirty || childrenLayoutDirty )
            {
                // Children start inside the padding and are moved by the scroll offset. For
                // example, paddingL 4 and offsetX 30 put them at myX - 26.
                myX += paddingL - offsetX;
                myY += paddingT - offsetY;
                myW -= paddingL + paddingR + sbInset;
                myH -= paddingT + paddingB + sbInset;

                if ( children != null && children.size() > 0 )
                    for ( int i = 0; i < children.size(); i++ )
                    {
                        Node node = (Node) children.elementAt( i );
                        if( node == null || !( node instanceof Rect ) ) continue;
                        Rect child = (Rect) node;
    
                        // Children with layout flag 11 are moved to the overlays instead of being
                        // laid out in the flow.
                        if ( child.getLayoutFlag( 11 ) )
                            makeChildOverlay( child );
                        else if ( child != null && child.activity >= 0 && ( layoutDirty || ( child.dirtyFlags & 0x2000 ) > 0 || ( child.dirtyFlags & 0x0800 ) > 0 ) )
                            child.layout( myX, myY, myW, myH, layoutDirty );
                    }
                // Runs after the children so it sees their final positions.
                if ( layoutSelf )
                    layoutSelf();
    
                // Overlays use the unpadded rect and ignore offsetX and offsetY, so they do not
                // scroll with the content.
                if ( overlayChildren != null && overlayChildren.size() > 0 )
                {
                    myX = pX + rect.x;
                    myY = pY + rect.y;
                    myW = rect.w;
                    myH = rect.h;
                    // subtract the scrollbar width if it is excluded from this rect
                    if ( layoutScrollbar && scrollbar.rect != null && scrollbar.getFlag( 29 )
                            && !scrollbar.getLayoutFlag( 11 ) ) {
                    	myW -= scrollbar.rect.w;
                    }
                    for ( int i = 0; i < overlayChildren.size(); i++ )
                    {
                        Node node = (Node) overlayChildren.elementAt( i );
                        if( node == null || !( node instanceof Rect ) ) continue;
                        Rect child = (Rect) node;
                        
                        if ( child != null && child.activity >= 0 && ( layoutDirty || ( child.dirtyFlags & 0x2000 ) > 0 || ( child.dirtyFlags & 0x0800 ) > 0 ) )
                            child.layout( myX, myY, myW, myH, layoutDirty );
                    }
                }
            }
        } 
    }
}
