/*
 * Holds a toast's text and its duration value.
 */
package org.cocos2dx.lib;

class ToastMessage {
	public String message;
	int			 duration;
	
	public ToastMessage( String message, int duration ) {
		this.message = message;
		this.duration = duration;
	}
}
