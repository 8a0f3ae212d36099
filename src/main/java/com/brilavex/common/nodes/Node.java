package com.brilavex.common.nodes;

import com.brilavex.common.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Node is an asset that contains properties, attributes and events,
 * which can be used to define content and behavior. A node may hold
 * child nodes, forming a node tree. Node is both an EventHandler and a
 * ManagedAsset.
 */
public class Node implements ManagedAsset, EventHandler {

	public static final int ACTIVITY_REMOVED = -1;
	public static final int ACTIVITY_INACTIVE = 0;
	public static final int ACTIVITY_ACTIVE = 1;
	
	/**
	 * Name is a user friendly name for this object, it is not
	 * used for any type
	 */
	public String name = null;
	public String type = null;
	
	/**
	 * Active is the state of the object, -1 removed, 0 inactive, 1 active
	 */
	public int activity = ACTIVITY_ACTIVE;
	
	public Node parent = null;
	
	/**
	 * children is a vector of Node objects that are children of the current Node
	 */
	public Vector children = null;
	
	/**
	 * properties is a set of key / value pairs, they are used
	 * as attributes or properties of the object
	 */
	public Hashtable properties = null;
	
	/**
	 * Events hashtable maps each trigger name either to a single event
	 * or to a vector of events for multiple events per trigger.
	 */
	public Hashtable events = null;
	
	
	/**
	 * A boolean indicating whether properties may be stored at run time.
	 * By default it is true; set it to false to restrict setting properties.
	 */
	public boolean useProps = true;
	
	public boolean isLoading = false;
	public Node() {
		
	}

	/**
	 * Returns true if currently loading.  Otherwise false.
	 * 
	 * @return
	 */
	public boolean isLoading() {
		return isLoading;
	}
	
	/**
	 * @param isLoading the isLoading to set
	 */
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
	public Node(Node copyFrom) {
		copy(copyFrom);
	}
	
	public void copy(Node copyFrom) {
		// An existing name is kept; the source name is taken only when this one is unset.
		if (name==null) this.name = copyFrom.name;
		this.activity = copyFrom.activity;
		
		if (copyFrom.children!=null) {
			this.children = new Vector();
			for (int i = 0; i < copyFrom.children.size(); i++) {
				Node child = (Node) copyFrom.children.elementAt(i);
				Node par =  child.parent;
				// A child whose parent is some other node is shared by reference. Children owned
				// by copyFrom, or with no parent, are deep-copied with this node as their parent.
				if (par!=null && par != copyFrom) {
					// child belongs to another parent, share it
					children.addElement(child);
				} else {
					Node copy = NodeFactory.copyNewParent(child, this);
					this.children.addElement(copy);
					copy.parent = this;
				}
			}
		}
		if (copyFrom.events!=null) {
			this.events = new Hashtable();
			Enumeration keys = copyFrom.events.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Object value = copyFrom.events.get(key);
				Vector evts = null;
				// Each trigger keeps its shape: a vector becomes a new vector and a single event
				// stays single. Copies take this node as source, and values of any other type are
				// dropped.
				if (value!=null && value instanceof Vector) {
					evts = (Vector) value;
				}
				if (evts!=null) {
					Vector myevts = new Vector();
					for (int i = 0; i < evts.size(); i++) {
						Event evt = (Event) evts.elementAt(i);
						myevts.addElement(NodeFactory.copy(evt, this));
					}
					events.put(key, myevts);
				} else if (value!=null && value instanceof Event) {
					Event evt = (Event) value;
					events.put(key, NodeFactory.copy(evt, this));
				}
			}
		}
		// This must come before the property loop, because set() stores properties only while
		// useProps is true. A source with props off therefore yields no properties. Going through
		// set() also resolves '$' values again and runs execute again for keys starting with exec.
		this.useProps = copyFrom.useProps;
		if (copyFrom.properties!=null) {
			Enumeration e = copyFrom.properties.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				// Property values must be Strings; any other type fails the cast.
				String value = (String) copyFrom.properties.get(key);
				set((String)key,value);
			}
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String anName) {
		name = anName;
	}
	
	/**
	 * Load resources loads any of the resources used by this. This is 
	 * done within the context of the children.
	 */
	public void loadResources() {
		//this will manage its own resources as well as the resources under it which should guarantee they are referenced
		//by the accessible branch of nodes
		if (children==null || children.size()==0) return;
		for (int i = 0; i < children.size(); i++) {
			((Node)children.elementAt(i)).loadResources();			
		}
	}
	
	/**
	 * Release all resources this and its children hold.
	 */
	public void releaseResources() {
		if (children==null || children.size()==0) return;
		for (int i = 0; i < children.size(); i++) {
			((Node)children.elementAt(i)).releaseResources();			
		}
	}
	
	public void addEvent(Event event, String trigger) {
		if (event==null || trigger==null) return;
		if (events==null) events = new Hashtable();
		Object value = events.get(trigger);
		Vector eventList = null;
		if (value!=null) {
			// A second event for a trigger turns the single entry into a vector holding both.
			if (value instanceof Event) {
				eventList = new Vector();
				eventList.addElement(value);
				events.put(trigger, eventList);
			} //no else, will add to vector if exists
			else if (value instanceof Vector) {
				eventList = (Vector) value;
			}
			if (eventList != null) {
				// The null event clears every event for the trigger but leaves the empty vector in
				// place. With no entry yet, it adds nothing.
				if (event==NodeFactory.NULL_EVENT || event.getType().equals("null")) {
					eventList.removeAllElements();
				}
				else eventList.addElement(event);
			}
		}
		else {
			if (event==NodeFactory.NULL_EVENT || event.getType().equals("null")) {
				//do nada
			}
			else events.put(trigger, event);
		}
	}
	
	public boolean handleEvent(Event event, EventHandler sender) {
		return handleEvent(event, sender, this);
	}
	
	public boolean handleEvent(Event event, EventHandler sender, Node resendAs) {
		boolean handled = false;
		// Events are ignored while the node is inactive or removed.
		if (event == null || activity != ACTIVITY_ACTIVE) return handled;
		String eType = event.getType();
		if (eType==null) return handled;
		if (events == null) return handled;
		Object value = events.get(eType);
		if (value==null) return handled;
		Vector eventList = null;
		if (value instanceof Vector) eventList = (Vector) value;
		// For a list, every event is dispatched and the result is true whatever each send returns.
		// A single event reports the send's own result. An empty vector falls to the else branch
		// and gives false.
		if (eventList!=null && eventList.size()>0) {
			handled = true;
			int size = eventList.size();
			for (int i = 0; i < size; i++) {
				Event ev = (Event) eventList.elementAt(i);
				NodeManager.sendEvent(ev, (resendAs!=null)?resendAs:this);
			}
		}
		else {
			if (value instanceof Event) handled = NodeManager.sendEvent((Event)value, (resendAs!=null)?resendAs:this);
			//else it is an empty vector and we cannot handle
		}
		
		return handled;
	}
	
	/**
	 * returns the specific node with this for use as the starting point,
	 * only finds descendants of this not anywhere else in tree,
	 * parent or this will return parent and this
	 * also does not find anything by id only by name
	 * @param aName name of object to find
	 * @return returns found node (first one or this one) null if not found
	 */
	public Node find(String aName) {
		if (aName == null) return null;
		// The node's own name and 'this' win over any descendant; 'parent' goes up one level
		// instead of searching down.
		if (aName.equals(name) || aName.equals("this")) return this;
		if (aName.equals("parent")) return parent;
		//note this results in not returning first on if have disjunction child / grandchild names such as cat.cat
		Node child = getChild(aName);
		if (child!=null) return child;
		return findOnChildren(aName);
	}
	
	/**
	 * Find on children finds name in this node's children
	 * @param aName name is compared to attribute name for children
	 * and if not matching the children are searched for children of this node
	 * for the same name
	 */
	public Node findOnChildren(String aName) {
		if (children==null || children.size()==0) return null;
		for (int i = 0; i < children.size(); i++) {
			Node child = (Node) children.elementAt(i);
			if (child != null) child = child.find(aName);
			if (child != null) return child;
		}
		return null;
	}
	
	/**
	 * findOnChildren finds on children given a path where a double wild may be used
	 * @param path path to use for search
	 * @param curIndex current indx
	 * @param doubleWild iff in double skip initial test mode
	 * @return
	 */
	public Node findOnChildren(String[] path,int curIndex,boolean doubleWild) {
		// Callers must ensure children is non-null; the wildcard branch checks it first. Each
		// child stands as the wildcard match, and the search goes on from the next segment.
		for (int i = 0; i < children.size(); i++) {
			Node child = (Node) children.elementAt(i);
			//if the we are looking at the wild card we just grab it before we do anything else whether double wild or not
			Node found = child.find(path,curIndex+1);
			// Under '**', a child that fails the next segment is searched again with '**' still
			// pending, letting the wildcard span more levels.
			if (doubleWild && (found==null)) found = child.find(path,curIndex);
			if (found!=null) return found;
		}
		return null;
	}

	/**
	 * array path to find node.
	 * @param path
	 * @param curIndex
	 * @return node
	 */
	public Node find(String[] path, int curIndex) {
		// Each segment names a child of the node being searched. 'this' stays put, 'parent' steps
		// up, '*' matches any one child and '**' any depth. Example: path {"a","**","c"} from the
		// root finds c as a child of a or anywhere below it.
		if (path ==null || curIndex <0 || curIndex >= path.length) return null;
		String curName = path[curIndex];
		//checked if we are at the last element which occurs in each conditional if we are, and if so there are two behaviors
		//if we have a wild card or not, if wild then we match any but if named then we match only based on name of that node
		//otherwise if not at last child then go find by traversing
		boolean wildCard = false;
		boolean doubleWild = false;
		if (curName.equals("parent")) {
			return (curIndex==(path.length-1))?(parent):((parent==null)?null:(parent.find(path,curIndex+1)));
		}
		else if (curName.equals("this")) {
			return (curIndex==(path.length-1))?this:this.find(path,curIndex+1);
		}
		else if (curName.equals("*")) {
			//can match any name so matches if last of path otherwise continues to a child.
			wildCard = true;
		}
		else if (curName.equals("**")) {
			//can match any name so matches if last of path otherwise continues to a child.
			wildCard = true;
			doubleWild = true;
		}
		if (wildCard) {
			//matches if last of path, otherwise travels down branch to children
			if (curIndex==path.length-1) return (doubleWild)?this:getChild(0);
			if (children==null) return null; 
			Node found = null;
			// '**' may stand for zero levels, so a direct child named by the next segment is tried
			// first; only then are the children searched.
			if (doubleWild && (curIndex <=path.length-2)) {
				//this means our search term was series in some way like x.**.y where we are at **, if y is 
				//after ** check it directly first
				Node child = this.getChild(path[curIndex+1]);
				if (child!=null) {
					if (curIndex ==path.length-2) return child;
					found = child.find(path,curIndex+2);
					if (found!=null) return found;
				}
			}
			found = findOnChildren(path,curIndex,doubleWild);
			return found;
		}
		Node child = this.getChild(curName);
		if (child!=null) {
			return (curIndex==(path.length-1))?child:child.find(path,curIndex+1);
		}
		return null;
	}	
	
	public Vector getChildren() {
		return children;
	}
	
	public Node getChild(int i) {
		if (children==null || i < 0 || i >= children.size()) return null;
		return (Node) children.elementAt(i);
	}
	
	public Node getChild(String aName) {
		if (aName == null) return null;
		// 'childN' selects by index, so 'child2' is the third child. A non-numeric or out-of-range
		// suffix falls back to a literal name match, so 'child' alone is looked up by name.
		if (aName.startsWith("child")) {
			try {
				int indx = Integer.parseInt(aName.substring(5));
				Node child = getChild(indx);
				if (child != null) return child;
			} catch (Exception ex) {}
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Node child = (Node) children.elementAt(i);
				if (child != null && aName.equals(child.name)) return child;
			}
		}
		return null;
	}
	
	public int getNumChildren() {
		if (children==null) return 0;
		return children.size();
	}
	
	public boolean addChild(Node child) {
		if (child==null) return false;
		if (children==null) children = new Vector();
		children.addElement(child);
		// An existing parent is left untouched, so a node can be listed here while owned
		// elsewhere; copy() then shares it instead of copying it.
		if (child.parent == null) child.parent = this;
		// Change notification is suppressed while loading.
		if (!isLoading) childrenChanged((child));
		return true;
	}
	
	public boolean insertChildAt(Node child, int i) {
		if (child==null) return false;
		if (children==null) children = new Vector();
		if (i < 0 || i > children.size()) return false;
		children.insertElementAt(child,i);
		if (child.parent==null) child.parent = this;
		if (!isLoading) childrenChanged(child);
		return true;
	}
	
	/**
	 * remove a child node
	 */
	public boolean removeChild(Node child) {
		if (child == null || children == null || !children.contains(child)) return false;
		children.removeElement(child);
		// The parent link is cleared only if this node owns the child.
		if (child.parent==this) child.parent = null;
		// Unlike the add methods, removal notifies even while loading.
		childrenChanged(child);
		return true;
	}
	
	/**
	 * remove a child node by index
	 */
	public boolean removeChild(int i) {
		Node child = getChild(i);
		if (child != null) {
			removeChild(child);
			return true;
		}
		return false;
	}
	
	/**
	 * set a child node
	 */
	public boolean setChild(Node child, int i) {
		if (child == null || i < 0) return false;
		if (children == null) children = new Vector();
		if (i > children.size()) return false;
		// An index equal to size appends; larger ones are rejected. A replaced child keeps its
		// parent reference, and only the new child is passed to childrenChanged.
		if (i==children.size()) {
			children.addElement(child);
		}
		else {
			children.setElementAt(child, i);
		}
		if (child.parent == null) child.parent = this;
		if (!isLoading) childrenChanged(child);
		return true;
	}
	
	/**
	 * Hook for subclasses, empty here. It receives the added, set or removed child, or a child
	 * whose removed state changed.
	 */
	public void childrenChanged(Node child) {
		
	}
	
	public boolean setActive(int act) {
		if (act == activity) return false;
		// The parent is told only when crossing the removed boundary (removed to inactive or
		// active, or back), not for active/inactive switches.
		boolean notifyParent = 
			((activity==ACTIVITY_REMOVED && act > ACTIVITY_REMOVED) ||
			(activity>ACTIVITY_REMOVED && (act==ACTIVITY_REMOVED)));
		
		Event evt = NodeFactory.ON_ACTIVE;
		switch (act) {
		case ACTIVITY_REMOVED:
			evt = NodeFactory.ON_REMOVED;
			break;
		case ACTIVITY_INACTIVE:
			evt = NodeFactory.ON_INACTIVE;
			break;
		}
		// Order matters: handleEvent ignores a node that is not active, so activity is set before
		// dispatch when activating and after it otherwise. Thus onInactive and onRemoved fire only
		// if the node was active; going from inactive to removed dispatches nothing.
		if (act == ACTIVITY_ACTIVE) activity = act;
		if (events != null) handleEvent(evt, this);
		if (act != ACTIVITY_ACTIVE) activity = act;		
		
		if (parent != null && notifyParent && !isLoading) parent.childrenChanged(this); 
		
		return true;
	}

	public String get(String aName) {
		if (aName==null) return null;
		String ret = "";
		if (aName.equals("n") || aName.equals("name")) {
			return name;
		}
		if (aName.equals("ac") || aName.equals("active")||aName.equals("activity")) {
			switch (activity) {
			case ACTIVITY_ACTIVE:
				return "active";			
			case ACTIVITY_INACTIVE:
				return "inactive";
			case ACTIVITY_REMOVED:
				return "removed";
			}
			return null;
		}
		if (aName.equals("pr")|| aName.equals("props")) {
			// Appending to an empty string yields "true" or "false".
			return ret+useProps;
		}
		// return as a property
		if (useProps && properties!=null) return (String)properties.get(aName);
		return null;
	}
	
	public boolean set(String aName, String aValue) {
		if (aName == null || aValue == null) return false;
		
		// check for node variable to replace aValue
		if (aValue.length() > 0 && (aValue.charAt(0) == '$')) {
			// A value starting with '$' names a variable. It is replaced when NodeManager resolves
			// it and kept literally otherwise.
			String propVal = NodeManager.getProperty(aValue);
			if (propVal != null) {
				aValue = propVal;
			}
		}
		
		if (aName.equals("n") || aName.equals("name")) {
			name = aValue;
			return true;
		}
		if (aName.equals("ac") || aName.equals("active")||aName.equals("activity")) {
			if (aValue.equals("true") || aValue.equals("active")) {
				setActive(ACTIVITY_ACTIVE);
			}
			else if (aValue.equals("false") || aValue.equals("inactive")) {
				setActive(ACTIVITY_INACTIVE);
			}
			else if (aValue.startsWith("remove")) {
				setActive(ACTIVITY_REMOVED);
			}
			// Unrecognised values leave activity unchanged but still return true; any value
			// starting with 'remove', such as 'removed', removes.
			return true;
		}
		if (aName.equals("pr") || aName.equals("props")) {
			useProps = aValue.toLowerCase().equals("true");
			return true;
		}
		
		// The value is "method arg0 arg1 arg2" split on spaces, and tokens past the fourth are
		// ignored. There is no return here, so the exec entry is also stored as a property.
		if (aName.startsWith("exec")) {
			//aValue can be parsed to other args by space
					
			String method = null;
			String arg0 = null;
			String arg1 = null;
			String arg2 = null;
			
			String[] args = Utils.tokenize(aValue,' ');
			if ((args!=null)&&(args.length>0)) {
				method = args[0];
				if (args.length>1) arg0 = args[1];
				if (args.length>2) arg1 = args[2];
				if (args.length>3) arg2 = args[3];
				execute(method,arg0,arg1,arg2);
			}
		}
		
		// Returns false when properties are disabled, even if an exec above already ran.
		if (!useProps) return false;
		if (properties==null) properties = new Hashtable();
		properties.put(aName, aValue);
		
		return true;
	}
	
	/**
	 * Hook for subclasses; returns null here.
	 */
	public Object execute(String method, String arg1, String arg2, String arg3) {
		return null;
	}
	
	/**
	 * execute executes the method on the given arguments
	 * @param method method to execute
	 * @param arg vector of objects
	 * @return object result
	 */
	public Object execute(String method,Vector arg) {
		return null;
	}
	
}
