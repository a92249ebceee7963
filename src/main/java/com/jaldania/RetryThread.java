package com.jaldania;

final class RetryThread extends Thread {

    private final NodeList game;

    RetryThread(NodeList g) {
        this.game = g;
    }

    /**
     * Flags a retry only when exactly three attempts have been counted. Any exception on the first
     * attempt falls to the catch below.
     */
    public final void run() {
        try {
            NodeList.setRetrying(this.game, NodeList.getRetryCount(this.game) == 3);
            NodeList.connect();
            NodeList.sendRequest(this.game);
            DialogCanvas.layoutText(NodeList.getDialog(this.game), NodeList.getMessage(this.game));
            NodeList.setState(this.game, (byte) 4);
        } catch (Exception e) {
            // Above three retries the request is attempted again. An exception thrown here is not
            // caught and ends the thread.
            if (NodeList.getRetryCount(this.game) > 3) {
                NodeList.connect();
                NodeList.sendRequest(this.game);
                DialogCanvas.layoutText(NodeList.getDialog(this.game), NodeList.getMessage(this.game));
                NodeList.setState(this.game, (byte) 4);
            } else {
                DialogCanvas.layoutText(NodeList.getDialog(this.game), NodeList.getErrorMessage(this.game));
                // At or below three, state 6 is set before the request goes out again, so key
                // handling offers the state 6 choices meanwhile.
                NodeList.setState(this.game, (byte) 6);
                NodeList.sendRequest(this.game);
            }
        }
    }

}
