/*
 * A checked error for a manifest that can't be read, with or without the underlying cause.
 */
package com.brightcove.android;

public class ManifestParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManifestParsingException(String pMessage) {
        super(pMessage);
    }

    public ManifestParsingException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
