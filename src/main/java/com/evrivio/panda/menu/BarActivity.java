/*
 * Base activity that wraps each screen in a left navigation drawer with a menu list, an action-bar
 * title, a full-screen loading spinner and a sliding error bar. onCreate runs the navigation
 * bookkeeping and registers a local broadcast receiver, which onDestroy unregisters.
 * setContentView must get a layout holding the drawer, content frame, menu list and error views,
 * because createLayout looks them up by id right after inflation. A static list of live instances
 * and a flipping mark let a screen that starts a new navigation chain finish the screens of the
 * previous chain. Subclasses can override hooks such as isInitNav, getTracker and pushUpdate.
 */
package com.evrivio.panda.menu;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.BaseActivity;
import com.evrivio.panda.activity.ConfigActivity;
import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.ProfileEditActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.broadcast.LocalReceiver;
import com.evrivio.panda.menu.adapter.MenuAdapter;
import com.evrivio.panda.room.BaseRoom;
import com.evrivio.panda.room.PublicRoom;
import com.evrivio.panda.room.RoomUtils;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BarActivity extends BaseActivity {

    protected DrawerLayout drawerLayout;

    private FrameLayout frameLayout;
    protected ActionBarDrawerToggle drawerToggle;

    private RelativeLayout progressView;

    private LinearLayout errorLayout;

    private MenuAdapter menuAdapter;
    private ListView menuList;

    /**
     * Guards showLoader and hideLoader so the spinner view is added to the frame at most once and
     * removed only when it was added.
     */
    private boolean isShowingLoader = false;
    /**
     * True from onCreate until onDestroy, so code running later can check whether the screen still
     * exists.
     */
    private boolean isAlive;

    private LocalReceiver pushReceiver;

    private String pageTitle = "";

    /**
     * Shared by all instances; flips each time a screen whose isInitNav returns true is created.
     */
    private static boolean markControl = false;

    /**
     * The value markControl had when this screen was created; screens created in the same chain
     * share it.
     */
    private boolean mark = false;
    /**
     * Every created screen until its onDestroy; static, so it holds references to each live
     * screen.
     */
    private static List<BarActivity> activities = new ArrayList<BarActivity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        // Runs before the screen is added to the list, so a new chain start never finishes the
        // screen that starts it.
        this.navigation();
        Utils.incrementCountEntries(this);
        pushReceiver = new LocalReceiver(this);
        IntentFilter filter = new IntentFilter(Broadcast.ID);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
        isAlive = true;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // createLayout runs after super has inflated the layout so its findViewById calls can find
        // the views; the spinner view built below is attached only by showLoader.
        createLayout();
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        progressView = new RelativeLayout(this);
        progressView.setLayoutParams(relativeParams);
        progressView.setGravity(Gravity.CENTER);
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        progressView.addView(bar);
    }

    private void createLayout() {
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open the bar shows the app name; on close the saved pageTitle comes
        // back, and the options menu is rebuilt in both cases.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(pageTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }

        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        menuList = (ListView) findViewById(R.id.menu_list);
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);
        errorLayout = (LinearLayout) findViewById(R.id.bar_error_layout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after any restored state has been applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Taps on the home icon go to the drawer toggle first, which opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second back leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            try {
                // Any exception from the default back handling is swallowed here.
                super.onBackPressed();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.tracker(this, this.getTracker());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Removed so a destroyed screen is no longer visited by navigation.
        activities.remove(this);
    }

    public boolean isAlive() {
        return isAlive;
    }

    public void showConnError() {
        // Only animates in from the hidden state, so repeated calls do not replay the slide.
        if (errorLayout.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_to_down);
            errorLayout.startAnimation(anim);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showError(final int resId, final Object... args) {
        // The text is formatted on the calling thread; the view work is passed to doRun because
        // views may only be touched on the main thread.
        final String text = String.format(getString(resId), args);
        Runnable run = new Runnable() {

            @Override
            public void run() {

                TextView errorView = (TextView) findViewById(R.id.error_text);
                errorView.setText(text);

                showConnError();
            }
        };

        this.doRun(run);

    }

    private void doRun(Runnable run) {
        // On the main thread the work runs at once; from any other thread it is posted to the main
        // looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(run);
        }
    }

    protected void setBarTitle(final int resId, final Object... args) {
        final String text = this.getString(resId);
        pageTitle = String.format(text, args);
        getSupportActionBar().setTitle(pageTitle);
    }

    protected void setBarTitle(final String text, final Object... args) {
        // This local shadows the field; the field is set only after formatting is settled.
        String pageTitle = text;
        try {
            // Formatting failures keep the raw text: "100%" with no arguments throws, so the bar
            // shows "100%" as given.
            pageTitle = String.format(text, args);
        } catch (Exception ex) {
        }
        this.pageTitle = pageTitle;
        getSupportActionBar().setTitle(this.pageTitle);
    }

    protected void setBarDescription(final String text) {
        // A null subtitle is turned into an empty one, clearing it.
        if (text != null) {
            getSupportActionBar().setSubtitle(text);
        } else {
            getSupportActionBar().setSubtitle("");
        }
    }

    public void showLoader() {
        if (!isShowingLoader) {
            // If the expected frame was not found the spinner is not shown, but the flag is still
            // set so hideLoader stays paired with this call.
            if (frameLayout != null) {
                frameLayout.addView(progressView);
            }
            isShowingLoader = true;
        }
    }

    public void hideLoader() {
        if (isShowingLoader) {
            if (frameLayout != null) {
                frameLayout.removeView(progressView);
            }
            isShowingLoader = false;
        }
    }

    public void hideError() {

        // Mirror of showConnError: only slides out when the bar is visible.
        if (errorLayout.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_up);
            errorLayout.startAnimation(anim);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The View parameter gives this the signature an XML onClick handler needs.
     */
    public void hideError(View view) {
        this.hideError();
    }

    /**
     * Empty by default; subclasses that react to pushed updates override it.
     */
    public void pushUpdate(final String cmd, final Intent intent) throws Exception {
    }

    protected String getItemMenuName() {
        return "";
    }

    public void updateMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are matched by their visible text against the labels loaded by MenuItem.getList; before
     * that they are null, equals returns false and only the tag branch can match.
     */
    public void itemSelected(View view) {
        TextView item = (TextView) view.findViewById(R.id.item_name);
        String menu = item.getText().toString();
        // Selecting the screen already shown just closes the drawer instead of starting a copy of
        // it.
        if (menu.equals(MenuItem.HOME)) {
            if (this instanceof HomeActivity) {
                closeMenu();
                return;
            }
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } else if (menu.equals(MenuItem.PROFILE)) {
            if (this instanceof ProfileEditActivity) {
                closeMenu();
                return;
            }
            Intent intent = new Intent(this, ProfileEditActivity.class);
            startActivity(intent);
        } else if (menu.equals(MenuItem.NEW_ROOM)) {
            // Shown when no public room is stored; this enters or creates one.
            PublicRoom room = new PublicRoom(this);
            room.enterPublicRoom();
        } else if (menu.equals(MenuItem.CONFIG)) {
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
        } else if (item.getTag() != null) {

            // Rows with no known label but a tag are room rows; the cast expects the tag to be a
            // Long room id.
            long roomId = (Long) item.getTag();
            // Choosing the room already open in a RoomActivity only closes the drawer.
            if (this instanceof RoomActivity && BaseRoom.activeRoom == roomId) {
                closeMenu();
                return;
            }
            Room room = new Room();
            room.setId(roomId);
            // The public room row gets type "R" and the localized public-room name; other room
            // rows get type "F" and use their label as the name.
            if (menu.equals(MenuItem.ROOM)) {
                room.setType("R");
                room.setName(getString(R.string.public_room));
            } else {
                room.setType("F");
                room.setName(menu);
            }
            RoomUtils.startRoom(this, room, false);
        }

        // The drawer is closed after every branch that did not return early.
        this.closeMenu();
    }

    private void closeMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    protected boolean isInitNav() {
        return false;
    }

    protected void treatNavigation(boolean marked) {
        // Finishes this screen when its mark equals the given one, meaning it belongs to the chain
        // being replaced.
        if (this.mark == marked) {
            this.finish();
        }
    }

    /**
     * With markControl false: start screen A (isInitNav true), the list is empty, the mark flips
     * to true and A gets true; then B (false) also gets true; then C (true) calls
     * treatNavigation(true) on A and B, both match and finish, the mark flips to false and C gets
     * false.
     */
    private void navigation() {
        if (this.isInitNav()) {
            for (BarActivity act : BarActivity.activities) {
                act.treatNavigation(BarActivity.markControl);
            }
            BarActivity.markControl = !BarActivity.markControl;
        }
        this.mark = BarActivity.markControl;
        // Added after the loop so the new screen is never checked against itself.
        BarActivity.activities.add(this);
    }

    protected String getTracker() {
        return "";
    }

    public String getPageTitle() {
        return pageTitle;
    }
}
