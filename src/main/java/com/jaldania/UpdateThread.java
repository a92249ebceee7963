package com.jaldania;

final class UpdateThread extends Thread {

    private final AdDialog game;

    UpdateThread(AdDialog g) {
        this.game = g;
    }

    /**
     * All work is delegated to AdDialog.pump, so this thread only gives that loop its own thread.
     */
    public final void run() {
        AdDialog.pump(this.game);
    }

}
