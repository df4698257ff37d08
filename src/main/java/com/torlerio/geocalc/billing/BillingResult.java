package com.torlerio.geocalc.billing;

/**
 * The outcome of a billing call: a response code and its message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
