/*
 * Drives the home screen's daily bonus card. Once the view exists, it collects the user flow from
 * HomeViewModel and saves each successful user back through the view model. That same user then
 * decides whether the order-error card shows, and whether the screen offers a collect button or a
 * per-second countdown until 24 hours after the last bonus. The countdown is kept in one shared
 * field: each new emission replaces it, and onDestroy cancels it. Clicks either call into
 * TabMainActivity, navigate, or open a web page.
 */
package drarira.robin.give_tickets.ui.home

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.all.giftplay.R
import extensions.bindText
import utils.format
import databinding.FragmentHomeBinding
import model.User
import viewmodel.HomeViewModel
import viewmodel.ViewModelFactory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import common.Resource
import base.BaseFragment
import drarira.robin.give_tickets.GiveTicketApplication
import drarira.robin.give_tickets.ui.main.TabMainActivity
import drarira.robin.give_tickets.ui.web.WebActivity
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class HomeFragment : BaseFragment() {

    companion object

    /**
     * Null until the first countdown starts; kept so a later emission or destruction can stop the
     * running timer.
     */
    private var countDownTimer: CountDownTimer? = null

    private lateinit var binding: FragmentHomeBinding

    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    private lateinit var viewModel: HomeViewModel


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection has to happen before onCreate, which needs viewModelFactory to build the view
        // model.
        GiveTicketApplication.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment's own store, so the view model lives as long as the fragment,
        // not the activity.
        viewModel = ViewModelProvider(this.viewModelStore, viewModelFactory)[HomeViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending ticks and the onFinish callback.
        countDownTimer?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        // Runs after inflation because every emission writes to binding.
        loadUser()

        binding.orderErrorTitle.bindText(getString(R.string.error_order_title))
    }

    private inner class StateCollector : FlowCollector<Resource<User>> {
        override suspend fun emit(value: Resource<User>) {
            // Loading and Error emissions leave the screen exactly as it was.
            if (value is Resource.Success<User>) {
                viewModel.saveUser(value.data)
                // A null user or a null flag hides the card.
                binding.orderErrorCardView.isVisible = value.data?.hasOrderError == true
                // A missing bonus time becomes epoch 0, which is always more than 24 hours ago, so
                // the collect button shows.
                updateCollectState(value.data?.dailyBonusTime?.let { Date(it) } ?: Date(0))
            } else if (value is Resource.Loading) {
            } else if (value is Resource.Error) {
            }
        }
    }

    private fun updateCollectState(time: Date) {
        // Cancelled first so that only one timer ever writes to the time label.
        countDownTimer?.cancel()
        // This changes the default zone for the whole process. The arithmetic below uses epoch
        // milliseconds, which are the same in any zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        val currentTimeMillis = Calendar.getInstance().time.time
        // Example: with the bonus taken 20 hours ago, millis is -4 hours, so a 4-hour countdown
        // runs. With the bonus taken 25 hours ago, millis is +1 hour, so the collect button shows.
        val millis = currentTimeMillis - (time.time + TimeUnit.HOURS.toMillis(24))
        if (millis < 0) {
            binding.collectButton.isVisible = false
            binding.time.isVisible = true
            startCountdown(-millis)
            binding.backgroundCard.setBackgroundResource(R.drawable.img_daily_bonus)
        } else {
            binding.collectButton.isVisible = true
            binding.time.isVisible = false
            binding.backgroundCard.setBackgroundResource(R.drawable.bg_need_more_couns_card)
        }
    }

    private fun startCountdown(millis: Long) {
        // Ticks once a second, with the remaining time passed to onTick.
        countDownTimer = Countdown(millis).apply { start() }
    }

    private inner class Countdown(millisInFuture: Long) :
        CountDownTimer(millisInFuture, 1000) {

        /**
         * Leaves the screen in the same state as the else branch of updateCollectState.
         */
        override fun onFinish() {
            binding.collectButton.isVisible = true
            binding.time.isVisible = false
            binding.backgroundCard.setBackgroundResource(R.drawable.bg_need_more_couns_card)
        }

        override fun onTick(millisUntilFinished: Long) {
            val time = millisUntilFinished.format()
            binding.time.text = time
        }
    }

    private fun loadUser() {
        // The coroutine lives in the view's lifecycleScope and ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.userState().collect(StateCollector())
        }
    }

    private fun setupListeners() {
        binding.cardView.setOnClickListener(::onCardClick)
        binding.referralButton.setOnClickListener(::onReferralClick)
        binding.privacyButton.setOnClickListener(::onPrivacyClick)
        binding.collectButton.setOnClickListener(::onCollectClick)
        binding.orderErrorCardView.setOnClickListener(::onSupportClick)
    }


    /**
     * Does nothing unless the host activity is a TabMainActivity.
     */
    private fun onCardClick(view: View) {
        (activity as? TabMainActivity)?.showCard()
    }

    private fun onReferralClick(view: View) {
        findNavController().navigate(R.id.navigation_referra_program)
    }

    private fun onPrivacyClick(view: View) {
        val url = getString(R.string.privacy_policy_url)
        val title = getString(R.string.privacy_policy_and_terms_and_conditions)
        // Opens the privacy policy in WebActivity, using the url and title read from resources.
        startActivity(WebActivity.newIntent(context, url, title))
    }

    /**
     * The collect action itself is left to the host activity; this fragment only shows the button.
     */
    private fun onCollectClick(view: View) {
        (activity as? TabMainActivity)?.collectBonus()
    }

    private fun onSupportClick(view: View) {
        (activity as? TabMainActivity)?.openSupport()
    }


}
