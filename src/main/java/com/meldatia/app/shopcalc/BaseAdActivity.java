/*
 * Base for the app's full-screen screens: it gathers ad consent, loads banner and interstitial
 * ads, sizes views from the display metrics and stores preferences. onCreate sets window flags and
 * orientation, reads the display metrics, then starts consent; when consent allows ads,
 * initConsent or the consent-form callback calls initAds, which loads both ads once. The class is
 * also a Runnable posted on the content view every ten seconds, clearing keep-screen-on once the
 * idle time passes keepAlive. refreshKeepAlive resets that idle clock on each touch, click and
 * resume, reading the timeout from the static prefs that onCreate assigns.
 */
package com.meldatia.app.shopcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base activity class for screens that may display banner and interstitial ads.
 */
public abstract class BaseAdActivity extends AppCompatActivity implements Runnable {

    /**
     * Shared time unit: keep-alive minutes and the interstitial's half-minute start delay are both
     * derived from it.
     */
    public static final int MILLIS_ONE_MINUTE = 60000;

    AdRequest adRequest = null;
    /**
     * Filled by readDisplayMetrics and updateAdSize; all are raw pixel values.
     */
    int baseFontSize, screenWidth, screenHeight, shortSide, adHeight;
    DisplayMetrics displayMetrics;
    public ConsentInformation consentInfo;
    /**
     * Used only as the 1-based character position checked in the vendor consent string.
     */
    private final int PERSONALIZED_ADVERT_ID = 755;
    private static final String TAG = "calcdev";
    float density, fontScales[] = new float[]{0.4f, 0.6f, 0.8f, 1.0f, 1.3f, 1.6f, 2.0f};
    /**
     * Stays false unless a subclass sets it before initAds runs; while false, loadBannerAd adds no
     * banner.
     */
    boolean bannerEnabled = false;
    // keep awake for 2 minutes
    private int keepAlive = 120000;
    /**
     * Period at which run re-posts itself, so the screen may stay on up to ten seconds past
     * keepAlive.
     */
    private static int checkIntervalMs = 10000;
    private View contentView = null;
    /**
     * Uptime clock, so wall-clock changes do not shorten or stretch the idle timeout.
     */
    private long lastInteractionTime = SystemClock.uptimeMillis();

    /**
     * Static, and assigned in onCreate, so the pref helpers and onResume need onCreate to have run
     * first.
     */
    public static SharedPreferences prefs;
    Activity activity = this, host = this;
    LinearLayout adContainer;
    private AdSize adSize;
    private InterstitialAd mInterstitialAd;
    /**
     * Creation time, used by showInterstitialAd to hold back interstitials for the first thirty
     * seconds.
     */
    long startTime = System.currentTimeMillis();
    public boolean buyClicked = false;

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.75 gives 392 dp, and the SDK chooses a height for that width in the current
     * orientation.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size for the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(this, adWidth);
    }

    /**
     * Each id gets the same width, height and font size; zero values leave that setting unchanged.
     */
    void applyLayoutToViews(int[] viewIds, int w, int h, int fontSize) {
        for (int vid : viewIds) {
            applyLayoutParams(findViewById(vid), w, h, fontSize);
        }
    }

    public void showMessageRes(int resId) {
        showMessage(getString(resId));
    }

    /**
     * Prefers a Snackbar anchored on layoutMain and falls back to a Toast when the screen has no
     * such view.
     */
    public void showMessage(CharSequence s) {
        View v = findViewById(R.id.layoutMain);
        if (v != null)
            Snackbar.make(v, s, Snackbar.LENGTH_SHORT).show();
        else
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    protected void setTiledBackground(View view, int res) {
        view.setBackgroundResource(res);
        Drawable drawable = view.getBackground();

        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable b = (BitmapDrawable) drawable;

            // Without mutate, the tile mode would also change other drawables loaded from the same
            // resource.
            b.mutate(); // make sure that we aren't sharing state anymore
            b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is on disk before the next line runs.
        editor.commit();
    }

    void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    void setTextFromResource(int id, int resId) {
        setHtmlText(id, getResources().getString(resId));
    }

    /**
     * Text is parsed as HTML, so tags in string resources become styling.
     */
    void setHtmlText(int id, String text) {
        View v = findViewById(id);
        if (v instanceof TextView)
            ((TextView) v).setText(Html.fromHtml(text));
        else if (v instanceof CheckBox)
            ((CheckBox) v).setText(Html.fromHtml(text));
    }

    void setTextSizeById(int vid, int pixels) {
        setViewTextSize(findViewById(vid), pixels);
    }

    /**
     * Sizes are set in raw pixels, not sp, so the caller's pixel values apply without font
     * scaling.
     */
    void setViewTextSize(View view, int pixels) {
        if (view instanceof TextView)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        else if (view instanceof Button)
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        else if (view instanceof EditText)
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        else if (view instanceof AutoCompleteTextView)
            ((AutoCompleteTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        else if (view instanceof CheckBox)
            ((CheckBox) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }

    String getResString(int resId) {
        return getResources().getString(resId);
    }

    View findViewByName(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
    }

    void hideView(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    void showView(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    void hideViews(int... ids) {
        for (int i : ids)
            findViewById(i).setVisibility(View.GONE);
    }

    void showViews(int... ids) {
        for (int i : ids)
            findViewById(i).setVisibility(View.VISIBLE);
    }

    void setViewSize(View view, int w, int h) {
        applyLayoutParams(view, w, h, 0);
    }

    void setViewSizeById(int vid, int w, int h, int fontSize) {
        applyLayoutParams(findViewById(vid), w, h, fontSize);
    }

    /**
     * The view must already have layout params. Only positive sizes are applied, so layout
     * constants such as MATCH_PARENT (-1) cannot be set here; they are left as they are.
     */
    void applyLayoutParams(View view, int w, int h, int fontSize) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (w > 0) p.width = w;
        if (h > 0) p.height = h;
        view.setLayoutParams(p);
        if (fontSize > 0)
            setViewTextSize(view, fontSize);
    }

    /**
     * Click handler shared by subclasses; any click counts as activity for the keep-alive timer.
     */
    public void onClick(View v) {
        refreshKeepAlive();
    }

    public int getAdHeight() {
        return buildAdSize().getHeightInPixels(this);
    }

    boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and before any content is added,
        // since the title feature cannot be requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = getSharedPreferences("com.meldatia.app.shopcalc.prefs", MODE_PRIVATE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyOrientation();
        super.onCreate(savedInstanceState);

        adContainer = findViewById(R.id.adViewContainer);
        readDisplayMetrics();
        initConsent();

        this.contentView = findViewById(android.R.id.content);
        contentView.setKeepScreenOn(true);

        // Starts the keep-alive polling loop; it re-posts itself until onDestroy removes the
        // callbacks.
        run();
    }

    /**
     * Consent status is updated asynchronously, so the canRequestAds check below sees the state
     * stored from an earlier session; the success callback may later call initAds again, which the
     * adsStarted flag turns into a no-op.
     */
    public void initConsent() {
        this.consentInfo = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    requestConsentInfo();
                },
                formError -> {
                    logConsentError(formError);
                });

        if (this.consentInfo.canRequestAds()) {
            // we can make any ad requests.
            initAds();
        } else {
            // cannot request ads as consent has not been gathered.
            destroyBannerAd();
        }
    }

    /**
     * A form error or a refusal both end in destroyBannerAd; only a clean result with consent
     * skips it by returning after initAds. A refusal also shows the ad-required dialog first.
     */
    private void requestConsentInfo() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
            if (formError == null) {
                if (hasAdConsent(activity)) {
                    initAds();
                    return;
                } else {
                    showAdRequiredDialog();
                }
            }
            destroyBannerAd();
        });
    }

    /**
     * Not cancelable, so the user must upgrade, exit or allow ads. Upgrade opens the buy link in
     * the Play Store and finishes, Exit ends the process, and Allow clears the stored consent and
     * recreates the activity.
     */
    public void showAdRequiredDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ads_not_running)
                .setMessage(R.string.this_app_is_ad_supported)
                .setCancelable(false)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            buyClicked = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.buy_url)));
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                        } catch (Exception e) {
                            // in case google play is not installed/running
                        }
                        // Runs even when the store could not be opened, so the screen closes
                        // either way.
                        finish();
                    }

                })
                .setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.allow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetConsentAndRestart();
                    }
                }).show();
    }

    /**
     * Removes every IABTCF_ key from the default preferences, where the TCF consent data is
     * stored; commit is synchronous, so recreate starts with no stored consent and the form is
     * shown again.
     */
    public void resetConsentAndRestart() {
        final String consentPrefixString = "IABTCF_";

        // Reset the consent
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(consentPrefixString)) {
                editor.remove(key);
            }
        }
        editor.commit();

        recreate();
    }

    private static void logConsentError(FormError formError) {
        Log.i(TAG, "requestConsentError Failed " + formError.getMessage());
    }

    /**
     * getAndSet makes the SDK start and both ad loads happen at most once per activity instance,
     * however many consent paths call this.
     */
    public void initAds() {
        if (adsStarted.getAndSet(true)) {
            return;
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);

        loadInterstitialAd();
        loadBannerAd();
    }

    /**
     * Skips loading on test-lab devices, and when an ad is already held. The held reference is
     * cleared after dismissal or a failed show, so the next call loads a fresh ad.
     */
    public void loadInterstitialAd() {
        if (isTestLab()) {
            this.mInterstitialAd = null;
            return;
        }
        if (mInterstitialAd != null) {
            return;
        }

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Handle the error
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd mInterstitialAd) {
                BaseAdActivity.this.mInterstitialAd = mInterstitialAd;

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the ad reference to null so you don't show the ad a second time.
                        BaseAdActivity.this.mInterstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        BaseAdActivity.this.mInterstitialAd = null;
                    }
                });
            }
        });
    }

    /**
     * Shows nothing in the first 30000 ms after creation (MILLIS_ONE_MINUTE / 2), or when no
     * loaded ad is held.
     */
    public void showInterstitialAd() {
        if ((System.currentTimeMillis() - startTime) < (MILLIS_ONE_MINUTE / 2))
            return;
        if (mInterstitialAd != null)
            mInterstitialAd.show(this);
    }

    @Override
    public void onDestroy() {
        destroyBannerAd();
        // Stops the self-reposting run loop so it no longer holds a reference to this destroyed
        // activity.
        contentView.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) bannerAd.pause();
    }

    public static final String EXIT_MODE_PREF = "EXIT_MODE";

    /**
     * EXIT_MODE defaults to true when missing; while it is true, any resume finishes the activity
     * and exits the process. Only when it is false does resume restart the keep-alive timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
        boolean exitMode = prefs.getBoolean(EXIT_MODE_PREF, true);
        if (exitMode) {
            super.finish();
            finish();
            System.exit(0);
        } else
            refreshKeepAlive();
    }

    /**
     * Inline banner ad stuff
     */
    public final AtomicBoolean adsStarted = new AtomicBoolean(false);

    /**
     * Any existing banner is destroyed first, so repeated calls leave one AdView in the container.
     * The size is computed before the AdView is built, because setAdSize has to come before
     * loadAd.
     */
    void loadBannerAd() {
        if (isTestLab())
            return;
        if (bannerAd != null)
            destroyBannerAd();

        if (!bannerEnabled || adContainer == null)
            return;

        adContainer.removeAllViews();
        updateAdSize();
        bannerAd = new AdView(this);
        bannerAd.setAdSize(adSize);
        bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(bannerAd);
        adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, and false for a missing (null)
     * setting.
     */
    boolean isTestLab() {
        String testLabSetting =
                Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return Boolean.valueOf(testLabSetting);
    }

    /**
     * Exceptions are swallowed, so a screen without adViewContainer (null adContainer) does not
     * crash when removeAllViews is called.
     */
    void destroyBannerAd() {
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
                adRequest = null;
            }
            adContainer.removeAllViews();
        } catch (Exception e) {
        }
    }

    AdView bannerAd = null;

    /**
     * Makes the container exactly as tall as the adaptive banner, leaving its width unchanged.
     */
    public void updateAdSize() {
        adSize = buildAdSize();
        adHeight = getAdHeight();

        setViewSize(adContainer, 0, adHeight);
    }

    /**
     * A missing flag reads as 0, so GDPR counts as not applying.
     */
    public boolean isGdprApplies(SharedPreferences pref) {
        return (pref.getInt("IABTCF_gdprApplies", 0) == 1);
    }

    /**
     * Outside GDPR this always allows ads. Inside it, the vendor string needs '1' at position 755,
     * and the purpose string needs '1' at positions 1, 3 and 4; missing strings default to empty
     * and fail.
     */
    public boolean hasAdConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!isGdprApplies(prefs)) {
            return true;
        }

        String publisherPurposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsentString = prefs.getString("IABTCF_VendorConsents", "");
        return (hasConsentAt(vendorConsentString, PERSONALIZED_ADVERT_ID)
                && hasAllPurposes(publisherPurposeConsents, 1, 3, 4));
    }

    /**
     * Returns true for an empty id list.
     */
    private boolean hasAllPurposes(String purposeConsentString, int... requiredPurposeIds) {
        for (int purposeId : requiredPurposeIds) {
            if (!hasConsentAt(purposeConsentString, purposeId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions are 1-based: for "1011", position 3 checks charAt(2), which is '1', so it returns
     * true; position 5 fails the length test and returns false.
     */
    public boolean hasConsentAt(String consentString, int position) {
        return consentString.length() >= position
                && consentString.charAt(position - 1) == '1';
    }

    /**
     * Any stored value other than portrait or landscape lets the sensor decide; a missing pref
     * means portrait.
     */
    void applyOrientation() {
        String ori = prefs.getString("ORIENTATION", "portrait");
        if (ori.equals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (ori.equals("landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    void readDisplayMetrics() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        shortSide = Math.min(screenWidth, screenHeight);

        // densityDpi / 160 gives the dp scale; for example, 440 dpi gives 2.75.
        density = displayMetrics.densityDpi / 160.0f;
        // A 1080x1920 screen gives shortSide 1080 and baseFontSize 54 px, so text scales with the
        // narrow side in either orientation.
        baseFontSize = shortSide / 20;
    }

    @Override
    public void onUserInteraction() {
        refreshKeepAlive();
        super.onUserInteraction();
    }

    /**
     * KEEP_ALIVE_TIME holds "always", "auto" or a whole number of minutes; any other text makes
     * parseInt throw. "5" gives 300000 ms. The "always" branch only adds the window flag and does
     * not reset the idle clock.
     */
    void refreshKeepAlive() {
        String keepAliveOption = prefs.getString("KEEP_ALIVE_TIME", "2");
        if (keepAliveOption.equals("always")) {
            // Always
            host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (keepAliveOption.equals("auto")) {
                // Auto
                keepAlive = MILLIS_ONE_MINUTE * 2;
            } else {
                int minutes = Integer.parseInt(keepAliveOption);
                keepAlive = minutes * MILLIS_ONE_MINUTE;
            }
            contentView.setKeepScreenOn(true);
            lastInteractionTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void run() {
        // The view-level keep-screen-on is cleared once idle time passes keepAlive, but a window
        // flag added by the "always" option stays set.
        if ((SystemClock.uptimeMillis() - lastInteractionTime) > keepAlive) {
            contentView.setKeepScreenOn(false);
        }
        contentView.postDelayed(this, checkIntervalMs);
    }

}
