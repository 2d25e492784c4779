package za.co.immedia.alchemy.ui.dialboard

import android.content.Context
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.ui.dialboard.interfaces.DialBoardPresenter

/** The dial board holds one entry: the tenant's contact number. */
class DialBoardPresenterImpl(private val context: Context) : DialBoardPresenter {
    override fun getContactNumber(): String = context.getString(R.string.tenant_contact_number)
}
