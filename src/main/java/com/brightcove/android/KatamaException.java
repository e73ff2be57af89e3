/*
 * A checked error carrying only a message, thrown for unknown plugins and actions.
 */
package com.brightcove.android;

public class KatamaException extends Exception {

    private static final long serialVersionUID = 1L;

    public KatamaException(String pMessage) {
        super(pMessage);
    }
}
