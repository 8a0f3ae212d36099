/*
 * Stand-in for JSR 211 (Content Handler API), which no registry serves: the phone's registry of
 * content handlers, kept in this process. An invocation goes to the handler registered for its
 * type, and the handler's finish hands it back to the invoker's getResponse.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes an invocation to the first handler, in this process, registered for its type; register
 * ignores suffixes, actions, ID and access list, and invoke always returns false, whereas JSR 211
 * returns true when the application must exit first.
 */
public class Registry {
	private static final Hashtable registries = new Hashtable();
	private static final Hashtable servers = new Hashtable();

	private final Vector responses = new Vector();

	public static synchronized Registry getRegistry(String classname) {
		Registry registry = (Registry) registries.get(classname);
		if (registry == null) {
			registry = new Registry();
			registries.put(classname, registry);
		}
		return registry;
	}

	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
		if (server == null) {
			throw new ContentHandlerException(classname, ContentHandlerException.NO_REGISTERED_HANDLER);
		}
		return server;
	}

	public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
			ActionNameMap[] actionNames, String id, String[] accessAllowed) throws ContentHandlerException, ClassNotFoundException {
		Class.forName(classname);
		ContentHandlerServer server = new ContentHandlerServer(types);
		servers.put(classname, server);
		return server;
	}

	public boolean invoke(Invocation invocation, Invocation previous) throws IOException {
		for (Enumeration e = servers.elements(); e.hasMoreElements();) {
			ContentHandlerServer server = (ContentHandlerServer) e.nextElement();
			for (int i = 0; i < server.types.length; i++) {
				if (server.types[i].equals(invocation.getType())) {
					invocation.invoker = this;
					server.request(invocation);
					return false;
				}
			}
		}
		throw new ContentHandlerException(invocation.getType(), ContentHandlerException.NO_REGISTERED_HANDLER);
	}

	synchronized void respond(Invocation invocation) {
		responses.addElement(invocation);
		notifyAll();
	}

	public synchronized Invocation getResponse(boolean wait) {
		while (wait && responses.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (responses.isEmpty()) {
			return null;
		}
		Invocation invocation = (Invocation) responses.elementAt(0);
		responses.removeElementAt(0);
		return invocation;
	}
}
