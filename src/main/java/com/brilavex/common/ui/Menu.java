package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeUtil;
import com.brilavex.common.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Menu extends Layout {

	public static final int FOCUS_NONE       = 0;

	public static final int FOCUS_UP_DOWN    = 1;

	public static final int FOCUS_LEFT_RIGHT = 2;

	public static final int INDEX_UNASSIGNED = -2;

	public static final int INDEX_NONE       = -1;

	public static final int MENU_TYPE_NORMAL = 0;

	public static final int MENU_TYPE_RADIO = 1;

	public static final int MENU_TYPE_MULTISELECT = 2;

	protected static int templateUID = 0;

	public static boolean childFocusRequired = true;

	public static boolean clearsFocus = false;

	/** flags  */
	public static final int CLEARS_FOCUS = 26;

	public static final int CHILD_FOCUS_REQUIRED = 27;

	public static final int AUTO_NUMBER_ITEMS = 29;

	public static final int NO_FORCE_FOCUS_FLAG = 21;

	public static final int NUMBER_KEYS_SELECT = 28;

	/** the focusable items (the children, unless a focus list string is set) **/
	public Vector focusList = null;

	public String focusListString = null;

	/** directions that can move focus  */
	public int focusDir = FOCUS_LEFT_RIGHT | FOCUS_UP_DOWN;

	/****  base menu properties ****/

	/** the index of the current focus item */
	public int focusIndex = INDEX_UNASSIGNED;

	/** menu types */
	public int menuType = MENU_TYPE_NORMAL;

	public Vector selectionList = null;

	/********  image item properties ******/
	public String[] itemImages = null;

	public String itemImagesString = null;

	/***** radio properties ***********/

	public int radioIndex = INDEX_UNASSIGNED;

	public String radioChildName = null;

	/** template copies to make "dynamic" menus */
	public Hashtable templates = null;

	/** needed to initialize template copies */
	protected Hashtable lastActivateArgs = null;

	/*** max item (icon) sizes **/

	protected int maxItemW = 0;

	protected int maxItemH = 0;

	/** 
	 * construction
	 */
	public Menu() {
		super();
		this.scrollStep = -1;
		// Defaults come from the static fields when the menu is constructed, so changing those
		// statics affects only menus created later.
		setFlag(CHILD_FOCUS_REQUIRED, childFocusRequired);
		setFlag(CLEARS_FOCUS, clearsFocus);
		setInputFlag(17, false);
		setInputFlag(15, true);
		setInputFlag(24, true);
		setInputFlag(28, true);
	}

	public Menu(Menu copy){
		this();
		copy(copy);
	}

	public void copy(Node a) {
		super.copy(a);
		if (a instanceof Menu) {
			Menu m = (Menu)a;

			// don't copy focus list.

			// copy focus index
			focusIndex = m.focusIndex;

			focusDir = m.focusDir;

			// copy itemImages 
			if (m.itemImages != null) {
				itemImages = new String[m.itemImages.length];
				for (int z = 0; z < m.itemImages.length; z++) {
					itemImages[z] = m.itemImages[z];
				}
			}

			maxItemH = m.maxItemH;
			maxItemW = m.maxItemW;

			menuType = m.menuType;

			// focusList is not copied, so the copy builds its own list from its own children.
			// Templates are deep copied below.
			focusListString = m.focusListString;

			// copy template copies 
			if (m.templates != null) {
				this.templates = new Hashtable();

				Enumeration keys = m.templates.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Rect templ = (Rect) m.templates.get(key);
					templates.put(key, UiFactory.copy(templ));
				}
			}
		}
	}

	/*
	 * if state synch is enabled, the state is also stored
	 * in the synch hashtable under the full name path
	 */
	public MenuState getMenuState() {
		return getMenuState(null);
	}
	public MenuState getMenuState(Hashtable synchStates) {
		MenuState state = new MenuState();
		if (rect != null) {
			state.rect = UiFactory.getRct();
			// make a copy of the rect instead of just 
			// using the reference
			state.rect.set(rect);
		}
		state.focusIndex = focusIndex;
		// The children Vector is shared with the snapshot, not copied, so later changes to
		// children show in the state too.
		state.children = children;
		state.desiredW = desiredW;
		state.desiredH = desiredH;
		state.offsetX = offsetX;
		state.offsetY = offsetY;
		state.lastAbsPx = lastAbsPx;
		state.lastAbsPy = lastAbsPy;
		state.isLaidOut = getFlag(30);
		
		if (synch) {
			// A top-level call creates the table that nested menus fill, keyed by full name path.
			if (UiManager.synch() && synchStates == null) {
				synchStates = new Hashtable();
				state.synchStates = synchStates;
			}
			
			if (synchStates != null) {
				synchStates.put(getFullNamePath(), state);
			}
			
			if (UiManager.synch()) {
				Vector args = new Vector();
				args.addElement(state.synchStates);
				UiManager.synch(this, "getMenuState", args, true, false);
			}
		}
		
		return state;
	}
	
	public void setMenuState(Hashtable synchStates) {
		if (synchStates != null) {
			String path = getFullNamePath();
			MenuState state = (MenuState) synchStates.get(path);
			if (state != null) {
				setMenuState(state);
			}
		}
	}

	public void setMenuState(MenuState state) {

		if (state == null) return;

		// send the method call on through synch
		if (synch && UiManager.synch() && state.synchStates != null) {
			Vector args = new Vector();
			args.addElement(state.synchStates);
			UiManager.synch(this, "setMenuState", args, true, false);
		}

		// use our own state from the hashtable, if there
		if (state.synchStates != null) {
			// With a table, each menu restores its own entry rather than the one passed in.
			MenuState newState = (MenuState) state.synchStates.get(getFullNamePath());
			if (newState != null) state = newState;
		}


		if (uiAnim != null) {
			Animator.getInstance().removeAnim(uiAnim);
			uiAnim = null;
		}

		// the stored rect may be null or invalid
		if (state.rect != null && state.rect.isValid()) {
			// The rect is only overwritten by a valid stored rect. Otherwise the current one is
			// kept.
			if (rect == null) rect = UiFactory.getRct();
			rect.set(state.rect);
		}
		// Laid out again in either case: a state saved before the phone turned holds the rects of
		// the other screen size.
		setDirty(32);

		focusIndex = state.focusIndex;
		// children and focusList become the same Vector, as buildFocusList does with no focus list
		// string.
		children = state.children;
		focusList = state.children;
		desiredW = state.desiredW;
		desiredH = state.desiredH;
		offsetX = state.offsetX;
		offsetY = state.offsetY;
		lastAbsPx = state.lastAbsPx;
		lastAbsPy = state.lastAbsPy;

		if (overlayChildren != null) {
			for (int i = 0; i < overlayChildren.size(); i++) {
				((Rect)overlayChildren.elementAt(i)).setDirty(32);
			}
		}

		if (getFlag(13)) {
			activate();
		} else {
			deactivate();
		}

		setFlag(30, state.isLaidOut);

		if (scrollbar != null) {
			scrollbar.setDirty(32);
		}

		updateScrollbar();

	}

	/**
	 * override so focus child, radio child and templates can be found too
	 */
	public Node getChild(String name) {
		// Special names: "template" or "template_x", "focus" or "focuschild" (any case), and
		// "radio..." in radio menus only. All other names go to the superclass.
		if (name == null || name.equals("")) return null;

		switch (name.charAt(0)) {
		case 't':
			if (name.startsWith("template") && templates != null) {
				String templName = null;;
				if (name.equals("template")) {
					templName = "default";
				} else if (name.startsWith("template_")) {
					// 9 is the length of "template_", so "template_row" looks up the template
					// stored under "row".
					templName = name.substring(9);
				}
				if (templName != null) {
					Rect templ = (Rect) templates.get(templName);
					if (templ != null) {
						return templ;
					}
				}
			}
			break;
		case 'f':
			if (name.equals("focus") || name.toLowerCase().equals("focuschild")) {
				return getFocusChild();
			}
			break;
		case 'r':
			if (name.startsWith("radio") && menuType == MENU_TYPE_RADIO) {
				return getRadioChild();
			}
		}

		return super.getChild(name);
	}

	/**
	 * get the image associated with this item state
	 * @param st
	 * @return
	 */
	public String getItemImage(int st) {
		if (itemImages == null || st < 0 || st >= itemImages.length) return null;

		// Falls back to the nearest lower non-null slot. With images {a, null, null, d}, state 2
		// gives a and state 3 gives d. Null is returned if slot 0 is null too.
		while ((st >= itemImages.length || itemImages[st] == null) && st > 0) {
			st--;
		}

		return itemImages[st];
	}

	/**
	 * if this is a radio menu, does radio select action, or multiselect action
	 * @param selItem
	 * @return if action was performed or not
	 */
	public boolean doSelectAction(Rect selItem) {

		switch (menuType) {
		// Normal menus never select here, so the select flow continues without any radio or
		// multiselect handling.
		case MENU_TYPE_NORMAL:
			return false;
		case MENU_TYPE_RADIO:
		case MENU_TYPE_MULTISELECT:
			if (selectionList == null) selectionList = new Vector();
		default:
		}

		if (selItem == null) {
			selItem = getFocusChild();
		}
		if (selItem == null) return false;

		switch (menuType) {
		case MENU_TYPE_RADIO:
			// Re-selecting the current radio child is not an action. Multiselect toggles instead.
			if (!selectionList.contains(selItem)) {
				setRadioChild(selItem);
				if (events != null) {
					handleEvent(UiFactory.MENU_RADIO_CHANGED_EVENT, this);
				}
				if (synch) UiManager.synch(this, "doSelectAction");
				return true;
			}
			break;
		case MENU_TYPE_MULTISELECT:
			if (!selectionList.contains(selItem)) {
				// The item's own ON_RADIO_ON handler runs first, and the menu's child-on event
				// fires only if the item did not handle it.
				if (!selItem.handleEvent(UiFactory.ON_RADIO_ON, selItem)) {
					if (events != null) {
						handleEvent(UiFactory.ON_RADIO_CHILD_ON, this, selItem);
					}
				}
				selectionList.addElement(selItem);
			} else {
				if (!selItem.handleEvent(UiFactory.ON_RADIO_OFF, selItem)) {
					if (events != null) {
						handleEvent(UiFactory.ON_RADIO_CHILD_OFF, this, selItem);
					}
				}
				selectionList.removeElement(selItem);
			}

			if (events != null) {
				handleEvent(UiFactory.MENU_SELECTION_CHANGED_EVENT, this);
			}
			if (synch) UiManager.synch(this, "doSelectAction");
			return true;
		}

		return false;

	}

	/**
	 * process selection on curr focus item
	 */
	public void select() {

		// tell child
		Rect focusChild = getFocusChild();
		// The child is selected first, then the radio or multiselect action, then this menu's own
		// events.
		if (focusChild != null) {
			focusChild.select();
			doSelectAction(focusChild);
		}

		// tell self
		if (events != null) {
			handleEvent(UiFactory.SELECT, this);
		}

		if (getInputFlag(16)) {
			sendSelectEvent();
		}
	}

	public boolean hold() {
		// The child's result and this menu's event result are combined, so either can claim the
		// hold.
		boolean handled = false;
		// tell child
		Rect focusChild = getFocusChild();
		if (focusChild != null) {
			handled = focusChild.hold();
		}

		// tell self
		if (events != null) {
			handled |= handleEvent(UiFactory.HOLD, this);
		}

		return handled;
	}

	/**
	 * set state of specified item
	 * @param i index in the focus list
	 * @param aState the new state
	 */
	public boolean setItemState(int i, int aState) {

		if (focusList == null) buildFocusList();

		if (focusList == null || i < 0 || i >= focusList.size()) return false;

		Node node = (Node)focusList.elementAt(i);
		if (node == null || !(node instanceof Rect)) {
			return false;
		}

		Rect item = (Rect)node;

		// only focusable items can be hilited or selected
		if (aState == 1 || aState == 2) {
			if (!item.isFocusable()) return false;
		}

		if (itemImages != null) {
			Rect.Rct rct = item.getRect();
			if (rct != null) {
				int x = rct.x;
				// Centres a maxItemW x maxItemH box in the item. With x=10, w=60, maxItemW=40 the
				// box starts at cx=20; with y=0, h=30, maxItemH=19 it starts at cy=5. The same
				// formula is used for drawing in prerenderChildren.
				int cx = x + (rct.w - maxItemW) / 2;
				int y = rct.y;
				int cy = y + (rct.h - (maxItemH + 1)) / 2;
				childDirty(null, false, cx, cy, maxItemW, maxItemH);
			}
		}

		item.setState(aState, false);
		return true;
	}


	public Rect getItemTemplate(String templateName) {

		if (templates == null) {

			if (children == null || children.size() == 0) return null;

			// first pass -- check for templates (if necessary)
			// find Menu item templates
			for (int i = 0; i < children.size();) {
				// Templates are scanned only while the templates table is null. Once any template
				// is found, template children added later are never extracted.
				Node n = (Node)children.elementAt(i);
				boolean isTemplate = n instanceof Rect && ((Rect)n).getFlag(17);
				if (n == null || (n.name == null && !isTemplate) || !(n instanceof Rect) 
						|| (!isTemplate && !n.name.equals("template") && !n.name.startsWith("template_"))) {
					// keep going
					i++;
					continue;
				}

				if (templates == null) {
					templates = new Hashtable();
				}

				// The template leaves children, so it is never laid out or focused. i is not
				// advanced because the next child shifts into slot i.
				children.removeElementAt(i);
				if ((n.name == null && isTemplate) || n.name.equals("template")) {
					templates.put("default", n);
				} else if (n.name.startsWith("template_")) {
					templates.put(n.name.substring(9), n);
				} else if (isTemplate) {
					templates.put(n.name, n);
				} else {
					continue;
				}

			}
		}

		Rect rect = null;
		if (templates != null) {
			String s = ((templateName == null || 
					 templateName.equals(""))
					 || templateName.equals("template")? "default" : templateName);
			rect = (Rect) templates.get(s);
		}
		return rect;

	}


	/**
	 * grab a copy of the default template, add to list
	 * @param itemName name to set for this item (can be number)
	 * 	returns null on failure
	 */
	public Rect addTemplatedItem(String itemName) {
		return addTemplatedItem("default", itemName, null, null, 0, false);
	}

	public Rect addTemplatedItem(String templateName, String itemName) {
		return addTemplatedItem(templateName, itemName, null, null, 0, false);
	}

	public Rect addTemplatedItem(String templateName, String itemName, String itemText) {
		return addTemplatedItem(templateName, itemName, itemText, null, 0, false);
	}

	public Rect addTemplatedItem(String templateName, String itemName, String itemText, Object itemImage) {
		return addTemplatedItem(templateName, itemName, itemText, itemImage, 0, false);
	}

	/**
	 * grab a copy of the template, add to list at insertIndex
	 * (counted from the end unless fromTop).
	 * @param insertIndex
	 * @return the new item or null on failure
	 */
	public Rect addTemplatedItem(String templateName, String itemName, String text, Object imageData, int insertIndex, boolean fromTop) {
		return addTemplatedItem(templateName, itemName, text, imageData, insertIndex, fromTop, false);
	}

	public Rect addTemplatedItem(String templateName, String itemName, String text, Object imageData, int insertIndex, boolean fromTop, boolean syncNow) {
		Rect newItem;
		if (itemName == null){

			// Generated names come from a static counter shared by all menus, so they do not
			// repeat across menus.
			itemName = "" + templateUID;
			templateUID++;
		}
		// Replication is sent before the template lookup, so it goes out even when this call then
		// returns null.
		if (synch && UiManager.synch()) {
			Vector args = new Vector();
			args.addElement(templateName);
			args.addElement(itemName);
			args.addElement(text);
			args.addElement(imageData);
			args.addElement("" + insertIndex);
			args.addElement("" + fromTop);
			UiManager.synch(this, "addTemplatedItem", args, syncNow, syncNow);
		}

		Rect template = getItemTemplate(templateName);
		if (template == null) return null;

		Node newItemNode = UiFactory.copy(template);
		if (newItemNode == null || !(newItemNode instanceof Rect)) return null;

		newItem = (Rect)newItemNode;
		newItem.name = itemName;
		newItem.setFlag(19, true);
		// Clears flag 17, which getItemTemplate treats as the template marker, so a later scan
		// does not take the copy for a template.
		newItem.setFlag(17, false);
		newItem.makeTemplateCopy();

		// initialize copy and place in list
		newItem.initialize(lastActivateArgs);
		newItem.setActive(1);
		// The copy's activation follows this menu's flag 13, as setMenuState does for the menu
		// itself.
		if (getFlag(13)) {
			newItem.activate();
		} else {
			newItem.deactivate();
		}

		// set text (in default template location)
		if (text != null) {
			Text t;
			Rect textNode = newItem;
			String itemTextPath = newItem.get("itemtextpath");
			if (itemTextPath == null) itemTextPath = newItem.get("itp");
			if (itemTextPath != null) {
				textNode = (Rect)UiManager.find(itemTextPath, newItem);
			}
			if (textNode != null && (textNode instanceof Text)) {
				t = (Text)textNode;
				t.setText(text);
			}
		}

		// set image data (in default template location)
		if (imageData != null) {
			Img i;
			Rect imgNode = newItem;
			String itemImagePath = newItem.get("itemimagepath");
			if (itemImagePath == null) itemImagePath = newItem.get("iip");
			if (itemImagePath != null) {
				imgNode = (Rect)UiManager.find(itemImagePath, newItem);
			}
			if (imgNode != null && (imgNode instanceof Img)) {

				if (imageData instanceof String || imageData instanceof GImage) {
					i = (Img)imgNode;
					if (imageData instanceof String) {
						String imageString = (String)imageData;        			
					}
					i.setImage(imageData, 0);
				} else if (imageData instanceof String[]) {
					String[] imageStrings = (String[])imageData;
					for (int x = 0; x < imageStrings.length; x++) {
						((Img)imgNode).setImage(imageStrings[x], x);
					}
				} else if (imageData instanceof GImage[]) {
					GImage[] gImages = (GImage[])imageData;
					for (int x = 0; x < gImages.length; x++) {
						((Img)imgNode).setImage(gImages[x], x);
					}
				}
			}
		}

		// insert in children
		int numChildren = getNumChildren();
		if (!fromTop) {
			// Unless fromTop is set, the index counts back from the end. With 5 children, 0
			// appends and 2 inserts at slot 3. The result is clamped to 0 to numChildren.
			insertIndex = numChildren - insertIndex;
		}
		if (insertIndex < 0) {
			insertIndex = 0;
		}
		insertChildAt(newItem, insertIndex > numChildren ? numChildren : insertIndex);

		// Appending the name keeps the new item in an explicit focus list. Nulling focusList
		// forces a rebuild that includes it.
		if (focusListString != null) {
			focusListString = focusListString + ";" + itemName;
		}
		focusList = null;  // so we can rebuild and get it right
		return newItem;
	}

	/**
	 * set/make sure there's a focus item (use default)
	 */
	public void reset() {

		// start from the top
		offsetY = 0;
		offsetX = 0;
		lastAbsPy = -999999999;
		lastAbsPx = -999999999;

		if (focusList == null) buildFocusList();

		if (getFlag(CHILD_FOCUS_REQUIRED)) {
			int newFocus = validateFocusItem(INDEX_UNASSIGNED, true);
			if (newFocus != INDEX_NONE) {
				setFocusIndex(newFocus);
			}
		} else {
			clearFocus();
		}

		// clear radio and selections
		selectionList = null;
		radioChildName = null;

		if (synch) {
			UiManager.synch(this, "reset");
		}
	}

	/**
	 * clears focus child and resets the focus index to unassigned
	 */
	public void clearFocus() {
		// set correct items state
		if (focusIndex > INDEX_NONE) {
			Rect oldChild = getFocusChild();
			if (oldChild != null && oldChild.activity == 1) {
				if (stateList == null || !stateList.contains(oldChild)) {
					setItemState(focusIndex, 0);
				}
			}

			focusIndex = INDEX_UNASSIGNED;
			setDirty();

			if (synch) {
				UiManager.synch(this, "clearFocus");
			}
		}
	}

	/**
	 * builds the focuslist, whether it is null or not
	 */
	public void buildFocusList() {

		// check for templates if focus list is null
		if (focusList == null && children != null) getItemTemplate(null);

		if (focusListString == null) {
			focusList = children;
		} else {

			// rebuild from the focus list string
			setLayoutFlag(8, false);

			if (focusList != null) {
				focusList.removeAllElements();
			} else {
				focusList = new Vector();
			}

			String[] names = Utils.tokenize(focusListString, ';');
			for (int i = 0; i < names.length; i++) {
				// A "null" token drops every item listed before it and rewrites focusListString to
				// the remaining names. For example, "a;b;null;c;d" yields the focus list [c, d]
				// and the string "c;d", so the next rebuild does not drop anything again.
				if (names[i].equals("null")) {
					// "null" in a focus list makes ONLY the items after it managed (e.g. dynamic)
					focusList.removeAllElements();
					focusListString = "";
					focusIndex = INDEX_UNASSIGNED;
					for (int j = i + 1; j < names.length; j++) {
						focusListString += names[j];
						if (j < names.length - 1) {
							focusListString += ";";
						}
					}
				} else {
					Node node = UiManager.find(names[i], this);
					if (node != null) {
						focusList.addElement(node);
					} else {
						Logger.error("Couldn't find focus child: " + names[i]);
					}
				}
			}
		}

		if (getFlag(AUTO_NUMBER_ITEMS)) {
			// check for auto-numbering
			autoNumberItems();
		}

		if (focusList != null) {
			// got a focus list, let's check visuals
			if (validateFocusItem(focusIndex, false) == INDEX_NONE) {
				// bad, take away the visuals
				focusIndex = INDEX_NONE;
				if (scrollbar != null) {
					scrollbar.setScroll(0, 0, this);
				}
			}
		}

		if (synch) {
			UiManager.synch(this, "buildFocusList");
		}

	}

	public void clearFocusList() {
		clearFocusList(true, false);
	}

	public void clearTemplatedChildren() {
		clearFocusList(false, true);
	}

	public void clearFocusableChildren() {
		clearFocusList(false, false);
	}

	public void clearFocusList(boolean clearNonfocusableItems) {
		clearFocusList(clearNonfocusableItems, false);
	}

	/**
	 * clear menu focus list
	 * @param clearNonfocusableItems if true, clears all items. 
	 * 		else just try to clear focusable items
	 * @param clearTemplateCopies if true, only removes template copies
	 */
	public void clearFocusList(boolean clearNonfocusableItems, boolean clearTemplateCopies) {

		// check for templates 
		if (focusList == null && children != null) getItemTemplate(null);

		// When there is no focus list string, focusList is the children Vector itself, so removing
		// from children also removes from the focus list.
		boolean focusIsChildren = focusList != null && focusList == children;

		// everything goes: release all children at once
		if (clearNonfocusableItems && focusIsChildren) {
			if (children != null) {
				// clear children
				for (int i = 0; i < children.size(); i++) {
					Rect child = (Rect)children.elementAt(i);
					child.deinitialize();
					child.releaseResources();
					child.releaseRenderCache();
					UiFactory.releaseRect(child);
				}
				children = null;
			}
		} else {
			if (focusList != null) {

				// The index only advances when nothing was removed from the list being walked; a
				// removal shifts the next item into slot i.
				for (int i = 0; i < focusList.size();) {
					Rect child = (Rect)focusList.elementAt(i);

					// reset the hilited focus item
					if (child != null && child.isFocusable()
							&& child.activity == 1 && child.state == 1) {
						setItemState(focusIndex, 0);
					}

					boolean clearItem = clearNonfocusableItems;
					if (clearTemplateCopies) {
						if (child.getFlag(18)) {
							clearItem = true;
						}
					} else {
						if (child.isFocusable()) {
							clearItem = true;
						}
					}

					if (clearItem) {
						child.deinitialize();
						child.releaseResources();
						child.releaseRenderCache();
						UiFactory.releaseRect(child);

						// remove references
						children.removeElement(child);
						// With a separate focus list the removed child stays in focusList, so the
						// loop must step past it to avoid reprocessing it.
						if (!focusIsChildren) {
							// if focus list not children, then nothing
							// was removed from it, so inc
							i++;
						}
					} else {
						// keep going
						i++;
					}
				}
			}
		}

		focusList = null;
		selectionList = null;
		childrenChanged(null);

		if (synch) {
			UiManager.synch(this, "clearFocusList", "" + clearNonfocusableItems, "" + clearTemplateCopies, null, true, false);
		}
	}

	/**
	 * get next item in the list 
	 * @return if valid curr index (can be 0), -1 if no "firstable" children at all
	 */
	protected int validateFocusItem(int itemIndex, boolean skipIfNoKeyInput) {
		return validateFocusItem(itemIndex, skipIfNoKeyInput, false);
	}

	protected int validateFocusItem(int itemIndex, boolean skipIfNoKeyInput, boolean forceValidate) {

		boolean childFocusRequired = getFlag(CHILD_FOCUS_REQUIRED);
		boolean noForceFocusFlag = getFlag(NO_FORCE_FOCUS_FLAG);
		int newFocus;
		// Focus is left alone when it is unassigned or none and focus is not required. A forced
		// validation overrides this only when NO_FORCE_FOCUS_FLAG is clear.
		if ((noForceFocusFlag && forceValidate && !childFocusRequired && (focusIndex == INDEX_UNASSIGNED || focusIndex == INDEX_NONE)) 
			|| (!forceValidate && !childFocusRequired && (focusIndex == INDEX_UNASSIGNED || focusIndex == INDEX_NONE))) {
			
			// this menu's focus is disabled, don't override
			newFocus = focusIndex;
		} else {
			int startFocus = itemIndex;
			if (startFocus == INDEX_UNASSIGNED) {
				startFocus = 0;
			}

			if (focusList == null) buildFocusList();

			newFocus = startFocus;

			// does initial item qualify?
			Rect selChild = getFocusChild(startFocus);
			if (selChild == null || selChild.activity != 1
					|| (skipIfNoKeyInput && !selChild.getInputFlag(14))
					|| !selChild.isFocusable()) {
				if (!childFocusRequired && !forceValidate) {
					newFocus = INDEX_NONE;
				} else {
					// look down, then up
					boolean wrapFocus = getFlag(7);
					// Searches down first. It searches up when the down search came back to the
					// start index, or found nothing and wrapping is off.
					newFocus = UiUtil.findNeighbor(focusList, startFocus, UiFactory.DOWN, wrapFocus, skipIfNoKeyInput, false);
					if (newFocus == itemIndex || (newFocus == INDEX_NONE && !wrapFocus)) {
						newFocus = UiUtil.findNeighbor(focusList, startFocus, UiFactory.UP, wrapFocus, skipIfNoKeyInput, false);
					}
				}
			}

			// check for new focus  
			if (newFocus >= 0) {
				// A usable index is applied here, so callers get focus changes as a side effect
				// and not just a result.
				setFocusIndex(newFocus);
			} else {
				newFocus = INDEX_NONE;
			}
		}

		return newFocus;
	}

	public Rect setRadioChild(String name) {
		if (menuType == MENU_TYPE_RADIO) {
			Rect focusChild = setFocusChild(name);
			if (focusChild != null) {
				if (synch) {
					UiManager.synch(this, "set", "radiochild", name);
				}
				return setRadioChild(focusChild);
			} else {
				// A name that matches no focus item yet is kept and applied in layoutSelf.
				radioChildName = name;
			}
		}
		return null;
	}

	public Rect setRadioChild(Rect focusChild) {
		if (menuType == MENU_TYPE_RADIO && focusChild != null) {
			radioChildName = null;
			if (selectionList == null) {
				selectionList = new Vector();
			}
			for (int i = 0; i < selectionList.size(); i++) {
				Rect old = (Rect)selectionList.elementAt(i);
				if (old != null) {
					if (old == focusChild) {
						// Choosing the already selected child fires no events and returns null.
						return null;
					}

					if (!old.handleEvent(UiFactory.ON_RADIO_OFF, old)) {
						if (events != null) {
							handleEvent(UiFactory.ON_RADIO_CHILD_OFF, this, old);
						}
					}
				}
			}
			selectionList.removeAllElements();

			if (!focusChild.handleEvent(UiFactory.ON_RADIO_ON, focusChild)) {
				if (events != null) {
					handleEvent(UiFactory.ON_RADIO_CHILD_ON, this, focusChild);
				}
			}

			selectionList.addElement(focusChild);
			// radioIndex is -1 when the child is not in the focus list.
			radioIndex = focusList.indexOf(focusChild);

			return focusChild;
		}
		return null;
	}

	public Rect setRadioIndex(int index) {
		if (menuType == MENU_TYPE_RADIO) {
			Rect focusChild = setFocusIndex(index);
			if (focusChild != null) {
				if (synch) {
					UiManager.synch(this, "set", "radioindex", "" + index);
				}
				return setRadioChild(focusChild);
			}
		}
		return null;
	}

	public Rect setFocusChild(String name) {

		if (focusList == null) {
			buildFocusList();
		}

		if (focusList == null || focusList.size() == 0 || name == null || name.length() == 0) return null;

		int size = focusList.size();
		for (int i = 0; i < size; i++) {
			Rect child = getFocusChild(i);
			if (name.equals(child.name)) {
				return setFocusIndex(i);
			}
		}
		return null;
	}

	public Rect setFocusIndex(int newFocus) {
		return setFocusIndex(newFocus, false);
	}

	public Rect setFocusIndex(int newFocus, boolean animate) {
		return setFocusIndex(newFocus, animate, 0);
	}

	 /**
     * sets the focus. Given an index
     * @param newFocus the index to focus on
     * @param animate whether scrolling the new focus into view should be animated
     * @param nearestFocusDirection direction used to pick the nearest item in a child menu (0 for none)
     * @return the child that now has the focus
     */
    public Rect setFocusIndex(int newFocus, boolean animate, int nearestFocusDirection) 
   {
		if (getFlag(11)) {
		    int a = 1;
		    a++;
		}

		if (focusList == null && !isLoading) {
			focusList = null;
			buildFocusList();
		}

		// While loading, or with no list, only the index is stored. It is not range checked and no
		// item state changes.
		if (focusList == null || isLoading) {
			// no usable focus list, just set index and give back null
		    focusIndex = newFocus;
		    return null;
		}

		// Accepts -2 to size-1. Negative values clear the item highlight without focusing
		// anything.
		if (newFocus >= focusList.size() || newFocus < INDEX_UNASSIGNED) {
		    return null;
		}

		if (getFlag(11)) {
		    int a = 1;
		    a++;
		}

		Rect oldChild = getFocusChild();
		// Re-focusing the current item only brings its state in line with this menu's state.
		if (newFocus == focusIndex && oldChild != null) {
		    if (oldChild.state != state) {
		        oldChild.setState(state);
		    }
		    return oldChild;
		}

		Rect newChild = getFocusChild(newFocus);

		// An inactive or state-list child is refused only when focus is required. Otherwise focus
		// still moves onto it.
		if (!(newChild != null && newChild.activity == 1
		                && (stateList == null || !stateList.contains(newChild)))) {
		    if (getFlag(CHILD_FOCUS_REQUIRED)) {
		        return null;
		    }
		}

		if ((newFocus != focusIndex) && (oldChild != null) && (oldChild.activity == 1)) {
		    if ((stateList == null) || !(stateList.contains(oldChild))) {
		        setItemState(focusIndex, 0);
		    }
		}

		if (newFocus >= 0) {
		    // When entering a child menu from a direction, focus inside it is first moved to the
		    // item nearest the old leaf, so the leaf computed below is the new one.
		    if (nearestFocusDirection != 0 && newChild instanceof Menu) {
		        Rect oldFocusLeaf = getFocusLeaf(true);
		        Menu childMenu = (Menu)newChild;
		        childMenu.setFocusToNearest(oldFocusLeaf, nearestFocusDirection);
		    }

		    setItemState(newFocus, state);
		}

		focusIndex = newFocus;

		if (newChild != null) {
		    // Scrolls to the deepest focused item, not just this menu's direct child, so nested
		    // items come into view.
		    Rect leaf = getFocusLeaf(true);
		    if (leaf == null) {
		        leaf = newChild;
		    }
		    scrollToChild(leaf, animate);
		}

		if (synch) {
		    // Synch sends the name when one exists, so the receiving side resolves the child by
		    // name rather than by position.
		    if (newChild != null && newChild.name != null) {
		        UiManager.synch(this, "set", "focuschild", newChild.name);
		    } else {
		        UiManager.synch(this, "set", "focusindex", "" + newFocus);
		    }
		}
		return newChild;
    }

	/**
     * sets the focus to the nearest neighbor:
     * it finds the nearest neighbor of the given rect using
     * UiUtil.findNearestNeighbor and sets the focusIndex directly.
     * 
     * the function will propagate recursively through all the focusable child menus.
     * 
     * it is used to make sure focus coming into a submenu points to the nearest neighbor
     * of the previously focused item.
     * 
     * @param fromRect the current focus leaf to start from
     * @param direction which direction is traversed, in order to know what the nearest neighbor is
     */
	protected void setFocusToNearest(Rect fromRect, int direction) {
	    if (focusList == null)  {
	        buildFocusList();
	    }
	        
	    if (focusList != null) {
	        Rect newFocus = UiUtil.findNearestNeighbor(focusList, fromRect, direction, false, true);
            if (newFocus != null) {
                // Sets the index directly, with no item state change, scrolling or synch.
                // setFocusIndex applies those afterwards.
                focusIndex = focusList.indexOf(newFocus);
                if (newFocus instanceof Menu) {
                    Menu asMenu = (Menu)newFocus;
                    asMenu.setFocusToNearest(fromRect, direction);
                }
            }
        }
	}
	
	public void scrollToChild(Rect child, boolean animate) {
		scrollToChild(child, animate, false, false);
	}

	public void scrollToChild(Rect child, boolean animate, boolean centerX, boolean centerY) {

		if (rect == null || child == null || child.rect == null || child.rect.w <= 0 || child.rect.h <= 0) {
			return;
		}

		// get normal parent size
		int width = rect != null ? rect.w : 0;
		int height = rect != null ? rect.h : 0;

		// Nothing scrolls unless the desired size exceeds the view on at least one axis.
		if (width <= 0 || height <= 0 || (desiredW <= width && desiredH <= height)) {
			// won't scroll
			return;
		}

		int myAbsX = getLastAbsX();
		int myAbsY = getLastAbsY();

		int newOX = offsetX;
		int newOY = offsetY;

		// Layout style 1 scrolls only vertically and style 2 only horizontally. Other styles
		// scroll both axes.
		if (layoutStyle != 1) {
			// horizontal scrolling children
			int itemW = child.rect.w;
			int itemX = child.getLastAbsX() - myAbsX;

			int widthWithoutPadding = width - paddingL - paddingR;

			if (centerX) {
				// center horiz
				newOX = offsetX + (itemX - (widthWithoutPadding - itemW) / 2);

			} else if (itemX + itemW > widthWithoutPadding) {
				// not whole icon to right
				newOX += itemX + itemW - widthWithoutPadding;
				if (itemX + newOX < 0) {
					// but whole icon to left
					newOX = offsetX + (itemX + newOX);
				}
			} else if (itemX < 0) {
				// not whole icon to left
				newOX += itemX;
			}
		}

		if (layoutStyle != 2) {
			// vertical scrolling children
			int itemH = child.rect.h;
			int itemY = child.getLastAbsY() - myAbsY;

			// Example: height 100, top plus bottom padding 10, item at itemY 85 with height 20.
			// Then 105 > 90, so the offset grows by 15.
			if (itemY + itemH > height - (paddingT + paddingB)) {
				// not whole item on bottom
				newOY += itemY + itemH - (height - (paddingT + paddingB));
				if (itemY + newOY < 0) {
					// but whole item at top
					newOY = offsetY + (itemY + newOY);
				}
			} else if (itemY < 0) {
				// not whole item at top
				newOY += itemY;
			}
		}

		if (newOX != offsetX || newOY != offsetY) {

			if (animate) {

				if (scrollbar != null && scrollbar.hide) {
					scrollbar.setVisible(true);
				}

				// An animated scroll moves only one axis, and the vertical axis wins when both
				// differ.
				if (newOY != offsetY) {
					animateProperty("offsety", offsetY, newOY, 0, 7, false);
				} else if (newOX != offsetX) {
					animateProperty("offsetx", offsetX, newOX, 0, 7, false);
				}
			} else {

				if (offsetY != newOY) {
				}

				offsetX = newOX;
				offsetY = newOY;
				setDirty(64);
				updateScrollbar();
			}
		}
	}

	public int getNumFocusChildren() {
		if (focusList == null) buildFocusList();

		return focusList != null ? focusList.size() : 0;
	}

	/**
	 *  get last child that can contain focus (will always get non-Menu item)
	 */
	public Rect getFocusLeaf(boolean forcefocus) {
		Menu menu = this;
		Rect lastValidChild = null;
		// Descends through nested menus and returns the deepest non-null focus item. This may
		// assign focus on the way when forcefocus is set.
		while (menu != null) {
			Rect child = menu.getFocusChild(forcefocus);
			if (child != null) {
				lastValidChild = child;
			}
			if (child != null && child instanceof Menu) {
				menu = (Menu)child;
			} else {
				menu = null;  
			}
		}
		return lastValidChild;
	}

	public Rect getFocusChild() {
		return getFocusChild(focusIndex);
	}

	public Rect getFocusChild(boolean forceFocus) {

		// With no focus, validation starts at 0. It only moves focus when forceFocus is set or
		// focus is required.
		if (focusIndex == INDEX_UNASSIGNED  || focusIndex == INDEX_NONE) {
			boolean focusRequired = forceFocus;
			validateFocusItem(0, false, focusRequired);
		}

		return getFocusChild(focusIndex);
	}

	public Rect getFocusChild(int i) {

		if (focusList == null) {
			buildFocusList();
		}

		Node child = null;
		if (focusList != null && i >= 0 && i < focusList.size()) {
			child = (Node)focusList.elementAt(i);
			if (child instanceof Rect) {
				child = (Rect)child;
			} else {
				child = null;
			}
		}

		return (Rect)child;
	}

	public Rect getRadioChild() {
		if (menuType != MENU_TYPE_RADIO) {
			return null;
		} else if (selectionList == null || selectionList.size() == 0) {
			return null;
		}
		return (Rect)selectionList.elementAt(0);
	}

	public Vector getSelectedChildren() {
		if (menuType != MENU_TYPE_MULTISELECT) {
			return null;
		} else {
			return selectionList;
		}
	}

	/**
	 * handle a swipe to the current child and return if the event was handled.
	 */
	boolean snapToChild(int dragDirection, int dx, int dy) {

		boolean wasHandled = false;

		Rect child = getFocusChild();
		UiFactory f = (UiFactory) UiFactory.getInstance();
		if (child != null && getFlag(20)) {

			// try to keep same button
			int dir;
			// The neighbour looked for is on the side opposite the drag direction.
			if (dragDirection == UiFactory.RIGHT){
				dir = UiFactory.LEFT;
			} else {
				dir = UiFactory.RIGHT;
			}
			if (dir == -999999999) return wasHandled;

			Rect neighbor = UiUtil.findNearestNeighbor(children, child, dir, false, false);
			if (neighbor != null) {
				int avgDx = UiManager.getLastAvgDragX();
				int minDrag = UiManager.getPhysicsAnimMinThreshold();
				// A slow drag, with average speed inside plus or minus the threshold, snaps to
				// whichever of the child and its neighbour is centred closer to the screen centre;
				// a faster drag always goes to the neighbour. With screen width 240 (centre 120),
				// a child centred at 100 and a neighbour centred at 180, the child is kept.
				if (avgDx > -minDrag && avgDx < minDrag) {
					int absScreenCenterX = UiManager.getScreenRect().w / 2;
					int childScreenX = child.getScreenRect().x;
					int childCenterX = childScreenX + child.getScreenRect().w / 2;
					int neighborScreenX = neighbor.getScreenRect().x;
					int neighborCenterX = neighborScreenX + neighbor.getScreenRect().w / 2;

					int absDis1 = absScreenCenterX - childCenterX;
					if (absDis1 < 0) {
						absDis1 *= -1;
					}
					int absDis2 = absScreenCenterX - neighborCenterX;
					if (absDis2 < 0) {
						absDis2 *= -1;
					}

					if (absDis1 <= absDis2) {
						scrollToChild(child, true, true, false);
						wasHandled = true;
					} else {
						scrollToChild(neighbor, true, true, false);
						wasHandled = true;
					}
				} else {
					scrollToChild(neighbor, true, true, false);
					wasHandled = true;
				}
			} else {
				scrollToChild(child, true, true, false);
				wasHandled = true;
			}
		}
		return wasHandled;
	}

	public Vector getFocusList() {
		if (focusList == null) buildFocusList();
		return focusList;
	}

	/**
	 * get text of current focus item
	 * @return text of focus item
	 */
	public String getFocusText() {

		if (focusList == null) buildFocusList();

		String s = null;
		if (focusList != null && focusIndex >= 0 && focusIndex < focusList.size()) {
			Rect item = (Rect)focusList.elementAt(focusIndex);
			if (item == null) return null;

			String itemTextPath = item.get("itemtextpath");
			if (itemTextPath == null) itemTextPath = item.get("itp");
			if (itemTextPath != null) {
				item = (Rect)UiManager.find(itemTextPath, item);
			}

			if (item != null && (item instanceof Text)) {
				s = ((Text)item).getDisplayText();
			}
		}
		return s;
	}

	/**
	 * @return the current focus index
	 */
	public int getFocusIndex() {
		return focusIndex;
	}

	public int getFocusableIndex()
	{
	    return getFocusableIndex(getFocusIndex());
	}
	
	/**
	 * get the index of the specified item among the focusable items
	 * @return the focusable index
	 */
	public int getFocusableIndex(int i) {
		// Counts focusable items before i. With focusable flags [T, F, T, T], i=3 gives 2 and i=1
		// gives -1. This does not build the focus list, so a null list gives -1.
		int focusIndex = -1;

		// make sure we have an index
		if(focusList != null && i >= 0 && i < focusList.size()) {
			focusIndex = 0;
			for(int y=0, focusSize=focusList.size(); y<focusSize; y++) {
				Node child = (Node)focusList.elementAt(y);
				if(child != null && child instanceof Rect) {
					if(((Rect)child).isFocusable()) {
						if(y == i) {
							return focusIndex;
						}
						else {
							focusIndex++;
						}
					}
				}
			}
			// the item isn't focusable
			focusIndex = -1;
		}

		return focusIndex;
	}

	public Vector getInputChildren(int inputType) {
		return focusList;
	}

	/**
	 * route pointer event to children, if none selected here
	 * by default
	 */
	public Rect handlePointerEvent(int type, int px, int py, int dx,
			int dy, Rect handled, Rect child, int targetState,
			boolean wasDrag) {

		if (activity != 1) return null;

		switch (type) {
		case 0:
			break;
		case 1: {
			Rect selfHandled = super.handlePointerEvent(type, px, py, dx, dy, handled, child, targetState, wasDrag);
			return handled != null ? handled : selfHandled;
		}
		case 3: {

			boolean wasHandled = false;
			if (getFlag(20) || getFlag(21)) {
				if (iWasDragging) {
					wasHandled = snapToChild(lastDragHorizDirection, dx, dy);
				}
			}

			if (!wasHandled && wasDrag && iWasDragging) {
				// need to pass release message to child
				if (child != null && child != this 
						&& child.pointerEvent(type, px, py, dx, dy, targetState, wasDrag) == null 
						&& targetState != -1) {
					if (child.isFocusable()) {
						setState(0, true);
					} else {
						child.setState(0, true);
					}
				}
				return super.handlePointerEvent(type, px, py, dx, dy, handled, child, targetState, wasDrag);
			}

			if (handled == null) {
				if(!getInputFlag(15)) {
	                return null;
	            }

				boolean childFocusReq = getFlag(CHILD_FOCUS_REQUIRED);
				if (!childFocusReq) {
					clearFocus();
				}
				if (scrollbar != null && scrollbar.hide) {
					scrollbar.setVisible(false);
				}
				return this;
			}
			break;
		}
		case 2:
			// take no childs action
			super.hold();
			return this;
		default:
			return handled != null ? handled : this;
		}

		if (handled == null) {

			boolean childFocusReq = getFlag(CHILD_FOCUS_REQUIRED);
			if (!childFocusReq) {
				clearFocus();
			}

			// last option is other nodes -- offer to overlays
			return super.handlePointerEvent(type, px, py, dx, dy, handled, child, targetState, wasDrag);
		}

		// pointer is not inside the child
		if (targetState == -1) return handled;

		boolean childFocusable = child.isFocusable();

		// A pressed or focused child takes menu focus only when focus is shown. Children outside
		// the focus list are ignored.
		if (childFocusable && targetState >= 1 && UiManager.showsFocus()) {
			// keep menu cursor up to date
			int i = focusList.indexOf(child);
			if (i == -1) {
				// not in the focus list -- not our deal
			} else {
				setFocusIndex(i);
			}
		}

		// Read before the child acts: the child's select may switch screens and reset this menu's state.
		boolean pressed = state == 2;
		// set the state & allow this menu to display when it is pressed, etc 
		if (child != this) {
			child.pointerEvent(type, px, py, dx, dy, targetState, wasDrag);
		}

		boolean fireOnPressed = getInputFlag(22);
		boolean fireOnFocus = getInputFlag(21);
		switch (type) {
		case 0:
			if (uiAnim != null) {
				Animator.getInstance().removeAnim(uiAnim);
				uiAnim = null;
			}
			// select right away if configured to fire on press or focus
			if ((fireOnPressed && targetState == 2) 
					|| (fireOnFocus && targetState >= 1)) {

				if (childFocusable) {
					doSelectAction(child);
				}
				super.select();
			}
			break;
		case 3:
			// do selectfire 
			if (!wasDrag) {

				if (!fireOnPressed && !fireOnFocus) {

					// On a tap release, selection fires only when this menu is pressed (state 2)
					// and the child is leaving state 2.
					if (pressed && targetState != 2) {
						if (childFocusable) {
							doSelectAction(child);
						}
						super.select();
					}
				}

				if (scrollbar != null && scrollbar.hide) {
					scrollbar.setVisible(false);
				}

			}
			// A non-focusable child is reset on release because the menu state does not track it.
			if (!childFocusable) {
				child.setState(0, true);
			}
			break;
		}

		// The menu's own state follows only focusable children.
		if (childFocusable) {
			setState(targetState, true);    		
		}

		return handled;
	}

	/**
	 * if keys aren't receivable, then return false by default
	 * else either keep handle if this item has a state or 
	 * try to send it to the child state.
	 */
	public boolean keyPressed(int action, int key) {

		// if key input not available, return
		if (activity != 1) return false;

		boolean hasChildren = focusList != null && focusList.size() > 0;
		
		boolean handled = false;

		if (action == UiFactory.ACTION_FIRE) {

			// select
			setState(2, true);
			// Select runs on press or on release, per UiManager. The release path uses the inverse
			// test so it runs exactly once.
			if (UiManager.isSelectOnKeyDown()) {
				select();
			}
			handled = true;
		} else {
			if (hasChildren && focusIndex >= 0 && focusIndex < focusList.size()) {
				Rect child = (Rect)focusList.elementAt(focusIndex);
				if (child != null) {
					//	try child actions
					handled = child.keyPressed(action, key);
				}
				if (handled) return handled;
			}

			if (!handled) {

				// child didn't take action, check for numbers
				if (getFlag(NUMBER_KEYS_SELECT) && key >= UiFactory.KEY_NUM0 && key <= UiFactory.KEY_NUM9) {

					// Keys 1 to 9 map to indexes 0 to 8 and key 0 maps to 9. This relies on
					// KEY_NUM0 to KEY_NUM9 being consecutive codes, which the range check above
					// also assumes.
					int indx = key - UiFactory.KEY_NUM0 - 1;
					if (indx < 0) {
						indx = 9;  // 0
					}

					indx = getFocusableIndex(indx);
					Rect item = getFocusChild(indx);
					if (item != null && item.activity == 1 && item.getInputFlag(14)) {
						setFocusIndex(indx, true);
						setState(2, true);
						setState(1, true);
						select();

						return true;
					}
				}

				if (!handled && hasChildren && (key < UiFactory.KEY_NUM0 || key > UiFactory.KEY_NUM9)) {

					// see if focus changes
					boolean lr = (focusDir & FOCUS_LEFT_RIGHT) > 0;
					boolean ud = (focusDir & FOCUS_UP_DOWN) > 0;
					int dir = 0;
					if (action == UiFactory.ACTION_LEFT && lr) {
						dir = UiFactory.LEFT;
					} else if (action == UiFactory.ACTION_RIGHT && lr) {
						dir = UiFactory.RIGHT;
					} else if (action == UiFactory.ACTION_UP && ud) {
						dir = UiFactory.UP;
					} else if (action == UiFactory.ACTION_DOWN && ud) {
						dir = UiFactory.DOWN;
					}
					if (!UiManager.getDeviceHasClearKey()) {
						// Without a clear key, LEFT on the first item is turned into a CLEAR key
						// event, which this menu handles instead of moving focus.
						if (dir == UiFactory.LEFT && focusIndex == 0){
							// no clear key on the device: left on the first item acts as clear
							Event keyEvent = UiFactory.createKeyEvent(0, UiFactory.CLEAR, this, true);
							return handleEvent(keyEvent, this);
						}
					}

					// try a navigation event
					if (dir != 0){
						boolean wrapFocus = getFlag(7);
						int newFocus;

						// With no focus assigned yet, the first navigation key only forces a focus
						// assignment and is consumed.
						if (focusIndex == -2){
							getFocusLeaf(true);
							return true;
						}

						if (focusIndex == -1){
							// no focus selected, but we do have focusable items
							// so use that layout for direction
						}

						Rect focusLeaf = getFocusLeaf(true);

						Rect newFocusRect = UiUtil.findNearestNeighbor(focusList, focusLeaf, dir, false, true);
						if (newFocusRect == null) {
							newFocus = INDEX_NONE;
						} else {
							newFocus = focusList.indexOf(newFocusRect);
						}
						if (newFocus <= INDEX_NONE) {

							// Navigation first tries without wrapping. If nothing is found and the
							// content overflows along the key's axis, the menu scrolls instead.
							if (this.rect != null && this.rect.isValid()) {
								if ((desiredW > this.rect.w 
										&& (dir == UiFactory.LEFT || dir == UiFactory.RIGHT))
										|| (desiredH > this.rect.h 
												&& (dir == UiFactory.UP || dir == UiFactory.DOWN)))
								{

									// can scroll some more, do it
									if (scrollSelf(dir, false)) {
										return true;
									}
								}
							}

							// Wrapping is tried only after scrolling could not move, so focus
							// wraps only once the end of the content is in view.
							newFocusRect = UiUtil.findNearestNeighbor(focusList, focusLeaf, dir, wrapFocus, true);
							if (newFocusRect == null) {
								newFocus = INDEX_NONE;
							} else {
								newFocus = focusList.indexOf(newFocusRect);
							}
						}
						if (newFocus >= 0) {

							// after we found something, select it, if applicable
							Rect child = getFocusChild(newFocus);
							// A child with input flag 21 is selected as soon as focus lands on it,
							// before the focus index moves.
							if(child.getInputFlag(21)) {

								// focus selects
								child.select();
							}
							setFocusIndex(newFocus, true, dir);
							handled = true;
						}
					}
				}
			}

			// evaluate super
			if (!handled) {
				handled = super.keyPressed(action, key);
			} else if (events != null) {
				Event keyEvent = UiFactory.createKeyEvent(
						action, key, this, true);
				handleEvent(keyEvent, this);    			
			}
		}

		return handled;
	}

	/**
	 * do hold action
	 * @return
	 */
	public boolean keyHeld(int action, int key) {

		if (activity != 1) return false;

		boolean hasChildren = focusList != null && focusList.size() > 0;
		boolean handled = false;
		if (action == UiFactory.ACTION_FIRE) {
			handled = hold();
		} else {

			// pass to any child
			if (hasChildren && focusIndex >= 0 && focusIndex < focusList.size()) {
				Rect sel = (Rect)focusList.elementAt(focusIndex);
				if (sel != null) {
					handled = sel.keyHeld(action, key);
				}
			}
		}

		if (events != null) {
			Event keyEvent = UiFactory.createKeyEvent(
					action, key, this, false);
			handled |= handleEvent(keyEvent, this);    			
		}
		return handled;
	}

	/**
	 * do release action
	 * @return
	 */
	public boolean keyReleased(int action, int key) {

		if (activity != 1) return false;

		boolean hasChildren = focusList != null && focusList.size() > 0;
		boolean handled = false;

		if (action == UiFactory.ACTION_FIRE) {
			// Release returns the state to 1 after the press set it to 2.
			if (!UiManager.isSelectOnKeyDown()) {
				select();
			}
			setState(1, true);
			handled = true;
		} else {

			// pass to any child
			if (hasChildren && focusIndex >= 0 && focusIndex < focusList.size()) {
				Rect sel = (Rect)focusList.elementAt(focusIndex);
				if (sel != null) {
					handled = sel.keyReleased(action, key);
				}
			}
		}

		if (events != null) {
			Event keyEvent = UiFactory.createKeyEvent(
					action, key, this, false);
			handled |= handleEvent(keyEvent, this);    			
		}
		return handled;
	}

	/**
	 * set own state and pass it on to the focus item
	 */
	public boolean setState(int newState, boolean synchState) {

		// No change means no propagation to the focus item.
		if (state == newState) return false;

		super.setState(newState, synchState);

		if (newState == 1) {
			// Entering state 1 ensures a valid focus item; key input is required only when nothing
			// is focused.
			validateFocusItem(focusIndex, focusIndex < 0);
		}
		setItemState(focusIndex, newState);

		return true;
	}

	/**
	 * ok, check to see which dirs can cause focus
	 */
	public void setLayoutStyle(int style) {
		if (style != layoutStyle) { 
			super.setLayoutStyle(style);

			// Focus directions follow the scroll axes used in scrollToChild.
			switch (style) {
			case 2:
				focusDir = FOCUS_LEFT_RIGHT;
				break;
			case 1:
				focusDir = FOCUS_UP_DOWN;
				break;
			case 0:
			case 3:
			case 4:
				focusDir = FOCUS_LEFT_RIGHT | FOCUS_UP_DOWN;
				break;
			default:
				break;
			}
		}
	}

	protected void sendSelectEvent() {
		// Fires only when an item is focused. The item is attached only when the index is within
		// the list.
		if (focusIndex >= 0) {
			Event evt = UiFactory.createEvent(UiFactory.MENU_SELECT_EVENT.getType());
			evt.addData("path", NodeUtil.getFullPath(this));
			evt.addData("index", new Integer(focusIndex));

			if (focusList != null && focusList.size() > focusIndex) {
				evt.addData("item", focusList.elementAt(focusIndex));
			}

			UiManager.sendEvent(evt, this);
		}
	}

	protected void autoNumberItems() {
		if (focusList == null || focusList.size() == 0) return;

		int curNumber = 0;

		for (int i = 0; i < focusList.size(); i++) {
			Rect item = (Rect)focusList.elementAt(i);

			String itemTextPath = item.get("itemtextpath");
			if (itemTextPath == null) itemTextPath = item.get("itp");
			if (itemTextPath != null && item != null) {
				item = (Rect)UiManager.find(itemTextPath, item);
			}

			// Inactive (-1) and non-focusable items get no number and do not advance the count.
			if (item == null ||
					item.activity == -1 ||
					!item.isFocusable()) {

				// skips:
				continue;
			}

			// Numbers start at 1 and count only the items that qualify, so gaps in the list do not
			// leave gaps in the numbering.
			curNumber++;
			if (item instanceof Text) {

				String text = ((Text)item).getDisplayText();
				if (text == null) text = "";

				// search for the period
				int periodIndx = text.indexOf('.');
				// A period within the first four characters may end existing numbering, which is
				// replaced rather than doubled.
				if (periodIndx >= 0 && periodIndx <= 3) {
					// a period in the range -- possible for there to be manual numbering
					// in either case, we need to insert the correct numbering
					try {
						// "3. Foo" and ". Foo" both become "N. Foo". "Dr. Who" fails the parse and
						// gets a number prepended.
						String intTxt = text.substring(0, periodIndx).trim();
						if( !intTxt.equals("")) Integer.parseInt(intTxt);
						// if we make it here, the item was numbered already and that number gets replaced

						text = curNumber + ". " + text.substring(periodIndx+1).trim();
						((Text)item).setText(text);
						continue;  // next 
					} catch (NumberFormatException nfe) {
						// text before the period isn't a number
					}
				}

				// no period in the range or numbering invalid: prepend the number
				text = curNumber + ". " + text.trim();
				((Text)item).setText(text);    			
			}
		}
	}

	public Object execute(String method, String arg1, String arg2,
			String async) {
		if (method == null) return null;

		if (method.equals("reset")) {
			reset();
		} else if (method.equals("clearFocus")) {
			clearFocus();
		} else if (method.equals("doSelectAction")) {
			doSelectAction(null);
		} else if (method.equals("buildFocusList")) {
			if (focusList == null) buildFocusList();
		} else if (method.equals("clearFocusList")) {
			boolean clearNonfocusableItems = false;
			if (arg1 != null && arg1.equals("true")) {
				clearNonfocusableItems = true;
			}
			boolean clearTemplateCopies = false;
			if (arg2 != null && arg2.equals("true")) {
				clearTemplateCopies = true;
			}
			clearFocusList(clearNonfocusableItems, clearTemplateCopies);
		} else {
			return super.execute(method, arg1, arg2, async);
		}
		return null;
	}

	public Object execute(String method, Vector args) {
		if (method == null) return null;

		// Argument order matches the Vector built in addTemplatedItem, with the insert index and
		// fromTop passed as strings.
		if (method.equals("addTemplatedItem")) {
			if (args == null || args.size() < 5) {
				return null;
			}
			String templateName = (String)args.elementAt(0);
			String itemName = (String)args.elementAt(1);
			String text = (String)args.elementAt(2);
			Object imgData = args.elementAt(3);
			int insertIndex = Integer.parseInt((String)args.elementAt(4));
			boolean fromTop = ((String)args.elementAt(5)).equals("true");
			addTemplatedItem(templateName, itemName, text, imgData, insertIndex, fromTop);
		} else if (method.equals("getMenuState")) {
			if (args == null || args.size() < 1) {
				return null;
			}
			Hashtable hash = (Hashtable)args.elementAt(0);
			if (hash != null) {
				getMenuState(hash);
			}
		} else if (method.equals("setMenuState")) {
			if (args == null || args.size() < 1) {
				return null;
			}
			Hashtable hash = (Hashtable)args.elementAt(0);
			if (hash != null) {
				setMenuState(hash);
			}
		} else {
			return super.execute(method, args);
		}
		return null;
	}

	public boolean set(String aName, String aValue) {

		if (aName == null || aValue == null) return false;

		// A value starting with '$' is replaced by that property when one exists. Otherwise the
		// literal is kept.
		if (aValue.length() > 0 && aValue.charAt(0) == '$') {
			// get property (if we have one)
			String propVal = UiManager.getProperty(aValue);
			if (propVal != null) {
				aValue = propVal;
			}
		}

		boolean handled = false;
		boolean synchValue = false;
		char firstChar = aName.charAt(0);
		switch (firstChar) {

		case 's':
			if (aName.equals("snapx")) {
				boolean v = aValue.equals("true");
				// snapx and snapy set exclusive flags. A value other than "true" leaves both flags
				// unchanged.
				if (v) {
					setFlag(NO_FORCE_FOCUS_FLAG, false);
					setFlag(20, v);
				}
				handled = true;
			} else if (aName.equals("snapy")) {
				boolean v = aValue.equals("true");
				if (v) {
					setFlag(20, false);
					setFlag(NO_FORCE_FOCUS_FLAG, v);
				}
				handled = true;
			}
			break;
			
		case 'a':
			if (aName.equals("ani") || aName.equals("an") || aName.startsWith("autonum")) {
				setFlag(AUTO_NUMBER_ITEMS, aValue.toLowerCase().equals("true"));
			}
			break;

		case 'c':
			if (aName.equals("cfr") || aName.equals("childfocusrequired")) {
				setFlag(CHILD_FOCUS_REQUIRED, aValue.toLowerCase().equals("true"));
				handled = true;
			} else if (aName.equals("cf") || aName.equals("clearsfocus")) {
				setFlag(CLEARS_FOCUS, aValue.equals("true"));
				handled = true;
			}
			break;

		case 'i':
			if (aName.equals("imgs") || aName.equals("images") || aName.equals("itemimages")) {
				itemImagesString = aValue;
				String[] itemImagesArr = Utils.tokenize(aValue, ';');
				// Only four state images are kept and extra tokens are ignored. A "null" token
				// leaves a gap that getItemImage fills from a lower slot.
				itemImages = new String[4];
				maxItemW = 0;
				maxItemH = 0;
				for (int i = 0; i < itemImagesArr.length && i < itemImages.length; i++) {
					if (itemImagesArr[i].equals("null")) {
						itemImages[i] = null;
					} else {
						itemImages[i] = itemImagesArr[i];
						GImage img = UiFactory.loadImage(itemImagesArr[i]);
						if (img != null) {
							if (img.getWidth() > maxItemW) {
								maxItemW = img.getWidth();
							}
							if (img.getHeight() > maxItemH) {
								maxItemH = img.getHeight();
							}
						}
					}
				}
				handled = true;
			}
			break;
		case 'w':
			if (aName.equals("wrap")) {
				setFlag(7, aValue.toLowerCase().equals("true"));
				handled = true;
			}
			break;
		case 'n':
			if (aName.equals("nks") || aName.equals("numkeysel") 
					|| aName.equals("numberkeyselect")) {
				setFlag(NUMBER_KEYS_SELECT, aValue.toLowerCase().equals("true"));
			} else if (aName.equalsIgnoreCase("noForceFocusFlag")) {
				setFlag(NO_FORCE_FOCUS_FLAG, aValue.toLowerCase().equals("true"));
			}
			break;
		case 'm':
			if (aName.equals("mt") || aName.equals("menutype")) {
				// An unknown menu type value leaves the current type unchanged.
				if (aValue.equals("normal")) {
					menuType = MENU_TYPE_NORMAL;
				} else if (aValue.equals("radio")) {
					menuType = MENU_TYPE_RADIO;
				} else if (aValue.startsWith("multi")) {
					menuType = MENU_TYPE_MULTISELECT;
				}
				handled = true;
			}
			break;
		case 'f':
			// "none" resets to unassigned. Unparsable numbers are ignored but the value is still
			// replicated.
			if (aName.equals("fi") || aName.equals("focusindex")) {
				if (aValue.equals("none")) {
					setFocusIndex(INDEX_UNASSIGNED);
				} else {
					try {
						setFocusIndex(Integer.parseInt(aValue));
					} catch (Exception ex) {
					}
				}
				synchValue = true;
				handled = true;
			} else if (aName.equals("fc") || aName.equals("focuschild")) {
				if (aValue.equals("none")) {
					setFocusIndex(INDEX_UNASSIGNED);
				} else {
					setFocusChild(aValue);
				}
				synchValue = true;
				handled = true;
			} else if (aName.equals("fm") || aName.equals("focusmode") || aName.equals("fd") || aName.startsWith("focusdir")) {
				focusDir = 0;
				// Directions are found by substring, so "left,right,up,down" enables both. An
				// unmatched value disables all focus movement.
				if (aValue.indexOf("left,right") > -1) {
					focusDir |= FOCUS_LEFT_RIGHT;
				}
				if (aValue.indexOf("up,down") > -1) {
					focusDir |= FOCUS_UP_DOWN;
				}
				handled = true;
			} else if (aName.equals("fl") || aName.equals("focuslist")) {
				// The list is rebuilt lazily from the new string on next use.
				focusListString = aValue;
				focusList = null;
				handled = true;
			}
			break;
		case 'r': 
			if (aName.equals("ri") || aName.equals("radioindex")) {
				try {
					if (setRadioIndex(Integer.parseInt(aValue)) != null) {
						handled = true;
					}
				} catch (Exception ex) {
				}
			} else if (aName.equals("rc") || aName.equals("radiochild")) {
				if (setRadioChild(aValue) != null) {
					handled = true;
				}
			} else if (aName.equals("rcon") || aName.equals("rcoff") 
					|| aName.equals("radiochildonevent") || aName.equals("radiochildoffevent")) {
				if (aName.indexOf("friendName") != -1) {
				}
				String[] lEvents = Utils.tokenize(aValue, ';');
				Event evt;
				// "rcon" and "radiochildonevent" contain "on"; the two off names do not.
				if (aName.indexOf("on") > -1) {
					evt = UiFactory.ON_RADIO_CHILD_ON;
				} else {
					evt = UiFactory.ON_RADIO_CHILD_OFF;
				}
				if (lEvents != null) {
					addEvent(UiFactory.NULL_EVENT, evt.getType());
					for (int i = 0; i < lEvents.length; i++) {
						addEvent(UiFactory.createEvent(lEvents[i].trim(), this), evt.getType());
					}
				}
				handled = true;
			}
			break;
		}

		if (handled) {
			// Only focus index and focus child values are replicated through set. Other handled
			// properties stay local.
			if (synch && synchValue) {
				UiManager.synch(this, "set", aName, aValue);
			}
			return true;
		} else {
			return super.set(aName, aValue);
		}
	}

	public String get(String a) {

		if (a == null) return null;

		char c = a.charAt(0);
		switch (c) {
		case 'a':
			if (a.equals("ani") || a.startsWith("autonum")) {
				return getFlag(AUTO_NUMBER_ITEMS) ? "true" : "false";
			}
			break;
		case 'w':
			if (a.equals("wrap")) {
				return getFlag(7) ? "true" : "false";
			}
			break;
		case 'n':
			if (a.equals("nks") || a.equals("numkeysel") 
					|| a.equals("numberkeyselect")) {
				return getFlag(NUMBER_KEYS_SELECT) ? "true" : "false";
			} else if (a.equalsIgnoreCase("noForceFocusFlag")) {
				return getFlag(NO_FORCE_FOCUS_FLAG) ? "true" : "false";
			}
			break;			
		case 'c':
			if (a.equals("cf") || a.equals("clearsfocus")) {
				return getFlag(CLEARS_FOCUS) ? "true" : "false";
			}
			break;			
		case 'm':
			if (a.equals("mt") || a.startsWith("menutype")) {
				switch (menuType) {
				case MENU_TYPE_NORMAL:
					return "normal";
				case MENU_TYPE_RADIO:
					return "radio";
				case MENU_TYPE_MULTISELECT:
					return "multiselect";
				}
			}
			break;
		case 'f':
			if (a.equals("fi") || a.equals("focusindex")) {
				return "" + focusIndex;
			} else if (a.equals("fm") || a.equals("focusmode") 
					|| a.equals("fd") || a.equals("focusdir")) {
				// A focusDir of 0 matches no case and falls through to the superclass.
				switch (focusDir) {
				case FOCUS_LEFT_RIGHT:
					return "left,right";
				case FOCUS_UP_DOWN:
					return "up,down";
				case FOCUS_LEFT_RIGHT | FOCUS_UP_DOWN:
					return "left,right,up,down";
				}
			} else if (a.equals("fl") || a.equals("focuslist")) {
				return focusListString;
			}
			break;
		case 'i':
			if (a.equals("imgs") || a.equals("images") || a.equals("itemimages")) {
				return itemImagesString;
			}
			break;
		}

		return super.get(a);
	}

	public void initialize(Hashtable args) {
		lastActivateArgs = args;
		super.initialize(args);
	}

	public void deactivate() {
		if (getFlag(CLEARS_FOCUS)) {
			clearFocus();
		} else {
			// slam index back to radio
			if (radioIndex >= 0 && focusIndex >= 0 && focusIndex != radioIndex) {
				// Without CLEARS_FOCUS, a set focus returns to the radio item on deactivation.
				setFocusIndex(radioIndex);
			}
		}
		super.deactivate();  
	}

	/**
	 * apply pending radio child and scroll the focus item into view
	 */
	public void layoutSelf() {
		super.layoutSelf();

		// make sure radio child is laid out correctly here!
		if (radioChildName != null) {
			// Applies a radio name stored before the child existed, after layout has run.
			Rect focus = (Rect)getChild(radioChildName);
			if (focus != null) {
				doSelectAction(focus);
			}
			radioChildName = null;
		}

		if (getFlag(CHILD_FOCUS_REQUIRED)) {
			Rect focusLeaf = getFocusLeaf(true);
			if (focusLeaf != null) {
				scrollToChild(focusLeaf, false);
			}
		}
		if (getFlag(20) && children != null && children.size() > 0) {
			Rect child = (Rect)children.elementAt(0);
			if (child != null) {
				offsetX = (child.getScreenRect().w - UiManager.getScreenRect().w) / 2;
			}
		}
	}

	/**
	 * ignore changes of non-Rect, overlay and scrollbar children
	 */
	public void childrenChanged(Node child) {
		// A null child means the whole list changed and is always passed on.
		if (child != null) {
			if (!(child instanceof Rect)) return;

			Rect rect = (Rect)child;
			if (rect.isOverlay() || rect instanceof Scrollbar) return;
		}
		super.childrenChanged(child);
	}

	/** 
	 * arrange children once, building the focus list first
	 */
	public boolean arrangeChildren(int myW, int myH) { 

		boolean arranged = false;
		if (!getFlag(30)) {            

			if (getFlag(11)) {
				int a = 1;            
				a++;
			}

			if (focusList == null) buildFocusList();

			boolean dirty = (dirtyFlags & 1) > 0;
			// Bit 1 is forced on for the super call and then restored to its earlier value, so
			// arranging does not change whether this menu was dirty.
			dirtyFlags |= 1;
			arranged = super.arrangeChildren(myW, myH);

			if (dirty) {
				dirtyFlags |= 1;
			} else {
				dirtyFlags &= ~1;
			}

			if (scrollbar != null) {
				scrollbar.setDirty(32);
			}
			updateScrollbar();

			// Flag 30 is set only when there are focus items. An empty menu is arranged again on
			// every call, and a non-empty one is skipped until flag 30 is cleared.
			if (focusList != null && focusList.size() != 0) {
				setFlag(30, true);
			}
		} 

		return arranged;
	}

	/**
	 * render image-sized item backgrounds behind items 
	 */
	public void prerenderChildren(int myX, int myY, int myW, int myH, boolean drawAll, Rect.Rct pDirtyRect, GGraphics g) {

		if (itemImages == null) return;

		boolean recycle = false;
		boolean clip = pDirtyRect != null || getFlag(5);

		boolean dirty = drawAll;
		if (dirty && getFlag(5)) {
			pDirtyRect = UiFactory.getRct();
			pDirtyRect.getClip(g);
			recycle = true;
		}

		// First pass fills a box for dirty items whose state image does not load. This runs only
		// with flag 1 set and when not redrawing everything.
		if (getFlag(1) && !dirty) {

			int cx, cy, cw, ch;
			g.setColor(getColor());
			for (int i = 0; i < focusList.size(); i++) {
				Node nodeChild = (Node)focusList.elementAt(i);

				// skip non-Rect entries
				if (nodeChild == null || !(nodeChild instanceof Rect)) continue;

				Rect child = (Rect)nodeChild;

				// only children that need redrawing
				if (child.rect == null || child.activity == -1 || (child.dirtyFlags & 0x100) <= 0) {
					continue;
				}

				cx = myX + child.rect.x;
				cy = myY + child.rect.y;
				cw = child.rect.w;
				ch = child.rect.h;

				if (pDirtyRect != null) {
					if (clip && !pDirtyRect.intersectsTopSides(cx, cy, cw, ch)) {
						// outside the dirty rect, skip it
						continue;
					}

					// In vertical layout items are ordered top to bottom, so the first item below
					// the dirty rect ends the pass.
					if (clip && layoutStyle == 1 
							&& !pDirtyRect.intersectsBottom(cy)) {
						// children are always ordered, the rest is below
						break;
					}
				}

				GImage img = UiFactory.loadImage(getItemImage(child.state));
				if (img == null) {
					g.fillRect(cx + (cw - maxItemW) / 2, cy + (ch - (maxItemH + 1)) / 2, maxItemW, maxItemH);
				}
			}
		}

		if (focusList != null) {
			for (int i = 0; i < focusList.size(); i++) {
				Node nodeChild = (Node)focusList.elementAt(i);

				// skip non-Rect entries
				if (nodeChild == null || !(nodeChild instanceof Rect)) continue;

				Rect child = (Rect)nodeChild;

				// only children that need redrawing
				if (child.rect == null || child.activity == -1 
						|| !(dirty || (child.dirtyFlags & 0x100) > 0 || pDirtyRect != null)) {
					continue;
				}

				int cx = myX + child.rect.x;
				int cy = myY + child.rect.y;
				int cw = child.rect.w;
				int ch = child.rect.h;

				if (pDirtyRect != null) {
					if (clip && !pDirtyRect.intersectsTopSides(cx, cy, cw, ch)) {
						// outside the dirty rect, skip it
						continue;
					}

					if (clip && layoutStyle == 1 
							&& !pDirtyRect.intersectsBottom(cy)) {
						// children are always ordered, the rest is below
						break;
					}
				}

				String itemImg = getItemImage(child.state);
				if (itemImg != null) {
					GImage img = UiFactory.loadImage(itemImg);
					if (img != null) {
						g.drawImage(img, cx + (cw - maxItemW) / 2, cy + (ch - (maxItemH + 1)) / 2);
					}
				}
			}
		}

		if (recycle) {
			UiFactory.releaseRct(pDirtyRect);
		}
	}

	/**
	 * helper class to swap current state
	 */
	public class MenuState {
		/**
		 * Snapshot of layout and focus used by getMenuState and setMenuState. children is the live
		 * Vector, not a copy.
		 */
		public Vector children = null;
		public Rect.Rct rect = null;
		public int focusIndex = INDEX_UNASSIGNED;
		public int desiredW = 0, desiredH = 0;
		public int offsetX = 0;
		public int offsetY = 0;
		public int lastAbsPx = 0;
		public int lastAbsPy = 0;
		public boolean isLaidOut = false;
		
		public Hashtable synchStates = null;
	}
}
