/*
 * The select-service screen of the main graph.
 */
package drarira.robin.give_tickets.ui.select_service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import base.BaseFragment
import com.all.giftplay.R

class SelectServiceFragment : BaseFragment() {

    /**
     * The whole screen is one TextView made in code. container is not used, and the fragment
     * framework attaches the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setText(R.string.select_service_title) }
}
