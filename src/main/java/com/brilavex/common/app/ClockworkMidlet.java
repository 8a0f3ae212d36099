/*
 * Hosts the application on a MIDP device and serves as its platform delegate. The constructor
 * installs the J2ME graphics factory, builds the HornbillApplication with this object as delegate,
 * attaches a content-handler listener and creates the storage folders. The startApp, pauseApp and
 * destroyApp callbacks are forwarded to that application. The listener's current invocation is
 * shared state: it is set by the listener and read or ended by getInvocationString and setResult.
 */
package com.brilavex.common.app;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.canvas.J2MEFont;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GFont;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.NodeManager;
import com.brilavex.common.utils.J2MEPlatformAdapter;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * J2ME specific implementation
 */
public class ClockworkMidlet extends MIDlet implements ApplicationDelegate
{
	/**
	 * Built in the constructor and never replaced; the listener casts it to HornbillApplication.
	 */
	private ClockworkApplication application;
    /**
     * First area obtained by getDrawableArea, cached for every later call.
     */
    private DrawableArea j2meDrawableArea;
    private DrawableArea currentDrawableArea;
    private J2MEPlatformAdapter j2mePlatformAdapter;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean foregroundApp;
    /**
     * Created after the application, so an invocation waiting at start-up is held before startApp
     * runs.
     */
    private WTKChapiListener chapiListener;

	public ClockworkMidlet() throws InstantiationException
	{
		try
		{
			// A failure is logged and construction continues.
			GFactory.init("com.brilavex.common.canvas.J2MEFactory");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Couldn't init GFactory: " + e);
		}

        // The application receives this object as its delegate, so its calls come back to the
        // methods below.
        application = new HornbillApplication(this);
        chapiListener = new WTKChapiListener();

        // Runs last in the constructor, so the application and listener exist even if the folder
        // creation fails.
        initFS();


	}
	
	/**
	 * Makes one folder if absent; every error is swallowed and the connection, if opened, is
	 * closed.
	 */
	private void createIfNecessary(String path) {
		 FileConnection c = null;
        try {
            c = (FileConnection) Connector.open(path);
            if (!c.exists()) {
                c.mkdir();
            }
        } catch (Throwable t) {
        }
		if (c != null) {
			try { c.close(); } catch (Throwable t) {}
		}
	}
	
	private void initFS() {
        try {
			// Ordered parent first, as each mkdir makes a single level inside an existing folder.
			createIfNecessary("file:///store/home/user/_applications/");
			createIfNecessary("file:///store/home/user/_applications/vzw/");
			createIfNecessary("file:///store/home/user/_applications/vzw/glogs/");
			createIfNecessary("file:///store/home/user/_applications/vzw/ODPImageCache/");
			createIfNecessary("file:///store/home/user/_applications/vzw/ODPCatalogCache/");
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		application.destroyApplication(unconditional);
	}

	protected void pauseApp()
	{
		application.pauseApplication();
	}

	protected void startApp() throws MIDletStateChangeException
	{
		application.startApplication();
	}

	public void notifyApplicationDestroyed()
	{
		try {
			// Runs the same teardown the system would before telling the platform this MIDlet has
			// ended.
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		super.notifyDestroyed();
	}

    public String getApplicationProperty(String key)
    {
    	// The key app_version, in any case, is answered from the MIDlet-Version attribute; every
    	// other key is a plain attribute lookup.
    	return key!=null && key.equalsIgnoreCase("app_version") ? getAppProperty("MIDlet-Version") : super.getAppProperty(key);
    }

    public DrawableArea getDrawableArea()
    {
        // Built, shown and repainted on the first call only.
        if (j2meDrawableArea == null)
        {
            j2meDrawableArea = ClockworkApplication.getPlatformAdapter().getDrawableArea();
            Display display = Display.getDisplay( this );
            display.setCurrent( (Canvas) j2meDrawableArea );
            j2meDrawableArea.repaint();
        }

        return j2meDrawableArea;
    }

    public void initializeDisplay() {
        Display display = Display.getDisplay( this );
        display.setCurrent( (Canvas) getDrawableArea() );
    }

	public synchronized PlatformAdapter getPlatformAdapter() {
		if (j2mePlatformAdapter == null)
			j2mePlatformAdapter = new J2MEPlatformAdapter();
		return j2mePlatformAdapter;
	}

    public void setDrawableArea( DrawableArea drawableArea )
    {
        // Kept apart from j2meDrawableArea, so getDrawableArea is not changed by this call.
        currentDrawableArea = drawableArea;
        Display.getDisplay( this ).setCurrent( (Canvas) currentDrawableArea );
        currentDrawableArea.repaint();
    }

    public GFont getFont(int face, int style, int size)
    {
        // map the generic font codes onto the lcdui Font constants
        if (face == 1)
            face = Font.FACE_MONOSPACE;
        else if (face == 0)
            face = Font.FACE_PROPORTIONAL;
        else if (face == 2)
            face = Font.FACE_SYSTEM;

        // Codes that are not listed pass through unchanged, as with face; for example getFont(1,
        // 8, 5) asks for FACE_MONOSPACE, STYLE_BOLD and SIZE_LARGE.
        if (size == 5)
            size = Font.SIZE_LARGE;
        else if (size == 4)
            size = Font.SIZE_MEDIUM;
        else if (size == 3)
            size = Font.SIZE_SMALL;

        if (style == 8)
            style = Font.STYLE_BOLD;
        else if (style == 7)
            style = Font.STYLE_ITALIC;
        else if (style == 6)
            style = Font.STYLE_PLAIN;
        else if (style == 9)
            style = Font.STYLE_UNDERLINED;

        J2MEFont font;
        try {
        	// Returns null, after logging, if the platform rejects the combination.
        	font = new J2MEFont(Font.getFont(face, style, size));
        } catch (Throwable t) {
			t.printStackTrace();
			Logger.error(t.getMessage());
        	font = null;
        }
        return (font);
    }

    /**
     * The thread only queues the work; the Event is built and sent later on the display's serial
     * callback, after this call returns.
     */
    public void sendDelayedEvent(final String event)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				Display display = Display.getDisplay(ClockworkMidlet.this);
				display.callSerially(new Runnable()
				{
					public void run()
					{
						NodeManager.sendEvent(new Event(event, null), null);
					}
				});
			}
		};
		thread.start();
	}

    public void setCurrentUI()
	{
	}

	/**
	 * Gives the URL of the invocation now held, or null if there is none or it was ended by
	 * setResult.
	 */
	public String getInvocationString() {
        Invocation inv = chapiListener.invocation;
        if (inv != null) {
            return inv.getURL();
        }
        return null;
	}
	
	/**
	 * Ends the held invocation with result as its finish status. It then clears it and detaches
	 * the listener, so later requests no longer reach invocationRequestNotify.
	 */
	public void setResult(int status, int result, byte[] data) {
		if (chapiListener.handler != null) {
			chapiListener.handler.finish(chapiListener.invocation, result);
		}
        chapiListener.invocation = null;
        if (chapiListener.handler != null) {
            chapiListener.handler.setListener(null);
        }
	}

	public void setForegroundApp(boolean foregroundApp) {
		this.foregroundApp = foregroundApp;
	}

	public boolean isForegroundApp() {
		return foregroundApp;
	}

	public String overrideApplicationProperty(String string, String deviceInfo) {
		return "";
	}

	public String getVersionName() {
		return DeviceConfiguration.getAppVersion();
	}
	public String getVersionCode() {
		return DeviceConfiguration.getMidletVersion();
	}

	public String getFilesPath() {
		return "file:///store/home/user/_applications/vzw/";
	}

	public void setPlatformAdapter(PlatformAdapter platformAdapter) {
		// Adapters of any other type are ignored, and the lazily created one stays.
		if (platformAdapter instanceof J2MEPlatformAdapter)
			this.j2mePlatformAdapter = (J2MEPlatformAdapter)platformAdapter;
	}
	
	/**
	 * Receives requests from the content handler API for this MIDlet's MIME type. It keeps the
	 * request being served in invocation.
	 */
	private class WTKChapiListener implements RequestListener {
        public static final int ODP_NOERROR = 0;
        public static final int ODP_ERRNOMEMORY = 100;
        public static final int ODP_ERRNONETWORK = 101;
        public static final int ODP_ERRNETWORKBUSY = 102;
        public static final int ODP_ERRNOSERVER = 103;
        public static final int ODP_ERRNOTFOUND = 104;
        public static final int ODP_ERRDEVICEFULL = 105;
        public static final int ODP_ERRNOAUTHENTICATE = 106;
        public static final int ODP_ERRSECURITY = 107;
        public static final int ODP_ERRALREADYINSTALLED = 108;
        public static final int ODP_ERRODPBUSY = 109;
        public static final int ODP_ERROR = 199;
        public static final int ODP_OKUSERQUIT = 200;
        public static final int ODP_OKUSERPURCHASE = 201;
        public static final int ODP_OKUPDATEAVAILABLE = 202;
        public static final int ODP_OKRIGHTSACQUIRED = 203;
        public static final int ODP_OKAPPRESTORED = 204;
        private static final String MIME_TYPE = "text/vnd.vzw.odpinvocation";
        private static final String CLASSNAME = "com.brilavex.common.app.ClockworkMidlet";
        private final ClockworkMidlet midlet = ClockworkMidlet.this;
        private Registry registry;
        private ContentHandlerServer handler;
        private Invocation invocation;
        private int currentResponse = ODP_ERROR;
        /**
         * Finish status given to a held invocation when a newer request replaces it.
         */
        private int currentStatus = 6;

        /**
         * Fetches the registry, then the server for this class; if no server exists, register()
         * creates it.
         */
        private WTKChapiListener() {
            try {
                registry = Registry.getRegistry(CLASSNAME);
            } catch (Exception e) {
                Logger.error("Couldn't get CHAPI registry for " + CLASSNAME, e);
            }
            if (registry != null) {
                Logger.info("Registry received.");
            } else {
                Logger.error("Null CHAPI registry retrieved!");
            }
            try {
                handler = Registry.getServer(CLASSNAME);
                Logger.info("Got handler for " + CLASSNAME);
            } catch (ContentHandlerException che) {
                Logger.warn("Could not find handler for " + CLASSNAME + ", registering now.");
                register();
            }
            if (handler != null) {
                if (invocation == null) {
                    Logger.info("Checking for initial CHAPI invocation");
                    // Polls for a request that started this MIDlet, without waiting.
                    invocation = handler.getRequest(false);
                } else {
                    Logger.info("Already had initial CHAPI invocation");
                }
                // Only reached with a handler, so later requests arrive through
                // invocationRequestNotify.
                handler.setListener(this);
            }
        }

        /**
         * Registers the MIME type with the single action open and no suffixes or action names. It
         * returns early if the registry could not be fetched, leaving handler null.
         */
        private void register() {
            Logger.info("Registering midlet to handle " + MIME_TYPE);
            try {
                String[] types = {MIME_TYPE};
                String[] suffixes = {};
                ActionNameMap[] nameMaps = {};
                String[] actions = {"open"};
                String classname = CLASSNAME;
                if (registry == null) {
                    Logger.error("Can't register for CHAPI with null registry!!!");
                    return;
                }
                handler = registry.register(classname, types, suffixes, actions, nameMaps, "com.brilavex.hornbill", suffixes);
                Logger.info("Successfully registered with handle " + handler);
            } catch (ContentHandlerException che) {
                Logger.error("Unable to register handler, Handler conflicts with another handler");
            } catch (ClassNotFoundException cnfe) {
                Logger.error("Unable to register handler, Handler class not found");
            }
        }

        /**
         * Synchronized, so two notifications cannot both replace the held invocation at once.
         */
        public synchronized void invocationRequestNotify(ContentHandlerServer h) {
            Logger.info("Got deferred CHAPI invocation");
            if (handler != null) {
                Invocation inv = handler.getRequest(false);
                if (inv != null) {
                    // An idle application ends the old invocation with currentStatus, keeps the
                    // new one and launches to its URL. Launch errors are logged, and the new
                    // invocation stays held.
                    if (!((HornbillApplication)midlet.application).isBusy()) {
                        if (invocation != null) {
                            handler.finish(invocation, currentStatus);
                        }
                        invocation = inv;
                        try {
                            ((HornbillApplication)midlet.application).launchToLocation(invocation.getURL());
                        } catch (Exception e) {
                            Logger.error("Caught exception passing invocation for " + invocation.getURL() + " to midlet.launchToLocation(): " + e);
                        }
                    } else {
                        // reply with ODP_ERRODPBUSY while the application is busy
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // The reply data is writeInt's four big-endian bytes; for 109 these are 00
                        // 00 00 6D.
                        DataOutputStream dos = new DataOutputStream(os);
                        try {
                            dos.writeInt(ODP_ERRODPBUSY);
                            inv.setData(os.toByteArray());
                        } catch (IOException e) {
                            Logger.error("Failed to return ODP_ERRODPBUSY", e);
                        } finally {
                            Utils.close(dos);
                            Utils.close(os);
                        }
                        // Busy requests are ended at once and never held, so the current
                        // invocation is untouched.
                        handler.finish(inv, 5);
                    }
                }
            }
        }
    }

}
