/*
 * Hosts the referral program screen: it inflates its layout, attaches a navigation graph to the
 * embedded NavHostFragment and passes the launching intent's extras into that graph. As a
 * LoadingProvider it shows or hides a single progress HUD on request. Up and back actions are sent
 * to the graph's NavController first.
 */
package drarira.robin.give_tickets.ui.referral_program

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.all.giftplay.R
import com.kaopiz.kprogresshud.KProgressHUD
import databinding.ReferralProgramActivityBinding
import listeners.LoadingProvider

class ReferralProgramActivity : AppCompatActivity(), LoadingProvider {
    private lateinit var binding: ReferralProgramActivityBinding

    /**
     * Created on the first setLoading call and reused afterwards, so repeated show and dismiss
     * calls act on the same HUD.
     */
    private val spinner by lazy { KProgressHUD.create(this) }

    override fun setLoading(loading: Boolean, title: String) {
        if (loading) spinner.show() else spinner.dismiss()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReferralProgramActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.fcv_referral_program_nav) as NavHostFragment
        navHostFragment.navController.apply {
            // The intent extras become the arguments of the graph's start destination.
            setGraph(
                navInflater.inflate(R.navigation.navigation_referral_program),
                intent.extras
            )
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Every menu item is reported as handled, not only Home.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.fcv_referral_program_nav) as NavHostFragment
        // Pops within the referral graph first; the default handling runs only when the graph is
        // already at its start.
        return (navHostFragment.navController.navigateUp()
                || super.onSupportNavigateUp())
    }

    companion object
}
