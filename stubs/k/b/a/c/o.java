package k.b.a.c;

/** Stand-in for the unimodules singleton module type. */
public interface o {
}
