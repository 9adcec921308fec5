package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.f_2;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    private f_2 delegate;

    @Override
    public void addContentView(View view2, ViewGroup.LayoutParams layoutParams) {
        // Content and menu calls go to the delegate only; the platform implementation is not
        // called.
        getDelegate().e(view2, layoutParams);
    }

    private f_2 getDelegate() {
        // Created on first use, so overrides called before onCreate still get a delegate.
        if (delegate == null) {
            delegate = f_2.h(this, null);
        }
        return delegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().p();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().t();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().w(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The delegate is set up before super.onCreate. In the teardown and post callbacks super
        // runs first.
        getDelegate().s();
        getDelegate().x(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().y();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().z(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().A();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().D();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i10) {
        super.onTitleChanged(charSequence, i10);
        getDelegate().M(charSequence);
    }

    @Override
    public void setContentView(int i10) {
        // No super call in any setContentView overload, so the layout is set only through the
        // delegate.
        getDelegate().H(i10);
    }

    @Override
    public void setContentView(View view2) {
        getDelegate().I(view2);
    }

    @Override
    public void setContentView(View view2, ViewGroup.LayoutParams layoutParams) {
        getDelegate().J(view2, layoutParams);
    }
}
