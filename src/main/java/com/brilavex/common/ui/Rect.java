package com.brilavex.common.ui;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.nodes.NodeUtil;
import java.util.Vector;

/**
 * The flag constants are bit indices, not masks. Some indices repeat (VISIBLE and HELD are both 2,
 * RENDER_CACHE and INPUT_KEYS are both 14) because they go to different words: setFlag writes
 * flags, while setInputFlag and setLayoutFlag both write flags2. Input and layout indices share
 * flags2, so a new one must not reuse an index already taken there.
 */
public class Rect extends Node implements Drawable {
	public static final int PRESSED = 0;
	public static final int HELD 	= 2;
	public static final int VISIBLE = 2; 
	public static final int RELEASED = 3;
	public static final int TRANSPARENT = 3;
    public static final int TRANSPARENT_OVERDRAG = 4;
    public static final int CLIP = 5;
    public static final int FADE_CLIP = 6;
    public static final int MAX_W = 6;
	public static final int MAX_H = 7;
	
	public static final int WRAP_SCROLL = 7;
	public static final int CHILDREN_SEQUENTIAL = 8;
	public static final int CHILDREN_ENCLOSED = 9;
	public static final int ENCLOSED_BY_PARENT = 10;
	public static final int OVERLAY_CHILD = 11;
	public static final int PRERENDERED = 12;
	public static final int LAYOUT_FILL_CHILD = 12;
	public static final int ALWAYS_RELAYOUT = 13;
	public static final int ACTIVATED = 13;
    public static final int RENDER_CACHE = 14;
    public static final int INPUT_KEYS = 14;
    public static final int INPUT_POINTER = 15;
    public static final int SYNCH = 16;
    public static final int SEND_SELECT_EVENT = 16;
	public static final int TEMPLATE = 17;
	public static final int CHILDREN_GET_STATE = 17;
    public static final int TEMPLATE_COPY = 18;
	public static final int CHILDREN_GET_INPUT = 18;
	public static final int UNIQUE_NAME = 19;
	public static final int GET_PARENT_STATE = 19;
	public static final int GET_PARENT_INPUT = 20;
    public static final int FIRE_ON_FOCUS = 21;
    public static final int FIRE_ON_PRESSED = 22;
	public static final int FOCUSABLE = 23;
	public static final int TEST_PTR_INTERSECT = 24;
	public static final int CHANGE_ON_STATE = 25;
	public static final int HAS_SELECT_EVENTS = 26;
    public static final int HAS_HOLD_EVENTS = 27;
    public static final int DRAGGABLE = 28;
	public static final int HAS_POINTER_RELEASE_EVENTS = 29;
	
	public static final int DRAGGED = 1;
	public static final int NOT_DRAGGABLE = 0;
	public static final int DRAGGABLE_BOUNDED = 1;
	public static final int DRAGGABLE_UNBOUNDED = 2;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_TOP = 3;
	public static final int ALIGN_BOTTOM = 4;
	public static final int ALIGN_FILL = 5;
    
	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_RIGHT = 1;
    public static final int JUSTIFY_CENTER = 2;
	public static final int JUSTIFY_TOP = 3;
    public static final int JUSTIFY_BOTTOM = 4;
	
	public static final int FILL_W = 4;
	public static final int FILL_H = 5;
	
	public static final int PERCENT_X = 0;
	public static final int PERCENT_Y = 1;
	public static final int PERCENT_W = 2;
	public static final int PERCENT_H = 3;
	
	public static final int SNAP_X = 20;
	public static final int SNAP_Y = 21;
	
	// dirty flags
	public static final int DIRTY = 1;
	public static final int CHILDREN_DIRTY = 2;
	public static final int CHILDREN_DIRTY_RECT = 4;
	public static final int CHILDREN_LAYOUT_DIRTY = 8;
	public static final int LAYOUT_DIRTY = 32;
	public static final int OFFSET_DIRTY = 64;
	public static final int BORDER_DIRTY = 128;
	public static final int CACHED_DIRTY = 256;
    public static final int CACHED_CHILDREN_DIRTY = 512;
    public static final int CACHED_CHILDREN_DIRTY_RECT = 1024;
    public static final int CACHED_CHILDREN_LAYOUT_DIRTY = 2048;
    public static final int CACHED_POSITION_DIRTY = 4096;
    public static final int CACHED_LAYOUT_DIRTY = 8192;
    public static final int CACHED_OFFSET_DIRTY = 16384; 
    public static final int CACHED_BORDER_DIRTY = 32768;
	/**
	 * The low byte holds the live dirty bits and the high byte holds the cached copies. Each
	 * CACHED_ value is its live flag shifted left by 8, so DIRTY 1 becomes CACHED_DIRTY 256 and
	 * POSITION_DIRTY 16 becomes CACHED_POSITION_DIRTY 4096.
	 */
	public static final int DIRTY_FLAGS_MASK = 0xFF;
	public static final int CACHED_DIRTY_FLAGS_MASK = 0xFF00;
	
    public static final int POSITION_DIRTY = 16;
	/**
	 * This equals DIRTY | CHILDREN_DIRTY | CHILDREN_DIRTY_RECT | CHILDREN_LAYOUT_DIRTY, that is 1
	 * + 2 + 4 + 8 = 15.
	 */
	public static final int FORCE_DIRTY_RECT = 15;
    
	/**
	 * This must match the eight bits covered by DIRTY_FLAGS_MASK.
	 */
	public static final int NUM_DIRTY_FLAGS = 8;
	
	public static final int SCROLL_NONE = 0;
	public static final int SCROLL_PAGE = -1;
	
	// DRAW BORDER MODES
	public static final int DRAW_BORDER = 0;
	public static final int DRAW_BACKGROUND = 1;
	
	public static final int TILE_FILL = 0;
	public static final int TILE_NONE = 1;
	
	public static final int BG_TILE_X = 8;
	public static final int BG_TILE_Y = 9;
    public static final int BG_ELASTIC = 10;
	
    public static final int DEBUG = 11;
	 // state  stuff
    
    public static final int NUM_STATES = 4;
	public static final int STATE_NONE = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_FOCUS = 1;
    public static final int STATE_SELECT = 2;
    public static final int STATE_GREY = 3;

    /**
     * This is a sentinel meaning no absolute position has been recorded yet.
     */
    public static final int UNINITIALIZED = -999999999;
    /**
     * This is static and not final, so changing it affects every Rect.
     */
    public static int MAX_OVERDRAG_PERCENT = 30;
	
	public int flags = 0;
    public int flags2 = 0;
	public int x = 0, y = 0, w = 0, h = 0;
	public Rct screenRect = null, rect = null;
	public int lastAbsPx = UNINITIALIZED, lastAbsPy = UNINITIALIZED;
	public int desiredW = 0, desiredH = 0;
	public int offsetX = 0, offsetY = 0;
	public int paddingT = 0, paddingL = 0, paddingB = 0, paddingR = 0;
	public int borderT = 0, borderL = 0, borderB = 0, borderR = 0;
	public int alignX = 0, alignY = Rect.ALIGN_TOP;
	public int justifyX = Rect.JUSTIFY_CENTER, justifyY = Rect.JUSTIFY_CENTER;
	public int scrollStep = 0;
	public int dirtyFlags = 0;
    public Drawable rParent = null;
	public GImage renderCache = null;   
    public Rct cacheRect = null;
    private Rct dirtyRect = null, renderCacheDirtyRect = null;
    private Rct cached_dirtyRect = null, cached_renderCacheDirtyRect = null;
	public int state = STATE_NORMAL;
	public int[] color = {16777215, -1, -1, -1};
	public int[] borderColors = {16777215, -1, -1, -1, 
                                 -1, -1, -1, -1};
    
    public int[] bgElasticCoords = null;
	public Vector bgImages = null;
	public Img fadeImage = null;
    public int fadeColor = -1;
    public int fadeHeight = 20;
	public Vector overlayChildren = null;
	public Vector animations = null;
	public Vector stateList = null;
	public String stateListString = null;
	public Vector dirtyList = null;
	public String dirtyListString = null;
	public String scrollbarString = null;
	public Scrollbar scrollbar = null;

	public boolean synch = false;
	public Node synchParent = null;
	public String[] synchSiblings = null;
	
	 public String fullNamePath = null;
	 public String wildCardName = null;
	  public String[] wildCardNamePath = null;
	  protected volatile Anim uiAnim = null;
	  protected boolean iWasDragging = false;
	  protected int draggableType;
      protected int lastDragHorizDirection, lastDragVertDirection;
	  protected boolean wasHeld;
	  protected int holdThreshold;
	  /**
	   * This is static, so one lock is shared by all instances.
	   */
	  public static Object dirtyLock = new Object();
	  
	  public Rect() {
			useProps = false;
			setFlag(VISIBLE, true);
			setFlag(DIRTY, true);
			setFlag(SYNCH, true);
			setFlag(UNIQUE_NAME, true);
			setFlag(CLIP, true);
			setFlag(CHILDREN_SEQUENTIAL, true);
			setFlag(CHILDREN_ENCLOSED, true);
			setFlag(SNAP_X, false);
			setFlag(SNAP_Y, false);
			setInputFlag(FOCUSABLE, true);
			setInputFlag(INPUT_KEYS, true);
			setInputFlag(CHILDREN_GET_STATE, true);
			setInputFlag(GET_PARENT_STATE, true);
			setInputFlag(GET_PARENT_INPUT, true);
			// A new Rect starts dirty in both draw and layout so its first pass does a full
			// layout.
			dirtyFlags |= DIRTY;
			dirtyFlags |= LAYOUT_DIRTY;
			draggableType = NOT_DRAGGABLE;
		}

	  public Rect(Rect rect) {
		  this();
		  copy(rect);
	  }
	  
	  public void copy(Node node) {
		  // The name must be read before super.copy runs. At the end, UNIQUE_NAME is set from it,
		  // because the wholesale flags copy below brings in the source's bit.
		  boolean unique = (this.name != null); // keep this. don't wanna override it.
		  super.copy(node);
		  if (node instanceof Rect) {
			  Rect rect = (Rect)node;
			  this.x = rect.x;
			  this.y = rect.y;
			  this.w = rect.w;
			  this.h = rect.h;

			  // This replaces every flag the constructor set, so the copy takes the source's
			  // visibility, clipping and input bits.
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
			  // borderColors holds two blocks of NUM_STATES entries each, indexed by
			  // STATE_NORMAL..STATE_GREY. Entry i and entry i + NUM_STATES belong to the same
			  // state.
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
              // A scrollbar owned by the source is deep-copied and reparented to this. One owned
              // elsewhere is shared by reference.
              if (rect.scrollbar != null) {
				  if (rect.scrollbar.parent == rect) {
					  this.scrollbar = (Scrollbar)UiFactory.copy(rect.scrollbar);
					  scrollbar.parent = this;
				  } else {
					  this.scrollbar = rect.scrollbar;
				  }
			  }
			  
			  stateListString = rect.stateListString;
			  // The node lists are rebuilt from the string against this, not copied, so the names
			  // resolve relative to the new node.
			  if (stateListString != null) {
				  stateList = NodeUtil.buildNodeList(stateListString, this);
			  }
			  dirtyListString = rect.dirtyListString;
			  if (dirtyListString != null) {
				  dirtyList = NodeUtil.buildNodeList(dirtyListString, this);
			  }
			  
			  if (rect.animations != null) {
				  this.animations = new Vector();
				  for (i = 0; i < rect.animations.size(); i++) {
					  this.animations.addElement(UiFactory.copyNewParent((Node)rect.animations.elementAt(i), this));
				  }
			  }
			  // Overlays with no parent, or owned by the source, are deep-copied onto this.
			  // Overlays owned by some other node are shared by reference and keep that parent.
			  if (rect.overlayChildren != null) {
				  this.overlayChildren = new Vector();
				  for (i = 0; i < rect.overlayChildren.size(); i++) {
					  Node child = (Node)rect.overlayChildren.elementAt(i);
					  Node par = child.parent;
					  // we don't copy any overlays with a parent not us
					  boolean addIt = (par == null || par == node);
					  if (addIt) {
						  child = NodeFactory.copyNewParent((Node)child, this);
						  this.overlayChildren.addElement(child);
						  child.parent = this;
					  } else {
						  this.overlayChildren.addElement(child);
					  }
				  }
			  }
               // A new Vector is made here, but the image elements themselves are shared with the
               // source.
               if (rect.bgImages != null) {
                  this.bgImages = new Vector();
                  int size = rect.bgImages.size();
                  for(i = 0; i < size; i++) {
                     this.bgImages.addElement(rect.bgImages.elementAt(i));
                  }
               }
			   if (rect.bgElasticCoords != null) {
				   // This assumes the source array has at least 4 entries. A shorter one throws
				   // ArrayIndexOutOfBoundsException.
				   this.bgElasticCoords = new int[4];
				   for (i = 0; i < bgElasticCoords.length; i++) {
					   this.bgElasticCoords[i] = rect.bgElasticCoords[i];
				   }
				}
				// Marking both flags forces a full layout pass through the copied subtree.
				this.dirtyFlags |= Rect.DIRTY;
				this.dirtyFlags |= Rect.LAYOUT_DIRTY; // make sure we walk all the way down
                this.setFlag(UNIQUE_NAME, unique);
                // When this had no name of its own, the source also loses UNIQUE_NAME.
                if (!unique) {// don't need it on the original any more.
                   rect.setFlag(UNIQUE_NAME, false); 
                }			    
		  }
	  }
      
        public boolean isOverlay() {
            return false;
        }
      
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
     * This reads the same word as getLayoutFlag.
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

	  /**
	   * Scrollbars, animations and flagged overlays are kept outside the regular children list.
	   * Only other nodes reach super.addChild. A new scrollbar replaces the current one without
	   * removing it.
	   */
	  public boolean addChild(Node child) {
		  boolean ret = false;
		  if (child == null) {
			 ret = false; 
		  } else if (child instanceof Scrollbar) {
				Scrollbar sb = (Scrollbar)child;
				// if parent was set in copy we dont want to set it here - we want the set the copied scrollbar as our scrollbar
				if (sb.parent == null) {
					sb.parent = this;
				}
				if (sb.getFlag(30)) {
					attachScrollbar(sb);
				}
				this.scrollbar = sb;
		  		ret = true;
		  } else if (child instanceof Anim) {
			  if (animations == null) {
				  animations = new Vector();
			  }
			  // The parent is set only when empty, so a node copied with its parent already
			  // assigned keeps it.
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
		  // Overlays are searched before regular children, so an overlay shadows a child with the
		  // same name.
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
		  if (overlayChildren != null && overlayChildren.size() > 0) {
			  for (int i = 0; i < overlayChildren.size(); i++) {
				  node = (Node)overlayChildren.elementAt(i);
				  // for a double wildcard, also re-run this index on the child
				  ret = node.find(path, curIndex + 1);
				  // With a double wildcard the child is also tried at the same index, which lets
				  // one wildcard span several levels.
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
			  } else if (overlayChildren != null && overlayChildren.size() > 0) {
				  for (int i = 0; i < overlayChildren.size(); i++) {
					  // Overlay entries are cast to Rect here, so anything added to
					  // overlayChildren must be a Rect.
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
			  Node child = getChild(childName);
			  ret = removeChild(child);
		  }
		  return ret;
	  }
	  
	public boolean removeChild(Node child) {
		if (child == null) {
			return false;
		}
		boolean removed = false;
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
			// The parent is cleared only if this node owns the child. Shared overlays keep their
			// parent.
			if (child.parent == this) {
				child.parent = null;
			}
			childrenChanged(child);	
			if (child.name != null && synch) {
				UiManager.synch(this, "removeChild", child.name, null);
			}
			
		} else if (super.removeChild(child)) { 
			if (child.name != null && synch) {
				UiManager.synch(this, "removeChild", child.name, null);
			}
		}
		return true;
	}
	
	public void addEvent(Event event, String trigger) {
		if (trigger != null) {
			boolean isSelect = false;
			boolean isHold = false;
			// The trigger must be non-empty or charAt throws. The first character is a cheap
			// filter before the full type check.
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
		super.addEvent(event, trigger);
	    if (synch) {
	    	// When synch is on, event must be non-null.
	    	UiManager.synch(this, "addEvent", event.getOrigEventString(), trigger);
	    }
	}
	
	public String getFullNamePath() {
		// Nothing in this class clears this cache, so a later rename or reparent leaves the old
		// path.
		if (fullNamePath == null) { // cache this once it's found ok...so we don't have to do dumb string processing every time.
			fullNamePath = NodeUtil.getFullPath(this);
		}
		return fullNamePath;
	}
	
	public String[] getWildCardNamePathArr() {
		String[] arr;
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
			if (wildCardName == null) {
				String[] arr = getWildCardNamePathArr();
				if (arr == null) {
					return null;
				}
				StringBuffer buf = new StringBuffer();
				// The parts are joined with dots, so {"a","b","c"} gives "a.b.c". The result is
				// cached in wildCardName.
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
					// Every child must be a Rect, or the cast throws.
					child = (Rect)children.elementAt(i);
					child.makeTemplateCopy();
				}
	    	}
	    }

        protected void makeChildOverlay(Rect child) {
			// This only moves a child that is already in children and has its OVERLAY_CHILD layout
			// flag set. Anything else is ignored.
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
				// The child is moved out of the regular children so it is no longer laid out as
				// one.
				children.removeElement(child);
				childrenChanged(null); 
		}
        
    public void releaseResources() {
        renderCache = null;
        super.releaseResources();
    }
    
    public void releaseRenderCache() {
        renderCache = null;
    }
    	
     protected Vector getInputChildren(int inputType) {
            // Pointer input always reaches children. Other input types reach them only when
            // CHILDREN_GET_INPUT is set.
            if (getInputFlag(CHILDREN_GET_INPUT) || inputType == INPUT_POINTER) {
                return children;
            } else {
                return null;
            }
    }
    
    public boolean isFocusable() {
    	// Both an activity of exactly 1 and the FOCUSABLE input flag are required.
    	return ((activity == 1) && getInputFlag(FOCUSABLE));
    }
}
