package com.g2us.xml;

import java.io.IOException;

/**
 * Thrown by Tag on malformed markup or when require finds another event.
 */
public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
