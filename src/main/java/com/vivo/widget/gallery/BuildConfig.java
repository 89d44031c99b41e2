package com.vivo.widget.gallery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vivo.widget.gallery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vos_6_0OverseasAndroid_35";
  public static final int VERSION_CODE = 20502;
  public static final String VERSION_NAME = "2.0.5.2";

  public static final boolean USEDATA_COLLECT_SWITCH = true;
  public static final int MODEL1 = 1;
  public static final int MODEL2 = 2;
  public static final int MODEL3 = 3;
  public static final int MODEL4 = 4;
  public static final int MODEL5 = 5;

  public static final int CUR_MODEL = 100;
  public static final int VMODEL0_1 = 1;
  public static final int VMODEL1 = 10;
  public static final int VMODEL2 = 20;
  public static final int VMODEL3 = 30;
  public static final int VMODEL4 = 40;
  public static final int VMODEL5 = 50;

  public static final int CUR_VMODEL = 100;
  // Fields from the variant
  public static final String FLAVOR_area = "overseas";
  public static final String FLAVOR_osVersion = "vos_6_0";
  public static final String FLAVOR_platform = "android_35";
  public static final String FLAVOR_romVersion = "vos_6_0";
}
