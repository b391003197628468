package helpers

import android.content.Intent
import android.net.Uri

object EmailIntents {

    /**
     * A chooser of the e-mail apps, with a new message to [to] under [subject].
     */
    fun createEmailIntent(to: String, subject: String, chooserTitle: String): Intent {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        return Intent.createChooser(intent, chooserTitle)
    }
}
