/*
 * Interface with one hook for a show event and one for a hide event.
 */
package com.jaldania;

public interface Callback {
	public void onShow();
	public void onHide();
}
