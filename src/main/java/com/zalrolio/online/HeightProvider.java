/*
 * The keyboard height source of the game activity: a listener hears the height that the on-screen
 * keyboard takes from the window, with the window's width.
 */
package com.zalrolio.online;

public final class HeightProvider {
    private HeightProvider() {}

    public interface HeightListener {
        void onHeightChanged(int newHeight, int width);
    }
}
