/*
 * Returns a new fixed-size list of eight k_2 instances on each call; MainApplication passes it to
 * its unimodules adapter.
 */
package com.telsaza.learning.unimodules;

import expo.modules.filesystem.g_2;

import g.a.a.a.b_2;
import g.a.f.d_2;
import g.a.g.j_2;

import java.util.Arrays;
import java.util.List;

import k.b.a.c.k_2;

public class UnimodulePackageList {
  public List<k_2> getModules() {
    return Arrays.<k_2>asList(
        new b_2(),
        new g.a.b.b_2(),
        new g.a.c.b_2(),
        new g_2(),
        new g.a.d.b_2(),
        new g.a.e.g_2(),
        new d_2(),
        new j_2()
    );
  }
}
