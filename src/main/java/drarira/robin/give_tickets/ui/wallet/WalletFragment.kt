/*
 * Shows the wallet screen and drives it from WalletViewModel's user state. The factory is injected
 * in onAttach and the view model is built in onCreate. onCreateView inflates the binding, and
 * onViewCreated then wires the buttons and starts collecting user state. Each Success emission
 * refreshes the order-error card and the balance timestamp. The PayPal button opens a package
 * activity through a launcher, and onPaypalResult reads the outcome back and shows a dialog unless
 * it was declined.
 */
package drarira.robin.give_tickets.ui.wallet

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.all.giftplay.R
import fn.CurrencyFormatter
import fn.DateFormatter
import fn.TimeFormatter
import extensions.bindText
import databinding.FragmentWalletBinding
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import common.Resource
import qn.PaypalRedirectResult
import base.BaseFragment
import sr.WalletViewModel
import sr.WalletViewModelFactory
import drarira.robin.give_tickets.GiveTicketApplication
import drarira.robin.give_tickets.ui.choose_package_paypal.ChoosePackagePaypalActivity
import drarira.robin.give_tickets.ui.faq.FaqActivity
import drarira.robin.give_tickets.ui.main.TabMainActivity
import zo.PaypalResultDialog

class WalletFragment : BaseFragment(){

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * fragment reaches STARTED, which the activity result API requires.
     */
    private val paypalResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this::onPaypalResult
    )

    @Inject
    lateinit var viewModelFactory: WalletViewModelFactory

    private lateinit var viewModel: WalletViewModel
    private lateinit var binding: FragmentWalletBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection runs in onAttach, before onCreate, so viewModelFactory is already set when
        // onCreate reads it.
        GiveTicketApplication.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment's viewModelStore, so the same WalletViewModel instance is
        // returned across configuration changes.
        viewModel = ViewModelProvider(viewModelStore, viewModelFactory)[WalletViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to container
        // itself.
        binding = FragmentWalletBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use binding, which onCreateView assigned just before this method runs.
        bindClickListeners()
        loadUser()
        binding.orderErrorTitle.bindText(getString(R.string.error_order_title))
    }

    private fun loadUser() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission is handled in order until the view's lifecycleScope is cancelled. Error and
            // Loading emissions leave the views unchanged.
            viewModel.userState().collect { resource ->
                when(resource){
                    is Resource.Success -> {
                        viewModel.setUser(resource.data)
                        // resource.data may be null. The `== true` comparison treats null as no
                        // error, so the card is hidden.
                        binding.orderErrorCardView.visibility =
                            if (resource.data?.hasOrderError == true) View.VISIBLE else View.GONE

                        binding.orderErrorAmount.text = CurrencyFormatter.format(
                            resource.data?.amount
                        )
                        binding.orderErrorDate.text = TimeFormatter.format(
                            resource.data?.balance
                        )
                        // The timestamp is the device's current time at each Success, formatted as
                        // abbreviated month, day and 24-hour time. It does not come from the user
                        // data.
                        binding.currentBalanceText.text =
                            getString(R.string.current_balance_data_format, DateFormatter.format(Date().time, "MMM dd, HH:mm"))
                    }

                    is Resource.Error -> {

                    }
                    is Resource.Loading -> {

                    }
                }
            }
        }
    }

    private fun bindClickListeners() {
        binding.faqButton.setOnClickListener(this::openFaq)
        binding.paypalButton.setOnClickListener(this::openPaypalPackages)
        binding.serviceSelectButton.setOnClickListener(this::openServiceSelection)
        // Tapping the error card asks the host activity to switch to the home tab.
        binding.orderErrorCardView.setOnClickListener(this::goToMainTab)
    }

    private fun openFaq(view: View) {
        startActivity(FaqActivity.newIntent(context, false))
    }

    private fun openPaypalPackages(view: View) {
        // The outcome is delivered to onPaypalResult through paypalResultLauncher.
        paypalResultLauncher.launch(ChoosePackagePaypalActivity.newIntent(context, null))
    }

    private fun openServiceSelection(view: View) {
        findNavController().navigate(R.id.navigation_select_service_screen)
    }
    
    /**
     * The `as?` cast makes the tap do nothing when the host activity is not a TabMainActivity.
     */
    private fun goToMainTab(view: View) {
        (activity as? TabMainActivity)?.openHomeTab()
    }

    private fun onPaypalResult(result: ActivityResult) {
        // Cancelled results, and results with no Intent, are ignored without showing a dialog.
        if (result.resultCode != Activity.RESULT_OK || result.data == null)
            return

        // A missing extra falls back to DECLINE, so no dialog is shown.
        val extra = result.data?.getSerializableExtra("arg_redirect_result")
            ?: PaypalRedirectResult.DECLINE

        val redirectResult = extra as PaypalRedirectResult
        // Only non-declined outcomes show the dialog. It uses childFragmentManager, so it belongs
        // to this fragment.
        if (redirectResult != PaypalRedirectResult.DECLINE) {
            PaypalResultDialog.show(childFragmentManager, redirectResult)
        }
    }

    companion object {

    }
}
