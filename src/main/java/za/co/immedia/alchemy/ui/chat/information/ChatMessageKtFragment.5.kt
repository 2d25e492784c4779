package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable
import javax.inject.Inject
import timber.log.Timber
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.ChatCampaign
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.utils.NetworkUtils

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    var binding: FragmentChatBinding? = null

    private val limit: Int

    private var bundle: Bundle? = null
    private var activity: Activity? = null

    private var mRunStartLoading: Runnable? = null
    private var mRunStopLoading: Runnable? = null

    var mChatAdapter: ChatAdapterK? = null

    var mGroupId: String? = null
    var mGroupType: String? = null

    var mChatID: String? = null

    lateinit var mChatItems: MutableList<ChatItemResponse>
    var lastViewedMessageDate: String? = null

    private var mChatCampaign: ChatCampaign? = null

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    private var fetchBackwardFromDate: String? = null
    private var fetchFromDate: String? = null

    /**
     * Takes the last real message in adapter order; Header and lastread rows are skipped so the
     * pagination date always comes from an actual message.
     */
    private fun getFirstMessage(): String? {
        val mList = mChatAdapter?.chatItems
        val mFilteredList = mList?.filter { it.type != "Header" && it.type != "lastread" }
        if (mFilteredList.isNullOrEmpty()) {
            return null
        }
        val firstIndex = mFilteredList.last()
        // A missing createdAt is passed on as an empty string rather than skipping the item.
        val lastAdded = DateHelper.getPaginationRequestDateTime(firstIndex.createdAt ?: "")
        // Cached as the anchor for the next backward (older) page request.
        fetchBackwardFromDate = lastAdded
        return lastAdded
    }

    fun getLastMessage(): String? {
        val mList = mChatAdapter?.chatItems
        val mFilteredList = mList?.filter { it.type != "Header" && it.type != "lastread" }
        if (mFilteredList.isNullOrEmpty()) {
            return null
        }
        // Mirror of getFirstMessage: the first real message in adapter order anchors the forward
        // ("After") request.
        val lastIndex = mFilteredList.first()
        val lastAdded = DateHelper.getPaginationRequestDateTime(lastIndex.createdAt ?: "")
        this.fetchFromDate = lastAdded
        return lastAdded
    }


    fun startLoadingMessagesForward(fromDate: String, page: String) {
        // When offline, no request is made; the progress bar is stopped so it does not spin with
        // nothing pending.
        if (!NetworkUtils.isOnline(applicationContext)) {
            stopLoading()
            return
        }
        chatsViewModel.getChatMessagesFromDate(mGroupId ?: "", fromDate, page, false, limit, "After")
    }

    private fun startLoadingMessagesBackward(fromDate: String, page: String) {
        if (!NetworkUtils.isOnline(applicationContext)) {
            stopLoading()
            return
        }
        this.startLoading()
        chatsViewModel.getChatMessagesFromDateBackward(mGroupId ?: "", fromDate, page, false, limit, "Before")
    }

    /**
     * Precondition: dbMessageList must be non-empty, because last() throws on an empty list.
     */
    private fun initChatList(dbMessageList: List<ChatItemResponse>) {
        mChatItems.addAll(dbMessageList)
        mChatAdapter?.let { adapter ->
            adapter.setLastReadDate(dbMessageList.last().createdAt)
            adapter.addAll(
                messageList = dbMessageList,
                forThreads = mGroupType == "ThreadChatGroup"
            )
        }

        // An explicit chat id wins; otherwise the list scrolls to the last-viewed message, or to 0
        // if there is none.
        mChatID.let {
            if (!it.isNullOrEmpty()) {
                scrollToChatLocation()
            } else {
                var locationIndex = 0
                lastViewedMessageDate?.let {
                    locationIndex = getLastViewedIndex(lastViewDate = it)
                }
                // Posted so the scroll runs after the adapter changes have been laid out.
                binding!!.recyclerView
                    .post {
                        binding?.recyclerView?.scrollToPosition(locationIndex)
                    }
            }
        }
    }


    /**
     * Returns 0 when the date is null or empty, or when there is no adapter list; returns -1 when
     * no older non-header message exists.
     */
    fun getLastViewedIndex(lastViewDate: String?): Int {

        if (!lastViewDate.isNullOrEmpty()) {

            val mMilliseconds = DateHelper.getDateFromString(lastViewDate)?.time

            var mCountLoop = 0

            val mList = mChatAdapter?.chatItems

            if (mList != null) {

                if (mList.any {
                            it.type != "Header" && it.createdAtTimeStamp == mMilliseconds
                        }) {

                    // The count includes Header rows, so the result is an adapter position and not
                    // a message index.
                    for (chatItemResponse in mList
                    ) {
                        if (chatItemResponse.createdAtTimeStamp == mMilliseconds
                        ) {
                            break
                        }
                        mCountLoop += 1
                    }
                } else {
                    // No exact match: use the newest message older than the last viewed date
                    val newIterator = mList.listIterator(mList.size)
                    // Walks from the end; the first non-header item older than the date is the
                    // highest-index such item.
                    while (newIterator.hasPrevious()) {
                        val currentItem = newIterator.previous()
                        // Precondition: both the item timestamp and the parsed date must be
                        // non-null here, or !! throws.
                        if (currentItem.type != "Header" && currentItem.createdAtTimeStamp!! < mMilliseconds!!) {
                            // nextIndex() after previous() is the index of the item just returned;
                            // with size 5, the first previous() returns index 4 and nextIndex() is
                            // 4.
                            return newIterator.nextIndex()
                        }
                    }
                    mCountLoop = -1
                }

            }
            return mCountLoop

        }
        return 0
    }

    fun scrollToChatLocation() {
        var mChatLocationIndex = 0
        // Requires a non-null adapter list; if no id matches, the scroll falls back to position 0.
        for (mIndex in 0 until (mChatAdapter?.chatItems?.size!!)) {
            val chatId = mChatAdapter?.chatItems?.get(mIndex)?.id
            if (chatId != null && chatId == mChatID) {
                mChatLocationIndex = mIndex
                break
            }
        }
        binding!!.recyclerView
            .post {
                binding?.recyclerView?.scrollToPosition(mChatLocationIndex)
            }
    }

    private fun receiveSimpleData() {
        if (bundle != null) {
            // Only ACTION_SEND bundles are read here; anything else falls through to the
            // activity's share extras.
            if (bundle?.getString("action") != null && bundle?.getString("action") == Intent.ACTION_SEND) {
                val contentType = bundle?.getString("contentType")
                if (contentType != null) {
                    // Text shares prefill the input; all other content types need a non-empty
                    // attachmentValue and are sent with a fixed file name.
                    if (contentType == "attachment_tex") {
                        binding!!.activityChatMessageEditText.setText(bundle?.getString("textMessage"))
                        binding!!.activityChatMessageEditText.isFocusable = true
                    } else {
                        val attachmentValue = bundle?.getString("attachmentValue")
                        if (!attachmentValue.isNullOrEmpty()) {
                            val fileName = "filename"
                            showAttachmentTextInput(attachmentValue, contentType, fileName)
                        }
                    }
                }
            } else {
                handleShareIntent()
            }
        }
    }


    private fun handleShareIntent() {
        // The flag is removed before handling so a later call on the same intent returns early
        // instead of reprocessing the share.
        if (activity != null && requireActivity().intent.hasExtra("extra_has_share_info")) {
            val intent = requireActivity().intent
            requireActivity().intent.removeExtra("extra_has_share_info")
            removeSharedExtra()
            // Only the first matching extra is handled, in the order text, image, video, audio,
            // file.
            when {
                intent.hasExtra("extra_shared_text") -> {
                    val message = requireActivity().intent.getStringExtra("extra_shared_text")
                    setChatMessageText(message!!)
                }

                intent.hasExtra("extra_shared_image") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_image")
                }


                intent.hasExtra("extra_shared_video") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_video")
                }

                intent.hasExtra("extra_shared_audio") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_audio")
                }

                intent.hasExtra("extra_shared_file") -> {
                    processAttachmentFile(Uri.parse(intent.getStringExtra("extra_shared_file")))
                }
            }
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when {
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                Timber.i("Screen rotation: Landscape")
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                Timber.i("Screen rotation: Portrait")
            }
        }
    }


    private fun initView() {
        setChatToolTip()
        setSenderProfile()
        setDraftMessage()
        setupSmoothProgressBar()
        initChatRecycler()
        setupChatAdapter()
        setupMessageEditText()
        setupRecordingButton()
        setupCancelAnimations()
        setupCameraButton()
        setupAttachButton()
        setupSendButton()
    }

    private fun setupSmoothProgressBar() {
        mRunStartLoading = Runnable {
            with(binding!!) { activityChatSmoothProgressBar.progressiveStart() }
        }
        // Hides the bar immediately rather than waiting for the onStop callback; binding must
        // still exist when these runnables run.
        mRunStopLoading = Runnable {
            with(binding!!) {
                activityChatSmoothProgressBar.visibility = View.GONE
                activityChatSmoothProgressBar.progressiveStop()
            }
        }

        binding?.activityChatSmoothProgressBar?.let {

            it.setSmoothProgressDrawableCallbacks(object :
                SmoothProgressDrawable.Callbacks {
                override fun onStop() {
                    binding?.activityChatSmoothProgressBar?.visibility = View.GONE
                }

                override fun onStart() {
                    binding?.activityChatSmoothProgressBar?.visibility = View.VISIBLE
                }
            })
        }
    }

    private fun setupChatAdapter() {
        mChatAdapter?.setChatInteractionInterface(this)
        mChatPresenter.setGroupId(mGroupId)
        mChatAdapter?.setUserId(mChatPresenter.userId)
    }

    private fun setupMessageEditText() {
        binding?.activityChatMessageEditText?.clearFocus()
        binding?.activityChatMessageEditText?.setTextColor(resources.getColor(R.color.message_edit_text_color))
        binding?.activityChatMessageEditText?.setHighlightColor(resources.getColor(R.color.edittext_highlight_colour))
        binding?.activityChatMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                handleAfterTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun handleAfterTextChanged(s: Editable?) {
        if (s != null && s.toString().isNotEmpty()) {
            mChatCampaign?.let {
                // Text equal to the campaign template, ignoring case, counts as empty input and
                // returns before the draft is saved.
                if (!TextUtils.isEmpty(it.messageTemplate) && s.toString()
                        .equals(it.messageTemplate, ignoreCase = true)
                ) {
                    showAttachmentAndAudioButtons()
                    return
                } else {
                    toggleSendButtonVisibility()
                }
            } ?: toggleSendButtonVisibility()
        } else {
            showAttachmentAndAudioButtons()
        }
        // Empty text is still saved, which replaces any earlier draft.
        updateDraftMessage(s.toString())
    }

}
