/*
 * A host activity for the tests: it puts an id-tagged FrameLayout on screen, adds a plain content
 * fragment on first creation, and creates and attaches a new PermissionsHelper on every creation,
 * including after recreate.
 */
package com.dalnerio.permissions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/**
 * An app's activity as the tests need it: its layout is a container that shows a content
 * fragment, and it attaches its helper to that container in onCreate.
 */
public class TestActivity extends FragmentActivity {
    /**
     * Set on the container view in code, not from resources; tests attach further helpers to this
     * same id.
     */
    static final int CONTAINER_ID = 0x7f0a0001;

    PermissionsHelper helper;
    Fragment content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // After recreate the fragment manager restores the content fragment itself, so content
        // stays null on a recreated instance.
        if (savedInstanceState == null) {
            content = new Fragment();
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, content).commitNow();
        }
        helper = new PermissionsHelper(this);
        helper.attach(CONTAINER_ID);
    }
}
