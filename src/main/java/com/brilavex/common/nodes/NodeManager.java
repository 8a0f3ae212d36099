/*
 * Keeps one shared registry of root nodes, all nodes by path and global properties, and reaches it
 * through static methods that delegate to a lazily created instance. load and doParse run a
 * NodeParser on a background thread that fills these shared tables. Live parse threads are tracked
 * in a list guarded by loadingThreadLock, so isLoading can report progress and onDoneLoading can
 * deregister finished threads. find resolves dotted paths through the nodes table, the roots and
 * the node trees, with "this" and "parent" resolved against a context node. get and set split a
 * path into node and property, and sendEvent routes events to listeners or to a node found by
 * find.
 */
package com.brilavex.common.nodes;

import com.brilavex.common.utils.Utils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NodeManager {
   /**
    * NO_NODE is null, so every comparison against it is a plain null check.
    */
   protected static final Node NO_NODE = null;

   /**
    * Created on the first getInstance call; every static method reaches the shared tables through
    * it.
    */
   protected static NodeManager singleton = null; // one instance only.

   protected Hashtable roots = new Hashtable(); // the root nodes only.
   /**
    * The parser fills this table, and find also stores resolved paths here under the string that
    * was looked up, so one node can appear under several keys.
    */
   protected Hashtable nodes = new Hashtable(); // all nodes.
   /**
    * setProperty strips one leading '$' and lowercases the key before storing.
    */
   protected Hashtable properties = new Hashtable(); // key is case-insensitive; but value is not.
   protected Hashtable eventListeners = new Hashtable(); // key is root name; val is Vector of listeners.

   /**
    * Non-null exactly while a parse thread is registered, because every path that empties the list
    * sets it back to null; isLoading tests only for null.
    */
   protected Vector loadingThreads = null;
   /**
    * A separate lock object is used because the list reference itself is replaced and set to null.
    */
   protected Object loadingThreadLock = new Object();
   /**
    * Holds only the most recently started parse thread, so waitUntilLoaded does not wait for
    * earlier parses that are still running.
    */
   protected Thread parseThread = null;

   /**
    * Each parse thread copies this value into its parser when it starts, so a later change does
    * not reach parses already running.
    */
   protected boolean lockProperties = false;

   /**
    * Final and null, so in sendEventImpl the second slot of the root array is always null and
    * app-wide events reach only LISTEN_ALL listeners.
    */
   protected static final Node lastRoot = NO_NODE;

   /**
    * Key under which listeners registered with a null target are stored and looked up.
    */
   protected static final String LISTEN_ALL = "LISTEN_ALL_ROOTS";

   // Disallow instantiation.
   protected NodeManager() {}

   public static NodeManager getInstance() {
      if (singleton == null) {
         singleton = new NodeManager();
      }
      return singleton;
   }

   public static Hashtable getRoots() {
      return getInstance().roots;
   }

   public static Hashtable getNodes() {
      return getInstance().nodes;
   }

   public static Hashtable getProperties() {
      return getInstance().properties;
   }

   /**
    * "$Color" and "color" read the same entry, because both are reduced to "color"; a null name
    * yields null.
    */
   public static String getProperty(String name) {
      if (name == null)
         return null;
      String aName = name.startsWith("$")?name.substring(1):name;
      return (String)getInstance().properties.get(aName.toLowerCase());
   }

   /**
    * A null name or value leaves the table unchanged and returns null; otherwise it returns the
    * previous value and then runs processProperty on the normalized name.
    */
   public static String setProperty(String name, String value) {
      if (name == null || value == null) {
         return null;
      }
      String aName = (name.startsWith("$")?name.substring(1):name).toLowerCase();
      NodeManager me = getInstance();
      String oldVal = (String)me.properties.put(aName, value);
      me.processProperty(aName, value);
      return oldVal;
   }

   /**
    * Called after setProperty and for each new property the parser reports after a load; it does
    * nothing here.
    */
   protected void processProperty(String name, String value) {}

   public static void setLockProperties(boolean value) {
      getInstance().lockProperties = value;
   }

   public static boolean getLockProperties() {
      return getInstance().lockProperties;
   }

   /**
    * The parser writes straight into the shared tables, so loaded nodes are added to whatever is
    * already registered.
    */
   public static boolean load(String file, boolean blockUntilFinished) {
      NodeManager me = getInstance();
      NodeParser prsr = new NodeParser(me.roots, me.nodes, me.properties);

      return doParse(me, prsr, file, blockUntilFinished);
   }

   public static boolean doParse(
         final NodeManager mgr,
         final NodeParser prsr,
         final String fname,
         boolean blockUntilFinished) {
      NodeManager me = getInstance();

      // The thread must deregister itself on every normal exit: directly when the resource is
      // missing, or through onDoneLoading after a successful parse.
      Thread thr = new Thread() {
         public void run() {
            try {
               // The resource is resolved through the instance's runtime class, so a name without
               // a leading '/' is relative to that class's package.
               InputStream istr =
                     NodeManager.getInstance().getClass().getResourceAsStream(fname);

               // A missing resource skips parsing and onDoneLoading, yet doParse has already
               // returned or will still return true.
               if (istr == null) {
                  NodeManager reg = NodeManager.getInstance();
                  synchronized (reg.loadingThreadLock) {
                     if (reg.loadingThreads != null) {
                        reg.loadingThreads.removeElement(this);
                        if (reg.loadingThreads.size() == 0)
                           reg.loadingThreads = null;
                     }
                  }
                  return;
               }

               // Sizes are taken before parsing so the report counts only the roots and nodes this
               // file added.
               int origNumroots = mgr.roots.size();
               int origNumNodes = mgr.nodes.size();

               prsr.setLockProperties(NodeManager.getLockProperties());
               prsr.parse(istr);

               System.out.println("Finished parsing " + fname);
               System.out.println(
                     (mgr.roots.size() - origNumroots)
                           + " roots and "
                           + (mgr.nodes.size() - origNumNodes)
                           + " nodes.");

               NodeManager.getInstance().onDoneLoading(prsr);
            } catch (Exception e) {
               System.err.println("Error loading nodes file " + fname);
               e.printStackTrace();
            }
         } // end run()
      }; // end thr = new Thread()...

      me.parseThread = thr;

      // The thread is registered before start(), so isLoading is already true when doParse
      // returns, even if the thread has not run yet.
      synchronized (me.loadingThreadLock) {
         if (me.loadingThreads == null) {
            me.loadingThreads = new Vector();
         }
         me.loadingThreads.addElement(thr);
      }

      thr.start();
      // Without blocking, true is returned at once, whether or not the file is later found or
      // parsed.
      if (blockUntilFinished) {
         try {
            thr.join();
         } catch (Exception e) {
            System.out.println(
                  "NodeManager.loadGUI(): error waiting for parse thread to finish.");
            e.printStackTrace();
            return false;
         }
      }
      return true;
   }

   public static boolean isLoading() {
      return getInstance().loadingThreads != null;
   }

   /**
    * Joins only the latest parse thread; returns immediately if none was started or it has
    * finished.
    */
   public static void waitUntilLoaded() {
      Thread motherThread = getInstance().parseThread;
      if (motherThread != null && motherThread.isAlive()) {
         try {
            motherThread.join();
         } catch (Exception e) {
            System.out.println(
                  "NodeManager.waitUntilLoaded(): error waiting for parse thread to finish.");
            e.printStackTrace();
         }
      }
   }

   /**
    * Must run on the parse thread itself, because it removes Thread.currentThread() from the
    * loading list.
    */
   public void onDoneLoading(NodeParser prsr) {
      NodeManager me = getInstance();
      Hashtable newProps = prsr.getNewProperties();
      Enumeration e = newProps.keys();
      while (e.hasMoreElements()) {
         String key = (String)e.nextElement();
         processProperty(key, (String)newProps.get(key));
      }

      synchronized (me.loadingThreadLock) {
         // free may already have discarded the list, in which case there is nothing to remove.
         if (me.loadingThreads == null)
            return;

         me.loadingThreads.removeElement(Thread.currentThread());
         if (me.loadingThreads.size() == 0) {
            me.loadingThreads = null;
         }
      }
   }

   /**
    * Stops tracking loading threads without stopping them, then clears the roots, nodes and
    * property tables; listeners and parseThread are kept.
    */
   public static void free() {
      NodeManager me = getInstance();
      synchronized (me.loadingThreadLock) {
         if (me.loadingThreads != null) {
            me.loadingThreads.removeAllElements();
            me.loadingThreads = null;
         }
      }

      me.roots.clear();

      getInstance().nodes.clear();

      getInstance().properties.clear();

   }

   /**
    * A null target registers for all app-wide events; contains() keeps the same handler from being
    * added twice for one target.
    */
   public static void addEventListener(EventHandler hdlr, String target) {
      NodeManager me = getInstance();
      if (target == null)
         target = LISTEN_ALL;

      Vector hdlrVec = (Vector)me.eventListeners.get(target);

      if (hdlrVec != null) {
         if (hdlrVec.contains(hdlr) == false) {
            hdlrVec.addElement(hdlr);
         }
      } else {
         hdlrVec = new Vector();
         hdlrVec.addElement(hdlr);
         me.eventListeners.put(target, hdlrVec);
      }
   } // End addEventListener

   /**
    * The vector is dropped once empty, so the listener table holds no empty lists.
    */
   public static void removeEventListener(EventHandler hdlr, String target) {
      NodeManager me = getInstance();
      if (target == null)
         target = LISTEN_ALL;
      Vector hdlrVec = (Vector)me.eventListeners.get(target);
      if (hdlrVec != null) {
         hdlrVec.removeElement(hdlr);
         if (hdlrVec.size() == 0) {
            me.eventListeners.remove(target);
         }
      }
   } // end removeEventListener

   public static boolean sendEvent(Event ev, EventHandler sender) {
      return getInstance().sendEventImpl(ev, sender);
   }

   /**
    * A null event or type returns false; a null target or "app" goes to the listeners, and any
    * other target goes to a node.
    */
   public boolean sendEventImpl(Event ev, EventHandler sender) {
      if (ev == null)
         return false;
      String target = ev.getTarget();
      String type = ev.getType();

      if (type == null) {
         return false;
      }

      if (target == null || target.equals("app")) // application-wide event handling
      {
         // With lastRoot null this is {LISTEN_ALL, null, null}, and the loop stops at the first
         // null, so only LISTEN_ALL listeners run.
         String[] rts =
            { LISTEN_ALL, lastRoot ==NO_NODE? null : lastRoot.name, null };
         boolean catchers = false;
         Vector hdlrVec;
         for (int i = 0; rts[i] != null; i++) {
            hdlrVec = (Vector)eventListeners.get(rts[i]);

            if (hdlrVec != null) {
               for (int j = 0; j < hdlrVec.size(); j++) {
                  EventHandler eh = (EventHandler)hdlrVec.elementAt(j);
                  if (eh == null)
                     continue;

                  // The non-short-circuit |= lets every handler run even after one has returned
                  // true.
                  catchers |= eh.handleEvent(ev, sender);
               }
            }
         }
         return catchers;
      } // endif "app-wide events"

      // Find corresponding node using standard rules for event targets.
      // If we (the sender) are a node, then we start looking for our target
      // at "this" node!
      Node targ = find(target, (sender instanceof Node) ? (Node)sender : NO_NODE);
      // A target that cannot be resolved drops the event and returns false.
      if (targ == NO_NODE) // "drop" it
      {
         return false;
      }

      // special case for "set" events
      if (type.equals("set")) {
         String valStr = (String)ev.getData("value");
         // Example: "get main.panel.width" becomes "main.panel.width", which get splits into node
         // "main.panel" and property "width", resolved relative to the sender if it is a node.
         if (valStr != null && valStr.startsWith("get ")) {
            // the value is read from another node's property
            String val = valStr.substring(3).trim();
            valStr = NodeManager.get(val, (sender instanceof Node) ? (Node)sender : NO_NODE);
         }

         return targ.set((String)ev.getData("name"), valStr);
      }

      return targ.handleEvent(ev, sender);
   } // end sendEventImpl

   public static Node find(String root, String node) {
      return getInstance().findImpl(root, node);
   }

   // Finds the named node anywhere below the given root, caching the result.
   public Node findImpl(String root, String node) {
      // Example key: root "main" and node "ok" give "main.**.ok", which is checked first through
      // find.
      if (root == null || node == null) {
         return NO_NODE;
      }

      // Apply wild-card default(s).
      Node targ;
      String key = root + ".**." + node;
      targ = find(key);
      if (targ != null) {
         return targ;
      }

      // Otherwise search the named root.
      targ = getRoot(root);
      // getRoot treats a missing root and a root that is still loading the same way.
      if (targ == NO_NODE) // "drop" it
      {
         return NO_NODE;
      }

      targ = targ.find(node);
      if (targ != NO_NODE) {
         // Stored under the wildcard key so the next lookup finds it in the nodes table.
         nodes.put(key, targ);
      }
      return targ;
   } // end findImpl

   /**
    * The nodes table is read only when there is no context node, because relative names mean
    * different nodes in different contexts.
    */
   public static Node find(String nodeStr, Node nd) {
      NodeManager me = getInstance();
      Node targ;
      if (nd == null) {
         targ = (Node)me.nodes.get(nodeStr);
         if (targ != NO_NODE) {
            return targ;
         }
      }

      String[] toks = Utils.tokenize(nodeStr, '.');
      Node localNode = NO_NODE;
      if (toks.length == 1) {
         // Without a context node, a single name can only be a root; it is stored in the nodes
         // table when found.
         if (nd == null) {
            // Search in global scope: the name may be a root.
            targ = (Node)me.roots.get(toks[0]);
            if (targ != NO_NODE) {
               me.nodes.put(toks[0], targ);
            }
            return targ;
         }
         if (toks[0].equals("this")) {
            return nd;
         }
         if (toks[0].equals("parent")) {
            return nd.parent;
         }
         // Even when this child is found, a root with the same name takes precedence in the global
         // lookup below.
         localNode = nd.find(toks[0]);
      } else {
         boolean useContext = false;
         // A leading "this" or "parent" makes the path relative, and matching then starts at index
         // 1.
         if (toks[0].equals("this") || toks[0].equals("parent")) {
            useContext = true;
         }

         // Relative paths resolve against the current node.
         Node localRoot;
         if (nd != NO_NODE) {
            localRoot = nd;
            if (toks[0].equals("parent")) {
               // "parent.x" on a node without a parent resolves to null.
               if (localRoot.parent == NO_NODE) {
                  return NO_NODE;
               }
               localRoot = nd.parent;
            }
            localNode = localRoot.find(toks, useContext ? 1 : 0);
            if (useContext) {
               return localNode;
            }
         }
      }

      // go for default (global) behaviour.
      targ = (Node)me.roots.get(toks[0]); // Find root
      // Example: "main.panel.ok" takes root "main", then finds "panel.ok" inside it starting at
      // index 1.
      if (targ != NO_NODE && toks.length > 1) {
         targ = targ.find(toks, 1); // find node in this root.
      }
      // Fall back to the local match only if the global lookup failed.
      if (targ != NO_NODE) {
         // Only global matches are stored in the table; the local match is used when the global
         // lookup fails.
         me.nodes.put(nodeStr, targ);
      } else {
         targ = localNode;
      }
      return targ;
   } // end find()

   public static Node find(String nodeStr) {
      return find(nodeStr, NO_NODE);
   }

   /******************************************************************************
    Gets the indicated property from the named node.
    @param aName    the node path followed by '.' and the property name
    @param nd       the node relative paths are resolved against, or null
    */
   public static String get(String aName, Node nd) {
      // Example: "main.panel.width" gives node "main.panel" and property "width"; a name without a
      // dot returns null.
      int lastDot = aName.lastIndexOf('.');
      if (lastDot == -1) {
         return null;
      }

      String nodeName = aName.substring(0, lastDot);
      String propName = aName.substring(lastDot + 1).toLowerCase();
      Node xn = find(nodeName, nd);
      return xn == NO_NODE ? null : xn.get(propName);
   } // end get()

   /******************************************************************************
    Gets the indicated property from the named node below the given root.
    */
   public static String get(String rootName, String nodeName, String propName) {
      // Unlike the dotted form, propName is passed on without lowercasing.
      Node xn = find(rootName, nodeName);
      return xn == NO_NODE ? null : xn.get(propName);
   }

   /******************************************************************************
    Gets the indicated property from the named node.
    @param aName    the node path followed by '.' and the property name
    */
   public static String get(String aName) {
      return get(aName, NO_NODE);
   }

   /******************************************************************************
    Sets the indicated property on the named node.
    @param aName    the node path followed by '.' and the property name
    */
   public static boolean set(String aName, String value, Node nd) {
      getInstance();

      // Splits the path the same way as get; a path without a dot returns false and sets nothing.
      int lastDot = aName.lastIndexOf('.');
      if (lastDot == -1) {
         return false;
      }

      String nodeName = aName.substring(0, lastDot);
      String propName = aName.substring(lastDot + 1).toLowerCase();
      Node xn = find(nodeName, nd);
      return xn == NO_NODE ? false : xn.set(propName, value);
   }

   /******************************************************************************
    Sets the indicated property on the named node.
    @param   rootName
    @param   nodeName
    @param   propName
    */
   public static boolean set(String rootName, String nodeName, String propName, String value) {
      // propName is passed on without lowercasing, unlike the dotted-path form.
      Node xn = find(rootName, nodeName);
      return xn == NO_NODE ? false : xn.set(propName, value);
   }

   /******************************************************************************
    Sets the indicated property on the named node.
    @param fullPath    the node path followed by '.' and the property name
    */
   public static boolean set(String fullPath, String value) {
      return NodeManager.set(fullPath, value, NO_NODE);
   }

   /**
    * A node that is still loading is reported as missing, even though find may already have stored
    * it in the nodes table.
    */
   public static Node getNode(String target) {
      Node nd = find(target);
      return (nd == NO_NODE || nd.isLoading()) ? NO_NODE : nd;
   }

   /**
    * Reads the roots table directly, with no path parsing and nothing stored.
    */
   public static Node getRoot(String root) {
      Node screen = (Node)getInstance().roots.get(root);
      return (screen == NO_NODE || screen.isLoading()) ? NO_NODE : screen;
   }

} // end class NodeManager
