/*
 * Adapts the shared application framework to BlackBerry devices. Raw key events come in through
 * the KeyListener callbacks. keyDown turns each one into a character or UiFactory code, using the
 * keyboard layout, the focused TextEntry and a timed multi-tap window for SureType keys, and
 * processKey hands the result to UiManager. The class also opens HTTP connections, adding
 * transport suffixes and retrying on the direct network when the Wi-Fi attempt fails. It opens
 * browser pages through a service-book record and reports device details such as ESN, phone
 * number, battery and free memory. start must run before any key arrives, because it registers
 * this object as the key listener and sets up the TextEntry key characters.
 */
package com.brilavex.platform.rim;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.logger.LoggerCanvas;
import com.brilavex.common.microedition.io.HttpConnectionAdapter;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.nodes.NodeManager;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.J2MEPlatformAdapter;

import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;

import net.rim.blackberry.api.browser.Browser;
import net.rim.blackberry.api.browser.BrowserSession;
import net.rim.blackberry.api.invoke.Invoke;
import net.rim.blackberry.api.invoke.MessageArguments;
import net.rim.blackberry.api.phone.Phone;
import net.rim.device.api.servicebook.ServiceBook;
import net.rim.device.api.servicebook.ServiceRecord;
import net.rim.device.api.synchronization.ConverterUtilities;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.CDMAInfo;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.Memory;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.system.WLANInfo;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.util.DataBuffer;

/**
 * keyDown does the key translation and consumes the event. keyUp only clears the shift flag.
 * keyChar(char,int,int) returns true, and every other KeyListener callback returns false so the
 * system still sees the event.
 */
public class RIMAdapter extends J2MEPlatformAdapter implements KeyListener
{
   
    /**
     * Holds the key value that opened the current SureType multi-tap window. getSureTypeKeyCode
     * compares the next press against it.
     */
    private int lastKey;
    /**
     * True while the log canvas is shown in place of the UI. processKey flips it with a logging
     * key.
     */
    private boolean showLog = false;
    /**
     * Refreshed from isSureType on every keyDown, so it always reflects the layout at the most
     * recent key press.
     */
    private boolean sureType = false;
    /**
     * keyDown sets this and keyUp clears it, for the two codes isShift accepts. While it is set,
     * letters keep their upper case.
     */
    private boolean shiftPressed = false;
    /**
     * Volatile because the timer thread clears it while key handling reads and writes it on
     * another thread.
     */
    private volatile boolean insertMode = false;

    /**
     * Replaced rather than reused each time a multi-tap window opens, because a cancelled
     * java.util.Timer cannot schedule any more tasks.
     */
    private Timer textEntryTimer = new Timer();
    
    /**
     * Time in milliseconds during which a second press of the same SureType key picks that key's
     * alternate letter.
     */
    private static final int TEXT_ENTRY_DELAY   = 800;

    /**
     * Only stored and returned by setInputMode and getInputMode. It starts at 2.
     */
    private int inputMode = 2;
    static ServiceBook sb;
    /**
     * BrowserConfig service records, loaded once by the static block. This stays null if loading
     * failed.
     */
    static ServiceRecord[] records;
    /**
     * UID of the service record last matched in wapRequest. It starts as null and persists across
     * calls.
     */
    static String uid = null;
    
    static {
        // Runs once when the class loads. If it fails, records stays null, and every later
        // wapRequest then throws a NullPointerException on records.length, which it catches and
        // turns into false.
        try {
            sb = ServiceBook.getSB();
            records = sb.findRecordsByCid("BrowserConfig");
        } catch (Exception e) {
            e.printStackTrace();
            com.brilavex.common.logger.Logger.error("Caught exception getting service book records." + e);
        }
    }

    public void start(ClockworkApplication midlet)
    {
        super.start(midlet);        

        // The simulator flag is recorded for all devices, but only the simulator also forces
        // logging on.
        DeviceConfiguration.setIsSimulator(DeviceInfo.isSimulator());

        // Logging is always shown on the simulator.
        if (DeviceInfo.isSimulator())
        {
            DeviceConfiguration.setShowLogging(true);
        }

        ((Application) UiApplication.getUiApplication()).addKeyListener(this);

        // map the characters that you get when you hold the key down.
        TextEntry.setCharsUnderKey(1,".,?");
        // Keys 2 to 9 follow the usual phone-keypad letter groups: three letters each, except 7
        // and 9, which have four. Key 0 gets no entry here.
        TextEntry.setCharsUnderKey(2,"abc");
        TextEntry.setCharsUnderKey(3,"def");
        TextEntry.setCharsUnderKey(4,"ghi");
        TextEntry.setCharsUnderKey(5,"jkl");
        TextEntry.setCharsUnderKey(6,"mno");
        TextEntry.setCharsUnderKey(7,"pqrs");
        TextEntry.setCharsUnderKey(8,"tuv");
        TextEntry.setCharsUnderKey(9,"wxyz");
    }
    
    
    /**
     * Returns false in this class, so every check on it below takes the QWERTY path. It is
     * protected so a subclass can report a dial-pad layout.
     */
    protected boolean isDialPadLayout() 
    {
        return false;
    }
    
    /**
     * Returns a character for a few fixed raw key codes, or 0 when none match; keyDown reads 0 as
     * "no fixed mapping". The digit table is consulted only on QWERTY keyboards, not SureType or
     * dial pad. The second table applies on every layout and overwrites any digit match. Example:
     * 2097152 yields UiFactory.SPACE narrowed to a char.
     */
    private int getCharFromBlackberryKey(int keyCode)
    {
    	// Declared as a char, so the UiFactory codes cast below are cut to 16 bits before being
    	// widened back to int on return.
    	char result = 0;
    	// Number keys of a full QWERTY keyboard (key code with alt status)
    	if (!sureType && !isDialPadLayout())
    	{
	        switch (keyCode)
	        {
	            case 3145728:      result = '0'; break;
	            case 4390913:      result = '9'; break;
	            case 4456449:      result = '5'; break;
	            case 4521985:      result = '2'; break;
	            case 4587521:      result = '6'; break;
	            case 5373953:      result = '3'; break;
	            case 5439489:      result = '4'; break;
	            case 5701633:      result = '1'; break;
	            case 5767169:      result = '8'; break;
	            case 5898241:      result = '7'; break;
	        }
    	}
        switch (keyCode)
        {
            case 524288:     result = (char) UiFactory.BACKSPACE; break;
            case 2097152:    result = (char) UiFactory.SPACE; break;
            case 4784129:    result = '-'; break;
            case 5046273:    result = '.'; break;
            case 5570561:    result = '_'; break;
        }

        return result;
    }

    // There isn't the notion of a typed char as there is in J2ME, so this is handled in the keyDown method.
    public boolean keyChar(char key, int status, int time) {
        return true; // return true to eat it
    }
    
    /**
     * Turns letter keys into digits for numeric entry, using one letter set for SureType and
     * another for QWERTY. Any other value, including lower-case letters, is returned unchanged.
     * Example: on QWERTY 'D' becomes '5', while 'Q' and 'd' pass through as they are.
     */
    private int getNumber(int keyCode)
    {
    	if (sureType)
    	{
	    	if (keyCode == 'E')          keyCode = '1';
	        else if (keyCode == 'T')     keyCode = '2';
	        else if (keyCode == 'U')     keyCode = '3';
	        else if (keyCode == 'D')     keyCode = '4';
	        else if (keyCode == 'G')     keyCode = '5';
	        else if (keyCode == 'J')     keyCode = '6';
	        else if (keyCode == 'C')     keyCode = '7';
	        else if (keyCode == 'B')     keyCode = '8';
	        else if (keyCode == 'M')     keyCode = '9';
	        else if (keyCode == ' ')     keyCode = '0';
    	}
   		else
   		{
   			if (keyCode == 'W')          keyCode = '1';
	        else if (keyCode == 'E')     keyCode = '2';
	        else if (keyCode == 'R')     keyCode = '3';
	        else if (keyCode == 'S')     keyCode = '4';
	        else if (keyCode == 'D')     keyCode = '5';
	        else if (keyCode == 'F')     keyCode = '6';
	        else if (keyCode == 'Z')     keyCode = '7';
	        else if (keyCode == 'X')     keyCode = '8';
	        else if (keyCode == 'C')     keyCode = '9';
   		}
    	
    	return keyCode;
    	
    }
    
    /**
     * Both keyDown and keyUp use this test, so shiftPressed follows press and release of the same
     * two codes.
     */
    private static boolean isShift(int keyCode)
    {
        return (keyCode == 17104896 || keyCode == 17104897);

    }
    
    protected boolean isSureType()
    {
        // Compares the hardware layout with two fixed values, reading the layout once for each
        // comparison.
        return Keypad.getHardwareLayout() == 1364341300 || Keypad.getHardwareLayout() == 1364346180;
    }
    
    /**
     * Rejects two raw codes and any key that arrives while the application's current Displayable
     * is not shown, returning false so the system keeps them. If there is no midlet, display or
     * current Displayable, the visibility check is skipped. Every other key is translated and
     * passed to processKey, and true is returned.
     */
    public boolean keyDown(int keyCode, int time)
    {
        // These key codes are not handled here
        if (keyCode == 1179648 || keyCode == 1114112)
        {
            return false;
        }

        // Only process if app is active
        javax.microedition.lcdui.Display d;
        javax.microedition.lcdui.Displayable disp;
        javax.microedition.midlet.MIDlet midlet = (javax.microedition.midlet.MIDlet)com.brilavex.common.app.ClockworkApplication.getApplicationDelegate();

        if (midlet != null)
        {
            d = javax.microedition.lcdui.Display.getDisplay(midlet);

            if (d != null)
            {
                disp = d.getCurrent();    	
                if (disp != null)
                {
                    if (!disp.isShown())
                    {
                        return false;
                    }
                }
            }
        }

        // The QWERTY flag is reset on every key. The dial-pad branch further down can switch it
        // back on for digit keys.
        if (isDialPadLayout())
        {
        	UiManager.setQwerty(false);
        }
        else
        {
            UiManager.setQwerty(true);
        }
        sureType = isSureType();

        if (isShift(keyCode))
        {
            shiftPressed = true;
        }
        // status supplies the modifier bits tested below. map is the character under the current
        // modifiers, and key is the base character of the key.
        int status = Keypad.status(keyCode);
        char map = Keypad.map(keyCode);
        int key = Keypad.key(keyCode);
        Rect focus = UiManager.getFocusedRect();

        TextEntry text = null;
        if (focus != null && focus instanceof TextEntry)
        {
            text = (TextEntry) focus;
        }

        // value stays 0 on SureType, so SureType keys always take the character path below.
        int value = 0;
        if (!sureType) 
        {
            key = map;
            value = getCharFromBlackberryKey(keyCode);
        }

        // A fixed mapping from getCharFromBlackberryKey takes priority over all of the character
        // handling that follows.
        if (value != 0)
        {
            keyCode = value;
            // On SureType in numeric entry mode a space becomes a zero.
            if ((sureType) && (text != null) && (text.getEntryMode() == 2) && (value == ' '))
            {
                keyCode = '0';
            }
        }
        else if (key < 256 || ( sureType && ( keyCode == 17104897 || keyCode == 1310721) ) )
        {
            if (TextEntry.isQwerty(key) || ( sureType && ( keyCode == 17104897 || keyCode == 1310721) ) )
            {
                if (text != null)
                {
                    // Numeric entry is checked first, so in that mode SureType multi-tap is never
                    // applied.
                    if (text.getEntryMode() == 2)
                    {
                        key = getNumber(key);
                    }
                    else if (sureType)
                    {
                    	key = getSureTypeKeyCode(key, keyCode, status);
                    }
                }
                // Lower-cases a letter unless one of the status masks has a bit set or shift is
                // held. Example: 'Q' (81) with no modifier becomes 81 + 32 = 113, which is 'q'.
                if (key >= 'A' && key <= 'Z' && (status & 0x102) == 0 && (status & 0x100) == 0 && !shiftPressed)
                {
                    key = (char) (key + 'a' - 'A');
                }

                if (isDialPadLayout())
                {
                	if (map >= '0' && map <= '9')
                	{
                		key = map;
                		UiManager.setQwerty(true);
                	}
                	else if (map >= 'A' && map <= 'Z' && text != null)
                	{
                		key = (char)(key + 'a' - 'A');
                		text.setUpperCase(true);
                	}
                	else if (map >= 'a' && map <= 'z' && text != null)
                	{
                		text.setUpperCase(false);
                	}
                }
                // Runs only for characters that passed the QWERTY test. Other codes below 256 keep
                // the raw keyCode.
                keyCode = key;
            }

            // A line-feed character is replaced by the framework's ENTER code.
            if (key == 0x000A)
            {
                keyCode = UiFactory.ENTER;
            }
        }
        
        // Keys that matched no mapping reach processKey still carrying their raw device code.
        processKey(keyCode);

        return true;      // return true to eat it
    }


    /**
     * Implements SureType multi-tap. The first press of a letter key returns that key and opens an
     * 800 ms window. A second press of the same key inside the window returns the key's alternate
     * letter. While a modifier status bit is set, keys map to digits and punctuation instead.
     * Synchronized because the window state is shared with the timer thread.
     */
    synchronized int getSureTypeKeyCode(int keyIn, int keyCodeIn, int status) {

        int returnValue = keyIn;
        
        // The two excluded raw codes never count as a second press, even when keyIn repeats.
        if (insertMode && keyIn == lastKey && keyCodeIn != 524288 && keyCodeIn != 1769472) 
        {
        	insertMode = false;
            // The UI receives CLEAR before the alternate code is returned. Example: 69 then 69
            // within 800 ms returns 69, then sends CLEAR and returns 82. A key missing from the
            // switch is returned unchanged, but CLEAR is still sent.
            UiManager.keyPressed(0, UiFactory.CLEAR);
            switch (keyIn)
            {
                case 69: returnValue = 82; break;
                case 84: returnValue = 89; break;
                case 85: returnValue = 73; break;
                case 68: returnValue = 70; break;
                case 71: returnValue = 72; break;
                case 74: returnValue = 75; break;
                case 67: returnValue = 86; break;
                case 66: returnValue = 78; break;
                case 81: returnValue = 87; break;
                case 79: returnValue = 80; break;
                case 65: returnValue = 83; break;
                case 90: returnValue = 88; break;
            }
        } 
        else 
        {
        	// The modifier path leaves insertMode and lastKey untouched. Example: keyIn 71 returns
        	// 53, and the two raw codes give 35 and 42 whatever keyIn is.
        	if ( (status & 0x0101) != 0)
        	{
        		if (keyCodeIn == 17104897)
        		{
        			returnValue = 35; // #
        		}
        		else if (keyCodeIn == 1310721)
        		{
        			returnValue = 42; // *
        		}
        		else
        		{
		            switch (keyIn)
		            {
		                case 69: returnValue = 49; break;
		                case 84: returnValue = 50; break;
		                case 85: returnValue = 51; break;
		                case 68: returnValue = 52; break;
		                case 71: returnValue = 53; break;
		                case 74: returnValue = 54; break;
		                case 67: returnValue = 55; break;
		                case 66: returnValue = 56; break;
                        case 76: returnValue = 44; break;    
		                case 77: returnValue = 57; break;
		                case 32: returnValue = 48; break;
		                case 81: returnValue = 33; break;
		                case 65: returnValue = 63; break;
		                case 90: returnValue = 64; break; // @
		                case 79: returnValue = 46; break;
		            }
        		}
	        }
            else 
            {
                // Opens a new window and returns keyIn unchanged.
                insertMode = true;
                lastKey = keyIn;
                // Cancelling drops the pending reset from the previous window, so it cannot end
                // this window early.
                textEntryTimer.cancel();
                textEntryTimer = new Timer();
                textEntryTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        insertMode = false;
                    }
                }, TEXT_ENTRY_DELAY);
            }
        }
        return returnValue;
    }

    /**
     * Builds a native menu from the "rim-menu" Menu of the current screen. If there is no state,
     * no screen name or no such menu, or if loading is in progress and cannot be cancelled, only
     * Close is shown.
     */
    private void displayMenu()
    {
        Vector menuItems = new Vector(10);
        int sortOrder = 0;
        int order = 0;
        com.brilavex.common.app.AppState appState = midlet.getCurrentState();

        if (appState != null)
        {
            boolean doMenu = true;
            if (appState.getIsLoading())
            {
                if (appState.getLoadingCanCancel() == false)
                {
                    doMenu = false;
                }
            }
            if (doMenu)
            {
                String screenName = midlet.getCurrentState().getCurScreenName();
                if (screenName != null)
                {
                    Menu rimMenu = com.brilavex.common.ui.UiManager.findMenu(screenName, "rim-menu");
                    if (rimMenu != null)
                    {
                        Vector children = rimMenu.getChildren();

                        if (children != null)
                        {
                            int len = children.size();

                            if (len > 0)
                            {
                                for (int i = 0; i < len; i++)
                                {
                                    BlackberryMenuItem mi = null;
                                    Object o = children.elementAt(i);
                                    if (o instanceof Text)
                                    {
                                        Text t = (Text) o;

                                        // Only Text children with activity 1 become items, each
                                        // firing an event named after the node's name.
                                        if (t.activity == 1)
                                        {
                                            mi = new com.brilavex.platform.rim.BlackberryMenuItem(t.getText(), NodeFactory.createEvent(t.name), sortOrder, order);
                                            menuItems.addElement(mi);
                                            order++;
                                        }
                                    }
                                    else if (o instanceof com.brilavex.common.ui.Rect)
                                    {
                                        Node n = (Node) o;

                                        // A separator Rect starts a new group. Example: item A,
                                        // separator, item B gives A at (0, 0) and B at (65536, 0)
                                        // as (sortOrder, order).
                                        if ("separator".equals(n.name))
                                        {
                                            sortOrder += 65536;
                                            order = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Close always sits in its own group after the last one. In the example above it gets
        // sortOrder 131072 and order 1.
        sortOrder += 65536;

        // Adding the "Close" menu item, which sends the "Exit" event
        BlackberryMenuItem mi = new com.brilavex.platform.rim.BlackberryMenuItem("Close", NodeFactory.createEvent("Exit"), sortOrder, 1);
        menuItems.addElement(mi);

        (new com.brilavex.platform.rim.BlackberryMenu(menuItems)).activateMenu();
    }

    /**
     * Turns a few special codes into framework actions, finds the game action for non-QWERTY codes
     * and serves the logging keys. It then passes the key to UiManager and sends fallback events
     * when the UI does not consume it. It repaints afterwards unless it returned early.
     */
    private void processKey(int keyCode)
    {
        boolean alterKey = false;
        int rawCode = 0;
        // With a native menu open, this code only closes the menu. Otherwise it acts as the left
        // soft key, and alterKey skips the game-action lookup.
        if (keyCode == 1769472)
        {
            if (tryToCloseBlackberryMenus())
            {
                return;
            }
            // Since the menu was not dismissed, treat the key as the left soft key.
            else
            {
                keyCode = UiFactory.LSK;
                alterKey = true;
            }
        }
        else if(keyCode == UiFactory.CLEAR)
        {
            // keyCode becomes 0. rawCode can still be replaced below if 0 is not a QWERTY
            // character.
            rawCode = AppState.getGameAction(keyCode);
            keyCode = 0;
        }
        else if (keyCode == 1179648)
        {
            midlet.pauseApplication();
            return;
        }
        else if (keyCode == 268566528)
        {
        	keyCode = UiFactory.MENU;
        }

        try
        {
            // QWERTY characters keep rawCode 0 and reach the UI only as keyCode.
            if (!TextEntry.isQwerty(keyCode) && !alterKey)    // Qwerty characters not covered by AppState.getGameAction()
            {
                rawCode = AppState.getGameAction(keyCode);
            }

        }
        catch (IllegalArgumentException error)
        {
            // The lookup failed, so rawCode keeps the value it had before.
            com.brilavex.common.logger.Logger.error("Bad key code: " + keyCode);
        }


        // The logging keys only work while logging is on, which start forces on the simulator.
        if (DeviceConfiguration.showLogging())
        {
            // Each press of this code switches between the log canvas and the normal UI.
            if (keyCode == 268435456)
            {
                if (showLog){
                    midlet.showUI();
                }
                else {
                    LoggerCanvas.showLog();
                }
                showLog = !showLog;
            }
            else if (keyCode == 268500992 && DeviceConfiguration.showLogging())
            {
                if (midlet != null && midlet.getCurrentState() != null)
                {
                    // Pushes state -3 and returns before the UI sees the key. The SetServer2
                    // fallback below is reached only when there is no midlet or current state.
                    midlet.pushUniqueState(-3);
                    return;
                }
            }
            else if (showLog)
            {
                // While the log is shown, other keys go to the log canvas and then still reach the
                // UI.
                LoggerCanvas.handleKey(keyCode);
            }
        }

        if (!UiManager.isQwerty())                // If we are doing a dial pad event, modify the key code
        {
            keyCode = getDialPadKey(keyCode);
        }
        boolean keyPressed = com.brilavex.common.ui.UiManager.keyPressed(rawCode, keyCode);

        // Fallback events are sent only when no UI element consumed the key.
        if (!keyPressed)
        {
        	if (keyCode == UiFactory.MENU)
        	{
        		keyPressed = NodeManager.sendEvent(NodeFactory.createEvent("defaultMenu"),null);
        	}
            else if (keyCode == 268500992 && DeviceConfiguration.showLogging())
            {
                keyPressed = NodeManager.sendEvent(NodeFactory.createEvent("SetServer2"),null);
            }
        }
        
        AppState.repaint();
    }


    // Here is where we make up key codes from dial pad layout.
    private int getDialPadKey(int keyCode)
    {
        // Maps the first letter of each keypad group to its digit. Example: 'a' becomes '2', ' '
        // becomes KEY_NUM0, and any other value such as 'b' passes through unchanged.
        switch (keyCode)
        {
            case ' ': keyCode = UiFactory.KEY_NUM0; break;
            case '0': keyCode = UiFactory.KEY_STAR; break;
            case '1': keyCode = UiFactory.KEY_NUM1; break;
            case 'a': keyCode = '2'; break;
            case 'd': keyCode = '3'; break;
            case 'g': keyCode = '4'; break;
            case 'j': keyCode = '5'; break;
            case 'm': keyCode = '6'; break;
            case 'p': keyCode = '7'; break;
            case 't': keyCode = '8'; break;
            case 'w': keyCode = UiFactory.KEY_NUM9; break;
        }

        return keyCode;
    }

    public boolean keyRepeated(int keyCode, int time)
    {
        return false;    // Don't eat it.
    }

    public boolean keyStatus(int keyCode, int time)
    {
        return false;    // Don't eat it.
    }

    public boolean keyUp(int keyCode, int time)
    {
        // Returns false even for shift, so the system also sees every release.
        if (isShift(keyCode))
        {
            shiftPressed = false;
        }
        return false;
    }

    public boolean keyRepeat(int keyCode, int time)
    {
        return false; 
    }

    public boolean keyChar(int keyCode, int time)
    {
        // Prints every call to standard output and leaves the event to the system.
        System.out.println("keyChar: " + keyCode + ":" + (char)keyCode);
        return false; // We actually do everything in key down for now.
    }

    /**
     * Works under BlackberryMenu.menuMutex. If the menu is displayed, it closes it and marks the
     * whole drawable area for redraw. It returns true only when both steps complete; any exception
     * gives false.
     */
    protected boolean tryToCloseBlackberryMenus()
    {
        boolean closedMenu = false;
        try
        {
            synchronized (BlackberryMenu.menuMutex)
            {
                if (BlackberryMenu.menu != null && BlackberryMenu.menu.isDisplayed())
                {
                    BlackberryMenu.menu.close();

                    // Redraw everything once the menu is closed.
                    drawableArea.setDrawAll();
                    closedMenu = true;
                }
                else
                {
                    closedMenu = false;
                }
            }
        }
        catch (Exception e)
        {
        }
        return closedMenu;
    }


    public void browseURL(String url) 
    {
    	// The success flag from wapRequest is discarded.
    	wapRequest(url);
    }
    /**
     * Searches the service records for the first valid, enabled one whose lower-cased CID and UID
     * each contain "wap" or "wptcp". It stores that record's UID and opens the browser on the URL
     * with it. Any exception is logged and gives false.
     */
    public boolean wapRequest(String url) 
    {
        try 
        {            
            int numRecords = records.length;
            
            // Loop through all service records
            for (int i = 0; i < numRecords; i++) 
            {
                ServiceRecord myRecord = records[i];
                if (myRecord.isValid() && !myRecord.isDisabled()) 
                {
                    // String.valueOf turns a missing field (null) into the text "null", which
                    // matches neither keyword and throws no NullPointerException.
                    String Transport_CID = String.valueOf(getTransportCID(myRecord)).toLowerCase();
                    // check for unique identifier field    
                    String Transport_UID = String.valueOf(getTransportUID(myRecord)).toLowerCase();
            
                    Logger.info("Transport_CID: " + Transport_CID);
                    Logger.info("Transport_UID: " + Transport_UID);
                    // Check to see if this is desired record
                    if (((Transport_CID.indexOf("wptcp") != -1) || 
                         (Transport_CID.indexOf("wap") != -1)) &&
                        ((Transport_UID.indexOf("wap") != -1) ||
                         (Transport_UID.indexOf("wptcp") != -1))) 
                    {
                        // break keeps the first matching record, even if later ones would also
                        // match.
                        uid = myRecord.getUid();
                        break;
                    }
                }
            }
        
            // Open Browser with UID and view URL
            BrowserSession visit = Browser.getSession(uid);
            // If no record matched, the session uses the uid stored by an earlier call, or null if
            // none was ever stored.
            visit.displayPage(url);
            visit.showBrowser();
            return true;
            
        } catch (Exception e) {
            Logger.error("wap request failure: " + e.toString(), e);
            return false;
        }        
    }
    
    private String getTransportCID(ServiceRecord ssr) 
    {
        return getDataString(ssr, 3);       // Get DATA_TRANSPORT_CID
    }    


    private String getTransportUID(ServiceRecord ssr) 
    {
        return getDataString(ssr, 4);       // Get DATA_TRANSPORT_UID
    }
    
    
    /**
     * Reads the record's type-length-value application data. It skips the leading status byte,
     * finds the first entry of the wanted type and reads it as a string. It returns null when
     * there is no data, when the buffer ends early, or when the type is absent.
     */
    private String getDataString(ServiceRecord ssr, int type) 
    {
        // Data comes from ServiceRecord in TLV encoding (type,length,value)
        byte[] Data = ssr.getApplicationData();
        if (Data != null) 
        {
            DataBuffer db = new DataBuffer(Data, 0, Data.length, true);
            
            // Skip the status byte of the record
            try {
                db.readByte();
            } 
            catch (EOFException e) 
            {
                return null;
            }
  
            // Look for desired type
            if (ConverterUtilities.findType(db, type)) 
            {
                try 
                {
                    return ConverterUtilities.readString(db);
                } 
                catch (EOFException e) 
                {
                    return null;
                }
            }
        }

        // Desired type data not found
        return null;
    }


    public int getFreeHeap()
    {
        return Memory.getRAMStats().getFree();
    }

    public void appPaused() 
    {
        // Closing any open native menu on pause means it is not still showing when the application
        // comes back.
        tryToCloseBlackberryMenus();
    }

    public void setVirtualKeyboardVisible(boolean enable)
    {
        com.brilavex.common.logger.Logger.info("Set virtual KB visible: " + enable);
        // The requested state is only logged; no keyboard is shown, and getVirtualKeyboardVisible
        // keeps returning false.
        com.brilavex.common.logger.Logger.warn("This is NOT ENABLED for RIM prior to 4.7!");
    }

    public boolean getVirtualKeyboardVisible()
    {
        return false;
    }

    public boolean supportsMultipleInputModes()
    {
        return false;
    }

    public void setInputMode(int inputMode)
    {
        this.inputMode = inputMode;
    }

    public int getInputMode()
    {
        return this.inputMode;
    }
    
    /**
     * Example: type 1 gives url + ";deviceside=true", and type 2 with Wi-Fi active adds
     * ";interface=wifi" as well. Type 2 without active Wi-Fi, or any other type, logs the type and
     * returns url unchanged.
     */
    private String modifyURLByConnectionType(String url, int connectionType)
	{
		String result = null;
		
		
		//if user wants to connect via wifi, device has wifi active, then lets connect via it
		if ( connectionType == 2 && 
			 getActiveConnectionType() == 2 )
		{
            result = url + ";deviceside=true;interface=wifi";
		}
		//if the user wants to connect via the network, add the direct connection parameter
        else if (connectionType == 1)
        {
            result = url + ";deviceside=true";
        }
		else
		{
			Logger.error("Unrecognized type " + connectionType);
			result = url;
		}
		
		return result;
	}


    private int getActiveConnectionType()
    {
        // Returns 2 when the WLAN state equals one fixed value and 1 otherwise. These match the
        // connectionType values used by open.
        return WLANInfo.getWLANState() == 4620 ? 2 : 1;
    }

    public boolean hasWiFi()
    {
        return getActiveConnectionType() == 2;
    }
    
    /**
     * Opens the connection with the transport suffix for connectionType. If the attempt throws an
     * IOException and the type was not 1, it tries once more with type 1. A failure on that second
     * attempt propagates to the caller.
     */
    public HttpConnection open(String url, int mode, boolean timeouts, int connectionType) throws IOException
	{

        HttpConnectionAdapter result;
        try
        {
            result = new HttpConnectionAdapter( (javax.microedition.io.HttpConnection)
                    Connector.open(modifyURLByConnectionType(url, connectionType), mode, timeouts) );
        }
        catch (IOException ioe)
        {
            //if the desired connection is the direct network, then expose the exception
            if (connectionType == 1)
            {
                // A failed direct-network request is not retried.
                throw ioe;
            }
            //if the desired connection is via wifi, and it fails, then attempt on network instead
            else
            {
                result = new HttpConnectionAdapter( (javax.microedition.io.HttpConnection)
                        Connector.open(modifyURLByConnectionType(url, 1), mode, timeouts) );
            }
        }
		return result;
	}
    
    public String getMSISDN()
    {
    	String msisdn = null;
        
        if (DeviceInfo.isSimulator())
        {
        	// Only the simulator uses the superclass value. A device never returns null, because a
        	// missing number becomes an empty string.
        	msisdn = super.getMSISDN();
        }
        else
        {
        	msisdn = Phone.getDevicePhoneNumber(false);
        	
        	if (msisdn == null)
        	{
        		Logger.warn("Could not retrieve device phone number.");
        		msisdn = "";
        	}
        }
        
        return msisdn;
    }

    public GImage getSplashImage()
    {
        // Loaded on first use. A failed load leaves the field null, so the next call tries again.
        if (splashImage == null)
        {
            try
            {
                splashImage = GFactory.createImage("/res/splash.png");
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        return splashImage;
    }
    
    public String getESN()
    {
        String esn = null;

        if (DeviceInfo.isSimulator())
        {
        	esn = super.getESN();
        }
        else
        {
            StringBuffer esnStringBuffer = new StringBuffer();
    
            // Builds an 11-digit string from a 3-digit manufacturer part and an 8-digit serial
            // part. Example: if the top byte is 5 and the low 24 bits are 1234, the result is
            // "005" + "00001234" = "00500001234".
            if (RadioInfo.getNetworkType() == 4)
            {
                int sn = CDMAInfo.getESN();
                // The high 8 bits fit within 3 digits (at most 255), and the low 24 bits fit
                // within 8 digits (at most 16777215), so padding never has to be negative.
                int firstPart = (sn >>> 24) & 255;
                int secondPart = sn & 16777215;
                String firstPartString = String.valueOf(firstPart);
                String secondPartString = String.valueOf(secondPart);
    
                padESN(esnStringBuffer, 3 - firstPartString.length());
                esnStringBuffer.append(firstPartString);
    
                padESN(esnStringBuffer, 8 - secondPartString.length());
                esnStringBuffer.append(secondPartString);
    
                esn = esnStringBuffer.toString();
            }
            else
            {            
                // If not CDMA, the ESN is not available.
                esnStringBuffer.append(0);
                esn = esnStringBuffer.toString();            
            }
        }

        return esn;
    }
    
    private static void padESN (StringBuffer esnStringBuffer, int padCount)
    {
        // A padCount of zero or less appends nothing.
        for (int i = 0; i < padCount; i++)
        {
            esnStringBuffer.append('0');
        }
    }
    
    public long getNetworkTime()
    {
        long networkTime = net.rim.device.api.system.RadioInfo.getNetworkTime(System.currentTimeMillis());
        return networkTime;
    }

    public int getBatteryLevel()
    {
        return net.rim.device.api.system.DeviceInfo.getBatteryLevel();
    } 

    public String getMEID()
    {
        return "";
    }
    
    public void launchApplication(String uniqueLocator)
    {
        try
        {
            net.rim.device.api.system.ApplicationManager.getApplicationManager().launch(uniqueLocator);
        }
        catch (net.rim.device.api.system.ApplicationManagerException e)
        {
            Logger.error("Failed to launch " + uniqueLocator, e);
        }
    }

    public boolean isLaunchable(String uniqueLocator)
    {
        int handle = net.rim.device.api.system.CodeModuleManager.getModuleHandle(uniqueLocator);
        // A module handle of 0 is taken to mean the module cannot be launched.
        return handle != 0;
    }

    public void lockBacklight(boolean lock)
    {
        net.rim.device.api.system.Backlight.enable(lock);
        // The timeout is set to 255 whether lock is true or false.
        net.rim.device.api.system.Backlight.setTimeout(255);
    }

    /**
     * Returns true if a WiFi connection is active.
     * @see com.brilavex.common.utils.J2MEPlatformAdapter#defaultWiFiAvailable()
     */

    public boolean defaultWiFiAvailable()
    {
        return hasWiFi();
    }

    public boolean wifiAvailable()
    {

        // Returns false in all cases, unlike defaultWiFiAvailable, which reports the actual Wi-Fi
        // state.
        return false;
    }

    public void connectWiFi()
    {
    }

    /**
     * Opens a new message with the given fields on a separate thread. It returns true once the
     * thread has started, so a failure inside the invocation does not change the result. It
     * returns false only if creating or starting the thread throws.
     */
    public boolean composeEmail(final String to, final String subject, final String message)
    {
        boolean result = false;
               
        try
        {
            Thread emailThread = new Thread()
            {
                public void run()
                {
                    Invoke.invokeApplication(2, new MessageArguments("new", to, subject, message));
                }
            };
            emailThread.start();
                  
            result = true;
        }
        catch (Exception e)
        {
            //In case we have any error, we just return false
        }
        
        return result;
    }

    public String getDeviceInfoString()
    {
        return super.getDeviceInfoString();
    }
}
