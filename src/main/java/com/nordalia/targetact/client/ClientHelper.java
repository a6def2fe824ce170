/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.nordalia.targetact.client;

class ClientHelper {
}
