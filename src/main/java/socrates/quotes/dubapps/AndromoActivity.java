package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast and RSS screens: layout and toolbar, Up navigation, the analytics and ad
 * lifecycle calls, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has somewhere to go Up to: a detail screen goes back to its list,
     * any other screen needs a parent class that resolves.
     */
    public static class ParentChecker {

        /**
         * @param theme the caller's theme name; Up works the same in every theme
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            return ((AndromoActivity) activity).hasParent();
        }
    }

    protected Toolbar toolbar;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout. onCreate calls it before it looks up the toolbar.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.activityCreated(this);

        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                boolean up = isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
            }
        }

        // Runs once the subclass's onCreate and the first layout pass are done.
        handler.post(delayedAdLoad);
    }

    /**
     * Once the subclass's onCreate has built its views: the toolbar shows the theme's colorPrimary,
     * and its title the toolbar theme's text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && toolbar != null) {
            onToolbarSwatchReady(ContextCompat.getColor(this, ThemeUtils.getAttributeResourceId(this, R.attr.colorPrimary)),
                    ThemeUtils.getTitleTextColor(this, ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStarted(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.activityStopped(this);
        Analytics.activityStopped(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up: a detail screen finishes and so returns to its list; any other screen opens the first
     * class of getParentClassNamesArray() that resolves, or does nothing when none does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                Intent parent = findParentIntent();
                if (parent != null) {
                    parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parent);
                    finish();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The end of the screens' onCreateOptionsMenu(Menu), after they have inflated their menu.
     *
     * @return display: whether the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return display;
    }

    /**
     * Called once after onCreate, from the main thread's queue. Subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The class names of the screens Up may go to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Whether the screen colours its window itself; no screen here does.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the toolbar shows Up: by default, when the screen is a detail screen or has a
     * parent class that resolves.
     */
    protected boolean isParentReachable() {
        return hasParent();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by onPostCreate with the toolbar's colour and its title colour; -1 stands for none.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    private boolean hasParent() {
        return isDetailActivity() || findParentIntent() != null;
    }

    private Intent findParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }
}
