/*
 * Lets a PreferenceActivity use AppCompat by forwarding content-view setup, menu inflation, title
 * changes and lifecycle events to one AppCompatDelegate. The delegate is created on first use and
 * kept for the activity's life, so every override talks to the same instance.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    /**
     * Built lazily on first use, with no callback attached.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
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
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    /**
     * The view factory must be installed before super.onCreate, so that views inflated afterwards
     * go through AppCompat's inflater. The delegate's onCreate also runs ahead of the framework's.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    /**
     * Teardown-side events run the framework's handling first and then the delegate's.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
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

    /**
     * Keeps the AppCompat title in step with the activity title each time it changes.
     */
    @Override
    protected void onTitleChanged(CharSequence charSequence, int color) {
        super.onTitleChanged(charSequence, color);
        getDelegate().setTitle(charSequence);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }
}
