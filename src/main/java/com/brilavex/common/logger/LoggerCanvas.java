/*
 * Shows the in-memory log on screen as a scrollable, color-coded list and lets the user page
 * through log sections, mail the lines or write them to a file. One shared instance in
 * m_LoggerCanvas is created by handleKey or taken from the platform adapter in showLog, then
 * installed as the active drawable area. showNotify reloads section names and lines, and paint
 * draws them from lineScrollY down with a scrollbar and two touch buttons. Key and pointer events
 * move the scroll offsets or switch sections, while hideNotify drops the copied lines until the
 * next show. uploadToURL separately POSTs a section's lines to a server.
 */
package com.brilavex.common.logger;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.canvas.Drawable;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GFont;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class LoggerCanvas implements DrawableArea {

    /**
     * Raw key codes; of these, only CLEAR is compared in this class.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int MSK = -5;
    public static final int LSK = -6;
    public static final int RSK = -7;
    public static final int CLEAR = -8;

    public static final int MOTOROLA_LSK = -21;
    public static final int MOTOROLA_RSK = -22;

    public static final int SIEMENS_LSK = -1;
    public static final int SIEMENS_RSK = -4;

    protected Drawable drawable;

    /**
     * Copy of the current section's lines, filled by updateLog and set to null by hideNotify and
     * the reload and clear keys; null makes paint show the empty-log message.
     */
    protected Vector lines = null;
    /**
     * lineScrollX is a pixel offset that shifts every line left; lineScrollY is the index of the
     * first line drawn.
     */
    protected int lineScrollX = 0;
    protected int lineScrollY = 0;
    protected int lineScrollStep = 30;
    protected int lineSpacing = 2;
    /**
     * Number of rows of fontHeight plus lineSpacing that fit in screenHeight; all three values are
     * set in updateLog.
     */
    protected int visibleLines = 0;
    protected int screenHeight = 0;
    protected int fontHeight = 0;
    protected int backgroundColor = 0;
    protected int infoTextColor = 0xFFFFFF;
    protected int warningTextColor = 0xFFFF00;
    protected int errorTextColor = 0xFF0000;
    protected int scrollbarColor = 0xFF00FF;
    /**
     * Section names in display order with the unnamed "" section first; currentSectionIndex
     * indexes into this list.
     */
    protected Vector sectionNames = new Vector();
    protected int currentSectionIndex = 0;

    /**
     * Button bounds as {x, y, width, height}, built lazily by initButtonRects the first time
     * drawButtons runs.
     */
    protected int[] fileRect;
    protected int[] emailRect;

    /**
     * Button fill colors; a press on a button switches its color to errorTextColor and
     * pointerReleased restores it.
     */
    protected int fileRectColor = this.warningTextColor;
    protected int emailRectColor = this.warningTextColor;

    /**
     * Shared instance used by the static entry points and by repaint.
     */
    private static DrawableArea m_LoggerCanvas;
    protected static boolean isPublic = true;
    protected static boolean isWritable = true;
    protected static String recordName = "logger";
    protected static String vendorName = null;
    protected static String suiteName = null;

    /**
     * Evaluated when the class loads, so the application delegate must already exist at that
     * point.
     */
    protected static GFont lineFont = ClockworkApplication.getApplicationDelegate()
        .getFont(1, 6, 3);

    private ClockworkApplication application;

    public LoggerCanvas(ClockworkApplication application) {
        super();
        setFullScreenMode(true);
        this.application = application;
    }

    public void returnToMIDlet() {
        application.showUI();
    }

    /**
     * Creates the shared instance on first use and passes the code straight to keyPressed.
     */
    public static void handleKey(int keyPressed) {
        if (m_LoggerCanvas == null) {
            m_LoggerCanvas = new LoggerCanvas(ClockworkApplication.getInstance());
        }
        m_LoggerCanvas.keyPressed(keyPressed);

    }

    public static void showLog() {
        if (DeviceConfiguration.showLogging()) {
            ClockworkApplication app = ClockworkApplication.getInstance();
            if (m_LoggerCanvas == null)
                m_LoggerCanvas = ClockworkApplication.getPlatformAdapter().getLoggerCanvas();
            // Flags the current state to expect a hide notification before the logger replaces it
            // as the drawable area.
            if (app.getCurrentState() != null) {
                app.getCurrentState().setExpectingHideNotify(true);
            }
            try {
                if (DeviceConfiguration.showLogging()) {
                    ClockworkApplication.getApplicationDelegate().setDrawableArea(m_LoggerCanvas);
                }
            } catch (Exception ex) {
                // A failure while switching is printed, not thrown, so the caller keeps running.
                ex.printStackTrace();
                System.err.println("Unable to show logger: " + ex);
            }
        } else {
            Logger.warn("showLogging disabled, not displaying log canvas.");
        }
    }

    /** Called upon the finger of the stylus hitting the screen. */
    public void pointerPressed(int x, int y) {
        // Uses fileRect and emailRect once drawButtons creates them on the first paint that has
        // lines. The bounds are inclusive, so the right and bottom edges count as hits.
        if (fileRect != null && x >= fileRect[0] && y >= fileRect[1] && x <= (fileRect[0] + fileRect[2]) && y <= (fileRect[1] + fileRect[3])) {
            fileRectColor = this.errorTextColor;
            repaint();
        } else if (emailRect != null && x >= emailRect[0] && y >= emailRect[1] && x <= (emailRect[0] + emailRect[2])
            && y <= (emailRect[1] + emailRect[3])) {
            emailRectColor = this.errorTextColor;
            repaint();
        } else {
            int key = 0;
            // Touches outside the buttons become navigation: the left third scrolls left, the
            // right third scrolls right, and the middle third scrolls up in its top half and down
            // in its bottom half. On a 240x320 screen w3 is 80 and w23 is 160, so (100, 50) sends
            // 6 (up) and (100, 200) sends 7 (down).
            int w3 = getUiWidth() / 3;
            int w23 = w3 * 2;
            int h = getUiHeight() / 2;

            if (x < w3) {
                // LEFT
                key = 4;
                keyPressed(key);
            } else if (x >= w23) {
                // RIGHT
                key = 32;
                keyPressed(key);
            } else if (y < h) {
                // UP
                key = 6;
                keyPressed(key);
            } else if (y >= h) {
                // DOWN
                key = 7;
                keyPressed(key);
            }
        }
    }

    /** Called upon the finger leaving the stylus (mouse button) */
    public void pointerReleased(int x, int y) {
        // A button acts on release inside its rectangle; a release anywhere else only resets a
        // highlighted button color.
        if (fileRect != null && x >= fileRect[0] && y >= fileRect[1] && x <= (fileRect[0] + fileRect[2]) && y <= (fileRect[1] + fileRect[3])) {
            keyPressed(DeviceConfiguration.getLogFileKeyCode());
        } else if (emailRect != null && x >= emailRect[0] && y >= emailRect[1] && x <= (emailRect[0] + emailRect[2])
            && y <= (emailRect[1] + emailRect[3])) {
            keyPressed(DeviceConfiguration.getSendLogKeyCode());
        } else if (emailRectColor != this.warningTextColor || fileRectColor != this.warningTextColor) {
            // restore the button colors
            emailRectColor = this.warningTextColor;
            fileRectColor = this.warningTextColor;
            repaint();
        }
    }

    public void setBackgroundColor(int r, int g, int b) {
        // Packs 0 to 255 components into 0xRRGGBB, so (255, 128, 0) gives 0xFF8000; because the
        // parts are added, a component above 255 carries into the next channel.
        backgroundColor = (r << 16) + (g << 8) + b;
    }

    public void setInfoTextColor(int r, int g, int b) {
        infoTextColor = (r << 16) + (g << 8) + b;
    }

    public void setWarningTextColor(int r, int g, int b) {
        warningTextColor = (r << 16) + (g << 8) + b;
    }

    public void setErrorTextColor(int r, int g, int b) {
        errorTextColor = (r << 16) + (g << 8) + b;
    }

    public void setScrollbarColor(int r, int g, int b) {
        scrollbarColor = (r << 16) + (g << 8) + b;
    }

    /**
     * Writes nothing for null and ignores write errors; getBytes uses the platform default
     * encoding.
     */
    private static void append(OutputStream o, String a) {
        if (a != null) {
            try {
                o.write(a.getBytes());
            } catch (IOException ignored) {
            }
        }
    }

    public static int uploadToURL(String url, String username, String logSection) {
        return uploadToURL(url, username, logSection, null, null);
    }

    /**
     * Sends prefix, each line of the section followed by a newline, then postfix as one POST body.
     * Returns the HTTP status, or -1 if the call failed before a status was read.
     */
    public static int uploadToURL(String url, String username, String logSection, String prefix, String postfix) {
        HttpConnection con = null;
        InputStream in = null;
        OutputStream out = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int replyCode = -1;

        // Load the log file into memory
        append(bos, prefix);

        Vector lines = Logger.getLog(logSection);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            try {
                bos.write(line.getBytes());
                bos.write('\n');
            } catch (IOException ignored) {
            }
        }

        append(bos, postfix);

        if (Logger.isLogInfo()) {
            System.out.print("\nURL:\n" + url);
            System.out.println("\nRequest:\n" + "--------------");
            System.out.println(bos.toString());
        }

        byte[] sourceChars = bos.toByteArray();
        int max = sourceChars.length;
        try {
            con = ClockworkApplication.getApplicationDelegate().getPlatformAdapter().open(url, 2, false);

            con.setRequestMethod("POST");

            // Content-Length is the byte count of the encoded body, which can differ from its
            // character count.
            con.setRequestProperty("Content-Length", Integer.toString(max));
            con.setRequestProperty("Content-Type", "text");
            con.setRequestProperty("User", username);

            out = con.openOutputStream();
            out.write(sourceChars);

            replyCode = con.getResponseCode();
            // Only a 200 reply is read; any other status returns at once, and the finally block
            // still closes the connection.
            if (replyCode == 200) {
                in = con.openInputStream();
                // bos is replaced here, so on success it holds the reply body for the echo below.
                bos = new ByteArrayOutputStream();
                int c = in.read();
                while (c != -1) {
                    bos.write(c);
                    c = in.read();
                }
            } else {
                return replyCode;
            }
        } catch (Exception ex) {
            System.out.println("Oops. Failed to upload logfile!");
            System.out.println(ex.getMessage());
            ex.printStackTrace();

        } finally {
            // Closes the connection and both streams; a failure here is logged, not thrown.
            try {
                if (con != null) {
                    con.close();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception bye) {
                Logger.info("Error while cleaning up network connections:", bye);
            }
        }

        byte[] byteBuffer = bos.toByteArray();
        String response = new String(byteBuffer);
        if (Logger.isLogInfo()) {
            System.out.println("-----------------");
            System.out.println(response);
        }
        return replyCode;
    }

    private void updateSectionNames() {
        // Rebuilds the list from Logger, moving "" to the front so the default section shows
        // first; an empty result gets "" so index 0 is always valid.
        sectionNames.removeAllElements();
        for (Enumeration e = Logger.getLogSections(); e.hasMoreElements();) {
            String sectionName = (String) e.nextElement();
            if ("".equals(sectionName)) {
                sectionNames.insertElementAt(sectionName, 0);
            } else {
                sectionNames.addElement(sectionName);
            }
        }
        if (sectionNames.size() == 0) {
            sectionNames.addElement("");
        }
        currentSectionIndex = 0;
    }

    /**
     * Does nothing until updateSectionNames has filled the list at least once.
     */
    public void updateLog() {
        if (sectionNames.size() == 0) {
            return;
        } else if (lines == null) {
            lines = new Vector();
        }

        lines.removeAllElements();
        // Copies the lines so the view stays fixed while logging continues.
        for (Enumeration e = Logger.getLog((String) sectionNames.elementAt(currentSectionIndex)).elements(); e.hasMoreElements();) {
            lines.addElement(e.nextElement());
        }
        if (lines == null || lines.size() == 0) {
            return;
        }

        screenHeight = getUiHeight();
        fontHeight = lineFont.getHeight();
        visibleLines = screenHeight / (fontHeight + lineSpacing);
        lineScrollY = lines.size() - visibleLines;
        repaint();
    }

    public void showNotify() {
        updateSectionNames();
        updateLog();
    }

    public void hideNotify() {
        // Releases the copy while hidden; showNotify rebuilds it.
        lines = null;
    }

    public void paint(GGraphics g) {
        try {
            int x = 0;
            int y = 0;

            g.setFont(lineFont);
            g.setColor(backgroundColor);

            g.fillRect(0, 0, getUiWidth(), getUiHeight());

            if ((lines == null) || (lines.size() == 0)) {
                g.setColor(infoTextColor);
                g.drawString("No log. Press CLR/BACK.", 3, 3, 6);
                return;
            }

            for (int i = 0; i < lines.size(); i++) {
                // Lines above lineScrollY are skipped, and drawing stops once y passes
                // screenHeight.
                if (i < lineScrollY) {
                    continue;
                }
                String s = (String) lines.elementAt(i);
                if (s != null) {

                    // The color follows the level prefix, and each line is drawn with its index in
                    // front, for example "3 WARN ...".
                    if (s.startsWith("ERROR")) {
                        g.setColor(errorTextColor);
                    } else if (s.startsWith("WARN")) {
                        g.setColor(warningTextColor);
                    } else {
                        g.setColor(infoTextColor);
                    }
                    s = i + " " + s;
                    g.drawString(s, (x - lineScrollX), y, 6);
                    y += fontHeight + lineSpacing;
                    if (y > screenHeight) {
                        break;
                    }
                }
            }
            drawButtons(g);
            // Drawn only when not all lines fit, which keeps lines.size() - visibleLines positive
            // for the division below. With 20 of 50 lines at lineScrollY 15 on a 320 px screen,
            // barHPct is 40 and barYPct is 15*60/30 = 30, so barY is 96 and barH is 128.
            if (visibleLines < lines.size()) {
                // Clear the scrollbar
                g.setColor(backgroundColor);
                g.fillRect(getUiWidth() - 4, 0, 4, getUiHeight());

                // Calculate bar height in %.
                int barHPct = visibleLines * 100 / lines.size();
                // Calculate bar y-pos in %.
                int barYPct = (lineScrollY * (100 - barHPct) / (lines.size() - visibleLines));
                // Convert to pixels
                int barY = getUiHeight() * barYPct / 100;
                int barH = getUiHeight() * barHPct / 100;
                g.setColor(scrollbarColor);
                g.fillRect(getUiWidth() - 3, barY, 3, barH);
            }
        } catch (Exception ex) {
            // Paint errors are written back into the log instead of being thrown.
            Logger.error("LoggerCanvas.paint(): ", ex);
        }

    }

    /**
     * Needs drawable to be set. Both buttons sit 8 px from the top, File 8 px from the left and
     * Email 10 px from the right, each width/5 wide and a third as tall; for width 240 both are 48
     * by 16 and Email starts at x 182.
     */
    public void initButtonRects() {

        fileRect = new int[4];
        emailRect = new int[4];

        // buttons placed in the top corners
        int width = drawable.getWidth();
        fileRect[0] = 8;
        fileRect[1] = 8;

        fileRect[2] = drawable.getWidth() / 5;
        fileRect[3] = fileRect[2] / 3;

        emailRect[2] = fileRect[2];
        emailRect[3] = fileRect[3];

        emailRect[0] = width - emailRect[2] - 10;
        emailRect[1] = 8;
    }

    public void drawButtons(GGraphics g) {
        // Because the rectangles are built here, the pointer handlers treat every touch as
        // navigation until the first paint with lines.
        if (fileRect == null || emailRect == null) {
            initButtonRects();
        }

        g.setColor(fileRectColor);
        g.fillRect(fileRect[0], fileRect[1], fileRect[2], fileRect[3]);
        g.setColor(backgroundColor);
        g.drawRect(fileRect[0], fileRect[1], fileRect[2], fileRect[3]);

        // button text
        String s = "File";
        // The label sits an eighth of the button height below its top edge.
        int sl = 8;
        g.drawString(s, fileRect[0] + (fileRect[2] / 2), fileRect[1] + (fileRect[3] / sl), 8);

        // inset
        g.setColor(errorTextColor);
        g.drawRect(fileRect[0] + 1, fileRect[1] + 1, fileRect[2] - 2, fileRect[3] - 2);

        g.setColor(emailRectColor);
        g.fillRect(emailRect[0], emailRect[1], emailRect[2], emailRect[3]);
        g.setColor(backgroundColor);
        g.drawRect(emailRect[0], emailRect[1], emailRect[2], emailRect[3]);

        s = "Email";
        g.drawString(s, emailRect[0] + (emailRect[2] / 2), emailRect[1] + (emailRect[3] / sl), 8);
        g.setColor(errorTextColor);
        g.drawRect(emailRect[0] + 1, emailRect[1] + 1, emailRect[2] - 2, emailRect[3] - 2);
    }

    /**
     * Called when a key is pressed.
     */
    public void keyPressed(int keyCode) {
        // getGameAction returns the code unchanged, so the cases below compare raw key codes.
        int gameAction = getGameAction(keyCode);
        int nLines;

        if (lines == null) {
            nLines = 0;
        } else {
            nLines = lines.size();
        }
        switch (gameAction) {
        case 4: // left
            // Left scrolling stops at 0, while right scrolling below has no upper bound.
            if (lineScrollX > 0) {
                lineScrollX -= lineScrollStep;
                if (lineScrollX < 0) {
                    lineScrollX = 0;
                }
            }
            repaint();
            break;

        case 32: // right
            lineScrollX += lineScrollStep;
            repaint();
            break;

        case 6: // up
            if (nLines > visibleLines) {
                if (lineScrollY == 0) {
                    lineScrollY = nLines - visibleLines;
                } else if (lineScrollY > 0) {
                    lineScrollY--;
                }
            }
            repaint();
            break;

        case 7: // down
            if (nLines > visibleLines) {
                if (lineScrollY >= (nLines - visibleLines)) {
                    lineScrollY = 0;
                } else {
                    lineScrollY++;
                }
            }
            repaint();
            break;

        case 8: // fire
            lineScrollX = 0;
            repaint();
            break;

        default:
            // The configured keys are checked only for codes that match no navigation value above,
            // so a configured key sharing one of those values acts as navigation.
            if (keyCode == DeviceConfiguration.getDebugKeyCode()) {
                returnToMIDlet();
            } else if (keyCode == DeviceConfiguration.getDebugPrevKeyCode()) {
                if (sectionNames.size() > 0) {
                    // Previous and next both wrap around the section list and reload the lines for
                    // the new section.
                    currentSectionIndex--;
                    if (currentSectionIndex < 0) {
                        currentSectionIndex = sectionNames.size() - 1;
                    }
                    updateLog();
                }
            } else if (keyCode == DeviceConfiguration.getDebugNextKeyCode()) {
                currentSectionIndex++;
                if (currentSectionIndex >= sectionNames.size()) {
                    currentSectionIndex = 0;
                }
                updateLog();
            } else if (keyCode == DeviceConfiguration.getSendLogKeyCode() && lines != null) {
                // Joins the copied lines, each ending in a newline, into one message body.
                String output = "";
                for (int i = 0, k = lines.size(); i < k; i++) {
                    output += (lines.elementAt(i)) + "\n";
                }
                ClockworkApplication.getPlatformAdapter().composeEmail("", "ODP Log", output);
            } else if (keyCode == DeviceConfiguration.getLogFileKeyCode() && lines != null) {
                String output = "";
                for (int i = 0, k = lines.size(); i < k; i++) {
                    output += (lines.elementAt(i)) + "\n";
                }
                // Writes the same joined text as odp.txt under the storage directory.
                FileUtils.writeToFile(FileUtils.storageDirectory + "odp.txt", output.getBytes(), false);
            } else {
                switch (keyCode) {
                case CLEAR:
                    returnToMIDlet();
                    break;

                case 15:
                    // Reloads the section names, which also resets to the first section, then
                    // reloads its lines.
                    lines = null;
                    updateSectionNames();
                    updateLog();
                    break;

                case 16:
                    lineScrollX = 0;
                    // Empties the current section in Logger and shows the empty-log message;
                    // lineScrollY keeps its old value.
                    Logger.clearLog((String) sectionNames.elementAt(currentSectionIndex));
                    lines = null;
                    repaint();
                    break;

                default:
                    break;
                }
            }

        }
    }

    /**
     * Called when a key is released.
     */
    public void keyReleased(int keyCode) {
    }

    /**
     * Called when a key is repeated (held down).
     */
    public void keyRepeated(int keyCode) {
        // Each repeat event moves four steps. The send-log, write-file and back keys act on the
        // press only, unless keyPressed takes them as navigation.
        int gameAction = getGameAction(keyCode);
        // Since gameAction equals keyCode, a configured key that shares a navigation value passes
        // this check and still repeats.
        if (gameAction != 4 && gameAction != 32 && gameAction != 6 && gameAction != 7 && gameAction != 8
            && (keyCode == DeviceConfiguration.getSendLogKeyCode() || keyCode == DeviceConfiguration.getLogFileKeyCode()
                || keyCode == DeviceConfiguration.getDebugKeyCode() || keyCode == CLEAR)) {
            return;
        }
        // Any other code, including the section keys and 15 and 16, also runs four times, so
        // holding the next-section key moves four sections per repeat.
        keyPressed(keyCode);
        keyPressed(keyCode);
        keyPressed(keyCode);
        keyPressed(keyCode);
    }

    /**
     * These DrawableArea methods are no-ops, since this canvas manages no app states or buffers.
     */
    public void setCurrent(AppState newActive) {
    }

    public AppState getCurrent() {
        return null;
    }

    public GGraphics getMyGraphics(GGraphics paintG) {
        return paintG;
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void setDrawAll() {
    }

    public void redrawUi() {
    }

    public int getUiHeight() {
        // Returns 0 until setDrawable is called; with width 0 both thirds are 0, so every touch
        // outside the buttons reads as right.
        return drawable != null ? drawable.getHeight() : 0;
    }

    public int getUiWidth() {
        return drawable != null ? drawable.getWidth() : 0;
    }

    public void repaint() {
        // Forwards to the shared instance when it is a different object; on the shared instance
        // itself this does nothing.
        if (m_LoggerCanvas != null && m_LoggerCanvas != this) {
            m_LoggerCanvas.repaint();
        }
    }

    public void flushGraphics() {
    }

    public void serviceRepaints() {
    }

    public void setFullScreenMode(boolean b) {
    }

    public void showKeyboard(boolean b) {
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void pointerDragged(int pX, int pY) {
    }

    /**
     * Identity mapping, so game actions and key codes are the same values here.
     */
    public int getGameAction(int key) {
        return key;
    }

    @Override
    public void ignoreKey(int key) {
    }

}
