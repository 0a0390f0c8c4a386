package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens. onCreate sets the layout through the setContentView() hook, so a
 * subclass finds its views right after super.onCreate. With the toolbar enabled and the parent
 * reachable, the action bar shows Up, which goes back to the first parent of
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the activity's first parent class name names a class of the app.
     * The theme name is not needed for that.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String theme) {
            return context instanceof AndromoActivity && ((AndromoActivity)context).getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null && this.isToolbarEnabled() && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when toolbar colours are known; -1 means none. No swatch is ever worked out here,
     * so the screens apply their theme colours themselves.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Ads may be (re)loaded now; the screens place theirs through AdManager.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        this.setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the parent, clearing the screens above it if it is already running, and closes
     * this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = this.getParentClass();
            if (parentClass != null) {
                this.startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        String[] names = this.getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
