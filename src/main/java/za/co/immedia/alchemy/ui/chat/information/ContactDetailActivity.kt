/*
 * Reads a vCard passed as text in the intent and shows its fields as plain lines in one padded
 * TextView, with the card's formatted name as the screen title. Blank or absent fields are dropped
 * before the lines are joined.
 */
package za.co.immedia.alchemy.ui.chat.information

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ezvcard.Ezvcard
import za.co.immedia.alchemy.utils.ui.DisplayUtil

/** Shows a shared contact card (extra "VCard", the vCard text): name, numbers, e-mails, work, addresses, web sites. */
class ContactDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first card in the text is used; with no extra, card stays null and the view is
        // left empty.
        val card = intent.getStringExtra("VCard")?.let { Ezvcard.parse(it).first() }
        val lines = mutableListOf<String?>()
        card?.run {
            this@ContactDetailActivity.title = formattedName?.value
            lines += formattedName?.value
            lines += nickname?.values?.joinToString()
            telephoneNumbers.mapTo(lines) { it.text }
            emails.mapTo(lines) { it.value }
            lines += organization?.values?.filter { it.isNotEmpty() }?.joinToString()
            titles.mapTo(lines) { it.value }
            // Each address becomes one comma-separated line of its non-empty parts, so street,
            // city and country with no region and postal code give three parts.
            addresses.mapTo(lines) { listOf(it.streetAddress, it.locality, it.region, it.postalCode, it.country).filterNot { s -> s.isNullOrEmpty() }.joinToString() }
            urls.mapTo(lines) { it.value }
        }
        val padding = DisplayUtil.dpToPx(16f).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            text = lines.filterNot { it.isNullOrEmpty() }.joinToString("\n")
        })
    }
}
