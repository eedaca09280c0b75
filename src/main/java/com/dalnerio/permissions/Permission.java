package com.dalnerio.permissions;

import android.content.pm.PackageManager;

/**
 * Permission item
 * @see PermissionsHelper.Callback
 */
public final class Permission {
    /**
     * Name of this permission.
     */
    public String name;
    /**
     * Indicate to us whether this permission is granted by user so that the application can know
     * exactly which ones are granted and which ones are not.
     */
    public boolean granted;
    /**
     * <p>When you try to request dangerous or special permissions, if User denied this but did NOT
     * select the deny and don't ask again checkbox, this will set to true.
     * This tells your app that you should show an explanation of your
     * request to let the user know what is going on.
     * When this method returns false, which means that the user denied this permission and select
     * the deny and don't ask again checkbox.</p>
     *
     * <p>However, I strongly recommend you keep in mind that this also returns false when no permission dialog
     * showed ever.
     * That is, if users have never seen the permission request dialog, this will also return false.
     * You need to keep an additional variable to check if you've ever requested the permission.
     * Maybe {@link android.content.SharedPreferences} is a good place.</p>
     */
    public boolean shouldShowRequestPermissionRationale;

    /**
     * Leaves name null and both flags false; the other constructors reject a null name.
     */
    public Permission() { }

    /**
     * The rationale flag starts false; PermissionHandlerFragment fills it in only for denied
     * results.
     */
    public Permission(String name, int grantResult) {
        this(name, grantResult, false);
    }

    public Permission(String name, int grantResult, boolean shouldShowRequestPermissionRationale) {
        if (name == null)
            throw new NullPointerException("name == null");
        this.name = name;
        // Only PERMISSION_GRANTED counts as granted; PERMISSION_DENIED (-1) or any other code
        // gives false.
        granted = grantResult == PackageManager.PERMISSION_GRANTED;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
