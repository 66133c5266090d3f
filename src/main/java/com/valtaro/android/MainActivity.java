/*
 * Runs the main screen of a tunnel client: it builds the drawer, toolbar, three-page tab pager and
 * log list, shows the connection settings stored through PrefsHelper, and starts or stops the
 * tunnel from the start button. refreshState is the hub that redraws the cards, menu items and
 * payload field from the stored connection mode and lock flags. It runs on create, on resume, on
 * the local broadcast that broadcastUpdate sends, and on each StatusLogger state change, which
 * updateState hands to the main-thread Handler. savePreferences writes the editable payload back
 * before the tunnel starts, before dialogs open, on resume and on destroy. Banner, interstitial
 * and rewarded ads load from initViews, with interstitials shown on menu actions and on some
 * connection levels, and a ten-second countdown pauses and resumes with the activity.
 */
package com.valtaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.valtaro.android.activities.AboutActivity;
import com.valtaro.android.activities.ActivityCheckAddress;
import com.valtaro.android.activities.BaseActivity;
import com.valtaro.android.activities.ConfigExportFileActivity;
import com.valtaro.android.activities.ConfigGeralActivity;
import com.valtaro.android.activities.ConfigImportFileActivity;
import com.valtaro.android.adapter.LogAdapter;
import com.valtaro.android.fragments.ClearConfigDialogFragment;
import com.valtaro.android.fragments.ExitDialogFragment;
import com.valtaro.android.fragments.ProxyDialogFragment;
import com.valtaro.android.fragments.SniDialogFragment;
import com.valtaro.android.logger.ConnectionLevel;
import com.valtaro.android.logger.StatusLogger;
import com.valtaro.android.tunnel.TunnelConfig;
import com.valtaro.android.ui.ProxySettings;
import com.valtaro.android.util.AdUnits;
import com.valtaro.android.util.DeviceUtils;
import com.valtaro.android.view.PayloadDialog;

import java.util.Arrays;
import java.util.List;

import unnamed.AuthenticationDialog;
import unnamed.BasePagerAdapter;
import unnamed.CrashHandler;
import unnamed.PrefsHelper;
import unnamed.SecurityChecks;
import unnamed.StringDecoder;
import unnamed.TunnelStopper;
import unnamed.UpdateChecker;

/**
 * The activity is its own listener for navigation items, view clicks, StatusLogger state changes
 * and dialog buttons. The drawer and dialog-button callbacks are empty, and setupDrawer registers
 * drawerToggle, not this activity, as the drawer's listener.
 */
public class MainActivity extends BaseActivity implements
        DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        StatusLogger.StateListener,
        DialogInterface.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private MenuItem settingsMenuItem;
    private MenuItem folderMenuItem;
    /**
     * Static, so it is shared and outlives one instance. onPageSelected sets it to true on page 0
     * and false on page 1, and onOptionsItemSelected reads it to choose between opening settings
     * and clearing the log. It starts true to match page 0 being shown first.
     */
    public static boolean isMainPageShown = true;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private LinearLayout mainLayout;
    private Button starterButton;
    //Custom Payload Button
    public static TextInputEditText payloadEdit;
    private static final String INTERNAL_VALUE = StringDecoder.decode(-10421110677725L);
    public static final String SHARED_VALUE = StringDecoder.decode(-10468355317981L);
    /**
     * Tab titles for TabPagerAdapter. getCount returns 3 regardless of this list, so it must keep
     * at least three entries, or getPageTitle would throw for a missing position.
     */
    private static final String[] TAB_TITLES = {StringDecoder.decode(-10592909369565L),
            StringDecoder.decode(-10614384206045L), StringDecoder.decode(-10635859042525L)};
    private View payloadLayout;
    private TextView connectionTypeText;
    private MenuItem sshSettingsMenuItem;
    private CardView connectionCard;
    private CardView tunnelCard;

    private CardView hostshareCard;
    private CardView geoLocationCard;

    //Custom SNI
    private TextView sslText;
    private View sslLayout;

    //Custom Proxy
    private TextView proxyText;
    /**
     * Text that refreshState last wrote into proxyText: either a fixed locked label or a format of
     * the stored proxy host and a second stored value.
     */
    private String proxyDisplayText;
    private View proxyLayout;

    //Alert Message Card
    private TextView messageText;
    private CardView messageCard;

    //Authentication
    private MenuItem authMenuItem;

    //Ads Control
    private boolean showAds;
    private static final long WAITING_TIME_BETWEEN_ADS = 3 * 1000;
    private long lastAdRefreshTime;
    private CountDownTimer adTimer;
    private CountDownTimer reconnectTimer;
    /**
     * Length in seconds of the countdown that refreshAds starts. startCountdown multiplies it by
     * 1000, so 10 gives a 10000 ms CountDownTimer.
     */
    private static final long VPN_RECONNECT_TIME_AFTER_REWARD = 10;
    /**
     * Seconds left on the countdown, rounded up by onTick so that resumeTimer can restart from
     * where pauseTimer stopped. For example, 3420 ms left is stored as 4.
     */
    private long timerSecondsLeft;
    private long timerStartTime;
    private long pauseTimerTime;
    private boolean timerRunning;
    /**
     * True between pauseTimer and resumeTimer. onResume restarts the countdown only when this is
     * set, and refreshAds clears it when a fresh countdown begins.
     */
    private boolean timerIsPaused;
    /**
     * Set by the countdown's onFinish once the full time has run out. While it is true, onResume
     * does not restart the timer; refreshAds resets it to false.
     */
    private boolean waitingForAd;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * Guards rewarded-ad requests. loadRewardedAd sets it before RewardedAd.load, and both load
     * callbacks clear it, so refreshAds does not issue a second request while one is in flight.
     */
    public boolean adLoading;

    //Tab Log and Viewpager
    private RecyclerView logRecycler;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private static final int REQUEST_CARREGAR_ARQUIVO = 1;
    private PrefsHelper prefsHelper;
    private LogAdapter logAdapter;
    private PayloadDialog payloadDialog;

    //Google Review InApp
    private ReviewInfo reviewInfo;

    private Toolbar toolbar;

    private AppUpdateManager appUpdateManager;

    //Handler
    private Handler handler;
    /**
     * Local broadcast receiver, registered in onCreate and unregistered in onDestroy. One action
     * triggers a full refreshState, so broadcastUpdate can make the screen reread preferences.
     * Another action opens the end-side drawer if it is not already open. A null action is ignored
     * before any comparison.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(StringDecoder.decode(-10292261658845L))) {
                refreshState();
            } else if (action.equals(StringDecoder.decode(-2466831245533L))) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            }
        }
    };

    /**
     * Builds the whole screen. prefsHelper must exist first, because the theme choice reads it,
     * and setupDrawer must run before any refreshState, because refreshState looks up items in
     * navigationView's menu. It ends by requesting ads and starting the ad countdown.
     */
    private void initViews() {
        setContentView(R.layout.activity_main_drawer);
        // Night mode is turned on only when the stored theme name equals the decoded comparison
        // string; any other stored value selects day mode.
        AppCompatDelegate.setDefaultNightMode(prefsHelper.
                getThemeMode().
                equals(StringDecoder.decode(-2995112222941L))
                    ? AppCompatDelegate.MODE_NIGHT_YES
                    : AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(R.style.AppTheme);
        toolbar = findViewById(R.id.toolbar_main);
        // setupDrawer runs before setSupportActionBar and passes the toolbar to
        // ActionBarDrawerToggle, so the toolbar's navigation icon drives the start drawer.
        setupDrawer(toolbar);
        setSupportActionBar(toolbar);
        setupLogAndTabs();

//      Banner Ads
        bannerAdView = findViewById(R.id.adBannerMainView);
        // The banner is requested only when TunnelConfig.adsEnabled allows it. The listener makes
        // the banner visible only after an ad has loaded, so until then the view keeps the
        // visibility the layout gives it.
        if (TunnelConfig.adsEnabled(this)) {
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (bannerAdView != null)
                        bannerAdView.setVisibility(View.VISIBLE);
                }
            });
            bannerAdView.loadAd(new AdRequest.Builder().build());
        }

//      Config and Tunnel Start
        mainLayout = findViewById(R.id.activity_mainLinearLayout);
        starterButton = findViewById(R.id.activity_starterButtonMain);
        starterButton.setOnClickListener(this);
        messageCard = findViewById(R.id.activitymainCardView1);
        messageText = findViewById(R.id.activity_mainMensagemConfigTextView);
        tunnelCard = findViewById(R.id.tunnelCardView);
        tunnelCard.setOnClickListener(this);
        connectionTypeText = findViewById(R.id.activitymainTextView1);
        connectionCard = findViewById(R.id.connection_cardView);

//      Proxy and custom payload
        proxyText = findViewById(R.id.proxyText);
        payloadEdit = findViewById(R.id.payloadEdit);
        payloadLayout = findViewById(R.id.payloadLayout);
//      Proxy and custom
        proxyLayout = findViewById(R.id.proxyLayout);
        proxyLayout.setOnClickListener(this);
        sslLayout = findViewById(R.id.sslLayout);
        sslLayout.setOnClickListener(this);
        sslText = findViewById(R.id.sslText);
        hostshareCard = findViewById(R.id.hostshare);
        hostshareCard.setOnClickListener(this);
        geoLocationCard = findViewById(R.id.geo_location);
        geoLocationCard.setOnClickListener(this);

//      Rewarded and Interstitial Ads
        loadRewardedAd();
        loadInterstitialAd();
        // refreshAds also starts the countdown, so reconnectTimer is non-null before the first
        // onPause calls pauseTimer.
        refreshAds();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Back closes the start drawer when it is open. Otherwise it does not finish the activity
     * itself; it shows ExitDialogFragment, which decides about leaving.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            ExitDialogFragment exitDialogFragment
                    = new ExitDialogFragment(this);
            exitDialogFragment.show(getSupportFragmentManager(), StringDecoder.decode(-10249311985885L));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * The tunnel state and the preferences are read once, before the switch, so every branch tests
     * the state as it was at the click. The proxy, SNI and tunnel cards silently do nothing while
     * a tunnel runs or while their lock flag is set.
     */
    @Override
    public void onClick(View view) {
        SharedPreferences config = this.prefsHelper.getPrefs();
        boolean tunnelIsRunning = StatusLogger.isTunnelActive();
        switch (view.getId()) {
            case R.id.activity_starterButtonMain:
                // Saving first stores what was typed into payloadEdit, so the tunnel that
                // startTunnel launches sees the current payload. startTunnel stops an already
                // active tunnel, so the same button toggles.
                savePreferences();
                startTunnel(this);
                break;
            case R.id.geo_location:
                startActivity(new Intent(this, ActivityCheckAddress.class));
                break;
            case R.id.hostshare:
                startActivity(new Intent(this, ProxySettings.class));
                break;
            case R.id.proxyLayout:
                savePreferences();
                // The dialog opens only when the stored proxy lock flag is false (an absent flag
                // counts as false) and no tunnel is active. refreshState reads the flag from the
                // same StringDecoder argument to disable proxyLayout.
                if (!config.getBoolean(StringDecoder.decode(-3952889929949L), false) && !tunnelIsRunning) {
                    new ProxyDialogFragment().show(getSupportFragmentManager(), StringDecoder.decode(-6894942527709L));
                }
                break;
            case R.id.sslLayout:
                savePreferences();
                // The SNI dialog opens only when the flag read here is false and no tunnel is
                // active. It is not the payload lock that refreshState uses to disable sslLayout.
                if (!config.getBoolean(StringDecoder.decode(-6946482135261L), false) && !tunnelIsRunning) {
                    new SniDialogFragment().show(getSupportFragmentManager(), StringDecoder.decode(-7010906644701L));
                }
                break;
            case R.id.tunnelCardView:
                // TunnelActivity opens only when no tunnel runs and the flag read here is false.
                if (!tunnelIsRunning && !config.getBoolean(StringDecoder.decode(-6766093508829L), false)) {
                    startActivity(new Intent(this, TunnelActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. prefsHelper must exist before initViews reads the theme, and the Handler
     * must exist before the state listener added in onResume can call updateState. The receiver is
     * registered only after initViews, so its handlers find their views. The closing refreshState
     * fills the screen at once instead of waiting for onResume.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Review
        ReviewManager manager = ReviewManagerFactory.create(this);
        // The review-info request is asynchronous. launchReview opens the review flow only if the
        // request succeeded, and drops a failure.
        manager.requestReviewFlow().addOnCompleteListener(request -> launchReview(manager, request));

        //Google Update in App
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        // The same update check runs again on every onPause and onResume, each time with a newly
        // created AppUpdateManager.
        UpdateChecker.check(appUpdateManager, this);

        // Created on the main thread, so the no-argument Handler posts to the main looper. Work
        // posted from updateState therefore runs on the main thread, whatever thread StatusLogger
        // calls from.
        handler = new Handler();

        prefsHelper = new PrefsHelper(this);
        payloadDialog = new PayloadDialog(this);

        // Replaces the process-wide default handler for uncaught exceptions on every thread, not
        // only this activity's, with a CrashHandler given this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        initViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StringDecoder.decode(-10292261658845L));
        intentFilter.addAction(StringDecoder.decode(-2870558171357L));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
        refreshState();
    }

    /**
     * Stores the two toolbar items that onPageSelected changes; until this runs, those fields are
     * null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        settingsMenuItem = menu.findItem(R.id.miSettings);
        folderMenuItem = menu.findItem(R.id.folder);
        return true;
    }

    /**
     * Saves the payload field a last time, then detaches the receiver so that broadcastUpdate no
     * longer reaches this instance, and destroys the banner view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        savePreferences();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        // Drops the pending banner reloads that updateState posted.
        handler.removeCallbacksAndMessages(null);
        if (bannerAdView != null)
            bannerAdView.destroy();
    }

    /**
     * Entries either start their target inside their case, mostly through a chooser, or assign
     * intent, which is started once after the switch. Most external links first call
     * showInterstitial, which shows a loaded ad or starts a load. The start drawer is closed
     * afterwards, and true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.authentication:
                // Changing the authentication is refused while a tunnel is active, with the same
                // toast the other blocked actions use.
                if (StatusLogger.isTunnelActive()) {
                    Toast.makeText(this, R.string.error_tunnel_service_execution, Toast.LENGTH_SHORT).show();
                } else {
                    new AuthenticationDialog().show(getSupportFragmentManager(), StringDecoder.decode(-8630109315293L));
                }
                break;
            case R.id.download_cfg:
                showInterstitial();
                Intent intentDownload = new Intent(StringDecoder.decode(-8819087876317L),
                        Uri.parse(StringDecoder.decode(-8694533824733L)));
                intentDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentDownload, getText(R.string.open_with)));
                break;
            case R.id.fb_page:
                showInterstitial();
                Intent intentFb = new Intent(StringDecoder.decode(-9665196433629L),
                        Uri.parse(StringDecoder.decode(-9506282643677L)));
                intentFb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentFb, getText(R.string.open_with)));
                break;
            case R.id.hwid:
                // Shows the hardware id from DeviceUtils in a dialog that cannot be cancelled by
                // tapping outside. The negative button copies the id to the clipboard and shows it
                // in a toast; the positive button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(StringDecoder.decode(-7715281281245L));
                    builder.setMessage(DeviceUtils.getHwid());
                    builder.setCancelable(false);
                    builder.setNegativeButton(StringDecoder.decode(-7758230954205L), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(MainActivity.this, StringDecoder.decode(-2591385297117L) + DeviceUtils.getHwid(), Toast.LENGTH_SHORT).show();
                            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                            ClipData clip = ClipData.newPlainText(StringDecoder.decode(-2672989675741L), DeviceUtils.getHwid());
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                    builder.setPositiveButton(StringDecoder.decode(-7779705790685L), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                break;
            case R.id.miAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.miAvaliarPlaystore:
                showInterstitial();
                Intent intentRate = new Intent(StringDecoder.decode(-8136188076253L),
                        Uri.parse(StringDecoder.decode(-7839835332829L)));
                intentRate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentRate, getText(R.string.open_with)));
                break;
            case R.id.miPhoneConfg:
                showInterstitial();
                // The device-settings shortcut is tried only when package info is available and
                // the upper-cased brand matches neither of the two decoded names. A successful
                // start breaks out of the switch from inside the try, which skips the toast. A
                // thrown exception or a matching brand reaches the not-supported toast. When
                // package info is null, nothing is shown.
                if (DeviceUtils.getPackageInfo(getApplicationContext()) != null) {
                    String manufacturer = Build.BRAND.toUpperCase();
                    if (!manufacturer.equals(StringDecoder.decode(-7311554355421L))
                            && !manufacturer.equals(StringDecoder.decode(-7345914093789L))) {
                        try {
                            Intent intentPhoneConfig = new Intent(StringDecoder.decode(-7375978864861L));
                            intentPhoneConfig.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentPhoneConfig.setClassName(StringDecoder.decode(-7491942981853L), StringDecoder.decode(-7582137295069L));
                            startActivity(intentPhoneConfig);
                            break;
                        } catch (Exception e) {
                            // falls through to the "not supported" message
                        }
                    }
                    Toast.makeText(getApplicationContext(), R.string.error_no_supported, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.miSendFeedback:
                showInterstitial();
                Intent intentMail = new Intent(StringDecoder.decode(-8514145198301L),
                        Uri.parse(StringDecoder.decode(-8252152193245L)));
                intentMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentMail, getText(R.string.open_with)));
                break;
            case R.id.miSettings:
                intent = new Intent(this, ConfigGeralActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.id.miSettingsSSH:
                // Reads the stored connection mode, with 1 as the default. The action set below
                // tells ConfigGeralActivity which settings page to open.
                int modoConexaoSaved = prefsHelper.getPrefs().
                        getInt(StringDecoder.decode(-4305077248221L), 1);
                // mode 4 is SlowDNS
                if (modoConexaoSaved == 4) {
                    intent = new Intent(this, ConfigGeralActivity.class);
                    intent.setAction(ConfigGeralActivity.ACTION_SLOWDNS_CONFG);
                } else {
                    intent = new Intent(this, ConfigGeralActivity.class);
                    intent.setAction(ConfigGeralActivity.ACTION_SSH_CONFG);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.id.payload_generator:
                showInterstitial();
                SharedPreferences config = this.prefsHelper.getPrefs();
                // The checks run in order: a running tunnel blocks with one toast, a set payload
                // lock blocks with another, and only otherwise does the payload dialog open. The
                // interstitial above is attempted in all three cases.
                if (StatusLogger.isTunnelActive()) {
                    Toast.makeText(this, R.string.error_tunnel_service_execution,
                            Toast.LENGTH_SHORT).show();
                } else if (config.getBoolean(StringDecoder.decode(-3514803265757L), false)) {
                    Toast.makeText(this, R.string.payload_locked_msg, Toast.LENGTH_SHORT).show();
                } else {
                    showPayloadDialog();
                }

                break;
            case R.id.share:
                showInterstitial();
                getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(StringDecoder.decode(-8935051993309L));
                sendIntent.putExtra(StringDecoder.decode(-9051016110301L), StringDecoder.decode(-9162685259997L));
                sendIntent.setType(StringDecoder.decode(-9459038003421L));
                // The share intent is started by the shared startActivity after the switch,
                // without a chooser, unlike the link entries.
                intent = sendIntent;
                break;
            case R.id.srv_ssh:
                showInterstitial();
                Intent intentSsh = new Intent(StringDecoder.decode(-10133347868893L),
                        Uri.parse(StringDecoder.decode(-10000203882717L)));
                intentSsh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentSsh, getText(R.string.open_with)));
                break;
            case R.id.telegram_channel:
                showInterstitial();
                Intent intentTelegram = new Intent(StringDecoder.decode(-9884239765725L),
                        Uri.parse(StringDecoder.decode(-9781160550621L)));
                intentTelegram.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentTelegram, getText(R.string.open_with)));
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
        return true;
    }


    /**
     * drawerToggle sees the item first, so a tap on the toolbar's drawer icon opens or closes the
     * drawer and returns here. The switch handles the toolbar items, and super is still called for
     * them afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        SharedPreferences config = this.prefsHelper.getPrefs();
        config.getInt(StringDecoder.decode(-7071036186845L), 1);

        if (drawerToggle != null
                && drawerToggle.onOptionsItemSelected(menuItem))
            return true;
        switch (menuItem.getItemId()) {
            case R.id.miLimparConfig:
                if (StatusLogger.isTunnelActive())
                    Toast.makeText(this, R.string.error_tunnel_service_execution, Toast.LENGTH_SHORT).show();
                else {
                    new ClearConfigDialogFragment().show(getSupportFragmentManager(), StringDecoder.decode(-7118280827101L));
                }
                break;
            case R.id.miSettingExportar:
                // Export is refused while a tunnel runs or while the flag read here is set; import
                // below checks only the running tunnel.
                if (StatusLogger.isTunnelActive())
                    Toast.makeText(this,
                            R.string.error_tunnel_service_execution,
                            Toast.LENGTH_SHORT).show();
                else if (config.getBoolean(StringDecoder.decode(-7182705336541L), false))
                    Toast.makeText(this,
                            R.string.locked_msg,
                            Toast.LENGTH_SHORT)
                            .show();
                else
                    startActivity(new Intent(this, ConfigExportFileActivity.class));
                break;
            case R.id.miSettingImportar:
                if (StatusLogger.isTunnelActive())
                    Toast.makeText(this,
                            R.string.error_tunnel_service_execution,
                            Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(this, ConfigImportFileActivity.class));
                break;
            // The same action item does two jobs. While isMainPageShown is true (page 0) it opens
            // settings. Otherwise it clears the log, including on page 2 when it was reached from
            // page 1.
            case R.id.miSettings:
                if (isMainPageShown)
                    startActivity(new Intent(this, ConfigGeralActivity.class));
                else
                    this.logAdapter.clearLog();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Removing the state listener stops updateState from posting refreshes while the activity is
     * paused; onResume adds it back. The countdown and the banner are paused to match.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        UpdateChecker.check(appUpdateManager, this);
        StatusLogger.removeStateListener(this);
        // pauseTimer cancels reconnectTimer without a null check, so it relies on refreshAds
        // having created the timer in initViews.
        pauseTimer();
        if (bannerAdView != null) bannerAdView.pause();
    }

    /**
     * Brings the drawer icon in line with the drawer's restored open or closed state.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        if (this.drawerToggle != null) {
            this.drawerToggle.syncState();
        }
    }

    /**
     * Resume restores what onPause removed: the update check, the state listener and the banner.
     * Saving before refreshState keeps text typed into the payload field from being replaced when
     * refreshState reloads that field from preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        UpdateChecker.check(appUpdateManager, this);
        StatusLogger.addStateListener(this);
        savePreferences();
        refreshState();
        if (bannerAdView != null) bannerAdView.resume();
        // Update Ads
        if (!waitingForAd && timerIsPaused) {
            // The countdown resumes from timerSecondsLeft only if it was paused and had not
            // already finished. A finished countdown stays finished until refreshAds runs again.
            resumeTimer();
        }
    }

    /**
     * Called by StatusLogger for each state change while this activity is a listener. Every call
     * posts onTunnelLevel to the main thread. When the state equals one decoded value, a banner
     * reload is also scheduled 60000 ms later, and each such call adds another pending reload.
     */
    @Override
    public void updateState(String state, String logmessage, int resId, ConnectionLevel level, Intent intent) {
        this.handler.post(() -> onTunnelLevel(level));

        if (state.equals(StringDecoder.decode(-7028086513885L))) {
            this.handler.postDelayed(
                    () -> reloadBannerAd(),
                    60000);
        }
    }

    /**
     * Synchronized, so calls on this instance run one at a time. The payload text is written only
     * when the payload is not locked, the field exists, and the flag read with default true is
     * false. In mode 4 two further keys are overwritten with fixed values.
     */
    private synchronized void savePreferences() {
        SharedPreferences config = this.prefsHelper.getPrefs();
        SharedPreferences.Editor editor = config.edit();
        if (!config.getBoolean(StringDecoder.decode(-3514803265757L), false) && payloadEdit != null) {
            if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                if (this.mainLayout != null) {
                    // Moves focus off payloadEdit to the main layout before its text is read.
                    this.mainLayout.requestFocus();
                }
                editor.putString(StringDecoder.decode(-3154026012893L), payloadEdit.getText().toString());
            }
        }
        // mode 4 is SlowDNS
        if (config.getInt(StringDecoder.decode(-3209860587741L), 1) == 4) {
            editor.putString(StringDecoder.decode(-3257105227997L), StringDecoder.decode(-3300054900957L));
            editor.putString(StringDecoder.decode(-3343004573917L), StringDecoder.decode(-3377364312285L));
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a refreshState right after this reads the new values.
        editor.apply();
    }

    /**
     * Redraws the screen from preferences and tunnel state, in this order: the optional payload
     * load, the start button, the message card, the authentication item, the proxy text, the SSH
     * menu item, then the per-mode cards and fields. It needs initViews and setupDrawer to have
     * run.
     */
    private void refreshState() {

        SharedPreferences config = prefsHelper.getPrefs();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When this flag in the default SharedPreferences is true or absent, payloadEdit is first
        // loaded from there. Modes 1, 2, 5 and 6 with their flag clear overwrite the field again
        // below.
        if (defaultSharedPreferences.getBoolean(StringDecoder.decode(-3398839148765L), true)) {

            payloadEdit.setText(defaultSharedPreferences.
                    getString(StringDecoder.decode(-3450378756317L), StringDecoder.decode(-3510508298461L)));
        }

        boolean tunnelIsRunning = StatusLogger.isTunnelActive();
        // updateStartButton can stop a running tunnel when the config has expired or root blocking
        // applies, before the rest of the screen is drawn.
        updateStartButton(this.starterButton, this);

        boolean payloadLocked = config.getBoolean(StringDecoder.decode(-3514803265757L), false);
        String message = StringDecoder.decode(-3579227775197L);
        int visibility = View.GONE;
        // The message card is shown only when this flag is set and the stored message is not
        // empty. The message then has one substring replaced and is rendered as HTML; in every
        // other case the card stays GONE.
        if (config.getBoolean(StringDecoder.decode(-3583522742493L), false)) {
            String savedMessage = prefsHelper.getValue(StringDecoder.decode(-3647947251933L));
            if (!savedMessage.isEmpty()) {
                message = savedMessage.replace(StringDecoder.decode(-3712371761373L), StringDecoder.decode(-3720961695965L));
                visibility = View.VISIBLE;

            }
            if (!prefsHelper.getValue(StringDecoder.decode(-3746731499741L)).isEmpty()) {
                prefsHelper.getValue(StringDecoder.decode(-3798271107293L)).isEmpty();
            }
        }
        this.messageText.setText(message.isEmpty() ? StringDecoder.decode(-3871285551325L) : Html.fromHtml(message));
        messageCard.setVisibility(visibility);

        // Settings Config Visibility
        if (prefsHelper.getValue(StringDecoder.decode(-3875580518621L)).equals(StringDecoder.decode(-3927120126173L))
        ) {
            // The authentication drawer item is visible only when the stored value equals the
            // decoded comparison string, so AuthenticationDialog can be reached from the drawer
            // only in that case.
            authMenuItem = this.navigationView.getMenu().findItem(R.id.authentication);
            authMenuItem.setVisible(true);
        } else {
            authMenuItem = this.navigationView.getMenu().findItem(R.id.authentication);
            authMenuItem.setVisible(false);
        }

        boolean customProxyLocked = config.getBoolean(StringDecoder.decode(-3952889929949L), false);

        //Custom Proxy
        if (customProxyLocked) {
            // A locked proxy shows a fixed label and disables proxyLayout even when no tunnel
            // runs. An unlocked proxy row is enabled only while no tunnel is active, matching the
            // check in onClick.
            proxyDisplayText = StringDecoder.decode(-4017314439389L);
            this.proxyLayout.setEnabled(false);
        } else {
            String proxyHost = prefsHelper.getValue(StringDecoder.decode(-4051674177757L));
            if (proxyHost.equals(StringDecoder.decode(-4103213785309L)) && proxyHost.isEmpty())
                proxyDisplayText = StringDecoder.decode(-4107508752605L);
            else
                proxyDisplayText = String.format(StringDecoder.decode(-4206293000413L), proxyHost,
                        prefsHelper.getValue(StringDecoder.decode(-4232062804189L)));
            this.proxyLayout.setEnabled(!tunnelIsRunning);
        }
        this.proxyText.setText(proxyDisplayText);

        String text;

        // The mode defaults to 1 when it is unset. The same value picks the drawer item's icon and
        // title here, the branch of the switch below, and whether savePreferences writes its fixed
        // values.
        int modeAtual = config.getInt(StringDecoder.decode(-4305077248221L), 1);

        if (modeAtual == 4) {
            //let's load slowDNS setting icons
            this.sshSettingsMenuItem = this.navigationView.getMenu().findItem(R.id.miSettingsSSH);
            this.sshSettingsMenuItem.setIcon(R.drawable.ic_dnst);
            this.sshSettingsMenuItem.setTitle(StringDecoder.decode(-4352321888477L));
        } else {
            this.sshSettingsMenuItem = this.navigationView.getMenu().findItem(R.id.miSettingsSSH);
            this.sshSettingsMenuItem.setTitle(StringDecoder.decode(-4416746397917L));
            this.sshSettingsMenuItem.setIcon(R.drawable.ic_cloud_outline);
        }

        // Base state before the switch: the payload row is shown and the SNI and proxy rows are
        // hidden, so each mode only turns on what it needs.
        payloadLayout.setVisibility(View.VISIBLE);
        sslLayout.setVisibility(View.GONE);
        proxyLayout.setVisibility(View.GONE);
        // Modes 1 to 6 are handled. Any other stored value takes the default branch, which returns
        // and leaves the other views as the previous call set them.
        switch (modeAtual) {
            // Mode 2. With the flag clear (its default is set), the payload field stays visible
            // next to the proxy row, and the method writes the label with its suffix and returns.
            // With the flag set, the payload row is hidden and the plain label is written after
            // the switch.
            case 2:

                if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.connectionTypeText.setText(this.getString(R.string.http) + StringDecoder.decode(-4798998487261L));
                    this.proxyLayout.setVisibility(View.VISIBLE);
                    if (payloadLocked) {
                        payloadEdit.setEnabled(false);
                        payloadEdit.setText(StringDecoder.decode(-4876307898589L));
                    } else {
                        payloadEdit.setEnabled(!tunnelIsRunning);
                        payloadEdit.setText(prefsHelper.getValue(StringDecoder.decode(-3154026012893L)));
                    }
                    // Returning here skips the final setText, which would otherwise replace the
                    // label and suffix just written.
                    return;
                } else {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.proxyLayout.setVisibility(View.VISIBLE);
                    payloadLayout.setVisibility(View.GONE);
                    text = getString(R.string.http);

                }
                break;
            // Mode 3 shows only the SNI row. When the payload lock is set, the row is disabled
            // with a fixed label. Otherwise the row shows the stored SNI, unless it equals one
            // decoded string, in which case a fixed label is shown.
            case 3:
                if (payloadLocked) {
                    sslLayout.setEnabled(false);
                    this.sslText.setText(StringDecoder.decode(-4962207244509L));
                } else {
                    sslLayout.setEnabled(!tunnelIsRunning);

                    String prefSNI = prefsHelper.getValue(StringDecoder.decode(-4992272015581L));

                    if (!prefSNI.equals(StringDecoder.decode(-5030926721245L))) {

                        sslText.setText(prefSNI);
                    } else {
                        this.sslText.setText(StringDecoder.decode(-5035221688541L));
                    }
                }

                connectionCard.setVisibility(View.VISIBLE);
                payloadLayout.setVisibility(View.GONE);
                proxyLayout.setVisibility(View.GONE);
                sslLayout.setVisibility(View.VISIBLE);
                text = getString(R.string.ssl);

                break;

            // Mode 1 mirrors mode 2 without the proxy row. The flag-clear path labels and fills
            // the payload field and then returns; the flag-set path hides the connection card
            // entirely.
            case 1:
                if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.connectionTypeText.setText(this.getString(R.string.direct) + StringDecoder.decode(-4554185351389L));
                    if (payloadLocked) {
                        payloadEdit.setEnabled(false);
                        payloadEdit.setText(StringDecoder.decode(-4631494762717L));
                    } else {
                        payloadEdit.setEnabled(!tunnelIsRunning);
                        payloadEdit.setText(prefsHelper.getValue(StringDecoder.decode(-3154026012893L)));
                    }
                    return;
                } else {

                    connectionCard.setVisibility(View.GONE);
                    text = getString(R.string.direct);
                }
                break;

            // Mode 4 hides the connection card; the payload row stays visible from the base state
            // set above.
            case 4:
                connectionCard.setVisibility(View.GONE);
                text = getString(R.string.slowdns);
                break;
            // Mode 5 pairs either the payload row (flag clear) or a bare label (flag set) with an
            // SNI row that is visible on every path. The proxy row stays hidden from the base
            // state.
            case 5:
                if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.connectionTypeText.setText(this.getString(R.string.ssl_payload) + StringDecoder.decode(-5198430445789L));
                    if (payloadLocked) {
                        payloadEdit.setEnabled(false);
                        payloadEdit.setText(StringDecoder.decode(-5275739857117L));
                    } else {
                        payloadEdit.setEnabled(!tunnelIsRunning);
                        payloadEdit.setText(prefsHelper.getValue(StringDecoder.decode(-3154026012893L)));
                    }

                } else {
                    payloadLayout.setVisibility(View.GONE);
                    connectionCard.setVisibility(View.VISIBLE);
                    this.connectionTypeText.setText(this.getString(R.string.ssl_payload));

                }

                // Locked or not, the SNI row ends up visible; only its enabled state and text
                // depend on the lock and the stored SNI.
                if (payloadLocked) {
                    sslLayout.setEnabled(false);
                    this.sslText.setText(StringDecoder.decode(-5361639203037L));
                    this.sslLayout.setVisibility(View.VISIBLE);


                } else {
                    sslLayout.setEnabled(!tunnelIsRunning);

                    String prefSNI = prefsHelper.getValue(StringDecoder.decode(-4992272015581L));

                    if (!prefSNI.equals(StringDecoder.decode(-5430358679773L))) {

                        sslText.setText(prefSNI);
                        this.sslLayout.setVisibility(View.VISIBLE);

                    } else {
                        this.sslText.setText(StringDecoder.decode(-5434653647069L));
                        this.sslLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Returning skips the final setText, which would otherwise replace the label
                // written above on either flag path.
                return;
            // Mode 6 is mode 5 with the proxy row added, and that row is shown on both flag paths.
            case 6:
                if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.connectionTypeText.setText(this.getString(R.string.ssl_payload_proxy) + StringDecoder.decode(-5589272469725L));
                    this.proxyLayout.setVisibility(View.VISIBLE);
                    if (payloadLocked) {
                        payloadEdit.setEnabled(false);
                        payloadEdit.setText(StringDecoder.decode(-5666581881053L));
                    } else {
                        payloadEdit.setEnabled(!tunnelIsRunning);
                        payloadEdit.setText(prefsHelper.getValue(StringDecoder.decode(-3154026012893L)));
                    }

                } else {
                    connectionCard.setVisibility(View.VISIBLE);
                    this.proxyLayout.setVisibility(View.VISIBLE);
                    payloadLayout.setVisibility(View.GONE);
                    this.connectionTypeText.setText(this.getString(R.string.ssl_payload_proxy));
                }


                if (payloadLocked) {
                    sslLayout.setEnabled(false);
                    this.sslText.setText(StringDecoder.decode(-5752481226973L));
                    this.sslLayout.setVisibility(View.VISIBLE);

                } else {
                    sslLayout.setEnabled(!tunnelIsRunning);

                    String prefSNI = prefsHelper.getValue(StringDecoder.decode(-4992272015581L));

                    if (!prefSNI.equals(StringDecoder.decode(-5821200703709L))) {

                        sslText.setText(prefSNI);
                        this.sslLayout.setVisibility(View.VISIBLE);

                    } else {
                        this.sslText.setText(StringDecoder.decode(-5825495671005L));
                        this.sslLayout.setVisibility(View.VISIBLE);
                    }
                }

                return;
            default:
                return;
        }
        // Reached only from the paths that assigned text: mode 2 and mode 1 with
        // their flag set, and modes 3 and 4. Every other path returns early. Java's
        // definite-assignment rule rejects any new case that breaks here without setting it.
        this.connectionTypeText.setText(text);
    }

    /**
     * Sets up the shared PayloadDialog again on each call, then shows it. A selected payload
     * replaces payloadEdit's text only when the flag is clear, which matches the modes where
     * refreshState shows the editable field; otherwise a toast is shown. The chosen text reaches
     * preferences only on the next savePreferences.
     */
    private void showPayloadDialog() {

        payloadDialog.setDialogTitle(StringDecoder.decode(-6117553447133L));
        payloadDialog.setCancelAction(StringDecoder.decode(-6194862858461L), new PayloadDialog.CancelListener() {
            @Override
            public void onAction() {
            }
        });
        payloadDialog.setSelectAction(StringDecoder.decode(-6224927629533L), new PayloadDialog.SelectListener() {
            @Override
            public void onPayloadSelected(String payload) {
                SharedPreferences config = prefsHelper.getPrefs();
                if (!config.getBoolean(StringDecoder.decode(-3072421634269L), true)) {
                    payloadEdit.setText(payload);
                } else {
                    Toast.makeText(MainActivity.this, R.string.custom_payload_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        payloadDialog.showDialog();
    }

    private static void onReviewComplete(Task task) {
    }

    /**
     * Runs when requestReviewFlow completes. On success it keeps the ReviewInfo and launches the
     * flow with it; on failure it does nothing.
     */
    private void launchReview(ReviewManager reviewManager, Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
            this.reviewInfo = request.getResult();
            reviewManager.launchReviewFlow(this, this.reviewInfo).addOnCompleteListener(task -> onReviewComplete(task));
        }
    }

    private static void onRewardEarned(RewardItem reward) {
    }

    /**
     * Runs on the main thread through updateState. It redraws the screen first. Then, only while
     * the tunnel is active and the level is connected or connecting with no server reply yet, it
     * calls showInterstitial, which shows a loaded ad or starts a load.
     */
    private void onTunnelLevel(ConnectionLevel level) {
        refreshState();
        if (StatusLogger.isTunnelActive()) {
            if (level.equals(ConnectionLevel.LEVEL_CONNECTED))
                showInterstitial();
            else if (level.equals(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) {
                showInterstitial();
            }
        }
    }

    /**
     * Requests a new banner when the view exists and ads are enabled. The listener is set again,
     * so the banner becomes visible only after the new ad has loaded.
     */
    private void reloadBannerAd() {
        if (this.bannerAdView != null && TunnelConfig.adsEnabled(this)) {
            Log.d(TAG, StringDecoder.decode(-10339506299101L));
            this.bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (bannerAdView != null)
                        bannerAdView.setVisibility(View.VISIBLE);
                }
            });
            this.bannerAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Requests a rewarded ad only when none is held. The callbacks either store the ad or clear
     * the field, and they reset adLoading in both cases, so after a failed load a later refreshAds
     * can try again.
     */
    private void loadRewardedAd() {
        if (this.rewardedAd == null) {
            this.adLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, AdUnits.REWARDED_ID, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull final RewardedAd rewardedAd) {
                    MainActivity.this.rewardedAd = rewardedAd;
                    Log.d(TAG, StringDecoder.decode(-2694464512221L));
                    MainActivity.this.adLoading = false;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.getMessage());
                    MainActivity.this.rewardedAd = null;
                    MainActivity.this.adLoading = false;
                }
            });
        }
    }

    /**
     * Cancelling stops onTick, so timerSecondsLeft keeps the last rounded value for resumeTimer.
     */
    private void pauseTimer() {
        reconnectTimer.cancel();
        timerIsPaused = true;
    }

    /**
     * Starts a new countdown from the rounded-up seconds. For example, a pause at 3420 ms left
     * resumes with 4 s, so each pause can lengthen the wait by up to about a second.
     */
    private void resumeTimer() {
        startCountdown(timerSecondsLeft);
        timerIsPaused = false;
    }

    /**
     * Shows the held interstitial if there is one. Otherwise it starts a load and shows nothing on
     * this call; a later call may show the ad once it has loaded.
     */
    private void showInterstitial() {
        if (this.interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            loadInterstitialAd();
        }
    }

    /**
     * Without a loaded ad, it logs and returns. The dismiss callback clears the reference and
     * requests a new ad, so a dismissed ad is not shown again. The reward itself is passed to
     * onRewardEarned.
     */
    private void showRewardedAd() {
        if (this.rewardedAd == null) {
            Log.d(StringDecoder.decode(-5907100049629L), StringDecoder.decode(-5924279918813L));
            return;
        }
        this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                MainActivity.this.rewardedAd = null;
                MainActivity.this.loadRewardedAd();
            }
        });
        this.rewardedAd.show(this, reward -> onRewardEarned(reward));
    }

    /**
     * Cancels any earlier countdown, so only one runs at a time, then starts one of seconds × 1000
     * ms that ticks every 50 ms; 10 seconds gives 10000 ms.
     */
    private void startCountdown(long seconds) {
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
        this.reconnectTimer = new CountDownTimer(1000 * seconds, 50) {
            @Override
            public void onTick(long ms) {
                // Rounds the remaining time up to whole seconds: 9950 ms gives 10, and 950 ms
                // gives 1.
                timerSecondsLeft = 1 + (ms / 1000);
            }

            @Override
            public void onFinish() {
                // Marks the countdown as finished, after which onResume no longer restarts it.
                waitingForAd = true;

            }
        }.start();
    }

    /**
     * Makes sure a rewarded ad is held or loading, requests an interstitial, and starts a fresh
     * countdown of VPN_RECONNECT_TIME_AFTER_REWARD seconds.
     */
    private void refreshAds() {
        if (rewardedAd == null && !adLoading) {
            loadRewardedAd();
        }
//        Interstitial Service Start Ads
        loadInterstitialAd();

//      START TIMER ADS
        startCountdown(VPN_RECONNECT_TIME_AFTER_REWARD);
        // Both flags are cleared after the new countdown starts, so onResume treats it as running
        // and unfinished.
        timerIsPaused = false;

        waitingForAd = false;
    }

    /**
     * Static, so other components can make a live MainActivity redraw without holding a reference
     * to it. The action sent is the one that statusReceiver answers with refreshState. Only
     * instances whose receiver is registered, between onCreate and onDestroy, react.
     */
    public static void broadcastUpdate(Context context) {

        Intent intent = new Intent(StringDecoder.decode(-10292261658845L));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setupDrawer(Toolbar toolbar) {
        navigationView = findViewById(R.id.drawerNavigationView);
        drawerLayout = findViewById(R.id.drawerLayoutMain);
        // The toggle ties the toolbar's navigation icon to the drawer and takes two string
        // resources as its open and close descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.cancel);
        drawerLayout.setDrawerListener(drawerToggle);
        // Draws the toggle icon for the drawer's current state; onPostCreate calls this again
        // after any state is restored.
        drawerToggle.syncState();

        PackageInfo packageInfo = DeviceUtils.getPackageInfo(this);
        if (packageInfo != null) {
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            // Formats the version name and version code into the first header view's version text.
            // When package info is null, the header keeps the text from its layout.
            String versionToPrint = String.format(StringDecoder.decode(-6731733770461L), versionName, versionCode);
            View headerView = this.navigationView.getHeaderView(0);
            ((TextView) headerView.findViewById(R.id.nav_headerAppVersion)).setText(versionToPrint);
        }

        this.navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Creates LogAdapter with the same LinearLayoutManager that the RecyclerView uses, and calls
     * initialize only after both are attached.
     */
    public void setupLogAndTabs() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        logAdapter = new LogAdapter(linearLayoutManager, this);
        this.logRecycler = findViewById(R.id.recyclerLog);
        this.logRecycler.setAdapter(this.logAdapter);
        this.logRecycler.setLayoutManager(linearLayoutManager);
        this.logAdapter.initialize();


        this.viewPager = findViewById(R.id.viewpager);
        this.tabLayout = findViewById(R.id.tablayout);
        this.viewPager.setAdapter(new TabPagerAdapter(Arrays.asList(TAB_TITLES)));
        // With three pages, an offscreen limit of 2 keeps every page within range of any selected
        // one, so switching tabs does not drop any of the views that TabPagerAdapter returns.
        this.viewPager.setOffscreenPageLimit(2);
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager creates one tab per page and takes each tab's text from getPageTitle.
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Relies on onCreateOptionsMenu having already set settingsMenuItem and
                // folderMenuItem. Page 2 changes neither the icons nor isMainPageShown, so it keeps
                // the state of the page left last.
                if (index == 0) {
                    MainActivity.this.settingsMenuItem.setIcon(R.drawable.ic_settings);
                    MainActivity.this.folderMenuItem.setVisible(true);
                    MainActivity.this.folderMenuItem.setIcon(R.drawable.ic_config);
                    MainActivity.isMainPageShown = true;
                } else if (index == 1) {
                    MainActivity.this.settingsMenuItem.setIcon(R.drawable.ic_delete_forever_white_24dp);
                    MainActivity.this.folderMenuItem.setVisible(false);
                    MainActivity.isMainPageShown = false;
                }

            }
        });
    }

    /**
     * Returns the stored reconnect delay, or 500 when none is stored.
     */
    public long getReconnectDelay() {
        return this.prefsHelper.getPrefs().getLong(StringDecoder.decode(-6070308806877L), 500);
    }

    /**
     * Issues a new interstitial request on every call. On load, it stores the ad and attaches a
     * callback that, on dismissal, clears it and loads the next one. On failure, it clears the
     * reference and does not retry, leaving the next showInterstitial to request again.
     */
    public void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AdUnits.INTERSTITIAL_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
                MainActivity.this.interstitialAd = interstitialAd;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        MainActivity.this.interstitialAd = null;
                        MainActivity.this.loadInterstitialAd();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                MainActivity.this.interstitialAd = null;
            }
        });
    }

    /**
     * Sets the start button's label and enabled state from the expiry date, the root-block flag
     * and the tunnel state. An expired config is checked first, then root blocking, then the
     * normal labels. In the first two cases the button is disabled, and because startTunnel stops
     * an active tunnel, a running session is ended.
     */
    public void updateStartButton(Button button, Activity activity) {
        String lastConnectionState = StatusLogger.getLastState();
        boolean isTunnelRunning = StatusLogger.isTunnelActive();
        if (button != null) {
            SharedPreferences config = new PrefsHelper(activity).getPrefs();
            // The expiry value defaults to 0 when absent; SecurityChecks.isExpired decides whether
            // that counts as expired.
            if (SecurityChecks.isExpired(config.getLong(StringDecoder.decode(-6547050176733L), 0))) {
                button.setText(R.string.expired);
                button.setEnabled(false);
                if (isTunnelRunning)
                    startTunnel(activity);
            } else {
                int textId = R.string.stop;
                // Root blocking applies only when the config flag is set and SecurityChecks
                // reports a rooted device. In that state the toast appears on every refreshState.
                if (config.getBoolean(StringDecoder.decode(-6611474686173L), false)
                        && SecurityChecks.isRooted(activity)) {
                    textId = R.string.blocked;
                    button.setEnabled(false);
                    Toast.makeText(activity, R.string.error_root_detected, Toast.LENGTH_SHORT).show();
                    if (isTunnelRunning)
                        startTunnel(activity);
                    button.setText(textId);
                } else {
                    // The label starts as stop. If the last state equals the first decoded string,
                    // stop is kept. Otherwise, the second decoded string gives stopping, and an
                    // inactive tunnel gives start. For example, a last state matching neither
                    // string with an active tunnel keeps stop.
                    if (!StringDecoder.decode(-6654424359133L).equals(lastConnectionState)) {
                        if (StringDecoder.decode(-6693079064797L).equals(lastConnectionState)) {
                            textId = R.string.state_stopping;
                        } else if (!isTunnelRunning) {
                            textId = R.string.start;
                        }
                    }
                    button.setText(textId);
                    button.setEnabled(true);
                }
            }
        }
    }

    /**
     * Toggles the tunnel. An active tunnel is stopped through TunnelStopper. Otherwise LaunchVpn
     * is started with a fixed action and, when PrefsHelper reports the launch flag, with one
     * boolean extra set to true.
     */
    public void startTunnel(Activity activity) {
        if (StatusLogger.isTunnelActive()) {
            TunnelStopper.stop(activity);
        } else {
            PrefsHelper prefsUtil = new PrefsHelper(activity);
            Intent intent = new Intent(activity, LaunchVpn.class);
            intent.setAction(StringDecoder.decode(-6263582335197L));
            if (prefsUtil.hasLaunchFlag()) {
                intent.putExtra(StringDecoder.decode(-6379546452189L), true);
            }
            activity.startActivity(intent);
        }

    }

    /**
     * Pager adapter over the three tab views already present in the activity layout. The titles
     * list only supplies labels; the page count is fixed at 3, and positions map by index to tab1,
     * tab2 and tab3.
     */
    public class TabPagerAdapter extends BasePagerAdapter {
        private List<String> pages;

        public TabPagerAdapter(List<String> pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing view rather than inflating or adding one, so the identity test
            // in isViewFromObject matches each page to its view. The position must be 0 to 2, or
            // the array index throws.
            return MainActivity.this.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3}[position]);

        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page object, so comparing references
            // is enough.
            return view == object;
        }
    }
}
