package easteregg

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessaging

/**
 * What the info screen's easter egg reveals: the device's push token.
 */
object EasterEggRepository {

    /**
     * A new LiveData holding the current token.
     */
    fun load(): LiveData<String> = MutableLiveData(FirebaseMessaging.getInstance().token)
}
