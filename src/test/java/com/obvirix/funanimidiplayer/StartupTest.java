/*
 * Checks MainActivity's first launch under Robolectric. After setup, only the startup view is
 * visible, storage access has been requested, and granting that request shows a dialog titled
 * Restart.
 */
package com.obvirix.funanimidiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void startsToStartupScreenAndAsksForStorage() {
        // Unlike TestSupport.start, this leaves Option's values as they are and runs no extra
        // looper idle after setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewStartup).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutQuick).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listViewBrowse).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewOption).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewPDS).getVisibility());
        // The player view is read through the activity's field instead of being looked up by id.
        assertEquals(View.INVISIBLE, activity.m_CMainDisplayView.getVisibility());

        // Robolectric records the permission request instead of showing a prompt; only the first
        // requested permission is asserted.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // Request code 1 is passed with two grant results. The dialog is checked without idling
        // the looper, so it must be shown directly from this callback.
        activity.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals("Restart", shadowOf(restart).getTitle());
    }
}
