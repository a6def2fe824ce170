/*
 * Checked exception with no added fields or constructors, so only the implicit no-argument
 * constructor exists and no message or cause can be passed.
 */
package com.nordalia.targetact.client;

@SuppressWarnings("serial")
public class ClientException extends Exception {

}
