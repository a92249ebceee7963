package com.jaldania;

final class UpdateThread extends Thread {

    private final NodeList game;

    UpdateThread(NodeList g) {
        this.game = g;
    }

    /**
     * All work is delegated to NodeList.pump, so this thread only gives that loop its own thread.
     */
    public final void run() {
        NodeList.pump(this.game);
    }

}
