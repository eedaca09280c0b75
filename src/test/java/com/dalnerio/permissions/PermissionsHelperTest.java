/*
 * Robolectric tests that drive PermissionsHelper through a TestActivity whose onCreate already
 * attached its own helper. Each test issues a request, reads the request code that the shadow
 * activity recorded for the last framework permission request, and feeds a result back through
 * onRequestPermissionsResult, as the system would. Recorder captures what reaches the callback, so
 * assertions can check call count, order, reqId and per-permission fields.
 */
package com.dalnerio.permissions;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Process;
import android.support.v4.app.Fragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {
    /**
     * setup() runs the activity through create, start and resume, so activity.helper is attached
     * before any test body runs.
     */
    private final ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
    private final TestActivity activity = controller.get();
    /**
     * JUnit builds a new test instance per method, so every test starts with an empty Recorder and
     * a new activity.
     */
    private final Recorder recorder = new Recorder();

    @Test
    public void attachAddsOneHandlerBesideContentAndRequestsAtOnce() {
        PermissionsHelper helper = new PermissionsHelper(activity);
        helper.attach(TestActivity.CONTAINER_ID);
        helper.requestPermissions(new String[]{CAMERA}, 5, recorder);
        // A second attach to the same container is expected to add no further handler fragment,
        // which the count at the end checks.
        helper.attach(TestActivity.CONTAINER_ID);

        answer(activity, new String[]{CAMERA}, PERMISSION_GRANTED);
        assertEquals(1, recorder.results.size());
        assertTrue(recorder.results.get(0)[0].granted);
        assertTrue(activity.content.isAdded());
        int handlers = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PermissionHandlerFragment) handlers++;
        assertEquals(2, handlers); // the activity's own and this helper's, once
    }

    @Test
    public void checkAndHasPermissionFollowGrantAndAppOp() {
        PermissionsHelper helper = activity.helper;
        assertFalse(helper.checkPermission(CAMERA));
        assertFalse(helper.hasPermission(CAMERA));

        // These grants are runtime grants in the shadow application; the app op for READ_CONTACTS
        // stays at its default until set below.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ_CONTACTS);
        assertTrue(helper.checkPermission(CAMERA));
        assertTrue(helper.hasPermission(CAMERA));

        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With the op ignored, checkPermission is expected to still report the runtime grant,
        // while hasPermission must also honour the op and report false.
        shadowOf(appOps).setMode(AppOpsManager.permissionToOp(READ_CONTACTS), Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(helper.checkPermission(READ_CONTACTS));
        assertFalse(helper.hasPermission(READ_CONTACTS));
    }

    @Test
    public void requestReportsEachPermissionInOrder() {
        // Only READ_CONTACTS and CAMERA get a rationale flag, so location checks the default
        // false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        String[] names = {READ_CONTACTS, CAMERA, ACCESS_FINE_LOCATION};
        activity.helper.requestPermissions(names, 42, recorder);

        // Trace: READ_CONTACTS is denied with its flag set, so rationale is true; CAMERA is
        // granted, so rationale stays false despite its flag; location is denied without a flag,
        // so false.
        answer(activity, names, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(42, recorder.reqId);
        Permission[] result = recorder.results.get(0);
        assertEquals(3, result.length);
        for (int i = 0; i < 3; i++) assertEquals(names[i], result[i].name);
        assertFalse(result[0].granted);
        assertTrue(result[0].shouldShowRequestPermissionRationale);
        assertTrue(result[1].granted);
        assertFalse(result[1].shouldShowRequestPermissionRationale); // granted: the system is not asked
        assertFalse(result[2].granted);
        assertFalse(result[2].shouldShowRequestPermissionRationale);
    }

    @Test
    public void misuseIsRejected() {
        try {
            new PermissionsHelper(activity).requestPermissions(new String[]{CAMERA}, 1, recorder);
            fail("request before attach");
        } catch (IllegalStateException expected) { }
        try {
            activity.helper.requestPermissions(new String[]{CAMERA}, 1, null);
            fail("null callback");
        } catch (NullPointerException expected) { }
    }

    @Test
    public void eachCallbackFiresOnceAndUnboundCodesAreDropped() {
        Recorder replaced = new Recorder();
        // Both requests reuse reqId 1, so the second binds recorder in place of replaced.
        activity.helper.requestPermissions(new String[]{CAMERA}, 1, replaced);
        int first = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.helper.requestPermissions(new String[]{CAMERA}, 1, recorder);

        // Empty arrays model an interrupted request; the expected result is that this reaches
        // recorder as a zero-length array and uses up the binding.
        activity.onRequestPermissionsResult(first, new String[0], new int[0]); // interrupted
        answer(activity, new String[]{CAMERA}, PERMISSION_GRANTED); // code 1 is no longer bound
        assertEquals(0, replaced.results.size());
        assertEquals(1, recorder.results.size());
        assertEquals(0, recorder.results.get(0).length);
    }

    @Test
    public void pendingRequestSurvivesRecreate() {
        activity.helper.requestPermissions(new String[]{CAMERA}, 7, recorder);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        TestActivity recreated = controller.recreate().get();
        // Delivering the same code twice checks that a recreated helper still routes the pending
        // code to recorder and drops the duplicate.
        recreated.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        recreated.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(1, recorder.results.size());
        assertTrue(recorder.results.get(0)[0].granted);
    }

    /** Answers the last request as the system does. */
    private static void answer(TestActivity activity, String[] names, int... grantResults) {
        // The framework request code is the one the helper chose, which need not equal the reqId
        // passed to requestPermissions, so it is read back from the shadow.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, names, grantResults);
    }

    /**
     * Keeps every delivered array in arrival order but only the most recent reqId.
     */
    private static final class Recorder implements PermissionsHelper.Callback {
        final List<Permission[]> results = new ArrayList<>();
        int reqId;

        @Override
        public void onPermissionsResult(int reqId, Permission[] permissions) {
            this.reqId = reqId;
            results.add(permissions);
        }
    }
}
