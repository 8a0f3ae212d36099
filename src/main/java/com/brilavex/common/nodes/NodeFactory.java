package com.brilavex.common.nodes;

import com.brilavex.common.utils.Utils;

import java.util.Hashtable;

public class NodeFactory {
	protected static NodeFactory singleton = null;
	protected static boolean cachePaths = true;
	
	public final static String THIS = "this";
	public final static String VALUE = "value";
	public final static String NODE = "node";
	public final static String NAME = "name";
	public final static String PROPS = "props";
	
	public static void setCachePaths(boolean cache) {
		cachePaths = cache;
	}
	
	public static boolean getCachePaths() {
		return cachePaths;
	}
	
	/**
	 * These are shared instances. setActive dispatches the ON_ events, and addEvent matches
	 * NULL_EVENT by identity.
	 */
	public static final Event NULL_EVENT = new Event("null",null);
	public static final Event ON_ACTIVE = new Event("onActive",null);
	public static final Event ON_INACTIVE = new Event("onInactive",null);
	public static final Event ON_REMOVED = new Event("onRemoved",null);

	public static NodeFactory getInstance() {
		// Created lazily on first use; the static helpers all go through this instance.
		if (singleton==null) singleton = new NodeFactory();
		return singleton;
	}
	
	public static Node copy(Node orig) {
		return getInstance().copyImpl(orig, null);
	}
	
	public static Node copyNewParent(Node orig, Node newParent) {
		return getInstance().copyImpl(orig, newParent);
	}
	
	public Node copyImpl(Node orig, Node newParent) {
		if (orig==null) return null;
		Node newNode = null;
		// Any non-null orig passes this test, so the result is always a plain Node and fields of a
		// subclass are not carried over.
		if (orig instanceof Node) {
			newNode = new Node();
		}
		if (newNode != null) {
			newNode.parent = newParent;
			newNode.copy(orig);
		}
		return newNode;
	}
	
	/**
	 * copy copies the object source into dest as appropriate for assets
	 * only copies if of the same type
	 * @param source source to copy from
	 * @param dest dest to copy into
	 */
	public static void copy(Node source, Node dest) {
		// dest must be of source's class or a subclass of it; otherwise nothing is copied.
		if (source == null || dest == null ||
			!(source.getClass().isInstance(dest))) return;
		dest.copy(source);
	}
	
	/**
	 * createNode creates a plain node carrying the given type string.
	 */
	public static Node createNode(String nodeType) {
		return getInstance().createNodeImpl(nodeType);
	}
	
	protected Node createNodeImpl(String nodeType) {
		Node newNode = new Node();
		newNode.type = nodeType;
		return newNode;
	}
	
	/**
	 * createEvent creates an event from the given string.
	 * the event is not associated with a specific target unless it
	 * is embedded into a set message like: "set DaCar.ac=true" in which case the
	 * target is split off from the attribute name
	 * @param eventStr event name, optionally followed by space separated parameters
	 */
	public static Event createEvent(String eventStr) {
		return createEvent(eventStr,null);
	}
	
	/**
	 * createEvent creates an event from the given string.
	 * the event is not associated with a specific target unless it
	 * is embedded into a set message like: "set DaCar.ac=true" in which case the
	 * target is split off from the attribute name
	 * 
	 * @param eventStr event name, optionally followed by space separated parameters
	 * @param source source of event
	 */
	public static Event createEvent(String eventStr, EventHandler source) {
		return getInstance().createEventImpl(eventStr, null, source);
	}
	
	/**
	 * createEvent creates an event from the given string.
	 * the event is not associated with a specific target unless it
	 * is embedded into a set message like: "set DaCar.ac=true" in which case the
	 * target is split off from the attribute name
	 * @param eventStr event name, optionally followed by space separated parameters
	 * @param data optional attributes that belong to the event like from xml attributes
	 * @param source source of event
	 */
	public static Event createEvent(String eventStr, Hashtable data, EventHandler source) {
		return getInstance().createEventImpl(eventStr,data, source);
	}
	
	public Event createEventImpl(String eventStr, Hashtable data, EventHandler source) {
		Event evt;
		String name = eventStr;
		String params = null;
		// eventStr must not be null. The name ends at the first space, and the trimmed rest is
		// params.
		int cut = eventStr.indexOf(' ');
		if (cut != -1) {
			name = eventStr.substring(0, cut).trim();
			params = eventStr.substring(cut + 1).trim();
		}
		if (name.equals("set")) {
			if (params == null) return null;
			// Without params or an '=', no event is made and null is returned. The first '='
			// splits, so the value may contain more of them.
			cut = params.indexOf('=');
			if (cut == -1) return null;
			//this is for the setAttribute event
			String attr = params.substring(0, cut).trim();
			String value = params.substring(cut + 1).trim();
			//attr may be of the form target.attribute
			String target = THIS;
			// The target is split off at the last dot: "set a.b.ac=true" gives target "a.b",
			// attribute "ac" and value "true". With no dot the target is "this".
			cut = attr.lastIndexOf('.');
			if (cut != -1) {
				target = attr.substring(0, cut).trim();
				attr = attr.substring(cut + 1).trim();
			}
			String[] tokens = Utils.tokenize(value,' ');
			// A multi-token value keeps only its first token, or its first two when it starts with
			// 'get'; the rest go into data. Example: "set x=get y k=v z" gives value "get y", k=v
			// in data, and "z " under params, trailing space included.
			if (tokens.length > 1) {
				int nextToken = 1;
				if (tokens[0].equals("get")) {
					value = tokens[0] + " " + tokens[1];
					nextToken = 2;
				}
				else value = tokens[0]; //current interpretation is first with params is get or set event name
				String parms = ""; 
				int i = nextToken;
				for (; i < tokens.length; i++) {
					if (data == null) data = new Hashtable();
					String tok = tokens[i];
					//tokens are either name=value attributes or plain arguments
					cut = tok.indexOf('=');
					if (cut == -1) {
						//only indexed arguments
						parms = parms + tok + " ";
					} else {
						String tokAttr = tok.substring(0, cut).trim();
						String tokValue = tok.substring(cut + 1).trim();
						data.put(tokAttr, tokValue);
					}
				}
				if (parms.length()>0) {
					//plain arguments are collected under "params"
					data.put("params", parms);
				}
			} //tokens
			evt = new Event(name, source);
			evt.target = target;
			evt.addData(data);
			// The attribute name is lowercased; the target is not.
			evt.addData("name", attr.toLowerCase());
			evt.addData("value", value);
			evt.origEventStr = eventStr;
		}
		else if (name.equals(NULL_EVENT.getType())) {
			// The string "null" always maps to the one shared NULL_EVENT, which addEvent
			// recognises by identity. Its parameters are discarded and origEventStr is not set.
			evt = NULL_EVENT;
		}
		else {
			evt = new Event(name, source);
			if (params != null) {
				String[] tokens = Utils.tokenize(params,' ');
				String parms = ""; 
				for (int i = 0; i < tokens.length; i++) {
					if (data == null) data = new Hashtable();
					String tok = tokens[i];
					//tokens are either name=value attributes or plain arguments
					cut = tok.indexOf('=');
					if (cut == -1) {
						//only indexed arguments
						parms = parms + tok + " ";
					} else {
						String tokAttr = tok.substring(0, cut).trim();
						String tokValue = tok.substring(cut + 1).trim();
						data.put(tokAttr, tokValue);
					}
				}
				if (parms.length()>0) {
					//plain arguments are collected under "params"
					data.put("params", parms);
				}
				evt.addData(data);
			}
			evt.origEventStr = eventStr;
		}
		return evt;
	}
	
	/**
	 * copy an event to a new one whose source is newSource.
	 * The target and data are shared with the original event.
	 * @param event event to copy
	 * @param newSource the new source
	 * @return new event that is a copy of the old but with new source
	 */
	public static Event copy(Event event, EventHandler newSource) {
		Event newEvt = new Event(event.type, newSource);
		newEvt.origEventStr = event.origEventStr;
		newEvt.target = event.target;
		// The data table is the same object, so entries changed in it are seen through both
		// events.
		newEvt.data = event.data;
		return newEvt;
	}
}
