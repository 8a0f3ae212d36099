package com.brilavex.common.ui;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.nodes.NodeUtil;
import com.brilavex.common.utils.Utils;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends Node with geometry, dirty tracking and rendering; most behaviour is switched by bits in
 * flags and flags2, and subclasses hook in through drawSelf, prerenderChildren, arrangeChildren,
 * layoutSelf, childWasDragged and addToExternalDirtyRect.
 */
public class Rect extends Node implements Drawable {
	/**
	 * Bit indexes: the same list names bits of flags (getFlag/setFlag) and of flags2
	 * (getInputFlag/getLayoutFlag), so names sharing a value usually address different words; 14,
	 * for example, is the render-cache bit in flags, set by set("cache"), and the keys-input bit
	 * in flags2, set by set("input").
	 */
	public static final int PRESSED = 0;
	/**
	 * PRESSED, DRAGGED, HELD and RELEASED match the case values handlePointerEvent switches on: 0
	 * press, 1 drag, 2 hold, 3 release.
	 */
	public static final int HELD 	= 2;
	/**
	 * Bit 2 of flags holds visibility; draw, prerender and setDirty skip a rect while it is clear.
	 */
	public static final int VISIBLE = 2; 
	public static final int RELEASED = 3;
	/**
	 * Bit 3 of flags, written by set("transp"); a transparent rect without background (bit 1 off)
	 * sends its dirty areas on to ancestors, because what lies behind it must be repainted too.
	 */
	public static final int TRANSPARENT = 3;
    /**
     * Bit 4 of flags, written by set("tod"): with it, drawCached leaves the gap revealed by
     * overdrag unfilled and dragSelf instead marks that strip of the parent dirty.
     */
    public static final int TRANSPARENT_OVERDRAG = 4;
    /**
     * Bit 5 of flags, written by set("clip"): draw clips to the area inside the border and
     * addToDirtyRects crops dirty areas to the visible window.
     */
    public static final int CLIP = 5;
    /**
     * Bit 6 of flags, written by set("fade"), enables the gradient overlay managed by
     * updateFadeImage.
     */
    public static final int FADE_CLIP = 6;
    /**
     * Layout bits 6 and 7 of flags2, written by set("maxw")/set("maxh"): getW(int) and getH(int)
     * then return the smaller of the resolved size and the desired size.
     */
    public static final int MAX_W = 6;
	public static final int MAX_H = 7;
	
	/**
	 * Bit 7 of flags, written by set("wrap"): getScrollStep then jumps from one end of the content
	 * to the other when clipped scrolling is already at a limit.
	 */
	public static final int WRAP_SCROLL = 7;
	/**
	 * As layout bit 8 of flags2 this tells pointerEvent and draw that children are ordered top to
	 * bottom, so their loops can stop once past the pointer or the clip.
	 */
	public static final int CHILDREN_SEQUENTIAL = 8;
	public static final int CHILDREN_ENCLOSED = 9;
	/**
	 * Layout bit 10 records in setRect whether the rect lies inside the bounds passed to it; while
	 * it is clear, setDirty sends the rect's own area upward.
	 */
	public static final int ENCLOSED_BY_PARENT = 10;
	/**
	 * Layout bit 11 of flags2, written by set("overlay"): such children are kept in
	 * overlayChildren, laid out against this rect's own bounds and drawn on top without scrolling.
	 */
	public static final int OVERLAY_CHILD = 11;
	/**
	 * Bit 12 of flags is set by prerender and cleared by postrender, so a rect reached twice in
	 * one pass is prerendered once.
	 */
	public static final int PRERENDERED = 12;
	public static final int LAYOUT_FILL_CHILD = 12;
	/**
	 * Bit 13 of flags is set by activate and cleared by deactivate; while it is clear the dirty
	 * methods record only layout changes. Layout bit 13 is written by set("arl").
	 */
	public static final int ALWAYS_RELAYOUT = 13;
	public static final int ACTIVATED = 13;
    /**
     * Bit 14 of flags enables the off-screen render cache used by drawCached; bit 14 of flags2
     * enables key input.
     */
    public static final int RENDER_CACHE = 14;
    public static final int INPUT_KEYS = 14;
    /**
     * Bit 15 of flags2 enables pointer input (set("input")); bit 15 of flags is set by prerender
     * when an ancestor renders into a cache, and then turns every setDirty into a whole-bounds
     * change.
     */
    public static final int INPUT_POINTER = 15;
    /**
     * Bit 16 of flags allows synchronisation, checked in initialize; bit 16 of flags2 makes
     * select() send an item select event.
     */
    public static final int SYNCH = 16;
    public static final int SEND_SELECT_EVENT = 16;
	/**
	 * Bit 17 of flags is written by set("templ"); bit 17 of flags2 lets setState hand the new
	 * state to children that have bit 19 of flags2.
	 */
	public static final int TEMPLATE = 17;
	public static final int CHILDREN_GET_STATE = 17;
    /**
     * Bit 18 of flags is set by makeTemplateCopy; bit 18 of flags2 lets keys, select and hold
     * reach children that have bit 20 of flags2.
     */
    public static final int TEMPLATE_COPY = 18;
	public static final int CHILDREN_GET_INPUT = 18;
	/**
	 * Bit 19 of flags marks the name as unique; set() turns it on when the name changes and copy()
	 * adjusts it.
	 */
	public static final int UNIQUE_NAME = 19;
	public static final int GET_PARENT_STATE = 19;
	public static final int GET_PARENT_INPUT = 20;
    /**
     * Bits 21 and 22 of flags2: with bit 21 a press that brings focus or select calls select() at
     * once, with bit 22 only a press that leaves the state at select does; either one stops the
     * release from selecting.
     */
    public static final int FIRE_ON_FOCUS = 21;
    public static final int FIRE_ON_PRESSED = 22;
	/**
	 * Bit 23 of flags2: isFocusable needs it, and drag-scrolling needs it together with bit 28.
	 */
	public static final int FOCUSABLE = 23;
	/**
	 * Bit 24 of flags2 is read by pointerEvent as handleChildEventsLast: children get a hit state
	 * of -1 and this rect handles the event even after a child did.
	 */
	public static final int TEST_PTR_INTERSECT = 24;
	/**
	 * Bit 25 of flags2: setState marks the rect dirty on each change; set() turns it on when
	 * colours, border colours or images list more than one state.
	 */
	public static final int CHANGE_ON_STATE = 25;
	/**
	 * Bits 26 and 27 of flags2 record that select or hold events are registered; addEvent and
	 * initialize set them, and bit 27 lets a hold arm dragging in handlePointerEvent.
	 */
	public static final int HAS_SELECT_EVENTS = 26;
    public static final int HAS_HOLD_EVENTS = 27;
    /**
     * Bit 28 of flags2, read by isDraggable: after a hold the rect moves itself, and with bit 23 a
     * drag scrolls its content.
     */
    public static final int DRAGGABLE = 28;
	public static final int HAS_POINTER_RELEASE_EVENTS = 29;
	
	/**
	 * Pointer type for a drag; the next three values are draggableType settings, where any value
	 * above zero allows moving and 1 keeps the rect inside its parent's area.
	 */
	public static final int DRAGGED = 1;
	public static final int NOT_DRAGGABLE = 0;
	public static final int DRAGGABLE_BOUNDED = 1;
	public static final int DRAGGABLE_UNBOUNDED = 2;
	
	/**
	 * alignX uses LEFT, CENTER and RIGHT; alignY uses CENTER, TOP and BOTTOM, and TOP adds nothing
	 * in getY(int).
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_TOP = 3;
	public static final int ALIGN_BOTTOM = 4;
	public static final int ALIGN_FILL = 5;
    
	/**
	 * Values of justifyX and justifyY as set("jx")/set("jy") map them; any unknown word becomes
	 * JUSTIFY_CENTER.
	 */
	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_RIGHT = 1;
    public static final int JUSTIFY_CENTER = 2;
	public static final int JUSTIFY_TOP = 3;
    public static final int JUSTIFY_BOTTOM = 4;
	
	/**
	 * Layout bits 4 and 5: the width or height is the parent's size plus w or h, see getW(int).
	 */
	public static final int FILL_W = 4;
	public static final int FILL_H = 5;
	
	/**
	 * Layout bits 0 to 3: x, y, w or h is a percentage, written by setX/setY/setW/setH(String)
	 * when the value ends in '%'.
	 */
	public static final int PERCENT_X = 0;
	public static final int PERCENT_Y = 1;
	public static final int PERCENT_W = 2;
	public static final int PERCENT_H = 3;
	
	/**
	 * Bits 20 and 21 of flags, cleared by the constructor.
	 */
	public static final int SNAP_X = 20;
	public static final int SNAP_Y = 21;
	
	// dirty flags
	public static final int DIRTY = 1;
	/**
	 * Live dirty bits: setDirty and the childDirty methods set these during a pass, and prerender
	 * shifts them left by eight into the CACHED_ byte that layout, draw and drawCached read.
	 */
	public static final int CHILDREN_DIRTY = 2;
	public static final int CHILDREN_DIRTY_RECT = 4;
	public static final int CHILDREN_LAYOUT_DIRTY = 8;
	public static final int LAYOUT_DIRTY = 32;
	public static final int OFFSET_DIRTY = 64;
	public static final int BORDER_DIRTY = 128;
	/**
	 * High-byte copies of the live bits, valid from prerender until postrender clears them; each
	 * CACHED_ value equals its live value shifted left by eight.
	 */
	public static final int CACHED_DIRTY = 256;
    public static final int CACHED_CHILDREN_DIRTY = 512;
    public static final int CACHED_CHILDREN_DIRTY_RECT = 1024;
    public static final int CACHED_CHILDREN_LAYOUT_DIRTY = 2048;
    public static final int CACHED_POSITION_DIRTY = 4096;
    public static final int CACHED_LAYOUT_DIRTY = 8192;
    public static final int CACHED_OFFSET_DIRTY = 16384; 
    public static final int CACHED_BORDER_DIRTY = 32768;
	/**
	 * DIRTY_FLAGS_MASK keeps the live byte (postrender applies 0x00FF); CACHED_DIRTY_FLAGS_MASK
	 * keeps the copied byte (prerender applies 0xff00 after shifting).
	 */
	public static final int DIRTY_FLAGS_MASK = 0xFF;
	public static final int CACHED_DIRTY_FLAGS_MASK = 0xFF00;
	
    /**
     * Live position bit; with the render cache on, setDirty(16) sets it once and returns early on
     * repeats within the pass.
     */
    public static final int POSITION_DIRTY = 16;
	/**
	 * Not a bit: setDirty(int) compares its argument with 15, 32, 16, 64 and 128 by equality, and
	 * 15 asks for the whole bounds; any other code acts like setDirty().
	 */
	public static final int FORCE_DIRTY_RECT = 15;
    
	/**
	 * Number of bits in each of the two dirty bytes, which is also the shift prerender applies.
	 */
	public static final int NUM_DIRTY_FLAGS = 8;
	
	/**
	 * Values of scrollStep: 0 disables key scrolling, -1 scrolls by five sixths of the visible
	 * size.
	 */
	public static final int SCROLL_NONE = 0;
	public static final int SCROLL_PAGE = -1;
	
	// DRAW BORDER MODES
	public static final int DRAW_BORDER = 0;
	public static final int DRAW_BACKGROUND = 1;
	
	/**
	 * Tile modes for the image drawing helpers: draw and drawCached pass TILE_FILL when the
	 * matching tiling bit is on, TILE_NONE otherwise.
	 */
	public static final int TILE_FILL = 0;
	public static final int TILE_NONE = 1;
	
	/**
	 * Bits 8, 9 and 10 of flags: tile the background image horizontally or vertically, or stretch
	 * it elastically using bgElasticCoords.
	 */
	public static final int BG_TILE_X = 8;
	public static final int BG_TILE_Y = 9;
    public static final int BG_ELASTIC = 10;
	
    /**
     * Bit 11 of flags, written by set("debug").
     */
    public static final int DEBUG = 11;
	 // state  stuff
    
    public static final int NUM_STATES = 4;
	/**
	 * STATE_NONE has no colour or image entry; getBackgroundImage and get("state") return null for
	 * it.
	 */
	public static final int STATE_NONE = -1;
    /**
     * State values index color, the first four entries of borderColors, and bgImages.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_FOCUS = 1;
    public static final int STATE_SELECT = 2;
    public static final int STATE_GREY = 3;

    /**
     * Marks lastAbsPx/lastAbsPy as not yet computed in this pass; getLastAbsX/Y also return it
     * when no position is known.
     */
    public static final int UNINITIALIZED = -999999999;
    /**
     * Extra cache height, as a percentage of the visible height, that drawCached reserves for
     * overdrag; dragSelf takes its limit from UiManager instead.
     */
    public static int MAX_OVERDRAG_PERCENT = 30;
	
	/**
	 * Appearance and lifecycle bits, indexed by the constants above.
	 */
	public int flags = 0;
    /**
     * flags2 holds both layout bits (0 to 13 used here) and input bits (14 to 28 used here);
     * getLayoutFlag and getInputFlag read the same word, so the two ranges must stay apart.
     */
    public int flags2 = 0;
	/**
	 * Layout properties as set, which may be pixels, percentages or fill offsets; the placed
	 * geometry is in rect.
	 */
	public int x = 0, y = 0, w = 0, h = 0;
	/**
	 * rect is the placed area relative to the parent's content origin, written by setRect;
	 * screenRect is one pooled Rct refilled with absolute coordinates by getScreenRect.
	 */
	public Rct screenRect = null, rect = null;
	/**
	 * Screen position of this rect's content origin, computed on first use in a pass by
	 * getLastAbsPx/Py and reset by postrender.
	 */
	public int lastAbsPx = UNINITIALIZED, lastAbsPy = UNINITIALIZED;
	/**
	 * Content size computed from the children by calcDesiredSize; it is also the scroll extent
	 * compared against rect.
	 */
	public int desiredW = 0, desiredH = 0;
	/**
	 * Scroll position of the content; validateOffsets keeps it in [0, desired - visible], while
	 * dragging lets it run up to the overdrag limit past either end.
	 */
	public int offsetX = 0, offsetY = 0;
	public int paddingT = 0, paddingL = 0, paddingB = 0, paddingR = 0;
	public int borderT = 0, borderL = 0, borderB = 0, borderR = 0;
	/**
	 * Defaults: left horizontally, top vertically.
	 */
	public int alignX = 0, alignY = Rect.ALIGN_TOP;
	public int justifyX = Rect.JUSTIFY_CENTER, justifyY = Rect.JUSTIFY_CENTER;
	/**
	 * Key scroll amount in pixels, 0 for none or -1 for a page.
	 */
	public int scrollStep = 0;
	/**
	 * Two bytes of dirty bits: the live low byte and the per-pass cached high byte, see the dirty
	 * flag constants.
	 */
	public int dirtyFlags = 0;
    /**
     * Node that drew this rect when it isn't the tree parent; draw and drawCached set it, and
     * absolute positions and dirty reports follow it.
     */
    public Drawable rParent = null;
	/**
	 * Off-screen image of the content, kept while bit 14 is on and returned to UiFactory by
	 * deactivate.
	 */
	public GImage renderCache = null;   
    /**
     * Content window that renderCache covers when the cache is smaller than the content; null
     * otherwise.
     */
    public Rct cacheRect = null;
    /**
     * Dirty areas of children gathered in content coordinates; the render-cache copy is not
     * cropped to the view. Both are pooled Rcts returned by deactivate.
     */
    private Rct dirtyRect = null, renderCacheDirtyRect = null;
    /**
     * Copies handed over by prerender, holding the areas gathered before the current pass, for
     * draw and drawCached to repaint.
     */
    private Rct cached_dirtyRect = null, cached_renderCacheDirtyRect = null;
	public int state = STATE_NORMAL;
	/**
	 * Background colour per state; -1 means unset and getColor falls back. The normal entry starts
	 * as 16777215, which is 0xFFFFFF.
	 */
	public int[] color = {16777215, -1, -1, -1};
	/**
	 * Entries 0 to 3 are top/left border colours per state, entries 4 to 7 the bottom/right ones;
	 * -1 means unset.
	 */
	public int[] borderColors = {16777215, -1, -1, -1, 
                                 -1, -1, -1, -1};
    
    /**
     * Four values parsed by set("bgel...") for drawElasticImage.
     */
    public int[] bgElasticCoords = null;
	/**
	 * Background image names per state; "null" stands for an empty entry.
	 */
	public Vector bgImages = null;
	/**
	 * Gradient overlay created by updateFadeImage, shown while more content lies below the view.
	 */
	public Img fadeImage = null;
    /**
     * -1 means use the normal background colour; see getFadeColor.
     */
    public int fadeColor = -1;
    public int fadeHeight = 20;
	/**
	 * Children drawn over the content and laid out against this rect's own bounds, ignoring
	 * padding and scroll offset.
	 */
	public Vector overlayChildren = null;
	/**
	 * Anim children registered through addChild.
	 */
	public Vector animations = null;
	/**
	 * Nodes that follow this rect's state; the source string is kept so copy can rebuild the list
	 * relative to the copy.
	 */
	public Vector stateList = null;
	public String stateListString = null;
	/**
	 * Nodes dirtied whenever setDirty dirties this rect; the string is kept for copy and get.
	 */
	public Vector dirtyList = null;
	public String dirtyListString = null;
	/**
	 * Name used to look the scrollbar up when it isn't a child.
	 */
	public String scrollbarString = null;
	/**
	 * Scrollbar driven by this rect; lifecycle calls reach it only when its parent is this rect.
	 */
	public Scrollbar scrollbar = null;

	/**
	 * True only after initialize found a name, a synch parent and bit 16; changes are then
	 * reported through UiManager.synch.
	 */
	public boolean synch = false;
	public Node synchParent = null;
	/**
	 * Sibling names from set("synch") when the value is neither "true" nor "false".
	 */
	public String[] synchSiblings = null;
	
	 /**
	  * Path cache filled on first getFullNamePath call.
	  */
	 public String fullNamePath = null;
	 /**
	  * Wildcard name caches, cleared by set("unique") so they are rebuilt.
	  */
	 public String wildCardName = null;
	  public String[] wildCardNamePath = null;
	  /**
	   * The single running offset animation; animateProperty replaces it and onFinish clears it.
	   */
	  protected volatile Anim uiAnim = null;
	  /**
	   * Set when this rect moves or scrolls itself during a gesture.
	   */
	  protected boolean iWasDragging = false;
	  /**
	   * One of NOT_DRAGGABLE, DRAGGABLE_BOUNDED or DRAGGABLE_UNBOUNDED; copied by copy().
	   */
	  protected int draggableType;
      /**
       * Directions of the last drag step; a zero delta counts as left or up.
       */
      protected int lastDragHorizDirection, lastDragVertDirection;
	  /**
	   * Set by a hold on a draggable rect; later drags move the rect itself until the release
	   * clears it.
	   */
	  protected boolean wasHeld;
	  protected int holdThreshold;
	  public static Object dirtyLock = new Object();
	  
	  public Rect() {
			useProps = false;
			setFlag(VISIBLE, true);
			// In flags, bit 1 is the bit set("dbg") writes and bits 8 and 9 are the bits
			// set("bgtx")/set("bgty") write, so DIRTY, CHILDREN_SEQUENTIAL and CHILDREN_ENCLOSED
			// here turn on background drawing and tile mode 0 in both directions.
			setFlag(DIRTY, true);
			setFlag(SYNCH, true);
			setFlag(UNIQUE_NAME, true);
			setFlag(CLIP, true);
			setFlag(CHILDREN_SEQUENTIAL, true);
			setFlag(CHILDREN_ENCLOSED, true);
			setFlag(SNAP_X, false);
			setFlag(SNAP_Y, false);
			// Input defaults: focusable, keys, and state flowing in from parents and out to
			// children; pointer input (bit 15) stays off until set("input"), and input isn't
			// forwarded to children until bit 18 is set.
			setInputFlag(FOCUSABLE, true);
			setInputFlag(INPUT_KEYS, true);
			setInputFlag(CHILDREN_GET_STATE, true);
			setInputFlag(GET_PARENT_STATE, true);
			setInputFlag(GET_PARENT_INPUT, true);
			// Both live bits are set so the first prerender turns them into cached bits and the
			// first pass lays out and draws fully.
			dirtyFlags |= DIRTY;
			dirtyFlags |= LAYOUT_DIRTY;
			draggableType = NOT_DRAGGABLE;
		}

	  public Rect(Rect rect) {
		  // The defaults are set up first and copy() then overwrites them.
		  this();
		  copy(rect);
	  }
	  
	  public void copy(Node node) {
		  boolean unique = (this.name != null); // keep this. don't wanna override it.
		  // super.copy runs first; the Rect fields below are copied only when node is a Rect.
		  super.copy(node);
		  if (node instanceof Rect) {
			  Rect rect = (Rect)node;
			  this.x = rect.x;
			  this.y = rect.y;
			  this.w = rect.w;
			  this.h = rect.h;

			  // flags and flags2 are copied whole, lifecycle bits included; UNIQUE_NAME is
			  // overwritten at the end.
			  this.flags = rect.flags;
              this.flags2 = rect.flags2;
			  this.desiredW = rect.desiredW;
			  this.desiredH = rect.desiredH;
			  this.offsetX = rect.offsetX;
			  this.offsetY = rect.offsetY;
			  this.scrollStep = rect.scrollStep;
			  this.paddingL = rect.paddingL;
			  this.paddingR = rect.paddingR;
			  this.paddingT = rect.paddingT;
			  this.paddingB = rect.paddingB;
			  this.borderL = rect.borderL;
			  this.borderR = rect.borderR;
			  this.borderT = rect.borderT;
			  this.borderB = rect.borderB;
			  this.state = rect.state;

              int i;
			  // Both halves of borderColors and all four colours are copied entry by entry, so
			  // this rect keeps its own arrays.
			  for (i = 0; i < NUM_STATES; i++) {
				  this.borderColors[i] = rect.borderColors[i];
				  this.borderColors[i + NUM_STATES] = rect.borderColors[i + NUM_STATES];
				  this.color[i] = rect.color[i];
			  }
			  this.alignX = rect.alignX;
			  this.alignY = rect.alignY;
			  this.justifyX = rect.justifyX;
			  this.justifyY = rect.justifyY;
              this.fadeColor = rect.fadeColor;
              this.fadeHeight = rect.fadeHeight;
			  this.scrollbarString = rect.scrollbarString;
			  this.draggableType = rect.draggableType;
              // A scrollbar the source owns is deep-copied and re-parented here; one it only
              // refers to stays shared.
              if (rect.scrollbar != null) {
				  if (rect.scrollbar.parent == rect) {
					  this.scrollbar = (Scrollbar)UiFactory.copy(rect.scrollbar);
					  scrollbar.parent = this;
				  } else {
					  this.scrollbar = rect.scrollbar;
				  }
			  }
			  
			  // The lists are rebuilt from the strings relative to this rect, so names resolve
			  // against the copy.
			  stateListString = rect.stateListString;
			  if (stateListString != null) {
				  stateList = NodeUtil.buildNodeList(stateListString, this);
			  }
			  dirtyListString = rect.dirtyListString;
			  if (dirtyListString != null) {
				  dirtyList = NodeUtil.buildNodeList(dirtyListString, this);
			  }
			  
			  // Animations are copied with this rect as their new parent.
			  if (rect.animations != null) {
				  this.animations = new Vector();
				  for (i = 0; i < rect.animations.size(); i++) {
					  this.animations.addElement(UiFactory.copyNewParent((Node)rect.animations.elementAt(i), this));
				  }
			  }
			  if (rect.overlayChildren != null) {
				  this.overlayChildren = new Vector();
				  for (i = 0; i < rect.overlayChildren.size(); i++) {
					  Node child = (Node)rect.overlayChildren.elementAt(i);
					  Node par = child.parent;
					  // we don't copy any overlays with a parent not us
					  boolean addIt = (par == null || par == node);
					  // An owned or parentless overlay is copied and re-parented here; any other
					  // overlay is shared by reference and keeps its parent.
					  if (addIt) {
						  child = NodeFactory.copyNewParent(child, this);
						  this.overlayChildren.addElement(child);
						  child.parent = this;
					  } else {
						  this.overlayChildren.addElement(child);
					  }
				  }
			  }
               // The image name list gets its own Vector holding the same entries.
               if (rect.bgImages != null) {
                  this.bgImages = new Vector();
                  int size = rect.bgImages.size();
                  for(i = 0; i < size; i++) {
                     this.bgImages.addElement(rect.bgImages.elementAt(i));
                  }
               }
			   // Elastic coordinates go into a fresh four-entry array.
			   if (rect.bgElasticCoords != null) {
				   this.bgElasticCoords = new int[4];
				   for (i = 0; i < bgElasticCoords.length; i++) {
					   this.bgElasticCoords[i] = rect.bgElasticCoords[i];
				   }
				}
				// The copy will be relaid and redrawn on the next pass.
				this.dirtyFlags |= Rect.DIRTY;
				this.dirtyFlags |= Rect.LAYOUT_DIRTY; // make sure we walk all the way down
                // UNIQUE_NAME follows whether this rect had a name before copying; a fresh unnamed
                // rect ends with it cleared, and the source loses it as well.
                this.setFlag(UNIQUE_NAME, unique);
                if (!unique) {// don't need it on the original any more.
                   rect.setFlag(UNIQUE_NAME, false); 
                }			    
		  }
	  }
      
        public boolean isOverlay() {
            return false;
        }
      
      /**
       * Hooks for subclasses; a base Rect has no transparent window and no external dirty area.
       */
      public int[] getTransWindow()
      {
          return null;
      }
    
	  public int[] getSelfTransWindow()
      {
		return null;
      }    
      
      public Rct getExternalDirtyRect()
      {
        return null;
      }
	/**
	 * Returns the value of a flag bit. Flags are numbered 0 to 31. 
	 * 
	 * @param bit The index of the bit to return the value of
	 * @return The value of the specified bit
	 */
	public boolean getFlag(int bit) { // bit is 0 - 31
		return ((flags & (1 << bit)) > 0);
	}
	
	/**
	 * Sets the value of a flag bit. Flags are numbered 0 to 31. 
	 * 
	 * @param bit The index of the bit to change
	 * @param flag The new value of the specified bit
	 */
	public void setFlag(int bit, boolean flag) { // bit is 0 - 31
		if (flag) {
			flags = (flags | (1 << bit)); // OR
		} else {
			flags = (flags & ~(1 << bit)); // AND
		}
	}
    
    /**
     * Reads flags2, the same word getLayoutFlag reads.
     */
    protected boolean getInputFlag(int bit) {
        return ((flags2 & (1 << bit)) > 0);
    }

    protected void setInputFlag(int bit, boolean flag) {
        if (flag) {
            flags2 = (flags2 | (1 << bit)); // OR
        } else {
            flags2 = (flags2 & ~(1 << bit)); // AND
        }
    }
    
    /**
     * Same word and same code as getInputFlag; callers use it for the layout range of bits.
     */
    protected boolean getLayoutFlag(int bit) {
        return ((flags2 & (1 << bit)) > 0);
    }

    protected void setLayoutFlag(int bit, boolean flag) {
        if (flag) {
            flags2 = (flags2 | (1 << bit)); // OR
        } else {
            flags2 = (flags2 & ~(1 << bit)); // AND
        }
    }

	  public boolean addChild(Node child) {
		  // Routes a child to the list it belongs in; only children that are not scrollbars,
		  // animations or overlays reach Node's child list.
		  boolean ret = false;
		  if (child == null) {
			 ret = false; 
		  } else if (child instanceof Scrollbar) {
				Scrollbar sb = (Scrollbar)child;
				// if parent was set in copy we dont want to set it here - we want the set the copied scrollbar as our scrollbar
				if (sb.parent == null) {
					sb.parent = this;
				}
				// Only a scrollbar with bit 30 of its flags is attached, which also pulls it out
				// of the regular children; either way it becomes this rect's scrollbar and returns
				// true.
				if (sb.getFlag(30)) {
					attachScrollbar(sb);
				}
				this.scrollbar = sb;
		  		ret = true;
		  } else if (child instanceof Anim) {
			  if (animations == null) {
				  animations = new Vector();
			  }
			  // An animation that already has a parent keeps it.
			  if (child.parent == null) {
				  child.parent = this;
			  }
			  animations.addElement(child);
		  		ret = true;
		  } else if (child instanceof Rect && ((Rect)child).getLayoutFlag(OVERLAY_CHILD)) {
				if (child.parent == null) {
					child.parent = this; // keep the parent of an overlay copied from another node
				}
				if (overlayChildren == null) {
					overlayChildren = new Vector();
				}
				overlayChildren.addElement(child);
		  		ret = true;
		  } else {
		  		ret = super.addChild(child); 
		  }
		  return ret;
	  }
	  
	  public Node findOnChildren(String aName) {
		  Node node = null;
		  // Overlays are searched before the regular children, so an overlay wins a name clash.
		  if (overlayChildren != null && overlayChildren.size() > 0) {
			  for (int i = 0; i < overlayChildren.size(); i++) {
				  Node child = (Node)overlayChildren.elementAt(i);
				  if (child != null) {
					  node = child.find(aName);  
				  }
				  if (node != null) {
					  return node;
				  }
			  }
		  }
		  node = super.findOnChildren(aName);
		  return node;
	  }
	  
	  public Node findOnChildren(String[] path, int curIndex, boolean doubleWild) {
		  Node ret = null;
		  Node node = null;
		  // Overlays are tried first; a match returns before Node searches the regular children.
		  if (overlayChildren != null && overlayChildren.size() > 0) {
			  for (int i = 0; i < overlayChildren.size(); i++) {
				  node = (Node)overlayChildren.elementAt(i);
				  // for a double wildcard, also re-run this index on the child
				  ret = node.find(path, curIndex + 1);
				  if (doubleWild && ret == null) {
					  ret = node.find(path, curIndex);
				  }
				  if (ret != null) {
					  return ret;
				  }
			  }
		  }
		  ret = super.findOnChildren(path, curIndex, doubleWild);
		  return ret;		  
	  }
	  
	  public Node getChild(String aName) {
		  Node node = null;
		  // Lookup order: null name, the scrollbar (by the word "scrollbar" or its own name),
		  // animations, overlays, then regular children; the first match wins.
		  if (aName == null) {
			  node = null;
		  } else if (scrollbar != null && 
				  (aName.equals("scrollbar") || aName.equals(scrollbar.name))) {
			  node = scrollbar;
		  } else {
			  if (animations != null && animations.size() > 0) {
				  for (int i = 0; i < animations.size(); i++) {
					Anim anim = (Anim)animations.elementAt(i);
					if (aName.equals(anim.name)) {
						return anim;
					}
				  }
			  }
			  if (overlayChildren != null && overlayChildren.size() > 0) {
				  for (int i = 0; i < overlayChildren.size(); i++) {
					  // Overlay entries are cast to Rect, so the list must hold Rects only.
					  Rect child = (Rect)overlayChildren.elementAt(i);
					  if (aName.equals(child.name)) {
						  return child;
					  }
				  }
			  }
			  node = super.getChild(aName);
		  }
		  return node;
	  }
	  
	  public boolean removeChild(String childName) {
		  boolean ret = false;
		  if (childName == null) {
			  ret = false;
		  } else {
			  // Resolving through getChild lets a name remove the scrollbar, an animation or an
			  // overlay too.
			  Node child = getChild(childName);
			  ret = removeChild(child);
		  }
		  return ret;
	  }
	  
	public boolean removeChild(Node child) {
		if (child == null) {
			return false;
		}
		// The side lists are checked first; only a child in none of them is handed to Node's
		// removeChild.
		boolean removed = false;
		// Dropping the scrollbar also forgets its name, so initialize won't look it up again.
		if (child == scrollbar) {
			scrollbar = null;
			scrollbarString = null;
			removed = true;
		} else if (animations != null && animations.contains(child)) {
			animations.removeElement(child);
			removed = true;
		} else if (overlayChildren != null && overlayChildren.contains(child)) {
			overlayChildren.removeElement(child);
			removed = true;
		} 
		if (removed) {
			// The parent link is cleared only when this rect owns the child; shared overlays and
			// scrollbars keep theirs.
			if (child.parent == this) {
				child.parent = null;
			}
			// childrenChanged is called here for side-list removals only.
			childrenChanged(child);	
			// Peers are told only about named children, since the synch message carries the name.
			if (child.name != null && synch) {
				UiManager.synch(this, "removeChild", child.name, null);
			}
			
		} else if (super.removeChild(child)) { 
			removed = true;
			if (child.name != null && synch) {
				UiManager.synch(this, "removeChild", child.name, null);
			}
		}
		return removed;
	}
	
	public void addEvent(Event event, String trigger) {
		if (trigger != null) {
			boolean isSelect = false;
			boolean isHold = false;
			// Only the first letter picks which type to test, so only triggers starting with 's'
			// or 'h' can set HAS_SELECT_EVENTS or HAS_HOLD_EVENTS.
			char t1 = trigger.charAt(0);
			switch (t1) {
				case 's':
					if (UiFactory.SELECT.isType(trigger)) {
						isSelect = true;
					}
				break;
                case 'h':
                    if (UiFactory.HOLD.isType(trigger)) {
                        isHold = true;
                    }
				break;
			}
			if (isSelect) {
				setInputFlag(HAS_SELECT_EVENTS, true);
			} else if (isHold) {
                setInputFlag(HAS_HOLD_EVENTS, true);
			}
		}
		// Node stores the event in every case; peers receive the original event text with the
		// trigger.
		super.addEvent(event, trigger);
	    if (synch) {
	    	UiManager.synch(this, "addEvent", event.getOrigEventString(), trigger);
	    }
	}
	
	public String getFullNamePath() {
		if (fullNamePath == null) { // cache this once it's found ok...so we don't have to do dumb string processing every time.
			fullNamePath = NodeUtil.getFullPath(this);
		}
		return fullNamePath;
	}
	
	public String[] getWildCardNamePathArr() {
		String[] arr;
		// Unnamed rects have no wildcard path; otherwise UiUtil builds the array once and it is
		// kept until set("unique") clears it.
		if (name == null) {
			arr = null;
		} else {
			if (wildCardNamePath == null) {
				wildCardNamePath = UiUtil.getWildCardNamePathArr(this);
			}
			arr = wildCardNamePath;
		}
		return arr;
	}
	
	public String getWildCardNamePath() {
		String name;
		if (this.name == null) {
			name = null;
		} else {
			// Joins the wildcard path with dots, so ["a","b","c"] becomes "a.b.c"; the result is
			// cached until set("unique") clears it.
			if (wildCardName == null) {
				String[] arr = getWildCardNamePathArr();
				if (arr == null) {
					return null;
				}
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < arr.length; i++) {
					buf.append(arr[i]);
					if (i < arr.length - 1) {
						buf.append('.');
					}
				}
				wildCardName = buf.toString();
			}
			name = wildCardName;
		}
		return name;
	}
      
        public String[] getSynchSiblings() {
            return synchSiblings;
        }
    
        // turns on template copy flag in us and all our descendants
        protected void makeTemplateCopy() {
	    	Rect child;
			setFlag(TEMPLATE_COPY, true);
	    	if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					child = (Rect)children.elementAt(i);
					child.makeTemplateCopy();
				}
	    	}
	    }

        protected void makeChildOverlay(Rect child) {
			// Moves a flagged child from the regular list to the overlay side: a Scrollbar becomes
			// this rect's scrollbar, anything else goes to overlayChildren. Children without the
			// overlay bit, or not in children, are left alone.
			if (child == null || !child.getLayoutFlag(OVERLAY_CHILD) || children == null || !children.contains(child)) {
				return;
			}
			if (child instanceof Scrollbar) {
				scrollbar = (Scrollbar)child;
			} else {
				if (overlayChildren == null) {
					overlayChildren = new Vector();
				}
				overlayChildren.addElement(child);
			}
				// Removal shifts later children down one index; layout compensates with i-- after
				// calling this.
				children.removeElement(child);
				// Passing null takes childrenChanged's desired-size branch rather than the overlay
				// branch.
				childrenChanged(null); 
		}
        
    public void releaseResources() {
        // The render cache reference is dropped before Node frees the rest.
        renderCache = null;
        super.releaseResources();
    }
    
    public void releaseRenderCache() {
        // Only drops the reference; deactivate is what returns the buffer to UiFactory.
        renderCache = null;
    }
    	
     protected Vector getInputChildren(int inputType) {
            // Pointer input always reaches the children, key input only with bit 18; null means no
            // children take part.
            if (getInputFlag(CHILDREN_GET_INPUT) || inputType == INPUT_POINTER) {
                return children;
            } else {
                return null;
            }
    }
    
    public boolean isFocusable() {
    	// Only an active rect (activity 1) with bit 23 can take focus.
    	return ((activity == 1) && getInputFlag(FOCUSABLE));
    }
	
	/**
	* scrolls this rect by one scroll step in the given direction, animating the offset
	*/
	public boolean scrollSelf(int dir, boolean clip) {
		int oldOX = offsetX;
		int oldOY = offsetY;
		int newOX = oldOX;
		int newOY = oldOY;
		// getScrollStep returns a signed delta already clamped or wrapped; the clamps below keep
		// the target in [0, desired - visible] once more.
		int step = this.getScrollStep(dir, clip);
		// Vertical directions act only when the content is taller than the view, horizontal ones
		// only when it is wider.
		if ((dir==UiFactory.UP || dir==UiFactory.DOWN) && desiredH > this.rect.h) {
			newOY += step;
			if (newOY < 0) newOY=0;
			else if (this.rect != null && newOY > this.desiredH-this.rect.h) {
				newOY=this.desiredH-this.rect.h;
			}
		}
		else if ((dir==UiFactory.LEFT || dir==UiFactory.RIGHT) && this.desiredW > this.rect.w) {
			newOX += step;
			if (newOX < 0) newOX=0;
			else if (this.rect != null && newOX > this.desiredW-this.rect.w) {
				newOX=this.desiredW-this.rect.w;
			}
		}

		// dir names one direction, so only one axis can change; returns false when the target
		// equals the current offset.
		if (!(newOY==oldOY && newOX==oldOX)) {
			// animate it!
			if (newOY!=oldOY) {
				// Style 7 is the spring interpolation set up in animateProperty.
				this.animateProperty("offsety", oldOY, newOY, 0, 7);
				return true;
			}
			if (newOX!=oldOX) {
				this.animateProperty("offsetx", oldOX, newOX, 0, 7);
				return true;
			}
		}
		return false;
	}

	/**
	* returns the scroll amount if we scroll with the direction, returns 0 if cannot
	*/
	protected int getScrollStep(int dir, boolean clip) {
		// A step of 0 disables scrolling in every direction.
		if (this.scrollStep==0) return 0;
		
		int oldOX = offsetX;
		int oldOY = offsetY;
		int newOX = oldOX;
		int newOY = oldOY;
		int step = this.scrollStep;
		// Wrapping needs both the clip argument and bit 7 (set("wrap")).
		boolean wrapScroll = (clip && this.getFlag(7));
		
		// a step of -1 scrolls by five sixths of the visible page
		if (step==-1) {
			if (dir==UiFactory.UP || dir==UiFactory.DOWN) {
				// Example: a 120-pixel view pages by 100.
				step = this.rect.h * 5 / 6;
			}
			else if (dir==UiFactory.LEFT || dir==UiFactory.RIGHT) {
				step = this.rect.w * 5 / 6;
			}
		}
		
		
		// Example: desiredH 500, view 120, offsetY 30, step 100: newOY becomes -70, is clamped to
		// 0, and -30 is returned. At offsetY 0 with wrapping, 380 is returned instead.
		if (dir==UiFactory.UP && this.desiredH > this.rect.h) {
			if (oldOY > 0) {
				newOY -= step;
				if (newOY < 0) newOY=0;
			}
			else if (oldOY==0 && wrapScroll) {
				newOY=this.desiredH-this.rect.h;
			}
			return newOY-oldOY;
		}
		else if (dir==UiFactory.DOWN && this.desiredH > this.rect.h) {
			// Going down, the target is clamped to desiredH - visible; at that end with wrapping
			// it jumps back to 0.
			if (oldOY < (desiredH-rect.h)) {
				newOY += step;
				if (newOY >= desiredH-rect.h) newOY=desiredH-rect.h;
			}
			else if (oldOY==desiredH-rect.h && wrapScroll) {
				newOY=0;
			}
			return newOY-oldOY;
		}

		else if (dir==UiFactory.LEFT && this.desiredW > this.rect.w) {
			if (oldOX > 0) {
				newOX -= step;
				if (newOX < 0) newOX=0;
			}
			else if (oldOX==0 && wrapScroll) {
				newOX=this.desiredW-this.rect.w;
			}
			return newOX-oldOX;
		}
		else if (dir==UiFactory.RIGHT && this.desiredW > this.rect.w) {
			if (oldOX < (desiredW-rect.w)) {
				newOX += step;
				if (newOX >= desiredW-rect.w) newOX=desiredW-rect.w;
			}
			else if (oldOX==desiredW-rect.w && wrapScroll) {
				newOX=0;
			}
			return newOX-oldOX;
		}

		return 0;
	}
	
	/**
	* processes a key press from the input manager
	*/
	@Override
	public boolean keyPressed(int action, int keyCode) {
		// Only an active rect (activity 1) handles keys.
		if (activity != 1) return false;
		boolean handled = false;
		
		// we process them in descending order, ie the child items first
		if (getInputFlag(18)) {
			// Children are offered the key in list order, and the first that handles it ends the
			// search with true.
			for (int i=0; i < getNumChildren(); i++) {
				Node child = getChild(i);
				if (child != null && child instanceof Rect) {
					Rect rect = (Rect)child;
					// if this thing itself doesn't handle keys then don't pass onto it, since it may not support sub children
					if (rect.getInputFlag(20)) {
						if (rect.keyPressed(action, keyCode)) return true;
					}
				}
			}
		}
		
		// also special case - if this thing scrolls itself then it eats the direction keys
		if (this.scrollStep != 0) {
			// Without a valid placement there is no scroll range, so the key falls through to the
			// events.
			if (this.rect!=null && this.rect.isValid()) {
				int dir = 0;
				if (action == UiFactory.ACTION_UP) {
					dir = UiFactory.UP;
				} else if (action == UiFactory.ACTION_DOWN) {
					dir = UiFactory.DOWN;
				} else if (action == UiFactory.ACTION_LEFT) {
					dir = UiFactory.LEFT;
				} else if (action == UiFactory.ACTION_RIGHT) {
					dir = UiFactory.RIGHT;
				}
				if (dir==UiFactory.UP || dir==UiFactory.DOWN || dir==UiFactory.LEFT || dir==UiFactory.RIGHT) {
					// Direction keys return here whether or not the offset moved, so they never
					// reach this rect's own key events while scrollStep is nonzero.
					return this.scrollSelf(dir, true);
				}
			}
		}
		// This rect's own events get the key last, after the children and scrolling.
		if (this.events != null) {
			Event event = UiFactory.createKeyEvent(action, keyCode, this, true);
			handled = handleEvent(event, this);
		}
		return handled;
	}
	
	/**
	* processes a held key from the input manager
	*/
	@Override
	public boolean keyHeld(int action, int keyCode) {
		if (activity != 1) return false;
		boolean handled = false;
		
		// Unlike keyPressed, every eligible child gets the held key and the results are OR-ed, so
		// one child handling it doesn't stop the others.
		if (getInputFlag(18)) {
			for (int i=0; i < getNumChildren(); i++) {
				Node child = getChild(i);
				if (child != null && child instanceof Rect) {
					Rect rect = (Rect)child;
					if (rect.getInputFlag(20)) {
					 handled |= rect.keyHeld(action, keyCode);
					}
				}
			}
		}
		if (this.events != null) {
			Event event = UiFactory.createKeyEvent(action, keyCode, this, false);
			handled |= handleEvent(event, this);
		}
		return handled;
	}
	
	/**
	* processes a key release from the input manager
	*/
	@Override
	public boolean keyReleased(int action, int keyCode) {
		if (activity != 1) return false;
		boolean handled = false;
		// Children are tried first as in keyPressed; the first to handle the release ends it.
		if (getInputFlag(18)) {
			for (int i=0; i < getNumChildren(); i++) {
				Node child = getChild(i);
				if (child != null && child instanceof Rect) {
					Rect rect = (Rect)child;
					if (rect.getInputFlag(20)) {
						if (rect.keyReleased(action, keyCode)) return true;
					}
				}
			}
		}
		// The release event is built and handled even when events is null.
		Event event = UiFactory.createKeyEvent(action, keyCode, this, false);
		handled = handleEvent(event, this);
		return handled;
	}

	
	@Override
	public int getLastAbsPx() {
		// this is the x in the local coordinate system
		// we don't just getX() + parentGetAbsx() since we need to factor in the offsets - for a scrolling box
		// we must include the "clipped" size rather than the entire size
		if (lastAbsPx == -999999999) {
			// Example: a rect at absolute x 100, scrolled by offsetX 30, with paddingL 5 gives 75,
			// the x that children's rect.x values are added to.
			lastAbsPx = getLastAbsX() - offsetX + paddingL;
		}
		return lastAbsPx;
	}
	@Override
	public int getLastAbsPy() {
		// Cached until postrender resets it, so later calls in the pass reuse the first result.
		if (this.lastAbsPy == -999999999) {
			this.lastAbsPy = getLastAbsY() - this.offsetY + paddingT;
		}
		return this.lastAbsPy;
	}

	/**
	* absolute x of this rect, or -999999999 if it is not known yet
	*/
	public int getLastAbsX() {
		// UNINITIALIZED is passed on when this rect or an ancestor has no valid position yet.
		if (this.rect==null || !this.rect.isValid()) return -999999999;
		
		Node par;
		// The render parent, when set, takes precedence over the tree parent, so a rect drawn
		// elsewhere reports where it was drawn.
		if (this.rParent != null && this.rParent instanceof Node) {
			par = (Node)this.rParent;
		}
		else {
			par = this.parent;
		}
		Drawable lastParent = (par != null && par instanceof Drawable) ? (Drawable)par : null;
		// A rect without a Drawable parent counts as sitting at the screen origin.
		int lastPx = (lastParent != null) ? lastParent.getLastAbsPx() : 0;
		return lastPx == -999999999 ? -999999999 : this.rect.x + lastPx;
	}

	/**
	* absolute y of this rect, or -999999999 if it is not known yet
	*/
	public int getLastAbsY() {
		if (this.rect==null || !this.rect.isValid()) return -999999999;
		
		Node par;
		if (this.rParent != null && this.rParent instanceof Node) {
			par = (Node)this.rParent;
		}
		else {
			par = this.parent;
		}
		Drawable lastParent = (par != null && par instanceof Drawable) ? (Drawable)par : null;
		int lastPy = (lastParent != null) ? lastParent.getLastAbsPy() : 0;
		return lastPy == -999999999 ? -999999999 : this.rect.y + lastPy;
	}

	@Override
	public Rect pointerEvent(int type, int x, int y, int dx, int dy, int allHitState, boolean wasDragging) {
		// Cleared at the start of every pointer event that reaches this rect.
		iWasDragging = false;
		// Inactive or unplaced rects never take pointer input.
		if (activity != 1 || this.rect==null) return null;
		
		int offX,offY;
		
		Node par;
		if (this.rParent != null && this.rParent instanceof Node) {
			par = (Node)this.rParent;
		}
		else {
			par = this.parent;
		}
		Drawable lastParent = (par != null && par instanceof Drawable) ? (Drawable)par : null;
		// The parent's content origin on screen; subtracting it puts the pointer in the same frame
		// as rect.
		offX = (lastParent != null) ? lastParent.getLastAbsPx() : 0;
		offY = (lastParent != null) ? lastParent.getLastAbsPy() : 0;

		// when requested, points outside our own rect are rejected straight away
		if (this.getLayoutFlag(9) && !this.rect.contains(x-offX, y-offY, 0, 0)) {
			return null;
		}
		
		Rect child = null;
		Rect handlingChild = null;
		// Called to cache the content origin; absy0 is the content's screen y used by the
		// ordered-children test.
		getLastAbsPx();
		int absy0 = getLastAbsPy();
		boolean handleChildEventsLast = getInputFlag(24);
		int a = 0;
			
		// test the overlay children first, then the input children
		for (int j=0; j < 2; j++) {
			Vector children;
			if (j==0) {
				children = this.overlayChildren;
			}
			else {
				// 15 is INPUT_POINTER, so the regular children always take part here.
				children = this.getInputChildren(15);
			}

			if (children != null) {
				// we do special childClip testing when it's the main body (not overlays) and when requested ONLY!
				boolean doChildClipTesting = (j==0) ? false : getLayoutFlag(8);
				
				// Children are walked last to first so the one drawn on top is tried first.
				for (a=children.size()-1; a >= 0; a--) {
					Node node = (Node) children.elementAt(a);
					if (node!=null && node instanceof Rect) {
						child = (Rect) node;
						if (child.activity != 1 || child.rect==null) continue;
					
						if (!child.getInputFlag(15)) continue;
						
						// With children ordered by y and walked upward: a pointer above this
						// child's top moves on to earlier children, and one below its bottom means
						// every earlier child lies higher, so the search stops.
						if (doChildClipTesting) {
							if (y-absy0 < child.rect.y) continue;
							else if (y-absy0 > child.rect.y+child.rect.h) break;
						}
						
						// With handleChildEventsLast the child gets hit state -1 so it leaves its
						// own state alone; the first non-null result ends the search.
						handlingChild = child.pointerEvent(type, x, y, dx, dy, handleChildEventsLast ? -1 : allHitState, wasDragging);
						if (handlingChild != null) break;
					}
				}
			}
			if (handlingChild != null) break;
		}

		// Screen is excluded by name here, so a Screen is handled like any other rect below.
		boolean isSingleSelectMenu = (this instanceof Menu && !(this instanceof Screen));
		
		// only a menu keeps the last tested child when no child handled the event
		if ((a < 0 || handlingChild==null) && !isSingleSelectMenu) {
			child = null;
		}

		// ---------------- events for this main rect/ we just test for rect bounds only now ---------------
		if (handlingChild==null) {
			// no children, or a children didn't handle it 
			if (!getInputFlag(15)) return null;

			// test if it is within our own bounds
			if (!this.rect.contains(x-offX, y-offY, 0, 0)) return null;
		}
		else {
			// A child that handled the event normally ends it; with handleChildEventsLast this
			// rect handles the event too and its result is returned.
			if (!handleChildEventsLast) {
				return handlingChild;
			}
		}

		// handlingChild is the child that took the event; child is the candidate kept for menus,
		// passed as allHandlingChild.
		handlingChild = this.handlePointerEvent(type, x, y, dx, dy, handlingChild, child, allHitState, wasDragging);

		return handlingChild;
	}
	
	
	/**
	* handles a pointer event on this rect itself, after its children were tested
	*/
	public Rect handlePointerEvent(int type, int x, int y, int dx, int dy, Rect handlingChild, Rect allHandlingChild, int allHitState, boolean wasDragging) {
		
		// Without pointer input (bit 15 of flags2) this rect never handles pointer events itself.
		if (!getInputFlag(15)) {
			return null;
		}
	
		boolean sliding = false;
		int avgVertDrag=0;
		int avgHorizDrag=0;
		
		switch (type) {
		// Press: a child that took it ends here; otherwise any running fling is stopped, the hit
		// state applied, and select fired early when bit 21 or 22 asks for it.
		case 0:
			if (handlingChild!=null) {
				return handlingChild;
			}
			/* if I dragged recently then cancel now */
			if (this.uiAnim != null) {
				Animator.getInstance().removeAnim(uiAnim);
				this.uiAnim = null;
			}
			
			// A hit state of -1 leaves the state unchanged.
			if (allHitState > -1) this.setState(allHitState, true);
			
				// Hit state 1 or 2 is focus or select; bit 21 fires on either, bit 22 only when
				// the state ended at select.
				if (allHitState>=1) {
					if ( (state==2 && this.getInputFlag(22)) || 
							this.getInputFlag(21)
						) {
						this.select();
					}
				}
				
			return this;
	
		// Drag: records the direction, then either moves the rect itself or scrolls its content.
		case 1:
			if (handlingChild!=null) return handlingChild;
			
			// A zero delta counts as left and up.
			if (dx > 0) {
				lastDragHorizDirection = UiFactory.RIGHT;
			} else {
				lastDragHorizDirection = UiFactory.LEFT;
			}
			if (dy > 0) {
				lastDragVertDirection = UiFactory.DOWN;
			} else {
				lastDragVertDirection = UiFactory.UP;
			}
			
			// Moving needs an earlier hold (wasHeld) and bit 28; the parent is cast to Rect, so a
			// movable rect needs a Rect parent.
			if (wasHeld && getInputFlag(28)) {
				// if we are the dragged item then we just keep moving it
				
				Rect myParent = (Rect)this.parent;
				
				Rct parentRct =  myParent.getRect();
				
				boolean dragOKX=(this.draggableType>0);
				boolean dragOKY=dragOKX;
				
				int tempX = this.x + dx;
				int tempY = this.y + dy;
				
				if (this.draggableType==1) {
					Logger.info("Rect, DRAGGED pointer event, inside DRAGGABLE_BOUNDED");
					// now we need to see if we are still vert and horizontally "WITHIN" the containing rect
					int boundingWidth=myParent.desiredW>=myParent.getRect().w?myParent.desiredW:myParent.getRect().w; 
					int boundingHeight=myParent.desiredH>=myParent.getRect().h?myParent.desiredH:myParent.getRect().h; 
					
					// and there we have to test especially in x and y
					dragOKX = (tempX >= 0 && tempX+this.rect.w <= parentRct.x+boundingWidth);
					// Example: parent at x 0 with w 300 and desiredW 400 gives bounding width 400,
					// so a 50-wide child may take x from 0 to 350. Each axis is judged on its own,
					// so a drag may move along one axis and not the other.
					dragOKY = (tempY >= 0 && tempY+this.rect.h <= parentRct.y+boundingHeight);
					
				} else {
					Logger.info("Rect, DRAGGED pointer event, outside DRAGGABLE_BOUNDED");
				}
				
				if(dragOKX) {
					this.x+=dx;
				}
				
				if(dragOKY){
					this.y+=dy;
				}
				// The parent is told only when an axis moved; the position code makes the next
				// pass relayout.
				if(dragOKX || dragOKY) {
					this.iWasDragging = true;
					if(parent instanceof Rect) {
						Rect p = (Rect)this.parent;
						p.childWasDragged(this, 1);
						this.setDirty(16);
					}
				}
				// Returns this even when neither axis could move, so the drag stays with this
				// rect.
				return this;
			}
			
			if (getInputFlag(23)
					&& getInputFlag(28)) {
				// this is a window that can get dragged with a finger or the mouse, so we drag it
			
				if (allHitState > -1) this.setState(allHitState, true);

				// Only an axis with content larger than the view scrolls; otherwise the drag falls
				// through to return null.
				if (desiredH > this.rect.h && dy != 0 || desiredW > this.rect.w && dx != 0) {
					if (this.scrollbar!=null && this.scrollbar.hide)  this.scrollbar.setVisible(true);  // shown while dragging
					this.dragSelf(dx, dy);
					if (this.fadeImage != null) this.updateFadeImage();
				
					return desiredH > this.rect.h && dy != 0 ? this 
							: desiredW > this.rect.w && dx != 0 ? this : null;
				}
			
			}
			break;
			
		// Hold: runs hold() on this rect and eligible children, then claims the gesture only if
		// the rect can be moved or has hold events, arming wasHeld for the drags that follow.
		case 2:
			this.hold();
			if (this.isDraggable() || this.getInputFlag(27)) {
				// hand it on to "draggable"
				this.wasHeld = true;
				return this; // flag that we were processed
			}
			return null;
		// Release: decides whether the drag keeps sliding, fixes the final state, fires select
		// when the press and release call for it, and starts the fling or hides an auto-hidden
		// scrollbar.
		case 3:
			sliding=false;
			wasHeld = false;
			if (wasDragging && iWasDragging) { 
				avgVertDrag = UiManager.getLastAvgDragY();
				avgHorizDrag= UiManager.getLastAvgDragX();
				int min = UiManager.getPhysicsAnimMinThreshold(); // this is the tolerance threshold
				// Sliding starts when the averaged drag speed on either axis reaches the
				// threshold, or when an offset lies outside its range and must spring back;
				// example threshold 5 and average y speed -7 slides.
				if (avgVertDrag <= -min || avgVertDrag >= min 
					|| (desiredH > 0 && rect.h > 0 && ((desiredH > rect.h && offsetY > desiredH-rect.h) || offsetY < 0)) // falls outside so needs to snap back
					
					|| avgHorizDrag <= -min || avgHorizDrag >= min  
					|| (desiredW > 0 && rect.w > 0 && ((desiredW > rect.w && offsetX > desiredW-rect.w) || offsetX < 0))
				) {
					sliding=true;
				}
			} else {
				if (handlingChild!=null) {
					// a child dealt with it
					iWasDragging = false;
					if (allHitState!=-1 && !this.isFocusable()) {
						// if not focusable then release the state
						this.setState(0, true);
					}
					return handlingChild;
				}
			}
			iWasDragging = false;
			// A hit state of -1 ends the release without touching state or selection.
			if (allHitState==-1) {
				return this;
			}
			
			boolean releaseSelect = false;
			// The release selects only when it wasn't a drag, the press had left the state at
			// select, the release hit state is not select, and neither fire-on bit already
			// selected on press.
			if (!wasDragging && state==2
				&& allHitState != 2 
				&& !this.getInputFlag(21)
				&& !this.getInputFlag(22)
				) {
				// released within us after a press, so we select
				releaseSelect = true;
			}
			
			// Focusable rects take the release hit state; others go back to normal.
			this.setState(this.isFocusable()? allHitState : 0, true);
			
			if (releaseSelect) this.select();
			
			// A fling needs a nonzero average speed; otherwise an auto-hidden scrollbar is hidden
			// at once and the final offset sent to peers.
			if (sliding && UiManager.isUiAnimated() && (avgHorizDrag!=0 || avgVertDrag!=0)) {
				this.startDragAnimation(avgHorizDrag, avgVertDrag);
			}
			else {
				if (this.scrollbar!=null && this.scrollbar.hide) {
					this.scrollbar.setVisible(false);
					
					if (this.synch) {
						UiManager.synch(this, "set", "offsety", ""+offsetY);
					}
				}
			}
			return this;
	
		default:
			break;
		}
		
		return null;
	}
	
	
	/**
	* when a rect drags itself, it tells us, we can do the actual move action, eg
	* scrolling the rect, and modifying the offsets
	*/
	protected void dragSelf(int dx, int dy) {
		// Marks this gesture as a self-drag and stops any running fling so the finger takes over.
		iWasDragging = true;
		if (this.uiAnim != null) {
			Animator.getInstance().removeAnim(uiAnim);
			this.uiAnim = null;
		}
		if (desiredH > this.rect.h && dy!=0) {
			
			// just scrolled box
			int overdragLimit = this.rect.h*UiManager.getMaxOverDragPercent()/100;
			
			// Example: a 200-high view with 30 % overdrag gives a limit of 60, so offsetY may
			// range from -60 to desiredH - 140. At a limit a drag pushing further is ignored,
			// while one pulling back still applies.
			if ((this.offsetY > -overdragLimit || dy <= 0)
					&& (this.offsetY < desiredH-this.rect.h+overdragLimit || dy >= 0)) {
				this.setDirty(64);
				
				// slow it down when it is dragged beyond the content
				if (this.offsetY > desiredH-this.rect.h) {
					// Integer halving: a 7-pixel drag moves 3 pixels past the end.
					dy/=2;
				}
				else if (this.offsetY < 0) {
					dy/=2;
				}
				
				// Dragging down (dy > 0) lowers the offset, so the content follows the finger.
				this.offsetY -= dy;
				
				if (this.offsetY > desiredH-this.rect.h+overdragLimit) {
					this.offsetY = desiredH-this.rect.h+overdragLimit;
				}
				if (this.offsetY < -overdragLimit) {
					this.offsetY=-overdragLimit;
				}
				
				// With a render cache and bit 4, the strip uncovered by overdrag shows the parent,
				// so that strip of the parent is dirtied. Example: offsetY -20 dirties the top 20
				// rows; desiredH 500, view 200 and offsetY 320 give diff 20, the bottom 20 rows.
				if (this.getFlag(14) && this.getFlag(4)) {
					int diff;
					if (this.offsetY < 0) {
						this.setParentDirty(rect.x, rect.y, rect.w, -offsetY);
					}
					else if (this.offsetY > desiredH-this.rect.h) {
						diff = this.rect.h + this.offsetY-desiredH;
						this.setParentDirty(rect.x, rect.y+rect.h-diff, rect.w, diff);
					}
				}
			}
		}
		if (desiredW > this.rect.w && dx != 0) {
			
			// just scrolled box
			int overdragLimit = this.rect.w*UiManager.getMaxOverDragPercent()/100;
			// A horizontal drag pushing past a limit returns before anything changes.
			if (this.offsetX <= -overdragLimit && dx > 0) {
				return;
			}
			else if (this.offsetX >= desiredW-this.rect.w+overdragLimit && dx < 0) {
				return;
			}
			this.setDirty(64);
			
			// slow it down when it is dragged beyond the content
			if (this.offsetX > desiredW-this.rect.w) {
				dx/=2;
			}
			else if (this.offsetX < 0) {
				dx/=2;
			}
			
			this.offsetX -= dx;
			if (this.offsetX > desiredW-this.rect.w+overdragLimit) {
				this.offsetX = desiredW-this.rect.w+overdragLimit;
			}
			if (this.offsetX < -overdragLimit) {
				this.offsetX=-overdragLimit;
			}
			
			if (this.getFlag(14) && this.getFlag(4)) {
				int diff;
				if (this.offsetX < 0) {
					this.setParentDirty(rect.x, rect.y, -offsetX, rect.h);
				}
				else if (this.offsetX > desiredW-this.rect.w) {
					diff = this.rect.w + this.offsetX-desiredW;
					this.setParentDirty(rect.x+rect.w-diff, rect.y, diff, rect.h);
				}
			}
		}

		// The scrollbar follows the new offsets.
		this.updateScrollbar();
	}

  /*********************************************************************************
   * Start Physics Animation for a scrolling/draggable Rect.
   * Only the dominant direction of the drag gesture (larger absolute value) is used.
   *
   * 1. A drag below the threshold that stays within bounds does nothing
   * 2. A drag that overscrolls bounces back spring-like to the bounds and stops
   * 3. A drag within bounds above the threshold scrolls, then decelerates to a stop
   ********************************************************************************/
  protected void startDragAnimation(int startDx, int startDy) {
    if( !UiManager.isUiAnimated() ) {
      return;
    }

    // Keep only the dominant drag direction
    if( Math.abs(startDx) > Math.abs(startDy) ) {
      // Example: startDx 3 and startDy -12 keep only the vertical speed.
      startDy = 0;
    } else {
      startDx = 0;
    }

    // The same threshold handlePointerEvent used to detect sliding separates case 1 from case 3.
    int  nDeltaT = UiManager.getPhysicsAnimMinThreshold();
    boolean   fDragX = false;
    boolean   fDragY = false;
    boolean   fOverDragged = false;
    // tests for overscroll in either direction
    if( ((this.desiredW > this.rect.w) && this.offsetX > (this.desiredW - this.rect.w)) || (this.offsetX < 0) ) {
      fDragX = true;
    }

    // A negative offset counts as overscrolled even when the content fits the view.
    if( ((this.desiredH > this.rect.h) && this.offsetY > (this.desiredH - this.rect.h)) || (this.offsetY < 0) ) {
      fDragY = true;
    }

    if( fDragX || fDragY ) {
      // overscrolled: spring back to limits regardless of speed or direction
      fOverDragged = true;
    }

    // #1 (do nothing)
    if( !fOverDragged && (startDy > -nDeltaT) && (startDy < nDeltaT) && (startDx > -nDeltaT) && (startDx < nDeltaT) ) {
      return;
    }

    int     nStyle = 0;
    int     nTime = 0;
    int     nMax = 0;
    // determine style of animation
    if( fOverDragged ) {
      // spring style
      nStyle = 7;
      // The spring ends at 0 when the content was pulled past the top, otherwise at the last valid
      // offset; nTime stays 0 for springs.
      if( fDragY ) {
        // this is the end value
        nMax = (this.offsetY <= 0) ? 0 : (this.desiredH - this.rect.h);
        // dragged too far - bring it back within y limits
        animateProperty("offsety", this.offsetY, nMax, nTime, nStyle);
      } else if( fDragX ) {
        // this is the end value
        nMax = (this.offsetX <= 0) ? 0 : (this.desiredW - this.rect.w);
        // dragged too far - bring it back within x limits
        animateProperty("offsetx", this.offsetX, nMax, nTime, nStyle);
      }
    } else {

      nMax = UiManager.getPhysicsAnimMaxVelocity();
      int   nVelocity = 0;
      // determine velocity (Y direction takes priority over X drag)
      if( startDy != 0 ) {
        // The velocity is the negated drag speed because the offset moves opposite to the finger.
        nVelocity = -startDy;
      } else {
        nVelocity = -startDx;
      }

      // clamp the velocity
      if( nVelocity >= nMax ) {
        // Example: a maximum of 40 and startDy -55 give nVelocity 40.
        nVelocity = nMax;
      }
      if( nVelocity <= -nMax ) {
        nVelocity = -nMax;
      }

      // go into deceleration path
      nStyle = 6;
      // nTime is passed as the varying argument, which animateProperty stores as the deceleration
      // velocity, so the interpolator gets nVelocity × 100.
      nTime = (nVelocity * 100);
      if( startDy != 0 ) {
        // The end value is the limit in the direction of travel: 0 for a negative velocity, the
        // last valid offset otherwise.
        nMax = (nVelocity < 0) ? 0 : (this.desiredH - this.rect.h);
        // set animation for offsetY with nVelocity as starting speed
        animateProperty("offsety", this.offsetY, nMax, nTime, nStyle);
      } else {
        nMax = (nVelocity < 0) ? 0 : (this.desiredW - this.rect.w);
        // set animation for offsetX with nVelocity as starting speed
        animateProperty("offsetx", this.offsetX, nMax, nTime, nStyle);
      }
    }
  }

  // Performs standard animation
  public void animateProperty(String targetField, int startVal, int endVal, int varying, int style) {
    // The short form passes fForceEndValOnCancel as true, so onFinish doesn't assign the end value
    // itself.
    animateProperty(targetField, startVal, endVal, varying, style, true);
  }

  // Performs standard animation
  public void animateProperty(String targetField, int startVal, int endVal, int varying, int style, boolean fForceEndValOnCancel) {
    // Any running offset animation is removed first, so at most one runs per rect.
    if (uiAnim != null) {
      Animator.getInstance();
      Animator.removeAnim(uiAnim);
    }

    // Without UI animation the property jumps to the end value through set(), so the same dirty
    // and scrollbar updates happen.
    if( !UiManager.isUiAnimated() ) {
      set(targetField, endVal + "" );
    } else {
      // Final copies for the anonymous Anim; self and Rect.this name the same rect.
      final Rect   self = this;
      final int   param = varying;

      final boolean   fForceEndVal = fForceEndValOnCancel;
      uiAnim = new Anim() {
        public void onStart( ) {
          // if the scrollbar was set to hide, display the scrollbar
          if( "offsety".equals(Rect.this.uiAnim.myInterp.targetField) && (self.scrollbar != null) && (self.scrollbar.hide) ) {
            self.scrollbar.setVisible(true);
          }

          // spring style starts from the current offset
          if( Rect.this.uiAnim.myInterp.interpStyle == 7 ) {
            // Reading the offset when the spring starts lets it begin from where a drag left it
            // rather than from the value at construction.
            if( "offsety".equals(Rect.this.uiAnim.myInterp.targetField) ) {
              myInterp.keyframeIntValues[0] = self.offsetY;
            } else if( "offsetx".equals(Rect.this.uiAnim.myInterp.targetField) ) {
              myInterp.keyframeIntValues[0] = self.offsetX;
            }
          }
          // Freeze text animations (including marquees) while this animation runs
          Animator.pauseAll(UiFactory.TEXT_CLASS);
          Animator.pauseAll(UiFactory.TEXT_MARQUEE_LIST_ANIMATOR_CLASS);

          super.onStart();
        }

        public void onFinish() {
          // A cleared uiAnim means there is nothing left to finish, so the call is ignored.
          if( Rect.this.uiAnim == null ) {
            return;
          }

          Interp   terp = Rect.this.uiAnim.myInterp;
          // Cleared first so code run from here sees no running animation on this rect.
          Rect.this.uiAnim = null;

          /* Set the end value for non-decelerating animations unless fForceEndVal is set */
          if( terp.interpStyle != 6 && !fForceEndVal) {
            // Deceleration (style 6) is never snapped to its end value; other styles are snapped
            // only when fForceEndValOnCancel is false, under UiManager.renderLock.
            synchronized(UiManager.renderLock) {
              self.set(terp.targetField, ""+terp.keyframeIntValues[1]);
            }
          }

          if( self.synch )
              UiManager.synch(self, "set", terp.targetField, self.get(terp.targetField),null,false,true);

          if( "offsety".equals(terp.targetField) ) {
            // if the scrollbar was set to hide, hide it again
            if( (self.scrollbar != null) && (self.scrollbar.hide) ) {
              self.scrollbar.setVisible(false);
            }

            // refresh the fade image for the new offset
            if( Rect.this.fadeImage != null ) {
              self.updateFadeImage();
            }
          }
          // Unfreeze text animations
          Animator.unpauseAll(UiFactory.TEXT_CLASS);
          Animator.unpauseAll(UiFactory.TEXT_MARQUEE_LIST_ANIMATOR_CLASS);
          super.onFinish();
        }
      };
      uiAnim.myInterp = new Anim.Interp();
      uiAnim.interps = new Vector();
      uiAnim.interps.addElement(uiAnim.myInterp);
      uiAnim.interval = 50;
      uiAnim.duration = 20000;
      uiAnim.myInterp.targetNode = this;
      uiAnim.myInterp.targetField = targetField;
      uiAnim.myInterp.keyframeIntValues = new int[2];
      uiAnim.myInterp.keyframeIntValues[0] = startVal;
      uiAnim.myInterp.keyframeIntValues[1] = endVal;
      uiAnim.myInterp.curValue = null;
      uiAnim.myInterp.interpStyle = style;

      switch( uiAnim.myInterp.interpStyle ) {
        case 7:
          // spring
          uiAnim.myInterp.coeffProportional = UiManager.getSpringAnimStepPercent();
          uiAnim.myInterp.coeffConstant = UiManager.getSpringAnimStepMin();
          break;

        case 6:
          // deceleration
          uiAnim.myInterp.velocity = param;
          uiAnim.myInterp.coeffProportional = UiManager.getPhysicsAnimDecelPercent();
          uiAnim.myInterp.coeffConstant = UiManager.getPhysicsAnimDecelConstant();
          break;

        default:
          break;
      }

      uiAnim.start();
    }
  }

  /** Return the internal rectangle for this Rect */
  public Rct getRect() {
    return rect;
  }

  public Rct getDirtyRect() {
    return dirtyRect;
  }

  boolean isDraggable() {
    return getInputFlag(28);
  }

  Rct getScreenRect() {
    if (screenRect == null)
      screenRect = UiFactory.getRct();

    screenRect.x = getLastAbsX();
    screenRect.y = getLastAbsY();

    if (rect != null ) {
      screenRect.w = rect.w;
      screenRect.h = rect.h;
    }

    return screenRect;
  }

  void childWasDragged(Rect child, int fromEvent) {

  }

  protected void setRect(int virtX, int virtY, int virtW, int virtH,
     int physX, int physY, int physW, int physH) {
    boolean isNew = false;
    if (rect == null) {
      isNew = true;
      rect = UiFactory.getRct();
    }

    // Position relative to the parent
    rect.set(virtX-physX, virtY-physY, virtW, virtH);
    setLayoutFlag(10, rect.isContained(physX, physY, physW, physH));
    setLayoutFlag(9, true);

    if (isNew)
      validateOffsets();
  }

  /**
   * Return true iff this object is dirty.
   */
  public boolean isDirty() {
    return (((dirtyFlags & 1) > 0) || ((dirtyFlags & 0x100) > 0));
  }


  /**
   * Set this Rect dirty
   * @see Drawable#setDirty()
   */
  public void setDirty() {
    setDirty(false, false, false, false, false);
  }

  public void setDirty(int dType) {
    setDirty(dType == 15, dType == 32, dType == 16, dType == 64, dType == 128);
  }

  /**
   * Set this Rect dirty
   * @param entireBounds  Next render should render the entire width of bounds?
   */
  protected void setDirty(boolean entireBounds, boolean layoutChanged, boolean positionChanged, boolean offsetChanged, boolean isLeaf) {
    // While dirtying is not allowed, only a layout change is recorded and passed up
    if (!getFlag(13) || isLoading) {
      if ((layoutChanged) && (rect == null || (dirtyFlags & 0x20) == 0)) {
        // Set the layout changed flag internally, but *don't* make this dirty
        dirtyFlags |= 0x20;
        if (parent != null && parent instanceof Rect) {
          ((Rect)parent).childDirty(true);
        }
        if (rParent != null && rParent instanceof Rect) {
          ((Rect)rParent).childDirty(true);
        }
      }
      return;
    }

    if (rect != null) {
      if (getFlag(15)) {
        entireBounds = true;
      }

      if (entireBounds || layoutChanged || positionChanged || offsetChanged) {
        isLeaf = false;
      }

      boolean dirtySelf = entireBounds;

      // *Set layout and position changed flags which clue in nested children as to what changed at layout
      boolean     full_layout_refresh = layoutChanged || positionChanged;
      if ((full_layout_refresh) && ((dirtyFlags & 0x20) <= 0)) {
        dirtyFlags |= 0x20;
        if (getFlag(11)) {
        }
      } else {
        full_layout_refresh = false;
      }

      boolean renderCaching = UiManager.isRenderCaching();

      // *Scrolling-only:
      // Instead of tagging offset changed as a layout changed which
      // could cause widgets like lists to recalc a text layout, tag
      // it as something else so further down we can gracefully
      // handle offsets
      if ((positionChanged || offsetChanged) && getFlag(14) && (renderCaching)) {
        // use the render cache and manage our dirtiness.
        if (positionChanged) {
          if ((dirtyFlags & 0x10) > 0) {
            return;
          } else {
            dirtyFlags |= 0x10;
          }
        }
        if (offsetChanged) {
          if ((dirtyFlags & 0x40) > 0) {
            return;
          } else {
            dirtyFlags |= 0x40;
          }
        }
      } else {
        dirtySelf = true;
      }

      if ((full_layout_refresh) || getFlag(2) && ((dirtyFlags & 1) <= 0)) {
        // Set our dirty flag
        if (dirtySelf)
        {
          dirtyFlags |= (isLeaf ? 128 : 1);
        }

        // if I am in hierarchy and I am dirty and I dont have a rParent or parent, I need to send my dirty rect to the external world.
        boolean sendRect = (rect.isValid() && ((entireBounds) || (full_layout_refresh) || !getLayoutFlag(10)
            || (!getFlag(1) && getFlag(3))));

        if (sendRect) {
          boolean parentCalled = false;
          if (parent != null && parent instanceof Rect) {
            parentCalled = true;
            ((Rect)parent).childDirty(this, full_layout_refresh, rect.x, rect.y,
              rect.w, rect.h);
          }
          if (rParent != null && rParent instanceof Rect) {
            parentCalled = true;
            ((Rect)rParent).childDirty(this, full_layout_refresh, rect.x, rect.y,
              rect.w, rect.h);
          }
          if (!parentCalled) {
            addToExternalDirtyRect(rect.x, rect.y, rect.w, rect.h);
          }
        } else {
          if (parent != null && parent instanceof Rect) {
            ((Rect)parent).childDirty(full_layout_refresh);
          }
          if (rParent != null && rParent instanceof Rect) {
            ((Rect)rParent).childDirty(full_layout_refresh);
          }
        }

        // Also dirty the Rects registered in dirtyList
        if (dirtyList != null) {
          for (int i=0; i < dirtyList.size(); i++) {
            Rect   f = (Rect)dirtyList.elementAt(i);
            if (f != null) {
              f.setDirty();
            }

          }
        }
      }
    }
  }

  protected void childDirty(boolean full_layout_refresh) {
    // While dirtying is not allowed, only a layout change is recorded and passed up
    if (!getFlag(13) || isLoading) {
      if ((full_layout_refresh) && (rect == null ||
        (dirtyFlags & 8) == 0)) {
        // Set the child layout changed flag internally, but *don't* make this dirty
        dirtyFlags |= 8;
        if (parent != null && parent instanceof Rect) {
          ((Rect)parent).childDirty(full_layout_refresh);
        }
        if (rParent != null && rParent instanceof Rect) {
          ((Rect)rParent).childDirty(full_layout_refresh);
        }
      }
      return;
    }

    if (getFlag(11)) {
    }

    // If this Rect is already dirty, only a layout change goes further
    if ((full_layout_refresh) || (dirtyFlags & 1) <= 0) {
      boolean     tellParents = false;
      if ((dirtyFlags & 2) == 0) {
        dirtyFlags |= 2;
        tellParents = true;
      }

      if ((full_layout_refresh) && (dirtyFlags & 8) == 0) {
        dirtyFlags |= 8;
        if (getFlag(11)) {
        }
        tellParents = true;
      } else {
        full_layout_refresh = false;
      }

      // Continue up the tree as long as we have new dirty data
      if (tellParents) {
        if (parent != null && parent instanceof Rect) {
          ((Rect)parent).childDirty(full_layout_refresh);
        }
        if (rParent != null && rParent instanceof Rect) {
          ((Rect)rParent).childDirty(full_layout_refresh);
        }
      }
    }
  }


  protected void setParentDirty(int px, int py, int pw, int ph) {
    if (parent != null && parent instanceof Rect)
      ((Rect)parent).childDirty(this, false, px, py, pw, ph);

    if (rParent != null && rParent instanceof Rect)
      ((Rect)rParent).childDirty(this, false, px, py, pw, ph);
  }

  /**
   * A child reports a dirty area, given in this Rect's content coordinates.
   */
  protected void childDirty(Rect child, boolean full_layout_refresh, int tX, int tY, int tW, int tH) {
    if (getFlag(11)) {
    }

    // While dirtying is not allowed, only a layout change is recorded and passed up
    if (!getFlag(13) || isLoading) {
      if ((full_layout_refresh) && (rect == null || (dirtyFlags & 8) == 0)) {
        dirtyFlags |= 8;
        if (parent != null && parent instanceof Rect)
          ((Rect)parent).childDirty(full_layout_refresh);
        if (rParent != null && rParent instanceof Rect)
          ((Rect)rParent).childDirty(full_layout_refresh);
      }
      return;
    }

    if ((full_layout_refresh) || (dirtyFlags & 1) <= 0) {
      boolean forceDirtyRect = getFlag(15);
      boolean tellParents = forceDirtyRect;

      if ((full_layout_refresh) && (dirtyFlags & 8) == 0) {
        dirtyFlags |= 8;
        if (getFlag(11)) {
        }
        tellParents = true;
      } else {
        full_layout_refresh = false;
      }

      int     adjX = paddingL - offsetX;
      int     adjY = paddingT - offsetY;

      if (child != null && ((child instanceof Scrollbar) || ((overlayChildren != null) &&
        (overlayChildren.contains(child))))) {
        adjX = 0;
        adjY = 0;
      } // scrollbar


      boolean clipEnclosed = false;
      // scroll-clip
      if ((getFlag(5)) || ((getFlag(14)) && (UiManager.isRenderCaching())) ||
          ((rect != null) &&
        (rect.contains(rect.x + tX + adjX, rect.y + tY + adjY, tW, tH)))) {
        clipEnclosed = true;
      }

      if (!clipEnclosed || (dirtyFlags & 1) == 0) {
        tellParents = true;
      }

      boolean previousLayoutWithinParentLayout = getLayoutFlag(9);
      if (!clipEnclosed && previousLayoutWithinParentLayout) {
        previousLayoutWithinParentLayout = false;
        setLayoutFlag(9, previousLayoutWithinParentLayout);
      }

      addToDirtyRects(child, offsetX + tX - paddingL + adjX, offsetY + tY -
        paddingT + adjY, tW, tH);
      dirtyFlags |= 2;

      if (tellParents) {
        // are we going to send our dirty rect to our ancestors.
        boolean     dirtyAnc = (rect != null) &&
          ((forceDirtyRect) || !previousLayoutWithinParentLayout ||
           (!getFlag(1) && getFlag(3)));

        if (dirtyAnc) {
          if (parent != null && parent instanceof Rect &&
            dirtyRect != null) {
            ((Rect)parent).childDirty(this, full_layout_refresh,
              dirtyRect.x + rect.x + adjX,
              dirtyRect.y + rect.y + adjY,
              dirtyRect.w, dirtyRect.h);
          }

          if (rParent != null && rParent instanceof Rect) {
            ((Rect)rParent).childDirty(this, full_layout_refresh,
              dirtyRect.x + rect.x + adjX,
              dirtyRect.y + rect.y + adjY,
              dirtyRect.w, dirtyRect.h);
          }

          if (parent == null && rParent == null) {
            addToExternalDirtyRect(dirtyRect.x + rect.x + adjX,
              dirtyRect.y + rect.y + adjY,
              dirtyRect.w, dirtyRect.h);
          }
        } else {
          if (parent != null && parent instanceof Rect)
            ((Rect)parent).childDirty(full_layout_refresh);
          if (rParent != null && rParent instanceof Rect)
            ((Rect)rParent).childDirty(full_layout_refresh);
        }
      }
    }
  }

  public void addToExternalDirtyRect(int x, int y, int w, int h) {
    // subclasses override this method if necessary.
  }

  public void addToDirtyRects(Rect child, int x, int y, int w, int h) {
    // nothing to track while dirtying is not allowed
    if (!getFlag(13)) {
      return;
    }

    if (getFlag(11)) {
    }

    boolean renderCache = getFlag(14);

    if (dirtyRect == null)
      dirtyRect = UiFactory.getRct();

    if (renderCache && renderCacheDirtyRect == null)
      renderCacheDirtyRect = UiFactory.getRct();

    if (getFlag(11) && child != null) {
      String      childName = child.name;
    }

    // keep a proper account of the dirty rectangle
    dirtyRect.setToUnion(x, y, w, h);
    // if this thing has a cache, make sure to take our render cache dirty
    // rectangle into account as well
    if (renderCache) {
      renderCacheDirtyRect.setToUnion(x, y, w, h);
    } // Render Cache Needed

    // A clipping Rect crops the dirty rectangle to its visible content area
    if (rect != null && getFlag(5))
      dirtyRect.setToIntersection(-paddingL + offsetX, -paddingT + offsetY, rect.w, rect.h);

    if (dirtyRect.isValid()) {
      dirtyFlags |= 4;
    }

    if (renderCache) {
      if (renderCacheDirtyRect != null && renderCacheDirtyRect.isValid()) {
        dirtyFlags |= 4;
      }
    }

  }

  /**
   * Adopt the given child as the scrollbar of this Rect
   * @param child the child to use as the scrollbar
   */
  protected void attachScrollbar(Scrollbar child) {
    if (child == null)
      return;

    // if the child is already its scrollbar, no worries nothing changed
    if (this == child.parent && scrollbar != child) {
      // its now my scrollbar
      if (child.getFlag(30)) {
        scrollbar = child;
        if (children != null)
          children.removeElement(child);
        updateScrollbar();
        childrenChanged(child);
      }
    }
  }

  public void childrenChanged(Node child) {
    super.childrenChanged(child);
    if (child != null && child instanceof Rect &&
        (((Rect)child).getLayoutFlag(11) || child instanceof Anim)) {
      childDirty(true);
    } else if (rect != null && ((rect.w == desiredW && desiredW != 0) ||
      (rect.h == desiredH && desiredH != 0))) {
      if (getFlag(11)) {
      }
      // Resettle
      desiredW = 0;
      desiredH = 0;
      setDirty(32);
    }
  }

  public boolean setActive(int act) {
    if (getFlag(11)) {
    }

    // no change, no notifications
    if (act == activity && (activity != 0 || state == 3) && (activity != 1 || state == 0)) {
      return false;
    }

    boolean     parentNeedsToKnow = false;
    if (activity == -1 && act > -1 ||
        activity > -1 && act == -1) {
      parentNeedsToKnow = true;
    }

    super.setActive(act);
    switch (activity) {
      case 0:
        // Inactive
        setState(3, false);
        break;
      case 1:
        setState(0, false);
        break;
      default:
        break;
    }

    if (parent != null && parentNeedsToKnow) {
      parent.childrenChanged(this);
    }

    if (rParent != null && parentNeedsToKnow) {
      rParent.childrenChanged(this);
    }

    if (scrollbar != null) {
      scrollbar.setActive(activity);
    }

    if (synch)
      UiManager.synch(this, "set", "active", get("active"));

    return true;
  }

  // Calls setState(int, boolean) with synchState == true
  public boolean setState(int nState) {
    return setState(nState, true);
  }

    public boolean setState(int newState, boolean synchState) {
        if (getFlag(11)) {
            int a = 1;
            int i = a + 1;
        }

        if (newState == state) {
            return false;
        }

        switch (activity) {
            case -1: return false;
            case 0:
                if (newState != 3) {
                    return false;
                }
                break;
        }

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
                            if (changeOnState) {
                                r.isLoading = true;
                            }
                            r.setState(state, false);
                            r.isLoading = loading;
                        }
                    }
                }
            }
        }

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
                        handled |= r.hold();
                    }
                }
            }
        }

        if (events != null) {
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
                if (parent != null && parent instanceof Rect) {
                    ((Rect) parent).childDirty(false);
                }
                if (rParent != null && rParent instanceof Rect) {
                    ((Rect) rParent).childDirty(false);
                }
            } else {
                dirtyFlags &= ~(1);
                // turn the visible flag on before marking dirty
                setFlag(2, true);
                setDirty(15);
            }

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
        switch (alignY) {
            case 1: myY += ((parentH - getH(parentH)) / 2); break;
            case 4: myY += parentH - getH(parentH);         break;
        }
        return myY;
    }

    /** @see setX(String) */
    public void setX(int newX) {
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
            calcDesiredSize(0, (h > 0 && !getLayoutFlag(5) && !getLayoutFlag(3) ? h : desiredH));
        }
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

        getW();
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
        if (newW.endsWith("%")) {
            newPct = true;
            newW = newW.substring(0, newW.length() - 1);
        }
        if (newW.startsWith("fill")) {
            newFill = true;
            if (newW.length() > 5) {
                char sign = newW.charAt(4);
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
        boolean calcW = !(fillW || percentW) && w == 0;
        boolean calcH = !(fillH || percentH) && h == 0;


        if (calcW || calcH) {
            int myW = (w > 0 && !fillW && !percentW) ? w : desiredW;
            int myH = (h > 0 && !fillH && !percentH) ? h : desiredH;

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
                this.desiredW = paddingL + maxX + paddingR;
            }
            if (calcH) {
                desiredH = paddingT + maxY + paddingB;
            }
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
            boolean verticalSB = scrollbar.h > scrollbar.w;
            int ph = rect.h;
            int pw = rect.w;
            if (verticalSB) {
                if (desiredH > ph) {
                    int pctVisible = (ph * 100) / desiredH;
                    int pctScrolled = (offsetY * 100) / (desiredH - ph);
                    scrollbar.setScroll(pctVisible, pctScrolled, this);
                } else {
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
            if (fadeImage == null) {
                fadeImage = (Img) UiFactory.createNode("image");
                if (fadeImage == null) {
                    return;
                }

                fadeImage.name = "fadeImage";
                fadeImage.setW("fill");
                fadeImage.setH(fadeHeight);
                fadeImage.alignY = 4;
                fadeImage.setFlag(1, false);
                fadeImage.setFlag(3, true);
                fadeImage.setFlag(2, false);
                fadeImage.setFlag(28, false);
                fadeImage.setLayoutFlag(11, true);
                fadeImage.tileX = 0;

                // set image to linear gradient
                int color = getFadeColor();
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
                fadeImage.setVisible(this.desiredH > rect.h && offsetY < desiredH - rect.h);
            }
        }
    }

    public int getFadeColor() {
        return fadeColor != 0xffffffff ? fadeColor : color[0] | 0xff000000;
    }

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
        if (st >= 0 && st < 4) {
            color[st] = col;
            if (st == state) {
                setDirty();
            }
            if (synch) {
            }
        }
    }

    public void setTransparent(boolean transp) {
        if (transp != getFlag(3)) {
            setFlag(3, transp);
            setDirty();
            if (synch) {
                UiManager.synch(this, "set", "transp", "" + transp);
            }
        }
    }



    public int getBorderColor()
        {
        int st = state;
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

        if (aValue.length()>0 && aValue.charAt(0) == '$')//reserved character. Ref a Property
            {
            String propVal = UiManager.getProperty(aValue);//the key with $ in front
            if (propVal!=null)
                aValue = propVal;
            }

        switch(aName.charAt(0))
            {
            case 'n':
                {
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
                    if (sCols.length > 1)
                        setInputFlag(25, true);

                    setDirty(128);
                    set = true;
                    }
                else if (aName.startsWith("bg"))
                    {
                    if (aName.length() > 2)
                        {
                        String value = aName.substring(2).toLowerCase();
                        char first = value.charAt(0);
                        switch (first)
                            {
                            case 'c':
                            case 'e':
                                if (value.startsWith("el") || value.startsWith("coord"))
                                    {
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
                        alignX = 1;
                        setW(aValue);
                        w *= 2;
                        }
                    setDirty(32);
                    set = true;
                    }
                else if (aName.equals("ay") || aName.equals("aligny"))
                    {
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
                    if (scroll!=null && scroll instanceof Scrollbar)
                        {
                        scroll = (Scrollbar)scroll;
                        scrollbar = (Scrollbar)scroll;
                        }
                    set = true;
                    }
                else if ((aName.equals("sst") || aName.equals("scrollstep")))
                    {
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
            if (synch && synchValue)
                {
                UiManager.synch(this, "set", aName, aValue);
                }
            }
        else
            set = super.set(aName, aValue);
        return set;
        } // normal, focus, select or grey

 // removed from the Animator on deactivate

    // *********************************************************************************
    public String get( String aName )
    {
        String s;
        if ( aName == null )
            s = null;
        else
        {
            s = "";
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
                default	:return null;
                }
            }
            else if ( aName.equals( "sl" ) || aName.equals( "statelist" ) )
                return stateListString;
            else if ( aName.equals( "dl" ) || aName.equals( "dirtylist" ) )
                return dirtyListString;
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
        if ( events != null )
            handleEvent( UiFactory.ON_INIT, this );
    
        synchParent = null;
    	if( initArgs != null && getFlag( 16 ) ) {
    		synchParent = (Node) initArgs.get( "synchParent" );
    	}
    	synch = ( name != null && synchParent != null && getFlag( 16 ) );
    
        if ( events != null )
        {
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
    
        if ( scrollbar == null && scrollbarString != null ) {
            Node scroll = UiManager.find( scrollbarString, this );
            
            if ( scroll != null && scroll instanceof Scrollbar )
                scrollbar = (Scrollbar)scroll;
        }
        if ( scrollbar != null && scrollbar.parent == this )
            scrollbar.initialize(null);
    }

    // *********************************************************************************
    public void deinitialize() {
 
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
        if ( getFlag( 2 ) && activity != -1 && !getFlag( 12 ) )
        {
            setFlag( 12, true );
            if ( getFlag( 11 ) ) { }

            // move the dirty bits of the last pass into the high byte
            dirtyFlags <<= 8;
            dirtyFlags &= 0xff00;
            
            if ( scrollbar != null && scrollbar.parent == this )
                scrollbar.prerender( renderFlags );
    
            setFlag( 15, ( ( renderFlags & 0x8000 ) > 0 ) );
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

        if ( offsetX != 0 || offsetY != 0 )
            validateOffsets();
    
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
        if ( uiAnim != null )
            Animator.getInstance().removeAnim(uiAnim);
        
        dirtyFlags |= 1;
        if ( events != null )
            handleEvent( UiFactory.ON_HIDE, this );
        setFlag( 13, false );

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
            	if ( myW == 0 || myH == 0 || sizeChanged )
    			{
            		calcDesiredSize( pW, pH );
            		arrangeChildren( myW - ( paddingL + paddingR ), myH - ( paddingT + paddingB ) );
        			myW = getW( pW );
        			myH = getH( pH );
         			myX = pX + getX( pW );
            		myY = pY + getY( pH );
    			}

            	int origW = myW;
            	int sbW = 0;
            	int sbX = 0;
            	if ( layoutScrollbar ) {
            		if ( scrollbar.rect == null && scrollbar.hide )
            			scrollbar.setVisible( false );
            		scrollbar.calcDesiredSize( origW, myH );
            		sbW = scrollbar.getW( origW );
            		sbX = myW - sbW;
            		// the scrollbar either takes its width from this rect or overlays the children
            		if ( scrollbar.getFlag( 29 ) )
            			myW -= sbW;
            		else if ( !scrollbar.getLayoutFlag( 11 ) )
            			sbInset = sbW;
            	}

            	arrangeChildren( myW - ( paddingL + paddingR ) - sbInset, myH - ( paddingT + paddingB ) );
            	myH = getH( pH );
            	myY = pY + getY( pH );

            	if ( layoutScrollbar ) {
            		scrollbar.calcDesiredSize( origW, myH );
            		if ( scrollbar.getFlag( 28 ) )
            			scrollbar.setRect( myX + sbX, myY, sbW, myH, myX, myY, origW, myH );
            		else
            			scrollbar.setRect( scrollbar.x, scrollbar.y, scrollbar.w, scrollbar.h, pX, pY, pW, pH );
            	}

            	setRect( myX, myY, origW, myH, pX, pY, pW, pH );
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
                myX += paddingL - offsetX;
                myY += paddingT - offsetY;
                myW -= paddingL + paddingR + sbInset;
                myH -= paddingT + paddingB;

                if ( children != null && children.size() > 0 )
                    for ( int i = 0; i < children.size(); i++ )
                    {
                        Node node = (Node) children.elementAt( i );
                        if( node == null || !( node instanceof Rect ) ) continue;
                        Rect child = (Rect) node;
    
                        if ( child.getLayoutFlag( 11 ) )
                        {
                            makeChildOverlay( child );
                            i--; // compensate for removing whatever child this is
                        }
                        else if ( child != null && child.activity >= 0 && ( layoutDirty || ( child.dirtyFlags & 0x2000 ) > 0 || ( child.dirtyFlags & 0x0800 ) > 0 ) )
                            child.layout( myX, myY, myW, myH, layoutDirty );
                    }
                if ( layoutSelf )
                    layoutSelf();
    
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

	public void layoutSelf() {

		validateOffsets();

	} // layoutSelf

	protected void drawBorder(int myX, int myY, int myW, int myH, GGraphics g) {

		int colorTL = getBorderColor();
		int colorBR = getBorderBottomColor();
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
	public boolean drawCached(int pX, int pY, boolean drawAll, Rct pDirtyRect,
			GGraphics g, Drawable renderParent) {

		boolean dirty = (dirtyFlags & 0x100) > 0;
		boolean childrenDirty = (dirtyFlags & 0x200) > 0;
		boolean childrenDirtyRect = (dirtyFlags & 0x400) > 0;
		boolean renderCacheDirty = dirty || childrenDirty || childrenDirtyRect;

		boolean blitEntireRenderCache = drawAll
				|| (dirtyFlags & 0x1000) > 0
				|| (dirtyFlags & 0x4000) > 0;
		this.rParent = (renderParent == parent) ? null : renderParent;

		if (renderCacheDirty || blitEntireRenderCache) {

			if (UiManager.isRenderLogging())
				Logger.startTiming("drawCached");

			if (blitEntireRenderCache) {
				pDirtyRect = null;
				this.dirtyFlags |= 0x100;
			}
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

			int cacheW = (desiredW > myW) ? desiredW : myW;
			int cacheH = (desiredH > myH) ? desiredH : myH;

			// check for out - of - bounds
			boolean subCache = false;
			if (cacheW > myW * 2) {
				cacheW = myW * 2;
				subCache = true;
			}
			if (cacheH > myH * 2) {
				cacheH = myH * 2;
				subCache = true;
			}

			if (!subCache && desiredH > myH) {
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
						cacheRect.x = offsetX - ((rect.w * xFactor) / 5);
					} else {
						cacheRect.x = offsetX - ((rect.w) / 2);
					}

					if (moveCacheT || moveCacheB) {
						int yFactor = moveCacheT ? t : 1;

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

			Rct parentClip = UiFactory.getRct();
			parentClip.getClip(g);

			Rct parentDirty = null;
			Rct clip = null;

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
					int overdrag = (offsetY + myH) - desiredH;
					parentG.clipRect(myX, myY, myW, myH - overdrag);
				}

				parentG.drawImage(renderCache, myX - offsetX + cacheOffX, myY
						- offsetY + cacheOffY);
				clip.setClip(parentG);
			}

			// clear immediate space outside self

			if (blitEntireRenderCache) {
				dirty = true;
				this.dirtyFlags |= 0x100;

				if (!getFlag(4)) {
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
	}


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

        dirty = (drawAll || ((dirtyFlags & 0x100) > 0) ? true : false);
        childrenDirty = ((dirtyFlags & 0x200) > 0) ? true : false;
        childrenDirtyRect = ((dirtyFlags & 0x400) > 0) ? true : false;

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

        if (pDirtyRect != null &&
            !pDirtyRect.intersects(myX, myY, myW, myH))
        {
            pDirtyRect = null;
        }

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
                myW -= scrollbar.rect.w;
            }

            // Set the render parent as our current parent
            // if our parent != the specified renderParent.
            if (renderParent != parent) {
                rParent = renderParent;
            } else {
                rParent = null;
            }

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
                pDirtyRect.x += paddingL + myX - offsetX;
                pDirtyRect.y += paddingT + myY - offsetY;
            }

            // Save the parent's current dirty rect.
            if (pDirtyRect != null) {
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
                g.clipRect(myX + borderL, myY + borderT, myW - (borderL + borderR), myH - (borderT + borderB));
            }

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

            boolean checkVisible =
                (((pDirtyRect == null) &&
                  (((desiredW <= myW) && (desiredH <= myH)) ||
                   !getFlag(5))) ? false : true);

            // Give ourselves a draw cycle.
            if (dirty || (pDirtyRect != null)) {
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

                if (pDirtyRect != null) {
                    // Reset the dirty rect to the content clip and restore the parent's clip.
                    pDirtyRect.set(oldClip);
                    clip.setClip(g);

                    if (getFlag(5)) {
                        g.clipRect(myX + borderL, myY + borderT, myW - (borderL + borderR), myH - (borderT + borderB));
                    }
                }

                myX += (paddingL - offsetX);
                myY += (paddingT - offsetY);
                myW -= (paddingL + paddingR);
                myH -= (paddingT + paddingB);

                // for performance issues, if we're dirty, we dont care about overlayChildren
                boolean checkSequentialClip = getLayoutFlag(8);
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
                        if ((child.rect.y + myY + child.rect.h < this.rect.y + pY)) {
                            continue;
                        }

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
                g.setClip(
                    scrollbar.rect.x + myX,
                    scrollbar.rect.y + myY,
                    scrollbar.rect.w, scrollbar.rect.h);
                scrollbar.draw(myX, myY, dirty, pDirtyRect, g, this);
            }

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

    public void prerenderChildren(int myX, int myY, int myW, int myH, boolean drawAll, Rct pDirtyRect, GGraphics g)
    {}

    public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g)
    {}

    public boolean arrangeChildren(int myW, int myH)
    {
        return false;
    }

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
            return ((ax + aw) > x) && (ax < (x + w)) &&
                    ((ay + ah) > y) && (ay < (y + h));
        }

        /**
         *  Basic rect collision detect for top/sides . Returns true if passed rect
         *  overlaps eachother on the top and side edges, but not the bottom.
         */
        public boolean intersectsTopSides(int ax, int ay, int aw, int ah) {
            return ((ax + aw) > x) && (ax < (x + w)) &&
                    ((ay + ah) > y);
        }

        /**
         *  Basic rect collision detect for bottom edge.
         */
        public boolean intersectsBottom(int ay) {
            return ay < (y + h);
        }

        /**
         * returns true if this rectangle contains the given rectangle.
         */
        public boolean contains(int ax, int ay, int aw, int ah) {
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
    }
}
