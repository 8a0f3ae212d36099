/*
 * Declares what the application needs from its host platform: the platform adapter and drawing
 * area, display and UI setup, fonts, a files path, properties, version strings, foreground state,
 * delayed events and results.
 */
package com.brilavex.common.app;

import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GFont;
import com.brilavex.common.utils.PlatformAdapter;

public interface ApplicationDelegate
{
    void setPlatformAdapter(PlatformAdapter platformAdapter);

    PlatformAdapter getPlatformAdapter();

    void setDrawableArea(DrawableArea drawableArea);

    DrawableArea getDrawableArea();

    void setCurrentUI();

    void notifyApplicationDestroyed();

    void initializeDisplay();

    /**
     * Only an event name is passed, so a delayed event has no sender or payload.
     */
    void sendDelayedEvent(String eventName);

    GFont getFont(int face, int style, int size);

    String getFilesPath();

    String getInvocationString();

    void setForegroundApp(boolean value);

    boolean isForegroundApp();

    String getApplicationProperty(String key);

    String overrideApplicationProperty(String key, String value);

    String getVersionName();

    String getVersionCode();

    void setResult(int requestCode, int resultCode, byte[] data);
}
