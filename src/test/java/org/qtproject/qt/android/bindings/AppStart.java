/*
 * Smoke run with no assertions: it launches TDAActivity under Robolectric, then builds a TDA and
 * prints each value it reports, so it fails only if one of these steps throws.
 */
package org.qtproject.qt.android.bindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher and the native side do, and prints what TDA reports. */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        // setup() takes the activity through create, start and resume, so TDA is built only after
        // the activity exists, the same order LaunchedApp uses.
        Robolectric.buildActivity(TDAActivity.class).setup();
        TDA tda = new TDA();
        System.out.println("getApplicationName: " + tda.getApplicationName());
        System.out.println("GetDeviceName: " + tda.GetDeviceName());
        System.out.println("GetOSVersion: " + tda.GetOSVersion());
        System.out.println("GetOSApi: " + tda.GetOSApi());
        System.out.println("GetAppApi: " + tda.GetAppApi());
        System.out.println("GetDeniedPermissions: " + tda.GetDeniedPermissions());
        System.out.println("GetDarkMode: " + tda.GetDarkMode());
        System.out.println("getAppFilesDirpath: " + tda.getAppFilesDirpath());
    }
}
