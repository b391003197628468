package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Receives tones relayed to the app as broadcasts: action {@link #ACTION_TONE} with the trigger id
 * as the string extra {@link #EXTRA_TONE}, e.g.
 * {@code adb shell am broadcast -a com.selrodor.live.action.TONE --es extra:tone 12}.
 */
public abstract class ToneReceiver extends BroadcastReceiver {

    public static final String ACTION_TONE = "com.selrodor.live.action.TONE";

    public static final String EXTRA_TONE = "extra:tone";

    @Override
    public void onReceive(Context context, Intent intent) {
        String tone = intent.getStringExtra(EXTRA_TONE);
        if (tone == null) {
            return;
        }

        onToneReceived(tone);
    }

    protected abstract void onToneReceived(@NonNull String tone);

    /**
     * The relay is another app, so from API 33 the receiver is registered as exported.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_TONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
