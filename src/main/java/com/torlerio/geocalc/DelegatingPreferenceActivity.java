/*
 * Gives a framework PreferenceActivity the AppCompat action bar, menu inflater and view handling
 * by forwarding content-view, title, menu and lifecycle calls to an AppCompatDelegate. The
 * delegate is created lazily on first use, and every override reaches it through getDelegate, so
 * one instance serves the activity's whole lifetime. Content views go only through the delegate,
 * so its decor wraps them.
 */
package com.torlerio.geocalc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * The null callback means the delegate reports no action-mode events back to this activity.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate so the AppCompat view factory is in place
        // before the framework inflates any view, letting widgets inflated during creation get
        // their AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the framework title; the color
        // argument is not passed on.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Does not call super, so the layout is placed inside the delegate's decor view rather
        // than the framework's.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

}
