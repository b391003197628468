/*
 * Ties CUEEngine tone listening to a lifecycle owner. The constructor registers the controller as
 * a lifecycle observer: ON_CREATE fetches CUEDataViewModel, observes its data and tone trigger and
 * loads data, ON_START starts listening and reloads, ON_STOP stops listening, and ON_DESTROY
 * releases the engine. startListening, stopListening and setupEngine share the two listening flags
 * under the instance lock, and the data observer restarts listening while a request is
 * outstanding. The static fetchCueTheme path fetches data on its own, posts a ThemeFetchTask to
 * the main thread, and sets the static isCueDataRefreshed flag that every controller reads.
 */
package com.selrodor.live;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import analytics.Analytics;
import app.resource.repository.DefaultConfig;
import app.cue.repository.CUEDataRepository;
import app.cue.repository.CueDataApi;
import app.cue.repository.CueDataCache;
import app.cue.repository.CueDataParser;

@Keep
public class CUEController implements LifecycleObserver {

  @Keep
  public static final int MODE_DEFAULT = 0;

  @Keep
  public static final int MODE_DEMO = 1;

  @Retention(RetentionPolicy.SOURCE)
  @IntDef(value = {MODE_DEFAULT, MODE_DEMO})
  @Keep
  public @interface Mode {
  }

  private static final String TAG = "CUEController";

  private static final boolean DEBUG = false;

  /**
   * Both permissions are requested together, although checkPermissions tests only RECORD_AUDIO.
   */
  private static final String[] CAPTURE_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
  private final Context mContext;
  private final ViewModelStoreOwner mViewModelStoreOwner;

  private final LifecycleOwner mLifecycleOwner;

  private CUEDataViewModel mViewModel;

  private boolean isListeningRequested = false;
  private boolean isListeningStarted = false;

  private final CUEPermissionController mPermissionController;

  /**
   * Selects the key source in getApiKey; change it only through setMode.
   */
  private int mMode = MODE_DEFAULT;

  /**
   * The first delivery in the process, unless fetchCueTheme already set the flag, triggers one
   * extra loadData(false); each delivery restarts listening while a request is outstanding.
   */
  private final Observer<CUEData> mCueDataObserver = data -> {
    if (!isCueDataRefreshed) {
      isCueDataRefreshed = true;
      mViewModel.loadData(false);
    }

    if (isListening()) {
      startListening();
    }
  };

  /**
   * Static, so a single refresh is shared by all controllers and the theme prefetch.
   */
  private static boolean isCueDataRefreshed = false;

  private final Observer<CUETone> mTriggerObserver = LiveDataUtils.createDumbObserver();

  /**
   * Controller for listening for CUE Tones via device microphone.
   */
  @Keep
  public CUEController(FragmentActivity activity, CUEPermissionController permissionController) {
    this(activity, permissionController, null);
  }

  /**
   * Controller for listening for CUE Tones via device microphone.
   */
  @Keep
  public CUEController(FragmentActivity activity, CUEPermissionController permissionController, String cueApiKey) {
    // The activity serves as both the view-model store and the lifecycle owner.
    this(activity.getApplicationContext(), activity, activity, permissionController, cueApiKey);
  }

  /**
   * Controller for listening for CUE Tones via device microphone.
   */
  @Keep
  public CUEController(Context context, ViewModelStoreOwner viewModelStoreOwner, LifecycleOwner lifecycleOwner, CUEPermissionController permissionController, String cueApiKey) {
    CUEInitializer.init(context, cueApiKey);

    mContext = context.getApplicationContext();
    mViewModelStoreOwner = viewModelStoreOwner;
    mLifecycleOwner = lifecycleOwner;

    mPermissionController = permissionController;

    // Registered last; if the owner is already started, Lifecycle replays ON_CREATE and then
    // ON_START, so onCreated always sets mViewModel before onStart uses it.
    lifecycleOwner.getLifecycle().addObserver(this);
  }

  /**
   * Pre-fetches the CUE Client configuration / theme.
   */
  public static void fetchCueTheme(Context context) {
    fetchCueTheme(context, null);
  }

  /**
   * Pre-fetches the CUE Client configuration / theme.
   */
  public static void fetchCueTheme(Context context, String cueApiKey) {
    fetchCueTheme(context, cueApiKey, null);
  }


  /**
   * Pre-fetches the CUE Client configuration / theme.
   */
  public static void fetchCueTheme(Context context, String cueApiKey, ThemeFetchCallback callback) {
    CUEInitializer.init(context, cueApiKey);

    // With a null key only the initializer runs, so the one-argument form never fetches.
    if (cueApiKey == null) {
      return;
    }

    LiveData<CUEData> liveData = new CUEDataRepository(
        context,
        new CueDataCache(context),
        new CueDataApi(context),
        new CueDataParser(new Analytics(context))
    ).fetch(cueApiKey);
    // Set so that a controller's first data delivery skips its extra refresh.
    isCueDataRefreshed = true;

    // observeForever must be called on the main thread, so the observer is attached from a posted
    // task.
    new Handler(Looper.getMainLooper()).post(new ThemeFetchTask(liveData, context, callback, cueApiKey));
  }

  private boolean checkPermissions() {
    return mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private String getApiKey(Context context) {
    // Demo mode prefers the data's demo key and falls back to the bundled resource when it is
    // missing or empty.
    if (mMode == MODE_DEFAULT) {
      return DefaultConfig.INSTANCE.apiKey();
    } else {
      CUEData data = mViewModel.getCueData().getValue();
      if (data != null && !TextUtils.isEmpty(data.getDemoApiKey())) {
        return data.getDemoApiKey();
      } else {
        return mContext.getString(R.string.cue_demo_api_key);
      }
    }
  }

  private synchronized boolean setupEngine(Context context) {
    if (!checkPermissions()) {
      Log.e(TAG, "CUE Engine Setup Failure: RECORD_AUDIO Permission Not Granted");

      // Permissions are requested only when the microphone screen is enabled; either way setup
      // reports failure.
      if (mContext.getResources().getBoolean(BoolIds.cue_show_microphone_screen)) {
        mPermissionController.requestPermissions(CAPTURE_PERMISSIONS);
      }

      return false;
    }

    CUEEngine engine = CUEEngine.getInstance();
    // Stops any running session before configuring the engine with the key for the current mode.
    engine.stopListening();
    engine.setupWithAPIKey(context, getApiKey(context));

    if (!engine.isReady()) {
      Log.e(TAG, "CUE Engine Setup Failure");
      return false;
    }

    return true;
  }

  /**
   * Are we currently listening?
   *
   * @return true if listening
   */
  public boolean isListening() {
    // Also true after a request whose engine start failed, which lets mCueDataObserver retry;
    // stopListening clears the request.
    return isListeningRequested || isListeningStarted;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void onCreated() {
    mViewModel = new ViewModelProvider(mViewModelStoreOwner).get(CUEDataViewModel.class);

    // live data observers
    LiveData<CUEData> data = mViewModel.getCueData();
    LiveDataUtils.reObserve(data, mLifecycleOwner, mCueDataObserver);

    LiveData<CUETone> cueToneLiveData = new ViewModelProvider(mViewModelStoreOwner,
        new CUEViewModelFactory(mViewModel)).get(CUEToneViewModel.class).getTrigger();
    LiveDataUtils.reObserve(cueToneLiveData, mLifecycleOwner, mTriggerObserver);

    mViewModel.loadData(false);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy() {
    CUEEngine.getInstance().release();
    mLifecycleOwner.getLifecycle().removeObserver(this);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    startListening();

    mViewModel.loadData(true);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop() {
    stopListening();
  }

  public void setMode(int mode) {
    if (mMode == mode) {
      return;
    }
    mMode = mode;

    // Read before stopListening clears both flags.
    boolean wasListening = isListening();
    stopListening();
    // Reconfigures with the new mode's key even when nothing was listening; startListening then
    // finds the engine ready and skips setup.
    setupEngine(mContext);
    if (wasListening) {
      startListening();
    }
  }

  /**
   * Start Listening for CUE Tones.
   *
   * @return false if permissions are not granted or the engine could not be set up, otherwise true.
   */
  @Keep
  public synchronized boolean startListening() {
    // Returns before recording a request, so data deliveries will not retry while permission is
    // missing.
    if (!checkPermissions()) {
      return false;
    }

    isListeningRequested = true;

    // Setup runs only when the engine is not ready; a failure leaves the request set, so a later
    // data delivery retries.
    if (!CUEEngine.getInstance().isReady() && !setupEngine(mContext)) {
      return false;
    }

    CUEEngine.getInstance().startListening();
    isListeningStarted = true;
    return true;
  }

  /**
   * Stop Listening for CUE Tones.
   */
  @Keep
  public synchronized void stopListening() {
    // Withdraws the request, so neither a data delivery nor setMode starts listening again.
    isListeningRequested = false;
    if (!isListeningStarted) {
      return;
    }

    CUEEngine.getInstance().stopListening();
    isListeningStarted = false;
  }

  /**
   * Called once, with the key passed to fetchCueTheme, after the first non-null data arrives.
   */
  public interface ThemeFetchCallback {
    void onThemeFetched(String apiKey);
  }
}
