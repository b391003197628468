package widget;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Record button gestures: a tap takes a photo; a long press prepares recording and, when that
 * succeeds, starts it; releasing (or cancelling) after a long press stops it.
 */
public class RecordingTouchHandler implements View.OnTouchListener {

    public interface RecordingListener {

        /**
         * @return true when recording may start
         */
        boolean prepareRecording();

        void startRecording();

        void onTap();

        void stopRecording();
    }

    private final RecordingListener mListener;

    private boolean mLongPress;

    private final Runnable mLongPressTask = new Runnable() {
        @Override
        public void run() {
            mLongPress = true;
            if (mListener.prepareRecording()) {
                mListener.startRecording();
            }
        }
    };

    public RecordingTouchHandler(RecordingListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLongPress = false;
                v.postDelayed(mLongPressTask, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                v.removeCallbacks(mLongPressTask);
                if (mLongPress) {
                    mListener.stopRecording();
                } else {
                    mListener.onTap();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.removeCallbacks(mLongPressTask);
                if (mLongPress) {
                    mListener.stopRecording();
                }
                break;
        }
        return true;
    }
}
