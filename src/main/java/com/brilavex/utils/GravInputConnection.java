/*
 * Connects an Android input method to a text entry that is reached only through
 * GravInputConnectionListener, and keeps a SpannableStringBuilder mirror for the parent
 * BaseInputConnection. The entry, not the mirror, holds the real text. When committed is set,
 * getEditable snapshots the entry's text and cursor into origText and origCursor. setComposingText
 * splices each composing string into that fixed snapshot, while commitText, deleteSurroundingText
 * and the key-event thread re-read the entry, push or record the result, and set committed so the
 * next getEditable snapshots again. Most other overrides delegate to the parent and turn any
 * Throwable into a logged default result.
 */
package com.brilavex.utils;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.brilavex.common.logger.Logger;

public class GravInputConnection extends BaseInputConnection
{
	/**
	 * Kept from the constructor and read only to log inputType in commitText.
	 */
	EditorInfo editorInfo = null;
	/**
	 * Mirror handed to the parent class; created lazily in getEditable or commitText, and after
	 * each change it is rewritten with clear, clearSpans and append so it matches what was sent to
	 * the entry.
	 */
	SpannableStringBuilder editable = null;
	GravInputConnectionListener listener = null;
	/**
	 * Snapshot of the entry taken when a composition starts; setComposingText inserts into this
	 * fixed text, so each new composing string replaces the previous one instead of stacking after
	 * it.
	 */
	String origText = "";
	int origCursor = 0;
	/**
	 * Last composed or committed string; commitText uses it for its word-replacement checks.
	 */
	String workingText = "";
	/**
	 * When true, the next getEditable reloads the mirror and snapshot from the entry and then
	 * clears this flag; commits, deletes, finishComposingText and the key-event thread set it
	 * again.
	 */
	boolean committed = true;

	/**
	 * Gates nearly all logging; the parent-failure messages in the delegating overrides are logged
	 * regardless.
	 */
	boolean log = false;
	/**
	 * Cursor last read by getTextBeforeCursor or getTextAfterCursor, after their clamping.
	 */
	int cursor = 0;

	/**
	 * fullEditor goes straight to the parent; the mirror is not built here but on the first
	 * getEditable.
	 */
	public GravInputConnection (View view, GravInputConnectionListener listener, boolean fullEditor, EditorInfo editorInfo)
	{
		super (view, fullEditor);
		this.editorInfo = editorInfo;
		this.listener = listener;
		if (log) Logger.info ("GIC: constructor.");
	}

	/**
	 * Calls the parent's finishComposingText directly, because this class's override leaves the
	 * parent's composing span in place.
	 */
	public synchronized void resetText()
	{
		super.finishComposingText();
		Editable e = getEditable();
		// Passing the mirror's length on both sides empties the entry when it holds the same text:
		// length 5 with cursor 2 gives a left bound of 0 and a right bound of 7, which is past the
		// end, so the new text is empty with cursor 0.
		deleteSurroundingText (e.length(), e.length());
		e.clear();
		e.clearSpans();
		workingText = "";
		origText = "";
		e.append (origText);
	}

	/**
	 * Applied to the mirror's text before commitCompletion sends it to the entry; here it returns
	 * the input unchanged, and since it is protected a subclass can override it.
	 */
	protected String getPrintableString (String str)
	{
		return str;
	}

	/**
	 * Delegates to the parent and logs any Throwable, returning false; the same pattern is used by
	 * clearMetaKeyStates, endBatchEdit, performContextMenuAction, performPrivateCommand and
	 * reportFullscreenMode.
	 */
	public boolean beginBatchEdit()
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: beginBatchEdit");

		boolean retVal = false;
		try
		{
			retVal = super.beginBatchEdit();
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to beginBatchEdit(): ", t);
		}
		return retVal;
	}

	public boolean clearMetaKeyStates (int states)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: clearMetaKeyStates: " + states);

		boolean retVal = false;
		try
		{
			retVal = super.clearMetaKeyStates (states);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to clearMetaKeyStates(): ", t);
		}
		return retVal;
	}

	public boolean endBatchEdit()
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: endBatchEdit");
		boolean retVal = false;
		try
		{
			retVal = super.endBatchEdit();
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to endBatchEdit(): ", t);
		}
		return retVal;
	}

	/**
	 * Returns 0 (no caps modes) if the parent throws.
	 */
	public int getCursorCapsMode (int reqModes)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: getCursorCapsMode: " + reqModes);

		int retVal = 0;
		try
		{
			retVal = super.getCursorCapsMode (reqModes);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to getCursorCapsMode(): ", t);
		}
		return retVal;
	}

	public boolean performContextMenuAction (int id)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: performContextMenuAction: " + id);

		boolean retVal = false;
		try
		{
			retVal = super.performContextMenuAction (id);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to performContextMenuAction(): ", t);
		}
		return retVal;
	}

	public boolean performPrivateCommand (String action, Bundle data)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: performPrivateCommand: " + action);

		boolean retVal = false;
		try
		{
			retVal = super.performPrivateCommand (action, data);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to performPrivateCommand(): ", t);
		}
		return retVal;
	}

	public boolean reportFullscreenMode (boolean enabled)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: reportFullscreenMode: " + enabled);

		boolean retVal = false;
		try
		{
			retVal = super.reportFullscreenMode (enabled);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to reportFullscreenMode(): ", t);
		}
		return retVal;
	}

	/**
	 * Lets the parent dispatch the key, then refreshes the mirror and snapshot from the entry on a
	 * separate thread; the caller gets the result without waiting for that refresh.
	 */
	public boolean sendKeyEvent (KeyEvent event)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: sendKeyEvent: " + event.getKeyCode());

		// These values are only logged; the real refresh happens in the thread below.
		String curText = listener.getTextFromActiveTextEntry();
		int curCursor = listener.getCursorPosFromActiveTextEntry();
		if (log) Logger.info ("GIC: PRE: got text from text entry: " + curText);
		if (log) Logger.info ("GIC: PRE: got cursor from text entry: " + curCursor);

		// Starts true, so a parent exception still reports the key as handled.
		boolean retVal = true;
		try
		{
			retVal = super.sendKeyEvent (event);
		}
		catch (Exception e)
		{
			// ignored; the text entry is re-read below either way
		}

		// re-read the text entry shortly after the key event has been processed
		Thread getNewValueThread = new Thread()
		{
			public void run()
			{
				try
				{
					// A fixed 80 ms pause on the new thread; by then sendKeyEvent has already
					// returned to its caller.
					Thread.sleep (80);
				}
				catch (Exception e)
				{
					// nothing to do really
				}

				// The IME calls take the same lock, so they never see a half-written snapshot.
				synchronized (GravInputConnection.this)
				{
					String tCurText = listener.getTextFromActiveTextEntry();
					int tCurCursor = listener.getCursorPosFromActiveTextEntry();

					if (log) Logger.info ("GIC: POST: got text from text entry: " + tCurText);
					if (log) Logger.info ("GIC: POST: got cursor from text entry: " + tCurCursor);

					// A null text becomes empty with cursor 0, and a cursor of -1 becomes 0, so
					// the stored snapshot always has a non-negative cursor.
					if (tCurText == null)
					{
						tCurText = "";
						tCurCursor = 0;
					}

					if (tCurCursor == -1)
					{
						tCurCursor = 0;
					}

					if (editable == null)
					{
						// trigger a call to getEditable to init the editable
						getEditable();
					}

					try
					{
						editable.clear();
						editable.clearSpans();
						editable.append (tCurText);
					}
					catch (Exception e)
					{
						// this is pretty bad, but no choice but to catch around it
					}
					// Records the state after the key as the new snapshot, and sets committed so
					// the next getEditable takes a fresh one instead of continuing a composition.
					origText = tCurText;
					origCursor = tCurCursor;
					committed = true;

					if (log) Logger.info ("GIC: contents of editable after key event are: " + editable.toString());
				}
			}
		};
		getNewValueThread.start();

		return retVal;
	}

	/**
	 * Builds the new entry text from the snapshot, not from the entry's current text: with
	 * snapshot "abcd" and cursor 2, composing "xy" gives "abxycd" with cursor 4, and a later "xyz"
	 * gives "abxyzcd" with cursor 5.
	 */
	public synchronized boolean setComposingText (CharSequence text, int newCursorPosition)
	{
		if (log) Logger.info ("----------------------");
		if (log) Logger.info ("GIC: setComposingText: " + text.toString() + ", cursor: " + newCursorPosition);

		boolean retVal = false;

		try
		{
			retVal = true;
			if (log) {}

			try
			{
				// The parent's edit only sets retVal; the mirror it changes is overwritten below.
				retVal = super.setComposingText (text, newCursorPosition);
			}
			catch (Exception e)
			{
				// again, please ignore
			}

			if (log) {}

			workingText = text.toString();
			int origLen = origText.length();

			String curText = listener.getTextFromActiveTextEntry();
			int curCursor = listener.getCursorPosFromActiveTextEntry();

			if (log) Logger.info ("GIC: origCursor: " + origCursor + ", curCursor: " + curCursor);
			if (log) Logger.info ("GIC: origText: " + origText + ", curText: " + curText);

			// If the entry still shows the last splice, its cursor is origCursor plus the
			// composing length. A gap above 1 means the cursor moved, so the splice point is
			// rebased to the entry's cursor, capped at the snapshot length, while origText stays
			// unchanged. Example: origCursor 2 with "xyz" expects cursor 5; an entry cursor of 9
			// gives a gap of 4.
			int cursorDiff = (origCursor + text.length()) - curCursor;
			if (cursorDiff < 0)
			{
				cursorDiff *= -1;
			}
			if (cursorDiff > 1)
			{
				// cursor was changed - all bets are off
				if (log) Logger.info ("Cursor changed! diff: " + cursorDiff);
				origCursor = curCursor;
				if (origCursor > origText.length())
				{
					origCursor = origText.length();
				}
			}

			// An out-of-range index makes substring throw, and the piece stays empty instead; when
			// origCursor equals the length, postSnippet is empty.
			String preSnippet = "";
			if (origCursor > 0)
			{
				try
				{
					preSnippet = origText.substring (0, origCursor);
				}
				catch (Exception e)
				{
				}
			}

			String postSnippet = "";
			if (origCursor <= origLen)
			{
				try
				{
					postSnippet = origText.substring (origCursor);
				}
				catch (Exception e)
				{
				}
			}

			String newText = preSnippet + text.toString() + postSnippet;
			int newCursor = origCursor + text.length();

			if (log) Logger.info ("GIC: setting text on text entry: " + newText + ", cursor: " + newCursor);

			// update everything so we have an unbroken chain of string updates to originating text
			editable.clear();
			editable.clearSpans();
			editable.append (newText);

			// The cursor is sent with the text, so the entry's caret lands right after the
			// composing text.
			listener.setTextOnActiveTextEntry (newText, newCursor);
			if (log) Logger.info ("GIC: getting cursor from text entry: " + listener.getCursorPosFromActiveTextEntry());

		}
		catch (Exception e)
		{
			// Any failure is still reported to the input method as success.
			if (log) Logger.error ("GIC: couldn't set text", e);
			// just eat it out of pure paranoia
			retVal = true;
		}

		return retVal;
	}

	public boolean setSelection (int start, int end)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: setSelection: start: " + start + ", end: " + end);

		boolean retVal = false;
		try
		{
			retVal = super.setSelection (start, end);
		}
		catch (Throwable t)
		{
			Logger.info ("GIC: parent failed to setSelection(): ", t);
		}
		return retVal;
	}

	/**
	 * The parent's change to the mirror only sets retVal. The deletion is recomputed from the
	 * entry's own text and cursor: for "hello world" with cursor 5, leftLen 2 and rightLen 1 give
	 * bounds 3 and 6, so the result is "helworld" with cursor 3.
	 */
	public synchronized boolean deleteSurroundingText (int leftLen, int rightLen)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: deleteSurroundingText: leftLen: " + leftLen + ", rightLen: " + rightLen);

		boolean retVal = true;
		try
		{
			retVal = super.deleteSurroundingText (leftLen, rightLen);
		}
		catch (Throwable e)
		{
			// don't care enough to make a big deal about
			Logger.info ("GIC: parent failed to deleteSurroundingText: ");
		}

		// The entry text must not be null here, because its length is read directly outside any
		// try block.
		String curText = listener.getTextFromActiveTextEntry();
		int curTextLen = curText.length();
		int cursor = listener.getCursorPosFromActiveTextEntry();

		int leftSnippet = cursor - leftLen;
		if (leftSnippet < 0)
		{
			leftSnippet = 0;
		}
		// A right bound that is exactly the text length also keeps nothing, because the check
		// below requires it to be below the length.
		int rightSnippet = cursor + rightLen;
		if (rightSnippet > curTextLen)
		{
			// past the end of the text - nothing to keep on the right
			rightSnippet = -1;
		}

		String newText = "";
		if (leftSnippet > 0)
		{
			if (leftSnippet <= cursor)
			{
				newText = curText.substring (0, leftSnippet);
			}
		}

		if (rightSnippet > -1)
		{
			if (rightSnippet < curTextLen)
			{
				newText = newText + curText.substring (rightSnippet);
			}
		}

		if (log) Logger.info ("GIC: setting text on text entry: " + newText);

		// The post-delete text becomes the snapshot with the cursor at the left bound, and
		// committed makes the next getEditable take a fresh one.
		origText = newText;
		origCursor = leftSnippet;
		committed = true;

		listener.setTextOnActiveTextEntry (newText, leftSnippet);
		editable.clear();
		editable.clearSpans();
		editable.append (newText);

		return retVal;
	}

	public synchronized boolean commitText (CharSequence text, int newCursorPosition)
	{
		if (log) Logger.info ("================");
		if (log) Logger.info ("GIC: commitText: " + text.toString() + ", cursor: " + newCursorPosition);
		if (log) Logger.info (" - inputType: " + editorInfo.inputType);
		boolean retVal = true;
		try
		{
			if (log) Logger.info ("GIC: origCursor: " + origCursor);
			if (log) Logger.info ("GIC: cursor: " + cursor);

			origCursor = listener.getCursorPosFromActiveTextEntry();
			String curText = listener.getTextFromActiveTextEntry();
			origText = curText;
			int origLen = origText.length();

			String preSnippet = "";
			if (origCursor > 0)
			{
				try
				{
					preSnippet = origText.substring (0, origCursor);
				}
				catch (Exception e)
				{
				}
			}

			String postSnippet = "";
			if (origCursor < origLen)
			{
				try
				{
					postSnippet = origText.substring (origCursor);
				}
				catch (Exception e)
				{
				}
			}

			// This first splice is only logged; both values are rebuilt after the word-replacement
			// step.
			String newText = preSnippet + text.toString() + postSnippet;
			int newCursor = origCursor + text.length();

			if (log) Logger.info ("GIC: setting text on text entry: " + newText);
			if (log) Logger.info ("GIC: setting cursor on text entry: " + newText);

			workingText = text.toString();

			if (!workingText.equals (" ") && workingText.length() != 1)
			{
				if (preSnippet.startsWith (workingText))
				{
					// the text entry already has what we're looking for - just replace the whole string
					preSnippet = "";
					origCursor = 0;
				}
				else
				{
					int indexOfpreSnippet = preSnippet.indexOf (workingText);
					if (indexOfpreSnippet != -1)
					{
						if (indexOfpreSnippet > 1)
						{
							char precedingChar = preSnippet.charAt (indexOfpreSnippet - 1);
							if (precedingChar == ' ')
							{
								// partial match within existing pre-cursor text
								preSnippet = preSnippet.substring (0, indexOfpreSnippet);
								origCursor = indexOfpreSnippet;
							}
						}
					}
					else
					{
						// drop the partial last word before the cursor
						int i;
						// Scans back for the last space, stopping at index 1. With no space found,
						// i ends at 0 and the whole text before the cursor is dropped. An empty
						// preSnippet leaves i at -1 and skips the cut.
						for (i = preSnippet.length() - 1; i > 0; i--)
						{
							if (preSnippet.charAt (i) == ' ')
							{
								break;
							}
						}

						if (i != -1)
						{
							if (preSnippet.charAt (i) == ' ')
							{
								i++;
							}
							preSnippet = preSnippet.substring (0, i);
						}

						origCursor = preSnippet.length();
					}
				}
			}

			newText = preSnippet + text.toString() + postSnippet;
			newCursor = origCursor + text.length();

			listener.setTextOnActiveTextEntry (newText, newCursor);
			if (log) Logger.info ("GIC: getting cursor from text entry: " + listener.getCursorPosFromActiveTextEntry());

			origText = newText;
			origCursor = newCursor;

			// Covers a commit that arrives before any getEditable call has created the mirror.
			if (editable == null)
			{
				Editable.Factory eFactory = new Editable.Factory();
				editable = (SpannableStringBuilder) eFactory.getInstance().newEditable (curText);
			}
			editable.clear();
			editable.clearSpans();
			editable.append (newText);

			// The next getEditable re-snapshots, so a following composition starts from the
			// committed text.
			committed = true;
		}
		catch (Exception e)
		{
			if (log) Logger.error ("GIC: super couldn't commit text", e);
			// just eat it out of pure paranoia
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Ignores the request and reports the entry's whole text at offset 0, with both selection ends
	 * at length minus 1: "abc" gives 2, and an empty text gives -1. For a null text,
	 * selectionStart is 0 and selectionEnd keeps its default of 0.
	 */
	public ExtractedText getExtractedText (ExtractedTextRequest request, int flags)
	{
		ExtractedText curText = null;
		try
		{
			curText = new ExtractedText();

			curText.text = listener.getTextFromActiveTextEntry();
			curText.selectionStart = 0;
			curText.startOffset = 0;
			if (curText.text != null)
			{
				curText.selectionStart = curText.text.length() - 1;
				curText.selectionEnd = curText.text.length() - 1;
			}

			String str = "NONE";
			if (curText.text != null)
			{
				str = curText.text.toString();
			}
			if (log) Logger.info ("-----------------");
			if (log) Logger.info ("GIC: getExtractedText: " + str + ", flags: " + flags);

		}
		catch (Exception e)
		{
			if (log) Logger.error ("-----------------");
			if (log) Logger.error ("GIC: getExtractedText: ", e);
			curText = null;
		}
		return curText;
	}

	/**
	 * Lets the parent apply the completion to the mirror, then sends the mirror's whole text to
	 * the entry without a cursor position; any exception, including a mirror that was never
	 * created, returns false.
	 */
	public synchronized boolean commitCompletion (CompletionInfo text)
	{
		boolean retVal = false;
		try
		{
			if (log) Logger.info ("-----------------");
			if (log) Logger.info ("GIC: commitCompletion: " + text.toString());

			retVal = super.commitCompletion (text);

			String curText = getPrintableString (editable.toString());

			if (log) Logger.info ("GIC: setting text on text entry: " + curText);
			listener.setTextOnActiveTextEntry (curText);
		}
		catch (Exception e)
		{
			if (log) Logger.error ("-----------------");
			if (log) Logger.error ("GIC: commitCompletion: ", e);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * This returns false and does not call the parent. It only ends the composition, so the next
	 * getEditable takes a new snapshot that keeps the finished word.
	 */
	public synchronized boolean finishComposingText()
	{
		committed = true;
		return false;
	}

	/**
	 * Reads from the entry, not the mirror. The cursor is capped at the text length and the length
	 * is cut to what remains: "hello" with cursor 3 and length 10 gives "lo". A null or empty text
	 * gives "", and a failing substring also gives "".
	 */
	public CharSequence getTextAfterCursor (int length, int flags)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: getTextAfterCursor: len: " + length + ", flags:" + flags);

		String curText = listener.getTextFromActiveTextEntry();
		cursor = listener.getCursorPosFromActiveTextEntry();

		if (log) Logger.info ("GIC: text: " + curText + ", textLen: " + curText.length() + ", cursor: " + cursor);

		try
		{
			String str = "";
			if (curText != null)
			{
				int textLen = curText.length();
				if ((textLen > 0) && (curText != null))
				{
					if (cursor > textLen)
					{
						cursor = textLen;
					}
					if ((cursor + length) > textLen)
					{
						length = textLen - cursor;
					}
					str = "";
					if (length > 0)
					{
						if (log) Logger.info ("GIC: substring(" + cursor + "," + (cursor + length) + ")");
						str = curText.substring (cursor, cursor + length);
					}
					if (log) Logger.info ("GIC: snippet: " + str);
				}
			}
			return str;
		}
		catch (Exception e)
		{
			if (log) Logger.error ("GIC: couldn't get text", e);
			// just eat it out of pure paranoia
			return "";
		}
	}

	/**
	 * A cursor of 0 or less gives "", and the length is capped at the cursor: "hello" with cursor
	 * 3 and length 10 gives "hel".
	 */
	public CharSequence getTextBeforeCursor (int length, int flags)
	{
		if (log) Logger.info ("-----------------");
		if (log) Logger.info ("GIC: getTextBeforeCursor: len: " + length + ", flags:" + flags);

		String curText = listener.getTextFromActiveTextEntry();
		cursor = listener.getCursorPosFromActiveTextEntry();

		if (log) Logger.info ("GIC: text: " + curText + ", textLen: " + curText.length() + ", cursor: " + cursor);

		try
		{
			String str = "";
			if ((curText != null) && (curText.length() > 0))
			{
				if (cursor > 0)
				{
					int textLen = curText.length();
					if (cursor > textLen)
					{
						cursor = textLen;
					}
					if (cursor < length)
					{
						length = cursor;
					}
					str = "";
					if (length > 0)
					{
						if (log) Logger.info ("GIC: substring( " + (cursor - length) + "," + cursor + ")");
						str = curText.substring (cursor - length, cursor);
					}
					if (log) Logger.info ("GIC: snippet: " + str);
				}
			}
			return str;
		}
		catch (Exception e)
		{
			if (log) Logger.error ("GIC: couldn't get text", e);
			// just eat it out of pure paranoia
			return "";
		}
	}

	/**
	 * Only IME_ACTION_UNSPECIFIED hides the keyboard through the listener; every code, including
	 * that one, is still passed to the parent, and an exception returns false.
	 */
	public boolean performEditorAction (int actionCode)
	{
		try
		{
			if (log) Logger.info ("-----------------");
			if (log) Logger.info ("GIC: performEditorAction: " + actionCode);

			if (actionCode == EditorInfo.IME_ACTION_UNSPECIFIED)
			{
				listener.showKeyboard (false);
				if (log) Logger.info ("GIC: hiding keyboard");
			}

			return super.performEditorAction (actionCode);
		}

		catch (Exception e)
		{
			if (log) Logger.error ("-----------------");
			if (log) Logger.error ("GIC: performEditorAction: ", e);
			return false;
		}
	}

	/**
	 * Returns the mirror. When committed is set, it first reloads the mirror from the entry,
	 * treating null as "", and stores a new origText and origCursor, then clears committed so
	 * later calls during a composition keep that snapshot fixed. Any exception returns null.
	 */
	public synchronized Editable getEditable()
	{
		try
		{
			if (log) Logger.info ("-----------------");
			if (log) Logger.info ("GIC: getEditable()");

			String curText = listener.getTextFromActiveTextEntry();
			if (curText == null)
			{
				curText = "";
			}

			if (editable == null)
			{
				Editable.Factory eFactory = new Editable.Factory();
				editable = (SpannableStringBuilder) eFactory.getInstance().newEditable (curText);
				// A new mirror always goes through the snapshot branch below, so origText and
				// origCursor are set together with it.
				committed = true;
			}

			if (committed)
			{
				if (log) Logger.info ("GIC: getEditable - resetting text to: " + curText);
				editable.clear();
				editable.clearSpans();
				editable.append (curText);
				origText = curText;
				origCursor = listener.getCursorPosFromActiveTextEntry();
				committed = false;

				if (log) Logger.info ("GIC: getEditable: orig text is: " + origText);
				if (log) Logger.info ("GIC: getEditable: orig cursor is: " + origCursor);
			}
			else
			{
				// Read only for logging; the snapshot is not touched on this path.
				int curCursor = listener.getCursorPosFromActiveTextEntry();

				if (log) Logger.info ("GIC: getEditable: contents of editable are: " + editable.toString());
				if (log) Logger.info ("GIC: getEditable: contents of text entry are: " + curText);
				if (log) Logger.info ("GIC: getEditable: cur cursor is: " + curCursor);
			}

			return editable;
		}
		catch (Exception e)
		{
			if (log) Logger.error ("-----------------");
			if (log) Logger.error ("GIC: performEditorAction: ", e);
			return null;
		}
	}


	/**
	 * Callbacks through which the connection reads and writes the app's active text entry; every
	 * text and cursor read in this class goes through them rather than through the mirror.
	 */
	public interface GravInputConnectionListener
	{
		int getCursorPosFromActiveTextEntry();
		String getTextFromActiveTextEntry();
		void setTextOnActiveTextEntry (String text);
		/**
		 * The two-argument form is used after composing, committing and deleting, so the entry's
		 * cursor follows the edit; only commitCompletion uses the one-argument form.
		 */
		void setTextOnActiveTextEntry (String text, int cursorPos);
		void showKeyboard (boolean show);
		void clearActiveTextEntry();
	}
}
