package org.ellerel.fi.clip.costaplugin.exceptions;

/**
 * A problem of the plug-in whose message is shown to the user.
 */
public class CostaException extends Exception {

	private static final long serialVersionUID = 1L;

	public CostaException(String message) {
		super(message);
	}
}
