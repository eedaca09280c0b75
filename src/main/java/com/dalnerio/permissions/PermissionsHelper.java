package com.dalnerio.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

/**
 * Simple helper class for handling runtime permissions in Android M
 *
 * Usage:<br>
 * Step 1: call attach() in the activity that needs to handle the permissions.
 * <pre><code>
 *     public void attach() {
 *         permissionsHelper = new PermissionsHelper(this);
 *         permissionsHelper.attach(R.id.contentContainer);
 *     }
 * </code></pre>
 *
 * Step 2: when you need to request permissions, do like this:
 * <pre><code>
 *     permissionsHelper.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42, new PermissionsHelper.Callback() {
 *          @Override
 *          public void onPermissionsResult(int reqId, Permission[] permissions) {
 *              if (permissions[0].granted) {
 *                  // TODO: success
 *              } else {
 *                  // TODO: failed
 *              }
 *          }
 *     });
 * </code></pre>
 */
public final class PermissionsHelper {
    /**
     * Held for the helper's whole lifetime, so the helper should not outlive this activity.
     */
    private final FragmentActivity activity;
    private PermissionHandlerFragment fragment;

    /**
     * Construct a new PermissionsHelper.
     * @param activity the activity that uses runtime permission,
     *                 typically the activity you call {@link ActivityCompat#requestPermissions(Activity, String[], int)}
     *                 to request permissions.
     */
    public PermissionsHelper(FragmentActivity activity) {
        if (activity == null)
            throw new NullPointerException("activity == null");
        this.activity = activity;
    }

    /**
     * Add a fragment (called {@link PermissionHandlerFragment}) which used to get request callbacks
     * to the activity.
     * @param containerId the resource id of a {@link FrameLayout}
     */
    public void attach(int containerId) {
        // Only the first call does anything; later calls with a different container id are
        // ignored.
        if (fragment == null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            PermissionHandlerFragment fragment = new PermissionHandlerFragment();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // add leaves what the container already shows, including a handler fragment retained
            // across a configuration change that still holds pending callbacks.
            fragmentTransaction.add(containerId, fragment);
            // commitNow() attaches the fragment before attach returns, so requesting works at once.
            fragmentTransaction.commitNow();
            this.fragment = fragment;
        }
    }

    /**
     * Checks whether the caller application has been granted a particular permission.
     * Should <strong>NOT</strong> be called to check dangerous permissions in android M and higher
     * because the app can get false results in some cases.
     * This works fine on any normal permissions in SDK level lower than Android M.
     * @param permission Permission name
     * @see PackageManager#checkPermission(String, String)
     */
    public boolean checkPermission(String permission) {
        // Compares only the package permission state. Unlike hasPermission, a revoked app-op is
        // not considered here.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether the caller application has the specified permission.
     * This method works well for most permissions, however there are exceptions for some dangerous ones
     * like {@link Manifest.permission#CAMERA}, this may report wrong results.
     * @param permission Permission name
     * @see PermissionChecker#checkSelfPermission(Context, String)
     */
    public boolean hasPermission(String permission) {
        // PermissionChecker can also return PERMISSION_DENIED_APP_OP, and that result counts as
        // not granted here.
        return PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * <p>Request some permissions.</p>
     *
     * <p>Dangerous permissions will pop up dialogs when this called.</p>
     *
     * @param permissions Permissions to request
     * @param requestCode Request code to report the caller
     * @param callback Add a callback for result reporting.
     *                 We will report the results to the callback
     *                 when all the requested permissions are handled.
     * @throws IllegalStateException If you didn't call {@link PermissionsHelper#attach(int)} first.
     * @see #attach(int)
     * @see ActivityCompat#requestPermissions(Activity, String[], int)
     * @see Callback
     */
    public void requestPermissions(String[] permissions, int requestCode, PermissionsHelper.Callback callback) {
        if (callback == null)
            throw new NullPointerException("callback == null");
        if (fragment == null)
            throw new IllegalStateException("Call PermissionsHelper.attach first.");
        // The callback is bound before the request so the result always finds it. Reusing a
        // request code that is still pending replaces the earlier callback, which then never
        // fires.
        fragment.bindCallback(requestCode, callback);
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Callback to handle permission requesting results
     */
    public interface Callback {
        /**
         * This will be called after we have handled every requested permission
         * and collected the results of permissions.
         * @param reqId Request code that passed in requestPermissions.
         * @param permissions The permissions you requested and their results.
         * @see #requestPermissions(String[], int, Callback)
         */
        void onPermissionsResult(int reqId, Permission[] permissions);
    }
}
