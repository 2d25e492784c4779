/*
 * onAttach must inject the presenters before onCreateView reads the contact number. onCreateView
 * then builds the whole view in code: a FrameLayout holding one centred button.
 */
package za.co.immedia.alchemy.notices.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.contact.interfaces.PanicButtonPresenter
import za.co.immedia.alchemy.ui.dialboard.interfaces.DialBoardPresenter

/**
 * The notice board's dial-board tab: the tenant's number, dialled through NoticesActivity's
 * confirm dialog. Its presenters are set by DialBoardFragment_MembersInjector.
 */
class DialBoardFragment : BaseFragment() {
    lateinit var mPanicButtonPresenter: PanicButtonPresenter
    lateinit var dialBoardPresenter: DialBoardPresenter

    companion object {
        fun newInstance() = DialBoardFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fills the lateinit presenters; reading dialBoardPresenter before this line throws
        // UninitializedPropertyAccessException.
        App.getInstance().component.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The number is read once per view creation. The click sends this captured value, so a
        // later change shows only after the view is rebuilt.
        val number = dialBoardPresenter.getContactNumber()
        val button = MaterialButton(requireContext()).apply {
            text = number
            // The cast throws ClassCastException if any other activity hosts this fragment; the
            // last two arguments are passed as empty strings.
            setOnClickListener { (requireActivity() as NoticesActivity).showContactDialog(number, "", "") }
        }
        return FrameLayout(requireContext()).apply {
            addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }
}
