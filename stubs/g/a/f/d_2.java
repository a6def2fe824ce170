package g.a.f;

/** Stand-in for a unimodule package. */
public class d_2 implements k.b.a.c.k_2 {
}
