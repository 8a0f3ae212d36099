package com.brilavex.common.ui;

/**
 * The interface a UI engine should implement.
 */
public interface UiRenderer
{
	/**
	 * Get the height of the UI.
	 */
    int getUiHeight();

	/**
	 * Get the width of the UI.
	 */
    int getUiWidth();
	
	/**
	 * Flag the UI engine to repaint.
	 */
    void redrawUi();
    
	/**
	 * Invoke or hide the system keyboard.
	 * 
	 * @param visible If true, the system keyboard is shown.
	 *                If false, the system keyboard is hidden.
	 */
    void showKeyboard(boolean visible);
}
