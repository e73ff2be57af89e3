/*
 * Wraps a checked cause as unchecked; AppConfig throws it when its settings can't be read.
 */
package com.brightcove.android;

public class KatamaRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KatamaRuntimeException(Throwable pCause) {
        super(pCause);
    }
}
