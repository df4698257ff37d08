/*
 * Checked exception carrying a BillingResult built from a response code and message; every
 * constructor chains to the one taking a result and an optional cause, which uses the result's
 * message as the exception message.
 */
package com.torlerio.geocalc.billing;

public class ErrorException extends Exception {
    BillingResult error;

    public ErrorException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public ErrorException(int response, String message, Exception inner) {
        this(new BillingResult(response, message), inner);
    }

    public ErrorException(BillingResult result) {
        this(result, null);
    }

    public ErrorException(BillingResult result, Exception inner) {
        super(result.getMessage(), inner);
        this.error = result;
    }

    public BillingResult getError() {
        return this.error;
    }
}
