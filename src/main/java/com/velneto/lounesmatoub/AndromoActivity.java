package com.velneto.lounesmatoub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, puts the layout's toolbar up as the action
 * bar with up navigation when a parent screen is reachable, and hands the toolbar's colours to
 * onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen to navigate up to. */
    public static class ParentHelper {
        /** True when the activity's parent class list names a screen other than itself. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof AndromoActivity) {
                return getParentClassName((AndromoActivity) activity) != null;
            }
            return false;
        }
    }

    static String getParentClassName(AndromoActivity activity) {
        String self = activity.getClass().getName();
        for (String name : activity.getParentClassNamesArray()) {
            String className = activity.getPackageName() + "." + name;
            if (!className.equals(self)) {
                return className;
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The toolbar's colours come from the theme: its primary colour and its text colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int textColor = themeResId != 0 ? ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /** Called when ads may load after the screen is shown; the app's ad slot is a stand-in. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = new Intent().setClassName(this, getParentClassName(this));
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
