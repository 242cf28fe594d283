/*
 * The launcher: the Home and Wallet tabs in a NavHostFragment, switched by the bottom navigation view. The
 * fragments call it to switch tabs, collect the daily bonus and open support.
 */
package drarira.robin.give_tickets.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.all.giftplay.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import drarira.robin.give_tickets.GiveTicketApplication
import drarira.robin.give_tickets.data.UserRepository
import drarira.robin.give_tickets.ui.help_center.HelpCenterActivity
import kotlinx.coroutines.launch
import javax.inject.Inject

class TabMainActivity : AppCompatActivity() {

    @Inject
    lateinit var userRepository: UserRepository

    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before userRepository is used. It relies on
        // GiveTicketApplication.onCreate having set appComponent, which runs before any activity's
        // onCreate.
        GiveTicketApplication.appComponent.inject(this)
        setContentView(R.layout.activity_tab_main)
        // The NavHostFragment must exist under this id in activity_tab_main, which setContentView
        // inflated just above. The cast throws if the fragment is missing or of another type.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        bottomNavigation = ActivityCompat.requireViewById(this, R.id.bottom_navigation)
        bottomNavigation.setupWithNavController(navController)
        // Building AppBarConfiguration from the bottom menu makes each tab a top-level
        // destination, so the action bar shows no up arrow on any of them.
        setupActionBarWithNavController(navController, AppBarConfiguration(bottomNavigation.menu))
    }

    /**
     * When the nav controller has nothing to pop, this falls back to the activity's default
     * handling.
     */
    override fun onSupportNavigateUp() = navController.navigateUp() || super.onSupportNavigateUp()

    /**
     * Setting the selected item makes the bottom navigation navigate to the wallet through the
     * wiring done in onCreate. Calling this before onCreate fails, because bottomNavigation is
     * lateinit.
     */
    fun showCard() {
        bottomNavigation.selectedItemId = R.id.navigation_wallet
    }

    /**
     * The coroutine runs in the activity's lifecycle scope, so leaving the activity cancels a
     * pending request. The outcome reaches screens through the repository's userState flow, not as
     * a return value.
     */
    fun collectBonus() {
        lifecycleScope.launch { userRepository.collectBonus() }
    }

    fun openSupport() {
        startActivity(HelpCenterActivity.launch(this))
    }

    fun openHomeTab() {
        bottomNavigation.selectedItemId = R.id.navigation_home
    }
}
