/*
 * Implements a single-line editable text field on top of Text, keeping characters in a
 * fixed-capacity char buffer and supporting both multi-tap phone keypad entry and direct QWERTY
 * entry. keyPressed routes each key to cursor movement, case toggling, deletion, selection or
 * enterChar, which uses timing and the previous key to decide whether to cycle the last character
 * or insert a new one. insertChar, setChar and deleteChar keep numChars, cursorIndex, scrollIndex
 * and the cached pixel widths in step, and setCursorIndex scrolls so the cursor stays inside the
 * padded rect. drawSelf renders the visible slice, masked if asked, plus a cursor line whenever
 * the state is above 0. The key tables and the ignored-key list are static, so every instance
 * shares them.
 */
package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

public class TextEntry extends Text
{
	/**
	 * Starting size of entryChars and limit on numChars until setMaxChars changes it.
	 */
	public final static int DEFAULT_MAX_CHARS = 32;

	/**
	 * Entry modes index CHARS_UNDER_1KEY, so each mode has its own character list for the 1 key;
	 * get and set translate them to and from names.
	 */
	public static final int ENTRY_NORMAL = 0;
	public static final int ENTRY_ALPHA = 1;
	public static final int ENTRY_NUMERIC = 2;
	public static final int ENTRY_EMAILADDR = 3;
	public static final int ENTRY_EMAILADDR_NOAT = 4;
	public static final int ENTRY_ASCII = 5;
	public static final int ENTRY_CUSTOM = 6;
	
	public static final int DISPLAY_NORMAL = 0;
	public static final int DISPLAY_MASKED = 1;
	
	public final static int CURSOR_BLINK_RATE = 500;

	/**
	 * Flag indices passed to the inherited flag methods, not values.
	 */
	public static final int UPPER_CASE = 27;
	public static final int SHOW_CURSOR = 28;

	public final static int MASK_PASSWORD_CHAR_DUR = 1500;

	/**
	 * Index i holds the multi-tap letters for key KEY_NUM0 + i; 10 and 11 are the star and pound
	 * slots, which enter characters only once setCharsUnderKey fills them. Example: pressing 2
	 * quickly inserts 'a', then cycles 'b', 'c', '2' and back to 'a', since the cycle count 4 % 4
	 * is 0.
	 */
	private static String[] CHARS_UNDER_KEY_NORMAL = {
		" 0",
		".,?!1@'-_():/*%#+<>=",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9",
		null,
		null};
	
	/**
	 * Characters for the 1 key, one string per entry mode in ENTRY_* order; a fresh press inserts
	 * the first character. The custom slot is replaced by setCustomEntryChars for all instances.
	 */
	private static String[] CHARS_UNDER_1KEY = {
		".,?!1@'-_():/*%#+<>=", 
		"1", 
		"1", 
		".1@-_+", 
		".1-_+", 
		".,?!1@'-_():/*%#+<>=\"$&;\\[]^`|{}~",
		".,?!1@'-_():/*%#+<>="};

	/**
	 * Digit for each key offset in numeric entry; the two trailing spaces cover the star and pound
	 * offsets 10 and 11.
	 */
	private static String CHARS_NUMERIC = "0123456789  ";
	
	public final static int KEY_HELD = 26;
	
	/**
	 * Growable list of action or key codes that keyPressed drops before any handling; only the
	 * first numIgnoredKeys entries are valid.
	 */
	private static int[] ignoredKeys = null;
	private static int numIgnoredKeys = 0;

	/**
	 * Offsets from KEY_NUM0 for star and pound, used as indexes into CHARS_UNDER_KEY_NORMAL and as
	 * substitutes for lastKeyCode.
	 */
	public static int STAR_KEY = 10;
	public static int POUND_KEY = 11;
	
	public final static int HOLD_FOR_NUMBER_DUR = 1000;
	/**
	 * A second press of the same key within this many milliseconds cycles the previous character
	 * instead of inserting a new one.
	 */
	public final static int MAX_KEY_CYCLE_INTERVAL = 700;

	public final static int CURSOR_DIRTY = 25;
	
	/**
	 * The colors for the cursor, one per state.
	 */
	public int[] cursorColor = { 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };

	private String defaultText;
	
	/**
	 * Only the first numChars slots hold text; the array can be longer than maxChars because
	 * setMaxChars reallocates only when growing.
	 */
	private char[] entryChars;
	private int entryMode;
	private int displayMode;
	private int maxChars = DEFAULT_MAX_CHARS;

	private int charsWidth;
	private int numChars = 0;
	/**
	 * cursorIndex is an insertion point from 0 to numChars; cursorX is its pixel offset measured
	 * from the first visible character at scrollIndex.
	 */
	private int cursorIndex = 0;
	private int cursorX = 0;
	/**
	 * Multi-tap state: numKeyCycles is -1 after a press that inserted nothing, which stops the
	 * next press from cycling.
	 */
	private int lastKeyCode;
	private int numKeyCycles;
	private long lastKeyTime;
	private int scrollIndex;

	/**
	 * Set by setChar so masked display reveals the character before the cursor until the next key
	 * press or setText.
	 */
	private boolean showLastCharUnmasked = false;
	private char[] maskedChars = null;
	
	/**
	 * Which of star or pound toggles upper case; shared by all instances.
	 */
	private static int upperLowerCaseKey = POUND_KEY;

	/**
	 * this() sets up defaults, then copy overwrites the configuration but not the text.
	 */
	public TextEntry(TextEntry e)
	{
		this();
		copy(e);
	}

	public TextEntry()
	{
		useProps = false;
		entryMode = ENTRY_NORMAL;
		displayMode = DISPLAY_NORMAL;
		entryChars = new char[maxChars];
		setFlag(1, true);
		setInputFlag(24, true);
	}

	/**
	 * Accepts key indexes 0 to 11 and ignores null lists; the change applies to every instance.
	 */
	public static void setCharsUnderKey(int key, String chars)
	{
		if(key >= 0 && key <= POUND_KEY)
		{
			if(chars != null)
			{
				CHARS_UNDER_KEY_NORMAL[key] = chars;
			}
		}
	}

	/**
	 * Only STAR_KEY or POUND_KEY is accepted; other values are ignored.
	 */
	public static void setUpperLowerCaseKey(int key)
	{
		if(key >= STAR_KEY && key <= POUND_KEY)
		{
			upperLowerCaseKey = key;
		}
	}

	/**
	 * Copies modes, capacity, default text and the four cursor colours; the buffer is reallocated
	 * at the copied maxChars and no characters are carried over.
	 */
	public void copy(Node n)
	{
		super.copy(n);
		if(n instanceof TextEntry)
		{
			TextEntry l = (TextEntry) n;
			// Don't set text
			entryMode = l.entryMode;
			displayMode = l.displayMode;
			maxChars = l.maxChars;
			defaultText = l.defaultText;
			entryChars = new char[maxChars];
			for(int i = 0; i < 4; i++)
			{
				cursorColor[i] = l.cursorColor[i];
			}
		}
	}
	
	public void releaseResources()
	{
		super.releaseResources();
	}

	/**
	 * Growing past the buffer length copies the old characters into a larger array and drops
	 * maskedChars so drawSelf reallocates it at the new size. Shrinking only lowers the limit and
	 * truncates: with "hello" and m = 3, numChars becomes 3 and the cursor is clamped to 3.
	 */
	public void setMaxChars(int m)
	{
		if(m == maxChars)
		{
			return;
		}
		// if the array is big enough, just change the field. Otherwise alloc
		// new array and transfer.
		if(entryChars.length < m)
		{
			maskedChars = null;
			char[] nmC = new char[m];
			for(int i = 0; i < maxChars; i++)
			{
				nmC[i] = entryChars[i];
			}
			entryChars = nmC;
		}
		maxChars = m;
		if(numChars > m)
		{
			numChars = m;
			if(scrollIndex > m)
				scrollIndex = 0;
			setCursorIndex(cursorIndex);
			setDirty();
		}
	}

	public int getMaxChars()
	{
		return maxChars;
	}

	public boolean isUpperCase()
	{
		return getFlag(UPPER_CASE);
	}

	public void setUpperCase(boolean upperCase)
	{
		setFlag(UPPER_CASE, upperCase);
	}

	/**
	 * Converts only ASCII a to z, and only while UPPER_CASE is set; setChar calls it, so typed and
	 * cycled characters are affected but setText is not.
	 */
	private char toUpper(char in)
	{
		if(getFlag(UPPER_CASE))
		{
			return (in >= 'a' && in <= 'z') ? (char) (in - 'a' + 'A') : in;
		}
		else
		{
			return in;
		}
	}

	public void setText(String text, int frame)
	{
		setText(text);
	}

	/**
	 * Null is ignored. Text is cut to maxChars and the cursor goes to the end: "abcdef" with
	 * maxChars 4 stores "abcd" with numChars and cursorIndex both 4.
	 */
	public void setText(String newText)
	{
		if(newText != null)
		{
			numChars = cursorIndex = Math.min(newText.length(), maxChars);
			scrollIndex = 0;
			for(int i = 0; i < cursorIndex; i++)
			{
				entryChars[i] = newText.charAt(i);
			}
			if(font != null)
			{
				charsWidth = font.charsWidth(entryChars, 0, numChars);
				cursorX = font.charsWidth(entryChars, 0, cursorIndex);
			}
			showLastCharUnmasked = false;
			setDirty();
			if(events != null)
			{
				handleEvent(UiFactory.ON_TEXT_CHANGED, this);
			}
			if(synch)
			{
				UiManager.synch(this, "set", "text", newText);
			}
		}
	}

	public int getClipMode(int state)
	{
		return 0;
	}

	public String getText(int frame)
	{
		return getText();
	}

	public String getDisplayText()
	{
		return getText();
	}

	/**
	 * Builds a new String from the first numChars characters, or "" when there are none.
	 */
	public String getText()
	{
		return entryChars != null && numChars > 0 ? new String(entryChars, 0,
				numChars) : "";
	}

	/**
	 * Returns the entry enforcement mode.
	 */
	public int getEntryMode()
	{
		return entryMode;
	}

	/**
	 * Sets the entry enforcement mode.
	 */
	public void setEntryMode(int em)
	{
		entryMode = em;
		if(synch)
		{
			UiManager.synch(this, "set", "entry", get("entry"));
		}
	}
	
	public void setCustomEntryChars(String charstring)
	{
		if(charstring != null)
		{
			CHARS_UNDER_1KEY[ENTRY_CUSTOM] = charstring;
		}
	}
	
	public String getCustomEntryChars()
	{
		return CHARS_UNDER_1KEY[ENTRY_CUSTOM];
	}

	public int getDisplayMode()
	{
		return displayMode;
	}

	public void setDisplayMode(int mode)
	{
		if(displayMode != mode)
		{
			displayMode = mode;
			setDirty();
			if(synch)
			{
				UiManager.synch(this, "set", "disp", get("disp"));
			}
		}
	}
	
	/**
	 * Returns the cursor color for the state.
	 */
	public int getCursorColor()
	{
		// Unset colors (-1) fall back to another state's color
		int st = state;
		// Example: in state 2 with colours {A, B, -1, -1}, state 2 falls back to 1 and B is
		// returned.
		if(st == 3 && cursorColor[3] == 0xFFFFFFFF)
		{
			st = 0;
		}
		if(st == 2 && cursorColor[2] == 0xFFFFFFFF)
		{
			st = 1;
		}
		if(st == 1 && cursorColor[1] == 0xFFFFFFFF)
		{
			st = 0;
		}
		return (st < cursorColor.length && st > -1) ? cursorColor[st] : cursorColor[0];
	}

	// Execute the named action with the given arguments.
	public Object execute(String action, String arg1, String arg2, String arg3)
	{
		if(action == null)
		{
			return null;
		}
		else if(action.equals("setText"))
		{
			setText(arg1);
		}
		else if(action.equals("keyPressed"))
		{
			// Both arguments must be decimal integers; Integer.parseInt throws
			// NumberFormatException otherwise.
			int arg1i = Integer.parseInt(arg1);
			int arg2i = Integer.parseInt(arg2);
			keyPressed(arg1i, arg2i);
		}
		else
		{
			return super.execute(action, arg1, arg2, arg3);
		}
		return null;
	}

	public String get(String name)
	{
		if(name == null)
		{
			return null;
		}
		
		// Unknown names go to super.get; mode values outside the known constants give null.
		String ret = "";

		// cursor color
		if(name.equals("cc") || name.equals("cursorc") ||
				name.equals("cursorcolor"))
		{
			ret = Utils.toString(cursorColor);
		}
		// max chars
		else if(name.equals("mch") || name.equals("maxchars"))
		{
			ret += maxChars;
		}
		// entry mode
		else if(name.equals("entry") || name.equals("entrymode"))
		{
			switch(entryMode)
			{
				case ENTRY_NORMAL:
					ret = "normal";
					break;
				case ENTRY_ALPHA:
					ret = "alpha";
					break;
				case ENTRY_NUMERIC:
					ret = "numeric";
					break;
				case ENTRY_EMAILADDR:
					ret = "email";
					break;
				case ENTRY_EMAILADDR_NOAT:
					ret = "emailnoat";
					break;
				case ENTRY_ASCII:
					ret = "ascii";
					break;
				case ENTRY_CUSTOM:
					ret = "custom:" + CHARS_UNDER_1KEY[ENTRY_CUSTOM];
					break;
				default:
					ret = null;
			}
		}
		// display mode
		else if(name.equals("disp") || name.equals("dispmode"))
		{
			switch(displayMode)
			{
				case DISPLAY_NORMAL:
					ret = "plain";
					break;
				case DISPLAY_MASKED:
					ret = "masked";
					break;
				default:
					ret = null;
			}
		}
		// Default text
		else if(name.endsWith("de") || name.equals("default"))
		{
			ret = getDefaultText();
		}
		else
		{
			ret = super.get(name);
		}
		
		return ret;
	}

	public boolean set(String name, String value)
	{
		
		if(name == null || value == null)
		{
			return false;
		}
		
		// A value starting with '$' is replaced by the property it names when UiManager finds one,
		// otherwise kept literally.
		if(value.length() > 0 && value.charAt(0) == '$')
		{
			// Property reference. Grab the string that it points to.
			String n = UiManager.getProperty(value);
			if(n != null)
			{
				value = n;
			}
		}

		boolean handled = false;

		// Branches that set handled are mirrored through synch and return true; names not handled
		// here go to super.set.
		switch(name.charAt(0))
		{
			// entry mode
			case 'e':

				if(name.equals("ent") || name.equals("entry") ||
						name.equals("entrymode"))
				{
					if(value.equals("normal"))
					{
						setEntryMode(ENTRY_NORMAL);
					}
					else if(value.equals("alpha"))
					{
						setEntryMode(ENTRY_ALPHA);
					}
					else if(value.equals("numeric"))
					{
						setEntryMode(ENTRY_NUMERIC);
					}
					else if(value.equals("email"))
					{
						setEntryMode(ENTRY_EMAILADDR);
					}
					else if(value.equals("emailnoat"))
					{
						setEntryMode(ENTRY_EMAILADDR_NOAT);
					}
					else if(value.equals("ascii"))
					{
						setEntryMode(ENTRY_ASCII);
					}
					else if(value.startsWith("custom:"))
					{
						setEntryMode(ENTRY_CUSTOM);
						// Strips the 7-character "custom:" prefix; "custom:abc" makes the 1 key
						// cycle a, b, c.
						setCustomEntryChars(value.substring(7));
					}
					return false;
				}
				// display mode
			case 'd':
				if(name.equals("disp") || name.equals("dispmode"))
				{
					if(value.equals("plain"))
					{
						setDisplayMode(DISPLAY_NORMAL);
					}
					else if(value.equals("masked"))
					{
						setDisplayMode(DISPLAY_MASKED);
					}
					return false;
				}
				// default text
				else if(name.equals("default") || name.equals("de"))
				{
					return setDefaultText(value);
				}
				break;
			// max chars
			case 'm':

				if(name.equals("mch") || name.equals("maxchars"))
				{
					try
					{
						int max = Integer.parseInt(value);
						setMaxChars(max);
						handled = true;
					}
					catch(Exception ex)
					{
					}
				}
				break;
			// text
			case 't':
				if(name.equals("text"))
				{
					setText(value);
					handled = true;
				}
				break;
			// all variables related to the Cursor
			case 'c':
				// cursor color
				if(name.equals("cc") || name.equals("cursorcolor"))
				{
					// Hex colours separated by ';', one per state in order; a token that fails to
					// parse, or one past the fourth, leaves the array unchanged because the catch
					// swallows it.
					String[] ctokens = Utils.tokenize(value, ';');
					for(int i = 0; i < ctokens.length; i++)
					{
						try
						{
							cursorColor[i] = Integer.parseInt(ctokens[i], 16);
						}
						catch(Exception ex)
						{
						}
					}
					// set the cursor dirty flag
					if(ctokens.length > 1)
					{
						setInputFlag(CURSOR_DIRTY, true);
					}
					setDirty();
					handled = true;
					break;
				}
				// cursor x
				else if(name.equals("cx") || name.equals("cursorx"))
				{
					try
					{
						// Writes the field directly; a bad number keeps the old value and the name
						// still counts as handled.
						cursorX = Integer.parseInt(value);
					}
					catch(Exception ex)
					{
					}
					handled = true;
					break;
				}
				// cursor index
				else if(name.equals("ci") || name.equals("cursorindex"))
				{
					try
					{
						cursorIndex = Integer.parseInt(value);
					}
					catch(Exception ex)
					{
					}
					handled = true;
					break;
				}
				break;
		}

		if(handled)
		{
			if(synch)
			{
				UiManager.synch(this, "set", name, value);
			}
			return true;
		}
		else
		{
			return super.set(name, value);
		}
	}

	/**
	 * Sets the state of the drawn element.
	 */
	public boolean setState(int s, boolean updateChildren)
	{
		// The keyboard is shown on entering state 1 or 2 and hidden when going from either to 0,
		// but not while the synchronizer thread is replaying changes.
		if(s == state)
		{
			// Same state. Do nothing.
			return false;
		}

		boolean showKb = true;
		if(Thread.currentThread() == Synchronizer.getInstance().synchThread)
		{
			// Don't show or hide keyboard if we are currently synching.
			showKb = false;
		}

		// Leaving an entry state for state 0: hide the keyboard.
		if(showKb && s == 0 && (state == 1 || state == 2))
		{
			UiManager.showKeyboard(false);
		}

		// Parent state
		super.setState(s, updateChildren);

		// Show cursor flag
		setFlag(SHOW_CURSOR, state == 1 || state == 2);
		setFlag(CURSOR_DIRTY, true);

		// In an entry state, display the keyboard
		if(showKb && (state == 2 || state == 1))
		{
			UiManager.showKeyboard(true);
		}

		return true;
	}

	/**
	 * Key hooks
	 */
	public boolean keyReleased(int action, int keyCode)
	{
		// Ignored unless activity is 1; clearing KEY_HELD ends the held-key state set by
		// keyPressed.
		if(activity != 1)
			return false;

		setFlag(KEY_HELD, false);

		return super.keyReleased(action, keyCode);
	}

	/**
	 * Null resets the count and keeps the array; otherwise each code is added, skipping
	 * duplicates.
	 */
	public static void ignoreKeys(int[] keyCodes)
	{
		if(keyCodes == null)
		{
			numIgnoredKeys = 0;
		}
		else
		{
			for(int i = 0; i < keyCodes.length; i++)
			{
				ignoreKey(keyCodes[i]);
			}
		}
	}

	public static void ignoreKey(int keyCode)
	{
		if(!isIgnored(keyCode))
		{
			if(ignoredKeys == null)
			{
				ignoredKeys = new int[8];
			}
			// Check for room
			if(numIgnoredKeys == ignoredKeys.length)
			{
				// Capacity starts at 8 and doubles, so the ninth distinct code grows the array to
				// 16.
				int[] newIgnored = new int[ignoredKeys.length * 2];
				for(int i = 0; i < ignoredKeys.length; i++)
				{
					newIgnored[i] = ignoredKeys[i];
				}
				ignoredKeys = newIgnored;
			}
			ignoredKeys[numIgnoredKeys++] = keyCode;
		}
	}

	private static boolean isIgnored(int code)
	{
		for(int i = 0; i < numIgnoredKeys; i++)
		{
			if(ignoredKeys[i] == code)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Printable codes 32 to 255, plus the space, backspace and enter constants.
	 */
	public static boolean isQwerty(int keyCode)
	{
		return (keyCode >= 32 && keyCode <= 255) || keyCode == UiFactory.SPACE || keyCode == UiFactory.BACKSPACE || keyCode == UiFactory.ENTER;
	}
	
	/**
	 * Branch order matters: digits first, then left/right, star/pound, delete, select and QWERTY
	 * characters. Handled keys then record lastKeyCode, KEY_HELD and lastKeyTime for the next
	 * multi-tap decision and raise a key event.
	 */
	public boolean keyPressed(int action, int keyCode)
	{
		boolean doRedraw = false;
		
		if(activity != 1)
			return false;
		
		if(isIgnored(action) || isIgnored(keyCode))
		{
			return doRedraw;
		}
		
		if(synch)
		{
			UiManager.synch(this, "keyPressed", action + "", keyCode + "");
		}
		
		boolean isQwerty = false;
		if(UiManager.isQwerty() && isQwerty(keyCode))
			isQwerty = true;
			
		showLastCharUnmasked = false;
		boolean isLeft = (action == UiFactory.ACTION_LEFT || keyCode == UiFactory.LEFT);
		boolean isRight = (action == UiFactory.ACTION_RIGHT || keyCode == UiFactory.RIGHT);
		boolean isUpperCase = getFlag(UPPER_CASE);
		
		if (keyCode >= UiFactory.KEY_NUM0 && keyCode <= UiFactory.KEY_NUM9)
		{
			doRedraw = enterChar(keyCode); 
		}
		else if((isLeft && !UiManager.getDeviceHasClearKey()))
		{
			// Without a clear key, left acts as clear
			if (cursorIndex > 0)
				doRedraw = keyPressed(0, UiFactory.CLEAR);
			return doRedraw;
		}
		else if(isLeft || isRight)
		{
			if(isLeft)
			{
				if(cursorIndex > 0)
				{
					cursorIndex--;
					// Moving left past the first visible character scrolls back to it;
					// setCursorIndex handles overflow on the right.
					if(cursorIndex < scrollIndex)
						scrollIndex = cursorIndex;
				}
				else
				{
					return false;
				}
			}
			else if(isRight)
			{
				if(cursorIndex < numChars)
				{
					cursorIndex++;
				}
				else
				{
					return false;
				}
			}
			setCursorIndex(cursorIndex); // just to adjust scrolling, if needed
			setDirty(); // something happened that changed focus, text or text
						// location, picture or location, or add or remove
			UiManager.requestRedraw();
			doRedraw = true;
		}
		
		else if(keyCode == UiFactory.KEY_POUND && !UiManager.isQwerty())
		{
			// Pound toggles case when it is the case key; otherwise it enters characters from slot
			// 11 through enterChar, whose pad-key range reaches KEY_NUM9 + 2.
			if(upperLowerCaseKey == POUND_KEY)
			{
				setFlag(UPPER_CASE, !isUpperCase);
				doRedraw = true;
				UiManager.requestRedraw();
			}
			else // POUND_KEY is used for something else
			{
				if(CHARS_UNDER_KEY_NORMAL[POUND_KEY] != null)
				{
					doRedraw = enterChar(UiFactory.KEY_NUM0 + POUND_KEY);
				}
			}
		}
		else if(keyCode == UiFactory.KEY_STAR && !UiManager.isQwerty())
		{
			if(upperLowerCaseKey == STAR_KEY)
			{
				setFlag(UPPER_CASE, !isUpperCase);
				doRedraw = true;
				UiManager.requestRedraw();
			}
			else // STAR_KEY is used for something else
			{
				if(CHARS_UNDER_KEY_NORMAL[STAR_KEY] != null)
				{
					doRedraw = enterChar(UiFactory.KEY_NUM0 + STAR_KEY);
				}
			}
		}
		else if(keyCode == UiFactory.DELETE || keyCode == UiFactory.BACKSPACE)
		{
			// Both keys remove the character before the cursor.
			if (cursorIndex > 0)
			{
				deleteChar(cursorIndex - 1);
				UiManager.requestRedraw();
			}
			doRedraw = true;
		}
		else if(action == UiFactory.ACTION_FIRE || keyCode == UiFactory.MSK || keyCode == UiFactory.ENTER)
		{
			select();
			doRedraw = true;
		}
		else if(isQwerty)
		{
			doRedraw = enterChar(keyCode);
		}
		else
		{
			// Unhandled keys return early, so lastKeyCode and lastKeyTime keep their values and a
			// cycle in progress is not broken.
			doRedraw = super.keyPressed(action, keyCode);
			return doRedraw;			
		}
		
		// Star and pound are stored as table offsets so enterChar compares them the same way it
		// receives them.
		if(keyCode == UiFactory.KEY_STAR && !UiManager.isQwerty())
			lastKeyCode = UiFactory.KEY_NUM0 + STAR_KEY;
		else if(keyCode == UiFactory.KEY_POUND && !UiManager.isQwerty())
			lastKeyCode = UiFactory.KEY_NUM0 + POUND_KEY;
		else
			lastKeyCode = keyCode;
		setFlag(KEY_HELD, true);
		lastKeyTime = System.currentTimeMillis();
		
		if(events != null)
		{
			Event keyEvent = UiFactory.createKeyEvent(action, keyCode, this, true);
			doRedraw |= handleEvent(keyEvent, this);
		}
		
		return doRedraw;
	}

	/**
	 * Cycling needs the same key within 700 ms after a press that inserted a character, outside
	 * numeric and QWERTY input, and not the 0 key in email mode. Example: 2 at 0 ms inserts 'a'; 2
	 * at 400 ms cycles to 'b'; 2 at 1200 ms is 800 ms later, so it inserts a new 'a'.
	 */
	private boolean enterChar(int keyCode)
	{
		// Do keypress timeout
		int timeElapsed = (int) (System.currentTimeMillis() - lastKeyTime);
		boolean cycleKeypress = true;
		if(timeElapsed > MAX_KEY_CYCLE_INTERVAL)
		{
			cycleKeypress = false;
		}
		else if(entryMode == ENTRY_NUMERIC)
		{
			cycleKeypress = false;
		}
		else if(keyCode != lastKeyCode)
		{
			cycleKeypress = false;
		}
		else if(numKeyCycles < 0)
		{
			cycleKeypress = false;
		}
		else if(UiManager.isQwerty())
		{
			cycleKeypress = false;
		}
		else if(keyCode == UiFactory.KEY_NUM0 && entryMode == ENTRY_EMAILADDR)
		{
			cycleKeypress = false;
		}

		boolean isNumberPadKey = (keyCode >= UiFactory.KEY_NUM0 && keyCode <= UiFactory.KEY_NUM9 + 2);
		boolean stateIsDirty = false;
		if(cycleKeypress && isNumberPadKey)
		{
			stateIsDirty = cycleChar(keyCode);
			if(stateIsDirty)
			{
				handleEvent(UiFactory.ON_TEXT_CHANGED, this);
			}
		}
		else
		{
			stateIsDirty = insertNewChar(keyCode);
			if(stateIsDirty)
			{
				handleEvent(UiFactory.ON_TEXT_CHANGED, this);
			}
		}
		return stateIsDirty;
	}

	/**
	 * Advances numKeyCycles modulo the list length. A one-character list inserts again, so 1 in
	 * alpha mode types "11"; longer lists replace the character before the cursor.
	 */
	private boolean cycleChar(int key)
	{
		// Get the list of characters on the key
		String keyList;
		if(key == UiFactory.KEY_NUM1)
		{
			keyList = CHARS_UNDER_1KEY[entryMode];
		}
		else
		{
			keyList = CHARS_UNDER_KEY_NORMAL[key - UiFactory.KEY_NUM0];
		}

		// Increment key cycle, get next char
		char cycleChar = keyList.charAt(++numKeyCycles % keyList.length());

		// If there is only one character beneath the key, then insert it
		if(keyList.length() == 1)
		{
			insertChar(cycleChar, cursorIndex);
		}
		// Otherwise if there is more than one char, cycle through to the next
		else
		{
			setChar(cycleChar, cursorIndex - 1);
		}
		UiManager.requestRedraw();
		return true;
	}

	/**
	 * numKeyCycles is set to -1 first, so a rejected press cannot be cycled next; only a
	 * successful insert resets it to 0.
	 */
	private boolean insertNewChar(int keyCode)
	{
		numKeyCycles = -1;
		
		boolean isQwerty = isQwerty(keyCode);
		boolean isNumberPadKey = (keyCode >= UiFactory.KEY_NUM0 && keyCode <= UiFactory.KEY_NUM9 + 2);
		// First, make sure we can insert a new char (room in the box,
		// keyCode is valid)
		if(numChars >= maxChars)
		{
			return false;
		}
		else if(cursorIndex >= maxChars)
		{
			return false;
		}
		else if(keyCode != UiFactory.SPACE && !isQwerty && !isNumberPadKey)
		{
			return false;
		}

		char inserted;
		if(keyCode == UiFactory.KEY_NUM1 && !UiManager.isQwerty())
		{
			inserted = CHARS_UNDER_1KEY[entryMode].charAt(0);
		}
		else if(UiManager.isQwerty())
		{
			inserted = (char)keyCode;
		}
		else if(entryMode != ENTRY_NUMERIC && (entryMode != ENTRY_EMAILADDR || keyCode != UiFactory.KEY_NUM0))
		{
			inserted = CHARS_UNDER_KEY_NORMAL[keyCode - UiFactory.KEY_NUM0].charAt(0);
		}
		else
		{
			inserted = CHARS_NUMERIC.charAt(keyCode - UiFactory.KEY_NUM0);
		}

		// Verify entry mode
		if(entryMode == ENTRY_NUMERIC)
		{
			// Rejects the spaces that CHARS_NUMERIC yields for the star and pound offsets.
			if(inserted < '0' || inserted > '9')
			{
				return false;
			}
		}
		else if(entryMode == ENTRY_ALPHA)
		{
			// Alpha mode accepts only letters, digits and space, so punctuation from the 0 or 1
			// key lists is refused.
			if(!((inserted >= '0' && inserted <= '9') ||
					(inserted >= 'a' && inserted <= 'z') || inserted == ' ' || (inserted >= 'A' && inserted <= 'Z')))
			{
				return false;
			}
		}

		numKeyCycles = 0;
		insertChar(inserted, cursorIndex);
		UiManager.requestRedraw();
		return true;
	}

	/**
	 * Shifts the tail right, then writes via setChar: inserting 'c' at 2 in "abd" gives "abcd".
	 * cursorIndex always advances, so callers pass the cursor position.
	 */
	private void insertChar(char c, int location)
	{
		if(numChars >= maxChars || location < 0 || location >= maxChars)
			return;
		for(int i = numChars; i > location; i--)
		{
			entryChars[i] = entryChars[i - 1];
		}
		numChars++;
		cursorIndex++;
		
		setChar(c, location);
	}

	/**
	 * Recomputes the visible width and re-runs setCursorIndex so scrolling follows the new
	 * character.
	 */
	private void setChar(char c, int location)
	{
		// Set the new char
		if(location >= 0 && location < maxChars)
		{
			c = toUpper(c);
			entryChars[location] = c;
			if(font != null)
				charsWidth = font.charsWidth(entryChars, scrollIndex, numChars
						- scrollIndex);
			setCursorIndex(cursorIndex);
			showLastCharUnmasked = true;
			setDirty();
		}
	}

	public int getCursorIndex()
	{
		return cursorIndex;
	}

	/**
	 * Clamps to 0 to numChars, then pushes scrollIndex forward one character at a time until the
	 * cursor fits. Example: 50 px available, 10 px characters, cursor 8 from scroll 0 gives 80 px;
	 * the loop stops at scrollIndex 3 with 50 px. It never scrolls back.
	 */
	public void setCursorIndex(int pos)
	{
		cursorIndex = pos;
		if(cursorIndex > numChars)
			cursorIndex = numChars;
		if(cursorIndex < 0)
			cursorIndex = 0;

		if(rect == null)
		{
			return;
		}
		if(font != null)
		{
			// This moves the scroll index as far in as possible so that the
			// entry chars remain continuous,
			// and the cursor index is always on screen.
			cursorX = font.charsWidth(entryChars, scrollIndex, cursorIndex
					- scrollIndex);
			while(cursorX > rect.w - (paddingL + paddingR))
			{
				scrollIndex++;
				cursorX = font.charsWidth(entryChars, scrollIndex,
						cursorIndex - scrollIndex);
			}
			charsWidth = font.charsWidth(entryChars, scrollIndex, numChars
					- scrollIndex);
		}
		if(synch)
		{
			UiManager.synch(this, "set", "ci", "" + cursorIndex);
		}
	}

	/**
	 * Steps from scrollIndex until cursorX reaches x, the visible width or the text end, landing
	 * on the first boundary at or past x: with 10 px characters, x = 23 gives index scrollIndex +
	 * 3 and cursorX 30.
	 */
	public void setCursorPos(int x)
	{
		if(rect == null)
		{
			return;
		}
		if(font != null)
		{
			// Move the cursor right until it reaches x, the visible width or
			// the end of the text.
			int availableW = font.charsWidth(entryChars, scrollIndex, numChars
					- scrollIndex);
			cursorX = 0;
			cursorIndex = scrollIndex;

			while(cursorX < x && cursorX < rect.w - (paddingL + paddingR) &&
					cursorX < availableW)
			{
				cursorIndex++;
				cursorX = font.charsWidth(entryChars, scrollIndex, cursorIndex
						- scrollIndex);
			}

			charsWidth = font.charsWidth(entryChars, scrollIndex, numChars
					- scrollIndex);
		}

		if(synch)
		{
			UiManager.synch(this, "set", "ci", "" + cursorIndex);
		}
	}
	
	public String getDefaultText()
	{
		return defaultText;
	}
	
	/**
	 * Null is rejected with false; drawSelf shows this text only when the field is empty and in
	 * state 0.
	 */
	public boolean setDefaultText(String text)
	{
		if(text == null)
		{
			return false;
		}
		else
		{
			defaultText = text;
			if(synch)
			{
				UiManager.synch(this, "set", "defaulttext", text);
			}
			return true;
		}
	}

	/**
	 * cursorIndex is decremented unconditionally, so this is only correct for the character just
	 * before the cursor, which is how keyPressed calls it. Scrolling back one character lets text
	 * flow back into view.
	 */
	private void deleteChar(int location)
	{
		if(location < 0 || location >= maxChars)
		{
			return;
		}
		// bump contents back 1
		for(int i = location; i < numChars - 1; i++)
		{
			entryChars[i] = entryChars[i + 1];
		}
		cursorIndex--;

		// Adjust cursor, scroll, chars width, and total number of chars
		numChars--;
		if(scrollIndex > 0)
			scrollIndex--;
		if(font != null)
		{
			charsWidth = font.charsWidth(entryChars, scrollIndex, numChars
					- scrollIndex);
			cursorX = font.charsWidth(entryChars, scrollIndex, cursorIndex
					- scrollIndex);
		}

		setDirty();
		if(events != null)
		{
			handleEvent(UiFactory.ON_TEXT_CHANGED, this);
		}
	}

	/**
	 * The rect may change during layout, so the cursor is re-placed to recompute scroll and
	 * widths.
	 */
	public void layoutSelf()
	{
		super.layoutSelf();
		setCursorIndex(cursorIndex);
	}

	public void drawSelf(int absX, int absY, int w, int h, GGraphics context)
	{
		if(font == null)
			return;

		// The text is drawn at the top; the alignment offsets below are
		// computed but not applied.
		int textY = 0;
		int scrollTextH = font.getHeight();
		switch(justifyY)
		{
			case 2:
			{
				int centerY = (h - font.getHeight()) / 2;
				break;
			}
			case 4:
			{
				int bottomY = h - font.getHeight();
				break;
			}
		}

		char[] cs = entryChars;

		// Widths are recomputed from the '*' copy because its glyph widths differ from the real
		// text.
		if(displayMode == DISPLAY_MASKED && numChars > 0)
		{
			if(maskedChars == null)
			{
				maskedChars = new char[maxChars];
			}
			cs = maskedChars;
			for(int i = 0; i < numChars; i++)
			{
				cs[i] = '*';
			}
			// Reveals the character before the cursor while the field has a state above 0.
			if(showLastCharUnmasked && state > 0 && cursorIndex > 0)
			{
				cs[cursorIndex - 1] = entryChars[cursorIndex - 1];
			}
			if(font != null)
			{
				charsWidth = font.charsWidth(cs, scrollIndex, numChars
						- scrollIndex);
				cursorX = font.charsWidth(cs, scrollIndex, cursorIndex
						- scrollIndex);
			}
		}

		if(font != null)
		{
			// Draw the text
			font.setColors(getFontColors());
			// Fade is enabled only when the text is wider than w and inherited flags 6 and 3 are
			// both set.
			font.setFade(
					charsWidth > w && getFlag(6) && getFlag(3)? 1 : 0);
			
			if(numChars == 0 && defaultText != null && state == 0)
			{
				font.drawString(context, defaultText, absX, absY + textY, 0, w);
			}
			else
			{
				font.drawChars(context, cs, scrollIndex, numChars - scrollIndex, 
									absX, absY + textY, 0, w);
			}
		}

		// Draw the cursor
		if(state > 0)
		{
			// Without SHOW_CURSOR the line is drawn in the background colour.
			if(getFlag(SHOW_CURSOR))
			{
				context.setColor(getCursorColor());
			}
			else
			{
				context.setColor(getBgColor());
			}
			// Boldify the cursor
			int cursorThickness = 1;
			// Thickens the cursor to two pixels in state 2 when the font's spacing is above 1.
			if(state == 2 && font.getSpacing() > 1)
			{
				cursorThickness++;
			}
			for(int l = 0; l < cursorThickness; l++)
			{
				context.drawLine(cursorX + absX + l, absY + textY, cursorX
						+ absX + l, absY + textY + scrollTextH);
			}
		}
	}

	public Rect handlePointerEvent(int id, int px, int py, int lx, int ly,
			Rect forwarder, Rect dest, int pointerState, boolean dragX)
	{
		// Temporarily set this guys state
		int curState = state;
		// For id 3, the pointer state is applied only while super handles the event, then set
		// again through setState so the keyboard and cursor side effects run.
		if(id == 3)
		{
			state = pointerState;
		}
		Rect ret = super.handlePointerEvent(id, px, py, lx, ly, forwarder, dest, pointerState, dragX);
		// Set the state back
		state = curState;
		if(id == 3)
		{
			if(pointerState != -1)
				setState(pointerState);
			if(ret == null)
				ret = this;
		}
		if(id == 1)
		{
			// Claims the event when horizontal movement is at least vertical: lx -8 and ly 5 give
			// 8 >= 5.
			int offX = lx > 0? lx : -lx;
			int offY = ly > 0? ly : -ly;
			if(offX >= offY)
			{
				if(ret == null)
				{
					ret = this;
				}
			}
		}
		
		if(activity == 1 && pointerState > -1 && getInputFlag(15))
		{
			// Places the cursor at the touch x relative to the field's last drawn left edge.
			setCursorPos(px - getLastAbsX());
			setDirty();
			UiManager.requestRedraw();
		}

		return ret;
	}
}
