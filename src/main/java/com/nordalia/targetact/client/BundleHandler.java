/*
 * Callback contract: implementations receive one Android Bundle through handleBundle.
 */
package com.nordalia.targetact.client;

import android.os.Bundle;

public interface BundleHandler {

    void handleBundle(Bundle bundle);
}
