package app.cue.content;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.selrodor.live.R;
import com.selrodor.live.model.lightshow.LightShow;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import lightshow.FlashAnimation;

/**
 * Effects of light show steps on the screen and the phone: colours, images, links, sound and
 * vibration.
 */
public final class LightShowUtils {

    private static final String TAG = "LightShowUtils";

    private static final long VIBRATION_MS = 300;

    private LightShowUtils() {
    }

    /**
     * Plays a bundled raw sound, or the downloaded copy of a remote one, at volume from seekMs on.
     *
     * @return the playing player, or null when the remote sound is not downloaded yet
     */
    @Nullable
    public static MediaPlayer playSound(Context context, String mediaPath, float volume, long seekMs) {
        MediaPlayer player;
        if (CueResourcesUtils.isLocalResource(context, mediaPath)) {
            player = MediaPlayer.create(context, CueResourcesUtils.getResourceId(context, mediaPath));
            if (player == null) {
                return null;
            }
        } else {
            File file = new File(getFilePath(context, mediaPath));
            if (!file.exists()) {
                return null;
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(file.getPath());
                player.prepare();
            } catch (IOException e) {
                Log.w(TAG, "Cannot play " + mediaPath, e);
                player.release();
                return null;
            }
        }
        player.setVolume(volume, volume);
        player.seekTo((int) seekMs);
        player.start();
        return player;
    }

    /**
     * The file the downloaded copy of a remote sound is kept in: cache/audio/&lt;hash&gt;-&lt;name&gt;.
     */
    public static String getFilePath(Context context, String url) {
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + "-" + Uri.parse(url).getLastPathSegment()).getPath();
    }

    /**
     * Gives the view the animation's colour and opacity; animated, the colour fades there from its
     * current colour (the base colour when it has none). A new flash stops one still fading.
     */
    public static void flash(View view, FlashAnimation animation, @ColorInt int baseColor, boolean animated) {
        if (view.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) view.getTag()).cancel();
        }
        view.setAlpha(animation.alpha);
        if (!animated) {
            view.setBackgroundColor(animation.color);
            return;
        }
        Drawable background = view.getBackground();
        int from = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : baseColor;
        ValueAnimator animator = ValueAnimator.ofArgb(from, animation.color);
        animator.setDuration(animation.duration);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        view.setTag(animator);
        animator.start();
    }

    /**
     * Loads the image (bundled or remote) into the view at the animation's opacity, fading it in
     * when animated.
     */
    public static void showImage(ImageView view, String url, @Nullable FlashAnimation animation, boolean animated) {
        CueResourcesUtils.loadDrawable(view.getContext(), url, drawable -> {
            Runnable show = () -> {
                float alpha = animation == null ? 1f : animation.alpha;
                view.setImageDrawable(drawable);
                if (animated) {
                    view.setAlpha(0f);
                    view.animate().alpha(alpha).setDuration(animation.duration).start();
                } else {
                    view.setAlpha(alpha);
                }
            };
            // Remote images arrive on an image pipeline thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show.run();
            } else {
                view.post(show);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Fades the view to the animation's alpha, or sets it at once when not animated.
     */
    public static void animateVisibility(ImageView view, FlashAnimation animation, boolean animated) {
        view.animate().cancel();
        if (animated) {
            view.animate().alpha(animation.alpha).setDuration(animation.duration).start();
        } else {
            view.setAlpha(animation.alpha);
        }
    }

    /**
     * Shows the page at url in a dialog inside the app.
     */
    public static AlertDialog buildAlertDialog(Context context, Uri url, @Nullable LightShow lightShow) {
        WebView webView = new WebView(context);
        // Links followed in the page stay in the dialog.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url.toString());
        return new AlertDialog.Builder(context)
                .setView(webView)
                .setPositiveButton(R.string.lightshow_link_close, null)
                .show();
    }

    /**
     * One short vibration.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_MS);
        }
    }
}
