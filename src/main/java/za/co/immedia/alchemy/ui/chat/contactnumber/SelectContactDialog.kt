/*
 * A dialog that lists the contact's phone numbers and then its e-mail addresses as checkboxes,
 * each starting as its entry's isSelected says. The ticked array is the dialog's only state: the
 * checkbox callback updates it, and Share reads it. Share builds an ez-vcard VCard from the
 * contact's fields and the ticked entries and passes it to the constructor's callback. Cancel
 * sends nothing.
 */
package za.co.immedia.alchemy.ui.chat.contactnumber

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ezvcard.VCard
import ezvcard.property.Address
import ezvcard.property.Organization
import ezvcard.property.StructuredName
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.ui.chat.information.DataMappings
import java.io.Serializable

/**
 * Shows the picked contact (argument "contact_card") with its numbers and e-mail addresses, all
 * ticked; sharing hands on a vCard of the ticked ones with the name, addresses, organisation, job
 * title, web sites and nickname.
 */
class SelectContactDialog(private val onSelected: (VCard) -> Unit) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The argument must be present and hold a ContactNumberModel; otherwise this line throws.
        val contact = requireArguments().getSerializable("contact_card") as ContactNumberModel
        // Indices run over the numbers first and then the e-mails, and the ticked array uses the
        // same order.
        val entries = contact.contactNumbers.orEmpty() + contact.contactEmail.orEmpty()
        val ticked = BooleanArray(entries.size) { entries[it].isSelected }
        return AlertDialog.Builder(requireContext()).setTitle(contact.displayName)
            .setMultiChoiceItems(entries.map { it.value }.toTypedArray(), ticked) { _, i, on -> ticked[i] = on }
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.share) { _, _ -> onSelected(vCard(contact, entries.filterIndexed { i, _ -> ticked[i] })) }
            .create()
    }

    private fun vCard(contact: ContactNumberModel, chosen: List<ContactNumbers>) = VCard().apply {
        setFormattedName(contact.displayName)
        structuredName = StructuredName().apply {
            given = contact.givenName
            family = contact.familyName
            // A null or empty middle name, prefix or suffix is left out rather than added as a
            // blank part.
            listOfNotNull(contact.middleName).filter { it.isNotEmpty() }.forEach { additionalNames.add(it) }
            listOfNotNull(contact.prefixName).filter { it.isNotEmpty() }.forEach { prefixes.add(it) }
            listOfNotNull(contact.suffixName).filter { it.isNotEmpty() }.forEach { suffixes.add(it) }
        }
        for (entry in chosen) {
            // Kind 0 marks a phone number and any other kind is written as an e-mail; either way
            // DataMappings maps the entry's type.
            if (entry.kind == 0) addTelephoneNumber(entry.value, DataMappings.getTelephoneType(entry.type))
            else addEmail(entry.value, DataMappings.getEmailType(entry.type))
        }
        contact.address?.forEach { addAddress(it) }
        contact.organization?.let { organization = it }
        // An empty job title or nickname is skipped. Addresses, the organisation and web sites are
        // copied as they are whenever present.
        contact.jobTitle?.takeIf { it.isNotEmpty() }?.let { addTitle(it) }
        contact.webSite?.forEach { addUrl(it) }
        contact.nickName?.takeIf { it.isNotEmpty() }?.let { setNickname(it) }
    }
}

/**
 * One phone or e-mail entry; this file reads only its value, type, isSelected and kind.
 */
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
