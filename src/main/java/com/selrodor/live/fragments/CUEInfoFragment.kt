/*
 * Shows an information screen whose text views are filled from CUEData, with a string resource
 * standing in for each field that TextFallbacks.orDefault rejects. onCreateView inflates the
 * layout, binds the views and attaches the click handlers for the email button, the FOMO button
 * and the version label. onViewCreated then gets the EasterEggViewModel and observes its result,
 * passing each emitted string to TokenRegistrar. onCUEDataUpdate writes into the lateinit views,
 * so it must not run before onCreateView has bound them.
 */
package com.selrodor.live.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.viewmodel.EasterEggViewModel
import helpers.TextFallbacks
import helpers.EmailIntents
import network.TokenRegistrar

@Keep
class CUEInfoFragment : BaseCueFragment() {
  private lateinit var mTitleLabel: TextView
  private lateinit var mSubtitleLabel: TextView
  private lateinit var mBodyText: TextView
  private lateinit var mEmailLabel: TextView
  private lateinit var mFomoLabel: TextView
  private lateinit var mFomoButton: TextView
  private lateinit var mDisclaimerLabel: TextView
  private lateinit var mFooterTitleLeft: TextView
  private lateinit var mFooterTitleCenter: TextView
  private lateinit var mFooterTitleRight: TextView
  private lateinit var mFooterBodyLeft: TextView
  private lateinit var mFooterBodyCenter: TextView
  private lateinit var mFooterBodyRight: TextView
  /**
   * Read by the FOMO button's handler when it is clicked, not when the handler is attached, so it
   * always opens the latest value. onCUEDataUpdate overwrites it, and onCreateView fills it with
   * the resource default while it is still null or empty.
   */
  private var mLinkUrl: String? = null
  private lateinit var viewModel: EasterEggViewModel

  /**
   * Kept as one field so the same observer instance goes to reObserve each time a view is created.
   * requireContext is safe here because the observer is bound to the view lifecycle.
   */
  private val fcmTokenObserver = Observer<String> { token ->
      // Register the received token
      TokenRegistrar.register(token, requireContext())
  }

  override val title: Int
      get() = R.string.fragment_title_info

  /**
   * Each of the fourteen fields is paired with its own resource default, so a partial CUEData
   * still leaves every label with text. The link goes only into mLinkUrl and is never shown.
   */
  override fun onCUEDataUpdate(cueData: CUEData) {
     // Defaults for values missing from the data
    val titleText = getString(R.string.kTITLE_INITIAL_VALUE)
    val subtitleText = getString(R.string.kSUBTITLE_INITIAL_VALUE)
    val bodyText = getString(R.string.kBODY_INITIAL_VALUE)
    val emailText = getString(R.string.cue_support_email)
    val fomoText = getString(R.string.kFOMO_INITIAL_VALUE)
    val fomoButtonText = getString(R.string.kFOMOBUTTON_INITIAL_VALUE)
    val disclaimerText = getString(R.string.kDISCLAIMER_INITIAL_VALUE)
    val footerLeftTitleText = getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE)
    val footerCenterTitleText = getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE)
    val footerRightTitleText = getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE)
    val footerLeftBodyText = getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE)
    val footerCenterBodyText = getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE)
    val footerRightBodyText = getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE)
    val linkUrlText = getString(R.string.kLINKURL_INITIAL_VALUE)

    mTitleLabel.text = TextFallbacks.orDefault(cueData.title, titleText)
    mSubtitleLabel.text = TextFallbacks.orDefault(cueData.subtitle, subtitleText)
    mBodyText.text = TextFallbacks.orDefault(cueData.body, bodyText)
    mEmailLabel.text = TextFallbacks.orDefault(cueData.email, emailText)
    mFomoLabel.text = TextFallbacks.orDefault(cueData.fomo, fomoText)
    mFomoButton.text = TextFallbacks.orDefault(cueData.fomoButton, fomoButtonText)
    mDisclaimerLabel.text = TextFallbacks.orDefault(cueData.disclaimer, disclaimerText)
    mFooterTitleLeft.text = TextFallbacks.orDefault(cueData.footerLeftTitle, footerLeftTitleText)
    mFooterTitleCenter.text = TextFallbacks.orDefault(cueData.footerCenterTitle, footerCenterTitleText)
    mFooterTitleRight.text = TextFallbacks.orDefault(cueData.footerRightTitle, footerRightTitleText)
    mFooterBodyLeft.text = TextFallbacks.orDefault(cueData.footerLeftBody, footerLeftBodyText)
    mFooterBodyCenter.text = TextFallbacks.orDefault(cueData.footerCenterBody, footerCenterBodyText)
    mFooterBodyRight.text = TextFallbacks.orDefault(cueData.footerRightBody, footerRightBodyText)
    mLinkUrl = TextFallbacks.orDefault(cueData.linkUrl, linkUrlText)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflate the layout for this fragment
    val v = inflater.inflate(R.layout.cue_fragment_info, container, false)

    // Find references to the UI
    mTitleLabel = v.findViewById(R.id.cueinfo_titleTV)
    mSubtitleLabel = v.findViewById(R.id.cueinfo_subtitleTV)
    mBodyText = v.findViewById(R.id.cueinfo_bodyTV)
    // The handler below uses this label's current text as the recipient, so whatever
    // onCUEDataUpdate writes here becomes the address the email is sent to.
    mEmailLabel = v.findViewById(R.id.cueinfo_emailButton)
    mFomoLabel = v.findViewById(R.id.cueinfo_fomoTV)
    mFomoButton = v.findViewById(R.id.cueinfo_fomoButton)
    mDisclaimerLabel = v.findViewById(R.id.cueinfo_disclaimerTV)
    mFooterTitleLeft = v.findViewById(R.id.cueinfo_footerTitleLeftTV)
    mFooterTitleCenter = v.findViewById(R.id.cueinfo_footerTitleCenterTV)
    mFooterTitleRight = v.findViewById(R.id.cueinfo_footerTitleRightTV)
    mFooterBodyLeft = v.findViewById(R.id.cueinfo_footerBodyLeftTV)
    mFooterBodyCenter = v.findViewById(R.id.cueinfo_footerBodyCenterTV)
    mFooterBodyRight = v.findViewById(R.id.cueinfo_footerBodyRightTV)

    // Populate
    val versionTV = v.findViewById<TextView>(R.id.cueinfo_version)
    // The version shown is a fixed string formatted into the resource template, not read from the
    // package.
    versionTV.text = getString(R.string.cue_version_template, "3.8.2")

    // viewModel is assigned in onViewCreated, which runs after onCreateView returns and before the
    // view can receive taps, so the lateinit is set by the time this handler runs.
    versionTV.setOnClickListener {
        viewModel.recordClick()
    }

    // Allow clickable spans in mDisclaimerLabel
    mDisclaimerLabel.movementMethod = LinkMovementMethod.getInstance()

    // Set up the email button
    mEmailLabel.setOnClickListener {
      startActivity(
        EmailIntents.createEmailIntent(
          mEmailLabel.text.toString(),
          getString(R.string.email_subject),
          getString(R.string.cue_send_email_title)
        )
      )
    }

    // Builds an ACTION_VIEW intent from mLinkUrl at click time, so a link delivered after the view
    // was created is still used.
    mFomoButton.setOnClickListener {
      val browserIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse(mLinkUrl)
      )
      startActivity(browserIntent)
    }

    // placeholder for link url
    if (TextUtils.isEmpty(mLinkUrl)) {
      mLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE)
    }

    return v
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Scoped to the fragment rather than its view, so the click count survives view recreation.
    // The observer is tied to the view lifecycle owner and stops when the view is destroyed.
    viewModel = ViewModelProvider(this).get(EasterEggViewModel::class.java)
    LiveDataUtils.reObserve(viewModel.getResult(), getViewLifecycleOwner(), fcmTokenObserver)
  }

  companion object {
    @JvmStatic
    @Keep
    fun newInstance(): CUEInfoFragment {
      return CUEInfoFragment()
    }
  }
}
