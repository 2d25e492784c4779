package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.property.Address
import ezvcard.property.Organization
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.UUID
import javax.inject.Inject
import timber.log.Timber
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.LocationItem
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.contactnumber.ContactNumberModel
import za.co.immedia.alchemy.ui.chat.contactnumber.ContactNumbers
import za.co.immedia.alchemy.ui.chat.contactnumber.SelectContactDialog
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.FileLog
import za.co.immedia.alchemy.utils.FileUtils
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

// Chat fragment. Handles the results returned from pickers and other screens, such as
// contacts, location and attachments, and builds and sends the matching chat messages.
class ChatMessageKtFragment : BaseFragment(),
    ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    var binding: FragmentChatBinding? = null

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    private var bundle: Bundle? = null
    private var imageFile: File? = null
    private var mGroupId: String? = null

    override fun showLoadingIndicator() {
        // binding!! throws if this is called while binding is null. The same holds for
        // hideLoadingIndicator.
        binding!!.activityChatLoadingIndicator.visibility = View.VISIBLE
    }

    /**
     * Request codes are checked in separate ifs, and each code matches at most one branch. Every
     * branch except the first sits under the RESULT_OK check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The picked URI is resolved to a file path through the DATA column of its first row, and
        // the URI's last path segment is used as the file name. This throws if data or its URI is
        // null.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val selectedVideoUri = data!!.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = requireActivity().managedQuery(selectedVideoUri, filePathColumn, null, null, null)
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val videoPath = cursor.getString(columnIndex)
            showAttachmentTextInput(
                videoPath, "attachment_video",
                selectedVideoUri!!.lastPathSegment
            )
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // This result carries no data. The path comes from the imageFile field, and
                // nothing happens when that field is null.
                if (null != imageFile) {
                    showAttachmentTextInput(
                        imageFile!!.path,
                        "attachment_image",
                        imageFile!!.name
                    )
                }
            }

            // Only a non-null returned URI is copied to storage and classified.
            if (requestCode == 6 &&
                null != data &&
                null != data.data
            ) {
                processAttachmentFile(data.data)
            }

            if (requestCode == 5) {
                val contactData = data!!.data
                // The dialog is shown only when the contact cursor has a first row. When
                // moveToFirst fails, the result is dropped silently.
                val cursor = requireActivity().contentResolver.query(contactData!!, null, null, null, null)
                cursor!!.let {
                    if (cursor.moveToFirst()) {
                        val contactDetails = ContactNumberModel()

                        val phoneNumbers = ArrayList<ContactNumbers>()
                        val emailContactNumber = ArrayList<ContactNumbers>()
                        val contactAddress = ArrayList<Address>()
                        val contactWebSite = ArrayList<String>()

                        //Query and load all raw contact details
                        val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                        val displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI))
                        val hasPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                        // Integer.parseInt throws if HAS_PHONE_NUMBER is null or not numeric.
                        val hasPhone = Integer.parseInt(hasPhoneNumber)
                        Timber.tag("Contact Detail").d("Name: $displayName")

                        contactDetails.contactUri = contactData.toString()
                        contactDetails.displayName = displayName
                        contactDetails.photoUri = photoUri

                        // The contact id is written into the selection text, while the mime type
                        // is bound through the ? argument.
                        val where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id

                        //Query and load all contact name details
                        val nameCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null, where,
                                arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null
                            )
                        var firstName = ""
                        var lastName = ""
                        var middleName = ""
                        var prefixName = ""
                        var suffixName = ""
                        if (nameCursor!!.moveToFirst()) {
                            // Each field falls back to an empty string both when the column is
                            // missing (index -1) and when the stored value is null, because the
                            // elvis covers the whole chain. Only the first structured-name row is
                            // read.
                            firstName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            lastName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            middleName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            prefixName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            suffixName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                        }

                        // givenName and firstName get the same value, and so do familyName and
                        // lastName.
                        contactDetails.givenName = firstName
                        contactDetails.familyName = lastName
                        contactDetails.firstName = firstName
                        contactDetails.middleName = middleName
                        contactDetails.lastName = lastName
                        contactDetails.prefixName = prefixName
                        contactDetails.suffixName = suffixName

                        nameCursor.close()

                        // Phone rows are queried only when the contact reports a number. Otherwise
                        // contactNumbers is never assigned, while the email, address and website
                        // lists below are always assigned, even when empty.
                        if (hasPhone == 1) {
                            val contactNumberDetailCursor = requireActivity()
                                .contentResolver
                                .query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null
                                )
                            while (contactNumberDetailCursor!!.moveToNext()) {
                                val contactNumber = contactNumberDetailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                    .takeIf { it != -1 }
                                    ?.let { contactNumberDetailCursor.getString(it) } ?: ""

                                // The type falls back to "1" when the column or value is missing.
                                // The toInt below throws if the provider returns a non-numeric
                                // type.
                                val contactType = contactNumberDetailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                                    .takeIf { it != -1 }
                                    ?.let { contactNumberDetailCursor.getString(it) } ?: "1"

                                // Blank numbers are dropped, so the phone list can be empty even
                                // when hasPhone is 1.
                                if (contactNumber.isNotEmpty()) {
                                    phoneNumbers.add(
                                        ContactNumbers(
                                            contactNumber,
                                            contactType.toInt(),
                                            true,
                                            0,
                                            null,
                                            null
                                        )
                                    )
                                }
                            }
                            contactDetails.contactNumbers =
                                phoneNumbers as List<ContactNumbers>?

                            contactNumberDetailCursor.close()
                        }
                        val emailDetailCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null
                            )
                        while (emailDetailCursor!!.moveToNext()) {
                            val emailId = emailDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                                .takeIf { it != -1 }
                                ?.let { emailDetailCursor.getString(it) } ?: ""

                            val emailType = emailDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)
                                .takeIf { it != -1 }
                                ?.let { emailDetailCursor.getString(it) } ?: "1"

                            // Email entries have the same shape as phone entries. The fourth
                            // argument is 1 here, where phones use 0.
                            if (emailId.isNotEmpty()) {
                                emailContactNumber.add(
                                    ContactNumbers(
                                        emailId,
                                        emailType.toInt(),
                                        true,
                                        1,
                                        null,
                                        null
                                    )
                                )
                            }
                        }
                        contactDetails.contactEmail = emailContactNumber
                        emailDetailCursor.close()

                        val addressDetailCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id, null, null
                            )


                        while (addressDetailCursor!!.moveToNext()) {
                            val itemAddress = Address()
                            val street = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val house = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val neighborhood = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val city = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val state = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val postCode = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val country = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val label = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val addressType = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: "1"

                            itemAddress.streetAddress = street
                            itemAddress.extendedAddress = neighborhood
                            // POBOX is read into house and stored as poBox, and the neighborhood
                            // becomes the extended address.
                            itemAddress.poBox = house
                            itemAddress.locality = city
                            itemAddress.region = state
                            itemAddress.postalCode = postCode
                            itemAddress.country = country
                            itemAddress.label = label
                            // The numeric address type is passed through DataMappings before it is
                            // stored. A missing TYPE column maps the value 1.
                            itemAddress.types.add(
                                DataMappings.getContactAddressType(
                                    addressType.toInt()
                                )
                            )
                            contactAddress.add(itemAddress)

                        }
                        contactDetails.address = contactAddress
                        addressDetailCursor.close()

                        val organizationWhere = (ContactsContract.Data.CONTACT_ID + " = " + id + " AND " +
                            ContactsContract.Data.MIMETYPE + " = ?")
                        val organizationWhereParams = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

                        val orgCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null, organizationWhere,
                                organizationWhereParams, null
                            )
                        if (orgCursor!!.moveToFirst()) {
                            val jobTitle = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""

                            val companyTitle = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""


                            val companyName = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""


                            // A vCard ORG lists the organisation name first and unit names after
                            // it, so companyName must be added before the department value.
                            val contactOrganisation = Organization().apply {
                                values.add(companyName)
                                values.add(companyTitle)
                            }
                            contactDetails.jobTitle = jobTitle
                            contactDetails.organization = contactOrganisation
                        }

                        orgCursor.close()


                        // Only the URL and TYPE columns are fetched. The mime type is written into
                        // the selection itself, so no selection arguments are passed.
                        val projection = arrayOf(ContactsContract.CommonDataKinds.Website.URL,
                            ContactsContract.CommonDataKinds.Website.TYPE)

                        // WHERE (filter) clause
                        val selection = ContactsContract.Data.CONTACT_ID + " = " + id + " AND " +
                            ContactsContract.Data.MIMETYPE + " = '" +
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'"

                        val websiteCursor = requireActivity().contentResolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            projection,
                            selection,
                            null,  // No selection arguments
                            null
                        )

                        while (websiteCursor!!.moveToNext()) {
                            val websiteUrl = websiteCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)
                                .takeIf { it != -1 }
                                ?.let { websiteCursor.getString(it) } ?: ""

                            if (websiteUrl.isNotEmpty()) {
                                contactWebSite.add(websiteUrl)
                            }
                        }
                        contactDetails.webSite = contactWebSite
                        websiteCursor.close()

                        val nickNameCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = " + id + " AND "
                                        + ContactsContract.Data.MIMETYPE + " = ?",
                                arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE), null
                            )
                        // Only the first nickname row is used, and nickName stays unset when there
                        // is none.
                        if (nickNameCursor != null &&
                            nickNameCursor.moveToFirst()
                        ) {

                            val nickName = nickNameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)
                                .takeIf { it != -1 }
                                ?.let { nickNameCursor.getString(it) } ?: ""

                            contactDetails.nickName = nickName

                        }
                        nickNameCursor!!.close()

                        //Show contact dialog to confirm the user
                        val selectContactDialog = SelectContactDialog(
                            onSelected = { vCard ->
                                sendVCardAttachment(vCard)
                            })
                        // Nothing is sent here. sendVCardAttachment runs only from the dialog's
                        // onSelected callback. This local Bundle shadows the bundle field, which
                        // is left untouched.
                        val bundle = Bundle()
                        bundle.putSerializable("contact_card", contactDetails as Serializable)
                        selectContactDialog.arguments = bundle
                        selectContactDialog.show(childFragmentManager, "contact_dialog")

                        cursor.close()
                    }
                }
            }

            if (requestCode == 9) {

                // The reply is sent only when the extra is present. It must be a SendChatRequest,
                // or the cast throws.
                if (null != data &&
                    null != data.getSerializableExtra("reply_object")
                ) {
                    sendChat(data.getSerializableExtra("reply_object") as SendChatRequest)
                }
            }

            if (requestCode == 100) {
                // The MIME type comes from the extension of extra_media_uri, not from the content
                // type extra, which only selects the send method. Unknown content types are
                // ignored, and a null data throws.
                val fileMimeType = getFileMimeType(data!!.getStringExtra("extra_media_uri"))

                if (data.getStringExtra("extra_media_content_type") != null) {
                    when (data.getStringExtra("extra_media_content_type")) {
                        "attachment_file" -> {
                            sendFileAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_video" -> {
                            sendVideoAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_image" -> {
                            sendImageAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_audio" -> {
                            sendAudioAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_gif" -> {
                            sendGifAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }
                    }
                }
            }

            if (requestCode == 8) {
                // The picked LocationItem is sent as Gson JSON. The same text is both the
                // attachment value and localValue.
                val location = data!!.getSerializableExtra("result") as LocationItem

                val json = Gson().toJson(location)

                val attachment = Attachment().apply {
                    // The attachment id is the current time in milliseconds, while the message id
                    // is a random UUID, so the two ids are independent.
                    id = System.currentTimeMillis().toString()
                    messageAttachmentType = "Location"
                    messageAttachmentValue = json
                    originalFileName = "location"
                }

                val tempChatItemResponse = getTempChatItemResponse(
                    SendChatRequest(
                        receiverId = "",
                        chatGroupId = mGroupId,
                        messageId = UUID.randomUUID().toString()
                    ),
                    attachment = attachment
                )

                // tempSendChatRequestID carries the id of the item built just above.
                mChatPresenter.sendChatAttachment(
                    global_receiver_ids = null, receiverId = null,
                    message_type = "location",
                    message = "",
                    chatGroupId = mGroupId,
                    localValue = json,
                    attachmentType = "location",
                    tempSendChatRequestID = tempChatItemResponse.id,
                    isPrivate = false
                )
            }
        }
    }

    private fun sendVCardAttachment(vCard: VCard) {

        // The card is written as vCard 4.0 text. The same string is stored on the attachment and
        // sent as localValue.
        val sharedContact = Ezvcard
            .write(vCard)
            .version(VCardVersion.V4_0)
            .go()

        val attachment = Attachment().apply {
            id = System.currentTimeMillis().toString()
            messageAttachmentType = "ContactCard"
            messageAttachmentValue = sharedContact
            originalFileName = "vcard"
        }


        val tempChatItemResponse = getTempChatItemResponse(
            SendChatRequest(
                receiverId = "",
                chatGroupId = mGroupId,
                messageId = UUID.randomUUID().toString()
            ),
            attachment = attachment
        )


        // message_type and attachmentType are both the vCard MIME string.
        mChatPresenter.sendChatAttachment(
            global_receiver_ids = null,
            receiverId = null,
            message_type = "text/x-vcard",
            message = "",
            chatGroupId = mGroupId,
            localValue = sharedContact,
            attachmentType = "text/x-vcard",
            tempSendChatRequestID = tempChatItemResponse.id,
            isPrivate = false
        )
    }

    override fun hideLoadingIndicator() {
        binding!!.activityChatLoadingIndicator.visibility = View.GONE
    }

    private fun getFileMimeType(filePath: String?): String? {
        return try {
            // The extension is everything after the last dot, so "clip.mp4" gives "mp4" and
            // MimeTypeMap returns "video/mp4". A path with no dot gives lastIndexOf -1, so the
            // whole path becomes the extension and the lookup usually returns null.
            val fileExt = filePath!!.substring(filePath.lastIndexOf(".") + 1)

            val mimeTypeMap = MimeTypeMap.getSingleton()
            mimeTypeMap.getMimeTypeFromExtension(fileExt)
        } catch (ex: NullPointerException) {
            FileLog.e(ex)
            ""
        }
    }

    private fun processAttachmentFile(uri: Uri?) {
        if (uri != null) {
            // The content behind the URI is copied to a file first. A null file, or one that does
            // not exist, ends processing with only a log line.
            val file = FileUtils.writeContentToStorage(uri, requireContext())

            if (file != null) {
                if (file.exists()) {
                    Timber.d("File exist at %s", file.absolutePath)

                    val filePath = file.absolutePath
                    val fileName = file.name

                    val fileContentType = za.co.immedia.helperkit.helper.FileUtils.getMimeType(file)

                    Timber.d("File content type is %s", fileContentType)

                    // Size in MiB
                    val fileSize = file.length() / 1048576.0

                    // The limit is checked in MiB, where 1048576 is 1024 × 1024 bytes. A
                    // 31,457,280-byte file is 30.0 and is rejected, and exactly 20.0 is rejected
                    // too because the test is >=. The size check runs before the content type is
                    // looked at, and a smaller file with a null content type shows nothing at all.
                    if (fileSize >= 20) {
                        showAttachmentErrorDialog(resources.getString(R.string.upload_error_message))
                    } else if (fileContentType != null) {
                        // Only gif, mp4, jpeg and png get their own kinds. Every other non-null
                        // type is offered as a generic file.
                        when (fileContentType) {
                            "image/gif" -> {
                                showAttachmentTextInput(filePath, "attachment_gif", fileName)
                            }

                            "video/mp4" -> {
                                showAttachmentTextInput(filePath, "attachment_video", fileName)
                            }

                            "image/jpeg", "image/png" -> {
                                showAttachmentTextInput(filePath, "attachment_image", fileName)
                            }

                            else -> {
                                showAttachmentTextInput(filePath, "attachment_file", fileName)
                            }
                        }
                    }
                } else {
                    Timber.d("File not exist")
                }
            }
        }
    }
}
