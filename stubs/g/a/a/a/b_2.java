package g.a.a.a;

/** Stand-in for a unimodule package. */
public class b_2 implements k.b.a.c.k_2 {
}
