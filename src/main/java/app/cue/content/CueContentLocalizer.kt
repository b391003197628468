/*
 * Builds the FAQ and instruction entries shown to the user, putting the app name string resource
 * into each title and body. FAQs come from the caller or, if that array is null, from paired title
 * and body string arrays. Instructions always start from local resource arrays and take their text
 * from the remote list wherever it is present. Text from resource arrays is filled in with
 * String.format, while caller and remote text go through applyAppName, which replaces each
 * configured template string and every %s. The primary color comes from the data's theme color or
 * from a color resource.
 */
package app.cue.content

import android.content.Context
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.model.CUEInstruction

/**
 * This class allows us to load initial data locally
 */
object CueContentLocalizer {

    @JvmStatic
    fun localizeFaqs(context: Context, faqs: Array<CUEFaq>?) :Array<CUEFaq> {
        // A null array falls back to the resource defaults, and those entries then also pass
        // through applyAppName below.
        val items = faqs ?: defaultFaqs(context)

        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val appNameTemplates = resources.getStringArray(R.array.cue_app_name_templates)

        return items.map {
            val title = applyAppName(it.title, appName, appNameTemplates)
            val body = applyAppName(it.body, appName, appNameTemplates)
            CUEFaq(title, body)
        }.toTypedArray()
    }

    private fun defaultFaqs(context: Context) :Array<CUEFaq> {

        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)

        val helpTitles = resources.getStringArray(R.array.cue_help_titles)
        val helpBodies = resources.getStringArray(R.array.cue_help_bodies)

        // Titles and bodies are paired by index, so arrays of unequal length throw
        // IllegalStateException rather than drop or misalign entries.
        check(helpTitles.size == helpBodies.size) { "FAQ titles number doesn't match answers number" }

        val items = mutableListOf<CUEFaq>()
        for (i in helpTitles.indices) {
            items.add(CUEFaq(String.format(helpTitles[i], appName), String.format(helpBodies[i], appName)))
        }

        return items.toTypedArray()
    }

    private fun defaultInstructions(context: Context) :Array<CUEInstruction> {

        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)

        val titles = resources.getStringArray(R.array.cue_instructions_titles)
        val subtitles = resources.getStringArray(R.array.cue_instructions_subtitles)
        val images = resources.obtainTypedArray(R.array.cue_instructions_images)

        // Titles, subtitles and images are paired by index, and check throws IllegalStateException
        // unless all three arrays have the same length.
        check(titles.size == subtitles.size && images.length() == titles.size) { "Instructions titles number doesn't match subtitles number" }

        val items = mutableListOf<CUEInstruction>()
        for (i in titles.indices) {
            // getResourceId gives 0 for an entry that isn't a resource reference.
            items.add(CUEInstruction(String.format(titles[i], appName), String.format(subtitles[i], appName), images.getResourceId(i, 0)))
        }
        // The typed array is recycled only after every id has been read from it.
        images.recycle()

        return items.toTypedArray()
    }

    @JvmStatic
    fun getPrimaryColor(context: Context, data: CUEData?) :Int {
        // A null data object or a null theme color both fall back to the color resource.
        return data?.clientThemeColor ?: context.resources.getColor(R.color.cue_primary_color)
    }

    private fun applyAppName(text: String?, appName: String, appNameTemplates: Array<String>) :String? {

        if (text == null) {
            return null
        }

        // Each template string is replaced by the app name, and then each %s placeholder is too.
        // For example, "Open %s" with app name "Live" becomes "Open Live". Any other '%', such as
        // the one in "50% off", stays as it is.
        var target: String = text
        for (template in appNameTemplates) {
            target = target.replace(template, appName)
        }
        return target.replace("%s", appName)
    }

    fun localizeInstructions(context: Context, remoteInstructions: Array<CUEInstruction>): Array<CUEInstruction> {
        val localizedInstructions = defaultInstructions(context)

        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val appNameTemplates = resources.getStringArray(R.array.cue_app_name_templates)

        // The output length follows the local defaults. With three local entries, positions 0 to 2
        // of remoteInstructions are read, so a shorter remote array throws
        // ArrayIndexOutOfBoundsException and any extra remote entries are ignored.
        return localizedInstructions.mapIndexed { position, localInstruction ->

            val remoteInstruction = remoteInstructions[position]
            // A null remote title or subtitle falls back to the local text, which is already
            // formatted.
            val title = remoteInstruction.title ?: localInstruction.title
            val subtitle = remoteInstruction.subtitle ?: localInstruction.subtitle

            // The image is taken from the remote entry; only the text falls back to local values.
            CUEInstruction(
                title = applyAppName(title, appName, appNameTemplates),
                subtitle = applyAppName(subtitle, appName, appNameTemplates),
                image = remoteInstruction.image)
        }.toTypedArray()
    }
}
