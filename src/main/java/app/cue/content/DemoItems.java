/*
 * Builds the three demo cards from client data, pairing each trigger string with a title, a
 * description and two drawables. init() must run before getDemoItems(), because the fallback
 * lookup uses the stored context. The list order is fixed: light show, then selfie cam, then
 * trivia.
 */
package app.cue.content;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;

import java.util.ArrayList;
import java.util.List;

/**
 * The demos of the demo list: one each for the light show, the selfie cam and the trivia game.
 * Each plays the data's demo trigger of its kind, or the bundled cue_demo_*_trigger_03 when the
 * data names none, the same pairing ToneLiveData registers.
 */
public final class DemoItems {
    /**
     * Holds the application context only, so keeping it in a static field does not hold an
     * activity. It stays null until init() runs.
     */
    private static Context sContext;

    private DemoItems() {
    }

    /**
     * Keeps the application context, which resolves the bundled triggers. Called once at startup.
     */
    public static void init(@NonNull Context context) {
        sContext = context.getApplicationContext();
    }

    @NonNull
    public static List<DemoItem> getDemoItems(@NonNull CUEData cueData) {
        // The capacity of 3 matches the three fixed entries. Each call returns a new mutable list.
        List<DemoItem> items = new ArrayList<>(3);
        items.add(new DemoItem(trigger(cueData.getDemoTriggerLightShow(), R.string.cue_demo_ls_trigger_03),
                R.string.demo_item_light_show_title, R.string.demo_item_light_show_description,
                R.drawable.demo_icon_light_show, R.drawable.demo_persons_light_show));
        items.add(new DemoItem(trigger(cueData.getDemoTriggerSelfieCam(), R.string.cue_demo_sc_trigger_03),
                R.string.demo_item_selfie_cam_title, R.string.demo_item_selfie_cam_description,
                R.drawable.demo_icon_selfie_cam, R.drawable.demo_persons_selfie_cam));
        items.add(new DemoItem(trigger(cueData.getDemoTriggerTrivia(), R.string.cue_demo_trivia_trigger_03),
                R.string.demo_item_trivia_title, R.string.demo_item_trivia_description,
                R.drawable.demo_icon_trivia, R.drawable.demo_persons_trivia));
        return items;
    }

    /**
     * TextUtils.isEmpty treats null and empty the same way, so either a missing or a blank demo
     * trigger in the data resolves the bundled string resource. A non-empty data trigger is
     * returned as it is.
     */
    private static String trigger(String dataTrigger, @StringRes int bundledTrigger) {
        return TextUtils.isEmpty(dataTrigger) ? sContext.getString(bundledTrigger) : dataTrigger;
    }

    /**
     * An immutable card model. The int fields are resource IDs that still need a Context to
     * resolve, while the trigger is already a resolved string.
     */
    public static final class DemoItem {
        private final String trigger;
        @StringRes
        private final int title;
        @StringRes
        private final int description;
        @DrawableRes
        private final int iconRes;
        @DrawableRes
        private final int personsRes;

        /**
         * Package-private, so code outside app.cue.content cannot create items.
         */
        DemoItem(String trigger, @StringRes int title, @StringRes int description,
                 @DrawableRes int iconRes, @DrawableRes int personsRes) {
            this.trigger = trigger;
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.personsRes = personsRes;
        }

        public String getTrigger() {
            return trigger;
        }

        @StringRes
        public int getTitle() {
            return title;
        }

        @StringRes
        public int getDescription() {
            return description;
        }

        @DrawableRes
        public int getIconRes() {
            return iconRes;
        }

        @DrawableRes
        public int getPersonsRes() {
            return personsRes;
        }
    }
}
