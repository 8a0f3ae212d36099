/*
 * Stand-in for JSR 211 (Content Handler API), which no registry serves: a request to a content
 * handler and, once finished, its response.
 */
package javax.microedition.content;

public class Invocation {
	public static final int INIT = 1;
	public static final int ACTIVE = 2;
	public static final int OK = 5;
	public static final int CANCELLED = 6;

	private final String url;
	private String type;
	private String action;
	private byte[] data;
	private int status = INIT;
	Registry invoker;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}
}
