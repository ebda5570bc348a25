package com.alneria.Frgsys;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
