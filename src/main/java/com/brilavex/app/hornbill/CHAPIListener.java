/*
 * Holds at most one external invocation request and returns its outcome. A request read at startup
 * or passed to setPendingRequest is pending until setCHAPIResult moves it to completed and
 * attaches a payload: the response code, plus the comma-separated content IDs gathered by
 * recordPurchase when the code is ODP_OKUSERPURCHASE. completeCHAPI then passes the completed
 * invocation, status and response to the platform adapter and the application delegate and clears
 * it, after which a new request can be accepted.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.content.Invocation;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CHAPIListener {

	/**
	 * isError treats codes 100 to 199 as errors, so the ODP_ERR codes and ODP_ERROR count as
	 * failures, while 0 and the codes from 200 up do not.
	 */
	public static final int ODP_NOERROR			= 0;
	public static final int ODP_ERRNOMEMORY		= 100;
	public static final int ODP_ERRNONETWORK		= 101;
	public static final int ODP_ERRNETWORKBUSY	= 102;
	public static final int ODP_ERRNOSERVER		= 103;
	public static final int ODP_ERRNOTFOUND		= 104;
	public static final int ODP_ERRDEVICEFULL		= 105;
			
	public static final int ODP_ERRNOAUTHENTICATE	= 106;		
	public static final int ODP_ERRSECURITY		= 107;
	public static final int ODP_ERRALREADYINSTALLED	= 108;		
	public static final int ODP_ERRODPBUSY		= 109;		
	
	public static final int ODP_ERROR				= 199;
	public static final int ODP_OKUSERQUIT		= 200;
	public static final int ODP_OKUSERPURCHASE	= 201;		
	public static final int ODP_OKUPDATEAVAILABLE	= 202;
	public static final int ODP_OKRIGHTSACQUIRED	= 203;		
	public static final int ODP_OKAPPRESTORED		= 204;		

	private static final String 	CLASSNAME		= "com.brilavex.app.hornbill.HornbillMidlet";
	private static final String		MIME_TYPE	= "text/vnd.vzw.odpinvocation";
	
	/**
	 * Created by the first call to getInstance and shared after that.
	 */
	private static CHAPIListener instance = null;

	/**
	 * Pending until setCHAPIResult runs, then completed until completeCHAPI clears it;
	 * hasPendingRequest is true while either is set.
	 */
	private Invocation 			pendingInvocation;
	private Invocation 			completedInvocation;

	private HornbillApplication  application;
	private String 				 purchases;

	/**
	 * These defaults are what completeCHAPI reports if setCHAPIResult never stores a result.
	 */
	private int currentResponse = ODP_ERROR;
	private int currentStatus = InvocationFactory.getCancelled();
	
	private CHAPIListener() {
		application = (HornbillApplication)HornbillApplication.getInstance();
		// Running init here means a request present when the application starts is pending as soon
		// as the instance exists.
		init();
	}
	
	public static CHAPIListener getInstance() {
		if (instance == null)
			instance = new CHAPIListener();
		return instance;
	}
	/**
	 * Get the invocation URL and record as pending if there is one.
	 */
	public void init() {
		String request = ClockworkApplication.getApplicationDelegate().getInvocationString();
		
		if (request != null) {
			// With no invocation string, nothing becomes pending and hasPendingRequest stays
			// false.
			pendingInvocation = InvocationFactory.create(request);
		}
	}
	
	public boolean hasPendingRequest() {
		return (pendingInvocation != null || completedInvocation != null);
	}

	/**
	 * Set the request as pending if not already a pending request.
	 * 
	 * @param request
	 */
	public void setPendingRequest(String request) {
		// A second request is dropped, not queued, until completeCHAPI has cleared the completed
		// one.
		if (pendingInvocation != null || completedInvocation != null) {
			return;
		}
		
		pendingInvocation = InvocationFactory.create(request);
	}
	
	public Invocation getPendingRequest() {
		// The pending request is preferred; the completed one is returned only after
		// setCHAPIResult has moved it.
		return (pendingInvocation != null) ? pendingInvocation:completedInvocation;
	}
	
	/**
	 * Logs the URL of the invocation.
	 */	
	private void dispatch(Invocation invocation) {
		
		String url = invocation.getURL();
		HLogger.info("URL = " + url);
	}
	
	private final boolean isError(final int responseCode) {
		// The range is 100 to 199 inclusive: 104 gives true, ODP_ERROR (199) gives true, 200 gives
		// false.
		return (responseCode >= 100)&&(responseCode < 200);
	}
	
	public void setCHAPIResult(int status, int responseCode) {
		HLogger.info("setCHAPIResult: no invocation, exiting.");
		if (pendingInvocation != null) {
			// The request is moved to completed before the payload is built, so completeCHAPI can
			// finish it even if writing the payload fails.
			completedInvocation = pendingInvocation;
			pendingInvocation = null;
			// Both values are reset before the check, so the check sees ODP_ERROR and the
			// cancelled status, not a result stored by an earlier call.
			currentResponse = ODP_ERROR;
			currentStatus = InvocationFactory.getCancelled();
			HLogger.info("Setting CHAPI result " + status + "/" + responseCode);

			HLogger.info("Have CHAPI invocation and handler");

			// Don't set CHAPI result if we are quitting.
			if (((isError(currentResponse)) || (responseCode == CHAPIListener.ODP_OKUSERPURCHASE))&&(!(isError(currentResponse)) || ((currentResponse == CHAPIListener.ODP_ERROR)) || !(responseCode == CHAPIListener.ODP_OKUSERQUIT))) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				try {
					dos.writeInt(responseCode);

					// Purchase IDs are appended only for a purchase response when at least one ID
					// has been recorded; otherwise the payload is just the int code.
					if ((responseCode == CHAPIListener.ODP_OKUSERPURCHASE) && (purchases != null) && (purchases.length() > 0)) {
						dos.writeUTF(purchases);
					}
					
					completedInvocation.setData(baos.toByteArray());
				}
				catch (IOException ioe) {
					HLogger.error("Failed to set CHAPI result", ioe);
				}
				finally {
					Utils.close(dos);
					Utils.close(baos);
				}
				// Stored only inside this branch; completeCHAPI passes these two values on with
				// the payload.
				currentResponse = responseCode;
				currentStatus = status;
			}
		}
	}
	
	public void completeCHAPI() {
		HLogger.info("Finishing CHAPI");
		if (completedInvocation != null) {
			HornbillPlatformAdapter.getInstance().completeRequest(completedInvocation, currentStatus);
			ClockworkApplication.getApplicationDelegate().setResult(currentStatus, currentResponse, completedInvocation.getData());
		}
		// Cleared even when nothing was completed, which frees setPendingRequest to accept the
		// next request.
		completedInvocation = null;
	}

	public void recordPurchase(Content c) {
		// IDs accumulate across calls as a comma list: recording IDs 7 and then 12 gives "7,12",
		// which setCHAPIResult writes for ODP_OKUSERPURCHASE.
		if (purchases == null)
			purchases = "" + c.getId();
		else
			purchases = purchases + "," + c.getId();
	}
}
