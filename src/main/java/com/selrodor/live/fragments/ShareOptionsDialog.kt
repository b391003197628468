package com.selrodor.live.fragments

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrodor.live.R

/**
 * Asks where a selfie cam picture goes: option 0 sends it to the venue's video board, option 1
 * opens the system share sheet. The choice goes to the parent fragment, which must implement
 * Listener. The share text, when given, is the dialog's title.
 */
class ShareOptionsDialog : DialogFragment() {

    interface Listener {
        fun onShareOptionSelected(index: Int, image: Uri)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val image = arguments.getParcelable<Uri>(ARG_IMAGE)!!
        val shareText = arguments.getString(ARG_SHARE_TEXT)
        val options = arrayOf(
                getString(R.string.selfie_cam_share_option_video_board),
                getString(R.string.selfie_cam_share_option_share)
        )
        return AlertDialog.Builder(requireContext())
                .setTitle(shareText ?: getString(R.string.selfie_cam_share_options_title))
                .setItems(options) { _, which ->
                    (parentFragment as Listener).onShareOptionSelected(which, image)
                }
                .create()
    }

    companion object {
        private const val ARG_IMAGE = "arg:image"
        private const val ARG_SHARE_TEXT = "arg:share_text"

        fun newInstance(image: Uri, shareText: String?): ShareOptionsDialog {
            val dialog = ShareOptionsDialog()
            val arguments = Bundle(2)
            arguments.putParcelable(ARG_IMAGE, image)
            arguments.putString(ARG_SHARE_TEXT, shareText)
            dialog.arguments = arguments
            return dialog
        }
    }
}
