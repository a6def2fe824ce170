package org.unimodules.adapters.react;

import java.util.List;

/** Stand-in for the unimodules registry provider: it keeps the packages and singleton modules. */
public class g_2 {
    public final List<k.b.a.c.k_2> packages;
    public final List<k.b.a.c.o> singletonModules;

    public g_2(List<k.b.a.c.k_2> packages, List<k.b.a.c.o> singletonModules) {
        this.packages = packages;
        this.singletonModules = singletonModules;
    }
}
