package com.selrodor.live.fragments

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import camera.CameraController
import com.selrodor.live.CUEControllerHolder
import com.selrodor.live.CUEPermissionController
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.viewmodel.CUEDataViewModel

/**
 * Base of every CUE screen. It hands the activity's CUEData to [onCUEDataUpdate] once the view
 * exists, owns the screen's camera, finds the permission controller and controller holder among
 * its ancestors and sets up the action bar when the navigation menu is enabled.
 */
abstract class BaseCueFragment : Fragment(), RunningFragment {

    private var dataReady = false

    /**
     * Opened in onStart and stopped in onStop; it exists for the whole lifetime, so late timers can
     * still call it.
     */
    val cameraController = CameraController()

    /**
     * String resource shown as the action bar title; 0 = none.
     */
    protected open val title: Int
        get() = 0

    /**
     * The tone the screen was opened for, from the "cue:tone" argument.
     */
    protected open val tone: CUETone
        get() = requireArguments().getParcelable<CUETone>(ARG_TONE)!!

    protected val permissionController: CUEPermissionController
        get() = SupportFragmentUtils.getListener(this, CUEPermissionController::class.java)

    protected val cueControllerHolder: CUEControllerHolder
        get() = SupportFragmentUtils.getListener(this, CUEControllerHolder::class.java)

    protected val cueDataViewModel: CUEDataViewModel
        get() = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel::class.java)

    /**
     * Null data is dropped, and so is data for a screen that needs a tone but has none.
     */
    private val cueDataObserver = Observer<CUEData> { cueData ->
        if (cueData == null || (isToneRequired() && arguments?.getParcelable<CUETone>(ARG_TONE) == null)) {
            return@Observer
        }
        onCUEDataUpdate(cueData)
        dataReady = true
    }

    private val previewListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                startPreview(surface, width, height)
            }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    /**
     * True once the first data has been handed to [onCUEDataUpdate].
     */
    fun isDataReady(): Boolean = dataReady

    /**
     * Called with every non-null CUEData, only while the view exists.
     */
    protected open fun onCUEDataUpdate(cueData: CUEData) {}

    /**
     * -1 = no specific camera (torch and flash only), 1 = front camera with preview,
     * Integer.MIN_VALUE = no camera use at all.
     */
    protected open fun getCameraType(): Int = -1

    protected open fun isToneRequired(): Boolean = false

    protected open fun isCaptureEnabled(): Boolean = false

    protected open fun hasRecorder(): Boolean = false

    protected open fun hasAutoFocus(): Boolean = false

    override fun isRunning(): Boolean = false

    /**
     * @return true when the back press was handled here
     */
    open fun onBackPressed(): Boolean = false

    protected open fun startToneListening() {
        cueControllerHolder.startToneListening()
    }

    protected open fun stopToneListening() {
        cueControllerHolder.stopToneListening()
    }

    /**
     * Removes the tone argument so a finished tone is not used again.
     */
    protected fun clearTone() {
        arguments?.remove(ARG_TONE)
    }

    protected fun setActionBarMode(show: Boolean) {
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (show) {
            actionBar?.show()
        } else {
            actionBar?.hide()
        }
    }

    protected fun displayErrorMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title and the drawer toggle only belong to screens shown with the navigation menu.
        if (arguments?.getBoolean(ARG_ENABLE_NAVIGATION_MENU) == true) {
            if (title != 0) {
                requireActivity().setTitle(title)
            }
            (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        view.findViewById<TextureView>(R.id.cue_texture_view)?.surfaceTextureListener = previewListener

        // Delivery starts once the view lifecycle is started, after the subclass set up its views.
        LiveDataUtils.reObserve(cueDataViewModel.cueData, viewLifecycleOwner, cueDataObserver)
    }

    override fun onStart() {
        super.onStart()
        if (getCameraType() == Int.MIN_VALUE) {
            return
        }
        cameraController.setAutoFocus(hasAutoFocus())
        cameraController.initialize(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder())

        // Without a ready surface the preview starts from previewListener.
        val textureView = view?.findViewById<TextureView>(R.id.cue_texture_view) ?: return
        val surface = textureView.surfaceTexture ?: return
        startPreview(surface, textureView.width, textureView.height)
    }

    override fun onStop() {
        if (getCameraType() != Int.MIN_VALUE) {
            cameraController.stopPreview()
            cameraController.release()
        }
        super.onStop()
    }

    private fun startPreview(surface: SurfaceTexture, width: Int, height: Int) {
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        cameraController.setPreview(surface, width, height, rotation, true)
        cameraController.startPreview()
    }

    // Named so that its static field does not hide the nested Companion classes of Java subclasses.
    companion object Keys {
        private const val ARG_TONE = "cue:tone"
        private const val ARG_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu"

        @JvmField
        val CAPTURE_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }
}
