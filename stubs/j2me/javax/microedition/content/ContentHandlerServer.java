/*
 * Stand-in for JSR 211 (Content Handler API), which no registry serves: a registered handler's
 * queue of requests in this process.
 */
package javax.microedition.content;

import java.util.Vector;

/**
 * Queues a handler's invocations; finish always returns false, whereas JSR 211 returns true if the
 * application must exit first.
 */
public class ContentHandlerServer {
	final String[] types;
	private final Vector requests = new Vector();
	private RequestListener listener;

	ContentHandlerServer(String[] types) {
		this.types = types;
	}

	synchronized void request(Invocation invocation) {
		invocation.setStatus(Invocation.ACTIVE);
		requests.addElement(invocation);
		notifyAll();
		if (listener != null) {
			listener.invocationRequestNotify(this);
		}
	}

	public synchronized Invocation getRequest(boolean wait) {
		while (wait && requests.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (requests.isEmpty()) {
			return null;
		}
		Invocation invocation = (Invocation) requests.elementAt(0);
		requests.removeElementAt(0);
		return invocation;
	}

	public boolean finish(Invocation invocation, int status) {
		invocation.setStatus(status);
		if (invocation.invoker != null) {
			invocation.invoker.respond(invocation);
		}
		return false;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}
}
