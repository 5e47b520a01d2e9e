/*
 * Fixed build constants for this library: a release build with debugging off, its package name, a
 * flavor field, and version code 18 named 1.8.
 */
package flowlayout.build;

public final class FlowLayoutBuildInfo {

  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.library.flowlayout";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.8";
}
