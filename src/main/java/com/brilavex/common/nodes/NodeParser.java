/*
 * Builds a tree of Node objects from an XML stream read with an XmlPullParser. parse sends start
 * tags, end tags and text to handlers that share curNode and parentStack as the current position
 * in the tree. startTag creates nodes through NodeFactory or, when enableReservedTags is on,
 * handles the reserved tags use, ref, delete, props/properties, param, event and set. endTag pops
 * back to the parent. Attribute values starting with "$" are replaced from properties, and "get "
 * values are resolved through NodeManager relative to the current node.
 */
package com.brilavex.common.nodes;

import com.brilavex.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//################################################################################
//## NODE PARSER
//################################################################################
public class NodeParser
{
	//******************************************************************************
	//**  Tags and Attr
	//******************************************************************************
	public static final String TAG_XML = "xml";
	public static final String TAG_PROPERTIES = "properties";
	public static final String TAG_PROPS = "props";
	public static final String TAG_EVENT = "event";
	public static final String TAG_NODE = "node";
	public static final String TAG_USE = "use";
	public static final String TAG_REF = "ref";
	public static final String TAG_SET = "set";
	public static final String TAG_PARAM = "param";
	public static final String TAG_DELETE = "delete";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_COPY = "copy";
	public static final String ATTR_SHORT_NAME = "n";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_SHORT_VALUE = "v";
	public static final String ATTR_SET = "set";


	//******************************************************************************
	//**  Instance Variables
	//******************************************************************************
	public Hashtable namedRoots = null;
	/**
	 * Consulted first when copy, use and ref resolve a name, before falling back to
	 * NodeManager.find relative to curNode.
	 */
	public Hashtable namedNodes = null;
	public Hashtable properties = null;
	/**
	 * Holds only the properties actually stored during the latest parse; parse replaces it with a
	 * fresh table each time.
	 */
	public Hashtable newProperties = null;
	public Vector roots = null;
	/**
	 * Ancestors of curNode: startTag pushes the current node before descending and endTag pops it
	 * back.
	 */
	public Vector parentStack = new Vector();
	public Vector invalidTagNames = null;
	/**
	 * Depths (as Integer) of use/ref start tags whose node was not found, so their end tags can be
	 * recognised and skipped.
	 */
	private Vector unmatchedDepths = new Vector();
	public Node curNode = null;
	/**
	 * Set true by the Hashtable constructor and false by the Vector one; when false every tag goes
	 * to NodeFactory and every end tag pops.
	 */
	public boolean enableReservedTags = true;
	/**
	 * When true, parseProperties keeps an existing property value instead of overwriting it.
	 */
	public boolean lockProperties = false;


	//******************************************************************************
	//**  Constructors
	//******************************************************************************
	public NodeParser(Hashtable namedRoots, Hashtable namedNodes, Hashtable properties)
	{
		this.namedRoots = namedRoots;
		this.namedNodes = namedNodes;
		this.properties = properties;
		this.newProperties = new Hashtable();
		this.enableReservedTags = true;
	}

	/**
	 * Leaves namedRoots, namedNodes and properties null; parse creates empty tables for them
	 * before reading.
	 */
	public NodeParser(Vector roots)
	{
		this.roots = roots;
		this.enableReservedTags = false;
	}

	public boolean getLockProperties() {
	    return lockProperties;
	}

	public void setLockProperties(boolean flag) {
	    lockProperties = flag;
	}
	public Hashtable getNamedRoots() {	return namedRoots; }
	public Hashtable getNamedNodes() {	return namedNodes; }
	public Vector getRoots() {	return roots; }
	public Hashtable getProperties() {	return properties; }
	public Hashtable getNewProperties() {	return newProperties; }


	//******************************************************************************
	//**  parse
	//******************************************************************************
	public void parse(InputStream is)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser p = factory.newPullParser();

			// Tables passed to a constructor are kept and added to, so repeated parses accumulate
			// roots and properties.
			if (namedRoots==null) namedRoots = new Hashtable();
			if (namedNodes==null) namedNodes = new Hashtable();
			if (roots==null) roots = new Vector();
			if (properties==null) properties = new Hashtable();
			newProperties = new Hashtable();
			curNode = null;

			// A null encoding lets the pull parser detect the encoding itself.
			p.setInput(is, null);
			boolean flag = true;
			// Runs until END_DOCUMENT; any exception ends parsing in the catch below, leaving
			// whatever tree was built so far.
			while (flag) {
				int eventType = p.next();
				if(eventType == XmlPullParser.START_TAG) {
					startTag(p);
				}
				else if(eventType == XmlPullParser.END_TAG) {
					endTag(p);
				}
				else if(eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
					setText(p);
				}
				else if(eventType == XmlPullParser.END_DOCUMENT) {
					flag = false;
				}
			}
		}
		catch (Throwable t)
		{
			System.err.println("Problem parsing: " + t.getMessage());
			t.printStackTrace();
		}

	}

	public void setText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = parser.getText();
		// Text is stored only on a node that has no children yet, so text after a child element is
		// dropped; whitespace-only text is ignored. For example "<label> Hi </label>" sets "text"
		// to "Hi".
		if (curNode != null && curNode.getNumChildren()==0 && text !=  null && text.trim().length()>0) {
			curNode.set("text", parser.getText().trim());
		}
	}

	public void startTag(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Check name of node
		parser.require(parser.START_TAG, null, null );
		// Tag names are lowercased, so reserved-tag and NodeFactory matching is case-insensitive.
		String name = parser.getName().toLowerCase();

		// Skip root tag
		if (name.equals(TAG_XML)) return;


		// Process new tag name
		Node newNode = null;
		boolean isUse = false;
		boolean isParam = false;
		boolean isSet = false;

		// A found use node is attached as a child of the current node and becomes current, but its
		// attributes are not applied and it is never registered as a root.
		if (enableReservedTags && name.equals(TAG_USE)) {
			newNode = findUseNode(parser);
			if (newNode == null) unmatchedDepths.addElement(new Integer(parser.getDepth()));
			isUse = true;
		}
		else if (enableReservedTags && name.equals(TAG_REF)) {
			// A ref node becomes current without being added as a child, so nested tags modify it
			// in place; returning early skips attribute parsing.
			newNode = findUseNode(parser);
			if (newNode != null) {
				newNode.setLoading(true);
				if (curNode!=null) parentStack.addElement(curNode);
				curNode = newNode;
			}
			else {
				unmatchedDepths.addElement(new Integer(parser.getDepth()));
			}
			return;
		}
		else if (enableReservedTags && name.equals(TAG_DELETE)) {
			// Delete pushes nothing, and tagIsNode excludes it so its end tag pops nothing.
			deleteUseNode(parser);
			return;
		}
		else if (enableReservedTags && (name.equals(TAG_PROPS) || name.equals(TAG_PROPERTIES))) {
			parseProperties(parser, curNode);
			return;
		}
		else if (enableReservedTags && name.equals(TAG_PARAM)) {
			// Param and set create no node; their attributes are applied to the current node, and
			// their end tags do not pop.
			isParam = true;
		}
		else if (enableReservedTags && name.equals(TAG_EVENT)) {
			parseEvent(parser, curNode);
			return;
		}
		else if (enableReservedTags && name.equals(TAG_SET)) {
			isSet = true;
		}
		else {
			// An unknown tag name is recorded so its end tag is recognised by tagIsNode and does
			// not pop a real node.
			newNode = NodeFactory.createNode(name);
			if (newNode == null) {
			    if (invalidTagNames == null) invalidTagNames = new Vector();
			    invalidTagNames.addElement(name);
				return;
			}
			// The node stays in loading state until its end tag calls setLoading(false).
			newNode.setLoading(true);
		}

		// Move up the tree, pushing current node onto stack.
		if (curNode!=null && newNode!=null) {
			curNode.addChild(newNode);
			parentStack.addElement(curNode);
		}


		// Move down the tree and set the current node
		if (newNode!=null) curNode = newNode;


		// Set attributes
		if ((!isUse && curNode!=null) || isSet) {
			// Set tags parse attributes even with no current node, since NodeManager.set may
			// target other nodes by path.
			parseAttributes(parser, curNode);
		}


		// Register root node
		if (!isParam && !isUse && !isSet && curNode.parent==null) {
			roots.addElement(curNode);
			if (curNode.name!=null) namedRoots.put(curNode.name, curNode);
		}
	}


	/**
	 * Linear scan; the list may hold the same name several times, which does not change the
	 * result.
	 */
	public boolean isInvalidTag(String tagName) {
	    if (invalidTagNames==null || tagName==null) return false;

	    for (int i=0; i<invalidTagNames.size(); i++) {
	        String name = (String) invalidTagNames.elementAt(i);
	        if (tagName.equals(name)) return true;
	    }
	    return false;
	}

	public boolean tagIsNode(String tagName) {
	    // Decides whether an end tag pops; use and ref count as node tags because a found node was
	    // made current at their start.
	    return  !tagName.equals(TAG_PARAM) &&
	            !tagName.equals(TAG_SET) &&
	            !tagName.equals(TAG_EVENT) &&
	            !tagName.equals(TAG_DELETE) &&
	            !tagName.equals(TAG_PROPS) &&
	            !tagName.equals(TAG_PROPERTIES) &&
	            !tagName.equals(TAG_XML) &&
	            !isInvalidTag(tagName);
	}

	public void endTag(XmlPullParser parser) throws IOException, XmlPullParserException {

		//end tag
		parser.require(parser.END_TAG, null, null );
		String name = parser.getName().toLowerCase();


		// A use or ref tag whose node was not found pushed nothing, so its end tag pops nothing.
		if (unmatchedDepths.size()>0 && ((Integer) unmatchedDepths.lastElement()).intValue()==parser.getDepth()) {
			unmatchedDepths.removeElementAt(unmatchedDepths.size()-1);
			return;
		}

		//Pop up the next node in the tree
		if ((tagIsNode(name) || !enableReservedTags) && curNode!=null) {
			curNode.setLoading(false);
			curNode = null;
			if (parentStack.size()>0) {
				curNode = (Node) parentStack.lastElement();
				parentStack.removeElementAt(parentStack.size()-1);
			}
		}
	}


	public boolean parseAttributes(XmlPullParser parser, Node curNode) throws IOException, XmlPullParserException {
		int cnt = parser.getAttributeCount();
		String storedName = null;

		// Param and set treat name/value attributes as a pair instead of plain node attributes.
		boolean isParam = parser.getName().toLowerCase().equals(TAG_PARAM);
		boolean isSet = parser.getName().toLowerCase().equals(TAG_SET);


		//Set name, value pairs
		for (int i=0; i<cnt; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (name==null || value==null) continue;


			//Check for other properties
			if (enableReservedTags && value.startsWith("$")) {
				String str = (String) properties.get(value.substring(1).toLowerCase());
				if (str!=null) value = str;
			}


			try {
				String namelc = name.toLowerCase();

				//Copy properties
				if (enableReservedTags && namelc.equals(ATTR_COPY)) { //copy
					//try to find node in this tree
					Node node = (Node) namedNodes.get(value);
					// Copy looks in namedNodes first, then searches relative to curNode; if
					// nothing is found nothing is copied.
					if (node==null) node = NodeManager.find(value, curNode);

					//if we found a node, copy its params
					if (node!=null) curNode.copy(node);
				}

				//name
				else if (enableReservedTags && (namelc.equals(ATTR_SHORT_NAME) || namelc.equals(ATTR_NAME)) && (isParam || isSet)) {

					// Plain names are lowercased but dotted paths keep their case: "Width" becomes
					// "width", "Panel.Width" is unchanged.
					if (value.indexOf('.')==-1) {
						storedName = value.toLowerCase();
					}
					else {
						storedName = value;
					}

				}

				//value
				else if (enableReservedTags && (namelc.equals(ATTR_SHORT_VALUE) || namelc.equals(ATTR_VALUE)) && (isParam || isSet)) {
					// A value is used only if a name attribute came earlier in attribute order;
					// clearing storedName afterwards lets another pair follow.
					if (storedName!=null) {
						if (value.startsWith("$")) {
							String str = (String) properties.get(value.substring(1).toLowerCase());
							if (str!=null) value = str;
						}

						else if (value.startsWith("get ")) {
							value = NodeManager.get(value.substring(4).trim(), curNode);
						}

						// Param writes onto the current node, while set hands the name to
						// NodeManager.set, which may resolve it to another node.
						if (isParam) {
							curNode.set(storedName, value);
						}
						else if (isSet) {
							NodeManager.set(storedName, value, curNode);
						}
						storedName = null;
					}
				}

				//set
				else if (enableReservedTags && namelc.equals(TAG_SET)) {
					// Form set="name=value", applied only when the split yields exactly two parts;
					// for example set="Label.text = $title" sets Label.text to the "title"
					// property.
					String[] nameAndValue = Utils.tokenize(value, '=');
					if (nameAndValue!=null && nameAndValue.length==2) {
						String setName = nameAndValue[0].trim();
						if (setName.indexOf('.')==-1) setName = setName.toLowerCase();

						String setValue = nameAndValue[1].trim();
						if (setValue.startsWith("$")) {
							String str = (String) properties.get(setValue.substring(1).toLowerCase());
							if (str!=null) setValue = str;
						}
						else if (setValue.startsWith("get ")) {
							setValue = NodeManager.get(setValue.substring(4).trim(), curNode);
						}
						NodeManager.set(setName, setValue, curNode);
					}
				}

				//everthing else
				else if (curNode!=null) {
					//check properties
					if (enableReservedTags && value.startsWith("$")) {
						String str = (String) properties.get(value.substring(1).toLowerCase());
						if (str!=null) value = str;
					}
					else if (enableReservedTags && value.startsWith("get ")) {
						value = NodeManager.get(value.substring(4).trim(), curNode);
					}
					curNode.set(namelc, value);
				}

			}
			catch (Exception e) {
				String nodeName = null;
				if (curNode!=null) {
				    nodeName = curNode.name;
				}
				System.err.println("NodeParser.setProperties() ["+nodeName+"]: error parsing: " + name + " = " + value);
				e.printStackTrace();
			}
		}

		return false;
	}


	/** Properties are specified by common key/value pairs.
	 */
	public void parseProperties(XmlPullParser parser, Node curNode) throws IOException, XmlPullParserException {
		int cnt = parser.getAttributeCount();
		for (int i=0; i<cnt; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);


			if (name!=null && value!=null) {
				// A "$" value resolves against properties already defined, possibly by earlier
				// attributes of the same tag.
				if (value.startsWith("$")) {
					String str = (String) properties.get(value.substring(1).toLowerCase());
					if (str!=null) value = str;
				}

				// Keys are stored lowercase; newProperties receives exactly what was written to
				// properties.
				if (!lockProperties || properties.get(name.toLowerCase())==null) {
					properties.put(name.toLowerCase(), value);
					newProperties.put(name.toLowerCase(), value);
				}
			}
		}
	}


	/** Events are specified by a special tag "trigger" (the event name) and then a
	 *  a series of key/value pairs representing the event data.
	 */
	public void parseEvent(XmlPullParser parser, Node node) throws IOException, XmlPullParserException {
		// Attribute names here are matched case-sensitively, unlike in parseAttributes.
		int cnt = parser.getAttributeCount();
		String trigger = null;
		String eventStr = null;
		String[] events;
		Hashtable data = null;

		for (int i=0; i<cnt; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (name.equals("trigger")) {
				trigger = value;
			}
			else if (name.equals("event") || name.equals("events")) {
				eventStr = value;
			}
			else {
				// Every other attribute becomes event data; the same table is passed to each event
				// created from this tag, and it stays null if there are none.
				if (data==null) data = new Hashtable();
				data.put(name, value);
			}
		}

		if (trigger!=null && eventStr!=null) {
			// Example: events="open; close" with trigger="click" adds two events, "open" and
			// "close", to node under "click"; nothing is added when node is null.
			events = Utils.tokenize(eventStr, ';');
			if (events!=null && node!=null) {
				for (int j=0; j<events.length; j++) {
					node.addEvent(NodeFactory.createEvent(events[j].trim(), data, node), trigger);
				}
			}
		}
	}



	/**
	 * Only the first name/n attribute counts: the method returns at it even when the lookup fails.
	 */
	public Node findUseNode(XmlPullParser parser) throws IOException, XmlPullParserException {

		int cnt = parser.getAttributeCount();
		//Set name, value pairs
		for (int i=0; i<cnt; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			try {
				String namelc = name.toLowerCase();
				if (namelc.equals(ATTR_NAME) || namelc.equals(ATTR_SHORT_NAME)) {
					//try to find node in this tree
					Node node = (Node) namedNodes.get(value);
					if (node==null) node = NodeManager.find(value, curNode);

					if (node==null) System.out.println("Couldn't find use node '" + value + "'");
					return node;
				}
			}
			catch (Exception e) {
				System.out.println("NodeParser.findUseNode() ["+curNode.name+"]: error parsing: " + name + " = " + value);
				e.printStackTrace();
			}

		}

		return null;
	}


	public Node deleteUseNode(XmlPullParser parser) throws IOException, XmlPullParserException {

		int cnt = parser.getAttributeCount();
		//Set name, value pairs
		for (int i=0; i<cnt; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			try {
				String namelc = name.toLowerCase();
				if (namelc.equals(ATTR_NAME) || namelc.equals(ATTR_SHORT_NAME)) {

					// Splits at the first period: "panel.row.cell" finds "panel" relative to
					// curNode, then looks for child "row.cell" in it.
					int lastPeriod = value.indexOf('.');

					Node delParent = curNode;
					Node delNode = null;
					String delName = value;

					if (lastPeriod!=-1) {
						delParent = NodeManager.find(value.substring(0, lastPeriod), curNode);
						delName = value.substring(lastPeriod+1);
					}

					// Without a period, the child is looked up directly under the current node.
					if (delParent!=null && delName!=null) {
						delNode = delParent.getChild(delName);
					}

					if (delNode==null) {
						System.out.println("Couldn't delete use node '" + value + "'");
					}
					else {
						delParent.removeChild(delNode);
					}

					// Returns the removed node, or null when none was found.
					return delNode;
				}
			}
			catch (Exception e) {
				System.out.println("NodeParser.deleteUseNode() ["+curNode.name+"]: error parsing: " + name + " = " + value);
				e.printStackTrace();
			}

		}

		return null;
	}


}
