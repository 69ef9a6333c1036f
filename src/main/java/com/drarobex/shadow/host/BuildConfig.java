package com.drarobex.shadow.host;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final int HOST_API_VERSION = 4;
  public static final String APPLICATION_ID = "com.abjlvcha.main";
  public static final boolean DEBUG = false;
  public static final String PLUGINS_ASSET = "shadow/builtin.zip";
  public static final String SHADOW_UPDATE_URL = "";
  public static final String SHADOW_PLUGIN_ID = "com.drarobex.business";
  public static final String VERSION_NAME = "3.1.3";
  public static final int VERSION_CODE = 55;
}
