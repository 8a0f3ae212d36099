package com.brilavex.common.ui;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import java.util.Vector;

public class Rect extends Node implements Drawable {
	public int x = 0;
	public int y = 0;
	public int w = 0;
	public int h = 0;
	
	// cached absolute position, -999999999 until it has been computed
	public int lastAbsPx = -999999999;
	public int lastAbsPy = -999999999;
	
	public int desiredW=0; // taken along with clientoffsets for scrolling etc
	public int desiredH=0;
	public int offsetX=0; // x offset into a larger rect in rect (eg for a scrolling list)
	public int offsetY=0; // y offset into a larger rect in rect (eg for a scrolling list)
	public int paddingT=0;
	public int paddingL=0;
	public int scrollStep=0;
	
	public Rct rect = null;
	
	/** pointer to a "real" parent, used instead of parent when set */
	public Drawable rParent=null;
	
	public int state = 0;
	public Img fadeImage = null;
	public Vector overlayChildren = null;
	public Scrollbar scrollbar = null;
	public boolean synch = false;
	
	protected int lastDragVertDirection; // UiFactory.DOWN or UiFactory.UP, set while dragging
	protected int lastDragHorizDirection; // UiFactory.RIGHT or UiFactory.LEFT, set while dragging
	
	protected boolean wasHeld;
	
	/**
	* scrolls this rect by one scroll step in the given direction, animating the offset
	*/
	public boolean scrollSelf(int dir, boolean clip) {
		int oldOX = offsetX;
		int oldOY = offsetY;
		int newOX = oldOX;
		int newOY = oldOY;
		int step = this.getScrollStep(dir, clip);
		// Only one axis changes per call. The caller's step is re-clamped to 0..desiredH-rect.h.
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

		if (!(newOY==oldOY && newOX==oldOX)) {
			// animate it!
			if (newOY!=oldOY) {
				// The offset is not set directly. The animation moves it from old to new, so
				// offsetY still holds the old value when this returns.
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
		// A scrollStep of 0 disables self scrolling, here and in keyPressed.
		if (this.scrollStep==0) return 0;
		
		int oldOX = offsetX;
		int oldOY = offsetY;
		int newOX = oldOX;
		int newOY = oldOY;
		int step = this.scrollStep;
		// Wrapping from one end to the other needs both clip and flag 7.
		boolean wrapScroll = (clip && this.getFlag(7));
		
		// a step of -1 scrolls by five sixths of the visible page
		if (step==-1) {
			if (dir==UiFactory.UP || dir==UiFactory.DOWN) {
				// For example, rect.h 120 gives a step of 100.
				step = this.rect.h * 5 / 6;
			}
			else if (dir==UiFactory.LEFT || dir==UiFactory.RIGHT) {
				step = this.rect.w * 5 / 6;
			}
		}
		
		
		if (dir==UiFactory.UP && this.desiredH > this.rect.h) {
			if (oldOY > 0) {
				newOY -= step;
				if (newOY < 0) newOY=0;
			}
			else if (oldOY==0 && wrapScroll) {
				newOY=this.desiredH-this.rect.h;
			}
			// The result is a signed delta from the current offset. For example, desiredH 500,
			// rect.h 120, offset 0, UP with wrapping returns 380.
			return newOY-oldOY;
		}
		else if (dir==UiFactory.DOWN && this.desiredH > this.rect.h) {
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
		if (activity != 1) return false;
		boolean handled = false;
		
		// we process them in descending order, ie the child items first
		if (getInputFlag(18)) {
			for (int i=0; i < getNumChildren(); i++) {
				Node child = getChild(i);
				if (child != null && child instanceof Rect) {
					Rect rect = (Rect)child;
					// if this thing itself doesn't handle keys then don't pass onto it, since it may not support sub children
					if (rect.getInputFlag(20)) {
						// The first child that handles the key stops the search and this rect's
						// own events are skipped.
						if (rect.keyPressed(action, keyCode)) return true;
					}
				}
			}
		}
		
		// also special case - if this thing scrolls itself then it eats the direction keys
		if (this.scrollStep != 0) {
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
					// Direction keys are consumed here whether or not a scroll happened, so event
					// handlers never receive them while scrollStep is non-zero.
					return this.scrollSelf(dir, true);
				}
			}
		}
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
		
		if (getInputFlag(18)) {
			for (int i=0; i < getNumChildren(); i++) {
				Node child = getChild(i);
				if (child != null && child instanceof Rect) {
					Rect rect = (Rect)child;
					if (rect.getInputFlag(20)) {
					 // Unlike key presses, every eligible child gets the held key and the results
					 // are ORed, with no early stop.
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
			// The cached origin for children is absolute x minus the scroll offset plus left
			// padding. For example, 40 - 100 + 4 = -56. It stays until the field is set back to
			// -999999999.
			lastAbsPx = getLastAbsX() - offsetX + paddingL;
		}
		return lastAbsPx;
	}
	@Override
	public int getLastAbsPy() {
		if (this.lastAbsPy == -999999999) {
			this.lastAbsPy = getLastAbsY() - this.offsetY + paddingT;
		}
		return this.lastAbsPy;
	}

	/**
	* absolute x of this rect, or -999999999 if it is not known yet
	*/
	public int getLastAbsX() {
		if (this.rect==null || !this.rect.isValid()) return -999999999;
		
		Node par;
		// rParent takes precedence over parent, but only when it is a Node.
		if (this.rParent != null && this.rParent instanceof Node) {
			par = (Node)this.rParent;
		}
		else {
			par = this.parent;
		}
		Drawable lastParent = (par != null && par instanceof Drawable) ? (Drawable)par : null;
		int lastPx = (lastParent != null) ? lastParent.getLastAbsPx() : 0;
		// An unknown parent position propagates as -999999999. With no Drawable parent the rect's
		// own x is absolute.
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
		iWasDragging = false;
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
		offX = (lastParent != null) ? lastParent.getLastAbsPx() : 0;
		offY = (lastParent != null) ? lastParent.getLastAbsPy() : 0;

		// when requested, points outside our own rect are rejected straight away
		if (this.getLayoutFlag(9) && !this.rect.contains(x-offX, y-offY, 0, 0)) {
			return null;
		}
		
		Rect child = null;
		Rect handlingChild = null;
		// The result is ignored; the call fills the lastAbsPx cache before children are tested.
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
				children = this.getInputChildren(15);
			}

			if (children != null) {
				// we do special childClip testing when it's the main body (not overlays) and when requested ONLY!
				boolean doChildClipTesting = (j==0) ? false : getLayoutFlag(8);
				
				for (a=children.size()-1; a >= 0; a--) {
					Node node = (Node) children.elementAt(a);
					if (node!=null && node instanceof Rect) {
						child = (Rect) node;
						if (child.activity != 1 || child.rect==null) continue;
					
						if (!child.getInputFlag(15)) continue;
						
						if (doChildClipTesting) {
							// This assumes input children are ordered by increasing y. Scanning
							// from the last one, once the point is below a child's bottom, no
							// earlier child can contain it.
							if (y-absy0 < child.rect.y) continue;
							else if (y-absy0 > child.rect.y+child.rect.h) break;
						}
						
						// With input flag 24 children get -1 as hit state so they leave their
						// state alone, and this rect handles the event afterwards.
						handlingChild = child.pointerEvent(type, x, y, dx, dy, handleChildEventsLast ? -1 : allHitState, wasDragging);
						if (handlingChild != null) break;
					}
				}
			}
		}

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
			if (!handleChildEventsLast) {
				return handlingChild;
			}
		}

		handlingChild = this.handlePointerEvent(type, x, y, dx, dy, handlingChild, child, allHitState, wasDragging);

		return handlingChild;
	}
	
	
	/**
	* handles a pointer event on this rect itself, after its children were tested
	*/
	public Rect handlePointerEvent(int type, int x, int y, int dx, int dy, Rect handlingChild, Rect allHandlingChild, int allHitState, boolean wasDragging) {
		
		if (!getInputFlag(15)) {
			return null;
		}
	
		boolean sliding = false;
		int avgVertDrag=0;
		int avgHorizDrag=0;
		
		switch (type) {
		case 0:
			if (handlingChild!=null) {
				return handlingChild;
			}
			/* if I dragged recently then cancel now */
			if (this.uiAnim != null) {
				Animator.getInstance().removeAnim(uiAnim);
				this.uiAnim = null;
			}
			
			// A hit state of -1 leaves the current state untouched.
			if (allHitState > -1) this.setState(allHitState, true);
			
				if (allHitState>=1) {
					// Flags 21 and 22 select at this point, which is why release selection
					// excludes them.
					if ( (state==2 && this.getInputFlag(22)) || 
							this.getInputFlag(21)
						) {
						this.select();
					}
				}
				
			return this;
	
		case 1:
			if (handlingChild!=null) return handlingChild;
			
			// A zero delta counts as LEFT and UP.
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
			
			if (wasHeld && getInputFlag(28)) {
				// if we are the dragged item then we just keep moving it
				
				Rect myParent = (Rect)this.parent;
				
				Rct parentRct =  myParent.getRect();
				
				// draggableType 0 blocks movement, 1 keeps the rect inside the parent, and other
				// positive values move freely.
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
				if(dragOKX || dragOKY) {
					this.iWasDragging = true;
					// The parent is notified, and this rect dirtied, only when the parent is a
					// Rect.
					if(parent instanceof Rect) {
						Rect p = (Rect)this.parent;
						p.childWasDragged(this, 1);
						this.setDirty(16);
					}
				}
				return this;
			}
			
			if (getInputFlag(23)
					&& getInputFlag(28)) {
				// this is a window that can get dragged with a finger or the mouse, so we drag it
			
				if (allHitState > -1) this.setState(allHitState, true);

				// && binds tighter than ||, so either axis with content larger than the view and a
				// non-zero delta scrolls.
				if (desiredH > this.rect.h && dy != 0 || desiredW > this.rect.w && dx != 0) {
					if (this.scrollbar!=null && this.scrollbar.hide)  this.scrollbar.setVisible(true);  // shown while dragging
					this.dragSelf(dx, dy);
					if (this.fadeImage != null) this.updateFadeImage();
				
					return desiredH > this.rect.h && dy != 0 ? this 
							: desiredW > this.rect.w && dx != 0 ? this : null;
				}
			
			}
			break;
			
		case 2:
			// Only draggable rects, or those with input flag 27, claim the hold and arm dragging
			// for the next move.
			this.hold();
			if (this.isDraggable() || this.getInputFlag(27)) {
				// hand it on to "draggable"
				this.wasHeld = true;
				return this; // flag that we were processed
			}
			return null;
		case 3:
			sliding=false;
			if (wasDragging && iWasDragging) { 
				avgVertDrag = UiManager.getLastAvgDragY();
				avgHorizDrag= UiManager.getLastAvgDragX();
				int min = UiManager.getPhysicsAnimMinThreshold(); // this is the tolerance threshold
				// A slide starts when the average drag in either axis reaches the threshold, or
				// when the offset lies outside 0..desired-visible and must snap back.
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
			// With -1, no state change or selection happens.
			if (allHitState==-1) {
				return this;
			}
			
			boolean releaseSelect = false;
			// Selection on release needs a prior state 2, no drag, and neither press-selecting
			// flag.
			if (!wasDragging && state==2
				&& allHitState != 2 
				&& !this.getInputFlag(21)
				&& !this.getInputFlag(22)
				) {
				// released within us after a press, so we select
				releaseSelect = true;
			}
			
			// Rects that cannot take focus always drop back to state 0.
			this.setState(this.isFocusable()? allHitState : 0, true);
			
			if (releaseSelect) this.select();
			
			if (sliding && UiManager.isUiAnimated() && (avgHorizDrag!=0 || avgVertDrag!=0)) {
				this.startDragAnimation(avgHorizDrag, avgVertDrag);
			}
			else {
				if (this.scrollbar!=null && this.scrollbar.hide) {
					this.scrollbar.setVisible(false);
					
					if (this.synch) {
						// Only the final offset is synchronised, once the scrollbar is hidden
						// again.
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
		iWasDragging = true;
		// A running animation is removed first so it does not fight the finger for the offset.
		if (this.uiAnim != null) {
			Animator.getInstance().removeAnim(uiAnim);
			this.uiAnim = null;
		}
		if (desiredH > this.rect.h && dy!=0) {
			
			// just scrolled box
			int overdragLimit = this.rect.h*UiManager.getMaxOverDragPercent()/100;
			
			// Further drag is ignored once the offset reaches the overdrag limit in that
			// direction, but a drag back towards the content is always accepted.
			if ((this.offsetY > -overdragLimit || dy <= 0)
					&& (this.offsetY < desiredH-this.rect.h+overdragLimit || dy >= 0)) {
				this.setDirty(64);
				
				// slow it down when it is dragged beyond the content
				if (this.offsetY > desiredH-this.rect.h) {
					// Movement is halved (integer division) while beyond the content, to give
					// resistance. For example, dy 9 becomes 4.
					dy/=2;
				}
				else if (this.offsetY < 0) {
					dy/=2;
				}
				
				// A positive dy lowers the offset, so the content follows the finger.
				this.offsetY -= dy;
				
				if (this.offsetY > desiredH-this.rect.h+overdragLimit) {
					this.offsetY = desiredH-this.rect.h+overdragLimit;
				}
				if (this.offsetY < -overdragLimit) {
					this.offsetY=-overdragLimit;
				}
				
				if (this.getFlag(14) && this.getFlag(4)) {
					int diff;
					if (this.offsetY < 0) {
						// Only the exposed gap above the content is repainted in the parent,
						// -offsetY pixels high.
						this.setParentDirty(rect.x, rect.y, rect.w, -offsetY);
					}
					else if (this.offsetY > desiredH-this.rect.h) {
						// This is the height of the gap exposed below the content. For example,
						// rect.h 200, desiredH 500, offsetY 330 gives diff 30, so y+170 to y+200
						// is repainted.
						diff = this.rect.h + this.offsetY-desiredH;
						this.setParentDirty(rect.x, rect.y+rect.h-diff, rect.w, diff);
					}
				}
			}
		}
		if (desiredW > this.rect.w && dx != 0) {
			
			// just scrolled box
			int overdragLimit = this.rect.w*UiManager.getMaxOverDragPercent()/100;
			// Returning here also skips the scrollbar update at the end.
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

		this.updateScrollbar();
	}

	
	protected int draggableType;
	
	/**
	 * The field is volatile because it is read and cleared from event handling while animations
	 * run.
	 */
	protected volatile Anim uiAnim = null;
	
	protected boolean iWasDragging = false;

}
