package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Vector;

/** Text node, which can be used to display a single text string. This class
 * also supports marquees, font replacement, text clipping, and text fading. It 
 * is possible to use multiple strings in a node, and switch between them via 
 * the setIndex() method. 
 * Text strings set by the setText() (also text, texts, and text+index properties) 
 * will be used directly. However, if the setKeyText() (or keytext, keytexts, or 
 * keytext+index properties) are set, this class will try to resolve the indexed 
 * string from the plugin's string table. Backslash-encoded Unicode characters
 * (a backslash, 'u' and four hex digits) in text strings are decoded. */
public class Text extends Rect implements AnimTickListener {

  // Text clipping modes
  /** Constant representing no clipping mode -- text is drawn as is.*/
  public static final int CLIP_NONE = 0;
  /** Constant representing text marqueeing. */
  public static final int CLIP_MARQUEE = 1;
  /** Constant for marquee list. Each item can be marqueed in turn.*/
  public static final int CLIP_MARQUEELIST = 2;
  /** Constant for ellipsising the text. This shows the first part of a 
   * string (as much as will fit the node's width), followed by "..." to 
   * represent the remaining text. */
  public static final int CLIP_ELLIPSES = 3;

  /** Flag for fading the text sideways. */
  public static final int FADE_SIDEWAYS = 30;
  /** Default marquee tick rate. */
  public static final int MARQUEE_RATE = 30;
  public static final int TRANSP_1_BIT = 1;
  /** Flag for using text alpha. */
  public static final int TRANSP_ALPHA = 29;
  public static final int TRANSP_NONE = 0;

  /** The current font, as set by the setFont() method.*/
  protected BitmapFont font = null;
  /** String passed to setFont(). */
  protected String fontString = null;

  /** Vector of different String values for this text node. Use the index
   * property or setIndex() to choose a String to display.*/
  protected Vector texts = null;
  /** Vector of different String keys for this text node. When a string is
   * requested, these keys are checked against the plugin's string table.*/
  protected Vector keyTexts = null;
  /** Vector of decoded keys for desired String values, filled as the
   * key strings are resolved. */
  protected Vector decodedKeyTexts = null;
  /** Cached ellipsis text generated from text and ellipses length. */
  protected String ellipsisText = null;
  /** Last string used for rendering -- check this against new string to determine
   * whether or not we need to recalculate ellipses string. */
  protected String lastDisplayText = null;
  /** Width for which the cached ellipsis text was calculated. */
  private int ellipsisW = -1;

  /** Foreground color (the color of the text, when there's no bitmap font), 
    * indexed by state. */
  protected int[] fgColor = new int[] {0x000000, -1, -1, -1};
  /** Background color, indexed by state. */
  protected int[] bgColor = new int[] {0xffffff, -1, -1, -1};
  /** Clipping mode, indexed by state. */
  protected int[] clipMode = new int[] {CLIP_NONE, -1, -1, -1};
  /** Font colors (if any), indexed by state. */
  protected String[] fontColors = new String[] {null, null, null, null};

  /** Current index of text to display. */
  public int index = 0;
  /** Current amount of marquee shift. */
  public int curMarquee = 0;
  /** Total length that we have to shift to get the end of the text into view. */
  public int marqueeDistance = 0;
  /** Pixels to advance marquee each tick. */
  public int marqueeStep = 2;
  /** Pause to hold when marquee begins, measured in ticks. */
  public int marqueePauseBegin = 40;
  /** Pause to hold when marquee ends, measured in ticks. */
  public int marqueePauseEnd = 20;
  /** Order of this text in the marquee list.*/
  public int marqueeListIndx = 0;
  /** Rate (in milliseconds) to tick the marquee. */
  public int marqueeTickRate = 30;
  /** Number of loops to marquee. Defaults to 0 (marquee without end).
   * Set this to 1 to show the marquee once. */
  public int maxMarqueeLoops = 0;
  /** Current number of loops the marquee has executed. */
  public int curMarqueeLoop = 0;

  /** Default for whether text alpha is used. */
  protected static boolean DEFAULT_TEXT_ALPHA = false;

  /** Shared animator that marquees the texts in CLIP_MARQUEELIST mode one
   * after another. Created by the first Text node. */
  protected static MarqueeListAnimator marqueeListAnim = null;

  /** Create new text node */
  public Text() { 
    super();
    if (marqueeListAnim == null) marqueeListAnim = new MarqueeListAnimator();

    // Use no properties, ever
    useProps = false;

    // Default justification to left
    justifyX = 0;
    setFlag(6, true);
    setFlag(FADE_SIDEWAYS, true);

    setFlag(1, false);
    // Use text alpha?
    setFlag(TRANSP_ALPHA, DEFAULT_TEXT_ALPHA);
  }

  /** Clone constructor */
  public Text(Text aText) { 
    this();
    copy(aText);
  }

  public void copy(Node aNode) {
    super.copy(aNode);
    if(aNode instanceof Text) {
      Text other = (Text) aNode;
      index = other.index;

      // Each node gets its own BitmapFont object. The vectors are copied, so later changes to
      // either node's lists don't affect the other.
      if(other.font != null) font = new BitmapFont(other.font);
      fontString = other.fontString;
      for(int i = 0; i < 4; i++) {
        fgColor[i] = other.fgColor[i];
        bgColor[i] = other.bgColor[i];
        fontColors[i] = other.fontColors[i];
        clipMode[i] = other.clipMode[i];
      } // endfor
      curMarquee = other.curMarquee;
      marqueeStep = other.marqueeStep;
      marqueeDistance = other.marqueeDistance;
      marqueePauseBegin = other.marqueePauseBegin;
      marqueePauseEnd = other.marqueePauseEnd;
      marqueeListIndx = other.marqueeListIndx;
      marqueeTickRate = other.marqueeTickRate;
      maxMarqueeLoops = other.maxMarqueeLoops;

      texts = Utils.addElements(new Vector(), other.texts);
      keyTexts = Utils.addElements(new Vector(), other.keyTexts);
      decodedKeyTexts = Utils.addElements(new Vector(), other.decodedKeyTexts);
    }
  }

  public void releaseResources() {
    super.releaseResources();
    // Emptied rather than dropped, so it stays non-null. Keys are resolved again on the next
    // getDisplayText.
    if (decodedKeyTexts != null) {
      decodedKeyTexts.removeAllElements();
    }
  }

  /** Overridden from Animator; if we're clipping text, then this can
   * translate the text to give a marquee effect. */
  public boolean animTick(long time) { 
    tickMarquee();
    // False only once maxMarqueeLoops is positive and reached; 0 means marquee without end.
    if (maxMarqueeLoops > 0 && curMarqueeLoop >= maxMarqueeLoops) {
      return false;
    }
    return true;
	}

  public void initAnim() { 
    // Starting at minus the begin pause makes the text hold still first: with the defaults, 40
    // ticks times a step of 2 gives -80, and at 2 pixels a tick the offset reaches 0 after 40
    // ticks (about 1.2 s at a 30 ms tick rate). drawSelf draws any negative offset as 0.
    curMarquee = -(marqueePauseBegin * marqueeStep);
    setDirty(); 
  }
  public void cancelAnim() { 
    curMarquee = 0;                  
    setDirty();
  }
  public boolean isForceSynch() { return false; }

  public boolean tickMarquee() {
    if (maxMarqueeLoops > 0 && curMarqueeLoop >= maxMarqueeLoops) {
      return false;
    }
    curMarquee += marqueeStep;
    // During the begin pause the drawn offset stays 0, so no redraw is requested until the offset
    // turns non-negative.
    if (curMarquee >= 0) setDirty();
    // The loop ends past marqueeDistance plus the end pause. drawSelf clamps the offset to
    // marqueeDistance, so the end of the text holds for marqueePauseEnd ticks: with distance 50
    // and the defaults, the loop ends at 50 + 20*2 = 90.
    if (curMarquee >= marqueeDistance+marqueePauseEnd*marqueeStep) {
      curMarquee = -(marqueePauseBegin * marqueeStep);
      curMarqueeLoop++;
      // False marks a finished loop, not a stop. The offset is already back at the begin pause for
      // the next loop.
      return false;
    }
    return true;
  }
  /** Overridden from Node; this method lets us cancel or start marquee
   * as the state of the node changes, since the clip mode can differ
   * per state. */
  public boolean setState(int newState, boolean synchState) { 
    if (newState == state) return false;
    // Read the clip mode before super.setState, because getClipMode depends on the current state.
    int oldClipMode = getClipMode();
    super.setState(newState, synchState);
    int newClipMode = getClipMode();
    // Only an overflowing text has a running marquee to switch. Otherwise drawSelf starts clipping
    // when it first finds an overflow.
    if (oldClipMode != newClipMode && marqueeDistance > 0) {
      if (oldClipMode > CLIP_NONE) stopClip(oldClipMode);
      if (newClipMode > CLIP_NONE) startClip(newClipMode);
    }
    return true;
  }

  /** Internal method to stop a marquee cycle. */
  protected void stopClip(int clipMode) {
    switch (clipMode) {
      case CLIP_MARQUEE: Animator.removeAnim(this); break;
      case CLIP_MARQUEELIST: marqueeListAnim.removeMarqueeTarget(this); break;
    }
    curMarquee = 0;
    curMarqueeLoop = 0;
  }
  /** Internal method to start a marquee cycle. */
  protected void startClip(int clipMode) {
    if (marqueeDistance > 0) {
      curMarqueeLoop = 0;
      switch (clipMode) {
        case CLIP_MARQUEE: Animator.addAnim(this, marqueeTickRate, 0); break;
        case CLIP_MARQUEELIST:  marqueeListAnim.addMarqueeTarget(this); break;
      }
    }
  }

  /** Set the index of the string to use for rendering. */
  public void setIndex(int index) { 
    if (((texts != null && index < texts.size())
      || (keyTexts != null && index < keyTexts.size())) && index >= 0 && index != this.index) {
      if (this.index != index) {
        // Stop possible marquee or ellipses -- it will be recalculated when we draw the text
        stopClip(getClipMode());
      }
      this.index = index;
      calcDesiredSize(0, 0);
      setDirty(32);
      // marqueeDistance still holds the previous text's overflow here. drawSelf recomputes it on
      // the next draw and starts or stops clipping when it changes to or from 0.
      if (marqueeDistance > 0) startClip(getClipMode());
      if (synch) UiManager.synch(this, "set", "index", index + ""); 
    }
  }

  /** Set the font to use for rendering. Font names starting with "native"
   * are not loaded as bitmap fonts. If creating the bitmap font fails,
   * the error is printed and the method returns. */
  public void setFont(String newFont) { 
    if (newFont != null && !newFont.equals(this.fontString)) {
      // fontString is updated before the font is loaded. If loading fails, the name reads as the
      // new font while the previous BitmapFont keeps drawing and the ellipsis cache is kept.
      fontString = newFont;
      // Only create the newFont if it differs from the current font
      if (!newFont.startsWith("native") && (font == null || !font.getName().equals(newFont))) {
        try {
          font = new BitmapFont(newFont);
          font.setTransparentBG(getFlag(3) ? (getFlag(TRANSP_ALPHA) ? 2 : 1) : 0);
          fadeHeight = font.getHeight();
          if (!getFlag(FADE_SIDEWAYS)) fadeHeight *= 1;
        }
        catch(Exception e) { 
          System.out.println("Failed creating new BitmapFont.");
          e.printStackTrace();
          return; 
        }
      }
      // Remove any cached output text values...
      ellipsisText = null;
    } // endif
  }

  /** Set the font colors for a state (normal state by default). Without a
   * bitmap font, the comma-separated hex values set the foreground color and,
   * if more than one value is given, the background color (last value). */
  public void setFontColor(String newColors) { setFontColor(newColors, 0); }
  public void setFontColor(String newColors, int aState) { 
    if(newColors != null && !newColors.equals(fontColors[aState])) {
      fontColors[aState] = newColors;
      // Colors for other states are only stored here and read through getFontColors when drawing.
      if (state == aState) {
        if(font == null) {
          String[] colors = Utils.tokenize(newColors, ',');
          if (colors == null) return;
          // One value sets the foreground only. "ffffff,000000" sets foreground ffffff and
          // background 000000, and with three values the middle one is ignored. Non-hex values
          // throw NumberFormatException to the caller.
          switch(colors.length) {
            case 1:       
              fgColor[state] = Integer.parseInt(colors[0], 16); 
              break;
            // This matches both "foreground, background" and "foreground, focus, background" !!!
            case 2:
            case 3: 
              bgColor[state] = Integer.parseInt(colors[colors.length-1], 16);
              fgColor[state] = Integer.parseInt(colors[0], 16);
              break;
            default:      
              break;
          }
        }
        setDirty(); 
      }
    }
  }

  /** Get the clipping mode. The clipping mode is used to determine how we
   * cut off strings that are too long. */
  public int getClipMode() {
    int tmp = state;
    // -1 marks a state without its own clip mode. The checks run in order, so state 2 falls back
    // to 1 and then to 0, while state 3 falls straight to 0. For example, {CLIP_ELLIPSES, -1, -1,
    // -1} gives ellipses in every state.
    if (tmp == 3 && clipMode[3] == -1) tmp = 0;
    if (tmp == 2 && clipMode[2] == -1) tmp = 1;
    if (tmp == 1 && clipMode[1] == -1) tmp = 0;
    return clipMode[tmp];
  }

  /** Get the font color scheme. */
  public String getFontColors() { 
    int tmp = state;
    if (tmp == 3 && fontColors[3] == null) tmp = 0;
    if (tmp == 2 && fontColors[2] == null) tmp = 1;
    if (tmp == 1 && fontColors[1] == null) tmp = 0;
    return fontColors[tmp];
  }
  /** Get foreground color.*/
  public int getFgColor() { 
    int tmp = state;
    if (tmp == 3 && fgColor[3] == -1) tmp = 0;
    if (tmp == 2 && fgColor[2] == -1) tmp = 1;
    if (tmp == 1 && fgColor[1] == -1) tmp = 0;
    return fgColor[tmp];
  }
  /** Get background color.*/
  public int getBgColor() { 
    int tmp = state;
    if (tmp == 3 && bgColor[3] == -1) tmp = 0;
    if (tmp == 2 && bgColor[2] == -1) tmp = 1;
    if (tmp == 1 && bgColor[1] == -1) tmp = 0;
    return bgColor[tmp];
  }
  /** Set the spacing for a bitmap font */
  public void setSpacing(int spacing) { if(font != null) font.setSpacing(spacing); }
  public int getSpacing() { return font != null ? font.getSpacing() : 0; }
  public int getIndex() { return index; }
  public String getText() { return getText(index); }
  public String getText(int num) {
    if (texts == null || num < 0 || num >= texts.size()) return null;
    return (String)texts.elementAt(num); 
  }
  public void setText(String newText) { setText(newText, index); }
  public void setText(String newText, int num) { 
    if (newText == null) {
      // Remove the texts element if numElements == 1
      if (texts == null || texts.size() != 1) return;
      texts = null;
      textChanged();
      return;
    }
    // Create the texts array, if it doesn't exist
    if(texts == null) texts = new Vector();
    // num may equal the size to append a string. Larger or negative indexes are ignored.
    if (num < 0 || num > texts.size()) return;

    // Handle backslash encoding
    if (newText.indexOf('\\') > -1) {
      newText = Utils.unicodify(newText);
    }

    if(num == texts.size()) texts.addElement(newText);
    else                    texts.setElementAt(newText, num);
    if(num == index) textChanged();

    if (synch) UiManager.synch(this, "set", "text"+num, newText); 
  }

  /** Set the key text at the current index. */
  public void setTextKey(String key) { setKeyText(key, index); }

  public String getKeyText() { return getKeyText(index); }
  public String getKeyText(int num) {
    if (keyTexts == null || num < 0 || num >= keyTexts.size()) return null;
    return (String)keyTexts.elementAt(num); 
  }
  public void setKeyText(String key, int num) { 
    if (key == null) {
      // Remove the texts element if numElements == 1
      if (keyTexts == null || keyTexts.size() != 1) return;
      keyTexts = null;
      textChanged();
      return;
    }
    // Get the text before resetting the keys, in order to prevent from remapping for no reason
    String oldText = getDisplayText(index);
    // Create the texts array, if it doesn't exist
    if(keyTexts == null) keyTexts = new Vector();
    if (num < 0 || num > keyTexts.size()) return;

    // Handle backslash encoding
    if (key.indexOf('\\') > -1) {
      key = Utils.unicodify(key);
    }

    if(num == keyTexts.size()) keyTexts.addElement(key);
    else                       keyTexts.setElementAt(key, num);
    // Any key may have been replaced, so all cached resolutions are dropped. decodedKeyTexts must
    // be non-null whenever keyTexts is, because getDisplayText reads it without a check.
    decodedKeyTexts = new Vector();
    String newText = getDisplayText(index);

    if (num == index && newText != null && !newText.equals(oldText)) {
      // The string for the current index changed
      textChanged();
    }

    if (synch) UiManager.synch(this, "set", "keytext"+num, key); 
  }

  /** Releases cached decoded keyText values and calls textChanged(),
   * which forces new text sizes to be recalculated. */
  public void releaseKeyStrings() { 
    if (getFlag(11)) {}
    if (decodedKeyTexts != null) decodedKeyTexts.removeAllElements(); 
    textChanged(); 
  }

  protected void textChanged() {
    if (getFlag(11)) {}
    // Size is not recomputed while loading.
    if(isLoading) return;
    if(rect == null) setDirty(32);
    else {
      int dW = desiredW, dH = desiredH;
      calcDesiredSize(0, 0);
      int nW = desiredW, nH = desiredH;
      // If the rect no longer matches the previous desired size, the node is laid out by other
      // means, so only a redraw is needed.
      if(rect != null && dW != 0 && dH != 0 && (rect.w != dW || rect.h != dH)) {
        if (rect.w != dW && rect.h != dH) setDirty();
        else                              setDirty(32);
      }
      else {
        // A changed desired size needs a new layout: for example, 80x16 growing to 120x16 notifies
        // both parents.
        if(dW != nW || dH != nH) { 
          setDirty(32);
          if(parent != null) parent.childrenChanged(this);
          if(rParent != null) rParent.childrenChanged(this);
        } 
        else {
          setDirty();
        }
      }
    }
  }

  /** Get the internal pointer to the current font.
  * Public, so the text functionality can be extended. */
  public BitmapFont getBitmapFont() { return font; }
  public String getFontString() { return fontString; }

  /** Overriding setTransparent to also update the font's background
  * transparency mode (alpha, 1 bit or opaque). */
  public void setTransparent(boolean newValue) { 
    if (newValue != getFlag(3)) {
      if (font != null) {
        boolean alpha = getFlag(TRANSP_ALPHA);
        // Font background modes: 0 opaque, 1 one-bit, 2 alpha. The font is updated before the
        // flag, and the fade image after it, because updateFadeImage reads the flag.
        font.setTransparentBG(newValue ? (alpha ? 2 : 1) : 0);
      }
      super.setTransparent(newValue); 
      updateFadeImage();
    }
  }
  /** Set whether or not to use text alpha. */
  public void setTranspAlpha(boolean newValue) {
    if (newValue != getFlag(TRANSP_ALPHA)) {
      setFlag(TRANSP_ALPHA, newValue);
      if (font != null) {
        boolean transp = getFlag(3);
        font.setTransparentBG(transp ? (newValue ? 2 : 1) : 0);
      }
    }
  }
  public boolean getTranspAlpha() { return getFlag(TRANSP_ALPHA); }


  /** Overriding updateFadeImage for text: with sideways fading a gradient
  * image at the right edge is shown while the text overflows the node. */
  protected void updateFadeImage() {
    if(getFlag(6) && !getFlag(3)) {
      if(getFlag(FADE_SIDEWAYS)) {
        if(fadeImage == null) {
          fadeImage = (Img)UiFactory.createNode("image");
          if(fadeImage == null) return;
          fadeImage.name = "fadeImage";
          fadeImage.setW(fadeHeight);      fadeImage.setH("fill");      fadeImage.alignX = 2;
          fadeImage.setFlag(1, false);       fadeImage.setFlag(3, true);
          fadeImage.setFlag(2, false);
          fadeImage.setFlag(28, false);
          fadeImage.setLayoutFlag(11, true);
          fadeImage.tileY = 0;
          int color = getFadeColor();
          // The gradient runs from the fade color with its alpha byte cleared (fully transparent)
          // to the full color, over a square of fadeHeight pixels.
          GImage img = UiUtil.createGradientImage(fadeHeight, fadeHeight, color & 0x00ffffff, color, color & 0x00ffffff, color);
          if(img != null) fadeImage.setImage(img, 0);
          addChild(fadeImage);
        } // endif
        if(fadeImage != null && rect != null) {
          // Shown only while text overflows and its end is not yet in view: with desiredW 150 and
          // rect.w 100, it is visible while offsetX < 50.
          fadeImage.setVisible(desiredW > rect.w && offsetX < desiredW - rect.w);
        }
      } // endif
      else super.updateFadeImage();
    }
    else if(fadeImage != null) fadeImage.setVisible(false);
  }

  /** Get the current display text, scanning for key strings as necessary. */
  public String getDisplayText() { return getDisplayText(index); }
  public String getDisplayText(int index) {
    String tmpString;
    // Plain texts take precedence over key texts at the same index.
    if(texts != null && texts.size() > index) tmpString = (String)texts.elementAt(index);
    else if(keyTexts != null && keyTexts.size() > index) {
      String key;
      if(decodedKeyTexts.size() > index) {
        key = (String)decodedKeyTexts.elementAt(index);
        // A null cached entry is loaded again on the next call, so failed lookups are retried.
        if(key != null) return key;
      }
      key = (String)keyTexts.elementAt(index);
      key = UiFactory.loadKeyString(key, this, true);
      // Handle backslash encoding
      if (key != null && key.indexOf('\\') > -1) {
        key = Utils.unicodify(key);
      }
      if (decodedKeyTexts.size() <= index) {
        // setSize pads with null entries, so resolving index 3 first leaves entries 0-2
        // unresolved.
        decodedKeyTexts.setSize(index+1); // Set the size to index+1
      }
      decodedKeyTexts.setElementAt(key, index);
      tmpString = key;
    }
    else {
      tmpString = null;
    }

    return tmpString;
  }

  /** Return the beginning of the text that fits into maxW units (such as
   * pixels) together with "..." (ellipses string). The result is cached
   * for the last display text. */
  public String getEllipsisText(String text, int maxW) {
    if (text == null) return null;

    // Requires a bitmap font. The cache is keyed on the text and on maxW; setFont clears it.
    if (ellipsisText == null || lastDisplayText == null || !text.equals(lastDisplayText) || maxW != ellipsisW) {
      ellipsisW = maxW;
      //
      // Calculate the number of letters to display, leaving room for "..."
      //
      char[] textChars = text.toCharArray();
      int threeDotsW = font.stringWidth("...") + 1;
      int i;
      for (i = 1; i < textChars.length; i++) {
        if (font.charsWidth(textChars, 0, i) >= maxW-threeDotsW) break;
      }
      // The loop stops at the first prefix that reaches the budget, so step back one character.
      // For example, maxW 60 and "..." 9 wide give a budget of 50; with 8-pixel characters the
      // loop stops at 7 (56) and keeps 6 (48 + 9 = 57). If no prefix reaches the budget, the whole
      // text is kept and "..." is still added.
      if (i < textChars.length) i--;
      ellipsisText = new String(textChars, 0, i) + "...";

      int ellipsisLen = font.stringWidth(ellipsisText);
      if (ellipsisLen > maxW) {
        System.err.println("Calculated wrong ellipses text length! maxW: " + maxW
          + ", text: " + ellipsisText + ", len: " + ellipsisLen);
      }
    }
    return ellipsisText;
  }

  protected void calcDesiredSize(int maxW, int maxH) {
    // Without a bitmap font the desired size stays 0x0. maxW and maxH are not used.
    desiredH = desiredW = 0;
    boolean skipW = false;
    if (index < 0 || (texts == null && keyTexts == null) ||
      (texts == null && index >= keyTexts.size()) || (keyTexts == null && index >= texts.size())) skipW = true;
    if (font != null) {
      desiredH = font.getHeight() + (paddingT + paddingB);
      if (!skipW) {
        String displayText = getDisplayText(index);
        desiredW = font.stringWidth(displayText) + (paddingL + paddingR);
      }
    }
  }

  /** Get property; returns null if property doesn't exist. Here are the additional
   * properties this class uses:
   * <UL><LI>i/index: which index to use in keys or strings
   * <LI>f/font: the font name
   * <LI>fc/fontcolor[+state]: the font colors for a state
   * <LI>fontcolors: the font colors for all states
   * <LI>sp/spacing: the spacing between each letter
   * <LI>transp: alpha, 1bit or false
   * <LI>text: the current string
   * <LI>keytext: the current keyText
   * <LI>string: the current display text
   * </UL>
   * @see Node#get() */
  public String get(String name) {
    if (name == null) return null;

    // Base-class properties win over those named here.
    String ret = super.get(name);
    if (ret != null) return ret;
    int num;
    if (name.equals("i") || name.equals("index")) ret = "" + index;
    else if (name.equals("f") || name.equals("font")) ret = fontString;
    else if (name.startsWith("fc") || name.startsWith("fontc") || name.startsWith("fontcolor")) {
      if(name.endsWith("colors")) ret = Utils.toString(fontColors);
      else {
        num = 0;
        // "fc", "fcfoc"/"fcfocus", "fcsel" and "fcgrey" map to states 0-3. Names ending in
        // "colors" return all four.
        if(name.endsWith("focus") || name.endsWith("foc")) num = 1;
        else if(name.endsWith("sel")) num = 2;
        else if(name.endsWith("grey")) num = 3;
        ret = fontColors[num];
      }
    }
    else if (name.equals("sp") || name.equals("spacing")) ret = "" + getSpacing();
    else if (name.startsWith("transp")) ret = getFlag(3) ? (getFlag(TRANSP_ALPHA) ? "alpha" : "1bit") : "false";
    else if (name.startsWith("text")) ret = getText();
    else if (name.startsWith("keytext")) ret = getKeyText();
    else if (name.startsWith("string")) ret = getDisplayText();
    else return null;
    return ret;
  }
  
  /** Set property. Lists of values (one per index or state) are separated
  * with ';'.
  * @see Node#set() */
  public boolean set(String name, String value) {
    if (name == null || value == null) return false;
    // This is used to look up property values from the plugin's
    // property hashtable (useful for color settings, for instance)
    if (value.length() > 0 && value.charAt(0) == '$') {
      String propVal = UiManager.getProperty(value);
      if (propVal != null) value = propVal;
    }
    char c = name.charAt(0);
    boolean ok = false;
    switch (c) {
    case 'f':
      if (name.equals("f") || name.equals("font")) { setFont(value); ok = true; break; }
	    if(name.equals("fade")) {
	      setFlag(6, value.equals("true"));
	      ok = true;
	      break;
	    }
      else if(name.startsWith("fc") || name.startsWith("fontcolor")) {
        String[] cols = Utils.tokenize(value, ';');
        // All states are cleared first, so omitted entries fall back through getFontColors. For
        // example, "ff0000;;00ff00" sets states 0 and 2, and state 1 uses state 0.
        fontColors[3] = fontColors[2] = fontColors[1] = fontColors[0] = null;
        for(int i = 0; i < cols.length; i++) {
          if (!cols[i].equals("") && !cols[i].equals("null")) setFontColor(cols[i], i);
        }
        if(cols.length > 1) setInputFlag(25, true);
        ok = true; 
        break; 
      }
      break;
    case 's':
      if(name.equals("sp") || name.equals("spacing")) { 
        try { setSpacing(Integer.parseInt(value)); ok = true; }
        catch (Exception e) { } 
        break; 
      }
      break;
    case 'c':
      if(name.startsWith("cm") || name.startsWith("clipmode")) {
        int mode;
        if(name.equals("cm") || name.equals("clipmode")) { 
          String[] modes = Utils.tokenize(value, ';');
          for (int i = 0; i < modes.length; i++) {
						if (modes[i].equals("") || modes[i].equals("null")) continue;
            mode = 0;
            if (modes[i].startsWith("el")) mode = CLIP_ELLIPSES;
            else if(modes[i].equals("marquee")) mode = CLIP_MARQUEE;
            else if(modes[i].startsWith("marqueelist")) {
              mode = CLIP_MARQUEELIST;
              marqueeListIndx = 0;
              // "marqueelist3" gives list order 3. A bare "marqueelist" keeps 0 because parsing
              // the empty suffix fails.
              try { marqueeListIndx = Integer.parseInt(modes[i].substring(11)); } catch(Exception e) { }
            }
            // At most four entries, one per state; more throw ArrayIndexOutOfBoundsException.
            // Unknown words set CLIP_NONE.
            clipMode[i] = mode;
          }
        } 
        else {
          int num = 0;
          if(name.endsWith("focus") || name.endsWith("foc")) num = 1;
          else if(name.endsWith("sel")) num = 2;
          else if(name.endsWith("grey")) num = 3;
          mode = 0;
          if (value.startsWith("el")) mode = CLIP_ELLIPSES;
          else if(value.equals("marquee")) mode = CLIP_MARQUEE;
          else if(value.startsWith("marqueelist")) {
            mode = CLIP_MARQUEELIST;
            marqueeListIndx = 0;
            try { marqueeListIndx = Integer.parseInt(value.substring(11)); } catch(Exception e) { }
          }
          clipMode[num] = mode;
        }
        ok = true;
        break;
      }
      break;
    case 'm':
      if (name.equals("ms") || name.equals("mstep") || name.equals("marqueestep")) {
        try { marqueeStep = Integer.parseInt(value); } catch (Exception e) { }
        ok = true;
        break;
      }
      if (name.equals("mpb") || name.equals("mpausebegin") || name.equals("marqueepausebegin")) {
        try { marqueePauseBegin = Integer.parseInt(value); } catch (Exception e) { }
        ok = true;
        break;
      }
      if (name.equals("mpe") || name.equals("mpauseend") || name.equals("marqueepauseend")) {
        try { marqueePauseEnd = Integer.parseInt(value); } catch (Exception e) { }
        ok = true;
        break;
      }
      if (name.equals("mtr") || name.equals("mtickrate") || name.equals("marqueetickrate")) {
        try { marqueeTickRate = Integer.parseInt(value); } catch (Exception e) { }
        ok = true;
        break;
      }
      if (name.equals("mml") || name.equals("maxmarqueeloops")) {
        try { maxMarqueeLoops = Integer.parseInt(value); } catch (Exception e) { }
        ok = true;
        break;
      }
      break;
    case 't':
      if (name.startsWith("text")) {
        if(name.equals("text") || name.equals("texts")) {
          if (value.indexOf('\\') > -1) {
            value = Utils.unicodify(value);
          }
          String[] names = Utils.tokenize(value, ';');
          texts = new Vector();
          for (int i = 0; i < names.length; i++) {
            // A "null" entry empties the list built so far, so "a;null;b" leaves only "b".
            if (names[i].equalsIgnoreCase("null")) {
              // Trying specifically to set no texts for this node,
              // and tokenize returns element: "null"
              texts.removeAllElements();
            } // endif
            else {
              texts.addElement(names[i]);
            } // endelse
          }
          if(names.length > 1) setInputFlag(25, true);
          textChanged();
          ok = true;
          break;
        }
        else { 
          try{ 
            // An unparsable suffix is ignored but still reported as set.
            int num = Integer.parseInt(name.substring(4));
            if (getFlag(11)) {}
            setText(value, num);
          }
          catch(Exception e) { }
          ok = true;
          break;
        }
      }
      if(name.startsWith("transp")) {
        // "true" and "false" fall through to the base class. Setting TRANSP_ALPHA before
        // setTransparent makes the font pick alpha or 1-bit mode.
        if(!value.equals("true") && !value.equals("false")) {
          if (value.equals("alpha")) {
            setFlag(TRANSP_ALPHA, true);
            setTransparent(true);
            ok = true;
            break;
          }
          else if (value.equals("1bit")) {
            setFlag(TRANSP_ALPHA, false);
            setTransparent(true);
            ok = true;
            break;
          }
        }
      }
      break;
    case 'i':
      if(name.equals("i") || name.equals("index")) { 
        try      { setIndex(Integer.parseInt(value)); ok = true; }
        catch(Exception e) { } 
        break;
      }
      break;
    case 'k':
      if(name.startsWith("keytext")) { 
        if (name.equals("keytext") || name.equals("keytexts")) {
          // CONVERT the backslash encoding here
          if (value.indexOf('\\') > -1) {
            value = Utils.unicodify(value);
          }
          String[] names = Utils.tokenize(value, ';');
          keyTexts = new Vector();
          // Reset together with keyTexts to keep decodedKeyTexts non-null.
          decodedKeyTexts = new Vector();
          for (int i = 0; i < names.length; i++) {
            keyTexts.addElement(names[i]);
          }
          if(names.length > 1) setInputFlag(25, true);
          textChanged();
        }
        else {
          try      { 
            setKeyText(value, Integer.parseInt(name.substring(7)));
          } catch(Exception e) { }
        }
        ok = true;
      }
      break;
    }
    if(ok) {
      // The synched value is the one after the "$" lookup and Unicode decoding.
      if(synch) UiManager.synch(this, "set", name, value);
      return true;
    }
    return super.set(name, value);
  }
  /**
   * Zeroing marqueeDistance makes the next draw see an overflow as new and start the clip.
   */
  public void activate() { curMarquee = 0; marqueeDistance = 0; super.activate(); }
  public void deactivate() { 
    int cm = getClipMode();
    if (cm >= CLIP_MARQUEE) stopClip(cm);
    curMarquee = 0;
    marqueeDistance = 0; 
    super.deactivate(); 
  }
  public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g) {
    if ((texts == null || index >= texts.size()) && (keyTexts == null || index >= keyTexts.size())) return;
    String text = getDisplayText(index);
    if (text == null) return;

    if(desiredW == 0) calcDesiredSize(0, 0);

    //
    // Check marquee state, and calculate marqueeDistance if nec.
    //
    int curClipMode = getClipMode();
    int oldMarq = marqueeDistance;

    // For example, desiredW 150 in myW 100 gives a distance of 50. Clipping starts or stops only
    // when the distance moves to or from 0.
    int newMarq = desiredW > myW ? desiredW - myW : 0;

    if (oldMarq != newMarq) {
      marqueeDistance = newMarq;
      if (oldMarq == 0 && newMarq > 0) startClip(curClipMode);
      if (oldMarq > 0 && newMarq == 0) stopClip(curClipMode);
    }

    int marq = 0;
    if(curMarquee < 0) marq = 0;
    else               marq = curMarquee;

    // The drawn offset stays between 0 and marqueeDistance; the pauses are kept outside this
    // range.
    if(marq > marqueeDistance) marq = marqueeDistance;

    // A changed text invalidates the cached ellipsis text
    if (!text.equals(lastDisplayText)) ellipsisText = null;
    lastDisplayText = text;

    if (font != null) {
      int textW = font.stringWidth(text);

      if (curClipMode == CLIP_ELLIPSES && textW > myW) {
        text = getEllipsisText(text, myW);
        textW = myW;
      }

      int offY = 0;
      switch (justifyY) {
        case 2: offY = (myH - font.getHeight()) / 2; break;
        case 4: offY = myH - font.getHeight(); break;
      }

      int offX = 0;
      // If we're clipping or marqueeing, we can't have offX
      if (getClipMode() != CLIP_NONE && textW >= myW) {
        if(offX < 0) {
          offX =  0;
        }
      }
      else {
        //
        // Check layout justification
        //
        switch (justifyX) {
          // justifyX 1 aligns right and 2 centers; justifyY 2 centers and 4 aligns bottom.
          case 1: offX = myW - textW; break;
          case 2: offX = (myW - textW) / 2; break;
        }
        //
        // Text wider than the node without clipping: shift it with the
        // marquee offset instead of a negative x offset.
        //
        if(offX < 0) {
          // The overflow becomes a scroll offset: text 120 wide centered in 100 gives offX -10, so
          // drawing starts 10 pixels into the text.
          marq = -offX;
          offX = 0;
        }
      }
      // Fading applies only to an overflowing, non-ellipsised text when both flag 6 (the "fade"
      // property) and the transparency flag are set.
      boolean fade = (textW > myW  && curClipMode != CLIP_ELLIPSES && getFlag(6) && getFlag(3));
      font.setFade(fade ? 1 : 0);
      font.setColors(getFontColors());
      font.drawString(g, text, myX + offX, myY + offY, marq, myW);
    }
  }
  /**
   * Scrolls the texts in CLIP_MARQUEELIST mode one after another,
   * ordered by their marqueeListIndx.
   */
  static protected class MarqueeListAnimator implements AnimTickListener {
    /**
     * Targets are ordered by marqueeListIndx, and only the one at marqueeIndx is ticked.
     */
    protected Vector marqueeList;
    protected int marqueeIndx;

    public MarqueeListAnimator() {
      marqueeList = new Vector();
      marqueeIndx = 0;
    }

    public boolean animTick(long time) {
      int mlSize = marqueeList.size(); // reduce the number of getting size() numbers
      if (mlSize == 0) return false;

      if (marqueeIndx < 0 || marqueeIndx >= mlSize) {
        marqueeIndx = 0;
      } // endif

      Text curText = (Text)marqueeList.elementAt(marqueeIndx);

      if (curText == null) { return true; }

      // When the current text finishes a loop, it is reset to show its start. If its loop limit is
      // reached it is removed, and the next text begins with its own pause and tick rate.
      if (!curText.tickMarquee()) {
        curText.cancelAnim();
        if (curText.maxMarqueeLoops > 0 && curText.curMarqueeLoop >= curText.maxMarqueeLoops) {
          marqueeList.removeElement(curText);
          mlSize = marqueeList.size();
          if (mlSize == 0) return false;
          // The next text now sits at the current position.
          marqueeIndx--;
        }
        marqueeIndx++;
        if (marqueeIndx >= mlSize) {
          marqueeIndx = 0;
        } // endif
        Text nextText = (Text)marqueeList.elementAt(marqueeIndx);

        // A null entry is skipped on the following tick.
        if (nextText == null) { marqueeIndx++; if (marqueeIndx >= mlSize) { marqueeIndx = 0; } return true; }

        nextText.initAnim();

        Animator.updateAnim(this, nextText.marqueeTickRate, 0);
      } // endif
      return true;
    }

    public void initAnim() {
      marqueeIndx = 0;
      if (marqueeIndx < marqueeList.size()) {
        Text curText = (Text)marqueeList.elementAt(marqueeIndx);

        if (curText != null) {
          // With several targets the first is only reset; a single target starts marqueeing here.
          if (marqueeList.size() > 1) {
            curText.cancelAnim();
          }
          else {
            curText.initAnim();
            Animator.updateAnim(this, curText.marqueeTickRate, 0);
          } // endelse
        } // endif
      } // endif
    }
    public void cancelAnim() {
      if (marqueeIndx >= 0 && marqueeIndx < marqueeList.size()) {
        Text curText = (Text)marqueeList.elementAt(marqueeIndx);

        if (curText != null) { curText.cancelAnim(); }
      } // endif
    }

    public boolean isForceSynch() { return false; }

		public void addMarqueeTarget(Text aNode) {
			if (marqueeList == null || marqueeList.contains(aNode)) return;
			aNode.initAnim();
			for (int i = 0; i < marqueeList.size(); i++) {
				Text t = (Text)marqueeList.elementAt(i);
				// Insert before the first larger marqueeListIndx, so equal values keep their
				// insertion order. Duplicates are ignored.
				if (t != null && aNode.marqueeListIndx < t.marqueeListIndx) {
					marqueeList.insertElementAt(aNode, i);
					Animator.addAnim(this, aNode.marqueeTickRate, 0);
					return;
				}
			}
			marqueeList.addElement(aNode);
			Animator.addAnim(this, aNode.marqueeTickRate, 0);
		}
		
    public void removeMarqueeTarget(Text aNode) {
      marqueeList.removeElement(aNode);

      // The position restarts at 0 when it falls outside the shorter list. The animator is dropped
      // once the list is empty.
      if (marqueeIndx >= marqueeList.size()) {
        marqueeIndx = 0;
      } // endif
      
      if (marqueeList.size() == 0) {
        Animator.removeAnim(this);
      } // endif
    }

    public void removeMarqueeTargets() {
      for (int i = 0; i < marqueeList.size(); i++) {
        Text curText = (Text)marqueeList.elementAt(i);
        
        if (curText != null) {
          curText.cancelAnim();
        } // endif
      } // endfor
      marqueeList.removeAllElements();
      marqueeIndx = 0;
      Animator.removeAnim(this);
    }
  }

} // endclass Text
