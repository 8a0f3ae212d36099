package com.brilavex.common.ui;

import com.brilavex.common.cache.ImagePriorityCache;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.ManagedAsset;
import com.brilavex.common.utils.Utils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a bitmap font.
 */
public class BitmapFont implements ManagedAsset {
    protected static final int DEFAULT_BUFFER_WIDTH = 128;

    public static final int FADE_NONE = 0;

    public static final int FADE_RIGHT = 1 << 0;

    public static final int FADE_BOTTOM = 1 << 1;

    public static final int TRANSP_NONE = 0;

    public static final int TRANSP_1_BIT = 1;

    public static final int TRANSP_ALPHA = 2;

    protected static String RESOURCE_PATH_PREFIX = null;

    protected static ImagePriorityCache fontCache = null;

    private static Hashtable fontInfoCache = new Hashtable();

    public static void setFontCache(ImagePriorityCache aFontCache) {
        fontCache = aFontCache;
    }

    public static ImagePriorityCache getFontCache() {
        return fontCache;
    }

    public static void setResourcePathPrefix(String prefix) {
        RESOURCE_PATH_PREFIX = prefix;
    }

    /**
     * Per-font-name data loaded from the .png and .txt files and shared by all instances with that
     * name.
     */
    class FontInfo {
        String name; // name of this font

        int numColors; // number of colours in this font

        int bmpHeight; // height of the bitmap that holds all the chars

        int bmpWidth; // width of the bitmap that holds all the chars

        Rect origFGColor1; // position of the first colour, for recoloring

                            // (single colour for monochrome)

        Rect origFGColor2; // position of the second colour, for recoloring

        Rect origBGColor; // position of the background colour pixel, for

                            // recoloring

        int maxCharHeight; // height of the tallest char (top of A to bottom

                            // of j)

        int defaultSpacing; // default spacing between letters when drawn on

                            // one line

        int defaultLeading; // default spacing between character lines when

                            // drawn with drawWrappedString

        char[] letters; // letters that have been stored (array position

                            // corresponds to Rect in next array)

        Rect[] rects; // rects that define each character's position in the

                        // bmp file

        int[] origPixels; // original pixel values before recoloring

        int[] buffer; // buffer holding the current string data

        int bufferWidth; // size of the buffer

        int bufferHeight;

        public void releaseResources() {
            info.buffer = null;
            info.bufferWidth = 0;
            info.bufferHeight = 0;
        }
    }

    class Rect {
        int x, y, w, h;

        public Rect(int ax, int ay, int aw, int ah) {
            x = ax;
            y = ay;
            w = aw;
            h = ah;
        }
    }

    private FontInfo info; // info on the font that we have loaded

    private int fgColor1; // holds the colour of the first or only colour in

                            // one-or-two colour fonts

    private int fgColor2; // holds the colour of the second colour in

                            // two-colour fonts

    private int bgColor; // the background colour of this font (can be set

                            // to whatever)

    private int spacing; // current spacing (between letters in drawString)

    private int leading; // current leading (between lines in wrapped text)

    private String colorString = null; // Caches the current color string,

                                        // to skip redundant setColors calls

    private String uniqueFontColorName = null;

    private boolean cacheColors = true; // whether or not we want to save

                                        // color maps in memory

    private boolean cacheText = false; // whether we should keep the rendered

                                        // text buffer and reuse it

    private char[] lastChars; // the characters that we last printed and

                                // put into the buffer

    private int lastStrWidth; // clip increment used for "auto" clip;

                                // holds the width of the marquee string

                                // last time through

    private long colorKey;

    /**
     * Static, so it switches self-clipping for every font at once.
     */
    private static boolean clipSelf = true;

    private int bufferWidth = DEFAULT_BUFFER_WIDTH;

    private int bufferHeight = 0;

    private int transparentBG = TRANSP_NONE;

    private boolean fadeRight = true;

    private boolean fadeBottom = true;

    /**
     * clones an instance of a font
     */
    public BitmapFont(BitmapFont font) {
        // The copy shares the same FontInfo. Colour string, text caching and fade settings start
        // at their defaults instead of being copied.
        info = font.info;
        fgColor1 = font.fgColor1;
        fgColor2 = font.fgColor2;
        bgColor = font.bgColor;
        lastChars = null;
        lastStrWidth = 0;
        spacing = font.spacing;
        leading = font.leading;
        cacheColors = font.cacheColors;
        transparentBG = font.transparentBG;
    }

    /**
     * This constructor loads a font from resources: the bitmap named
     * name + ".png" and the text metric file named name + ".txt". The text
     * file should contain lines such as:
     * 
     * <pre>
     *  spacing: 1
     *  leading: 2
     *  colors: 1
     *  foregroundPixel: 10,10,1,1
     *  backgroundPixel: 50,50,1,1
     *  u0041: 0,0,7,12   // A
     *  B: 8,0,7,12
     * </pre>
     * 
     * Each letter line defines the position and size of a character in the
     * bitmap, as x,y,w,h.
     * 
     * @param name
     *            base name of the font, to look for font resources.
     * @throws Exception
     *             if the font could not be read.
     */
    public BitmapFont(String name) throws Exception {
        // FontInfo is cached by name for the life of the class, so the files are read only once
        // per name. All instances of one name share its pixels and buffer.
        FontInfo info = (FontInfo) fontInfoCache.get(name);

        if (info == null) {
            try {
                info = loadFont(name);
            } catch (Exception e) {
                System.out.println("BitmapFont(): Died loading font: " + name);
                throw e;
            }
            if (info != null) {
                fontInfoCache.put(name, info);
            }
        }

        // Spacing and leading start from the font file's values for each new instance.
        if (info != null) {
            this.info = info;
            spacing = this.info.defaultSpacing;
            leading = this.info.defaultLeading;
        } else {
            throw new Exception("Couldn't load font: " + name);
        }
    }

    /**
     * Only the shared text buffers are dropped. Source pixels stay, and colour maps stay in
     * fontCache.
     */
    public static void releaseCachedFonts() {
        if (fontInfoCache != null) {
            Enumeration fontInfos = fontInfoCache.elements();
            while (fontInfos.hasMoreElements()) {
                FontInfo info = (FontInfo) fontInfos.nextElement();
                info.releaseResources();
            }
        }
    }

    public long getColorKey() {
        return colorKey;
    }

    public void loadResources() {
        // Source pixels are reloaded only if a release dropped them. Colours are then reapplied so
        // a missing map gets rebuilt.
        if (info.origPixels == null) {
            try {
                String imgPath = info.name + ".png";
                if (RESOURCE_PATH_PREFIX != null) {
                    imgPath = RESOURCE_PATH_PREFIX + imgPath;
                }

                GImage fontImg = GFactory.createImage(imgPath);
                int w = fontImg.getWidth();
                int h = fontImg.getHeight();

                info.origPixels = new int[w * h];
                fontImg.getRGB(info.origPixels, 0, w, 0, 0, w, h);
            } catch (Exception e) {
                System.out.println("Error loading font!: " + info.name);
                e.printStackTrace();
            }
        }

        setColors(fgColor1, fgColor2, bgColor);
    }

    public void releaseResources() {
        bufferWidth = 0;
        bufferHeight = 0;
        // With cacheColors true the shared source pixels are kept, because other instances may
        // still use them.
        if (!cacheColors) {
            info.releaseResources();
            info.origPixels = null;
        }
    }

    public static boolean getClipSelf() {
        return clipSelf;
    }

    public static void setClipSelf(boolean clip) {
        clipSelf = clip;
    }

    /*********************************************************************
     * Font Loading
     *********************************************************************/

    /**
     * loads fontData and its complement text info file
     */
    protected FontInfo loadFont(String name) {
        FontInfo info = null;
        InputStream is = null;

        try {
            info = new FontInfo();

            info.name = name;

            String imgPath = info.name + ".png";
            if (RESOURCE_PATH_PREFIX != null) {
                imgPath = RESOURCE_PATH_PREFIX + imgPath;
            }

            // Load font image pixel data
            GImage fontImg = GFactory.createImage(imgPath);
            int w = fontImg.getWidth();
            int h = fontImg.getHeight();

            info.numColors = 1;
            info.bmpWidth = w;
            info.bmpHeight = h;

            info.origPixels = new int[w * h];
            fontImg.getRGB(info.origPixels, 0, w, 0, 0, w, h);

            // import character location data from text font info file

            Vector letters = new Vector();
            Vector rects = new Vector();

            String txtPath = info.name + ".txt";
            if (RESOURCE_PATH_PREFIX != null) {
                txtPath = RESOURCE_PATH_PREFIX + txtPath;
            }

            // A missing text file yields null here. The resulting exception is caught below, so
            // loadFont returns null and the constructor throws.
            is = getClass().getResourceAsStream(txtPath); // get an
                                                                        // InputStream
                                                                        // of the
                                                                        // text file

            StringBuffer inputBuf = new StringBuffer();
            boolean done = false;
            do {
                // read one line from the file
                int b;
                // Bytes are read one at a time as chars, so non-ASCII characters must use the
                // uXXXX form. A trailing '\r' is removed by trim in parseLine.
                do {
                    b = is.read();
                    if ((b != -1) && ((char) b != '\n'))
                        inputBuf = inputBuf.append((char) b);
                    else
                        break; // otherwise reached end of line
                } while (true);

                // parse the line
                if (!parseLine(inputBuf.toString(), info, letters, rects)) {
                    // we're done
                    done = true;
                }
                // The last line is still parsed when the file ends without a newline.
                if (b == -1)
                    // end of file
                    done = true;
                // clear the buffer
                inputBuf.setLength(0);
            } while (!done);

            info.letters = new char[letters.size()];
            info.rects = new Rect[rects.size()];

            for (int i = 0; i < letters.size(); i++) {
                info.letters[i] = ((Character) letters.elementAt(i))
                        .charValue();
                info.rects[i] = (Rect) rects.elementAt(i);
                // maxCharHeight is the tallest rectangle, which getHeight reports.
                if (info.rects[i].h > info.maxCharHeight)
                    info.maxCharHeight = info.rects[i].h;
            }
        } catch (Exception e) {
            System.out.println("Error loading font: " + name);
            e.printStackTrace();
            info = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return info;
    }

    /**
     * parse line while we're at it
     */
    protected boolean parseLine(String line, FontInfo info, Vector letters,
            Vector rects) {
        String origLine = line;
        try {
            // A blank line ends parsing in loadFont, so any lines after it are ignored.
            if ((line == null) || (line.equals("")))
                return false;
            line = line.trim();

            // get the name, then the value
            int colon = line.indexOf(':');
            // A line starting with ':' defines the colon itself. "::0,0,2,12" finds the second
            // colon and names ':'. ": 0,0,3,12" finds none, leaves colon at 0, and the empty name
            // below becomes the space character.
            if (colon == 0) {
                // a line starting with ':' defines the colon character itself,
                // so look for the separator after it
                colon = line.substring(1).indexOf(':') + 1;
            }
            // Lines without a colon are skipped.
            if (colon == -1)
                return true;

            String name = line.substring(0, colon).trim();
            // Leading spaces were trimmed, so the space character can only be defined by an empty
            // name.
            if (name.equals(""))
                name = " ";
            line = line.substring(colon + 1).trim();

            // kill any comment
            int slash = line.indexOf('/');
            // Everything from the first '/' in the value is dropped. This stops only the value, so
            // '/' itself can still be a character name.
            if (slash != -1) {
                line = line.substring(0, slash).trim();
            }

            // Read and store info
            if (name.equals("spacing")) {
                info.defaultSpacing = Integer.parseInt(line);
                return true;
            } else if (name.equals("leading")) {
                info.defaultLeading = Integer.parseInt(line);
                return true;
            } else if (name.equals("colors")) {
                info.numColors = Integer.parseInt(line);
                return true;
            } else if (name.equals("foregroundPixel")
                    || name.equals("foregroundPixel1")) {
                info.origFGColor1 = parseCoords(line);
                return true;
            } else if (name.equals("foregroundPixel2")) {
                info.origFGColor2 = parseCoords(line);
                return true;
            } else if (name.equals("backgroundPixel")) {
                info.origBGColor = parseCoords(line);
                return true;
            }

            // this is the oddball, not a particular predefined string
            // parse and save the current char definition
            Rect rect = parseCoords(line);
            // A value with fewer than three commas is logged and that character is skipped.
            if (rect == null) {
                System.out.println("Couldn't parse coords: " + name + ": "
                        + line);
                return true;
            }

            // One-character names are taken literally. Longer names must be exactly four hex
            // digits after an optional '\' and 'u'.
            if (name.length() == 1) {
                letters.addElement(new Character(name.charAt(0)));
                rects.addElement(rect);
            } else {
                // decode unicode name
                String origName = name;
                if (name.charAt(0) == '\\')
                    name = name.substring(1); // lose the escape character
                if (name.charAt(0) == 'u')
                    name = name.substring(1); // lose the Unicode marker
                                                // character
                if (name.length() != 4) {
                    System.out.println("Couldn't parse letter name: "
                            + origName);
                    return true;
                }
                try {
                    int sVal = Integer.parseInt(name.toLowerCase(), 16);
                    letters.addElement(new Character((char) sVal));
                    rects.addElement(rect);
                } catch (Exception e) {
                    System.out.println("Exception parsing unicode: "
                            + "name: " + origName);
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("Exception parsing line: " + origLine);
            System.out.println(" at point: " + line);
            e.printStackTrace();
            return true;
        }

        return true;
    }

    /**
     * parse a coordinate set
     */
    protected Rect parseCoords(String line) {
        // format is x,y,w,h
        // get x,y,w, and h:
        int comma = line.indexOf(',');
        // Each missing comma returns null. A non-numeric field throws, and parseLine catches it
        // and moves on.
        if (comma == -1)
            return null;
        int x = Integer.parseInt(line.substring(0, comma));
        line = line.substring(comma + 1).trim();

        comma = line.indexOf(',');
        if (comma == -1)
            return null;
        int y = Integer.parseInt(line.substring(0, comma));
        line = line.substring(comma + 1).trim();

        comma = line.indexOf(',');
        if (comma == -1)
            return null;
        int w = Integer.parseInt(line.substring(0, comma));

        int h = Integer.parseInt(line.substring(comma + 1).trim());

        return new Rect(x, y, w, h);
    }

    /**
     * returns maximum charcter height of this font
     */
    public int getHeight() {
        return info.maxCharHeight;
    }

    /**
     * currently this returns either FADE_RIGHT, FADE_BOTTOM, or both or
     * neither in an or'ed int.
     */
    public int getFade() {
        int fadeDirs = 0;
        if (fadeRight)
            fadeDirs |= FADE_RIGHT;
        if (fadeBottom)
            fadeDirs |= FADE_BOTTOM;
        return fadeDirs;
    }

    /**
     * returns current letter spacing
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * returns current line leading
     */
    public int getLeading() {
        return leading;
    }

    /**
     * returns number of colors (1 or 2)
     */
    public int getNumColors() {
        return info.numColors;
    }

    /**
     * returns current first foreground color of font, the only one used for
     * single-color bitmap fonts
     */
    public int getForegroundColor1() {
        return fgColor1;
    }

    /**
     * returns current second foreground color after it was set by {@link
     * #setColors}
     */
    public int getForegroundColor2() {
        return fgColor2;
    }

    /**
     * returns current background color
     */
    public int getBackgroundColor() {
        return bgColor;
    }

    public String getName() {
        return info.name;
    }

    public boolean getCacheColors() {
        return cacheColors;
    }

    public boolean getCacheText() {
        return cacheText;
    }

    /**
     * returns whether the font's background color is transparent or not. See
     * the TRANSP_* constants for possible values.
     */
    public int getTransparentBG() {
        return transparentBG;
    }

    /**
     * sets the fade directions as an or'ed combination of FADE_* flags
     */
    public void setFade(int fadeDirs) {
        // Any bit set in a flag turns that fade on. Both fades are on by default.
        fadeRight = (fadeDirs & FADE_RIGHT) > 0;
        fadeBottom = (fadeDirs & FADE_BOTTOM) > 0;
    }

    /**
     * sets current spacing between letters in a line
     */
    public void setSpacing(int sp) {
        spacing = sp;
    }

    /**
     * sets current spacing between lines in wrapped text
     */
    public void setLeading(int ld) {
        leading = ld;
    }

    /**
     * Sets the mode of transparency in the font's background. Defaults to
     * TRANSP_NONE.
     */
    public void setTransparentBG(int transBG) {
        // Only bgColor is adjusted here. Clearing colorString makes the next setColors or
        // getColorMap rebuild under the new key.
        if (transBG != transparentBG) {
            transparentBG = transBG;
            // change the BG color to reflect the transparency already set by
            // setColors
            int bg = bgColor;
            switch (transparentBG) {
            case TRANSP_NONE:
                bg |= 0xFF000000; // ensure 100% alpha
                break;
            case TRANSP_1_BIT:
                bg &= 0x00FFFFFF; // 0 alpha
                break;
            case TRANSP_ALPHA:
                bg = 0x00FFFFFF & fgColor1; // try the same 0 alpha as fg,
                                            // original binary way
                break;
            }
            if (bg != bgColor) {
                // setColors will do its thing
                colorString = null;
                bgColor = bg;
            }
        }
    }

    /*********************************************************************
     * Color Mapping
     *********************************************************************/

    /**
     * gets the Rect associated with this character
     */
    private Rect getRect(char ch) {
        for (int i = 0; i < info.letters.length; i++) {
            if (ch == info.letters[i])
                return info.rects[i];
        }
        // Control characters below 32, such as '\n', are missing without a message.
        if (ch >= 32) {
            String hexVal = Integer.toString(ch, 16);
            System.out
                    .println("Couldn't find character: " + ch + " (0x"
                            + hexVal + ") in font " + info.name);
        }

        return null;
    }

    /**
     * given a color string list, in the manner of "FFFFFF,000000,FF00FF",
     * it will parse it and call setColors with the ints. The first is the
     * fg1, the second is the fg2, and the third is the bg; with only two
     * colors the second is also used as the bg. The color string really
     * needs to be separated by commas. You may have 0x or no prefix before
     * each of the hex color numbers.
     */
    public void setColors(String colorStr) {
        // this is a slightly time-consuming operation, bail immediately if it
        // is the same
        if ((colorStr == null) || (colorStr.equals(colorString)))
            return;

        String[] colors = Utils.tokenize(colorStr, ',');
        if (colors.length < 2) {
            System.out
                    .println("BitmapFont.setColors(): not enough colors! ("
                            + colorStr
                            + ") "
                            + "Need at least 2 hex colors separated by semicolons, e.g. "
                            + "'ffffff,000000' for FG and BG, or " + " else 3 for FG1, FG2, and BG");
            return;
        }
        for (int i = 0; i < colors.length; i++) {
            if (colors[i].startsWith("0x"))
                colors[i] = colors[i].substring(2);
        }

        // Colours are hex, with or without alpha (getColorsString writes eight digits). Alpha is
        // forced for the foreground here, and for the background by the switch below.
        int fg1 = 0xFF000000 | (int) Long.parseLong(colors[0], 16);
        int fg2 = 0xFF000000 | (int) Long.parseLong(colors[1], 16);

        // With only two colours, the second serves as both fg2 and bg.
        int bg = (int) Long
                .parseLong(((colors.length == 3) ? colors[2] : colors[1]), 16);

        // now we continue to process the bg color according to the transparency
        // setting
        switch (transparentBG) {
        case TRANSP_NONE:
            bg |= 0xFF000000; // ensure 100% alpha
            break;
        case TRANSP_1_BIT:
            bg &= 0x00FFFFFF; // 0 alpha
            break;
        case TRANSP_ALPHA:
            bg = 0x00FFFFFF & fg1; // try the same 0 alpha for RGB as fg,
                                    // original binary way
            break;
        }
        setColors(fg1, fg2, bg);
    }

    /**
     * sets the color to be used to draw the current monochrome font
     */
    public void setColors(int fg1, int fg2, int bg) {
        // Foreground colours are always forced opaque. fontCache must be set before this runs,
        // because it is dereferenced without a null check.
        int fg1Argb = fg1 | 0xFF000000;
        int fg2Argb = fg2 | 0xFF000000;

        switch (transparentBG) {
        case TRANSP_NONE:
            bg |= 0xFF000000; // ensure 100% alpha
            break;
        case TRANSP_1_BIT:
            bg &= 0x00FFFFFF; // 0 alpha
            break;
        case TRANSP_ALPHA:
            bg = 0x00FFFFFF & fg1Argb; // try the same 0 alpha at 0 color as
                                        // fg
            break;
        }

        // We can return early if the color map is already in the font cache.
        // Don't reset lastChars here because if cacheText is true, it is
        // likely not necessary, and slows things down even more.
        int[] pixels = fontCache.getImageData(getUniqueFontColorName());
        // The cache is looked up under the name built from the colours in force before this call.
        // A match together with unchanged colours means nothing needs rebuilding.
        if ((fgColor1 == fg1Argb) && (fgColor2 == fg2Argb)
                && (bgColor == bg) && (pixels != null)) {
            return;
        }

        // colorString must be cleared before it is rebuilt. getColorsString only recomputes it,
        // and uniqueFontColorName, when it is null.
        colorString = null;
        fgColor1 = fg1Argb;
        fgColor2 = fg2Argb;
        bgColor = bg;

        // From here on, uniqueFontColorName keys the cache with the new colours. For font "f" with
        // fg ff000000 and bg ffffffff in TRANSP_NONE, the key is "f-ff000000,ffffffff".
        colorString = getColorsString();

        if (info.origPixels == null) {
            loadResources();
            if (info.origPixels == null)
                return;
        }

        // With zero colours no map is built, and drawing finds no colour map.
        if (info.numColors == 0)
            return;

        // see if this has already been cached before regenerating the
        // color map
        int[] newPixels = getCachedColorMap(fg1Argb, fg2Argb, bg);
        if (newPixels == null) {
            // define colors for use
            int fullFG1 = 0x000000FF, fullFG2 = 0x000000FF;
            // A monochrome font never has a second colour. A fullFG2 of -1 can never equal ofg2
            // (always 0 there), so fgColor2 is never picked.
            if (info.numColors == 1)
                fullFG2 = 0xFFFFFFFF;
            int fullBG = 0x000000FF;
            if (info.origFGColor1 != null) {
                // The reference pixels give the channel values that count as pure fg1, fg2 and bg.
                // Without a reference pixel, 255 is assumed.
                fullFG1 = (info.origPixels[info.origFGColor1.x
                        + info.origFGColor1.y * info.bmpWidth] & 0x00FF0000) >> 16;
                // In monochrome fonts ink is dark: the fg1 amount is 255 minus red, and the bg
                // amount is the blue channel.
                if (info.numColors == 1)
                    fullFG1 = 255 - fullFG1;
            }
            if ((info.origFGColor2 != null) && (info.numColors > 1)) {
                fullFG2 = (info.origPixels[info.origFGColor2.x
                        + info.origFGColor2.y * info.bmpWidth] & 0x0000FF00) >> 8;
            }
            if (info.origBGColor != null) {
                fullBG = (info.origPixels[info.origBGColor.x
                        + info.origBGColor.y * info.bmpWidth] & 0x000000FF);
            }

            // create the new color map
            int ofg1 = 0, ofg2 = 0, obg = 0;
            newPixels = new int[info.origPixels.length];
            for (int i = 0; i < newPixels.length; i++) {
                int orig = info.origPixels[i];
                // determine amounts of fg1, fg2, and bg
                if (info.numColors == 1) {
                    obg = orig & 255;
                    ofg1 = (orig & 0x00FF0000) >> 16;
                    ofg2 = 0;
                    // reverse fg1:
                    ofg1 = 255 - ofg1;
                } else if (info.numColors == 2) {
                    // In two-colour fonts red, green and blue hold the fg1, fg2 and bg amounts
                    // respectively.
                    ofg1 = (orig & 0x00FF0000) >> 16;
                    ofg2 = (orig & 0x0000FF00) >> 8;
                    obg = orig & 255;
                }

                // set pixel
                if (ofg1 == fullFG1)
                    newPixels[i] = fgColor1;
                else if (ofg2 == fullFG2)
                    newPixels[i] = fgColor2;
                else if (obg == fullBG)
                    newPixels[i] = bgColor;
                else {
                    int a, r, g, b; // alpha, red, green, blue
                    // Only TRANSP_ALPHA blends alpha. The other modes make every antialiased edge
                    // pixel opaque.
                    if (transparentBG == TRANSP_ALPHA)
                        a = (((fg1Argb >> 24) & 255) * ofg1
                                + ((fg2Argb >> 24) & 255) * ofg2 + ((bg >> 24) & 255)
                                * obg) >> 8;
                    else
                        // TRANSP_NONE or TRANSP_1_BIT
                        a = 255;
                    // Each channel is a weighted blend divided by 256. In a monochrome font, the
                    // pixel 0xFF808080 gives ofg1 = 127 and obg = 128. With fg 0x000000 and bg
                    // 0xFFFFFF, red = (0 * 127 + 255 * 128) >> 8 = 127.
                    r = (((fg1Argb >> 16) & 255) * ofg1
                            + ((fg2Argb >> 16) & 255) * ofg2 + ((bg >> 16) & 255)
                            * obg) >> 8;
                    g = (((fg1Argb >> 8) & 255) * ofg1
                            + ((fg2Argb >> 8) & 255) * ofg2 + ((bg >> 8) & 255) * obg) >> 8;
                    b = ((fg1Argb & 255) * ofg1 + (fg2Argb & 255) * ofg2 + (bg & 255)
                            * obg) >> 8;

                    newPixels[i] = (a << 24 | r << 16 | g << 8 | b) & 0xFFFFFFFF;
                }
            }

            // With cacheColors false the new map is not stored anywhere, and this instance keeps
            // no reference to it.
            if (cacheColors)
                cacheColorMap(newPixels, fg1Argb, fg2Argb, bg);
        }

        // make sure we delete this, so we will regenerate the text
        lastChars = null;
    }

    /**
     * returns a setColors-compatible string for the current colors
     */
    public String getColorsString() {
        // The fg2 part appears only for two-colour fonts. In TRANSP_ALPHA the bg part is fg1's
        // RGB, matching how setColors derives bg in that mode.
        if (colorString == null) {
            colorString = Integer.toHexString(fgColor1) + ",";
            if (info.numColors > 1)
                colorString += Integer.toHexString(fgColor2) + ",";
            switch (transparentBG) {
            case TRANSP_NONE:
                colorString += Integer.toHexString(0xFF000000 | bgColor);
                break;
            case TRANSP_1_BIT:
                colorString += Integer.toHexString(bgColor & 0x00FFFFFF);
                break;
            case TRANSP_ALPHA:
                colorString += Integer.toHexString(fgColor1 & 0x00FFFFFF);
                break;
            }

            uniqueFontColorName = info.name + "-" + colorString;
        }
        return colorString;
    }

    public String getUniqueFontColorName() {
        getColorsString();
        return uniqueFontColorName;
    }

    /**
     * saves a color map in the font cache
     */
    public void cacheColorMap(int[] pix, int fg1, int fg2, int bg) {
        // The unrecoloured source pixels are never stored as a colour map.
        if (pix == info.origPixels)
            return;
        if (fontCache == null)
            System.out
                    .println("BitmapFont.cacheColorMap(): NULL color map cache!");
        else {
            // Maps are stored at "low" priority under the font-and-colour name, so every instance
            // with the same font and colours shares one map.
            fontCache.storeImageData(getUniqueFontColorName(), pix, "low");
        }
    }

    /**
     * The map may have been evicted from the cache. setColors then finds it missing, so it
     * rebuilds and stores it again.
     */
    public int[] getColorMap() {
        int[] pixels = fontCache.getImageData(getUniqueFontColorName());
        if (pixels == null) {
            setColors(fgColor1, fgColor2, bgColor);
            pixels = fontCache.getImageData(getUniqueFontColorName());
        }

        return pixels;
    }

    /**
     * return a generated but saved color map for speedier swapping
     */
    public int[] getCachedColorMap(int fg1, int fg2, int bg) {
        if (fontCache == null)
            return null;
        // The colour arguments are not used. The key comes from the colours currently set on this
        // instance.
        return fontCache.getImageData(getUniqueFontColorName());
    }

    /*********************************************************************
     * Character Drawing
     *********************************************************************/

    /**
     * returns width of character
     */
    public int charWidth(char ch) {
        Rect rect = getRect(ch);
        return (rect != null ? rect.w : 0);
    }

    /**
     * returns height of character
     */
    public int charHeight(char ch) {
        Rect rect = getRect(ch);
        return (rect != null ? rect.h : 0);
    }

    /**
     * returns width of string
     */
    public int charsWidth(char[] ch, int offset, int length) {
        // Missing characters count as zero width but still add spacing. For widths 7 and 8 with
        // spacing 1: 7 + 1 + 8 + 1 - 1 = 16.
        if (ch == null || length == 0)
            return 0;

        int width = 0;

        for (int i = offset; i < offset + length; i++) {
            width += charWidth(ch[i]) + spacing;
        }
        if (width > 0)
            width -= spacing;
        return width;
    }

    /**
     * returns maximum height of any character in string
     */
    public int charsHeight(char[] ch, int offset, int length) {
        if (ch == null || length == 0)
            return 0;

        int height = 0;

        for (int i = offset; i < offset + length; i++) {
            int chh = charHeight(ch[i]);
            if (chh > height)
                height = chh;
        }
        return height;
    }

    /**
     * returns width of string
     */
    public int stringWidth(String str) {
        if (str == null)
            return 0;
        return charsWidth(str.toCharArray(), 0, str.length());
    }

    /**
     * returns maximum height of any character in string
     */
    public int stringHeight(String str) {
        if (str == null)
            return 0;
        return charsHeight(str.toCharArray(), 0, str.length());
    }

    /**
     * stringWidth of a portion
     */
    public int substringWidth(String str, int offset, int len) {
        if (str == null)
            return 0;
        return charsWidth(str.toCharArray(), offset, len);
    }

    /**
     * maximum height of any character in substring
     */
    public int substringHeight(String str, int offset, int len) {
        if (str == null)
            return 0;
        return charsHeight(str.toCharArray(), offset, len);
    }

    /**
     * draw a single character
     */
    public void drawChar(GGraphics g, char ch, int x, int y) {
        Rect rect = getRect(ch);
        if (rect == null)
            return;
        int[] pixels = getColorMap();
        if (pixels == null)
            return;

        // Draws straight from the colour map, with no buffer, fade or spacing.
        int sp = rect.y * info.bmpWidth;
        g.drawRGB(pixels, sp + rect.x, info.bmpWidth, x, y, rect.w, rect.h,
                false);
    }

    /**
     * draw a portion of a character array
     */
    public void drawChars(GGraphics g, char[] data, int offset,
            int length, int x, int y) {
        drawChars(g, data, offset, length, x, y, 0, 0);
    }

    /**
     * draw a character array with arbitrary clipping
     */
    public void drawChars(GGraphics g, char[] data, int offset,
            int length, int x, int y, int marqueeX, int clipW) {
        // Nothing is drawn when y is above the top edge.
        if (data == null || y < 0)
            return;

        // if clipping enabled, only render within the boundaries in the clip
        // if not enabled, only fade within the area to be drawn if it won't
        // show up in the clip.
        int clipX, clipB;
        // Without self-clipping the buffer starts at string column 0, and marqueeX alone selects
        // the visible part.
        if (clipSelf)
            clipX = g.getClipX();
        else
            clipX = 0;
        clipB = g.getClipY() + g.getClipHeight();

        boolean fadeR = fadeRight;
        boolean fadeB = fadeBottom;

        int[] pixels = this.getColorMap();
        if (pixels == null) {
            System.err.println("BitmapFont.drawChars: no color map!!");
            return;
        }
        if (info.buffer == null)
            loadResources();
        int[] buffer = info.buffer;

        // What to draw: Might be from an old cached version, or it may be new.
        // Only generate a new version if the text has changed and we can't
        // recycle an old one.
        boolean blitAgain = false;
        // A cached buffer is reused only if text caching is on, self-clipping and both fades are
        // off, and the characters match. Contents are compared, because drawString passes a new
        // array each time.
        if (!cacheText || buffer == null || lastChars == null || clipSelf
                || fadeR || fadeB || lastChars.length != data.length) {
            blitAgain = true;
        } else {
            // ok, we have a recent cache to try
            for (int i = 0; i < lastChars.length; i++) {
                if (lastChars[i] != data[i]) {
                    blitAgain = true;
                    break;
                }
            }
        }

        if (blitAgain) { // generate the buffer, but only if we can't
                            // recycle it!
            // find out how big the buffer should be
            int charsWidth = charsWidth(data, 0, data.length) + 1;
            // The buffer is sized from the whole array, not only offset..length, so any subrange
            // fits. The extra column is removed again in the right-fade test, which drops the fade
            // when the text from marqueeX on fits in clipW.
            int charsHeight = charsHeight(data, 0, data.length);

            // deactivate fades that aren't necessary
            if (clipW <= 0 || (charsWidth - marqueeX - 1) <= clipW)
                fadeR = false;
            // The bottom fade is needed only when the clip bottom cuts into the text's rows.
            if ((clipB - y) > charsHeight)
                fadeB = false;

            // Without text caching the buffer is the one shared on FontInfo. All instances with
            // the same font name use it.
            if (!cacheText) {
                buffer = info.buffer;
                bufferWidth = info.bufferWidth;
                bufferHeight = info.bufferHeight;
            }

            if (buffer == null) {
                bufferWidth = 0;
                bufferHeight = 0;
            }

            if (bufferWidth < charsWidth || bufferHeight < charsHeight) {
                // need a bigger buffer for this string
                while (bufferWidth < charsWidth) {
                    // Width grows in steps of DEFAULT_BUFFER_WIDTH, so a 300-pixel string gets a
                    // 384-wide buffer. Height is exactly the tallest character.
                    bufferWidth += DEFAULT_BUFFER_WIDTH;
                }
                if (bufferHeight < charsHeight) {
                    bufferHeight = charsHeight;
                }
                // A new buffer is not cleared. Every column the loops reach is written with glyph
                // or background pixels.
                buffer = new int[bufferHeight * bufferWidth];
            }

            // move the drawing origin into the clip and turn clipX into the
            // buffer offset of the first visible pixel
            if (clipSelf) {
                if (clipX < 0)
                    clipX = 0;
                // When x lies left of the clip, drawing starts at the clip edge. marqueeX grows by
                // the hidden amount and the width shrinks by the same.
                if (x < clipX) { // ensure start of marquee is 0 relative
                    marqueeX += clipX - x; // advance characters by extra
                                            // amount
                    clipW -= (clipX - x);
                    x = clipX; // starting point, naturally
                }
                // From here on clipX is the string column stored at buffer column 0. Columns
                // before it are skipped, so the blit offset marqueeX - clipX is 0 when
                // self-clipping.
                if (marqueeX > 0)
                    clipX = marqueeX;
                else
                    clipX = 0;

            }

            int bufX = 0; // x pos offset in the buffer
            lastStrWidth = 0;

            // The background written into the buffer follows the same alpha rule as bgColor in
            // setColors.
            int bufferBG = 0;
            switch (this.transparentBG) {
            case TRANSP_NONE:
                bufferBG = 255 << 24 | this.bgColor;
                break;
            case TRANSP_1_BIT:
                bufferBG = 0x00FFFFFF & this.bgColor;
                break;
            case TRANSP_ALPHA:
                bufferBG = 0x00FFFFFF & fgColor1; // try the same 0 alpha at
                                                    // 0 color as fg
                break;
            }

            /** DRAWING LOOPS **/
            for (int k = offset; k < offset + length; k++) {
                // get character
                Rect rect = getRect(data[k]);
                // Characters missing from the font take no width and no spacing in the buffer.
                // charsWidth still counted spacing for them, so the sized width can exceed the
                // drawn width.
                if (rect == null) {
                    continue; // go to the next char
                }
                // A character wholly left of the visible start is only stepped over.
                if (bufX + rect.w - clipX >= 0) {

                    // get starting point of image portion on screen
                    int srcSpans = rect.y * info.bmpWidth;
                    int destSpans = 0;

                    int i, j, realX;
                    int maxX = rect.w;
                    // Every character but the last also fills its trailing spacing with
                    // background, so no stale pixels show between glyphs.
                    if (k < offset + length - 1)
                        maxX += this.spacing;

                    /** RENDER TO IN-MEMORY BUFFER WITH NO FADE **/
                    if ((!fadeR) && (!fadeB)) {
                        for (j = 0; j < bufferHeight; j++) {
                            for (i = 0; i < maxX; i++) {
                                if (bufX + i - clipX >= 0) {
                                    realX = bufX + i - clipX;
                                    // Rows below a shorter glyph and the spacing columns get the
                                    // background, which pads every character to bufferHeight.
                                    if (j < rect.h && i < rect.w) {
                                        int color = pixels[rect.x + i
                                                + srcSpans];
                                        buffer[destSpans + realX] = color;
                                    } else {
                                        buffer[destSpans + realX] = bufferBG;
                                    }
                                }
                            }

                            srcSpans += info.bmpWidth;
                            destSpans += bufferWidth;
                        }

                    } else {
                        /** RENDER TO IN-MEMORY BUFFER WITH FADE **/
                        for (j = 0; j < bufferHeight; j++) {
                            int calcAlpha = 255;
                            int yAlpha = calcAlpha << 24;
                            // The bottom fade works over the last bufferHeight rows above the clip
                            // bottom. Alpha is rows left times 255 divided by bufferHeight, so
                            // with a height of 12 and 6 rows left it is 6 * 255 / 12 = 127.
                            if ((fadeB) && (clipB - (y + j) < bufferHeight)) {
                                calcAlpha = (clipB - (y + j)) * 0xFF
                                        / bufferHeight;
                                yAlpha = calcAlpha << 24;
                            }
                            for (i = 0; i < maxX; i++)
                                if (bufX + i - clipX >= 0) {
                                    realX = bufX + i - clipX;
                                    if (j < rect.h && i < rect.w) {
                                        int color = pixels[rect.x + i
                                                + srcSpans];
                                        int alpha = yAlpha;
                                        // The right fade uses the same ramp across columns, so it
                                        // is as wide as the text is tall. It replaces the
                                        // bottom-fade alpha for this pixel rather than combining
                                        // with it.
                                        if (fadeR
                                                && clipW - realX < bufferHeight) {
                                            calcAlpha = (clipW - realX)
                                                    * 0xFF / bufferHeight;
                                            alpha = calcAlpha << 24;
                                        }
                                        // Pixels equal to the buffer background stay unfaded, so
                                        // transparent or background areas keep their own alpha.
                                        if (color != bufferBG) {
                                            if (transparentBG == TRANSP_ALPHA) {
                                                int colorAlpha = color & 0xFF000000;
                                                // With no fade on this pixel, the colour map's own
                                                // alpha is used as it stands.
                                                if (alpha == 0xFF000000)
                                                    alpha = colorAlpha;
                                                else if (colorAlpha != 0xFF000000) {
                                                    // combine the pixel alpha
                                                    // with the fade alpha
                                                    int alpha1 = (colorAlpha >> 24) & 0xFF;
                                                    int alpha2 = (alpha >> 24) & 0xFF;
                                                    // The product of two 8-bit alphas shifted left by 16
                                                    // keeps only the top byte. That is roughly a1 * a2 /
                                                    // 256 in the alpha slot, so 128 and 128 give 16384,
                                                    // which becomes 0x40000000, an alpha of 64.
                                                    alpha = ((alpha1 * alpha2) << 16) & 0xFF000000;
                                                }
                                            }
                                            color &= 0x00FFFFFF;
                                            buffer[destSpans + realX] = alpha
                                                    | color;
                                        } else { // handle the background
                                                    // color!
                                            buffer[destSpans + realX] = bufferBG;
                                        }
                                    } else {
                                        buffer[destSpans + realX] = bufferBG;
                                    }
                                }

                            srcSpans += info.bmpWidth;
                            destSpans += bufferWidth;

                        }
                    }

                    // set buffer to next character's position
                    bufX += rect.w + spacing;
                } else {
                    // character lies entirely left of the visible area
                    bufX += rect.w + spacing;
                }

            }

            // lastStrWidth is the full string width with no trailing spacing. It stays valid for a
            // later call that reuses the cached buffer.
            lastStrWidth = bufX;
            lastStrWidth -= spacing;
            lastChars = data;
        }

        // A negative width means the marquee has scrolled past the end of the text, so nothing is
        // drawn.
        int renderW = lastStrWidth - marqueeX;
        // render buffer to screen, if it is larger than marqueeX
        if (renderW >= 0) {
            // A clipW of 0 means no width limit.
            if (clipW > 0 && renderW > clipW)
                renderW = clipW;
            // Alpha processing is requested unless the background is opaque. The buffer is then
            // stored back on the shared FontInfo so later draws can reuse it.
            g.drawRGB(buffer, marqueeX - clipX, bufferWidth, x, y, renderW,
                    bufferHeight, transparentBG != TRANSP_NONE);
            // save back in case the buffer was integral to the font, i.e.
            // our cheap way to keep around a cache
            info.buffer = buffer;
            info.bufferWidth = bufferWidth;
            info.bufferHeight = bufferHeight;
        }
    }

    /**
     * draw a given string, and apply the spacing between characters
     */
    public void drawString(GGraphics g, String str, int x, int y) {
        // Strings that are only a space or only a newline have nothing visible, so they are
        // skipped.
        if ((str == null) || (str.length() == 0) || (str.equals(""))
                || (str.equals(" ")) || (str.equals("\n")))
            return;

        drawChars(g, str.toCharArray(), 0, str.length(), x, y, 0, 0);

    }

    /**
     * draws string with arbitrary clipping where marqueeX is the new x-start
     * on the image and screenX is the place from which to start drawing on
     * the screen. screenW is the width of drawing on the screen.
     */
    public void drawString(GGraphics g, String str, int screenX,
            int screenY, int marqueeX, int screenW) {
        if ((str == null) || (str.length() == 0) || (str.equals(""))
                || (str.equals(" ")) || (str.equals("\n")))
            return;

        drawChars(g, str.toCharArray(), 0, str.length(), screenX, screenY,
                marqueeX, screenW);

    }

    /**
     * draws a portion of a string
     */
    public void drawSubstring(GGraphics g, String str, int offset,
            int len, int x, int y) {
        if ((str == null) || (str.length() == 0) || (str.equals(""))
                || (str.equals(" ")) || (str.equals("\n")))
            return;

        drawChars(g, str.toCharArray(), offset, len, x, y);
    }
}
