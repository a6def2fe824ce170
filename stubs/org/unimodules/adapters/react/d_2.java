package org.unimodules.adapters.react;

/** Stand-in for the unimodules adapter package over a registry provider; it creates no modules here. */
public class d_2 implements com.facebook.o.M {
    public final g_2 registryProvider;

    public d_2(g_2 registryProvider) {
        this.registryProvider = registryProvider;
    }
}
