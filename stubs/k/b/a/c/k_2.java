package k.b.a.c;

/** Stand-in for the unimodules package type. */
public interface k_2 {
}
