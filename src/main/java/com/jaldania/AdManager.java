package com.jaldania;

import javax.microedition.midlet.MIDlet;

/**
 * The ad SDK's entry point: shows the full-screen ad dialog, whose text comes from the ad server
 * named by the MIDlet's "Ad-Server-URL" property, and gives the display back when it closes.
 */
public final class AdManager {

    /**
     * Static, so every AdManager shares it, and the newest constructor call or show() decides it.
     */
    private static boolean disabled;

    /** disabled: true turns the ad dialog off (isDisabled). */
    public AdManager(boolean disabled) {
        AdManager.disabled = disabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    /**
     * Opens the dialog for ad id and starts fetching its text. The dialog takes the display from
     * midlet once delay ms have passed, then calls callback.onShow(); when the player closes it,
     * the display goes back to what was current and callback.onHide() is called. With no ad
     * server set for midlet, the SDK is disabled: no dialog, and callback.onHide() at once.
     */
    public void show(String id, MIDlet midlet, long delay, Callback callback) {
        // Without an ad server the SDK turns itself off and gives control back at once.
        if (midlet.getAppProperty(AdDialog.SERVER_PROPERTY) == null) {
            disabled = true;
            callback.onHide();
            return;
        }
        AdDialog g = new AdDialog(id, midlet, delay, callback);
        // Must come before openFirst: setState(2) clears the worker, and doing it later would lose
        // the new fetch, so pump would never show its error.
        AdDialog.setState(g, (byte) 2);
        AdDialog.openFirst(g);
        // The canvas runs on its own thread, and the updater runs pump.
        new Thread(g.dialog).start();
        g.updater.start();
    }
}
