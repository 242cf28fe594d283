/*
 * The app's one Dagger component: it injects the screens' view-model factories and the main activity's
 * repository from the application context.
 */
package drarira.robin.give_tickets.di

import android.content.Context
import dagger.BindsInstance
import dagger.Component
import drarira.robin.give_tickets.ui.home.HomeFragment
import drarira.robin.give_tickets.ui.main.TabMainActivity
import drarira.robin.give_tickets.ui.referral_program.ReferralProgramFragment
import drarira.robin.give_tickets.ui.wallet.WalletFragment
import javax.inject.Singleton

@Singleton
@Component
interface AppComponent {

    fun inject(fragment: HomeFragment)

    fun inject(fragment: WalletFragment)

    fun inject(activity: TabMainActivity)

    fun inject(fragment: ReferralProgramFragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}
