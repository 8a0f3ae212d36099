package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.app.hornbill.states.CatalogNodeState;
import com.brilavex.app.hornbill.states.CategoryState;
import com.brilavex.app.hornbill.states.ContentState;
import com.brilavex.app.hornbill.states.HistoryState;
import com.brilavex.app.hornbill.states.SearchState;
import com.brilavex.app.hornbill.states.TAFLandingState;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.URLDecoder;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPCategoryListener;
import com.brilavex.network.hornbill.ODPCheckUpdatesListener;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPContentListener;
import com.brilavex.network.hornbill.ODPGetHistoryListener;
import com.brilavex.network.hornbill.ODPLoginListener;
import com.brilavex.utils.hornbill.IDFactory;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads catalog nodes (categories, content, history) from ODP and hands them to UI states. At most
 * one dispatch is active at a time, tracked by activeDispatcher. Requests are queued for one
 * static worker thread, which first tries the category cache.
 */
public class CatalogUIDispatcher implements ODPLoginListener,
        ODPContentListener, ODPCategoryListener, ODPGetHistoryListener, ODPCheckUpdatesListener {

    public static final String VZW_PROTOCOL = "vzw://";

    private static final String PREFIX_CATEGORY = "ca/";
    private static final String PREFIX_ID = "id/";
    private static final String PREFIX_KEYWORD = "ky/";

    private static final String PREFIX_SEARCH = "sr/";
    private static final String PREFIX_DOWNLOAD_HISTORY = "dh/";
    private static final String PREFIX_ACQUIRE_RIGHTS = "ar/";
    private static final String PREFIX_RE_ENABLE_APP = "ra/";
    private static final String PREFIX_UPDATE = "ud/";

    private static final String FILE_ROOT_CATEGORY_NAME = "catalog.dat";
    protected static HornbillApplication application = null;

    protected static ODPClient client = null;

    protected static CatalogUIDispatcher activeDispatcher = null;

    protected static Transaction activeTransaction = null;

    private static String sort = "";

    private static CacheChecker cacheChecker = new CacheChecker();
    /**
     * The worker starts in init(), and again in the next init() after destroy() when the process
     * outlives an exit (the phone kills it; Robolectric does not). It calls into the static
     * application and client, so init() must run before the first dispatch.
     */
    private static Thread cacheCheckerThread;
    /**
     * Pending requests. The worker takes the last element, so the newest request is served first.
     * This vector is also the wait/notify monitor.
     */
    private static volatile Vector requests = new Vector();
    /**
     * Holds requests taken off the queue that are still in their cache check. requestDispatch
     * rejects resubmitting one of these.
     */
    private static volatile Vector working = new Vector();
    /**
     * Worker loop flag. run() sets it true; interrupt() and destroy() set it false.
     */
    private static volatile boolean running = false;

    private Persistent id = null;

    private String keyword = null;

    // node type; selects what kind of data is fetched from ODP
    private int type;

    // query params, if available...
    private Hashtable params = null;

    // if unspecified, will make one when the lookup
    // is prepared
    private volatile CatalogNodeState state = null;

    // if unspecified, will make one when the request
    // is initiated, and begin appending data to it
    private volatile CatalogNode data = null;

    private HornbillCache catalogCache = null;

    /**
     * Runs before the request is queued. Without a caller-supplied state it creates and pushes one
     * for the node type, so loading shows while the fetch runs. A supplied state is not pushed
     * here.
     */
    protected void prepareAsynchLookup() {
        if (state == null) {
            state = getStateForNodeType(type);
            state.setParams(params);
            state.setLoading(true);
            application.pushState(state);
        } else {
            state.setLoading(true);
        }

        state.setDrawAll();
        AppState.repaint();
    }


    public CatalogUIDispatcher(Persistent id, int type, Hashtable params,
            CatalogNode data, CatalogNodeState state) {
        this.id = id;
        this.type = type;
        this.params = params;
        this.state = state;
        this.data = data;
        this.catalogCache = HornbillCache.getInstance();
        // Every constructor sets the worker's cache reference, so it stays null until the first
        // dispatcher exists. evict() relies on it.
        cacheChecker.catalogCache = this.catalogCache;
    }

    public CatalogUIDispatcher(String keyword, int type, Hashtable params,
            CatalogNode data, CatalogNodeState state) {
        this.keyword = keyword;
        this.type = type;
        this.params = params;
        this.state = state;
        this.data = data;
        this.catalogCache = HornbillCache.getInstance();
        cacheChecker.catalogCache = this.catalogCache;
    }

    public CatalogUIDispatcher(CatalogNode data) {
        // The node's own id and type drive the request, and the node itself is filled by the
        // response.
        this(data.getId(), data.getType(), null, data, null);
    }

    public CatalogUIDispatcher(CatalogNode data, CatalogNodeState state,
            Hashtable params) {
        this(data.getId(), data.getType(), params, data, state);
    }

    public CatalogUIDispatcher(CatalogNode data, CatalogNodeState state) {
        this(data.getId(), data.getType(), null, data, state);
    }

    public CatalogUIDispatcher(Persistent id, int type) {
        this(id, type, null, null, null);
    }

    public CatalogUIDispatcher(Persistent id, int type, Hashtable params) {
        this(id, type, params, null, null);
    }

    public CatalogUIDispatcher(String keyword, int type, Hashtable params) {
        this(keyword, type, params, null, null);
    }

    /**
     * Must be called before any dispatch, since every static path uses application and client
     * without a null check.
     */
    public static void init(HornbillApplication app, ODPClient c) {
        application = app;
        client = c;
        if (!running) {
            cacheCheckerThread = new Thread(cacheChecker);
            cacheCheckerThread.start();
        }
    }

    public static boolean isInitialized() {
        return (application != null) && (client != null);
    }

    public static synchronized void dispatch(CatalogNode node) {
        dispatch(node, null, null);
    }

    public static synchronized void dispatch(CatalogNode node,
            CatalogNodeState state) {
        dispatch(node, state, null);
    }

    /**
     * A Content that has a downloaded copy in history is swapped for that copy. With in-memory
     * caching and an already loaded node, the state is filled directly and nothing is queued.
     */
    public static synchronized void dispatch(CatalogNode node,
            CatalogNodeState state, Hashtable params) {
        // swap the node out for a purchased downloaded content if it we have one
        if (node instanceof Content && !(node instanceof PurchasedContent)) {
            PurchasedContent c = application.getHistory().getPurchasedContent(node.getId());
            if (c != null) {
                node = c;
            }
        }

        startLoggingFor(node);

        if (HornbillDeviceConfiguration.isCacheInMemory() && node != null && node.isLoaded()) {
            // if the node is loaded and the state is null, create a state. if
            // state is non-null simply use the supplied state and node.
            if (state == null) {
                state = getStateForNodeType(node.getType());
                state.setData(node);
                application.pushState(state);
            } else {
                state.setData(node);
            }
        } else {
            // A call made while another dispatch is active is dropped without notice.
            if (activeDispatcher == null) {
                activeDispatcher = new CatalogUIDispatcher(node, state, params);
                activeDispatcher.requestDispatch(activeDispatcher);
            }
        }
    }

    public static synchronized void dispatch(Persistent id, int type) {
        dispatch(id, type, null, null, null);
    }

    public static synchronized void dispatch(Persistent id, int type,
            Hashtable params) {
        dispatch(id, type, params, null, null);
    }

    public static synchronized void dispatch(String keyword, int type,
            Hashtable params) {
        dispatch(keyword, type, params, null, null);
    }

    public static synchronized void dispatch(Persistent id, int type,
            Hashtable params, CatalogNode data, CatalogNodeState state) {
        if (activeDispatcher == null) {

            activeDispatcher = new CatalogUIDispatcher(id, type, params, data,
                    state);
            activeDispatcher.requestDispatch(activeDispatcher);
        }
    }

    public static synchronized void dispatch(String keyword, int type,
            Hashtable params, CatalogNode data, CatalogNodeState state) {
        if (activeDispatcher == null) {

            activeDispatcher = new CatalogUIDispatcher(keyword, type, params, data, state);
            activeDispatcher.requestDispatch(activeDispatcher);
        }
    }



    /**
     * This method takes a VZW: path and parses it to figure out how to point
     * the browser. Looks things up on ODP for you.
     *
     * @param clu
     */
    public static synchronized void dispatch(String clu)
    {
        // parse any params that might be
        // given to this operation.
        Hashtable params = HornbillUtils.parseParams(clu);

        // Same text as VZW_PROTOCOL. Parameters were already parsed from the full string, so
        // stripping the scheme does not affect them.
        if (clu.startsWith("vzw://"))
        {
            clu = clu.substring("vzw://".length());
        }

        boolean isID = clu.startsWith(PREFIX_ID);
        boolean isKeyword = clu.startsWith(PREFIX_KEYWORD);

        // look up id or keyword
        if (isID || isKeyword)
        {
            // fetch content by id or keyword
            Persistent id = null;
            // PREFIX_ID.length() also serves keywords, because "id/" and "ky/" are both 3
            // characters. The segment is read from index 3 in either case.
            String value = HornbillUtils.getNextPathSegment(clu, PREFIX_ID.length());

            try
            {
                // A value that does not parse leaves id null. For "id/" paths this is logged below
                // and no request is made; keywords do not use id.
                id = IDFactory.getID(value);
            }
            catch (Exception ex)
            {
                // nop.
            }

            // read the origin, if given
            int pos = clu.indexOf("&origin=");
            if (pos == -1)
            {
                pos = clu.indexOf("?origin=");
            }
            if (pos != -1)
            {
                // "&origin=" and "?origin=" are both 8 characters, so pos lands on the first
                // character of the value either way.
                pos = pos + "&origin=".length();
                String origin = HornbillUtils.getNextPathSegment(clu, pos);
                HornbillDeviceConfiguration.setOrigin(origin);
            }

            pos = clu.indexOf("&g=");
            if (pos == -1)
            {
                pos = clu.indexOf("?g=");
            }

            // a greeting leads to the TAF landing
            if (pos != -1)
            {
                // 3 is the length of "&g=" or "?g=". Everything after it, including any later
                // parameters, becomes the greeting: "id/7?g=Hi%20there" yields "Hi%20there" before
                // decoding.
                pos = pos + 3;
                String remainder = clu.substring(pos);

                try {
                    // If decoding fails, the undecoded text is used as the greeting.
                    remainder = URLDecoder.decode(remainder);
                }
                catch (Exception ex) {
                    HLogger.error("TAF Greeting message not URL encoded!  Unrecognized encoding: " + remainder);
                }


                TAFLandingState state = new TAFLandingState(application, remainder, id);

                // Use the active history, falling back to the categories one.
                String successHistoryId = application.getActiveHistory();
                // An empty active history id is treated like none.
                if ((successHistoryId == null) || (successHistoryId.length() == 0)) {
                    successHistoryId = "Categories";
                }
                application.pushState(state, successHistoryId, true);
            }
            else {

                // Fetch the content
                CatalogNodeState state = getStateForNodeType(2);

                // Prime the state with a blank content node.
                Content c = new Content();
                // Blank placeholder, so the state has data before the response fills it.
                c.setId(null);
                state.setData(c);

                // if it's a keyword, grab it that way; otherwise assume it's
                // a concrete id value
                if (isKeyword) {
                    if (value == null || value.length() <= 0) {
                        HLogger.error("CatalogUiDispatcher.dispatch(String): no Keyword!");
                    }
                    else {
                        // The state is supplied, so prepareAsynchLookup does not push it; the
                        // pushState below does. If another dispatch is active, the request is
                        // dropped and the blank content stays.
                        dispatch(value, 2, params, c, state);
                    }
                }
                else if (isID) {
                    // It's an ID.
                    if (id != null) {
                        dispatch(id, 2, params, c, state);
                    }
                    else {
                        HLogger.error("CatalogUiDispatcher.dispatch(String): couldn't parse ID as int!: " + value);
                    }
                }

                // Make sure the state is pushed. the request handler will set
                // its content when it comes back.
                application.pushState(state, "Categories", true);
            }
        }
        // look up category
        else if (clu.startsWith(PREFIX_CATEGORY))
        {

            CategoryState state = null;
            Category data = null;
            int pos = PREFIX_CATEGORY.length();

            String value = HornbillUtils.getNextPathSegment(clu, PREFIX_CATEGORY.length());
            // Each segment pushes its own CategoryState, so "ca/10/200" leaves two category
            // screens; only the last is fetched, and the earlier ones hold just an id. pos moves
            // past each segment and its slash: 3, then 3+2+1=6, then 6+3+1=10.
            while (value != null && value.length() > 0) {

                // expects to be /ca/#/#/$ ... so nodeid is given by ca/#
                // after that, the pos should be extended by 1 (for slash) and
                // width of ("#/"e.g. id + slash width)
                state = (CategoryState) getStateForNodeType(1);
                data = new Category();
                data.setId(IDFactory.getID(value));
                state.setData(data);
                application.pushState(state);

                pos += value.length() + 1;
                value = HornbillUtils.getNextPathSegment(clu, pos);
            }

            if (state != null) {
                dispatch(data, state, params);
            }
            else {
                // "ca/" with no segment falls back to the root screen.
                application.pushState(application
                        .buildRootState());
            }
        }
        // search
        else if (clu.startsWith(PREFIX_SEARCH))
        {

            // search takes the gist of the search from the last part of the
            // string
            int pos = clu.lastIndexOf('/'); // get search string from end of
            // catalogUrl
            String queryStr = clu.substring(pos + 1).replace('+', ' ');

            SearchState state = new SearchState(application, queryStr);

            application.pushState(state);

            // Tell the state to search directly.
            application.sendDelayedEvent("DoSearch");

            // With ss=0 the initial UI is shown right after the search state is pushed.
            handleSilentLaunch(params, true);
        }
        // show download history
        else if (clu.startsWith(PREFIX_DOWNLOAD_HISTORY))
        {

            HistoryState state = new HistoryState(application);
            application.pushState(state);

            // With in-memory caching and an already loaded history, it is set without a request.
            dispatch(application.getHistory(), state, params);
        }
        else if (clu.startsWith(PREFIX_UPDATE))
        {
            // get the content id for the update check.
            String idString = HornbillUtils.getNextPathSegment(clu, PREFIX_ID.length());

            Persistent id = IDFactory.getID(idString);
            String version = null;

            // the version follows the id, up to any parameters
            int ampersand = clu.indexOf('&');
            // The version starts one past the id and its slash, and runs to the first '&' or to
            // the end. For "ud/42/1.2&ss=0": start 3+2+1=6, '&' at 9, version "1.2".
            if (ampersand > (PREFIX_ID.length() + idString.length() + 1))
            {
                version = clu.substring(PREFIX_ID.length() + idString.length()
                        + 1, ampersand);
            }
            else
            {
                version = clu.substring(PREFIX_ID.length() + idString.length()
                        + 1);
            }

            PurchasedContent pc = new PurchasedContent();
            pc.setId(id);
            pc.setVersion(version);

            ContentState state = new ContentState(application, pc);
            application.pushState(state);

            // This flag makes initiateCatalogRequest run an update check on pc instead of a
            // content fetch; updatesChecked receives the result.
            params.put("updateCheck", "true");
            dispatch(pc, state, params);

        }
        // unknown path
        else
        {
            application.pushState(application.buildRootState());
        }
    }

    /**
     * Cancels the transaction in flight; cleanup() clears activeDispatcher, so a new dispatch can
     * start.
     */
    public static synchronized void cancel() {
        if (activeDispatcher != null) {
            activeDispatcher.doCancel(); // activeDispatcher set null in cleanup()
        }
    }

    private void doCancel() {
        client.cancel(activeTransaction);
        cleanup();
    }

    /**
     * Types 2 and 5 are content and 7 is history. Every other type gets a category state.
     */
    private static CatalogNodeState getStateForNodeType(int type) {
        CatalogNodeState state = null;
        switch (type) {
            case 2:
            case 5:
                state = new ContentState(application, null);
                break;
            case 7:
                state = new HistoryState(application, null);
                break;
            default:
                state = new CategoryState(application, null);
        }
        return state;
    }

    public void startLogin() {
        activeTransaction = client.logIn(
                this,
                (Category)((CategoryState)application.buildRootState()).getData(), application.getBookmarks(),
                application.getHistory());
    }

    /**
     * When not logged in, the request waits. loginComplete leads to checkForUpdates, which
     * requeues this dispatcher, and the worker calls begin() again once logged in.
     */
    public void begin() {
        if (UserInfo.isLoggedIn())
            initiateCatalogRequest();
        else {
            startLogin();
        }
    }

    /**
     * activeTransaction keeps the request so cancel() can stop it. Throws IllegalStateException
     * for an unknown type or a missing id.
     */
    protected void initiateCatalogRequest() {
        switch (type) {
            // Type 8 with loaded data is delivered at once without a request. Unloaded data falls
            // through and is fetched as a category.
            case 8:
                if (this.data != null && this.data.isLoaded()) {
                    categoryReceived((Category)this.data);
                    break;
                }
                // not loaded yet: fetch it like a category
            case 1:
                if (id == null)
                   throw new IllegalStateException("CatalogUIDispatcher.initiateCatalogRequest(): can't load Category with invalid ID!");
                if (this.data == null)
                    this.data = new Category();
                Category c = (Category) this.data;
                // Fetches from offset 0, up to the configured batch size, in the current sort
                // order.
                activeTransaction = client.requestCategory(this.id, this, c, sort, 0,
                        HornbillDeviceConfiguration.getItemFetchBatchsize());
                break;
            case 2:
            case 5:
                String checkUpdates = null;
                if (this.params != null)
                    checkUpdates = (String)this.params.get("updateCheck");

                // An update check sends the node as a single-element list, and the answer arrives
                // in updatesChecked.
                if (checkUpdates != null && checkUpdates.equals("true")) {
                    Vector apps = new Vector();
                    apps.addElement(this.data);
                    activeTransaction = client.checkForUpdates(this, apps);
                } else {
                    if (this.data == null) {
                        this.data = new Content();
                        this.data.setId(null);
                        if (this.state != null)
                            this.state.setData(this.data);
                    }

                    // A keyword takes precedence over the id.
                    if (this.keyword != null)
                        activeTransaction = client.requestContentByKeyword(keyword, this);
                    else {
                        if (id == null)
                            throw new IllegalStateException("CatalogUIDispatcher.initiateCatalogRequest(): can't load Content, need a valid ID or keyword!");
                        this.data.setId(this.id);
                        activeTransaction = client.requestContent(this.id, this, (Content)this.data);
                    }
                }
                break;
            case 7:
                if (this.data == null)
                    activeTransaction = client.getHistory(this);
                else
                    activeTransaction = client.getHistory(this, (History)this.data);
                break;
            default:
                throw new IllegalStateException("Unable to determine catalog node type.");
        }
    }

    public void categoryReceived(Category c) {
        if (state != null) {
            state.setData(c);
            state.setParams(params);
        }

        // The cache is written only with a positive validity interval, the same condition under
        // which processRequest reads it.
        if (HornbillDeviceConfiguration.getCacheValidIntervalMinutes() > 0)
            catalogCache.storeCategory(c);

        handleSilentLaunch(params, true);
        // cleanup() nulls state, so it must come after the state is filled.
        cleanup(); // do this last
    }

    public void contentReceived(Content c) {

        HLogger.info("CatalogUIDispatcher.contentReceived()");

        // Removing before adding replaces any older entry for this content in the history.
        if (c instanceof PurchasedContent) {
            Logger.info("Adding to history");
            // hard refresh the history.
            application.getHistory().removeChild((PurchasedContent)c);
            application.getHistory().addToHistory((PurchasedContent)c);
        }

        try {

            // If we don't have the history, the content's purchase state
            // is unknown. Do a second fetch if we have a keyword on the content.
            if ((c != null) && !application.getHistory().isLoaded()) {
                HLogger.info("History not loaded! Calling getHistoryByKeyword!");
                String keyword = c.getKeyword();
                if (keyword != null && !keyword.equals("")) {

                    try {
                        // fetch the content again to learn its purchase state.
                        client.requestContent(c.getId(), new ODPContentListener() {
                            public void error(Throwable t) {
                                CatalogUIDispatcher.this.error(t);
                            }
                            public void contentReceived(Content c) {
                                // content without purchase options is treated as
                                // already purchased and put into the history.
                                if (!(c instanceof PurchasedContent)) {
                                    // Content with no purchase options counts as owned. It is
                                    // wrapped as PurchasedContent and added to history, and the
                                    // history menu state is cleared so it is rebuilt.
                                    if (c.getNumberOfPurchaseOptions() == 0) {
                                        Logger.info("Creating instance of purchase content" + c);
                                        c = new PurchasedContent(c);
                                        ((PurchasedContent)c).setHistoryValid(true);
                                        application.getHistory().removeChild((PurchasedContent)c);
                                        application.getHistory().addToHistory((PurchasedContent)c);
                                        application.getHistory().setMenuState(null); // force it to reload
                                    }
                                }
                                HLogger.info("Got history data response!");
                                setDataOnState(state, c);
                            }
                        }, c);
                    } catch (Exception ex) {
                        error(ex);
                    }
                } else {
                    HLogger.warn("Got NULL keyword for content without history! Can't display proper button state for " + c.getName() + "!");
                    setDataOnState(state, c);
                }
            } else {
                setDataOnState(state, c);
            }
        } catch (Throwable t) {
            HLogger.error("Caught exception in CatalogUIDispatcher.contentReceived()" + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * When history holds a downloaded instance, the fetched data is copied onto it and that
     * instance is shown, so the screen reflects ownership.
     */
    private void setDataOnState(CatalogNodeState state, Content c) {
        // see if we have a downloaded instance of this.
        PurchasedContent pc = null;

        // If the content we've been passed is not a download instance,
        // look up the downloaded instance in the history
        if (!(c instanceof PurchasedContent))
            pc = application.getHistory().getPurchasedContent(c.getId());

        // If we've got a purchased instance, update it on our history and
        // use it in the state.
        if (pc != null)
        {
            History.setContentOnHistory(c, pc);
            state.setData(pc);
        }
        else {
            // set the content we fetched on the
            // app state.
            state.setData(c);
        }

        // set the params on the state.
        state.setParams(params);

        handleSilentLaunch(params, true);
        // Same as cleanup(), so the state's loading flag is cleared.
        cleanup(false); // do this last
    }

    /**
     * Only ss=0 has an effect. With showUI the initial UI is shown; without it (the error path)
     * the CHAPI invocation is completed and the application exits.
     */
    private static void handleSilentLaunch(Hashtable params, boolean showUI)
    {
        if (params != null && params.get("ss") != null) {
            if (params.get("ss").equals("0")) {

                if (showUI) {
                    application.showInitialUI();
                }
                else {
                    CHAPIListener.getInstance().completeCHAPI();
                    application.exitApp();
                }
            }
        }
    }


    public void historyReceived(History history) {
        if (state != null) {
            state.setData(history);
            state.setParams(params);
        }
        handleSilentLaunch(params, true);
        cleanup(false); // do this last
    }

    /**
     * Called after login. A non-empty history is checked for updates first. Either way the user is
     * marked logged in and this dispatcher is requeued to resume the original request.
     */
    public void checkForUpdates(History history) {
        // on login, we need a history...
        HLogger.info("checkForUpdates(): " + history.getChildCount());

        if (history.getChildCount() > 0) {
            Vector content = history.getChildren();
            client.checkForUpdates(new ODPCheckUpdatesListener() {
                public void updatesChecked(Vector checkedContent, Vector updatedContent) {
                    application.refreshUpdatesIndicator();
                    // indicate the loadUI is complete
                    UserInfo.setLoggedIn(true);
                    synchronized (requests) {
                        // toss into the dispatcher queue to set status and continue.
                        requests.addElement(CatalogUIDispatcher.this);
                        requests.notifyAll();
                    }
                }

                // A failed update check still completes the login, so update indicators may be
                // stale.
                public void error(Throwable t) {
                    HLogger.error("Logged in and got history, but could not check updates.");

                    // load UI even if updates won't load
                    boolean dontDieWithoutUpdates = true;
                    if (dontDieWithoutUpdates) {
                        HLogger.warn("FAILED TO LOAD UPDATES, CLIENT MAY DISPLAY INCORRECT BUTTON STATES.");
                        updatesChecked(null, null);
                    } else {
                        CatalogUIDispatcher.this.error(t);
                    }
                }
            }, content);
        } else {
            // indicate the loadUI is complete
            UserInfo.setLoggedIn(true);
            synchronized (requests) {
                // toss into the dispatcher queue to set status and continue.
                requests.addElement(CatalogUIDispatcher.this);
                requests.notifyAll();
            }
        }
    }


    public void loginComplete() {
        // set the settings for the image depot
        ImageDepot depot = application.getImageDepot();
        depot.configureBatchPolicy(HornbillDeviceConfiguration.getIconFetchBatchsize(),
            HornbillDeviceConfiguration.getIconFetchPredelay(),
            1);

        // if we got to this state, we're logged in.
        // get the history to check for updates, then resume run
        checkForUpdates(application.getHistory());
    }

    public void purchaseComplete() {
    }

    /**
     * With ss=0, an error ends the application instead of showing the UI.
     */
    public void error(Throwable t) {
        HLogger.error("Couldn't load item " + id, t);
        if (state != null) {
            state.showErrorFor(t);
            state.setLoading(false);
        }
        handleSilentLaunch(params, false);
        cleanup(); // do this last
    }

    private void cleanup() {
        cleanup(false);
    }

    /**
     * Synchronized on the class, like the static dispatch methods, since activeDispatcher and
     * activeTransaction are static.
     * The interrupt wakes the worker from wait(); it swallows the exception and rechecks the
     * queue.
     */
    private void cleanup(boolean keepLoading) {
        synchronized (CatalogUIDispatcher.class) {
            if (state != null && !keepLoading)
                state.setLoading(false);
            activeDispatcher = null;
            activeTransaction = null;
            state = null;

            cacheCheckerThread.interrupt();
        }
    }

    /**
     * The state is prepared before the duplicate check. Vector.contains uses equals, which this
     * class does not override, so only the same instance already queued or in its cache check is
     * rejected. A rejection clears activeDispatcher so later dispatches can run.
     */
    public void requestDispatch(CatalogUIDispatcher request) {
        request.prepareAsynchLookup();
        synchronized (requests) {
            if (requests.contains(request) || working.contains(request)) {
                HLogger.warn("Unable to process request due to pending work.");
                activeDispatcher = null;
            } else {
                requests.addElement(request);
                requests.notifyAll();
            }
        }
    }

    public static String getSort() {
        return sort;
    }

    /**
     * Applies to category requests started after the change.
     */
    public static void setSort(String sort) {
        CatalogUIDispatcher.sort = sort;
    }

    public static void evict(Category c) {
        cacheChecker.evict(c);
    }

    public static void evict(Content c) {
        cacheChecker.evict(c);
    }

    /**
     * Result of an update-check dispatch. With no updates, CHAPI gets result 0 and the application
     * exits; otherwise it gets 202 and the first updated item is shown.
     */
    public void updatesChecked(Vector checkedContent, Vector updatedContent) {
        if (updatedContent.size() == 0)
        {
            CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 0);
            CHAPIListener.getInstance().completeCHAPI();
            application.exitApp();
        }
        else
        {
            CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 202);
            if (state != null) {
                //should be one here!
                state.setData((Content)updatedContent.elementAt(0));
                state.setParams(params);

                application.showInitialUI();
            }
        }
        cleanup(false);
    }

    private static void startLoggingFor(CatalogNode node) {
    }

    /**
     * The worker reads running only after wait() returns, so the notify is what stops an idle
     * worker.
     */
    public void interrupt() {
        running = false;
        synchronized (requests) {
            // wake the worker so it sees that it should stop.
            requests.notifyAll();
        }
    }

    public static void destroy() {
        running = false;
        synchronized (requests) {
            // wake the worker so it sees that it should stop.
            requests.notifyAll();
        }
    }

    /*
     * Worker that takes queued requests and serves categories from the
     * cache when possible, otherwise starts the request.
     */
    private static class CacheChecker implements Runnable {
        /**
         * Shared by all dispatchers and replaced by each constructor.
         */
        public volatile HornbillCache catalogCache = null;

        public void evict(Category c) {
            this.catalogCache.removeCategory(c);
        }

        public void evict(Content c) {
            this.catalogCache.removeContent(c);
        }

        public void run() {
            running = true;

            while (running) {
                CatalogUIDispatcher toGet = null;
                synchronized (requests) {
                    if (requests.isEmpty()) {
                        try {
                            requests.wait();
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        // Takes the newest request first.
                        int last = requests.size() - 1;
                        toGet = (CatalogUIDispatcher) requests
                                .elementAt(last);
                        requests.removeElementAt(last); // toss it

                        // keep list of active requests too,
                        // so if another request is added before
                        // it's loaded, it won't actually be
                        // added to request queue; instead,
                        // we'll just warn the user that there's
                        // active work...
                        working.addElement(toGet);
                    }
                }

                if (toGet != null) {
                    processRequest(toGet);
                }
            }
        }

        /**
         * Fills the state from cached data with no network request, then marks the data loaded. It
         * drops the state reference and frees the dispatch slot.
         */
        private synchronized void processSuccessfulCacheLoad(
                CatalogUIDispatcher request) {
            if (request != null) {
                if (request.state != null) {
                    // update the state with the data
                    request.state.setData(request.data);
                    if (request.state != null) {
                        request.state.setParams(request.params);
                        request.state.setLoading(false);
                        AppState.repaint();
                        request.state = null; // drop ref!
                    }
                }

                if (request.data != null)
                    request.data.setLoaded(true);
            }

            synchronized (CatalogUIDispatcher.class) {
                activeDispatcher = null;
            }

            // remove this request from the working set.
            working.removeElement(request);
        }

        /**
         * The cache is tried only for type 1 requests other than the root, and only with a
         * positive validity interval. On a miss, the request leaves the working set before
         * begin(), so that set covers only the cache check.
         */
        private void processRequest(CatalogUIDispatcher request) {
            // On anything except the root category, try to load from the cache.
            if (HornbillDeviceConfiguration.getCacheValidIntervalMinutes() > 0 &&
                    request.type == 1 &&
                    request.data != null &&
                    !IDFactory.isRoot(((Category)request.data).getId()) &&
                    this.catalogCache.loadCategory((Category)request.data)) {
                processSuccessfulCacheLoad(request);
            } else {
                working.removeElement(request);
                request.begin();
            }
        }
    }
}
