package com.ibm.mobile.services.data;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
