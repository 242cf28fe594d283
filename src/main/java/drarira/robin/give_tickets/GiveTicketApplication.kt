/*
 * The app's Application. It builds the one Dagger component in onCreate, before any screen attaches.
 */
package drarira.robin.give_tickets

import android.app.Application
import drarira.robin.give_tickets.di.AppComponent
import drarira.robin.give_tickets.di.DaggerAppComponent

class GiveTicketApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appComponent = DaggerAppComponent.factory().create(this)
    }

    companion object {
        lateinit var appComponent: AppComponent
    }
}
