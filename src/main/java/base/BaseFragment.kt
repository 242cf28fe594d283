/*
 * The base of the app's screen fragments.
 */
package base

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()
