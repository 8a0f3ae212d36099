package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeManager;
import com.brilavex.logger.hornbill.HLogger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines the interface between the device/MIDlet and the
 * Clockwork-based user interface. All input events (pointer and key events) should be
 * passed to this manager by the MIDlet via the static pointerPressed()/pointerDragged(),
 * pointerReleased(), and keyPressed()/keyReleased() methods. The renderable UI is defined
 * by loading resource files containing tree structures of nodes, for example, Menus (i.e.,
 * a tree structure of Rects) and loaded by a call to UiManager.loadGUI(). The UiManager
 * requires that the MIDlet implement an instance of the UiRenderer class, which will be
 * called back when the UI needs to be redrawn. This allows the MIDlet to roughly decide when
 * the UI will be rendered, optimizing the display of dynamic content and preventing excess
 * screen updates when multiple events will result in an update (e.g., incoming image updates).
 * Only one UiRenderer is active at one time; the one last passed to draw() receives
 * redraw requests.
 */
public class UiManager extends NodeManager
{

    ////////////////////////////////////////////////////////////////////////////
    // constants
    ////////////////////////////////////////////////////////////////////////////

    /** maximum number of drag events kept in the drag history */
    public static final int MAX_DRAG_HISTORY = 5;

    /** transition types and directions */
    public static final int TRANS_NONE   = 0,
                            TRANS_SLIDE  = 1,
                            TRANS_COVER  = 2,
                            TRANS_REVEAL = 3,
                            TRANS_RIGHT  = 4,
                            TRANS_LEFT   = 5,
                            TRANS_UP     = 6,
                            TRANS_DOWN   = 7;



    ////////////////////////////////////////////////////////////////////////////
    // temporary debugging...
    ////////////////////////////////////////////////////////////////////////////

    protected int      numFrames     = 0;
    protected long     lastRenderTime= 0L;
    protected int      totalFrameTimes=0;



    ////////////////////////////////////////////////////////////////////////////
    // locks
    ////////////////////////////////////////////////////////////////////////////

    /** this lock guards access to the UI graphics buffer */
    public static Object renderLock = new Object();



    ////////////////////////////////////////////////////////////////////////////
    // resource management properties
    ////////////////////////////////////////////////////////////////////////////

    protected boolean autoReleaseImages    = true,
                      autoReleaseFonts     = false,
                      canCancelImageRequests= false;
    protected String  language             = "en";
    /**
     * Static and shared, while language is per instance and follows it only for two-character
     * values.
     */
    public static String  locale           = "en";



    ////////////////////////////////////////////////////////////////////////////
    // clockwork-specific inits
    ////////////////////////////////////////////////////////////////////////////

    /** the device's comfortable finger radius -- may be used for various UI-related choices */
    protected static int fatFingerRadius = 10;



    ////////////////////////////////////////////////////////////////////////////
    // required inits
    ////////////////////////////////////////////////////////////////////////////

    /** the area of the UI that needs to be redrawn */
    protected Rect.Rct           dirtyRect         = new Rect.Rct();

    /** a reference to the active Screen (for transitions, etc.) -- may be NULL!! */
    protected Drawable           activeScreen      = null,
                                 lastOpaqueScreen  = null;
    /**
     * lastScreen is the screen last drawn, possibly an overlay. lastOpaqueScreen is the last
     * non-overlay screen and serves as the underlay.
     */
    protected volatile Drawable  lastScreen        = null;

    /** a reference to the last-registered UiRenderer object */
    protected UiRenderer         lastUiRenderer    = null;

    /** the stack containing the previous screens - not currently used */
    protected Vector             screenStack       = null;

    /** the last width used in drawing the UI -- initial value should always be zero! */
    protected int                lastScreenW       = 0,
                                 lastScreenH       = 0;

    /** a boolean indicating whether the UI needs to be redrawn during the next frame */
    protected volatile boolean   redrawRequested   = false;



    ////////////////////////////////////////////////////////////////////////////
    // focus properties (for picking up focus and assigning to menu items)
    ////////////////////////////////////////////////////////////////////////////

    protected boolean showsFocus        = true,
                      clearsFocus       = false;
    public    boolean childFocusRequired=true;



    ////////////////////////////////////////////////////////////////////////////
    // key press properties
    ////////////////////////////////////////////////////////////////////////////

    /** whether or not we allow any app key-release events to be received/implied by a single key-press event */
    protected boolean                autoReleaseKeys   = true,
                                     selectOnKeyDown   = false,
                                     deviceHasClearKey = true,
                                     isQwerty          = true;

    /** if a timer anim isn't null, a KEY_HELD event will be generated after the hold delay */
    protected HoldEventAnim          holdAnim          = null;
    protected int                    holdThresholdMS   = 3000;
    protected boolean                holdEventHandled  = false;



    ////////////////////////////////////////////////////////////////////////////
    // pointer properties
    ////////////////////////////////////////////////////////////////////////////

    //*** STORED PRESSED VALUES -- e.g., cleared by touch drag event!
    /** the Rect object to which a pointer event was last delivered */
    protected boolean                autoReleasePointer         = false;
    protected int                    autoReleasePointerInterval = 200;
    protected Rect                   lastPressedRect            = null,
                                     lastDraggedRect            = null,
                                     RECT_NONE                  = null;

    /**
     * Recent drag deltas and their times, aligned by index, allocated on the first drag.
     */
    protected Vector                 lastDragXs                 = null,
                                     lastDragYs                 = null,
                                     lastDragTimestamps         = null;
    protected int                    lastDragTimeThreshold      = 500;  // msec to keep the previous drag events

    /** a boolean indicating whether or not a drag-event has occurred since the press-event */
    protected boolean                wasDragged           = false,
                                     invertTouchScrolling = false;
    /**
     * Recomputed in every draw() from the screen size; this value holds only until then.
     */
    protected int                    beginDragThreshold   = 10;
    protected int                    continueDragThreshold= 1;

    //*** FIRST DRAG VALUES POTENTIALLY FOR SWIPE BEHAVIOR
    /** LAST drag/press moded event info (reset to -1 on pointer release) */
    protected int                    lastPointerX         = -1,
                                     lastPointerY         = -1,
                                     lastPressedX         = -1,
                                     lastPressedY         = -1;

    //*** STORING SPECIAL PRESS STATES SET BY THE clickableScreen PROPERTY
    /** if true, the pointer release is delivered to the screen rather than the pressed Rect */
    protected boolean                selectionPress       = false;
    protected boolean                clickableScreen      = false;
    protected int                    maxOverDragPercent  = 30;

    //*** SETTINGS
    /** a boolean indicating whether or not ticks can be initiated/rendered by the manager */
    protected boolean                uiAnimationsEnabled  = true;
    protected int                    physicsAnimMinThreshold    = 5,
                                     physicsAnimMaxVelocity     = 50,
                                     physicsAnimDecelPercent    = 9825,
                                     physicsAnimDecelConstant   = 25,
                                     springAnimStepPercent      = 3350,
                                     springAnimStepMin          = 250;

    /** boundaries for dirty "swipe" handling code */
    protected int                    gestureBoxX1         = java.lang.Integer.MAX_VALUE,
                                     gestureBoxX2         = java.lang.Integer.MIN_VALUE,
                                     gestureBoxY1         = java.lang.Integer.MAX_VALUE,
                                     gestureBoxY2         = java.lang.Integer.MIN_VALUE;
    protected long                   gestureStartTime     = 0L;   // system time when pressed occurred

    /** tolerance for how close to the left/right edge of the gesture box the pointerRelease() must occur to count as a swipe */
    protected int                    gestureEndThreshhold = 30;

    /** maximum swipe duration -- if longer than this, it's not a swipe */
    protected int                    gestureTimeLimit     = 2000;   // in millisecs



    ////////////////////////////////////////////////////////////////////////////
    // screen-state properties
    ////////////////////////////////////////////////////////////////////////////

    //*** PROPERTIES
    protected ScreenTransitionAnimator transitionAnimator= null;
    protected boolean                  transitionsEnabled= true;
    /**
     * Written by draw() and read by the transition thread.
     */
    protected volatile boolean         transitioning     = false;     // semaphore for current transition status
    /**
     * Set by initTransition() so the next draw() transitions even without a screen change.
     */
    protected volatile boolean         forceTransition   = false;

    /**  the transition that will occur when last screen replaced with new screen (most recently set) */
    protected volatile int       transitionType                   = TRANS_NONE,
                                 transitionDir                    = TRANS_NONE;
    /**
     * transitionStep counts from 1 to numTransitionSteps. transitionAnimDelay is the ms between
     * redraw requests.
     */
    protected          int       transitionStep                   = 0,
                                 numTransitionSteps               = 11,
                                 transitionAnimDelay              = 10;

    //*** OFFSCREEN IMAGES THE 'BEFORE' AND 'AFTER' SCREENS ARE RENDERED INTO FOR TRANSITIONS
    protected GImage                   startBuffer       = null,
                                       endBuffer         = null;
    /**
     * Transition window in screen pixels, set by calculateTransitionWindow().
     */
    protected int                      transitionWindowX = 0,
                                       transitionWindowY = 0,
                                       transitionWindowW = 0,
                                       transitionWindowH = 0;

    //*** GRADIENT ANIMATION VALUES
    protected GImage                   vertTransGradient = null,
                                       horizTransGradient= null;



    ////////////////////////////////////////////////////////////////////////////
    // drawing-state properties
    ////////////////////////////////////////////////////////////////////////////

    /**  a flag that controls if the UiManager is allowed to draw or not (can be toggled dynamically */
    protected volatile boolean draw                       = true;
    protected boolean          renderCachingEnabled       = true,
                               disableRenderCaching       = false;
    /**
     * The last rect refused caching while disableRenderCaching was set; it is marked dirty when a
     * transition ends.
     */
    protected Rect             deniedRenderCacheRect      = null;
    protected boolean          synch                      = true;
    protected Thread           synchThread                = null;
    /**
     * Threads listed here never queue synch calls or wait for the Synchronizer.
     */
    protected Vector           loadingThreads              = null;



    ////////////////////////////////////////////////////////////////////////////
    // resource caching properties
    ////////////////////////////////////////////////////////////////////////////

    protected String            resourcePathPrefix        = null;



    ////////////////////////////////////////////////////////////////////////////
    // feature inits
    ////////////////////////////////////////////////////////////////////////////

    /**  what to do by default when text is created from a property: should it have alpha? (check Text/Layout properties) */
    protected boolean                defaultTextAlpha    = false;



    ////////////////////////////////////////////////////////////////////////////
    // properties for logging features for each input event type
    ////////////////////////////////////////////////////////////////////////////

    protected boolean renderLogging   = false,
                      inputLogging    = false,
                      cacheLogging    = false;



    ////////////////////////////////////////////////////////////////////////////
    // keyboard state
    ////////////////////////////////////////////////////////////////////////////

    volatile Screen scrolledEntryScreen  = null;
    volatile boolean isSoftKeyboardVisible = false;
    volatile boolean isHardKeyboardVisible = false;



    ///////////////////////////////////////////////////////////////////////////
    // initialization
    ///////////////////////////////////////////////////////////////////////////
    private UiManager()
    {
        // store default resource path
        resourcePathPrefix    = "/assets";
        // Fonts load through BitmapFont's own prefix, which is kept in step here and in
        // setResourcePathPrefix().
        BitmapFont.setResourcePathPrefix( resourcePathPrefix );

        UiManager.locale = "en";
    }



    /** returns the singleton manager, creating a UiManager on first use */
    public static NodeManager getInstance()
    {
        if( singleton == null )
        {
            singleton = new UiManager();
        }

        return singleton;
    }


    ///////////////////////////////////////////////////////////////////////////
    // init
    ///////////////////////////////////////////////////////////////////////////

    /** call this in order to "reset" whole UI - i.e., to set default resource path etc */
    public static void reset()
    {
        // Only drops the reference. The next getInstance() builds a fresh manager with default
        // settings and the "/assets" prefix.
        singleton = null;
    }



    /** convenience method to retreive the UiManager as-is */
    public static UiManager getUiInstance()
    {
        // should return a clockwork Manager not a framework manager
        NodeManager mang = getInstance();
        // Returns null, logging an error, when the singleton is a NodeManager other than
        // UiManager. getInstance() creates a UiManager when none exists yet.
        if( mang != null && mang instanceof UiManager )
        {
            mang = (UiManager)mang;
        }
        else
        {
            // do not continue from here.
            Logger.error("NULL UiManager instance!  You must call UiManager.init() at app startup.");
            mang = null;
        }

        return (UiManager)mang;
    }



    /** creates the UiManager and UiFactory singletons */
    public static void init()
    {
        // make sure major components are initialized
        getUiInstance();
        UiFactory.getUiInstance();
    }



    /**
     * Initializes the UI manager and Factory, then loads the specified GUI into
     * the scene.
     */
    public static boolean loadGUI( String aFileName, boolean aBlockUntilDone )
    {
        // initialize synchronously
        init();
        return load( aFileName, aBlockUntilDone );
    }


    ///////////////////////////////////////////////////////////////////////////
    // state mgmt
    ///////////////////////////////////////////////////////////////////////////
    /** suspends the UI manager */
    static void suspend()
    {
        UiManager me = getUiInstance();

        // The last screen's state changes only when focus is shown; the Animator stops either way.
        if( me.lastScreen != null && me.showsFocus )
        {
            me.lastScreen.setState( 0 );
        }

        // suspend the animator
        Animator.stopAnimator();
    }



    /** resumes the UI manager */
    static void resume()
    {
        UiManager me = getUiInstance();

        if( me.lastScreen != null && me.showsFocus )
        {
            me.lastScreen.setState( 1 );
        }

        // resume the animator
        Animator.startAnimator();
    }



    ///////////////////////////////////////////////////////////////////////////
    // geometry
    ///////////////////////////////////////////////////////////////////////////

    /** returns a new rectangle covering the last drawn screen size */
    public static Rect.Rct getScreenRect()
    {
        // A new Rct on each call; it is 0x0 until the first draw().
        Rect.Rct screenRect = new Rect.Rct();

        screenRect.x = 0;
        screenRect.y = 0;
        screenRect.w = getLastScreenW();
        screenRect.h = getLastScreenH();

        return screenRect;
    }


    ///////////////////////////////////////////////////////////////////////////
    // overriddden NodeManager methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Overridden so that a Frame set as a root node searches its own children.
     */
    public Node findImpl( String aRoot, String aNode )
    {
        Node node = null;

        if( aRoot != null && aNode != null )
        {
            // Unknown roots yield null without reaching the base search.
            Node r = getRoot( aRoot );

            // find op in parent -- if null, return;
            // if parent is a Frame, tell it to find op, and return the result
            // otherwise, tell us to execute the op, and return the result.
            if( r != null )
            {
                node = ( r instanceof Frame )
                     ? r.find( aNode )
                     : super.findImpl( aRoot, aNode );
            }
        }

        return node;
    }



    ///////////////////////////////////////////////////////////////////////////
    // event model
    ///////////////////////////////////////////////////////////////////////////

    public boolean sendEventImpl( Event aEvent, EventHandler aSender )
    {
        // Sends an event now, or later when its data holds a positive "delay" in ms. A null event
        // returns false.
        if( aEvent == null )
            return false;

        String  target  = aEvent.getTarget();

        // events for the app (or without a target) are not sent from within the synch thread
        if( Thread.currentThread() == Synchronizer.getInstance().synchThread &&
                     ( target == null || target.equals("app") ))
        {
            return false;
        }

        // does it have a delay?
        String  delay   = (String)aEvent.getData( "delay" );
        // A delay that is not an integer, or is zero or negative, falls through to an immediate
        // send. A delay of "250" queues the event for 250 ms and returns true before it is
        // delivered.
        if( delay != null )
        {
            try
            {
                int delayMs = Integer.parseInt( delay );
                if( delayMs > 0 )
                {
                    String  cancelableStr   = (String)aEvent.getData( "cancelable" );
                    // Cancelable unless the value is exactly "false", compared case-sensitively.
                    boolean cancelable      = cancelableStr == null || !cancelableStr.equals( "false" );

                    DelayedEventAnim    dea    = new DelayedEventAnim( aEvent, aSender );
                    Animator.addAnim( dea, 1000, delayMs, cancelable );
                    return true;
                }
            }
            catch( Exception x )
            {
            }
        }

        return super.sendEventImpl( aEvent, aSender );
    }



    ///////////////////////////////////////////////////////////////////////////
    // ui control methods
    ///////////////////////////////////////////////////////////////////////////
    public static String getResourcePathPrefix()
    {
        return getUiInstance().resourcePathPrefix;
    }

    public static void setResourcePathPrefix( String aPrefix )
    {
        getUiInstance().resourcePathPrefix = aPrefix;
        BitmapFont.setResourcePathPrefix( aPrefix );
    }



    public static String getResourcePath( String aPath )
    {
        if( aPath == null )
            return null;

        UiManager   me  = getUiInstance();
        // Plain concatenation with no separator: prefix "/assets" and "/img/a.png" give
        // "/assets/img/a.png". A null prefix leaves the path as given.
        return me.resourcePathPrefix == null    ? aPath
                                                : (me.resourcePathPrefix+aPath);
    }



    public static Hashtable getScreens()
    {
        getInstance();
        return NodeManager.getRoots();
    }

    public static int getLastScreenW()
    {
        UiManager   me  = getUiInstance();
        return me.lastScreenW;
    }

    public static int getLastScreenH()
    {
        UiManager   me  = getUiInstance();
        return me.lastScreenH;
    }



    public static String getLanguage()
    {
        UiManager   me  = getUiInstance();

        return me.language;
    }

    public static String getLocale()
    {
        getUiInstance();
        HLogger.info( "%%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#" );
        HLogger.info( "locale = "+locale );

        return locale;
    }



    /**
     * Sets the locale. A five-character locale is cut down to its
     * two-letter language.
     * <br><br>
     * When the locale changes, locale specific images and strings are
     * released from memory.
     *
     * @param aLocale the locale, which can be a 5-digit or 2-digit (language only) locale
     */
    public static void setLocale( String aLocale )
    {
        HLogger.info( "setLocale 1 "+aLocale );

        // resolve locale - may take two digit or five digit
        if( aLocale != null && aLocale.length() == 5 )
        {
            // Trimming happens first, so "en_US" becomes "en" and the five-character branch below
            // never matches.
            aLocale = aLocale.substring( 0, 2 );
        }

        HLogger.info( "setLocale 2 "+aLocale );
        if( aLocale != null )
        {
            UiManager   me  = getUiInstance();
            // An unchanged locale releases nothing.
            if( !aLocale.equals( UiManager.locale ))
            {
                // set private locale trigger
                UiManager.locale = aLocale;

                // language follows only two-character values; other lengths update locale alone.
                if( aLocale.length() == 5 )
                    me.language = aLocale.substring( 0, 2 );
                else if( aLocale.length() == 2 )
                    me.language = aLocale;

                // remove locale specific stuff from memory
                synchronized( renderLock )
                {
                    // Released under renderLock, so no frame draws while the strings and images
                    // are dropped.
                    UiFactory.releaseKeyStrings();
                    UiFactory.releaseI18NImages();
                }
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // per-instance properties
    ///////////////////////////////////////////////////////////////////////////
    protected void processProperty( String aName, String aValue )
    {
        // we want to make sure we're in prefix with the
        // clockwork string before we bother calling setClockworkProperty.
        if( aName == null || aValue == null )
            return;

        // Names are lower-cased and the prefix dropped, so "UI_isQwerty" and "clockwork_ISQWERTY"
        // both arrive as "isqwerty". Names with any other prefix are ignored.
        aName = aName.toLowerCase();
        switch( aName.charAt(0))
        {
        case 'c':
            if( aName.startsWith( "clockwork_" ))
                setClockworkProperty( aName.substring("clockwork_".length()), aValue );
            break;

        case 'u':
            if( aName.startsWith( "ui_" ))
                setClockworkProperty( aName.substring("ui_".length()), aValue );
            break;

        default:
            break;
        }
    }



    /**
     * Matching ignores case. For flags, any value other than "true" in any case counts as false. A
     * number that fails to parse leaves its setting unchanged.
     */
    protected void setClockworkProperty( String aName, String aValue )
    {
        if( aName == null || aValue == null )
            return;

        aName = aName.toLowerCase();
        boolean boolVal = aValue.equalsIgnoreCase("true");
        switch( aName.charAt(0))
        {
        case 'a':
            if( aName.equalsIgnoreCase( "autoReleaseKeys" ))
                setAutoReleaseKeys( boolVal );
            else if( aName.equalsIgnoreCase( "autoReleasePointer" ))
                setAutoReleasePointer( boolVal );
            else if( aName.equalsIgnoreCase( "autoReleaseImages" ))
                setAutoReleaseImages( boolVal );
            else if( aName.equalsIgnoreCase( "autoReleaseFonts" ))
                setAutoReleaseFonts( boolVal );
            else if( aName.equalsIgnoreCase( "autoReleasePointerInterval" ))
            {
                try { setAutoReleasePointerInterval( Integer.parseInt( aValue )); }
                catch( Exception x ) {}
            }
            else if( aName.equalsIgnoreCase( "animMaxVelocity" ))
            {
                try { physicsAnimMaxVelocity = Integer.parseInt( aValue ); }
                catch( Exception x ) {}
            }
            break;

        case 'c':
            if( aName.equalsIgnoreCase( "clearsFocus" ))
                setClearsFocus( boolVal );
            else if( aName.equalsIgnoreCase( "clickableScreen" ))
                clickableScreen = boolVal;
            else if( aName.equalsIgnoreCase( "childFocusRequired" ))
                setChildFocusRequired( boolVal );
            else if( aName.equalsIgnoreCase( "cacheBounds" ))
            {
        		try
        		{
        			// The value is "ceiling,floor", for example "800,400". Without a comma the
        			// parse throws and only an error line is printed.
        			int ceiling = Integer.parseInt(aValue.substring(0,aValue.indexOf(",")));
        			int floor   = Integer.parseInt(aValue.substring(aValue.indexOf(",")+1));
        			
        			UiFactory.configureImageCache( ceiling, floor );
        		}
        		catch( Exception x )
        		{
        			System.err.println("Could not parse Clockwork_cacheBounds value "+aValue );
        		}
            }
            else if( aName.startsWith( "charsunderkey" ))
            {
                try
                {
                    // The key number follows the name: "charsunderkey2" sets key 2. Both spellings
                    // of the prefix have the same length, so cutting the lower-cased name works.
                    TextEntry.setCharsUnderKey(
                        Integer.parseInt( aName.substring("charsUnderKey".length())),
                        aValue );
                }
                catch( Exception x ) {}
            }
            break;

        case 'd':
            if( aName.equalsIgnoreCase("deviceHasClearKey"))
            {
                setDeviceHasClearKey( "true".equalsIgnoreCase( aValue ));
            }
            else if( aName.equalsIgnoreCase("defaultTextAlpha"))
            {
                setDefaultTextAlpha( boolVal );
            }
            break;

        case 'i':
            if( aName.equalsIgnoreCase("isQwerty"))
                setQwerty( boolVal );
            else if( aName.equalsIgnoreCase("invertTouchScrolling"))
                setInvertTouchScrolling( boolVal );
            break;

        case 's':
            if( aName.equalsIgnoreCase( "showsFocus" ))
                setShowsFocus( boolVal );
            break;

        case 'u':
            if( aName.equalsIgnoreCase("upperLowerCaseKey") )
            {
                // Only "10"/"star" and "11"/"pound" are accepted; any other value leaves the key
                // unchanged.
                if( aValue.equals("10") ||
                    aValue.equalsIgnoreCase("star") )
                    TextEntry.setUpperLowerCaseKey( 10 );
                else if( aValue.equals("11") ||
                         aValue.equalsIgnoreCase("pound") )
                    TextEntry.setUpperLowerCaseKey( 11 );
            }
            break;

        default:
            break;
        }
    }



    public static void setAutoReleaseImages( boolean aAuto )
    {
        UiManager me = getUiInstance();
        me.autoReleaseImages = aAuto;
    }

    public static void setAutoReleaseFonts( boolean aAuto )
    {
        UiManager me = getUiInstance();
        me.autoReleaseFonts = aAuto;
    }

    public static void setAutoReleaseKeys( boolean aAuto )
    {
        UiManager me = getUiInstance();
        me.autoReleaseKeys = aAuto;
    }

    public static void setAutoReleasePointer( boolean aAuto )
    {
        UiManager me = getUiInstance();
        me.autoReleasePointer = aAuto;
    }

    public static void setAutoReleasePointerInterval( int aMillis )
    {
        UiManager me = getUiInstance();
        me.autoReleasePointerInterval = aMillis;
    }

    public static boolean isSelectOnKeyDown()
    {
        UiManager   me  = getUiInstance();
        return me.selectOnKeyDown;
    }

    public static void setSelectOnKeyDown( boolean aKeyDown )
    {
        UiManager   me  = getUiInstance();
        me.selectOnKeyDown = aKeyDown;
    }
    
    public static boolean isDefaultTextAlpha()
    {
        UiManager   me  = getUiInstance();
        return me.defaultTextAlpha;
    }

    public static void setDefaultTextAlpha( boolean aDta )
    {
        UiManager   me  = getUiInstance();
        me.defaultTextAlpha = aDta;
        // Text reads its own static copy, so set this through here to keep both in step.
        Text.DEFAULT_TEXT_ALPHA = aDta;
    }



    ///////////////////////////////////////////////////////////////////////////
    // ui state methods
    ///////////////////////////////////////////////////////////////////////////

    /** get UI animated */
    public static boolean isUiAnimated()
    {
        UiManager   me      = getUiInstance();

        return me.uiAnimationsEnabled;
    }

    /** sets the UI animated */
    public static void setUiAnimated( boolean aAnimated )
    {
        UiManager   me  = getUiInstance();

        me.uiAnimationsEnabled = aAnimated;
    }



    ///////////////////////////////////////////////////////////////////////////
    // logging settings
    ///////////////////////////////////////////////////////////////////////////
    public static boolean isRenderLogging()
    {
        UiManager   me  = getUiInstance();
        return me.renderLogging;
    }

    public static void setRenderLogging( boolean aDta )
    {
        UiManager   me  = getUiInstance();
        me.renderLogging = aDta;
    }

    public static boolean isInputLogging()
    {
        UiManager   me  = getUiInstance();
        return me.inputLogging;
    }

    public static void setInputLogging( boolean aDta )
    {
        UiManager   me  = getUiInstance();
        me.inputLogging = aDta;
    }

    public static boolean isCacheLogging()
    {
        UiManager   me  = getUiInstance();
        return me.cacheLogging;
    }

    public static void setCacheLogging( boolean aDta )
    {
        UiManager   me  = getUiInstance();
        me.cacheLogging = aDta;

        // The factory keeps its own logging flag, set alongside this one.
        UiFactory.setCacheLogging( aDta );
    }



    ///////////////////////////////////////////////////////////////////////////
    // settings
    ///////////////////////////////////////////////////////////////////////////
    /** returns the minimum pixel jump-threshold enforced for implicit pan events.  */
    public static int getPhysicsAnimMinThreshold()
    {
        UiManager   me  = getUiInstance();
        return me.physicsAnimMinThreshold;
    }

    /** returns the maximum velocity for fling animations. */
    public static int getPhysicsAnimMaxVelocity()
    {
        UiManager   me  = getUiInstance();
        return me.physicsAnimMaxVelocity;
    }

    /** returns the percent by which to decelerate a momentum that is throw. */
    public static int getPhysicsAnimDecelPercent()
    {
        UiManager   me  = getUiInstance();
        return me.physicsAnimDecelPercent;
    }

    /** returns the value by which to decelerate a momentum that is throw. */
    public static int getPhysicsAnimDecelConstant()
    {
        UiManager   me  = getUiInstance();
        return me.physicsAnimDecelConstant;
    }

    /** returns the percent of remaining normal velocity by which to step. */
    public static int getSpringAnimStepPercent()
    {
        UiManager   me  = getUiInstance();
        return me.springAnimStepPercent;
    }

    /** returns the absolute minimum pixels to step per cycle. */
    public static int getSpringAnimStepMin()
    {
        UiManager   me  = getUiInstance();
        return me.springAnimStepMin;
    }



    ///////////////////////////////////////////////////////////////////////////
    // resource release
    ///////////////////////////////////////////////////////////////////////////

    /** instructs all UI factories to release any resources available for release */
    public static void releaseCachedResources()
    {
        Logger.info( "UiManager: releasing cached resources." );
        UiFactory.releaseCachedResources();
    }



    ///////////////////////////////////////////////////////////////////////////
    // misc/compatibility gettors/settors
    ///////////////////////////////////////////////////////////////////////////
    public static boolean getDeviceHasClearKey()
    {
        UiManager   mgr = getUiInstance();
        return mgr.deviceHasClearKey;
    }

    public static void setDeviceHasClearKey( boolean aCleared )
    {
        UiManager   mgr = getUiInstance();
        mgr.deviceHasClearKey = aCleared;
    }

    public static void setInvertTouchScrolling( boolean aInvert )
    {
        UiManager   mgr = getUiInstance();
        mgr.invertTouchScrolling = aInvert;
    }

    public static boolean showsFocus()
    {
        UiManager   mgr = getUiInstance();
        return mgr.showsFocus;
    }

    public static void setShowsFocus( boolean aShow )
    {
        UiManager   mgr = getUiInstance();
        mgr.showsFocus = aShow;
    }

    public static boolean clearsFocus()
    {
        UiManager   mgr = getUiInstance();
        return mgr.clearsFocus;
    }

    public static void setClearsFocus( boolean aClear )
    {
        UiManager   mgr = getUiInstance();
        mgr.clearsFocus = aClear;
        // Menu keeps its own static copy, kept in step here.
        Menu.clearsFocus = aClear;
    }



    public static void setChildFocusRequired( boolean aRequired )
    {
        UiManager   me  = getUiInstance();
        me.childFocusRequired = aRequired;
        // Menu keeps its own static copy, kept in step here.
        Menu.childFocusRequired = aRequired;
    }



    public static boolean getChildFocusRequired()
    {
        UiManager   me  = getUiInstance();
        return me.childFocusRequired;
    }



    public static boolean isQwerty()
    {
        UiManager   mgr = getUiInstance();
        return mgr.isQwerty;
    }

    public static void setQwerty( boolean aQwerty )
    {
        UiManager   mgr = getUiInstance();
        mgr.isQwerty = aQwerty;
    }



    ///////////////////////////////////////////////////////////////////////////
    // render caching & dirty flag
    ///////////////////////////////////////////////////////////////////////////

    /** enables/disables render caching (requires implementations that support caching to honour this) */
    public static void setRenderCaching( boolean aCache )
    {
        UiManager   me  = getUiInstance();
        if( me != null )
        {
            me.renderCachingEnabled = aCache;
        }
    }



    /** returns whether or not drawables should be cached (currently based only on UiManager state) */
    public static boolean isRenderCaching( Rect aCachedRect )
    {
        UiManager   me  = getUiInstance();
        if( me == null )
            return false;

        // Side effect: while caching is disabled for a transition, the asking rect is remembered
        // so finishScreenTransition() can mark it dirty. Only the last such rect is kept.
        if( me.renderCachingEnabled &&
            me.disableRenderCaching &&
            aCachedRect != null )
        {
            me.deniedRenderCacheRect = aCachedRect;
        }

        return me.renderCachingEnabled && !me.disableRenderCaching;
    }



    /** same as isRenderCaching( null ) */
    public static boolean isRenderCaching()
    {
        return isRenderCaching( null );
    }



    ///////////////////////////////////////////////////////////////////////////
    // resource caching
    ///////////////////////////////////////////////////////////////////////////

    /** returns whether or not this particular implementation can abort image requests once they've been made */
    public static boolean canCancelImageRequests()
    {
        UiManager   me = getUiInstance();

        return me == null ? false : me.canCancelImageRequests;
    }



    ///////////////////////////////////////////////////////////////////////////
    // shared transition operation
    ///////////////////////////////////////////////////////////////////////////

    /** enables/disables screen transitions */
    public static void setTransitionsEnabled( boolean aEnabled )
    {
        UiManager   me  = getUiInstance();
        if( me != null )
        {
            me.transitionsEnabled = aEnabled;
        }
    }



    /** true only when transitions enabled */
    public static boolean isTransitionsEnabled()
    {
        UiManager   me = getUiInstance();

        return me == null ? false : me.transitionsEnabled;
    }



    ///////////////////////////////////////////////////////////////////////////
    // shared structural operations
    ///////////////////////////////////////////////////////////////////////////
    /** sets the active screen by name */
    public static void setActiveScreen( String aScreenName )
    {
        UiManager me = getUiInstance();
        if( aScreenName == null )
        {
            me.activeScreen= null;
        }
        else
        {
            Drawable scr = getDrawable( aScreenName );
            if( scr != null )
                me.activeScreen = scr;
        }
    }



    /** sets the last screen by name */
    public static void setLastScreen( String aScreenName )
    {
        UiManager me = getUiInstance();
        if( aScreenName == null )
        {
            me.lastScreen = null;
        }
        else
        {
            Drawable scr = getDrawable( aScreenName );
            if( scr != null )
            {
                me.lastScreen = scr;
                if( !scr.isOverlay())
                    me.lastOpaqueScreen = scr;
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // shared structural operations - getters
    ///////////////////////////////////////////////////////////////////////////
    public static TextEntry getFocusedTextEntry()
    {
        // Does not force a focus leaf, unlike getFocusedRect().
        Rect curFocusLeaf = getFocusedRect( false );
        curFocusLeaf = ( curFocusLeaf instanceof TextEntry )
                         ? (TextEntry)curFocusLeaf
                         : null;
        return (TextEntry)curFocusLeaf;
    }



    /** retrieves the leaf of the menu item that currently has focus */
    public static Rect getFocusedRect()
    {
        return getFocusedRect( true );
    }

    public static Rect getFocusedRect( boolean aForce )
    {
        UiManager   me  = getUiInstance();
        if( me == null )
            return null;

        Drawable screen = me.activeScreen;

        // if there is no active screen, fall back to the last screen
        if( screen == null )
        {
            screen = me.lastScreen;
        }

        Menu menu = null;

        // A Frame is searched through its active child, which counts only if it is a Menu. Any
        // other screen yields null.
        if( screen != null )
        {
            if (screen instanceof Menu)
                menu = (Menu)screen;
            else if (screen instanceof Frame)
            {
                Node child = ((Frame)screen).getActiveScreen();
                if( child instanceof Menu )
                {
                    menu = (Menu)child;
                }
            }
        }

        return menu != null
             ? menu.getFocusLeaf( aForce )
             : null;
    }



    ///////////////////////////////////////////////////////////////////////////
    // synchronization methods
    ///////////////////////////////////////////////////////////////////////////
    private static void logTime( String aSource )
    {
    }



    /**
     * Blocks until the Synchronizer has finished its queued work, unless called
     * from the synch thread or from a loading thread.
     */
    public static void waitForSynch()
    {
        UiManager   me  = getUiInstance();
        if( me == null || !me.synch )
            return;

        Thread curThread = Thread.currentThread();
        if( curThread != Synchronizer.getInstance().synchThread )
        {
            if( me.loadingThreads == null ||
               !me.loadingThreads.contains( curThread ))
            {
                Synchronizer.waitUntilDone();
            }
        }
    }



    /**
     * Returns whether the current thread should route scene-graph changes
     * through the Synchronizer.
     */
    public static boolean synch()
    {
        UiManager   me  = getUiInstance();
        if( me == null || !me.synch )
            return false;

        // the animation thread only synchs when the Animator forces it;
        // the synch thread and loading threads never do
        Thread curThread = Thread.currentThread();

        return (curThread != Animator.getInstance().animThread ||
                         Animator.getInstance().isForceSynch())
            && curThread != Synchronizer.getInstance().synchThread
            && !(me.loadingThreads != null &&
                 me.loadingThreads.contains( curThread ));
    }



    /**
     * Queues a call of aMethod on aRect with the Synchronizer.
     */
    public static void synch( Rect   aRect,
                              String aMethod )
    {
        synch( aRect, aMethod, null, null, null, false, false );
    }



    /**
     * Queues a call of aMethod on aRect with one string argument.
     */
    public static void synch( Rect   aRect,
                              String aMethod,
                              String aArg0 )
    {
        synch( aRect, aMethod, aArg0, null, null, false, false );
    }



    /**
     * Queues a call of aMethod on aRect with two string arguments.
     */
    public static void synch( Rect   aRect,
                              String aMethod,
                              String aArg0,
                              String aArg1 )
    {
        synch( aRect, aMethod, aArg0, aArg1, null, false, false );
    }



    /**
     * Queues a call of aMethod on aRect with up to three string arguments,
     * unless the current thread must not be synchronized.
     */
    public static void synch( Rect   aRect,
                              String aMethod,
                              String aArg0,
                              String aArg1,
                              String aArg2,
                              boolean waitForCompletion,
                              boolean forceSynch )
    {
        // Nothing is queued for rects with synch off or no synchParent.
        if( aRect == null || !aRect.synch || aRect.synchParent == null )
            return;

        UiManager   me  = getUiInstance();
        if( me == null || !me.synch )
            return;

        Thread curThread = Thread.currentThread();

        // forceSynch lets the animation thread queue even when the Animator does not force it. The
        // synch thread and loading threads never queue.
        if((forceSynch ||
            (curThread != Animator.getInstance().animThread ||
                  Animator.getInstance().isForceSynch()))
           && curThread != Synchronizer.getInstance().synchThread
           && !(me.loadingThreads != null &&
                me.loadingThreads.contains( curThread )))
        {
            Synchronizer.addSynch( aRect, aMethod, aArg0, aArg1, aArg2, waitForCompletion );
        }
    }



    /**
     * Queues a call of aMethod on aRect with a list of arguments.
     * The passed in Vector should not be modified afterwards.
     */
    public static void synch( Rect   aRect,
                              String aMethod,
                              Vector aParams )
    {
        synch( aRect, aMethod, aParams, false, false );
    }



    /**
     * Queues a call of aMethod on aRect with a list of arguments, unless the
     * current thread must not be synchronized. The passed in Vector should
     * not be modified afterwards.
     */
    public static void synch( Rect   aRect,
                              String aMethod,
                              Vector aParams,
                              boolean waitForCompletion,
                              boolean forceSynch )
    {
        // Same thread rules as the string-argument form.
        if( aRect == null || !aRect.synch || aRect.synchParent == null )
            return;

        UiManager   me  = getUiInstance();
        if( me == null || !me.synch )
            return;

        Thread curThread = Thread.currentThread();

        if((forceSynch ||
            (curThread != Animator.getInstance().animThread ||
                  Animator.getInstance().isForceSynch()))
           && curThread != Synchronizer.getInstance().synchThread
           && !(me.loadingThreads != null &&
                me.loadingThreads.contains( curThread )))
        {
            Synchronizer.addSynch( aRect, aMethod, aParams, waitForCompletion );
        }
    }



    /**
     * Fires off an showKeyboard request.
     * @param aValue boolean to define if keyboard should be shown or hidden
     */
    public static void showKeyboard( boolean aValue )
    {
        UiManager me = getUiInstance();
        if( me == null || !me.draw )
            return;

        UiRenderer rend = me.lastUiRenderer;
        // Marks a redraw pending without calling redrawUi(), so requestRedraw() makes no call
        // until the next draw() clears the flag.
        if( !me.redrawRequested )
        {
            me.redrawRequested = true;
        }

        if( rend != null )
        {
            HLogger.info( "UiManager.showKeyboard(): "+aValue );
            rend.showKeyboard( aValue );
        }
    }



    public static void setSoftKeyboardVisible( boolean aIsVisible )
    {
        setSoftKeyboardVisible(aIsVisible,false,false);
    }

    public static void setSoftKeyboardVisible( boolean aIsVisible, boolean applyOrientation, boolean aIsLandscape )
    {
        UiManager   mgr = UiManager.getUiInstance();

        if( mgr != null )
        {
            mgr.isSoftKeyboardVisible = aIsVisible;
            scrollToActiveTextEntry( aIsVisible, applyOrientation, aIsLandscape );
        }
    }



    public static boolean isSoftKeyboardVisible()
    {
        UiManager   mgr = UiManager.getUiInstance();

        return mgr == null ? false : mgr.isSoftKeyboardVisible;
    }



    public static void setHardKeyboardVisible( boolean aIsVisible )
    {
        UiManager   mgr = UiManager.getUiInstance();

        if( mgr != null )
            mgr.isHardKeyboardVisible = aIsVisible;
    }



    public static boolean isHardKeyboardVisible()
    {
        UiManager   mgr = UiManager.getUiInstance();

        return mgr == null ? false : mgr.isHardKeyboardVisible;
    }



    /**
     * Called when the soft keyboard is shown or hidden; does nothing here.
     */
    public static void scrollToActiveTextEntry( boolean anIsEnabled, boolean applyOrientation, boolean aIsLandscape )
    {
    }



    ///////////////////////////////////////////////////////////////////////////
    // input handling methods - keys
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This implementation allows an abstract factory method to be used for
     * instantiation of a concrete object in a separate project.
     */
    public HoldEventAnim createHoldEvent( int  x,
                                          int  y,
                                          boolean isKey )
    {
        return new HoldEventAnim( x, y, isKey );
    }


    /** handles a key press */
    public static boolean keyPressed( int aGameAction, int aKeyCode )
    {
        try
        {
            UiManager   me  = getUiInstance();
            if( me == null )
                return false;

            // A new press cancels any hold still pending from the previous one.
            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            me.holdEventHandled = false;
            Drawable scr = me.activeScreen != null
                 ? me.activeScreen
                 : me.lastScreen;

            if( scr != null )
            {
                boolean handled = scr.keyPressed( aGameAction, aKeyCode );

                // A hold timer is armed only when key releases are real. With auto-release,
                // keyReleased follows the press at once and the device's own release is ignored.
                if( handled && !me.autoReleaseKeys )
                {
                    me.holdAnim = me.createHoldEvent( aGameAction, aKeyCode, true );
                    Animator.addAnim( me.holdAnim, 100, 1000 );
                }

                // when keys are auto-released, release the key right away
                if( handled && me.autoReleaseKeys )
                {
                    scr.keyReleased( aGameAction, aKeyCode );
                }

                return handled;
            }
        }
        catch( Exception x )
        {
            System.out.println("Mgr.keyPressed(): exception!");
            x.printStackTrace();
        }

        return false;
    }



    /** handles a key hold */
    public static boolean keyHeld( int aGameAction, int aKeyCode )
    {
        try
        {
            UiManager   me  = getUiInstance();
            if( me == null )
                return false;

            Drawable scr = me.activeScreen != null
                 ? me.activeScreen
                 : me.lastScreen;

            if( scr != null )
            {
                boolean handled = scr.keyHeld( aGameAction, aKeyCode );

                // Makes the matching release be swallowed.
                if( handled )
                    me.holdEventHandled = true;

                return handled;
            }
        }
        catch( Exception x )
        {
            Logger.error("Mgr.keyPressed(): exception!");
            x.printStackTrace();
        }

        return false;
    }



    /** handles a key release */
    public static boolean keyReleased( int aGameAction, int aKeyCode )
    {
        UiManager   me  = getUiInstance();
        if( me == null )
            return false;

        try
        {
            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            Drawable scr = me.activeScreen != null
                 ? me.activeScreen
                 : me.lastScreen;

            // Swallowed when keys auto-release (already sent from keyPressed) or when a hold was
            // handled, so a held key does not also act as a tap.
            if( scr == null ||
                me.autoReleaseKeys ||
                me.holdEventHandled )
            {
                return false;
            }

            return scr.keyReleased( aGameAction, aKeyCode );
        }
        catch( Exception x )
        {
            Logger.error("Mgr.keyReleased(): exception!");
            x.printStackTrace();
        }
        finally
        {
            // Reset even on the early return, so the next press starts clean.
            me.holdEventHandled = false;
        }

        return false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // input handling methods - pointer
    ///////////////////////////////////////////////////////////////////////////

    /** handles a pointer press */
    public static boolean pointerPressed( int aX, int aY )
    {
        return pointerPressed(aX, aY, 2);
    }

    public static boolean pointerPressed( int aX, int aY, final int targetState )
    {
        final UiManager   me  = getUiInstance();

        if( me == null )
            return false;

        try
        {
            // A press resets both the drag origin and the press point. The press point is where a
            // fat-finger release is later delivered.
            me.lastPointerX = aX;
            me.lastPointerY = aY;
            me.lastPressedX = aX;
            me.lastPressedY = aY;

            // pause all text rollers
            Animator.pauseAll( UiFactory.TEXT_CLASS );
            Animator.pauseAll( UiFactory.TEXT_MARQUEE_LIST_ANIMATOR_CLASS );

            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            me.holdEventHandled = false;
            // A selection press arises only on a clickable screen with target state 2, which the
            // two-argument overload passes. It sends the release to the screen.
            me.selectionPress = me.clickableScreen && targetState == 2;

            // Without a last screen the press is dropped and false is returned, with no history,
            // gesture or hold reset.
            if( me.lastScreen != null )
            {
                // History and gesture box restart at each press, so a swipe is measured from this
                // press only, and its time limit starts here.
                me.clearDragHistory();
                me.resetGestureInfo();

                // temp
                me.totalFrameTimes = 0;
                me.numFrames = 0;
                me.lastRenderTime = 0L;

                final Drawable last = me.lastScreen;

                // The screen returns the rect that took the press, or null. That rect is the
                // candidate for the hold and the release.
                me.lastPressedRect = last.pointerEvent( 0,
                                                      aX, aY, 0, 0, targetState, false );

                // only set animation if pressing the touch screen here
                // AND this is when we are not auto-releasing the pointer.
                if( me.lastPressedRect != null )
                {
                    // A hold timer is armed only when the pointer is not auto-released, because
                    // the automatic release would end the press first.
                    if( !me.autoReleasePointer &&
                        me.lastPressedRect.getInputFlag( 27 ))
                    {
                        if( me.inputLogging )
                            Logger.info("BEGIN HOLD: pointerPressed("+aX+","+
                                        aY+","+targetState+") -- handled by: "+
                                        me.lastPressedRect.name );

                        me.holdAnim = me.createHoldEvent( aX, aY, false );
                        Animator.addAnim( me.holdAnim, 100, 1000 );
                    }

                    if( me.inputLogging )
                        Logger.info("pointerPressed("+aX+","+aY+","+targetState+") -- handled by: "+me.lastPressedRect.name);
                }
                else if( me.inputLogging )
                    Logger.info("pointerPressed("+aX+","+aY+","+targetState+") -- handled by NONE.");

                // Automatic release: a thread sends event 3 at the press position after the
                // interval and then asks for a redraw. pointerReleased() ignores device releases
                // while this mode is on.
                if( me.lastPressedRect != null &&
                    me.autoReleasePointer )
                {
                    final UiManager fMe = me;
                    final int       fX  = aX;
                    final int       fY  = aY;
                    final int       fTarget = targetState;

                    // release the pointer automatically after the configured interval
                    new Thread()
                    {
                        public void run()
                        {
                            try { Thread.sleep( fMe.autoReleasePointerInterval ); } catch( Exception x ) {}
                            // Sent to the screen captured at press time, even if another screen
                            // has become last since.
                            last.pointerEvent( 3, fX, fY, 0, 0, fTarget, false );
                            fMe.lastUiRenderer.redrawUi();
                        }
                    }.start();
                }

                // True when some rect took the press.
                return me.lastPressedRect != null;
            }
        }
        catch( Exception x )
        {
            Logger.error("Mgr.pointerPressed(): exception!");
            x.printStackTrace();
        }

        return false;
    }



    /** handles a pointer drag */
    public static boolean pointerDragged( int aX, int aY )
    {
        return pointerDragged( aX, aY, 2 );
    }

    public static boolean pointerDragged( int aX, int aY, int targetState )
    {
        try
        {
            UiManager   me  = getUiInstance();
            if( me == null )
                return false;

            // A stored position of -1 means nothing was pressed, so that move gives a delta of 0.
            // Deltas are measured from the last position that passed the threshold, because the
            // early return below leaves lastPointerX/Y unchanged. With a threshold of 8, two moves
            // of 5 pixels give dX 5 (ignored) and then 10.
            int dX = me.lastPointerX == -1 ? 0 : (aX - me.lastPointerX),
                dY = me.lastPointerY == -1 ? 0 : (aY - me.lastPointerY),
                absDX = dX < 0 ? -dX : dX,
                absDY = dY < 0 ? -dY : dY;

            // The gesture box takes every move, including moves below the drag threshold.
            me.gestureBoxX1 = java.lang.Math.min( aX, me.gestureBoxX1 );
            me.gestureBoxX2 = java.lang.Math.max( aX, me.gestureBoxX2 );
            me.gestureBoxY1 = java.lang.Math.min( aY, me.gestureBoxY1 );
            me.gestureBoxY2 = java.lang.Math.max( aY, me.gestureBoxY2 );

            // The larger start threshold applies until the first accepted drag. After that the
            // continue threshold (1 pixel by default) applies to every move.
            int threshold = me.wasDragged ? me.continueDragThreshold : me.beginDragThreshold;

            if( absDX < threshold && absDY < threshold )
            {
                if( me.inputLogging )
                    Logger.info("pointerDragged("+aX+","+aY+","+targetState+") -- below begin drag threshold, exiting.");

                return false;
            }

            // if this is the first move event having moved beyond DRAG_THRESHOLD,
            // then make sure to only handle one type of movement
            // (i.e., discount the stuttered dX & dY mistakes that happen on the iPhone
            if( !me.wasDragged )
            {
                // Example: dX 12 and dY 5 become dX 12 and dY 0. On a tie, dY is the one dropped.
                if( absDX < absDY )
                    dX = 0;
                else
                    dY = 0;
            }

            // (yes, this can be NULL on the iPhone)
            // (it can also be NULL if a modal dialog is up and the event is for the other screen,
            // so we just catch the null and return without doing anything)
            if( me.lastScreen == null )
                return false;

            // Any accepted move cancels a pending hold, so a hold fires only while the finger
            // stays within the threshold.
            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            Drawable last = me.lastScreen;

            // this code is for devices that implement the phone's touch screen
            // in the opposite direction of the UI -- e.g., moving your finger
            // down moves the screen up.
            if( me.invertTouchScrolling )
            {
                dX = -dX;
                dY = -dY;
            }

            // The history stores deltas after the axis lock and the inversion, and
            // getLastAvgDragX/Y report them that way.
            me.addLastDrag( dX, dY );

            // lastPressedLeaf is NOT set -- OR --
            // if it is set, it's NOT focusable, and
            // all of the parents return FALSE up to Screen...
            long t = System.currentTimeMillis();

            // The first accepted drag is offered to the whole screen. Whichever rect takes it
            // receives every later drag of this gesture directly. If none takes it, RECT_NONE is
            // stored so later drags are not offered to the screen again.
            if( me.lastDraggedRect == null )
            {
                // pause all text rollers
                Animator.pauseAll( UiFactory.TEXT_CLASS );
                Animator.pauseAll( UiFactory.TEXT_MARQUEE_LIST_ANIMATOR_CLASS );

                last = last.pointerEvent( 1,
                                          aX, aY, dX, dY, targetState, false );

                me.lastDraggedRect = (Rect)last;

                if( me.lastDraggedRect != null )
                {
                    me.wasDragged = true;

                    if( me.inputLogging )
                        Logger.info("pointerDragged("+aX+","+aY+","+targetState+") -- handled by "+me.lastDraggedRect.name);
                }
                else
                {
                    if( me.inputLogging )
                        Logger.info("pointerDragged("+aX+","+aY+","+targetState+") -- nobody handled");

                    if( me.RECT_NONE == null )
                    {
                        // RECT_NONE is assigned only here, so it stays null until some drag goes
                        // unhandled. Before that, comparisons against RECT_NONE are comparisons
                        // against null.
                        me.RECT_NONE = (Rect)UiFactory.createNode( "rect" );
                        me.RECT_NONE.name = "RECT_NONE";
                    }

                    me.lastDraggedRect = me.RECT_NONE;
                }
            }
            else if( me.lastDraggedRect == me.RECT_NONE )
            {
                String  event = me.lastPressedRect != null ? me.lastPressedRect.name
                                                           : "NONE";

                if( me.inputLogging )
                    Logger.info("pointerDragged("+aX+","+aY+","+targetState+
                        ") -- handled by NONE - pressed rect not draggable: "+event );
            }
            else
            {
                if( me.inputLogging )
                    Logger.info("pointerDragged("+aX+","+aY+","+targetState+
                        ") -- handled by lastDraggedRect: "+me.lastDraggedRect.name);

                me.lastDraggedRect.handlePointerEvent( 1,
                        aX, aY, dX, dY, null, null, targetState, true );
            }

            t = System.currentTimeMillis();

            // Updated only after an accepted move; see the delta rule above.
            me.lastPointerX = aX;
            me.lastPointerY = aY;

            // True only when a real rect, not the RECT_NONE marker, handled the drag.
            return me.lastDraggedRect != null &&
                   me.lastDraggedRect != me.RECT_NONE;
        }
        catch( Exception x )
        {
            Logger.error("Mgr.pointerDragged(): exception!");
            x.printStackTrace();
        }

        return false;
    }



    /** handles a pointer hold */
    public static boolean pointerHeld( int aX, int aY )
    {
        try
        {
            UiManager   me  = getUiInstance();
            if( me == null )
                return false;

            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            // A hold after a drag, or with nothing pressed, is ignored.
            if( me.lastPressedRect == null || me.wasDragged )
            {
                if( me.inputLogging )
                    Logger.info("pointerHeld("+aX+","+aY+") -- handled by NONE");
                return false;
            }

            // Event 2 goes straight to the pressed rect, not through the screen.
            Rect held = me.lastPressedRect.handlePointerEvent( 2,
                                                              aX, aY, 0, 0, null, null,
                                                            2,
                                                            false );

            if( held != null )
            {
                if( me.inputLogging )
                    Logger.info("END HOLD: pointerHeld("+aX+","+aY+") -- handled by "+me.lastPressedRect.name);

                // restore the pressed rect's state, then clear it to NONE
                if( me.lastPressedRect != null )
                {
                    if( me.lastPressedRect.isFocusable())
                    {
                        me.lastPressedRect.setState( 1 );
                    }
                    else
                    {
                        me.lastPressedRect.setState( 0 );
                    }
                }

                // Both references move off the held rect to RECT_NONE, the marker that release
                // handling keys off. RECT_NONE is null until a drag first goes unhandled, and in
                // that case the release goes to the screen.
                me.lastPressedRect = me.RECT_NONE;
                me.lastDraggedRect = me.RECT_NONE;

                return true;
            }
        }
        catch( Exception x )
        {
            Logger.error("UiManager.pointerHeld()", x );
        }

        return false;
    }





    /** handles a pointer release */
    public static boolean pointerReleased( int aX, int aY )
    {
        return pointerReleased( aX, aY, 1 );
    }

    public static boolean pointerReleased( int aX, int aY, int targetState )
    {
        try
        {
            UiManager   me  = getUiInstance();
            if( me == null )
                return false;

            if( me.holdAnim != null )
            {
                Animator.removeAnim( me.holdAnim );
                me.holdAnim = null;
            }

            // (yes, this can be NULL on the iPhone)
            // (it can also be NULL if a modal dialog is up and the event is for the other screen,
            // so we just catch the null and return without doing anything)
            if( me.lastScreen == null ||
                me.autoReleasePointer )
            {
                if( me.inputLogging )
                    Logger.info("pointerReleased("+aX+","+aY+","+targetState+") -- last screen is NULL, exiting!");
                return false;
            }

            final Drawable last = me.lastScreen;
            Rect handled = null;

            if( me.wasDragged )
            {
                // unpause all text rollers, but let them redraw itself --
                // this fixes a bug in which the text scrolling continues
                // when you flip-flick your finger on a list box
                Animator.unpauseAll( UiFactory.TEXT_CLASS );
                Animator.unpauseAll( UiFactory.TEXT_MARQUEE_LIST_ANIMATOR_CLASS );
            }

            // if we've already got a predetermined lastDraggedRect, send it the release
            handled = me.lastDraggedRect;

            if( me.lastDraggedRect != null &&
                me.lastDraggedRect != me.RECT_NONE )
            {
                if( me.inputLogging )
                    Logger.info("pointerReleased("+aX+","+aY+","+targetState+") -- handled by lastDraggedRect: "+me.lastDraggedRect.name);

                // The drag owner gets the release, with the pressed rect passed along and whether
                // a drag took place.
                handled = me.lastDraggedRect.handlePointerEvent( 3,
                                                                  aX, aY, 0, 0,
                                                                  me.lastPressedRect,
                                                                  me.lastPressedRect,
                                                                  targetState,
                                                                  me.wasDragged );
            }
            else
            // NB: this is triggered by clicks on a clickable screen, also!
            if( me.lastDraggedRect == null || me.selectionPress )
            {
                // With no drag owner, the release goes through the screen like a tap. A selection
                // press also lands here after an unhandled drag.
                handled = last.pointerEvent( 3,
                                             aX, aY, 0, 0, targetState, me.wasDragged );

                if( handled != null )
                {
                    if( me.inputLogging )
                        Logger.info("pointerReleased("+aX+","+aY+","+targetState+") -- handled by "+handled.name);
                }
                else if( me.inputLogging )
                    Logger.info("pointerReleased("+aX+","+aY+","+targetState+") -- handled by NONE");
            }
            else if( me.lastDraggedRect == me.RECT_NONE )
            {
                if( me.lastPressedRect != null )
                {
                    // see if the release is within a finger radius of the pressed rect
                    Rect.Rct pressedRct = me.lastPressedRect.getScreenRect();

                    // Fat-finger test: a square of side 2*fatFingerRadius centred on the release
                    // point. With radius 10 and a release at (100,200), the square is at (90,190)
                    // and is 20x20. A release up to about 10 pixels outside the pressed rect
                    // therefore still counts, and it is delivered at the press coordinates.
                    if( pressedRct.intersects( aX - fatFingerRadius, aY - fatFingerRadius, fatFingerRadius * 2, fatFingerRadius * 2 ))
                    {
                        handled = me.lastPressedRect.handlePointerEvent( 3,
                                                                          me.lastPressedX, me.lastPressedY,
                                                                          0, 0, null, null, targetState, false );
                    }
                    else
                    {
                        // released off the pressed rect -- restore its state
                        if( me.lastPressedRect.isFocusable())
                        {
                            me.lastPressedRect.setState( 1 );
                        }
                        else
                        {
                            me.lastPressedRect.setState( 0 );
                        }
                        // Counted as handled, so the release is consumed even though no click is
                        // delivered.
                        handled = me.lastPressedRect;
                    }
                }

                String event = me.lastPressedRect != null ? me.lastPressedRect.name : "NONE";

                if( me.inputLogging )
                    Logger.info("pointerReleased("+aX+","+aY+","+targetState+") -- handled by lastPressedRect: "+event);

            }

            // checkGesture() must run before the reset below. It reads lastPointerX, which still
            // holds the last accepted drag position, not the release point.
            me.checkGesture();
            // Every release returns press and drag state to idle, with -1 marking "no position".
            me.lastPointerX = -1;
            me.lastPointerY = -1;
            me.lastPressedX = -1;
            me.lastPressedY = -1;
            me.wasDragged   = false;
            me.lastPressedRect = null;
            me.lastDraggedRect = null;
            me.clearDragHistory();

            return handled != null && handled != me.RECT_NONE;
        }
        catch( Exception x )
        {
            Logger.error("Mgr.pointerDragged(): exception!");
            x.printStackTrace();
        }

        return false;
    }



    ///////////////////////////////////////////////////////////////////////////
    // gesture methods
    ///////////////////////////////////////////////////////////////////////////
    protected void clearDragHistory()
    {
        if( lastDragXs != null )
            lastDragXs.removeAllElements();

        if( lastDragYs != null )
            lastDragYs.removeAllElements();

        if( lastDragTimestamps != null )
            lastDragTimestamps.removeAllElements();
    }

    /**
     * Keeps three Vectors aligned by index, so every removal takes the same index from all three.
     * At most MAX_DRAG_HISTORY entries are kept, and entries older than lastDragTimeThreshold (500
     * ms) relative to now are dropped.
     */
    protected void addLastDrag( int aDX, int aDY )
    {
        if( lastDragXs == null )
            lastDragXs = new Vector();
        if( lastDragYs == null )
            lastDragYs = new Vector();
        if( lastDragTimestamps == null )
            lastDragTimestamps = new Vector();

        long curTime = System.currentTimeMillis();

        lastDragXs.addElement( new Integer( aDX ));
        lastDragYs.addElement( new Integer( aDY ));
        lastDragTimestamps.addElement( new Long( curTime ));

        // limit drag-history to five entries max
        while( lastDragXs.size() > MAX_DRAG_HISTORY )
        {
            lastDragXs.removeElementAt( 0 );
            lastDragYs.removeElementAt( 0 );
            lastDragTimestamps.removeElementAt( 0 );
        }

        // drop entries older than lastDragTimeThreshold
        long t = ((Long)lastDragTimestamps.elementAt(0)).longValue();

        while( curTime - t > lastDragTimeThreshold &&
               lastDragTimestamps.size() > 0 )
        {
            lastDragXs.removeElementAt( 0 );
            lastDragYs.removeElementAt( 0 );
            lastDragTimestamps.removeElementAt( 0 );
            t = ((Long)lastDragTimestamps.elementAt(0)).longValue();
        }
    }



    /**
     * Returns the recent horizontal drag delta per move. Stale entries are first pruned from all
     * three histories, so calling this also changes what getLastAvgDragY() sees. Returns 0 when
     * the history is empty or entirely stale.
     */
    public static int getLastAvgDragX()
    {
        UiManager   me = getUiInstance();

        if( me.lastDragTimestamps == null || me.lastDragTimestamps.size() == 0 )
            return 0;

        long    curTime = System.currentTimeMillis(),
                t       = ((Long)me.lastDragTimestamps.elementAt(0)).longValue();

        while( curTime - t > me.lastDragTimeThreshold &&
               me.lastDragTimestamps.size() > 0 )
        {
            me.lastDragXs.removeElementAt( 0 );
            me.lastDragYs.removeElementAt( 0 );
            me.lastDragTimestamps.removeElementAt( 0 );
            if( me.lastDragTimestamps.size() > 0 )
                t = ((Long)me.lastDragTimestamps.elementAt(0)).longValue();
        }

        // xs can be cleared above, so repeat this cutoff
        if( me.lastDragXs == null || me.lastDragXs.size() == 0 )
            return 0;

        // take the larger of the most recent drag and the average over the last drags
        int nDrags = me.lastDragXs.size(),
            i,
            lastDx = ((Integer)me.lastDragXs.elementAt(nDrags-1)).intValue(),
            totalDx= 0,
            avgDx;
        Integer dragX;

        for( i = 0; i < nDrags; i++ )
        {
            dragX = (Integer)me.lastDragXs.elementAt(i);
            totalDx += dragX.intValue();
        }

        // Integer division truncates toward zero: deltas 4, 6 and -2 give 8/3 = 2.
        avgDx = totalDx / me.lastDragXs.size();

        // The latest delta wins only if its magnitude is strictly larger. For 10, 10, 30 the
        // average of 16 loses to 30. For 4, 6, -2 the latest (-2) ties with the average 2, so 2 is
        // returned.
        return java.lang.Math.abs( lastDx ) > java.lang.Math.abs( avgDx ) ? lastDx : avgDx;
    }



    /**
     * Same as getLastAvgDragX() for vertical deltas, and it prunes all three histories the same
     * way.
     */
    public static int getLastAvgDragY()
    {
        UiManager   me = getUiInstance();

        if( me.lastDragTimestamps == null || me.lastDragTimestamps.size() == 0 )
            return 0;

        long    curTime = System.currentTimeMillis(),
                t          = ((Long)me.lastDragTimestamps.elementAt(0)).longValue();

        while( curTime - t > me.lastDragTimeThreshold &&
               me.lastDragTimestamps.size() > 0 )
        {
            me.lastDragXs.removeElementAt( 0 );
            me.lastDragYs.removeElementAt( 0 );
            me.lastDragTimestamps.removeElementAt( 0 );
            if( me.lastDragTimestamps.size() > 0 )
                t = ((Long)me.lastDragTimestamps.elementAt(0)).longValue();
        }

        // ys can be cleared above (YES!), so repeat that cutoff
        if( me.lastDragYs == null || me.lastDragYs.size() == 0 )
            return 0;

        // take the larger of the most recent drag and the average over the last drags
        int nDrags = me.lastDragYs.size(),
            i,
            totalDy= 0,
            lastDy = ((Integer)me.lastDragYs.elementAt(nDrags-1)).intValue(),
            avgDy;
        Integer curDragY;

        for( i = 0; i < me.lastDragYs.size(); i++ )
        {
            curDragY = (Integer)me.lastDragYs.elementAt(i);
            totalDy += curDragY.intValue();
        }

        avgDy = totalDy / me.lastDragYs.size();

        return java.lang.Math.abs( lastDy ) > java.lang.Math.abs( avgDy ) ? lastDy : avgDy;
    }



    protected void resetGestureInfo()
    {
        // The extremes start inverted so that the first min/max taken in pointerDragged() replaces
        // them.
        gestureBoxX1 = java.lang.Integer.MAX_VALUE;
        gestureBoxX2 = java.lang.Integer.MIN_VALUE;

        gestureBoxY1 = java.lang.Integer.MAX_VALUE;
        gestureBoxY2 = java.lang.Integer.MIN_VALUE;

        gestureStartTime   = System.currentTimeMillis();
    }



    /**
     * Swipe test on release. On a 320x480 screen the box must be wider than 96 pixels and less
     * than 96 high, and the release must come within gestureTimeLimit of the press. The last drag
     * point must also lie within gestureEndThreshhold of the box's right edge (swipeRight) or left
     * edge (swipeLeft), with right tested first. It uses lastScreen directly; pointerReleased()
     * has already returned when that is null.
     */
    private void checkGesture()
    {
        // a swipe is wider than 30% of the screen, lower than a fifth of the
        // screen height, and finishes within the gesture time limit
        if( gestureBoxX2 - gestureBoxX1 > (lastScreenW * 30 / 100) &&
            gestureBoxY2 - gestureBoxY1 < lastScreenH / 5 &&
            System.currentTimeMillis() - gestureStartTime < gestureTimeLimit )
        {
            // released near the right edge of the gesture box
            if( Math.abs( gestureBoxX2 - lastPointerX ) < gestureEndThreshhold )
            {
                lastScreen.handleEvent( UiFactory.createEvent("swipeRight"), null );
            }

            // released near the left edge of the gesture box
            else
            if( Math.abs( gestureBoxX1 - lastPointerX ) < gestureEndThreshhold )
            {
                lastScreen.handleEvent( UiFactory.createEvent("swipeLeft"), null );
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // screen transition-methods
    ///////////////////////////////////////////////////////////////////////////
    private void calculateTransitionWindow( Drawable aLast, Drawable aNext )
    {
        // The default window is the whole renderer area, or 0x0 without a renderer. A 0x0 window
        // makes updateScreenTransition() skip the window clip.
        transitionWindowX = 0;
        transitionWindowY = 0;
        transitionWindowW = lastUiRenderer != null ? lastUiRenderer.getUiWidth() : 0;
        transitionWindowH = lastUiRenderer != null ? lastUiRenderer.getUiHeight() : 0;

        if( aLast == null ||
            aNext == null )
        {
            return;
        }

        int[]   selfTransCoords = null,
                lastScreenCoords = null,
                nextScreenCoords = null;

        // Window arrays hold two corners {x1, y1, x2, y2}, so width is x2-x1. For example, {0, 40,
        // 320, 480} gives a window at (0,40) that is 320x440.
        selfTransCoords = aLast.getSelfTransWindow();
        nextScreenCoords= aNext.getTransWindow();

        if( aLast.isOverlay() && nextScreenCoords != null )
        {
            // if last is an overlay, use next's coords
            transitionWindowX = nextScreenCoords[0];
            transitionWindowY = nextScreenCoords[1];
            transitionWindowW = nextScreenCoords[2] - nextScreenCoords[0];
            transitionWindowH = nextScreenCoords[3] - nextScreenCoords[1];
        }
        else
        // a transition of a screen to itself uses its self-trans coords
        if( aLast == aNext && selfTransCoords != null )
        {
            transitionWindowX = selfTransCoords[0];
            transitionWindowY = selfTransCoords[1];
            transitionWindowW = selfTransCoords[2] - selfTransCoords[0];
            transitionWindowH = selfTransCoords[3] - selfTransCoords[1];
        }
        else
        {
            // If only one of the two screens defines a window, the full-area default stays.
            lastScreenCoords= aLast.getTransWindow();

            // if last and next are both defined, union their coords
            if( lastScreenCoords != null &&
                nextScreenCoords != null )
            {
                // Union of both windows: {0,40,320,480} and {0,0,320,400} give (0,0) at 320x480.
                transitionWindowX = Math.min( lastScreenCoords[0], nextScreenCoords[0] );
                transitionWindowY = Math.min( lastScreenCoords[1], nextScreenCoords[1] );
                transitionWindowW = Math.max( lastScreenCoords[2], nextScreenCoords[2] ) - transitionWindowX;
                transitionWindowH = Math.max( lastScreenCoords[3], nextScreenCoords[3] ) - transitionWindowY;
            }
        }
    }



    /**
     * Sets the type and direction of the next transition to occur when possible.
     */
    public static void setTransition( int aType,
                                      int aDirection )
    {
        UiManager   me = getUiInstance();
        if( me != null )
        {
            me.transitionType = aType;
            me.transitionDir  = aDirection;
        }
    }



    /** call this method to quickly capture the "before" screen and ready for a trans */
    public static void initTransition()
    {
        // Captures the current screen so it can transition into itself. Nothing happens while
        // drawing is off or the last screen is an overlay. When transitions are off, one is
        // running or already forced, or no type is set, only the Animator is cleared.
        UiManager me = getUiInstance();
        if( me != null &&
            me.draw &&
          (me.lastScreen == null || !me.lastScreen.isOverlay()) )
        {
            Animator.removeAll();
            if( me.lastScreen == null ||
                me.lastUiRenderer == null ||
                me.transitioning ||
                me.forceTransition ||
                !isTransitionsEnabled() ||
                me.transitionType == UiManager.TRANS_NONE )
            {
                return;
            }

            synchronized( renderLock )
            {
                // startScreenTransition() takes startBuffer and endBuffer, and the capture is
                // skipped if none was obtained.
                me.startScreenTransition();

                if( me.startBuffer != null )
                {
                    // Capture the last screen
                    if( me.lastScreen.isOverlay())
                        me.drawScreen( me.lastOpaqueScreen, false, true, me.startBuffer.getGraphics());
                    // For an overlay, the opaque underlay is drawn first so the captured image
                    // matches what was on screen.
                    me.drawScreen( me.lastScreen, false, true, me.startBuffer.getGraphics());
                }

                // Calculate transitionWindow coordinates
                me.calculateTransitionWindow( me.lastScreen, me.lastScreen );

                // Restarts the screen's state, and animations started by activate() are removed again.
                me.lastScreen.deactivate();
                me.lastScreen.activate();
            }
            Animator.removeAll();

            // forceTransition makes the next draw() of this same screen animate from the captured
            // image. transitioning is cleared so that draw starts the transition, and the redraw
            // thread started above leaves its loop.
            me.forceTransition = true;
            me.transitioning = false;
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // UI update methods
    ///////////////////////////////////////////////////////////////////////////

    public static Rect.Rct getDirtyRect()
    {
        UiManager   me  = getUiInstance();
        return me.dirtyRect;
    }

    /**
     * Requests a redraw from the last registered UiRenderer, unless one is
     * already pending.
     */
    public static void requestRedraw()
    {
        UiManager me = getUiInstance();
        // Coalesces requests: only the first between two draw() calls reaches the renderer. A
        // request made before any draw() sets the flag but finds no renderer.
        if( me != null &&
            me.draw &&
           !me.redrawRequested )
        {
            me.redrawRequested = true;
            UiRenderer rend = me.lastUiRenderer;

            if( rend != null )
            {
                rend.redrawUi();
            }
        }
    }



    /** threads call this to apply layout to a screen, thus allowing each UiRenderer to re-synchronize */
    public static void layout( String aScreenName,
                               UiRenderer aUiRenderer )
    {
        // A Frame root lays out its active screen, since getScreen() resolves it that way.
        int screenW = aUiRenderer.getUiWidth(),
            screenH = aUiRenderer.getUiHeight();

        // redraw with layout
        Screen  scr = getScreen( aScreenName );

        if( scr != null )
        {
            scr.layout( 0, 0, screenW, screenH, true );
        }
    }



    /** adds the given area to the dirty rectangle */
    public static void addDirtyRect( int aX, int aY, int aW, int aH )
    {
        UiManager me = getUiInstance();

        // Null after each draw(), so the first call in a frame starts a new rect and later calls
        // grow it to the union.
        if( me.dirtyRect == null )
        {
            me.dirtyRect = UiFactory.getRct();
            me.dirtyRect.set( aX, aY, aW, aH );
        }
        else me.dirtyRect.setToUnion( aX, aY, aW, aH );
    }



    /** threads (e.g, the animation thread) call this to redraw the UI in-thread at the end */
    public static void draw( String     aScreenName,
                             GGraphics g,
                             UiRenderer aUiRenderer,
                             boolean    aForce )
    {
        // Renders one frame of aScreenName into g, and the renderer passed here becomes the one
        // that receives redraw requests. Nothing happens if any argument is null or drawing is
        // off.
        UiManager   me  = getUiInstance();
        if( me == null ||
            aScreenName == null ||
            g == null ||
            aUiRenderer == null )
        {
            return;
        }

        if( !me.draw )
        {
            Logger.info("UiManager.draw(): draw is false, exiting!");
            return;
        }

        // Cleared both before and after drawing, so a request made during this frame still reaches
        // redrawUi() and does not block later requests.
        me.redrawRequested = false;

        // update to latest time
        long    t = 0;

        t = System.currentTimeMillis();

        try
        {
            if( me.dirtyRect != null )
            {
                // The dirty rect goes back to the factory every frame, and addDirtyRect() starts a
                // new one on its next call.
                UiFactory.releaseRct( me.dirtyRect );
                me.dirtyRect = null;
            }

            int screenW = aUiRenderer.getUiWidth(),
                screenH = aUiRenderer.getUiHeight();

            // check to see if dimensions changed. if so, we must:
            // 1) release transition buffers
            // 2) force full-draw
            // 3) update lastScreen* values
            boolean resolutionChanged = screenW != me.lastScreenW ||
                                        screenH != me.lastScreenH;
            boolean forceReLayout     = false;
            // A new size invalidates everything sized for the old one: full redraw, relayout, and
            // any running transition is cut off and its buffers freed. The first draw always lands
            // here because lastScreenW/H start at 0.
            if( resolutionChanged )
            {
                aForce = true;
                forceReLayout = true;
                me.transitioning = false;
                me.forceTransition = false;

                // release transition buffers
                if( me.startBuffer != null )
                {
                    UiFactory.releaseBuffer( me.startBuffer, "UI.startBuffer", null );
                    me.startBuffer = null;
                }
                if( me.endBuffer != null )
                {
                    UiFactory.releaseBuffer( me.endBuffer, "UI.endBuffer", null );
                    me.endBuffer = null;
                }
            }

            // store last renderer
            me.lastUiRenderer = aUiRenderer;

            // The drag start threshold scales with the short side: 320x480 gives 8 pixels and
            // 480x800 gives 13.
            me.beginDragThreshold   =  (screenW < screenH ? screenW : screenH) / 36;

            Node    root;
            root = getRoot( aScreenName );
            if( root == null )
                return;

            Drawable scr = ( root instanceof Drawable )
                 ? (Drawable)root
                 : null;

            if( scr == null )
                return;

            // screenChanged is false on the first draw, when there is no last screen. The first
            // screen therefore never transitions and gets no ON_SCREEN_CHANGED from here.
            boolean screenChanged = me.lastScreen != null &&
                                    scr != me.lastScreen,
                    newScreenIsOverlay = scr.isOverlay();

            if( screenChanged )
            {
                aUiRenderer.showKeyboard( false );
            }

            if( screenChanged || resolutionChanged )
            {
                if( root instanceof Frame )
                    ((Frame)root).validateResolution( screenW, screenH );

                if( newScreenIsOverlay &&
                    me.lastOpaqueScreen instanceof Frame )
                {
                    ((Frame)me.lastOpaqueScreen).validateResolution( screenW, screenH );
                }

                // RECT_NONE is a leaf-level rect that must
                // be reset whenever a new screen is loaded -- this allows us to key off
                // of it to determine whether or not we should return to base state
                // when pointer-released or pointer-held are received.
                me.lastPressedRect = me.RECT_NONE;
                me.lastDraggedRect = null;
            }

            // update
            me.lastScreenW = screenW;
            me.lastScreenH = screenH;

            // create transition IMMEDIATELY -- BEFORE we set lastScreen to scr
            boolean doTrans =   isTransitionsEnabled() && me.transitionType != TRANS_NONE &&
                                !newScreenIsOverlay &&
                                (screenChanged || me.forceTransition);

            // Overlays never transition. A forced transition from initTransition() also runs when
            // the screen is unchanged.
            if( doTrans )
            {
                // initScreenTransition() sets lastScreen itself, so the activation block below is
                // skipped on this frame.
                me.initScreenTransition( scr, forceReLayout );
            }

            // if transitioning, update and return
            if( me.transitioning )
            {
                // While a transition runs, each draw() paints only the next step. Overlays,
                // activation and ON_SCREEN_CHANGED wait until it ends.
                me.updateScreenTransition( g );
                return;
            }

            // handle overlays:
            // if new screen is overlay, last screen is NOT overlay, but screen changed,
            // or if resolution changed, prep overlay
            boolean lastScreenIsOverlay = me.lastScreen != null && me.lastScreen.isOverlay(),
                    prepOverlay = false;
            if( newScreenIsOverlay )
            {
                // The underlay image is rebuilt only when entering an overlay from an opaque
                // screen, or after a resize. Moving between overlays keeps the existing image.
                if( (!lastScreenIsOverlay && screenChanged) || resolutionChanged )
                    prepOverlay = true;
            }
            if( prepOverlay )
            {
                me.initOverlay( forceReLayout );
            }
            if( newScreenIsOverlay )
            {
                me.updateOverlay( scr, aForce, g );
            }
            else
            {
                // For an opaque screen, startBuffer would only be the overlay underlay cache,
                // which no longer applies.
                me.lastOpaqueScreen = scr;

                // a screen that is NOT an overlay doesn't need the overlay cache
                if( me.startBuffer != null )
                {
                    UiFactory.releaseBuffer( me.startBuffer, "UI.startBuffer", null );
                    me.startBuffer = null;
                }
            }

            // Re-enabled here because transition or overlay setup may have disabled the Animator.
            Animator.enableAnimator();
            me.disableRenderCaching = false;

            // deactivate the previous screen
            if( screenChanged )
            {
                // Deactivation releases the old screen's resources and clears all animations
                // before the new screen activates.
                me.deactivateScreen( me.lastScreen );
            }

            // activate the new screen and make it the last screen
            if( me.lastScreen != scr )
            {
                me.activateScreen( scr );

                me.lastScreen = scr;
                Logger.info("Setting last screen to: "+aScreenName );

                // Hides the keyboard when the new screen has no focused text entry.
                if( getFocusedTextEntry() == null )
                {
                    aUiRenderer.showKeyboard( false );
                }
            }

            // Drawn after activation, so the screen draws in its active state.
            me.drawScreen( scr, forceReLayout, aForce, g );

            if( screenChanged )
            {
                // Sent after the first normal draw of the new screen. A change that went through a
                // transition gets it from finishScreenTransition() instead.
                Event   event = UiFactory.ON_SCREEN_CHANGED;
                scr.handleEvent( event, null );
            }
        }
        catch( Throwable x )
        {
            // Catches any Throwable, including a second OutOfMemoryError from drawScreen(), and
            // still resets the redraw flag below.
            Logger.error("Mgr.draw(): exception! "+x);
            x.printStackTrace();
        }

        if( me.renderLogging )
            Logger.stopTiming( "DRAW TOTAL" );

        me.redrawRequested = false;
    }



    /**
     * Lays out and draws one screen into aGraphics under renderLock, clipped to the last screen
     * size; prerender() and postrender() run inside the lock too. A null screen or graphics draws
     * nothing, so a missing lastOpaqueScreen is passed over.
     */
    protected void drawScreen( Drawable aScreen,
                               boolean  aLayout,
                               boolean  aForce,
                               GGraphics aGraphics )
    {
        if( aScreen == null || aGraphics == null )
            return;

        aGraphics.setClip( 0, 0, lastScreenW, lastScreenH );

        synchronized( renderLock )
        {
            aScreen.prerender( 0 );

            if( renderLogging )
            {
                Logger.startTiming( "draw - layout" );
            }
            aScreen.layout( 0, 0, lastScreenW, lastScreenH, aLayout );
            if( renderLogging )
            {
                Logger.stopTiming( "draw - layout" );
            }

            if( renderLogging )
            {
                Logger.startTiming( "draw - draw" );
            }
            // catch out of memory, release resources, and try again, once.
            try
            {
                aScreen.draw( 0, 0, aForce, null, aGraphics, null );
            }
            catch( OutOfMemoryError ex )
            {
                // Retried once after freeing cached resources. A second OutOfMemoryError goes to
                // the caller.
                Logger.info( "Out of memory in draw" );
                releaseCachedResources();
                aScreen.draw( 0, 0, aForce, null, aGraphics, null );
            }

            if( renderLogging )
            {
                Logger.stopTiming( "draw - draw" );
            }

            aScreen.postrender();
        }
    }


    /**
     * Activates a screen and sets its state to 1. Two cases keyed on screen names force dirty
     * flags, and in one case a layout, so the screen being entered does not draw with stale navbar
     * coordinates or the previous screen's background.
     */
    protected void activateScreen( Drawable aActiveScreen )
    {
        // Under renderLock, as the states' threads change the screens' nodes.
        if( aActiveScreen != null ) synchronized( renderLock )
        {
            aActiveScreen.activate();

            // set the dirty flags on the new tab menu, otherwise, when it draws,
            // it renders with the transparent background of the previous menu.
            if( lastOpaqueScreen != null &&
                lastOpaqueScreen instanceof Frame )
            {
                Frame frame = (Frame)lastOpaqueScreen;
                if( frame.getName().equals("Category") &&
                    frame.activeScreen != null &&
                    frame.activeScreen.getName().equals("landscape") )
                {
                    Rect navRect = UiManager.findSpecifiedRect( aActiveScreen.getName(), "navbar" );
                    if( navRect != null && aActiveScreen instanceof Screen &&
                        navRect.rect != null &&
                        navRect.rect.w < lastScreenW )
                    {
                        ((Screen)aActiveScreen).dirtyFlags |= 8;
                        navRect.dirtyFlags |= 0x20;
                    }
                }
            }
            else
            if( lastOpaqueScreen != null &&
                lastOpaqueScreen.getName().equals("Settings") )
            {
                String screenName = aActiveScreen.getName();

                // if we're going to the category pane, we need to
                // make sure the navbar has been laid out (with correct coords)
                if( screenName.equals( "Category" ))
                {
                    Rect navRect = UiManager.findSpecifiedRect( screenName, "navbar" );
                    if( navRect != null )
                    {
                        aActiveScreen.setDirty();
                        navRect.dirtyFlags |= 0x20;

                        aActiveScreen.layout( 0, 0,
                            UiManager.getScreenRect().w,
                            UiManager.getScreenRect().h,
                            true );
                    }
                }
            }

            aActiveScreen.setState( 1 );
        }
    }



    protected void deactivateScreen( Drawable aLastScreen )
    {
        // Under renderLock: a state's thread that changes a node meanwhile would meet its
        // released rects.
        if( aLastScreen != null ) synchronized( renderLock )
        {
            // before we swap that out, set the
            // _now_ inactive leaf to IDLE
            aLastScreen.setState( 0 );
            aLastScreen.deactivate();

            // Resources are released on every deactivation, so a screen that is returned to
            // reloads what it needs.
            aLastScreen.releaseResources();

            // kill all animations and re-enable the Animator
            Animator.removeAll();
            Animator.enableAnimator();
        }
    }


    /**
     * Renders the opaque screen under an overlay into startBuffer, allocating it at the last
     * screen size on first use. A running transition is cancelled because transitions use the same
     * startBuffer.
     */
    protected void initOverlay( boolean aLayout )
    {
        // Allocate offscreen buffers if necessary.
        if( startBuffer == null )
        {
            startBuffer = UiFactory.getBuffer( lastScreenW, lastScreenH, "UI.startBuffer", null );
        }

        // Disable transition animation.
        if( transitionAnimator != null )
        {
            transitionAnimator.cancel();
            transitionAnimator = null;
        }

        // Enable animations
        Animator.enableAnimator();

        // Draw the underlying screen
        drawScreen( lastOpaqueScreen, aLayout, true, startBuffer.getGraphics());
    }



    /**
     * Paints the cached underlay before the overlay draws itself. Forced frames copy the whole
     * buffer. Other frames copy it only inside the overlay's external dirty rect, and nothing when
     * there is none.
     */
    protected void updateOverlay( Drawable aScreen,
                                  boolean        aForce,
                                  GGraphics      aG )
    {
        if( aForce )
        {
            aG.drawImage( startBuffer, 0, 0 );
        }
        else
        {
            // IS THERE ANY DIRTY RECT?  if external rect is null, and aForce false,
            // then we can probably shortcut.
            Rect.Rct dirtyRect = aScreen.getExternalDirtyRect();

            if( !aForce && dirtyRect != null )
            {
                aG.setClip( dirtyRect.x, dirtyRect.y, dirtyRect.w, dirtyRect.h );
            }

            if( (aForce || dirtyRect != null) && startBuffer != null )
            {
                aG.drawImage( startBuffer, 0, 0 );
            }
        }
    }


    /**
     * Builds both transition images and makes aScreen the last and last opaque screen. The order
     * matters: the old screen is drawn into startBuffer and deactivated before the new one is
     * activated and drawn into endBuffer.
     */
    protected void initScreenTransition( final Drawable aScreen,
                                         boolean        aLayout )
    {
        startScreenTransition();

        // Render underlying screen to offscreen image
        if( !forceTransition )
        {
            // Render last (underlying) screen to offscreen image
            drawScreen( lastOpaqueScreen, aLayout, true, startBuffer.getGraphics());

            // calc transition window coords
            calculateTransitionWindow( lastOpaqueScreen, aScreen );
            deactivateScreen( lastOpaqueScreen );
        }
        else
        {
            // Forced transition: startBuffer was already filled by initTransition(), so only the
            // window is computed.
            calculateTransitionWindow( lastOpaqueScreen, aScreen );
        }

        // While the buffers are rendered, isRenderCaching() returns false and remembers the last
        // rect it refused. finishScreenTransition() marks that rect dirty.
        disableRenderCaching = true;

        deactivateScreen( lastScreen );
        activateScreen( aScreen );

        drawScreen( aScreen, aLayout, true, endBuffer.getGraphics() );

        if( (transitionDir == TRANS_LEFT || transitionDir == TRANS_RIGHT) &&
             vertTransGradient == null )
        {
            // Gradient size comes from the short and long sides. 320x480 gives a 21x120 strip for
            // left/right, tiled down the window height; up/down use the 120x21 shape. Each is
            // built once and reused afterwards.
            int minDim = lastScreenW > lastScreenH ? lastScreenH : lastScreenW,
                maxDim = lastScreenW < lastScreenH ? lastScreenH : lastScreenW;

            vertTransGradient = UiUtil.createGradientImage( minDim / 15, maxDim / 4, 0, 1073741824,
                    0, 1073741824 );
        }

        if( (transitionDir == TRANS_UP || transitionDir == TRANS_DOWN) &&
             horizTransGradient == null )
        {
            int minDim = lastScreenW > lastScreenH ? lastScreenH : lastScreenW,
                maxDim = lastScreenW < lastScreenH ? lastScreenH : lastScreenW;

            horizTransGradient = UiUtil.createGradientImage(
                    maxDim / 4, minDim / 15, 0, 1073741824,
                    0, 1073741824 );
        }

        disableRenderCaching = false;

        // From here on the new screen is current, even though frames still show the animation.
        lastScreen = aScreen;
        lastOpaqueScreen = aScreen;
        forceTransition = false;

        deniedRenderCacheRect = null;
    }



    /** initializes a screen transition -- sets flags and starts animating -- NB: NOT for overlays! */
    protected void startScreenTransition()
    {
        // Sets a transition running: the Animator is disabled, the step is reset, buffers are
        // taken at renderer size if absent, and a redraw thread is started unless one is still
        // running. Does nothing without a transition type or while drawing is off.
        if( transitionType == TRANS_NONE || !draw )
            return;

        if( transitioning )
        {
            // we will finish this last transition and
            // init the next one when we start rendering again.
        }

        try
        {
            Animator.disableAnimator();
            transitioning = true;
            transitionStep = 0;

            int width = lastUiRenderer.getUiWidth();
            int height = lastUiRenderer.getUiHeight();

            // always start-buffer
            if( startBuffer == null )
            {
                startBuffer = UiFactory.getBuffer( width, height, "UI.startBuffer", null );
            }

            if( endBuffer == null )
            {
                endBuffer = UiFactory.getBuffer( width, height, "UI.endBuffer", null );
            }

            // A thread that has left its loop is replaced, since a Java Thread cannot be started
            // twice.
            if( transitionAnimator == null ||
                !transitionAnimator.running())
            {
                transitionAnimator = new ScreenTransitionAnimator();
                transitionAnimator.start();
            }
        }
        catch( Exception x )
        {
        }
    }



    /**
     * Paints one transition frame per draw(). The step equal to numTransitionSteps paints the end
     * image and finishes.
     */
    protected void updateScreenTransition( GGraphics aGraphics )
    {
        logTime("updateScreenTransition start");

        try
        {
            // always set to false
            forceTransition = false;

            int   width = transitionWindowW;
            int   height= transitionWindowH;
            int   stepX = transitionWindowX;
            int   stepY = transitionWindowY;

            boolean isCover = transitionType == TRANS_COVER;
            boolean isReveal= transitionType == TRANS_REVEAL;

            // Incremented before the easing, so the first frame already moves and step
            // numTransitionSteps is the last one painted.
            transitionStep++;

            // Calculate the eased step for the transition.
            int xStep = transitionStep * 4096 / numTransitionSteps;
            // Quadratic ease in 12-bit fixed point. xStep rises from 0 to 4096 in even steps, and
            // squaring then shifting right by 12 keeps it in 0..4096 but makes it start slowly.
            // With 11 steps, step 1 gives 372 then 33, step 6 gives 2234 then 1218, and step 11
            // gives 4096. For a 480-pixel window that is an offset of 3, 142 and 480 pixels.
            xStep = xStep * xStep >> 12;
            stepX = width * xStep >> 12;
            stepY = height * xStep >> 12;

            // only clip when the transition window has a size
            if( width != 0 && height != 0 )
            aGraphics.setClip( transitionStep == numTransitionSteps ? 0 : transitionWindowX,
                               transitionStep == numTransitionSteps ? 0 : transitionWindowY,
                               transitionStep == numTransitionSteps ? endBuffer.getWidth() : width,
                               transitionStep == numTransitionSteps ? endBuffer.getHeight() : height );

            // Render the transition based on the transition direction.
            if( transitionStep == numTransitionSteps )
            {
                // The last step paints the whole end image under a clip covering the full buffer,
                // so nothing of the window clip or the start image is left, and then tears the
                // transition down.
                aGraphics.drawImage( endBuffer, 0, 0 );
                finishScreenTransition();
            }
            else
            {
                int diff;
                switch( transitionDir )
                {
                case TRANS_LEFT: // Transition left
                    if( isCover || isReveal )
                    {
                        aGraphics.drawImage( startBuffer, isCover ? 0 : -stepX, 0 );
                        aGraphics.drawImage( endBuffer, isReveal ? 0 : width - stepX, 0 );
                    }
                    else
                    {
                        // Slide left: the old screen, clipped to the shrinking left part, moves at
                        // half the speed of the new one. The gradient strip is tiled down the seam
                        // between them.
                        diff = width - stepX;

                        aGraphics.setClip( transitionWindowX, transitionWindowY, diff, height );
                        aGraphics.drawImage( startBuffer, -stepX / 2, 0 );

                        if( vertTransGradient != null )
                            for( int row = 0; row < height; row += vertTransGradient.getHeight() )
                            {
                                aGraphics.drawImage( vertTransGradient, transitionWindowX + diff -
                                    vertTransGradient.getWidth(),
                                    transitionWindowY + row );
                            }

                        aGraphics.setClip( transitionWindowX + diff, transitionWindowY, stepX, height );
                        aGraphics.drawImage( endBuffer, diff, 0 );
                    }

                    break;

                case TRANS_RIGHT: // Transition right
                    if( isCover || isReveal )
                    {
                        aGraphics.drawImage( startBuffer, isReveal ? 0 : stepX, 0 );
                        aGraphics.drawImage( endBuffer, isCover ? 0 : -width + stepX, 0 );
                    }
                    else
                    {
                        // Draw next screen
                        diff = width - stepX;

                        // Slide right: the new screen enters from the left, drawn offset by half
                        // the remaining width, and the old screen is pushed right inside the
                        // remaining region.
                        aGraphics.setClip( transitionWindowX + stepX, transitionWindowY, diff, height );
                        aGraphics.drawImage( startBuffer, stepX, 0 );

                        aGraphics.setClip( transitionWindowX, transitionWindowY, stepX, height );
                        aGraphics.drawImage( endBuffer, -diff / 2, 0 );

                        if( vertTransGradient != null )
                            for( int row = 0; row < height; row += vertTransGradient.getHeight() )
                            {
                                aGraphics.drawImage( vertTransGradient, stepX - vertTransGradient.getWidth(),
                                        transitionWindowY + row );
                            }
                    }

                    break;

                case TRANS_UP: // Transition up
                    if( isCover || isReveal )
                    {
                        aGraphics.drawImage( startBuffer, 0, isCover ? 0 : -stepY );
                        aGraphics.drawImage( endBuffer, 0, isReveal ? 0 : height - stepY );
                    }

                    break;

                case TRANS_DOWN: // Transition down
                    if( isCover || isReveal )
                    {
                        aGraphics.drawImage( endBuffer, 0, isCover ? 0 : -height + stepY );
                        aGraphics.drawImage( startBuffer, 0, isReveal ? 0 : stepY );
                    }

                    break;

                default:
                    break;
                }
            }
        }
        catch( Exception x )
        {
            Logger.error("Mgr.updateScreenTransition(): exception! "+x);
            x.printStackTrace();
            // end the transition so later frames draw normally
            if( transitioning )
                finishScreenTransition();
        }

        logTime("updateScreenTransition stop");
    }



    /** cleans up a screen transition by returning offscreen buffers and setting flags to their original values */
    protected void finishScreenTransition()
    {
        // ON_SCREEN_CHANGED for a transitioned change is sent here, before the buffers are
        // released.
        if( lastScreen != null )
            lastScreen.handleEvent( UiFactory.ON_SCREEN_CHANGED, null );

        // stop the transition animator
        if( transitionAnimator != null )
        {
            transitionAnimator.cancel();
            transitionAnimator = null;
        }

        transitioning = false;
        disableRenderCaching = false;
        
        // re-enable animations
        Animator.enableAnimator();
        
        // Release transition buffers
        UiFactory.releaseBuffer( startBuffer, "UI.startBuffer", null );
        UiFactory.releaseBuffer( endBuffer, "UI.endBuffer", null );
        startBuffer = null;
        endBuffer   = null;

        // Set last Node dirty flag that had caching denied
        if( deniedRenderCacheRect != null )
            deniedRenderCacheRect.setDirty( 15 );


        // Mark the screen dirty since
        // it was drawn to another buffer
        if( lastScreen != null )
            lastScreen.setDirty();

        // RECT_NONE is a leaf-level rect that must
        // be reset whenever a new screen is loaded -- this allows us to key off
        // of it to determine whether or not we should return to base state
        // when pointer-released or pointer-held are received.
        lastPressedRect = RECT_NONE;
        lastDraggedRect = null;
        // This redraw paints the new screen normally, now that transitioning is false.
        lastUiRenderer.redrawUi();

        deniedRenderCacheRect = null;
    }


    ///////////////////////////////////////////////////////////////////////////
    // node getters -- screens and abstract ruler
    ///////////////////////////////////////////////////////////////////////////
    public static Screen getScreen( String aName )
    {
        Node    root    = getRoot( aName );

        // A Frame root resolves to its active screen, so callers get the screen actually shown.
        root = root != null && root instanceof Screen
                 ? (Screen)root
                 : root != null && root instanceof Frame
                 ? ((Frame)root).getActiveScreen()
                 : null;

        return (Screen)root;
    }



    public static Drawable getDrawable( String aName )
    {
        Node    root    = getRoot( aName );

        return root != null && root instanceof Drawable
                 ? (Drawable)root
                 : null;
    }



    public static Text getText( String aName )
    {
        Node node = getNode( aName );
        node = node != null && node instanceof Text
                 ? (Text)node
                 : null;

        return (Text)node;
    }



    public static TextEntry getTextEntry( String aName )
    {
        Node node = getNode( aName );

        node = node != null && node instanceof TextEntry
                 ? (TextEntry)node
                 : null;

        return (TextEntry)node;
    }



    public static TextBox getTextBox( String aName )
    {
        Node node = getNode( aName );

        node = node != null && node instanceof TextBox
                 ? (TextBox)node
                 : null;

        return (TextBox)node;
    }



    public static Img getImage( String aName )
    {
        Node node = getNode( aName );

        node = node != null && node instanceof Img
                 ? (Img)node
                 : null;

        return (Img)node;
    }



    public static Rect getRect( String aName )
    {
        Node node = getNode( aName );

        // A Frame node resolves to its active screen, unlike findRect().
        node = node != null && node instanceof Rect
                 ? (Rect)node
                 : node != null && node instanceof Frame
                 ? ((Frame)node).getActiveScreen()
                 : null;

        return (Rect)node;
    }



    public static Layout getLayout( String aName )
    {
        Node    node    = getNode( aName );

        node = node != null && node instanceof Layout
                 ? (Layout)node
                 : null;

        return (Layout)node;
    }



    public static Menu getMenu( String aName )
    {
        Node node = getNode( aName );

        // A Frame node resolves to its active screen, unlike findMenu().
        node = node != null && node instanceof Menu
                 ? (Menu)node
                 : node != null && node instanceof Frame
                 ? ((Frame)node).getActiveScreen()
                 : null;

        return (Menu)node;
    }



    public static Scrollbar getScrollbar( String aName )
    {
        Node node = getNode( aName );

        node = node != null && node instanceof Scrollbar
                 ? (Scrollbar)node
                 : null;

        return (Scrollbar)node;
    }



    public static Rect findRect( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Rect
                 ? (Rect)node
                 : null;

        return (Rect)node;
    }



    public static Img findImage( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Img
                 ? (Img)node
                 : null;

        return (Img)node;
    }



    public static Text findText( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Text
                 ? (Text)node
                 : null;

        return (Text)node;
    }



    public static TextBox findTextBox( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof TextBox
                 ? (TextBox)node
                 : null;

        return (TextBox)node;
    }



    public static TextEntry findTextEntry( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof TextEntry
                 ? (TextEntry)node
                 : null;

        return (TextEntry)node;
    }



    public static Rect findSpecifiedRect( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Rect
                 ? (Rect)node
                 : null;

        return (Rect)node;
    }



    public static Layout findLayout( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Layout
                 ? (Layout)node
                 : null;

        return (Layout)node;
    }


    public static Menu findMenu( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Menu
                 ? (Menu)node
                 : null;

        return (Menu)node;
    }



    public static Scrollbar findScrollbar( String aScreen, String aName )
    {
        Node node = find( aScreen, aName );

        node = node != null && node instanceof Scrollbar
                 ? (Scrollbar)node
                 : null;

        return (Scrollbar)node;
    }




    // shared node operations
    public static Rect findRect( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Rect
                 ? (Rect)node
                 : null;

        return (Rect)node;
    }



    public static Img findImage( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Img
                 ? (Img)node
                 : null;


        return (Img)node;
    }



    public static Text findText( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Text
                 ? (Text)node
                 : null;

        return (Text)node;
    }



    public static TextBox findTextBox( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof TextBox
                 ? (TextBox)node
                 : null;

        return (TextBox)node;
    }



    public static TextEntry findTextEntry( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof TextEntry
                 ? (TextEntry)node
                 : null;

        return (TextEntry)node;
    }



    public static Layout findLayout( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Layout
                 ? (Layout)node
                 : null;

        return (Layout)node;
    }



    public static Menu findMenu( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Menu
                 ? (Menu)node
                 : null;

        return (Menu)node;
    }



    public static Scrollbar findScrollbar( Node aParent, String aName )
    {
        Node node = null;

        if( aParent == null )
            return null;

        node = aParent.find( aName );

        node = node != null && node instanceof Scrollbar
                 ? (Scrollbar)node
                 : null;

        return (Scrollbar)node;
    }



    /** initializes a screen transition -- sets flags and starts animating -- NB: NOT for overlays! */
    protected void initScreenTransition()
    {
        if( transitionType == TRANS_NONE ||
            !draw )
        {
            return;
        }

        if( transitioning )
        {
            // a running transition is left to finish
        }

        try
        {
            Animator.disableAnimator();
            transitioning = true;
            transitionStep = 0;

            int   width = lastUiRenderer.getUiWidth(),
                  height= lastUiRenderer.getUiHeight();

            // Offscreen buffer allocation.
            if( startBuffer == null )
            {
                startBuffer = UiFactory.getBuffer( width, height, "UI.startBuffer", null );
            }

            if( endBuffer == null )
            {
                endBuffer = UiFactory.getBuffer( width, height, "UI.endBuffer", null );
            }

            if( transitionAnimator == null ||
               !transitionAnimator.running())
            {
                transitionAnimator = new ScreenTransitionAnimator();
                transitionAnimator.start();
            }
        }
        catch( Exception x )
        {
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // inner class
    ///////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // screen transition animator thread
    ////////////////////////////////////////////////////////////////////////////
    protected class ScreenTransitionAnimator extends Thread
    {
        protected volatile boolean running = true;

        public void cancel()
        {
            // Only stops the loop; the thread ends after its current sleep.
            running = false;
        }

        public boolean running()
        {
            return running;
        }

        /**
         * Drives a transition by requesting a redraw every transitionAnimDelay ms (10) while
         * transitioning. Each draw() advances one step, so 11 steps take at least about 110 ms.
         * One more redraw is requested after the loop.
         */
        public void run()
        {
            UiManager   me = UiManager.getUiInstance();

            // this thread is killed and a new one started on the fly - the reason for this is that
            // otherwise this thread can be sleeping at the time we want to do the next transition
            // so the while loop does not test properly
            while( me != null && running && me.transitioning )
            {
                // Sleep
                try
                {
                    Thread.sleep( me.transitionAnimDelay );
                }
                catch(Exception x)
                {
                }

                // Don't update if no longer transitioning
                if( me.lastUiRenderer != null &&
                    running &&
                    me.transitioning )
                {
                    // request a redraw
                    me.lastUiRenderer.redrawUi();
                }
            }

            running = false;
            me.lastUiRenderer.redrawUi();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // hold event encapsulator
    ////////////////////////////////////////////////////////////////////////////
    protected class HoldEventAnim extends DelayedEventAnim
    {
        /**
         * For key holds, x and y carry the game action and key code, as keyPressed() passes them.
         */
        int     x       = -1,
                y       = -1;
        boolean keyEvent= false;

        public HoldEventAnim( int     aX,
                              int     aY,
                              boolean aIsKey )
        {
            // No event is wrapped; fire() is overridden to deliver the hold instead.
            super( null, null );
            x = aX;
            y = aY;

            keyEvent  = aIsKey;
        }

        /** delivers the key or pointer hold event once */
        protected void fire()
        {
            // Delivered at most once. cancelAnim() sets fired, so a cancelled hold never delivers.
            if( !fired )
            {
                // ensure thread-safety for the event-handling operation
                synchronized( renderLock )
                {
                    if( keyEvent )
                        keyHeld( x, y );
                    else
                        pointerHeld( x, y );

                    fired = true;
                }
            }
        }

        /** marks the hold event as fired so it is not delivered */
        public void cancelAnim()
        {
            fired = true;
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // event encapsulator
    ////////////////////////////////////////////////////////////////////////////
    protected class DelayedEventAnim implements AnimTickListener
    {
        Event       evt     = null;
        EventHandler sndr    = null;
        boolean     fired   = false;

        public DelayedEventAnim( Event       aEvent,
                                EventHandler aSender )
        {
            evt  = aEvent;
            sndr = aSender;
        }

        /** sends the delayed event once */
        protected void fire()
        {
            if( !fired )
            {
                // ensure thread-safety for the event-handling operation
                synchronized( renderLock )
                {
                    // Calls NodeManager's sendEventImpl directly, bypassing the override in this
                    // class, so the delay is not applied again and the synch-thread filter is
                    // skipped. It is held under renderLock so event handling does not overlap
                    // drawing.
                    UiManager.super.sendEventImpl( evt, sndr );
                    fired = true;
                }
            }
        }

        /** fires the event when the anim ticks */
        public boolean animTick( long aTime )
        {
            // The event is sent on the first tick.
            fire();
            return false;
        }



        /** nothing to initialize */
        public void initAnim() {}



        public void cancelAnim() {}



        /** event-encapsulating anims always force synch */
        public boolean isForceSynch()
        {
            return true;
        }
    }


    public final static int getMaxOverDragPercent()
    {
        UiManager me = UiManager.getUiInstance();
        return me.maxOverDragPercent;
    }
}
