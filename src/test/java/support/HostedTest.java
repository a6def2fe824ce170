/*
 * Subclasses inherit the Robolectric runner through @RunWith. The static hook runs once per test
 * class, before the application is created for any of its tests.
 */
package support;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test in the app as Android starts it. There are no native libraries on this host, so the
 * host's part is to put SoLoader in test mode before MainApplication.onCreate calls SoLoader.init.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    @BeforeClass
    public static void noNativeLibraries() {
        SoLoader.setInTestMode();
    }
}
