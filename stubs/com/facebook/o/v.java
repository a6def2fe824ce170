package com.facebook.o;

/**
 * Stand-in for React Native's application type: the application that hands out its host.
 */
public interface v {
    L a();
}
