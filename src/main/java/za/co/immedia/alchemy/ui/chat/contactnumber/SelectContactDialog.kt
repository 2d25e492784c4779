package za.co.immedia.alchemy.ui.chat.contactnumber

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ezvcard.VCard
import ezvcard.property.Address
import ezvcard.property.Organization
import za.co.immedia.alchemy.R
import java.io.Serializable

// Contact sharing in its plainest form; issue 13 completes it.

/** Confirms the contact under "contact_card" and hands it on as a vCard. */
class SelectContactDialog(private val onSelected: (VCard) -> Unit) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contact = requireArguments().getSerializable("contact_card") as ContactNumberModel
        return AlertDialog.Builder(requireContext()).setTitle(contact.displayName)
            .setPositiveButton(R.string.ok) { _, _ ->
                onSelected(VCard().apply {
                    setFormattedName(contact.displayName)
                    contact.contactNumbers?.forEach { addTelephoneNumber(it.value) }
                })
            }.create()
    }
}

class ContactNumbers(val value: String, val type: Int, val isSelected: Boolean, val kind: Int, val label: String?, val extra: String?) :
    Serializable

class ContactNumberModel : Serializable {
    var contactUri: String? = null
    var displayName: String? = null
    var photoUri: String? = null
    var givenName: String? = null
    var familyName: String? = null
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var prefixName: String? = null
    var suffixName: String? = null
    var contactNumbers: List<ContactNumbers>? = null
    var contactEmail: ArrayList<ContactNumbers>? = null
    var address: ArrayList<Address>? = null
    var jobTitle: String? = null
    var organization: Organization? = null
    var webSite: ArrayList<String>? = null
    var nickName: String? = null
}
