package com.brilavex.common.ui;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import java.util.Vector;

public class Rect extends Node implements Drawable {
  // Virtual Coordinates
  public int              x = 0;
  public int              y = 0;
  public int              w = 0;
  public int              h = 0;

  // Screen Coordinates
  public Rct              screenRect = null;

  // Coordinates relative to the parent
  public Rct              rect = null;

  public int              desiredW = 0;
  public int              desiredH = 0;
  public int              offsetX = 0;
  public int              offsetY = 0;
  public int              paddingT = 0;
  public int              paddingL = 0;

  /**
   * The bits in use are 1 (self dirty), 0x100 (also counted by isDirty), 128 (leaf dirty), 2 (a
   * child is dirty), 4 (a valid dirty rect exists), 8 (child layout changed), 0x10 (position
   * changed), 0x20 (layout changed) and 0x40 (offset changed).
   */
  public int              dirtyFlags = 0;   // Track all the to-be-dirty sources
  public Drawable         rParent = null;

  /*************************************************************************
   Cached rendering of this Rect
   *************************************************************************/
  public GImage           renderCache = null;

  /*************************************************************************
   Accumulated dirty area of this Rect, and the one kept for the render
   cache.
   *************************************************************************/
  private Rct             dirtyRect = null;
  private Rct             renderCacheDirtyRect = null;

  public int              state = 0;
  public Img              fadeImage = null;

  // Children drawn over the content, not shifted by the scroll offset.
  public java.util.Vector overlayChildren = null;
  public java.util.Vector dirtyList = null;
  public Scrollbar        scrollbar = null;
  public boolean          synch = false;
  protected volatile Anim uiAnim = null;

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
      startDy = 0;
    } else {
      startDx = 0;
    }

    int  nDeltaT = UiManager.getPhysicsAnimMinThreshold();
    boolean   fDragX = false;
    boolean   fDragY = false;
    boolean   fOverDragged = false;
    // tests for overscroll in either direction
    if( ((this.desiredW > this.rect.w) && this.offsetX > (this.desiredW - this.rect.w)) || (this.offsetX < 0) ) {
      fDragX = true;
    }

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
      // Y is tested first, so if both axes overscroll, only Y springs back.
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
        // The velocity is negated because dragging content one way moves the offset the other way.
        // It is then clamped to ±max: with max 30, dy -50 becomes 30.
        nVelocity = -startDy;
      } else {
        nVelocity = -startDx;
      }

      // clamp the velocity
      if( nVelocity >= nMax ) {
        nVelocity = nMax;
      }
      if( nVelocity <= -nMax ) {
        nVelocity = -nMax;
      }

      // go into deceleration path
      nStyle = 6;
      // For style 6 this value becomes Interp.velocity, so a velocity of 30 is passed as 3000. A
      // negative velocity heads to 0, otherwise to the far limit.
      nTime = (nVelocity * 100);
      if( startDy != 0 ) {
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
    animateProperty(targetField, startVal, endVal, varying, style, true);
  }

  // Performs standard animation
  public void animateProperty(String targetField, int startVal, int endVal, int varying, int style, boolean fForceEndValOnCancel) {
    // A Rect runs at most one animation; a new one removes the previous one first.
    if (uiAnim != null) {
      Animator.getInstance();
      Animator.removeAnim(uiAnim);
    }

    // Without UI animation the end value is written at once, as a string.
    if( !UiManager.isUiAnimated() ) {
      set(targetField, endVal + "" );
    } else {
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
          // If uiAnim is already null, onFinish does nothing, the unpause included.
          if( Rect.this.uiAnim == null ) {
            return;
          }

          Interp   terp = Rect.this.uiAnim.myInterp;
          // uiAnim is cleared before the rest runs, so a repeated onFinish returns early.
          Rect.this.uiAnim = null;

          /* Set the end value for non-decelerating animations unless fForceEndVal is set */
          if( terp.interpStyle != 6 && !fForceEndVal) {
            // The write holds renderLock so it is serialized with code that renders under the same
            // lock.
            synchronized(UiManager.renderLock) {
              self.set(terp.targetField, ""+terp.keyframeIntValues[1]);
            }
          }

          // The value synched is read back through get(), so it reflects what the interpolation
          // left.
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
      // The duration is 400 intervals (20000 / 50).
      uiAnim.duration = 20000;
      uiAnim.myInterp.targetNode = this;
      uiAnim.myInterp.targetField = targetField;
      uiAnim.myInterp.keyframeIntValues = new int[2];
      uiAnim.myInterp.keyframeIntValues[0] = startVal;
      uiAnim.myInterp.keyframeIntValues[1] = endVal;
      uiAnim.myInterp.curValue = null;
      uiAnim.myInterp.interpStyle = style;

      // Only styles 7 and 6 receive coefficients; for style 7 the varying argument is unused.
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

  /**
   * The same Rct instance is returned every time and overwritten on the next call. Without rect, w
   * and h keep their earlier values.
   */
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

    // Offsets are validated only when rect is first created.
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
    // 15 means entire bounds, 32 layout, 16 position, 64 offset and 128 leaf. Any other value acts
    // like setDirty().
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
      // Only the first layout or position change sets 0x20 and counts as a full refresh. Later
      // ones are downgraded, so ancestors are not told again.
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

      // Because && binds tighter than ||, this reads as full_layout_refresh || (flag 2 && not yet
      // dirty). A layout refresh always passes, whatever the dirty bit says.
      if ((full_layout_refresh) || getFlag(2) && ((dirtyFlags & 1) <= 0)) {
        // Set our dirty flag
        if (dirtySelf)
        {
          // A leaf repaint sets 128 rather than 1, and isDirty checks only 1 and 0x100.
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
          // With neither parent nor rParent, the area is handed to addToExternalDirtyRect.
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
          // Registered Rects receive a plain setDirty with no change flags.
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
      // Bits 2 and 8 make sure each kind of change travels up only once until they are cleared.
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

      // adjX/adjY turn a child's coordinates into this Rect's content coordinates by adding
      // padding and removing the scroll offset. With paddingL 4 and offsetX 100, adjX is -96. The
      // point stored by addToDirtyRects then works out to tX itself (100 + tX - 4 - 96).
      int     adjX = paddingL - offsetX;
      int     adjY = paddingT - offsetY;

      // The scrollbar and overlay children do not move with the scroll offset, so no adjustment is
      // applied to them.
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
      // An area escaping the bounds clears layout flag 9, so later reports from this Rect also
      // carry their rectangle to the ancestors.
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

  /**
   * dirtyRect is created on first use. renderCacheDirtyRect keeps the unclipped union, while
   * dirtyRect is cropped when flag 5 is set. Bit 4 is set if either is valid.
   */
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
    // A Rect child with layout flag 11, or an Anim, passes a layout change up. Otherwise, a size
    // equal to a nonzero desired size clears desiredW and desiredH and requests a layout.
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
    // Parents hear of the change only when activity crosses to or from -1.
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


} // Rect
