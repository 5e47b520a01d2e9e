/*
 * Fixed build constants for this library: a release build with debugging off, its package name,
 * and version code 1 named 1.0.
 */
package directsearch.build;

public final class DirectSearchBuildInfo {

  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.welberex.directsearch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
