package com.dalvetec.id;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
