package g.a.g;

/** Stand-in for a unimodule package. */
public class j_2 implements k.b.a.c.k_2 {
}
