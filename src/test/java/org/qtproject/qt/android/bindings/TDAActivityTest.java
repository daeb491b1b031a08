package org.qtproject.qt.android.bindings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class TDAActivityTest extends LaunchedApp
{
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void launchAsksForPermissionsAndCountsTheDenied()
    {
        PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(0x8021, tda.GetDeniedPermissions());

        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, tda.GetDeniedPermissions());

        activity.TestAndAskPermissions();
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, tda.GetDeniedPermissions());
    }
}
