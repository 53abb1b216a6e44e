/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix.exception;

public class CpixClientException extends Exception {
    public CpixClientException(String message) {
        super(message);
    }
}
