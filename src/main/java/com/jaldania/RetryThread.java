/*
 * Background thread that connects, sends the dialog's request, lays out the resulting message and
 * moves the dialog to state 4. On failure it either repeats the attempt or shows the error message
 * in state 6, where keyPressed maps 126 to openSecond.
 */
package com.jaldania;

final class RetryThread extends Thread {

    private final AdDialog game;

    RetryThread(AdDialog g) {
        this.game = g;
    }

    public final void run() {
        try {
            // The retrying flag is true only when the retry count is exactly 3.
            AdDialog.setRetrying(this.game, AdDialog.getRetryCount(this.game) == 3);
            AdDialog.connect();
            AdDialog.sendRequest(this.game);
            DialogCanvas.layoutText(AdDialog.getDialog(this.game), AdDialog.getMessage(this.game));
            AdDialog.setState(this.game, (byte) 4);
        } catch (Exception e) {
            // Past three retries the attempt is repeated outside any try, so a second failure ends
            // the thread with the exception.
            if (AdDialog.getRetryCount(this.game) > 3) {
                AdDialog.connect();
                AdDialog.sendRequest(this.game);
                DialogCanvas.layoutText(AdDialog.getDialog(this.game), AdDialog.getMessage(this.game));
                AdDialog.setState(this.game, (byte) 4);
            } else {
                DialogCanvas.layoutText(AdDialog.getDialog(this.game), AdDialog.getErrorMessage(this.game));
                AdDialog.setState(this.game, (byte) 6);
                AdDialog.sendRequest(this.game);
            }
        }
    }

}
