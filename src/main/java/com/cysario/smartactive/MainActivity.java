/*
 * Hosts every app screen in one fragment container and switches between them in response to drawer
 * clicks, incoming intents and chair device events. Intents arrive through onCreate and
 * onNewIntent and go to handleIntent, which opens notification popups, sets skipHistory and picks
 * a start screen. onResume then restores the current or saved screen, or falls back to a numeric
 * menu position, and replays stored notification records unless skipHistory was set. Every screen
 * change ends in replaceFragment, which keeps currentFragment; switchFragment also records
 * currentFragmentId for saved state. While resumed, the activity is registered with DeviceManager
 * and published through BMAApplication, and several chair callbacks toggle the dashboard reload
 * button.
 */
package com.cysario.smartactive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.RankNames;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceCallback;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.DeviceManagerListener;
import com.cysario.smartactive.settings.LogPacket;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.NotificationRecord;
import com.cysario.smartactive.tips.ScheduledTipNotificationReceiver;
import com.cysario.smartactive.tips.TipNotifier;
import com.cysario.smartactive.ui.badge.BadgeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.NawFragment;
import com.cysario.smartactive.ui.chair.ChairSettingsFragment;
import com.cysario.smartactive.ui.chair.DashboardFragment;
import com.cysario.smartactive.ui.chair.RawLogFragment;
import com.cysario.smartactive.ui.chair.WeekOverviewFragment;
import com.cysario.smartactive.ui.chair.ble.ChairScanFragment;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.tipdebugger.TipDebuggerFragment;
import com.cysario.smartactive.ui.fragments.AboutFragment;
import com.cysario.smartactive.ui.fragments.HelpdeskFragment;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;
import com.cysario.smartactive.ui.instructions.InstructionsFragment;
import com.cysario.smartactive.ui.instructions.TipViewerFragment;
import com.cysario.smartactive.ui.instructions.pages.ChallengeHostFragment;
import com.cysario.smartactive.ui.listeners.BackHandler;
import com.cysario.smartactive.ui.listeners.Refreshable;
import com.cysario.smartactive.ui.listeners.StateListener;
import com.cysario.smartactive.ui.push.ApplauseManager;
import com.cysario.smartactive.ui.push.BeginningOfDayPrompt;
import com.cysario.smartactive.ui.push.FlexPrompt;
import com.cysario.smartactive.ui.push.LevelChangePrompt;
import com.cysario.smartactive.ui.push.secondday.SecondDayNotifier;
import com.cysario.smartactive.ui.popup.UserIdChangeNotifier;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * The main activity / home screen. This activity hosts the app screens as fragments.
 *
 * @see {@link Fragment}
 * @see {@link SplashActivity}
 */
public class MainActivity extends ActionBarActivity implements DeviceCallback, DeviceManagerListener, ChairScanFragment.ScanFragmentListener {

    /**
     * Bundle key under which onSaveInstanceState stores currentFragmentId and
     * onRestoreInstanceState reads it back.
     */
    public static String currentFragmentKey = "curfrag";
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * The fragment last passed to a replace. replaceFragment compares its class to avoid
     * recreating the screen already shown, and back, focus, configuration and drawer-lock handling
     * dispatch to it.
     */
    protected Fragment currentFragment;

    /**
     * Cleared by showInstructionsTab before it switches screens, and set again at the end of each
     * onResume.
     */
    protected boolean fragmentChanged = true;
    /**
     * Copied from the intent's leveling extra on every intent that has extras, and 0 when that
     * extra is absent. restartWithFragment resets the extra to 0.
     */
    public int levelingMode = 0;
    /**
     * Menu position that onResume prefers when no screen is shown or saved. The value -1 means
     * unset, so onResume falls through to intentStartFragment.
     */
    protected int startFragment = -1;
    /**
     * Menu position taken from INTENT_START_FRAGMENT for onResume. It becomes -1 when a request
     * for position 0 was already served by opening the dashboard for an available chair. An intent
     * without that extra leaves it unchanged.
     */
    protected int intentStartFragment = -1;

    /**
     * Screen id of the last switchFragment call, where 0 means none. It is saved across recreation
     * so onResume can rebuild the screen. Screens opened by instance (dashboard via showChairHome,
     * challenge host, NawFragment) leave it at its previous value.
     */
    protected int currentFragmentId = 0;
    /**
     * Mirrors the drawer lock state. The drawer toggle callbacks return early while this is false.
     */
    protected boolean drawerEnabled = true;

    /**
     * Set when an intent carried a popup extra or a delayed level-change prompt was shown. The
     * next handlePendingNotifications call consumes it and skips replaying the stored notification
     * records.
     */
    protected boolean skipHistory = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Context context = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The built-in title is blanked; the toolbar's own payoff TextView gets the regular font
        // below.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        FontManager fontManager = FontManager.getInstance();
        TextView tbPayoffText = (TextView) toolbar.findViewById(R.id.txtToolbarPayoffAppName);
        tbPayoffText.setTypeface(fontManager.getRegularFont(context));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        /**
         * Implementation of drawer handling with toggle for Toolbar icon behavior.
         */
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                // While the drawer is disabled, open and close events are ignored, so neither the
                // menu nor the indicator is updated.
                if (!isDrawerEnabled()){
                    return;
                }
                super.onDrawerClosed(view);

                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                syncState();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                if (!isDrawerEnabled()){
                    return;
                }
                super.onDrawerOpened(drawerView);

                // Rank stars and rank name are read again on each open, so the drawer shows the
                // current rank rather than the one set when its view was built.
                Stars points = (Stars) drawerView.findViewById(R.id.mnuStars);
                points.setSelected(RankNames.getCurrentRankId());

                TextView pointsText = (TextView) drawerView.findViewById(R.id.txtStars);
                pointsText.setText(RankNames.getRankName(context));

                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                syncState();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Syncs the indicator to the drawer's initial state after the listener is attached.
        drawerToggle.syncState();

        // Sends the launch intent down the same path as later intents, so popups and start-screen
        // extras also apply on first launch. This runs before onResume, which then reads
        // intentStartFragment.
        onNewIntent(getIntent());
    }

    public boolean isDrawerEnabled(){
        return drawerEnabled;
    }

    /**
     * Does nothing when the requested state equals the current one. Disabling locks the drawer
     * closed, feeds the toggle STATE_DRAGGING and hides the indicator; enabling reverses each
     * step. The current fragment is notified afterwards if it is a StateListener.
     */
    public void setDrawerEnabled(boolean drawerEnabled){
        if (drawerEnabled!=this.drawerEnabled){
            this.drawerEnabled = drawerEnabled;
            if (this.drawerEnabled){
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.syncState();
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }

            if (currentFragment!=null && currentFragment instanceof StateListener){
                StateListener stateListener = (StateListener) currentFragment;
                stateListener.onStateChanged(this.drawerEnabled);
            }
        }
    }

    /**
     * Delegates to AppSettings; it is called at the start of each onResume before the screen is
     * rebuilt.
     */
    protected void applyLocale() {
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        appSettings.applyLocale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a shown dashboard reacts to configuration changes, by redrawing its pie chart.
        if (currentFragment != null && currentFragment instanceof DashboardFragment){
            DashboardFragment dash = (DashboardFragment) currentFragment;
            dash.refreshPieChart();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // For request 31669, the returned data goes to the challenge host, which attaches it only
        // when ChallengeManager cannot submit.
        if (requestCode == 31669){
            showChallengeWithIntent(data);
        } else if (requestCode == 8763){

            // Request 8763 affects only a shown dashboard: RESULT_OK reloads it, and any other
            // result suppresses its Bluetooth prompt.
            if (currentFragment instanceof DashboardFragment){
                if (resultCode == RESULT_OK){
                    ((DashboardFragment) currentFragment).performReload();
                } else {
                    ((DashboardFragment) currentFragment).suppressBluetoothPrompt();
                }
            }

        }

    }

    /**
     * Called from each onResume. If an intent already showed a popup, the flag is reset and stored
     * records are not replayed; otherwise each record's intent runs through handleIntent again.
     * Badges are cleared in every branch, including when there are no records.
     */
    protected void handlePendingNotifications(){

        if (skipHistory){
            skipHistory = false;

            BadgeManager.clearBadge(this);

            Log.d("TIPS", "Skip history");
        } else {
            Log.d("TIP RUN", "processNotificationHistory");
            //Show reminders from notifications
            List<NotificationRecord> records = NotificationRecord.getAll(this);
            if (records.size()>0) {
                for (NotificationRecord rec : records) {
                    Log.d("INTENT", "Processing intent...");
                    Intent intent = rec.getIntent();

                    // A replayed intent can open popups, change screens and set skipHistory again,
                    // in which case the next onResume skips the replay.
                    handleIntent(intent); //Show notifications if needed
                }

                BadgeManager.clearBadge(this); //Remove all badges

            } else {
                BadgeManager.clearBadge(this); //Remove all badges
            }
        }

    }

    protected void handleIntent(Intent intent){
        /* Handle custom Intent content.
        *
        * Intent is checked for custom fields, e.g.
        * beginningofday: shows Beginning of day popup
        *
        * If no start or state fragment is provided in the Intent, the dashboard will be shown.
        */

        Bundle aBundle = intent.getExtras();
        // An intent without extras changes nothing here, not even the shown screen.
        if (aBundle != null) {
            // Each popup extra is checked separately, so one intent can open several popups in
            // this order; any one of them sets skipHistory.
            if (aBundle.getInt("beginningofday", 0) > 0) {
                skipHistory = true; //no notification history needed

                showBeginningOfDayNotification(aBundle.getInt("beginningofday"));

            }

            if (aBundle.getInt("userchange")>0){
                skipHistory = true; //no notification history needed

                showUserChangeNotification();

            }

            if(aBundle.getInt("flexnot")>0){
                skipHistory = true; //no notification history needed

                showFlexNotification();
            }

            if (aBundle.getInt("applaus")>0){
                skipHistory = true; //no notification history needed

               showApplauseNotification();

            }

            if (aBundle.getInt("secday")>0){
                skipHistory = true; //no notification history needed

                showSecondDayNotification();

            }

            if (aBundle.getInt("tip")>0){
                skipHistory = true; //no notification history needed

                showTipFromIntent(intent);
            }

            // Overwritten on every intent with extras, so an intent without the leveling extra
            // resets the mode to 0.
            levelingMode = aBundle.getInt("leveling", 0);

            //Set start fragment in intent to always show a specific screen
            int startfragment = aBundle.getInt("INTENT_START_FRAGMENT", -1);
            // For example, INTENT_START_FRAGMENT=4 is stored and, on a resume with no current or
            // saved screen, navigateToMenuItem(4) opens the challenge host. A value of 0 with an
            // available chair opens the dashboard immediately and stores -1 instead.
            if (startfragment >= 0) {

                //Check if chair is connected and available -> dashboard
                if (startfragment == 0) {
                    ChairController controller = DeviceManager.getInstance().getActiveDevice();
                    if (controller!=null && controller.isAvailable()){
                      showChairHome();
                      startfragment = -1;
                    }
                }

                intentStartFragment = startfragment;

            } else {
                //No start fragment set --> check state fragment and other ways to open

                int stateFragment = aBundle.getInt("INTENT_STATE_FRAGMENT", -1);

                boolean openTutorial = aBundle.getBoolean("TUT", false);
                //open an existing state
                if (stateFragment != -1) {
                    showFragmentById(stateFragment);
                } else if (openTutorial) {
                    showChallengeWithIntent(null);
                } else {
                    //or open the homescreen
                    showChairHome();
                }
            }

            // After 500 ms, notification 544 is cleared and any pending level change is prompted.
            // Because this runs later, its skipHistory may only affect a later
            // handlePendingNotifications call.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearNotification(544);

                    boolean showPrompt = LevelChangePrompt.showPendingLevelChange(getApplicationContext());

                    if (showPrompt) {
                        skipHistory = true;
                    }

                }
            }, 500);

        }
    }

    /**
     * Also called directly from onCreate. Each intent first re-enables DailyStatistics
     * notifications and starts app services if BMAApplication reports them not started.
     */
    @Override
    public void onNewIntent(Intent newIntent){
        DailyStatistics.setNotificationsEnabled(true);
        startAppServicesIfNeeded();
        handleIntent(newIntent);
    }

    private void showTipFromIntent(Intent intent){
        // The tip arrives as a Parcelable under tipcode. After it is shown in-app, the scheduled
        // tip notification is cancelled by its receiver's request code.
        Tips.Tip showTip = intent.getParcelableExtra("tipcode");

        TipNotifier.showInApp(this, showTip);

        //clear notification
        clearNotification(ScheduledTipNotificationReceiver.REQUEST_CODE_NOTIFICATION);
    }

    protected void clearNotification(int id){
        Log.d("CLEARTIP", "CLEAR: " + id);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager!=null) {
            // Id 0 cancels all notifications this app has shown; any other id cancels only that
            // one. A missing NotificationManager is ignored.
            if (id==0){
                manager.cancelAll();
            }else {
                manager.cancel(id);
            }
        }
    }

    /**
     * Show secondday from push
     */
    protected void showSecondDayNotification(){
        // Each popup method cancels its own system notification id before showing the in-app
        // version.
        clearNotification(952);

        SecondDayNotifier notifier = new SecondDayNotifier();
        notifier.showPopup(this);
    }

    /**
     * mode is the beginningofday extra, which is always above 0 here because handleIntent only
     * calls this in that case.
     */
    protected void showBeginningOfDayNotification(int mode){

        clearNotification(665);

        BeginningOfDayPrompt beginningOfDayPrompt = new BeginningOfDayPrompt(this);

        beginningOfDayPrompt.withActivity(this).showPopup(mode);

    }

    protected void showUserChangeNotification(){

        clearNotification(670);

        ChairRecord chairRecord = ChairRecord.findLatestChair(getApplicationContext());
        // A latest chair record in mode 0 opens the scan screen instead of the user-id popup. No
        // record at all shows the popup.
        if (chairRecord!=null && chairRecord.getMode()==0){
            showBleConnectFragment();
        } else {
            UserIdChangeNotifier userIdChangeNotifier = new UserIdChangeNotifier(null);
            userIdChangeNotifier.showPopup(this);
        }

    }

    protected void showFlexNotification(){
        clearNotification(561);

        FlexPrompt flexPrompt = new FlexPrompt();

        flexPrompt.showPopup(this);
    }

    protected void showApplauseNotification(){
        clearNotification(500);

        ApplauseManager applauseManager = new ApplauseManager();
        applauseManager.showDialog(this);

    }

    /**
     * super is not called. A BackHandler fragment that returns true from onBack consumes the
     * press; otherwise back shows the dashboard. On the dashboard itself, this only refreshes the
     * menu, through replaceFragment's same-class check.
     */
    @Override
    public void onBackPressed() {
        boolean showHome = true;

        if (currentFragment!=null && currentFragment instanceof BackHandler){
            showHome = !((BackHandler) currentFragment).onBack();
        }

        if (showHome) {
            showChairHome();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Runs on both gaining and losing focus, so a Refreshable fragment refreshes in both
        // cases.
        super.onWindowFocusChanged(hasFocus);

        if (currentFragment!=null && currentFragment instanceof Refreshable){
            Refreshable container = (Refreshable) currentFragment;
            container.refresh();
        }
    }

    public Toolbar getToolbar(){
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public void showBleConnectFragment(){
        showFragmentById(5);
    }

    public void showInstructionsFragment(){
        showFragmentById(4);
    }

    public void showInstructionsTab(int tab){
        showInstructionsTab(tab, null);
    }

    /**
     * The host is always recreated. The intent is put under bmacam only when it is non-null and
     * ChallengeManager cannot submit; otherwise the host starts with no arguments.
     */
    public void showChallengeWithIntent(Intent intent){
        ChallengeHostFragment fragment = new ChallengeHostFragment();

        Bundle bundle = null;
        if (intent!=null && !ChallengeManager.getInstance().canSubmit()){
            bundle = new Bundle();
            bundle.putParcelable("bmacam", intent);
        }
        replaceFragment(fragment, bundle);
    }

    /**
     * InstructionsFragment is never reused by replaceFragment, so the tab index in TAB_ARG and the
     * optional bmacam intent always reach a fresh instance.
     */
    public void showInstructionsTab(int tab, Intent intent){
        Bundle bundle = new Bundle();
        bundle.putInt(InstructionsFragment.TAB_ARG, tab);
        if (intent!=null) {
            bundle.putParcelable("bmacam", intent);
        }

        fragmentChanged = false;
        switchFragment(4, bundle);
    }

    /**
     * Goes by instance rather than id, so currentFragmentId keeps its previous value.
     */
    public void showChairHome(){
        showFragment(new DashboardFragment());
    }

    public void showRawLogFragment(){
        showFragmentById(2);
    }

    public void showTipDebuggerFragment(){
        showFragmentById(11);
    }

    public void showHelpdeskFragment(){
        showFragmentById(3);
    }

    public void showTipViewerFragment(int tip){
        Bundle bundle = new Bundle();
        bundle.putInt(TipViewerFragment.INDEX_ARG, tip);
        switchFragment(10, bundle);
    }

    public void showAboutFragment(){
        showFragmentById(9);
    }

    public void showHowItWorksFragment(){
        showFragmentById(8);
    }

    public void showHowItWorksLevels(){
        // When HowItWorks is already shown, the existing instance is returned and asked to scroll.
        // The cast holds because id 8 always builds a HowItWorksFragment.
        HowItWorksFragment fragment = (HowItWorksFragment) showFragmentById(8);
        if (fragment!=null){
            fragment.requestScroll();
        }
    }

    public void showChairDetails(){
        showFragmentById(7);
    }

    public void showNawFragment(){
        showFragment(new NawFragment());
    }

    private void showWeekOverviewFragment(){
        showFragmentById(6);
    }

    private Fragment showFragmentById(int id){
        return switchFragment(id, null);
    }

    /**
     * These ids are not drawer positions. For example, switchFragment id 3 is Helpdesk, while
     * navigateToMenuItem position 3 is HowItWorks. An unmatched id returns null without touching
     * the container but still overwrites currentFragmentId.
     */
    private Fragment switchFragment(int id, Bundle extras) {

        currentFragmentId = id;

        Fragment fragment = null;
        switch (id){
            case 1: fragment = replaceFragment(new DashboardFragment(), extras); break;
            case 2: fragment = replaceFragment(new RawLogFragment(), extras); break;
            case 3: fragment = replaceFragment(new HelpdeskFragment(), extras); break;
            case 4: fragment = replaceFragment(new InstructionsFragment(), extras); break;
            case 5: fragment = replaceFragment(new ChairScanFragment(), extras); break;
            case 6: fragment = replaceFragment(new WeekOverviewFragment(), extras); break;
            case 7: fragment = replaceFragment(new ChairSettingsFragment(), extras); break;
            case 8: fragment = replaceFragment(new HowItWorksFragment(), extras); break;
            case 9: fragment = replaceFragment(AboutFragment.newInstance(), extras); break;
            case 10: fragment = replaceFragment(new TipViewerFragment(), extras); break;
            case 11: fragment = replaceFragment(new TipDebuggerFragment(), extras); break;
            default: fragment = null;
        }
        return fragment;
    }

    /**
     * Relaunches with this activity's intent. A startFragment above 0 is added as
     * INTENT_START_FRAGMENT, while 0 or less keeps any earlier value. The beginningofday, tip and
     * leveling extras are zeroed so those popups do not reopen; userchange, flexnot, applaus and
     * secday keep their values.
     */
    public void restartWithFragment(int startFragment){
        finish();
        Intent restartIntent = getIntent();
        if (startFragment>0) {
            restartIntent.putExtra("INTENT_START_FRAGMENT", startFragment);
        }
        restartIntent.putExtra("beginningofday", 0); //reset
        restartIntent.putExtra("tip", 0); //reset
        restartIntent.putExtra("leveling", 0); //reset

        startActivity(restartIntent);
    }

    private Fragment showFragment(Fragment fragment){
        return replaceFragment(fragment, null);
    }

    private Fragment replaceFragment(Fragment fragment, Bundle extras){

        // Re-requesting the screen already shown (same class by canonical name) only refreshes the
        // menu; the shown instance is returned and the extras are dropped. InstructionsFragment
        // and ChallengeHostFragment are always recreated so new arguments take effect.
        if ((!(fragment instanceof InstructionsFragment) && !(fragment instanceof ChallengeHostFragment))
                && (currentFragment != null && fragment.getClass().getCanonicalName().equals(currentFragment.getClass().getCanonicalName()))){
            //Same fragment already shown
            invalidateOptionsMenu();
            return currentFragment; //prevent recreation
        }

        if (extras!=null){
            fragment.setArguments(extras);
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The very first screen appears without the fade; only replacements of an existing screen
        // animate.
        if (currentFragment!=null) {
            ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        }

        ft.replace(R.id.main_fragment_container, fragment);
        // currentFragment is updated before the commit, so it already names the new fragment if
        // both commit attempts throw.
        currentFragment = fragment;

        // commit throws IllegalStateException once the activity state has been saved. The retry
        // with commitAllowingStateLoss lets the change go through, though it can be lost if the
        // activity is later restored.
        try {
            ft.commit();
        } catch (IllegalStateException e){
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException retryException){
                Log.d("MAIN", "Got " + retryException.getMessage());
                e.printStackTrace();
            }
            Log.d("MAIN", "Got " + e.getMessage() + ". Running commitAllowingStateLoss.");
        }

        // Lets the toolbar actions follow the newly shown screen.
        invalidateOptionsMenu();

        return currentFragment;
    }

    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    public void sendHelpEmail(){
        Resources res = getResources();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        /* Fill it with Data */
        emailIntent.setType("message/rfc822");
        // The message/rfc822 type and the helpdesk address go to the chooser. If no activity can
        // take the intent, a toast reports it.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{res.getString(R.string.helpdesk_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        /* Send it off to the Activity Chooser */
        try {
            startActivity(Intent.createChooser(emailIntent, res.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, res.getString(R.string.send_mail_fail), Toast.LENGTH_SHORT).show();
        }
    }

    public void startAppServicesIfNeeded(){
        // When BMAApplication reports services not started, a plain SplashActivity instance runs
        // initAppServices with the application context.
        if (!BMAApplication.appServicesStarted){
            SplashActivity sa = new SplashActivity();
            sa.initAppServices(getApplicationContext(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(currentFragmentKey, currentFragmentId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        // Defaults to 1 (dashboard) when the key is missing. onResume uses this id only when no
        // currentFragment exists.
        currentFragmentId = savedInstanceState.getInt(currentFragmentKey, 1); //default: dashboard
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyLocale();

        // Publishes this activity weakly while it is in the foreground; onPause clears the
        // reference.
        BMAApplication.mainActivityRef = new WeakReference<>(this);
        BMAApplication.isAppInForeground = true;

        // An existing screen goes back through showFragment, which for the same class only
        // refreshes the menu. Otherwise a saved id is rebuilt. On a fresh start, the position is
        // startFragment, then intentStartFragment, then 3, which opens HowItWorks.
        if (currentFragment!=null){
            showFragment(currentFragment); //reload
        } else if (currentFragmentId!=0){
            showFragmentById(currentFragmentId); //fragment State saved
        } else {
            int menuItem = startFragment;
            if (menuItem<0){
                if (intentStartFragment>=0){
                    menuItem = intentStartFragment;
                } else {
                    menuItem = 3;
                }

            }

            navigateToMenuItem(menuItem);
        }

        // Paired with removeListener in onPause, so device callbacks only arrive while the
        // activity is resumed.
        DeviceManager.getInstance().addListener(this);

        fragmentChanged = true;

        // Runs after the screen is chosen, so replayed intents may switch it again.
        handlePendingNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceManager.getInstance().removeListener(this);

        BMAApplication.isAppInForeground = false;

        if (BMAApplication.mainActivityRef!=null){
            // clear() empties the shared WeakReference itself, so any holder of it then sees null.
            BMAApplication.mainActivityRef.clear();
        }
    }

    /**
     * Uses drawer fragment callback when user clicks a menu item.
     * First, closes the drawers (except for item 5) and executes the screen change after a small delay (animation).
     */
    public void navigateToMenuItem(final int position){

        // Position 5 leaves the drawer open and matches no case below, so nothing happens.
        // Positions 7 and 98 both open chair details; 5, 6 and unknown positions do nothing.
        if (position != 5){
            drawerLayout.closeDrawers();
        }

        final Handler handler = new Handler();
        // The 250 ms delay lets the drawer close before the screen changes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (position){
                    case 0: showBleConnectFragment(); break; //Bluetooth connect
                    case 1: showInstructionsTab(0); break;
                    case 2: showInstructionsTab(1); break;
                    case 3: showHowItWorksFragment(); break;
                    case 4: showChallengeWithIntent(null); break;
                    case 7: // show details
                    case 98: showChairDetails(); break;
                    case 99: showRawLogFragment(); break;
                    case 97: showHowItWorksLevels(); break;
                    default: break; // nothing
                }
            }
        }, 250);
    }

    /**
     * Uses the same close-then-switch pattern with a 250 ms delay as navigateToMenuItem, for the
     * week overview, which has no menu position.
     */
    public void showWeekOverviewDelayed(){
        drawerLayout.closeDrawers();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWeekOverviewFragment();
            }
        }, 250);
    }

    /**
     * Same delayed pattern for the dashboard, used by the drawer's Today button.
     */
    public void showChairHomeDelayed(){
        drawerLayout.closeDrawers();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showChairHome();
            }
        }, 250);
    }

    public void navigateToDetails(){
        // Position 98 closes the drawer and opens chair details (switchFragment id 7).
        navigateToMenuItem(98);
    }

    /**
     * Same delayed pattern for the helpdesk, used by the drawer's help button.
     */
    public void showHelpdeskDelayed(){
        drawerLayout.closeDrawers();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showHelpdeskFragment();
            }
        }, 250);
    }

    @Override
    public void onChairSelected(ChairController controller) {
        // The dashboard is shown before openGatt is called; a null controller only shows the
        // dashboard.
        showChairHome();
        if (controller!=null) {
            controller.openGatt();
        }
    }

    @Override
    public void onBluetoothUnavailable() {
        Toast.makeText(this, R.string.ble_not_found, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(boolean connected, ChairController controller) {
        // Registers this activity with the connected controller for its chair callbacks; a null
        // controller is skipped.
        if (controller!=null){
            controller.addListener(this);
        }

    }

    @Override
    public void onDeviceChanged(ChairController controller) {
        // Registers with each newly active controller, the same way as onConnected.
        controller.addListener(this);
    }

    @Override
    public void onBatterySupported(boolean supported) {
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        setReloadEnabled(true);
    }

    @Override
    public void onRssi(int rssi, int status) {

    }

    @Override
    public void onValueChanged(UUID charUuid, byte[] value) {

    }

    @Override
    public void onValueRead(UUID characteristicUuid, byte[] value) {

    }

    @Override
    public void onVibrateIntensity(int intensity) {

    }

    @Override
    public void onLongSeatTime(int longSeatTime) {

    }

    @Override
    public void onLongSeatTimeout(int longSeatTimeout) {

    }

    @Override
    public void onLoginDone() {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onDisconnected() {
        setReloadEnabled(true);
    }

    @Override
    public void onHistory(LogPacket logPacket) {

    }

    @Override
    public void onStatistics(DailyStatistics statistics) {
        setReloadEnabled(true);
    }

    @Override
    public void onLevelChange(int change, int level) {
        // Delegates to LevelChangePrompt, which checks the level change itself.
        LevelChangePrompt.checkLevelChange(getApplicationContext());
    }

    @Override
    public void onDownloadStarted() {
        // Reload is disabled while a download runs. It is re-enabled on skip, statistics,
        // disconnect or a connection change.
        setReloadEnabled(false);
    }

    @Override
    public void onDownloadSkipped() {
        setReloadEnabled(true);
    }

    @Override
    public void onDisconnect() {
    }

    protected void setReloadEnabled(boolean reloadEnabled){
        // The action view is only found while the dashboard reload action is in the toolbar;
        // otherwise nothing happens.
        ActionMenuItemView reload = (ActionMenuItemView) findViewById(R.id.action_dashboard_reload);
        if (reload!=null) {
            reload.setEnabled(reloadEnabled);
        }
    }

}
