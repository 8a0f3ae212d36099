package com.brilavex.common.ui;

import com.brilavex.common.cache.ImagePriorityCache;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A factory that supports creation of UI objects-- nodes and events. */
public class UiFactory extends NodeFactory
{
    // Node type values
    public static final String TAG_SCREEN = "screen";
    public static final String TAG_TEXT = "text";
    public static final String TAG_MENU = "menu";
    public static final String TAG_RECT = "rect";
    public static final String TAG_LAYOUT = "layout";
    public static final String TAG_FRAME = "frame";
    public static final String TAG_ANIM = "anim";
    public static final String TAG_INTERP = "interp";
    public static final String TAG_TEXTBOX = "textbox";
    public static final String TAG_TEXTENTRY = "textentry";
    public static final String TAG_IMAGE = "image";
    public static final String TAG_SCROLLBAR = "scrollbar";

    // Event variants thrown by UI controls
    public static final Event SELECT = new Event("select", null);
    public static final Event HOLD = new Event("hold", null);

    // Pre-defined recyclable events thrown by menus.  These are recycled
    // to save memory
    public static final Event ITEM_SELECT_EVENT = new Event("ItemSelect", null);
    public static final Event MENU_SELECT_EVENT = new Event("MenuSelect", null);
    public static final Event MENU_RADIO_CHANGED_EVENT = new Event("MenuRadioChanged", null);
    public static final Event MENU_SELECTION_CHANGED_EVENT = new Event("MenuSelectionChanged", null);

    // Pre-defined events thrown when a user interface control's handler state changes
    public static final Event ON_NORMAL = new Event("onNormal", null);
    public static final Event ON_FOCUS = new Event("onFocus", null);
    public static final Event ON_SELECT = new Event("onSelect", null);
    public static final Event ON_GREY = new Event("onGrey", null);
    public static final Event ON_DEFOCUS = new Event("onDefocus", null);
    public static final Event ON_DENORMAL = new Event("onDenormal", null);
    public static final Event ON_DESELECT = new Event("onDeselect", null);
    public static final Event ON_DEGREY = new Event("onDegrey", null);
    public static final Event ON_RADIO_ON = new Event("onRadioOn", null);
    public static final Event ON_RADIO_OFF = new Event("onRadioOff", null);
    public static final Event ON_RADIO_CHILD_ON = new Event("onRadioChildOn", null);
    public static final Event ON_RADIO_CHILD_OFF = new Event("onRadioChildOff", null);
    public static final Event ON_VISIBLE = new Event("onVisible", null);
    public static final Event ON_INVISIBLE = new Event("onInvisible", null);
    public static final Event ON_START = new Event("onStart", null);
    public static final Event ON_FINISH = new Event("onFinish", null);
    public static final Event ON_INIT = new Event("onInit", null);
    public static final Event ON_SHOW = new Event("onShow", null);
    public static final Event ON_HIDE = new Event("onHide", null);
    public static final Event ON_SCREEN_CHANGED = new Event("onScreenChanged", null);
    public static final Event ON_KEY_DOWN_Up = new Event("onKeyDown-Up", null);
    public static final Event ON_KEY_UP_Up = new Event("onKeyUp-Up", null);
    public static final Event ON_KEY_HELD_Up = new Event("onKeyHeld-Up", null);
    public static final Event ON_KEY_DOWN_Down = new Event("onKeyDown-Down", null);
    public static final Event ON_KEY_UP_Down = new Event("onKeyUp-Down", null);
    public static final Event ON_KEY_HELD_Down = new Event("onKeyHeld-Down", null);
    public static final Event ON_KEY_DOWN_Left = new Event("onKeyDown-Left", null);
    public static final Event ON_KEY_UP_Left = new Event("onKeyUp-Left", null);
    public static final Event ON_KEY_HELD_Left = new Event("onKeyHeld-Left", null);
    public static final Event ON_KEY_DOWN_Right = new Event("onKeyDown-Right", null);
    public static final Event ON_KEY_UP_Right = new Event("onKeyUp-Right", null);
    public static final Event ON_KEY_HELD_Right = new Event("onKeyHeld-Right", null);
    public static final Event ON_KEY_DOWN_Fire = new Event("onKeyDown-Fire", null);
    public static final Event ON_KEY_UP_Fire = new Event("onKeyUp-Fire", null);
    public static final Event ON_KEY_HELD_Fire = new Event("onKeyHeld-Fire", null);
    public static final Event ON_TEXT_CHANGED = new Event("onTextChanged", null);
    
    /** Directional navigation actions */
    public static int ACTION_UP = 1, ACTION_DOWN = 6, ACTION_LEFT = 2, ACTION_RIGHT = 5, ACTION_FIRE = 8;

    /** Get the keycode for a phone button that can be thought of in terms of directional navigation */
    public static int KEY_NUM0 = 0x30;
    public static int KEY_NUM1 = 0x31;
    public static int KEY_NUM9 = 0x39;
    public static int KEY_POUND = 0x23;
    public static int KEY_STAR = 0x2a;
 
    /** Keycodes */
    public static int DELETE = -8;

    public static int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, MSK = -5, BACK = -9, CLEAR = DELETE;
    public static int LSK = -6;
    public static int RSK = -7;
    public static int NONE = -100, MENU = -101, SEARCH = -102, CAMERA = -103, FOCUS = -104;
    public static int VOLUME_UP = -105, VOLUME_DOWN = -106;
    
    /** Keycodes for special keys */
    public static int BACKSPACE = 0x08;
    public static int ENTER = 0x0a;
    public static int SPACE = 0x20;
    
    /** The lookaside buffer for pooling recently deleted rectangles */
    protected static Vector rectCache = new Vector();
    protected static int rectsCreated = 0;
    /** The image cache */
    protected static ImagePriorityCache imageCache = null;
    /** Pointer to the ready-made 1x1 null image stored by the image cache.  Shared by all like images. */
    protected static GImage NULL_IMAGE = null;
    /** The key/value string cache populated by name/value pairs in the string.properties */
    protected static Hashtable stringCache = null;
    /** Used to mark all nodes which have requested key map strings or images to determine when locale switches
     * and we have to re-retrieve data. */
    protected static Vector keyStringRequestors = null;
    /** Used to track all image objects depending on locale/language so they can be switched out when 
     * locale/language changes. */
    protected static Vector i18nImages = null;
    /** Pool of unused rendering buffers, and the rects currently holding buffers */
    protected static Vector bufferCache = null, bufferUsers = null;
    protected static Hashtable bufferNames = null;
    /** How many rendering buffers did we create? */
    protected static int buffersCreated = 0;
    /** The max # of buffers to hang onto; used as a pooling cutoff */
    protected static int maxBuffers = 3;
    /** For requesting images from an external source */
    protected static ImageProvider imageProvider = null;
    /** Runtime instance */
    protected static final Runtime runtime = Runtime.getRuntime();
    /** Marquee/Text related class references */
    public static final Class TEXT_CLASS = new Text().getClass();
    public static final Class TEXT_MARQUEE_LIST_ANIMATOR_CLASS = new Text.MarqueeListAnimator().getClass();
    
    static
    {
        // NULL_IMAGE exists before any load, because loadImage compares against it and caches it
        // for failed loads. Bitmap fonts share this same image cache.
        NULL_IMAGE = GFactory.createImage(1,1);
        imageCache = new ImagePriorityCache();
        BitmapFont.setFontCache(imageCache);
    }
    
    public static NodeFactory getInstance()
    {
        // Create a singleton of the NodeFactory
        if (singleton == null)
        {
            // The factory is created lazily on first use.
            singleton = new UiFactory();
        }

        return singleton;
    }
    
    public static void reset()
    {
    	// The next getInstance call builds a fresh UiFactory.
    	singleton = null;
    }

    /** Same as getInstance but casts to make it easier to get at the UI specific API's */
    public static UiFactory getUiInstance()
    {
        NodeFactory fac = getInstance();
        // Returns null, with a console message, when the singleton is a NodeFactory that is not a
        // UiFactory.
        if (fac != null && fac instanceof UiFactory)
            fac = (UiFactory)fac;
        else
        {
            System.out.println("NULL UiFactory instance!  You must call UiManager.init() at app startup.");
            fac = null;
        }
        return (UiFactory) fac;
    }
    
    /**
     * Configures the image cache ceiling and floor size.
     * @param imgCeiling The max size, in bytes, of the images storable in the cache.
     * @param imgFloor The size that the cache will be brought to (if necessary) after being wiped completely.
     */
    public static void configureImageCache(final int imgCeiling, final int imgFloor) {
        // The ceiling and floor apply to the existing cache; a cache is created only if none
        // exists.
        if (imageCache == null) {
            imageCache = new ImagePriorityCache();
        }
        imageCache.setCeiling(imgCeiling);
        imageCache.setFloor(imgFloor);
    }

    /** 
     * Creates a copy of an existing node.  The new node inherits
     * the parameters of the existing node and is attached to the
     * given parent.  It is not a member of the existing node's children.
     * 
     * @param original The node to copy
     * @param newParent The newly created child's parent
     * @return The copied Node
     */
    @Override
    public Node copyImpl(Node original, Node newParent)
    {
        Object newNode = null;
        
        // A null original yields null. The first matching instanceof wins, so a subclass must be
        // tested before any type it extends, or it would be copied as that type. Each branch sets
        // the parent before copy() runs.
        if (original == null) { }
        else if (original instanceof Screen)
        {
            newNode = new Screen();
            ((Node)newNode).parent = newParent;
            ((Screen)newNode).copy((Screen)original);
        }
        else if (original instanceof Img)
        {
            newNode = new Img();
            ((Node)newNode).parent = newParent;
            ((Img)newNode).copy((Img)original);
        }
        else if (original instanceof TextBox)
        {
            newNode = new TextBox();
            ((Node)newNode).parent = newParent;
            ((TextBox)newNode).copy((TextBox)original);
        }
        else if (original instanceof TextEntry)
        {
            newNode = new TextEntry();
            ((Node)newNode).parent = newParent;
            ((TextEntry)newNode).copy((TextEntry)original);
        }
        else if (original instanceof Text)
        {
            newNode = new Text();
            ((Node)newNode).parent = newParent;
            ((Text)newNode).copy((Text)original);
        }
        else if (original instanceof Menu)
        {
            newNode = new Menu();
            ((Node)newNode).parent = newParent;
            ((Menu)newNode).copy((Menu)original);
        }
        else if (original instanceof Layout)
        {
            newNode = new Layout();
            ((Node)newNode).parent = newParent;
            ((Layout)newNode).copy((Layout)original);
        }
        else if (original instanceof Scrollbar)
        {
            newNode = new Scrollbar();
            ((Node)newNode).parent = newParent;
            ((Scrollbar)newNode).copy((Scrollbar)original);
        }
        else if (original instanceof Rect)
        {
            newNode = new Rect();
            ((Node)newNode).parent = newParent;
            ((Rect)newNode).copy((Rect)original);
        }
        else if (original instanceof Anim)
        {
            newNode = new Anim();
            ((Node)newNode).parent = newParent;
            ((Anim)newNode).copy((Anim)original);
        }
        else if (original instanceof Anim.Interp)
        {
            newNode = new Anim.Interp();
            ((Node)newNode).parent = newParent;
            ((Anim.Interp)newNode).copy((Anim.Interp)original);
        }
        else if (original instanceof Frame)
        {
            newNode = new Frame();
            ((Node)newNode).parent = newParent;
            ((Frame)newNode).copy((Frame)original);
        }
        else
        {
            newNode = super.copyImpl(original, newParent);
        }
        return (Node) newNode;
    }
    
    /**
     * Factory method which subclasses can override to instantiate subclasses of Node
     * @param nodeType The type of node to create
     * @return The created node or null if none.
     */
    @Override
    protected Node createNodeImpl(String nodeType)
    {
        Node node = null;
        if (nodeType == null) { }
        else
        {
            node = null;
            // nodeType must be non-empty, since charAt(0) throws on "". The first character
            // narrows the candidate tags before the full string compare.
            switch (nodeType.charAt(0))
            {
            case 'a': if (nodeType.equals(TAG_ANIM)) node = new Anim(); break;
            case 'f': if (nodeType.equals(TAG_FRAME)) node = new Frame(); break;
            case 'm': if (nodeType.equals(TAG_MENU)) node = new Menu(); break;
            case 'i':
                if (nodeType.equals(TAG_IMAGE)) node = new Img();
                else if (nodeType.equals(TAG_INTERP)) node = new Anim.Interp();
                break;
            case 't':
                if (nodeType.equals(TAG_TEXT)) node = new Text();
                else if (nodeType.equals(TAG_TEXTENTRY)) node = new TextEntry();
                else if (nodeType.equals(TAG_TEXTBOX)) node = new TextBox();
                break;
            case 'r': if (nodeType.equals(TAG_RECT)) node = new Rect(); break;
            case 'l': if (nodeType.equals(TAG_LAYOUT)) node = new Layout(); break;
            case 's':
                if (nodeType.equals(TAG_SCREEN)) node = new Screen();
                else if (nodeType.equals(TAG_SCROLLBAR)) node = new Scrollbar();
                break;
            default: break;
            }
            
            // Unrecognised types fall through to the base factory. This includes names whose first
            // letter matches a tag but whose whole name does not.
            if (node == null)
            	node = super.createNodeImpl(nodeType); 
        }
        return node;
    }
    
    /**
     * Creates an event, using the passed string as the event type.  If string
     * doesn't match any of the pre-defined events here, a new event is created.
     * Note: the event may be reused; clients should fire within the createEvent
     * call, or else clone the event data-- or else create a new event to avoid
     * chaging the data.
     * 
     * @param eventStr The string containing the event type
     * @param data Any data associated with the event
     * @param sender The event source
     * @return The created event
     */
    @Override
    public Event createEventImpl(String eventStr, Hashtable data, EventHandler sender)
    {
    	Event event = null;
    	
        String eventName = eventStr;
        // eventStr must not be null. Text after the first space is dropped from the name used to
        // match recycled events, so "MenuSelect target" matches MENU_SELECT_EVENT. All other names
        // go to the base factory with the full string.
        int pos = eventStr.indexOf(' ');
        if (pos != -1)
        {
            eventName = eventStr.substring(0, pos).trim();
            String fireDestination = eventStr.substring(pos + 1).trim();
        }
        
        /*
         * Precache recycled events
         */
        if (eventName.equals(MENU_SELECT_EVENT.getType()))
        {
        	// MENU_SELECT_EVENT and ITEM_SELECT_EVENT are single shared objects. Each call clears
        	// the previous data, merges in the new data and replaces the source, so an event
        	// returned earlier changes under anyone still holding it.
        	Hashtable oldData = MENU_SELECT_EVENT.getData();
        	if (oldData != null)
        		oldData.clear();
        	MENU_SELECT_EVENT.addData(data);
        	MENU_SELECT_EVENT.setSource(sender);
        	event = MENU_SELECT_EVENT;
        }
        else if (eventName.equals(ITEM_SELECT_EVENT.getType()))
        {
        	Hashtable oldData = ITEM_SELECT_EVENT.getData();
        	if (oldData != null)
        		oldData.clear();
        	ITEM_SELECT_EVENT.addData(data);
        	ITEM_SELECT_EVENT.setSource(sender);
        	event = ITEM_SELECT_EVENT;
        }
        else
        {
	    	event = super.createEventImpl(eventStr, data, sender);
	    }
    	
    	return event;
    }
    
    /** Creates the appropriate key event depending on the directional actions and key value provided. 
     * Also allows one to create key down or up events.
     * 
     * @param action The directional action
     * @param key The keycodes
     * @param sender The event sender
     * @param keyDown Is the key down [true] or up [false]
     */
    public static Event createKeyEvent(int action, int key, EventHandler sender,
            boolean keyDown)
    {
        String eventStr = keyDown ? "onKeyDown-" : "onKeyUp-";
        // Digit keys are tested before the directional actions. Keys '0'..'9' (0x30..0x39)
        // therefore always give "onKeyDown-N" or "onKeyUp-N", even when the device also maps that
        // key to an action. For example, key 0x35 pressed gives "onKeyDown-5".
        if (key >= KEY_NUM0 && key <= KEY_NUM9)
            eventStr += (key - KEY_NUM0);
        else
        {
            // Directional actions return the shared static events rather than new objects, and the
            // sender argument is not attached to them.
            if (action == ACTION_UP)
                return keyDown ? ON_KEY_DOWN_Up : ON_KEY_UP_Up;
            else if (action == ACTION_DOWN)
                return keyDown ? ON_KEY_DOWN_Down : ON_KEY_UP_Down;
            else if (action == ACTION_LEFT)
                return keyDown ? ON_KEY_DOWN_Left : ON_KEY_UP_Left;
            else if (action == ACTION_RIGHT)
                return keyDown ? ON_KEY_DOWN_Right : ON_KEY_UP_Right;
            else if (action == ACTION_FIRE)
                return keyDown ? ON_KEY_DOWN_Fire : ON_KEY_UP_Fire;
            else if (key == ENTER || key == MSK)
                eventStr += "MSK";
            else if (key == CLEAR || key == BACKSPACE || key == BACK)
            	eventStr += "Clr";
            else if (key == LSK)
            	eventStr += "LSK";
            else if (key == RSK)
            	eventStr += "RSK";
            else if (key == KEY_POUND)
            	eventStr += "Pound";
            else if (key == KEY_STAR)
            	eventStr += "Star";
            else if (key == MENU)
            	eventStr += "Menu";
            else if (key == SEARCH)
            	eventStr += "Search";
            else if (key == CAMERA)
            	eventStr += "Camera";
            else if (key == FOCUS)
            	eventStr += "Focus";
            else if (key == VOLUME_UP)
            	eventStr += "VolumeUp";
            else if (key == VOLUME_DOWN)
            	eventStr += "VolumeDown";
            else
            	eventStr += key;
        }
        return new Event(eventStr, sender);
    }

    /** Returns a free Rct object, either from the pool, or creates one if
     * none are available.  !!! If you get one of these, you must manage 
     * releasing it back to the pool
     * @see
     * UiFactory#releaseRct 
     * @return The pooled or newly created Rct
     */
    public static Rect.Rct getRct()
    {
    	Rect.Rct ret;
        // Pool access is serialized on rectCache. Pooled Rcts are taken from the front and reset
        // before being handed out. rectsCreated counts only new allocations.
        synchronized(rectCache)
        {
	    	if (rectCache.size() > 0)
	    	{
	    		ret = (Rect.Rct)rectCache.elementAt(0);
	    		rectCache.removeElementAt(0);
	    		ret.reset();
	    	}
	    	else
	    	{
	    		rectsCreated++;
	    		ret = new Rect.Rct();
	    	}
        }
    	return ret;
    }
    
    /** Releases a Rct object, placing it in the pool
     * @param rct The Rct to release
     */
    public static void releaseRct(Rect.Rct rct)
    {
    	// If this thing is not in the pool yet, ensure it's recycled by
    	// resetting its values and putting it in the pool.  The same Rct
    	// may be released more than once, so it is only added once.
    	if (rct != null)
    	{
    	    rct.reset();
    	    if (!rectCache.contains(rct))
    	        rectCache.addElement(rct);
    	}
    }
    
    /**  Returns a loaded image, first checking the cache and if the 
     * image is not in the cache, then loading the image from disk
     * @param fileName Name of image in resources directory
     */
    public static GImage loadImage(String fileName)
    {
        GImage img = null;
        if (fileName != null && !fileName.equals("") && !fileName.equals("null"))
        {
            if (imageCache != null)
                img = imageCache.getImage(fileName);

            // Only names starting with "/" are loaded from resources. Other names are returned
            // only if they are already cached.
            if (img == null && fileName.startsWith("/"))
            {
            	long imgSize = 0;
                try
                {
                	String fileName2 = UiManager.getResourcePath(fileName);
                    img = GFactory.createImage(fileName2);
                    imgSize = estimateImageSize(img);
                }
                catch (Exception e)
                {
                    // The load failed; clear the cached resources and attempt
                    // another load.  We check further for a non-null image
                    // regardless, since the retry may also fail.
                    UiManager.releaseCachedResources();
                    String fileName2 = UiManager.getResourcePath(fileName);
                    
                    try {
                        img = GFactory.createImage(fileName2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        	        imgSize = estimateImageSize(img);
                    System.out.println("Can't load image: " + fileName);
                }
                // A failed load is cached as the shared 1x1 NULL_IMAGE with size 0. Later calls
                // hit the cache and return null without retrying the load.
                if (img == null)
                {
                    img = NULL_IMAGE;
                    imgSize = 0L;
                }
                // Images loaded from resources are stored at "medium" priority, while cacheImage
                // defaults to "high".
                imageCache.storeImage(fileName, img, imgSize, "medium");
            }

            // NULL_IMAGE never leaves this method; callers see null instead.
            if (img == NULL_IMAGE)
                img = null;
        }
        return img;
    }

    /**
     * Estimates an image's size in bytes
     * @param img The image whose size we're estimating
     * @return Estimated size in bytes
     */
    public static int estimateImageSize(GImage img)
    {
        // Assumes 2 bytes per pixel, so a 40x30 image is estimated at 2400 bytes. A null image
        // gives 0.
        return img != null ? img.getWidth() * img.getHeight() * 2 : 0;
    }
    
    /**
     * Caches an image directly.
     * @param imgName The name used to identify the image in the cache.
     * @param image The GImage holding the data.
     * @param imgSize The estimated size, in bytes, of the image data.
     */
    public static void cacheImage(String imgName, GImage image, long imgSize) {
        cacheImage(imgName, image, imgSize, null);
    }
    
    /**
     * Caches an image directly, optionally specifying different priority levels.
     * @param imgName The name used to identify the image in the cache.
     * @param image The GImage holding the data.
     * @param imgSize The estimated size, in bytes, of the image data.
     * @param cachePolicy The image priority meta-data to control flushing order.
     */
    public static void cacheImage(String imgName, GImage image, long imgSize, String cachePolicy) {
        if (!(imgName == null || image == null)) {
            if (imageCache == null) {
                imageCache = new ImagePriorityCache();
            }
            // Default cache policy is high.
            String s = cachePolicy == null ? "high" : cachePolicy;
            imageCache.storeImage(imgName, image, imgSize, s);
        }    
    }
    
    /** Removes an image reference from the cache.
     * 
     * @param imgName The name of image in resources directory
     */
    public static void removeCachedImage(String imgName)
    {
        // Remove reference to the image from the cache
        imageCache.removeData(imgName);
    }
    
    /** Released reference to the image from the cache.
     * 
     * @param imgName The name of image in resources directory
     */
    public static void releaseImage(String imgName)
    {
        // Remove reference to the image from the cache
        if (imageCache != null && imgName != null)
            imageCache.removeData(imgName);
    }
    
    /** Removes all image references from the cache, allowing the
     * cache to be flushed directly.
     * 
     */
    public static void releaseCachedImages()
    {
        if (imageCache != null)
        {
            imageCache.wipeAllData();
            // After the wipe, a collection is requested so the released image memory can be
            // reclaimed.
            System.gc();
        }
    }

    /**
     * Toggles logging of image cache activity for ease of debugging.
     * @param cacheLogging Whether or not image cache information should be logged.
     */
    public static void setCacheLogging(final boolean cacheLogging) {
        if (imageCache != null) {
            imageCache.setLogging(cacheLogging);
        }
    }
      
    /** Clears the string cache and tells every node in the keyStringRequestors list to
     * release its key strings, so that they get dynamic language values the next time
     * around after a locale/language switch.
     */
    public static void releaseKeyStrings()
    {
        if (stringCache != null)
            stringCache.clear();

        if (keyStringRequestors != null)
        {
            Enumeration reqs = keyStringRequestors.elements();
            while (reqs.hasMoreElements())
            {
                // Requestors are always Text, as both loadKeyString overloads accept only Text.
                Text req = (Text)reqs.nextElement();
                if (req != null)
                    req.releaseKeyStrings();
            }
        }
    }
    
    /** Marks every i18n image registered via markI18NImage for reloading, so a
     * language or locale change is reflected.
     */
    public static void releaseI18NImages()
    {
        if (i18nImages != null)
        {
            Enumeration reqs = i18nImages.elements();
            while (reqs.hasMoreElements())
            {
                // Entries are added only through markI18NImage, so each one is an Img.
                Img req = (Img)reqs.nextElement();
                if (req != null)
                {
                    req.setFlag(27, true);
                    req.setDirty();        // Needs to "reload" the image to get the new locale version
                    req.releaseResources(); // Release the dangling resource
                    req.releaseRenderCache();
                }
            }
        }
    }
    
    /** This method actually retrieves the string appropriate for the locale, then marks
     * the requestor so it can be dirtied when the locale/language is changed.
     * 
     * @param property The text property from the string properties
     * @param requestor The node that requested the string from the keymap
     * @return The appropriate string for the locale/language
     */
    private static String loadKeyString(String property, Text requestor)
    {
        String text;

        // append possible locale and/or language to property
        StringBuffer sb = new StringBuffer(property);
        String locale = UiManager.getLocale();
        String language = UiManager.getLanguage();
        
        // The property name may include the full locale, only the language, or neither.
        text = null;
        // Lookup goes from most to least specific. For property "title", locale "en_US" and
        // language "en", the keys tried are "title_en_US", then "title_en", then "title". locale
        // and language must be non-null, since length() is called on both.
        if (locale.length() == 5)   // locale is exactly 5 characters (lang_COU)
        {
            sb.append("_");
            sb.append(locale);
            text = UiManager.getProperty(sb.toString());
        }

        if (text == null && language.length() == 2)  // language is exactly 2 characters
        {
            sb.setLength(0);
            sb.append(property);
            sb.append("_");
            sb.append(language);
            text = UiManager.getProperty(sb.toString());
        }

        if (text == null){
            text = UiManager.getProperty(property);
        }

        // A requestor is registered only when some string was found, and only once.
        if (text != null && requestor != null)
        {
            if (keyStringRequestors == null)
                keyStringRequestors = new Vector();
            if (!keyStringRequestors.contains(requestor))
                keyStringRequestors.addElement(requestor);
        }
        
        return text;
    }
    
    public static String loadKeyString(String property, Text requestor,
            boolean cacheOnInit)
    {
        String text = null;

        // A null, empty or "null" property name returns null without a lookup.
        if (property != null && !property.equals("")
                && !property.equals("null"))
        {
            if (stringCache != null)
                text = (String) stringCache.get(property);

            if (text == null)
            {
                text = loadKeyString(property, requestor);
                // A missing property is stored as "". With cacheOnInit, later calls get "" from
                // the cache without repeating the property lookups. Without it nothing is cached,
                // and each call repeats the lookup.
                if (text == null)
                    text = "";

                if (cacheOnInit)
                {
                    if (stringCache == null)
                        stringCache = new Hashtable();
                    stringCache.put(property, text);
                }
            }

            // text is never null here, so any non-null requestor is registered, even when the
            // string was not found.
            if (text != null && requestor != null)
            {
                if (keyStringRequestors == null)
                    keyStringRequestors = new Vector();
                if (!keyStringRequestors.contains(requestor))
                    keyStringRequestors.addElement(requestor);
            }
        }

        return text;
    }
    
    /** This method marks an image as being i18n or having i18n image data in it.  If the locale/language
     * ever changes, it allows the image to be reloaded so it can pick up the correct data.
     * 
     * @param i18n The i18n Img.
     */
    public static void markI18NImage(Img i18n)
    {
        if (i18nImages == null)
            i18nImages = new Vector();
        // Each Img is registered at most once. It stays registered until releaseRect removes it.
        if (!i18nImages.contains(i18n))
            i18nImages.addElement(i18n);
    }
    
    /**
     * Allows caching of strings directly.
     * @param name name to use when storing the string.
     * @param text the value of the string.
     */
    public static void cacheString(final String name, final String text) {
        // Does nothing until stringCache exists, and only loadKeyString with cacheOnInit creates
        // it.
        if (!(stringCache == null || name == null || text == null)) {
            stringCache.put(name, text);
        }
    }
    
    /**
     * Removes a string reference from the string cache.
     * @param strName The name of the string
     */
    public static void releaseString(final String strName) {
        if ((stringCache != null) && (strName != null)) {
            stringCache.remove(strName);
        }
    }
    /**
     * Releases all references to all cached images and buffers.
     */
    public static void releaseCachedResources() {
        releaseCachedImages(); // Image cache
        // Images are released first, then buffers along with the render caches of every rect using
        // one.
        releaseCachedBuffers(); // Buffer cache
    }
    
    /** Returns a recycled rendering buffer or creates a new one, dropping the smallest
     * pooled buffer once the max is reached.
     * 
     * @param width Requested width - may be less than pixels (incl. translation)
     * @param height Requested height
     * @param user Name of the buffer's user, for logging
     * @param requestor The rect using the buffer
     * @return The found or created buffer
     */
    public static GImage getBuffer(int width, int height, String user, Rect requestor)
    {
        GImage img = null;
        if (bufferCache == null)
            bufferCache = new Vector();
        if (bufferUsers == null)
            bufferUsers = new Vector();
        if (bufferNames == null)
            bufferNames = new Hashtable();
        
        if (bufferCache.size() > 0)
        {
            // Find the smallest pooled buffer and the one that fits the request most closely
            int smallestSize = Integer.MAX_VALUE, smallestIndex = Integer.MIN_VALUE;
            int bestFit = Integer.MAX_VALUE, bestFitIndex = Integer.MIN_VALUE;
            for (int i = 0; i < bufferCache.size(); i++)
            {
                GImage buf = (GImage)bufferCache.elementAt(i);
                int bw = buf.getWidth(), bh = buf.getHeight();
                
                // Start off by finding the smallest to dump out if we have to
                if (bw * bh < smallestSize)
                {
                    // The smallest pooled buffer is the eviction candidate when the cap is
                    // reached.
                    smallestSize = (bw * bh);
                    smallestIndex = i;
                }
                
                // Next, try and find an exact fit or something close
                if (bw >= width && bh >= height)
                {
                    // The waste is the pooled area minus the requested area. bestFitIndex holds
                    // the requested area for a moment before it is set to the index. For a 100x50
                    // request, a pooled 120x60 buffer wastes 7200 - 5000 = 2200 and a pooled
                    // 100x50 buffer wastes 0, so the 100x50 one wins.
                    if (bw * bh - (width * height) < bestFit)
                    {
                        bestFit = (bw * bh);
                        bestFitIndex = (width * height);
                        bestFit -= bestFitIndex;
                        bestFitIndex = i;
                    }
                }
            }

            // Get either the smallest or the best sized/fit buffer.  Try to reuse the best fit first.
            if (bestFitIndex >= 0)
            {
                img = (GImage)bufferCache.elementAt(bestFitIndex);
                bufferCache.removeElementAt(bestFitIndex);
                
                // Name the buffer for logging
            	String buf = "(" + width + "," + height + ")";
            	// The log name has the form "WxH (w,h) - user", giving the actual size and then
            	// the requested size, e.g. "120x60 (100,50) - list".
            	buf = img.getWidth() + "x" + img.getHeight() + " " + buf + " - " + user;
                bufferNames.put(img, buf);

                if (requestor != null) bufferUsers.addElement(requestor);
                return img;
            }
            else if (smallestIndex >= 0)
            {
                // With maxBuffers at 3, creating another buffer when nothing pooled fits removes
                // the smallest pooled buffer and lowers the count first.
                if (buffersCreated >= maxBuffers)
                {
                    buffersCreated--; // Drop the smallest buffer so another can be created
                    GImage buf = (GImage)bufferCache.elementAt(smallestIndex); 
                    bufferCache.removeElementAt(smallestIndex);
                }
            }
        }
        
        // Every path that reaches here creates a new image, so the count rises by one.
        buffersCreated++;
        
        try {
            // Note: We don't actually scale down the buffer size.  We *would* if it
            // saved actual memory but on some platforms that's not the case!
            img = GFactory.createImage(width, height);
        } catch (OutOfMemoryError ex){
            UiManager.releaseCachedResources();
            Logger.info("Out of memory error");
            img = GFactory.createImage(width, height);
        }
        
        if (img != null) {
	    	String buf = "(" + width + "," + height + ")";
	    	buf = img.getWidth() + "x" + img.getHeight() + " " + buf + " - " + user;
	        bufferNames.put(img, buf);
        
	        if (UiManager.isRenderLogging())
	        {
	        	Logger.info("Created or resized buffer: " + buf + ", " + bufferCache.size() + " unused, Buffers in use:");
	            Enumeration enu = bufferNames.keys();
	            while (enu.hasMoreElements())
	            {
	            	String buf2 = (String)bufferNames.get(enu.nextElement());
	            	Logger.info("  " + buf2);
	            }
	        }
        
	        if (requestor != null)
	            bufferUsers.addElement(requestor);
        }
        return img;
    }

    public static void releaseRect(Rect rct)
    {
        // Remove the rect from the i18n image and key string requestor lists
        // so it's not referenced here once it's released
        if (i18nImages != null)
        {
            // Removing the rect from both lists drops this factory's references to it. Children
            // that are Rects are released recursively, so the whole subtree is removed.
            i18nImages.removeElement(rct);
        }
        
        if (keyStringRequestors != null)
        {
            keyStringRequestors.removeElement(rct);
        }

        // Release child rects as well
        Vector children = rct.getChildren();
        if (children != null)
        {
            int size = children.size();
            for (int i = 0; i < size; i++)
            {
                if (children.elementAt(i) instanceof Rect)
                {
                    releaseRect((Rect)rct.getChild(i));
                }
            }
        }
    }
    
    /** Release a buffer and put it in the cache chain
     * 
     * @param buffer The buffer to return to the pool
     * @param user Name of the buffer's user
     * @param requestor The rect that used the buffer
     */
    public static void releaseBuffer(final GImage buffer, final String user, Rect requestor)
    {
        if (buffer != null)
        { 
            // bufferCache and bufferNames are created by getBuffer, so this must only be called
            // after at least one getBuffer call. The buffer returns to the pool and is no longer
            // listed by name as in use.
            bufferCache.addElement(buffer);
            bufferNames.remove(buffer);
    
            if (requestor != null)
                bufferUsers.removeElement(requestor);
        }
    }
    
    public static void releaseCachedBuffers()
    {
        if (bufferCache != null)
            bufferCache.removeAllElements();

        if (bufferNames != null)
            bufferNames.clear();
        
        // Every rect still holding a buffer must release its render cache,
        // since the pooled buffers have just been dropped
        if (bufferUsers != null)
        {
            // Render caches are released under UiManager.renderLock, so this cannot interleave
            // with code holding that lock.
            synchronized (UiManager.renderLock)
            {
                for (int i = 0; i < bufferUsers.size(); i++)
                {
                    Rect user = (Rect)bufferUsers.elementAt(i);
                    user.releaseRenderCache();
                }
            }
        }
    }

    /** 
     * Specifies a coordinator for external image requests.
     * @param provider The ImageProvider to use.
     */
    public static void setImageProvider(final ImageProvider provider) {
        imageProvider = provider;
    }

    /**
     * Sends a request for an image to the imageProvider, if one has been
     * set.
     * @param imgName The name of the image to request.
     */
    public static void requestImage(String imgName, ImageCallback callback) {
        if (imageProvider != null) {
            // Without a provider the request is dropped and the callback is never passed on.
            imageProvider.requestImage(imgName, callback);
        }
    }
    
    /**
     * Cancels a pending image request.
     * @param imgName The name of the image request to cancel.
     */
    public static void cancelImageRequest(String imgName, ImageCallback callback) {
        // Cancellation is forwarded only when a provider is set and UiManager allows cancelling.
        if (imageProvider != null && UiManager.canCancelImageRequests()) {
            imageProvider.cancelRequest(imgName, callback);
        }
    }    

}
