/*
 * Hosts the CUE screens inside a navigation drawer and rebuilds that drawer from CUEData. onCreate
 * wires up the drawer, finds the CUEFragment host and observes the view model's CUEData; each
 * non-null delivery rebuilds the menu, header colour, logo and QR code, then signals the optional
 * idling resource. Choosing a built-in drawer item only records the choice and closes the drawer,
 * and onDrawerClosed then swaps the screen; custom items open a web page at once. mCueData keeps
 * the last delivered data so that a selection can map custom item ids back to its custom menu.
 */
package com.selrodor.live;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.test.espresso.IdlingResource;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEWebFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEMenuItem;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;

import animation.LottieColorUtils;
import app.cue.content.CueContentLocalizer;
import app.cue.content.CueResourcesUtils;
import idling.CueDataIdlingResource;
import imagecache.ImageCacheManager;
import typeface.TypefaceHelper;

@Keep
public class CUEActivity extends AppCompatActivity
    implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener, LifecycleObserver {

  public static final String EXTRA_CUE_TRIGGER = "arg:trigger";

  public static final String EXTRA_CUE_API_KEY = "arg:api_key";

  /**
   * Boolean parameter which controls the display of the navigation drawer menu
   */
  public static final String EXTRA_CUE_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu";

  public static final String EXTRA_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";

  public static final String EXTRA_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";

  private static final String TAG = "CUEMainActivity";

  /**
   * Set by onNavigationItemSelected when the chosen item differs from the current one;
   * onDrawerClosed acts on it and then clears it.
   */
  private boolean mSwitchLayout = false;
  /**
   * Starts at the live screen, so choosing Live first sets no switch.
   */
  private int mCurrentNavPosition = R.id.nav_live;

  private DrawerLayout mDrawerLayout;

  /**
   * Screen host found in onCreate; every screen change goes through its switchFragment.
   */
  private CUEFragment mCUEFragment;

  /**
   * Null until the first delivery, and until then custom menu selections do nothing.
   */
  private CUEData mCueData;

  private NavigationView navigationView;

  private View logoBackground;
  private ImageView logo;
  private LottieAnimationView cueNavigationAnimation;
  private SimpleDraweeView qrCodeImage;

  /**
   * Null values are dropped because onCueData takes non-null data.
   */
  private final Observer<CUEData> mDataObserver = data -> {
    if (data != null) {
      onCueData(data);
    }
  };

  /**
   * Created only when IdlingConfig.enabled is set; otherwise null, so getDataIdlingResource
   * returns null and onCueData skips the signal.
   */
  private final CueDataIdlingResource mDataIdlingResource = IdlingConfig.enabled.get() ? new CueDataIdlingResource() : null;

  public IdlingResource getDataIdlingResource() {
    return mDataIdlingResource;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cue_activity_main);

    initNavigationDrawer();

    mCUEFragment = (CUEFragment) getSupportFragmentManager().findFragmentById(R.id.cue_fragment);

    // The view model is scoped to this activity, so the data survives configuration changes.
    LiveData<CUEData> cueData = ViewModelProviders.of(this).get(CUEDataViewModel.class).getCueData();
    LiveDataUtils.reObserve(cueData, this, mDataObserver);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer, then lets the fragments handle it, and only then falls
    // back to the default behaviour.
    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(GravityCompat.START);
    } else if (!SupportFragmentUtils.handleBackPress(getSupportFragmentManager())) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar home button opens the drawer.
    if (item.getItemId() == android.R.id.home) {
      mDrawerLayout.openDrawer(GravityCompat.START);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    try {
      int id = item.getItemId();
      CUEMenuItem[] customMenu = mCueData != null ? mCueData.getCustomMenu() : null;
      // Custom items are added with ids 1 to length, so id 2 maps to customMenu[1]; larger ids
      // skip the web page.
      if (customMenu != null && id <= customMenu.length) {
        String title = customMenu[id - 1].getTitle();
        String url = customMenu[id - 1].getUrl();
        mCUEFragment.switchFragment(CUEWebFragment.newInstance(url, title));
      }

      // Built-in items are not switched here; the switch waits for onDrawerClosed.
      item.setChecked(true);

      // For example, choosing Help while on Live sets the flag; choosing Live again leaves it
      // false.
      mSwitchLayout = mCurrentNavPosition != item.getItemId();
      mCurrentNavPosition = item.getItemId();
    } finally {
      // The drawer closes even if the web fragment switch throws.
      mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    return true;
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    if (!mSwitchLayout) {
      return;
    }

    // A custom item id such as 2 matches none of these branches, so only its web page opened
    // during selection stays shown.
    if (mCurrentNavPosition == R.id.nav_live) {
      mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
    } else if (mCurrentNavPosition == R.id.nav_demo) {
      mCUEFragment.switchFragment(CUEDemoListFragment.newInstance());
    } else if (mCurrentNavPosition == R.id.nav_help) {
      mCUEFragment.switchFragment(CUEHelpFragment.newInstance());
    } else if (mCurrentNavPosition == R.id.nav_info) {
      mCUEFragment.switchFragment(CUEInfoFragment.newInstance());
    }

    mSwitchLayout = false;
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerOpened(View drawerView) {
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  /**
   * Clears the image caches when memory runs critically low, if enabled.
   */
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    // Caches are cleared only at the critical level and only when the resource flag allows it.
    if (level == TRIM_MEMORY_RUNNING_CRITICAL
        && getResources().getBoolean(BoolIds.cue_clean_fresco_cache_on_low_memory)) {
      if (ImageCacheManager.isInitialized()) {
        ImageCacheManager.getPipeline().clearCaches();
      }
    }
  }

  private boolean hasNavigationMenu() {
    Bundle bundle = getIntent().getExtras();
    // No extras or a missing flag both mean no menu.
    return bundle != null && bundle.getBoolean(EXTRA_CUE_ENABLE_NAVIGATION_MENU, false);
  }

  private void initNavigationDrawer() {
    mDrawerLayout = findViewById(R.id.cue_drawer_layout);
    mDrawerLayout.addDrawerListener(this);
    navigationView = findViewById(R.id.cue_navigation_view);
    navigationView.setNavigationItemSelectedListener(this);
    navigationView.setItemIconTintList(null);
    cueNavigationAnimation = findViewById(R.id.cue_navigation_animation);
    qrCodeImage = findViewById(R.id.qr_code_image);

    // Without the extra, the drawer cannot be swiped open.
    if (!hasNavigationMenu()) {
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // The header views stay null when the navigation view has no header; updateNavigationDrawer
    // checks logo and logoBackground for that.
    if (navigationView.getHeaderCount() > 0) {
      logoBackground = navigationView.getHeaderView(0).findViewById(R.id.cue_navigation_header);
      logo = navigationView.getHeaderView(0).findViewById(R.id.cue_navigation_image);
      logo.setImageResource(R.drawable.cue_header);
    }
  }

  private void onCueData(@NonNull CUEData cueData) {
    updateNavigationDrawer(cueData);

    if (mDataIdlingResource != null) {
      mDataIdlingResource.onDataReceived(cueData);
    }
  }

  private void updateNavigationDrawer(@Nullable CUEData cueData) {
    this.mCueData = cueData;
    // A colour is derived even for null data and is used for the header, the animation and every
    // menu icon.
    int color = CueContentLocalizer.getPrimaryColor(this, cueData);

    if (logoBackground != null) {
      logoBackground.setBackgroundColor(color);
    }

    // With a QR code image the animation is hidden, and without one the reverse.
    if (cueData != null && cueData.getQrCodeImage() != null) {
      qrCodeImage.setVisibility(View.VISIBLE);
      cueNavigationAnimation.setVisibility(View.GONE);
      qrCodeImage.setImageURI(cueData.getQrCodeImage());
    } else {
      qrCodeImage.setVisibility(View.GONE);
      cueNavigationAnimation.setVisibility(View.VISIBLE);
      LottieAnimationView animationView = findViewById(R.id.cue_navigation_animation);
      LottieColorUtils.applyColor(animationView, color);
    }

    String logoImageUrl = cueData != null ? cueData.getClientImageUrl() : null;
    if (logo != null) {
      // An empty or missing URL falls back to the bundled header image.
      if (!TextUtils.isEmpty(logoImageUrl)) {
        Glide.with(this).load(logoImageUrl).into(logo);
      } else {
        logo.setImageResource(R.drawable.cue_header);
      }
    }

    Menu menu = navigationView.getMenu();
    // Clearing and reinflating on each delivery keeps custom items from earlier data from piling
    // up.
    menu.clear();
    getMenuInflater().inflate(MenuIds.main_drawer_view, menu);

    String[] defaultMenu = getResources().getStringArray(ArrayIds.cue_menu);
    // Both arrays must have at least as many entries as the inflated menu has items, because the
    // loop below indexes them by position.
    String[] menuNames = cueData != null ? cueData.getMenuTexts() : defaultMenu;

    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Without data, every inflated item keeps its visibility.
      if (cueData != null) {
        item.setVisible(cueData.shouldEnableMenuItem(i));
      }
      // Each null entry falls back on its own, so a data array with only the first title set still
      // shows default titles for the rest.
      if (menuNames[i] != null) {
        item.setTitle(menuNames[i]);
      } else {
        item.setTitle(defaultMenu[i]);
      }

      // Each inflated icon must be a LayerDrawable with a cue_menu_color layer, or these casts
      // fail.
      LayerDrawable icon = (LayerDrawable) item.getIcon();
      ColorDrawable selected = (ColorDrawable) icon.findDrawableByLayerId(R.id.cue_menu_color);
      selected.setColor(color);
    }

    // Runs after the visibility loop, so it hides the demo item even when the data enables it.
    boolean isMicrophoneScreenVisible = getResources().getBoolean(BoolIds.cue_show_microphone_screen);
    if (!isMicrophoneScreenVisible) {
      MenuItem item = menu.findItem(R.id.nav_demo);
      item.setVisible(false);
    }

    // custom menu items get ids starting at 1, matching their index + 1
    CUEMenuItem[] customMenu = cueData != null ? cueData.getCustomMenu() : null;
    if (customMenu != null) {
      int groupSize = customMenu.length;
      for (int i = 0, order = 1; i < groupSize; i++, order++) {
        CUEMenuItem cueMenuItem = customMenu[i];
        String caption = cueMenuItem.getTitle();

        // Passing menu.size() as the order appends each custom item after the existing ones.
        MenuItem item = menu.add(R.id.navigation_group, order, menu.size(), caption);
        // A bundled icon shows until the remote one loads.
        item.setIcon(R.drawable.cue_menu_live);

        String iconUri = cueMenuItem.getIcon();
        if (!TextUtils.isEmpty(iconUri)) {
          CueResourcesUtils.loadDrawable(this, iconUri, drawable -> {
            if (drawable != null) {
              // The loaded icon is applied through runOnUiThread.
              runOnUiThread(() -> item.setIcon(drawable));
            }
            return null;
          });
        }
      }
    }

    // Runs last so that custom items get the typeface too.
    for (int i = 0; i < menu.size(); i++) {
      TypefaceHelper.apply(this, menu.getItem(i), 6);
    }
  }
}
