package com.fenvozo.messenger.http;

import java.io.OutputStream;

/**
 * <p>
 * Abstract superclass for content bodies backed by streamable
 * sources of content using a {@link OutputStream}.
 * </p>
 * <p>
 * Subclasses must implement the
 * {@link #writeTo(java.io.OutputStream)} method.
 * </p>
 */
public abstract class AbstractContentBody {
	/**
	 * Part headers and the blank line ending them use CRLF, as multipart framing requires.
	 */
	protected static final String CRLF = "\r\n";
	/**
	 * Writes the entity content out to the
	 * output stream. <p>
	 */
	abstract public void writeTo(final OutputStream out);
}
