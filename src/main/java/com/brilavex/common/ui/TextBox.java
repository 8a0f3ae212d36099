package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.nodes.Node;

import java.util.Vector;

/**
 * A text field for displaying multi-lined text.
 */
public class TextBox extends Text
{
	/**
	 * The text box lines as an array of strings.
	 */
	public Vector lines = new Vector();
	
	/**
	 * Constructs a new instance.
	 */
	public TextBox()
	{
		useProps = false; 
		
		// Scrolling in a text box defaults to a full page of lines.
		scrollStep = -1;

		// The defaults flags are shared with other text components,
		// but a few need to set or overridden.
		setFlag(1, true);
		setFlag(30, false);
		
		setInputFlag(24, true);
		setInputFlag(28, true);
		
		// layout flags
		setLayoutFlag(13, true);	
	}
	
	/**
	 * Constructs a copy of the given text box.
	 */
	public TextBox(TextBox n)
	{
		// Defaults are set first, so the copied attributes override them.
		this();
		copy(n);
	}
	
	/**
	 * Copies attributes from the specified Node.
	 */
	public void copy(Node n)
	{
		if (n != null)
		{
			super.copy(n);			

			// super.copy may bring over the source's value of flag 30, so it is forced off again.
			setFlag(30, false);
			if (n instanceof TextBox)
			{
				TextBox t = (TextBox)n;
				// Leading lives in the font, so it is copied separately from the other attributes.
				setLeading(t.getLeading());
			}
		}
	}
	
	/**
	 * Free resources used by this component.
	 */
	public void releaseResources()
	{
		super.releaseResources();	
	}

	/**
	 * Resets the scroll position of the text to the top, forces a
	 * redraw and syncs the reset request.
	 */
	public void reset()
	{
		offsetY = 0;
        updateScrollbar();
		setDirty();
		
		if (synch)
			UiManager.synch(this,"reset");
	}
	
	/**
	 * Specify the amount of additional horizontal spacing
     * to be added between each character.  The default character
     * spacing is zero pixels (i.e. no additional spacing).
	 */
	public void setSpacing(int s)
	{
		if (font!=null)
		{
			// Compares before the super call, since after it getSpacing returns the new value.
			boolean changed = (s != getSpacing());
			super.setSpacing(s);
			if (changed)
			{
				// Dropping the lines forces a rewrap on the next size calculation or draw.
				lines = null;
				setDirty();
			}
		}
	}

	/**
	 * Specify the amount of additional vertical spacing
     * to be added between each line of text.
	 * The default line spacing is zero pixels (i.e. no additional spacing).
	 */
	public void setLeading(int n)
	{
		if (font!=null)
		{
			boolean changed = (n != getLeading());
			font.setLeading(n);
			if (changed)
			{
				lines = null;
				setDirty();
			}
		}
	}
	
	/**
	 * Returns the amount of additional vertical spacing
     * added between each line of text, or zero if there is no font.
	 */
	public int getLeading()
	{
		return (font!=null) ? font.getLeading(): 0;
	}

	/**
	 * Sets the index of this text box.
	 */
	public void setIndex(int i)
	{
		if ((texts != null && i >= 0 && i < texts.size()) || i != index)
		{
			// Different text is shown, so the old wrapping no longer applies.
			lines = null;
			super.setIndex(i);
		}
	}
	
	/**
	 * Sets the font attribute of this component.
	 */
	public void setFont(String s)
	{
		if (s != null)
		{
			// Compares before the super call, so the check is made against the previous font
			// string.
			boolean changed = !s.equals(fontString);
			super.setFont(s);
			if (changed)
				lines = null;
		}
	}
	
	/**
	 * Sets the text for this component.  If the specified index
	 * matches the current index, the offset will be reset to the
	 * top.
	 */
    public void setText(String s, int i)
	{
		if (i == index) {
			offsetY = 0;
			lines=null;
		}

		super.setText(s,i);
		
	}
	
	/**
	 * Sets the key or token text for this component.  If the specified
	 * index matches the current index, the offset will be reset to the
	 * top.
	 */
    public void setKeyText(String s, int i)
	{
		if (i == index) {
			offsetY = 0;
			lines=null;
		}

		super.setKeyText(s,i);
	}
	
	/**
	 * Returns the rendered width
	 */
	public int getW()
	{
		// If no width is assigned, the desired width is used, unless layout flag 4 is set.
		return (w > 0 || getLayoutFlag(4)) ? w : desiredW;
	}
	
	/**
	 * Returns the rendered height of this component.
	 */
	public int getH()
	{
		return (h > 0 || getLayoutFlag(5)) ? h : desiredH;
	}
	
	/**
	 * Overriden to make a TextBox only focusable when 
	 * its text is taller than its visible height.
	 */
	public boolean isFocusable()
	{
		// Only text taller than its visible area needs focus for scrolling.
		if (rect != null && rect.h > 0)
			return (desiredH > rect.h && activity == 1 && getInputFlag(23));
		else
			return false;
	}
	
	/**
	 * Executes a client-defined custom method.
	 * <p>The following methods are supported by this 
	 * component:</p>
	 * <ul>
	 *   <li><b>reset()</b> - Resets the scroll position of the text to the top.</li>
	 * </ul>
	 */
	public Object execute(String aMethod, String p1, String p2, String p3)
	{
		// A null method name returns null and is not passed to the superclass.
		if (aMethod == null) 
			return null;
		
		if (aMethod.equals("reset")) {
			reset();
			return null;
		}
		
		// all other execute methods are handled by the common handler
		return super.execute(aMethod, p1, p2, p3);
	}
	
	/**
	 * This method is overriden so that the text box lines array
	 * can be cleared.
	 */
	public void releaseKeyStrings()
	{
		lines = null;
		super.releaseKeyStrings();
	}
		
	/**
	 * Callback for when the height of the text box is being computed.
	 * Force the lines of text to be recalculated.
	 */
	protected void calcDesiredSize(int maxPrefW, int maxPrefH)
	{
		if (getFlag(11)) {}
		
		if (maxPrefW > 0 || rect!=null)
		{
			// An explicit preferred width takes priority over the current rectangle's width.
			int myPrefW = (maxPrefW > 0) ? getW(maxPrefW) : rect.w;

			if (myPrefW==0)
				return;

			// Rewraps only when the width changed or the lines or desired size are missing.
			if ( (rect==null || rect.w!=myPrefW) || lines==null || desiredW==0 || desiredH==0 ||
				 (rect != null && lines != null && desiredW > 0 && desiredH > 0 && rect.w != myPrefW) 
				)
			{
				// Clears the old size first, so it stays zero if breakLines returns early.
				desiredW = desiredH = 0;
				// Wraps within the width inside the padding. breakLines also subtracts a visible
				// scrollbar.
				breakLines(myPrefW - (paddingL + paddingR), true);	
			}
		}
	}

	
	/**
	 * Sets the specified attribute.
	 * <ul>
	 *   <li><b>ld</b> or <b>leading</b> - The number of pixels between each line of text.</li>
	 * </ul>
	 */
	public boolean set(String p, String v)
	{
        if (p==null || v==null)
            return false;

		// A value starting with '$' is looked up as a UiManager property. It is kept as written if
		// no property matches.
		if ((v.length() > 0) && (v.charAt(0)=='$'))
		{
			String s = UiManager.getProperty(v);
			if (s!=null) 
				v = s;
		}
        
        boolean handled=false;

		if (p.equals("ld") || p.equals("leading")) {
            
			// A value that is not a number leaves handled false, so the attribute falls through to
			// super.set.
			try {
                setLeading(Integer.parseInt(v));
                handled = true;
            } catch (Exception ex) {
                // leave handled=false
            }
		}
		else if (p.equals("text")) {
            // reset the scroller when new text has been specified
			offsetY = 0;
		}
        
        if (handled)
        {
    		// Syncs only attributes handled here. Others are synced by the superclass.
    		if (synch) {
    			UiManager.synch(this,"set",p,v);
            }            
            return true;
        }
        else 
        {
            return super.set(p,v);
        }
	}
	
	
	/**
	 * Breaks the text in the text area up into individual lines of
	 * little smaller than the specified max width.
	 */
	private void breakLines(int maxVisibleWidth, boolean checkScroller)
	{
		if (getFlag(11)) {}
		
		if (maxVisibleWidth == 0) {
			return;
		}
		
		// The line list is replaced even when there is no text or font, so drawSelf sees an empty
		// list and draws nothing.
		lines = new Vector();

		// Subtract off the scroller's width if it is visible.
		if (checkScroller && scrollbar != null && scrollbar.getFlag(30))
			if (scrollbar.getFlag(29) || !scrollbar.getLayoutFlag(11))
				maxVisibleWidth -= scrollbar.getW(maxVisibleWidth);

		// Get the current text string.
		String str = getDisplayText();

		// Break up the lines
		String line; 

		if ( str != null && font!=null )
		{
			int fSpacing = getSpacing();
			final char[] chars = str.toCharArray();
			int cw;
			char ch = 0;
			
			int w=0, wordWidth=0, wordIndex = 0, lastWhiteSpace = 0;
			int i=0, start=0, end=chars.length-1;

            // convert all tabs to spaces
			for (i=0; i < chars.length; i++)
			{
				// Tabs are measured and broken exactly like spaces.
				if (chars[i] == '\t')
				{
					chars[i] = ' ';
				}
			}
            
            // trim leading/trailing whitespace
            if (chars.length > 0)
            {
                while (start <= end && chars[start]==' ') {
                    start++;
                }

                while (chars[end]==' ' && start <= end) {
                    end--;
                }
            }

            if (start <= end) 
            {
                // iterate through the string, build the lines
                while (start <= end)
                {
                    w = font.charWidth(chars[start + 0]);
                    
                    // The width starts with the first character, so each line takes at least one
                    // character even when that character is wider than the maximum width.
                    while (w <= maxVisibleWidth || wordIndex == 0)
                    {
                        ch = chars[start + wordIndex];
                        if (ch == ' ')
                            lastWhiteSpace = wordIndex;

                        w += fSpacing;
                        wordWidth++;
                        wordIndex++;
                        
                        // Add all characters for the current line (i.e. break
                        // on whitespace) or when a newline character is encountered.
                        if (start + wordIndex > end || ch == '\n') {
                            // At the end of the text or at a newline the whole run is kept. The
                            // newline character stays at the end of that line's string.
                            lastWhiteSpace=0;
                            break;
                        }

                        cw = font.charWidth(chars[start + wordIndex]);
                        w += cw;
                    }
    
                    // Breaks at the last space in the line so words stay whole. With no space, the
                    // line is cut at whatever fit within the width.
                    if (lastWhiteSpace > 0)
                    {
                        wordWidth = lastWhiteSpace;
                    }
                    
                    if (wordWidth > 0)
                        line = new String(chars, start, wordWidth);
                    else
                        line = "";
                                
                    // add the line
                    lines.addElement(line);
                
                    // reset counters
                    start += wordWidth;
                    
                    // advance white space
                    if (ch != '\n' && start < end) {
                        // Spaces after a break are skipped so the next line does not start with
                        // them. This is not done after a newline, so blank lines are kept.
                        while (chars[start]==' ' && start <= end) {
                            start++;
                        }
                    }
                    
                    // reset counters
                    wordIndex=wordWidth=lastWhiteSpace=0;
                    
                }

                // recompute the new "desired" height and width		
                int lineSpacing = getLeading();
                int numLines = lines.size();
        
                // Total text height is one font height per line plus leading between lines only,
                // then padding. For example, 3 lines of a 12 pixel font with leading 2 give 36 + 4
                // = 40, plus top and bottom padding.
                desiredH = (((font!=null) ? font.getHeight() : 0) * numLines) + ((numLines-1) * lineSpacing);
                desiredH += (paddingT + paddingB);
                desiredW = maxVisibleWidth;

                // Compute the fade image for this text box.
                if (getFlag(6) && getFlag(14)) {
                    updateFadeImage();
                }

                updateScrollbar();
            }
				
		} // end of breaking up lines	
	} // end of method	
	
	
	protected int getScrollStep(int dir, boolean withWrap)
	{
        // Returns no step when there is nothing wrapped yet or no valid rectangle to scroll
        // within.
        if (scrollStep == 0 || lines == null || rect==null || !rect.isValid())
            return 0;
		
		// by default, compute the scroll step for UP/DOWN
        if (dir != UiFactory.LEFT && dir != UiFactory.RIGHT)
        {
    		int s = 0;
    		int vLeading = getLeading();
    		int vFontHeight = (font != null) ? font.getHeight() : 0;
    		// Counts only whole lines that fit. For example, a 100 pixel box with a 12 pixel font
    		// and leading 2 holds 7 lines, so a scroll step of -1 moves 98 pixels.
    		int numVisibleLines = rect.h / (vFontHeight + vLeading);
    		
    		// compute the scroll step based on this component's properties
    		if (scrollStep == -1) 
    			s = numVisibleLines * (vFontHeight + vLeading);					
    		else 
    			s = scrollStep * (vFontHeight + vLeading);

    		int newOY = offsetY;
    		boolean allowWrap = (withWrap && getFlag(7));
    			
    		// scroll up
    		if (dir == UiFactory.UP && (desiredH > rect.h))
    		{
    			if (offsetY > 0) {
    				newOY -= s;		
    				if (newOY < 0) newOY = 0;
    			}
    			else if (offsetY == 0 && allowWrap) {
    				// Wrapping from the top jumps to the last page, whose offset is the overflow
    				// height.
    				newOY = (desiredH - rect.h);
    			}			
    			// Returns the signed change from the current offset, not the new offset. Scrolling
    			// up never goes below zero.
    			s = newOY - offsetY;
    		}
    		// scroll down			
    		else if (dir == UiFactory.DOWN && (desiredH > rect.h))
    		{
    			if (offsetY < (desiredH - rect.h)) {
    				newOY += s;
    				if (newOY > (desiredH - rect.h)) newOY = (desiredH - rect.h);
    			}
    			else if (offsetY >= (desiredH - rect.h) && allowWrap) {
    				// Wrapping from the bottom jumps back to the top.
    				newOY = 0;
    			}
    			s = newOY - offsetY;
    		}
    		else {
    			s = 0;
    		}

    		return s;
        }
        else
        {
            return super.getScrollStep(dir, withWrap);
        }    
	}
     
	
	/**
	 * Position/recompute text box contents that may have changed.  This includes
	 * the scroller offsets, desired width/height, and fade images.
	 */
	public void layoutSelf()
	{
		super.layoutSelf();
	
		if (rect != null)
		{
			// re-compute scroller
			int maxH = rect.h;
			// The clip is started only when overflow first appears, and stopped only when it goes
			// away, so repeated layouts do not restart it.
			boolean noMarquee = (marqueeDistance == 0);
			
			if (desiredH > maxH) 
			{
				// The marquee distance is the number of pixels hidden below the box.
				marqueeDistance = desiredH - maxH;
				if (noMarquee)
					startClip(getClipMode());
			}
			else {
				if (!noMarquee)
					stopClip(getClipMode());
				marqueeDistance = 0;
			}
			updateScrollbar();

			// re-compute fader images
			if (getFlag(6) && getFlag(14)) {
				updateFadeImage();
			}
		}
		
	}
	
	/**
	 * Draw this text box.
	 */
	public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g)
	{		
		if (font==null)
			return;

		// check if lines[] has been initialized, if not
		// and the width has been sent in as a parameter, 
		// re-calculate the lines.
		if (lines == null || lines.size() == 0)
		{
			breakLines(myW, false);

			if (lines == null || lines.size() == 0) {
				return;
			}
			
			if (myH == 0) {
				myH = getH();
			}
		}
		
		Vector myLines = lines;

		if (myLines == null || myLines.size() == 0)
			return;
		
		int fontAdvance=0, fontHeight=0;

		if (font != null)
		{
			fontHeight = font.getHeight();
			// One line advance is the font height plus the leading.
			fontAdvance = fontHeight + getLeading();
			font.setColors(getFontColors());
		}
				
		// Draw all of the strings in the current lines vector.
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		
		int startLineY = 0;
		int drawAtY = myY;
		int numLines = myLines.size();
		String s = null;		

		int clipMode = getClipMode();

		// Skip lines that are above the y-origin (i.e. we're not to draw them)
		while ( drawAtY+fontHeight < clipY )
		{
			// Skips whole lines above the clip area without drawing them.
			drawAtY += fontAdvance;
			startLineY++;
		}

		// For efficiency's sake, make some setting checks no 
		// more than is necessary per call.
		int offsetY = (curMarquee >= 0) ? curMarquee : 0;
		
		// Keeps the marquee offset from scrolling past the end of the text.
		if (offsetY > marqueeDistance)
			offsetY = marqueeDistance;
		
		// Text that overflows the box is partly cut off, except in clip mode 3.
		boolean hasPartialLoss = (desiredH > rect.h && clipMode != 3);
		
		if (hasPartialLoss && getFlag(6) && getFlag(3) && !getFlag(14))
			font.setFade(2);
		else
			font.setFade(0);
		
		// adjust wrapping if we are essentially 'pinning' the bottom of the text to the box
		if (clipMode == 3)
		{
			// In clip mode 3 drawing starts from the first line with no marquee offset. Overflow
			// is handled by the ellipsis below.
			drawAtY = myY;
			startLineY=0;
            offsetY=0;
			
			if (fadeImage != null)
				fadeImage.setVisible(false);
		}

		// We only need to draw the text which is within the visible
		// clipping window.
		if (startLineY>=0)
		for (int idx=startLineY; idx < numLines; idx++) // lines we're going to write
        {
            if (idx < 0)
            {	
                drawAtY += fontAdvance;  // so that the next line appears at the top of the visible rectangle
                continue;
            }
            s = (String)myLines.elementAt(idx);
            
            if (s != null)
            {
                int lineX = 0;
                
                // only draw lines whose bottom lies below the top of the clip area
                if (drawAtY-offsetY + fontHeight > clipY) 
                {
                    if (clipMode == 3 && idx < numLines - 1) 
                    {
                        boolean isOutOfView = (drawAtY-offsetY + fontHeight > (clipY+clipH));
                        // The line after this one would not fit, so this line gets an ellipsis.
                        boolean atLastLine = ((drawAtY-offsetY + fontAdvance + fontHeight) > (clipY+clipH));			
                        if (isOutOfView)
                            return;

                        if (atLastLine)
                            s = getEllipsisText(s, myW);
                    }

                    switch (justifyX) 
                    {
                        case 1:
                            // Right-aligns the line within myW.
                            lineX = (myW - ( (font!=null) ? font.stringWidth(s) : 0 ));
                            break;
                        case 2:
                            // Centers the line within myW.
                            lineX = (myW - ( (font!=null) ? font.stringWidth(s) : 0 )) / 2;
                            break;
                    }
                    
                    if (font!=null)
                        font.drawString(g, s, myX + lineX, (drawAtY - offsetY), 0, myW);
                }
                
                // advance the y position
                drawAtY += fontAdvance;

                // if we're drawing past the clipping area, we'll break
                if (drawAtY-offsetY > (clipY+clipH))
                    return;
            }
            
        }
		
	} // end of function draw(...)
	
} // end of class
