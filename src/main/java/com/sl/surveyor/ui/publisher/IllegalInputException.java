/*
 * Carries two texts for rejected inputs: the short one is kept in its own field, and the full one
 * becomes the RuntimeException message, which getFullDescription reads back.
 */
package com.sl.surveyor.ui.publisher;

/**
 * Schedule instance inputs that cannot be accepted: a short description for the message title and
 * a full one for its text.
 */
public class IllegalInputException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String shortDescription;

	public IllegalInputException(String shortDescription, String fullDescription) {
		super(fullDescription);
		this.shortDescription = shortDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getFullDescription() {
		return getMessage();
	}
}
