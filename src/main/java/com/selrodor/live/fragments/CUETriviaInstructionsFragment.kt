/*
 * Shows a trivia game's rules with a countdown and then swaps itself for the game fragment in the
 * same container. onViewCreated binds the labels and progress views, so they must exist before
 * onCUEDataUpdate fills them. onCUEDataUpdate picks the trivia game that matches the tone, fills
 * in the sponsor image and rules, works out how long the rules stay up and starts a
 * CountDownProgress. That timer updates the bar and seconds text, fires a flash effect and a
 * camera strobe near the end, and on finish replaces the fragment. Music volume is adjusted on
 * resume and restored on pause.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import app.cue.content.FlashController
import app.cue.content.TriggerUtils
import app.cue.content.VolumeUtils
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.trivia.TriviaRules
import com.selrodor.live.utils.SupportFragmentUtils
import com.facebook.drawee.view.SimpleDraweeView
import java.util.concurrent.TimeUnit
import analytics.Analytics
import analytics.AnalyticsEvent

@Keep
class CUETriviaInstructionsFragment : BaseCueFragment() {
    /**
     * Starts at -1 until the first onResume; onPause hands it back to setMusicVolume and keeps
     * whatever that returns.
     */
    private var previousVolume: Int = -1

    private lateinit var sponsorImage: SimpleDraweeView
    private lateinit var titleLabel: TextView
    private lateinit var bodyRightFirstLabel: TextView
    private lateinit var bodyRightSecondLabel: TextView
    private lateinit var bodyRightThirdLabel: TextView
    private lateinit var bodyLeftFirstLabel: TextView
    private lateinit var bodyLeftSecondLabel: TextView
    private lateinit var bodyLeftThirdLabel: TextView
    internal lateinit var countDownProgressBar: ProgressBar
    internal lateinit var countDownProgressText: TextView

    private var countDownTimer: CountDownTimer? = null
    /**
     * Taken from the latest CUE data; when true, the end-of-countdown camera strobe is skipped.
     */
    internal var isTorchDisabled = false
    /**
     * isEnding and isStrobing make each end effect fire once per fragment; resetCountDown does not
     * clear them, so a restarted countdown will not replay either effect.
     */
    internal var isEnding = false
    internal var isStrobing = false

    /**
     * Each label falls back to its string resource when rules is null or that one field is null.
     */
    private fun loadRules(rules: TriviaRules?) {
        titleLabel.text = rules?.title ?: getString(R.string.trivia_game_instruction_title)
        bodyRightFirstLabel.text = rules?.bodyRight1 ?: getString(R.string.trivia_game_instruction_01)
        bodyRightSecondLabel.text = rules?.bodyRight2 ?: getString(R.string.trivia_game_instruction_02)
        bodyRightThirdLabel.text = rules?.bodyRight3 ?: getString(R.string.trivia_game_instruction_03)
        bodyLeftFirstLabel.text = rules?.bodyLeft1 ?: getString(R.string.InstructionalViewBodyLeft1)
        bodyLeftSecondLabel.text = rules?.bodyLeft2 ?: getString(R.string.InstructionalViewBodyLeft2)
        bodyLeftThirdLabel.text = rules?.bodyLeft3 ?: getString(R.string.InstructionalViewBodyLeft3)
    }

    /**
     * Cancelling before a new timer starts stops two timers from writing to the same progress bar.
     */
    private fun resetCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
        }

    private fun startCountDown(rulesDisplayDuration: Long) {
        // The event is logged on every call, so each CUE data update that reaches here logs again.
        Analytics.logEvent(requireContext(), AnalyticsEvent.EventBuilder(if (tone.isDemo) "trivia_demo" else "trivia")
            .put("trigger", tone.trigger)
            .build()
        )
        resetCountDown()
        // The bar counts elapsed milliseconds, so its max is the whole duration; toInt keeps only
        // the low 32 bits of larger values.
        countDownProgressBar.max = rulesDisplayDuration.toInt()
        countDownProgressBar.secondaryProgress = rulesDisplayDuration.toInt()
        // Ticks every COUNT_DOWN_INTERVAL (5) ms.
        countDownTimer = CountDownProgress(rulesDisplayDuration, this, COUNT_DOWN_INTERVAL.toLong()).start()
    }

    /**
     * Keeps a reference to the fragment and reads its views and flags directly on every tick.
     */
    class CountDownProgress(
        private val totalMillis: Long,
        private val fragment: CUETriviaInstructionsFragment,
        countDownInterval: Long
    ) : CountDownTimer(totalMillis, countDownInterval) {

        override fun onFinish() {
            fragment.countDownProgressBar.progress = fragment.countDownProgressBar.max
            // Stops without navigating once the arguments or view are gone or the fragment is no
            // longer added. The game fragment gets the same arguments bundle and the same tag.
            val arguments = fragment.arguments ?: return
            val view = fragment.view ?: return
            val parent = view.parent as ViewGroup
            if (!fragment.isAdded) {
                return
            }
            // Swap the instructions for the game screen in the same container
            SupportFragmentUtils.replaceFragment(
                fragment.requireFragmentManager(),
                parent.id,
                CUETriviaGameFragment.create(arguments),
                fragment.tag,
                true
            )
        }

        override fun onTick(millisUntilFinished: Long) {
            // Example: total 20000 and 12500 left gives progress 7500 and text for 12 seconds,
            // since toSeconds truncates.
            fragment.countDownProgressBar.progress = (totalMillis - millisUntilFinished).toInt()
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
            fragment.countDownProgressText.text =
                fragment.getString(R.string.trivia_game_instruction_countdown, seconds)
            // Checked on every tick, but isEnding lets effect 1 play only on the first tick at or
            // below 5000 ms.
            if (millisUntilFinished <= ENDING_TRIVIA_TIMEOUT && !fragment.isEnding) {
                FlashController.playEffect(1, false)
                fragment.isEnding = true
            }

            // Runs once, on the first tick at or below 3000 ms, unless the data has disabled the
            // torch.
            if (millisUntilFinished <= ENDING_STROBE_TIMEOUT && !fragment.isStrobing && !fragment.isTorchDisabled) {
                fragment.cameraController.strobe(0, 3000, 50)
                fragment.isStrobing = true
            }
        }
    }

    override fun onCUEDataUpdate(cueData: CUEData) {
        // Updated before the match so it applies even when no trivia game matches and the method
        // returns early.
        isTorchDisabled = cueData.disableTriviaFlash
        val triviaGame = cueData.services
            ?.triviaGames
            ?.firstOrNull { TriggerUtils.matchesTone(it, tone) } ?: return
        sponsorImage.setImageURI(triviaGame.sponsorImageURL)
        loadRules(triviaGame.triviaRules)
        val triggerTime = TriggerUtils.getTriggerTime(
            triviaGame,
            tone.trigger,
            tone.detectionLatency
        )
        // Time left until the game starts, extended by how long the rules stay on screen
        val timeRemaining = tone.timestamp - System.currentTimeMillis() - triggerTime
        // Example: timestamp 1000000, now 1002000 and triggerTime 3000 give -5000, and with a
        // rulesDisplayDuration of 15000 the countdown lasts 10000 ms.
        val rulesDisplayDuration = timeRemaining + triviaGame.rulesDisplayDuration
        startCountDown(rulesDisplayDuration)
    }

    override fun getCameraType(): Int = -1

    override fun isToneRequired(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.cue_fragment_trivia_instructions, container, /* attachToRoot = */ false)

    override fun isRunning(): Boolean = true

    /**
     * Cancelling here stops the timer from touching views or replacing fragments after detach.
     */
    override fun onDetach() {
        resetCountDown()
        FlashController.stop()
        super.onDetach()
    }

    override fun onPause() {
        previousVolume = VolumeUtils.setMusicVolume(requireContext(), previousVolume)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        previousVolume = VolumeUtils.normalizeMusicVolume(requireContext())
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        sponsorImage = view.findViewById(R.id.sponsor_image)
        titleLabel = view.findViewById(R.id.instructionalview_title)
        bodyRightFirstLabel = view.findViewById(R.id.instructionalview_bodyright1)
        bodyRightSecondLabel = view.findViewById(R.id.instructionalview_bodyright2)
        bodyRightThirdLabel = view.findViewById(R.id.instructionalview_bodyright3)
        bodyLeftFirstLabel = view.findViewById(R.id.instructionalview_bodyleft1)
        bodyLeftSecondLabel = view.findViewById(R.id.instructionalview_bodyleft2)
        bodyLeftThirdLabel = view.findViewById(R.id.instructionalview_bodyleft3)
        countDownProgressBar = view.findViewById(R.id.instructionalview_progress)
        countDownProgressText = view.findViewById(R.id.instructionalview_progress_text)
        // The countdown area is shown only once the views are bound.
        view.findViewById<View>(R.id.instructionalview_progress_container).visibility = View.VISIBLE
    }

    companion object {
        /**
         * JvmStatic exposes this as a static method for Java callers; it only delegates to create.
         */
        @JvmStatic
        fun newInstance(tone: CUETone): CUETriviaInstructionsFragment = create(tone)

        fun create(tone: CUETone): CUETriviaInstructionsFragment {
            val fragment = CUETriviaInstructionsFragment()
            val bundle = Bundle(1)
            // The tone is stored under "cue:tone", and onFinish passes this same bundle on to
            // CUETriviaGameFragment.create.
            bundle.putParcelable("cue:tone", tone)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The three timing constants are in milliseconds.
         */
        private const val COUNT_DOWN_INTERVAL = 5
        private const val ENDING_TRIVIA_TIMEOUT = 5000L
        private const val ENDING_STROBE_TIMEOUT = 3000L
        private const val TAG = "CUETriviaInstructionsFr"
    }
}
