/*
 * Shows the player's referral code and stats, fetched through ReferralProgramViewModel. The view
 * model's UiState flow is collected for the fragment's lifetime, and each emission switches
 * between the loading, content and error layouts. A Success emission also binds the player data
 * and wires the share and copy actions to that player's code. Static text is built in place: a
 * randomly chosen earnings example with bold amount and blogger name, and a blogger description
 * whose customer-service phrase is bold and opens the help center. The FAQ buttons open
 * FaqDetailsActivity with different FaqType ids.
 */
package drarira.robin.give_tickets.ui.referral_program

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import base.BaseFragment
import com.all.giftplay.R
import com.kaopiz.kprogresshud.KProgressHUD
import databinding.ReferralProgramFragmentBinding
import extensions.format
import extensions.setVisible
import extensions.share
import extensions.showToast
import javax.inject.Inject
import kotlinx.coroutines.launch
import models.CoinsEarned
import models.UiState
import types.FaqType
import viewmodels.ReferralProgramViewModel
import viewmodels.ReferralProgramViewModelFactory
import drarira.robin.give_tickets.GiveTicketApplication
import drarira.robin.give_tickets.model.network.PlayerModel
import drarira.robin.give_tickets.ui.faq.details.FaqDetailsActivity
import drarira.robin.give_tickets.ui.help_center.HelpCenterActivity
import drarira.robin.give_tickets.utils.CustomTypefaceSpan

class ReferralProgramFragment : BaseFragment() {

    private lateinit var viewModel: ReferralProgramViewModel

    @Inject
    lateinit var viewModelFactory: ReferralProgramViewModelFactory

    private lateinit var binding: ReferralProgramFragmentBinding

    /**
     * Passed to share() so that call can show progress while it works.
     */
    private val spinner by lazy { KProgressHUD.create(context) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Has to run before onCreate, because onCreate reads viewModelFactory.
        GiveTicketApplication.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment's viewModelStore, so the same view model and its state survive a
        // configuration change.
        viewModel = ViewModelProvider(viewModelStore, viewModelFactory).get(
            ReferralProgramViewModel::class.java
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ReferralProgramFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClicks()
        setupToolbar()

        // Collection runs until the view is destroyed. Each state is applied through
        // updateState.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state.collect { updateState(it) }
        }

        // Runs after the collector is launched, so the states this request emits reach
        // updateState.
        viewModel.getInfo()
        showBloggerDescription()
        // Shows one randomly picked earnings example
        showCoinsEarned(viewModel.coinsEarnedList.random())
    }

    /**
     * Runs on every Success, so the share and copy listeners are replaced each time and always use
     * the code of the latest PlayerModel.
     */
    private fun bindPlayer(playerModel: PlayerModel) {
        binding.referralCodeText.text = playerModel.code
        binding.statsOneText.text = playerModel.transitions.format()
        binding.statsTwoText.text = playerModel.balance.format()

        binding.shareButton.setOnClickListener { share(this, playerModel.code, spinner) }
        binding.referralCodeText.setOnClickListener { copyReferralCode(playerModel.code) }
    }

    private fun setupClicks() {
        // Repeats the same request, so the screen goes through Loading again.
        binding.errorViewInclude.retryButton.setOnClickListener { viewModel.getInfo() }
        binding.referralFaqButton.setOnClickListener {
            startActivity(
                FaqDetailsActivity.launch(
                    context,
                    FaqType.REFERRAL_PROGRAM.id, null, true
                )
            )
        }
        binding.affiliateFaqButton.setOnClickListener {
            startActivity(
                FaqDetailsActivity.launch(
                    context,
                    FaqType.AFFILIATE_PROGRAM.id, null, true
                )
            )
        }
        binding.fullStoryButton.setOnClickListener {
            startActivity(
                FaqDetailsActivity.launch(context, FaqType.FULL_STORY.id, null, true)
            )
        }
    }

    private fun setupToolbar() {
        val navController = findNavController()
        // Builds the configuration from the graph, so the graph's start destination counts as top
        // level. The fallback listener returns false when up navigation has nowhere to go.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // Set after setupWithNavController so this icon and the click listener below replace what
        // that call installed. Back then goes through the activity instead of the NavController.
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    /**
     * Fills the template with the formatted balance and the blogger name, then bolds each by
     * finding its first occurrence with indexOf. For example, in "Bob earned 250 coins" the name
     * spans 0 to 3 and "250" spans 11 to 14.
     */
    private fun showCoinsEarned(coinsEarned: CoinsEarned) {
        // Does nothing when the fragment is not attached, since the font lookup needs a context.
        context?.let { ctx ->
            val text = String.format(
                getString(R.string.coins_earned_blogger_format), coinsEarned.balance.format(),
                coinsEarned.blogger
            )
            val tvContent = SpannableString(text)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking on the bold
            // style.
            tvContent.setSpan(
                CustomTypefaceSpan(
                    "", ResourcesCompat.getFont(ctx, R.font.nexa_extra_bold)!!
                ),
                text.indexOf(coinsEarned.balance.format()),
                text.indexOf(coinsEarned.balance.format()) + coinsEarned.balance.format().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvContent.setSpan(
                CustomTypefaceSpan(
                    "", ResourcesCompat.getFont(ctx, R.font.nexa_extra_bold)!!
                ),
                text.indexOf(coinsEarned.blogger),
                text.indexOf(coinsEarned.blogger) + coinsEarned.blogger.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.coinsEarnedText.text = tvContent
        }
    }

    private fun showBloggerDescription() {
        val text: String = getString(R.string.are_you_a_blogger_description)
        val customerService = getString(R.string.customer_service)
        val ss = SpannableStringBuilder(text)
        // Only the customer-service phrase inside the description is clickable. Its range is its
        // first occurrence, from indexOf to indexOf plus its length.
        ss.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(HelpCenterActivity.launch(context))
                }
            }, text.indexOf(customerService), text.indexOf(customerService) + customerService.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Bolds the same range as the clickable span, recomputed from the same two strings.
        ss.setSpan(
            CustomTypefaceSpan(
                "", ResourcesCompat.getFont(requireContext(), R.font.nexa_extra_bold)!!
            ), getString(R.string.are_you_a_blogger_description).indexOf(
                getString(
                    R.string.customer_service
                )
            ),
            getString(R.string.are_you_a_blogger_description).indexOf(
                getString(
                    R.string.customer_service
                )
            ) + getString(R.string.customer_service).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        binding.bloggerDescriptionText.movementMethod = LinkMovementMethod.getInstance()
        binding.bloggerDescriptionText.setText(ss, TextView.BufferType.SPANNABLE)
    }

    private fun copyReferralCode(code: String) {
        // The safe cast gives null when the service is not a ClipboardManager. In that case
        // nothing is copied, but the toast below is still shown.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip: ClipData = ClipData.newPlainText("Copied Text", code)
        clipboard?.setPrimaryClip(clip)
        context?.let { showToast(it, getString(R.string.your_referral_code_saved_to_the_clipboard)) }
    }

    /**
     * Loading hides the error view and the content and shows the loading container. Success hides
     * the loading container, shows the content and binds the player. Error hides both the loading
     * container and the content and shows the error view.
     */
    private fun updateState(state: UiState<PlayerModel>) {
        when (state) {
            is UiState.Loading -> {
                binding.errorViewInclude.errorView.isGone = true
                binding.loadingContainer.isVisible = true
                setVisible(binding.scrollView, false)
            }
            is UiState.Success -> {
                binding.loadingContainer.isGone = true
                setVisible(binding.scrollView, true)
                bindPlayer(state.data)
            }
            is UiState.Error -> {
                binding.errorViewInclude.errorView.isVisible = true
                binding.loadingContainer.isGone = true
                setVisible(binding.scrollView, false)
            }
        }
    }

    companion object
}
