/*
 * Tests the app's exit paths by installing a SecurityManager whose checkExit throws Exited, so
 * System.exit unwinds the call instead of ending the JVM. exits() runs an action under that
 * manager and always puts the previous one back in finally. The tests cover a double back press on
 * the home page, the splash agreement panel's links and cancel, and MyApplication's activities
 * list after a recreate. The JVM must allow a security manager to be installed at runtime.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.data.FragmentRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Back twice on the home page exits; the agreement panel's cancel exits and its links open their screens. */
public class ExitTest extends AppTestBase {

    /** Thrown instead of ending the JVM. */
    static class Exited extends SecurityException {
    }

    /** Runs the action with System.exit turned into Exited; true when it asked to exit. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        // The previous manager is kept so it can be restored whatever the action throws.
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so only exit is intercepted and reflection, threads
        // and file access still work inside the action.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here aborts System.exit before the JVM halts, and the exception travels
                // back up through action.run().
                throw new Exited();
            }
        });
        try {
            action.run();
            // A normal return means the action finished without asking to exit.
            return false;
        } catch (Exited e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void secondBackWithinTwoSecondsOnHomePageExits() {
        MainActivity main = launch(MainActivity.class);
        // Back handling needs the single home window attached with its view.
        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && FragmentRegistry.webFragments.get(0).getView() != null);

        // The first press must not exit; the second one, right after, falls within the window
        // named in the test.
        assertFalse(exits(main::onBackPressed));
        assertEquals("再按一次退出浏览器", ShadowToast.getTextOfLatestToast());
        assertTrue(exits(main::onBackPressed));
    }

    @Test
    public void agreementPanelLinksOpenTheirScreensAndCancelExits() throws Exception {
        // MyApplication's static instance field is cleared by reflection.
        java.lang.reflect.Field tracked = MyApplication.class.getDeclaredField("instance");
        tracked.setAccessible(true);
        tracked.set(null, null); // only this splash screen is open, as on a first start
        SplashActivity splash = launch(SplashActivity.class);
        splash.findViewById(R.id.tv_agreement).performClick();
        assertEquals(AgreementActivity.class.getName(), nextStarted(splash));
        splash.findViewById(R.id.tv_guide).performClick();
        assertEquals(GuideActivity.class.getName(), nextStarted(splash));

        // Cancel on the agreement panel ends the app.
        assertTrue(exits(() -> splash.findViewById(R.id.tv_cancel).performClick()));
    }

    private static String nextStarted(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void screenDestroyedWithoutFinishLeavesTheExitList() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        // recreate destroys the activity without finish(), as a configuration change does.
        controller(splash).recreate(); // a rotation
        java.lang.reflect.Field tracked = MyApplication.class.getDeclaredField("activities");
        tracked.setAccessible(true);
        // The private activities list is read from the live application instance.
        assertFalse(((java.util.List<?>) tracked.get(MyApplication.getInstance())).contains(splash));
    }
}
