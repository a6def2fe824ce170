/*
 * Checked exception with no message; push opens that raise it end silently.
 */
package com.nordalia.targetact.client;

public class AbortException extends Exception {
    public AbortException() {
    }
}
