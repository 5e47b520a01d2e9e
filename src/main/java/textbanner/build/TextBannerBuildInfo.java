/*
 * Fixed build constants for this library: a release build with debugging off, its package name, a
 * flavor field, and version code 3 named 1.0.3.
 */
package textbanner.build;

public final class TextBannerBuildInfo {

  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.superluo.textbannerlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.3";
}
