package com.brilavex.network.hornbill;

/**
 * Purchase failures may arrive through purchaseInComplete as well as the inherited error.
 */
public interface ODPPurchaseListener extends ODPListener {
	/**
	 * passes an receipt as an object. Dependant on the server and proxy used
	 * for purchase,  the returned value can be one of a string a url
	 * string, a serializable object, a raw byte array or a binary license
	 */
	void purchaseComplete(Object receipt);

	void purchaseInComplete(Throwable e);
}
