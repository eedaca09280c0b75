package com.dalnerio.permissions;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;

public class PermissionHandlerFragment extends Fragment {
    private SparseArrayCompat<PermissionsHelper.Callback> callbacks;

    public PermissionHandlerFragment() {
        this.callbacks = new SparseArrayCompat<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation on configuration change, so callbacks
        // bound before a rotation are still here when the result arrives.
        setRetainInstance(true);
    }

    void bindCallback(int requestCode, PermissionsHelper.Callback callback) {
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsHelper.Callback callback;
        // Lookup and removal happen under one lock, so each bound callback fires at most once.
        // Results for codes with no bound callback are dropped.
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
            if(callback == null) return;
            callbacks.remove(requestCode);
        }
        // An interrupted request can deliver empty arrays, and then the callback receives an empty
        // result.
        int length = permissions.length;
        Permission[] result = new Permission[length];
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            Permission resultItem = new Permission(permission, grantResults[i]);

            // ActivityCompat.shouldShowRequestPermissionRationale method say that shouldShowRequestPermissionRationale() returns
            // false if the user has previously turned down the permission
            // and checked the box for "Never ask again."
            // This also returns false when no permission dialog shown ever, so we actually need
            // an additional variable to check if we've ever asked for your permission.
            // We currently does not provide this, just leave here a while.
            // TODO: check if ever requested the permission.
            if(!resultItem.granted)
                resultItem.shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
            // Results keep the order of the permissions array the system reports.
            result[i] = resultItem;
        }
        // Called outside the lock, so the callback may bind a new request without contention.
        callback.onPermissionsResult(requestCode, result);
    }
}
