package expo.modules.filesystem;

/** Stand-in for a unimodule package. */
public class g_2 implements k.b.a.c.k_2 {
}
