package za.co.immedia.alchemy.ui.chat.information

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.helperkit.utils.NetworkUtils

class ChatMessageKtFragment : BaseFragment(),
    ChatView,
    ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {


    companion object {

        fun getFILE_PERMISSIONS_ARRAY(): Array<String> {
            return FILE_PERMISSIONS_ARRAY
        }


    }

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    var mChatAdapter: ChatAdapterK? = null
    var binding : FragmentChatBinding? = null

    val limit = 0

    var currentOffset = 0
    var dbLastDate: Long = 0
    var nextPageNo: String?=null
    private var previousPageNo: String?=null
    private var isLoading = false
    private var lastCompletelyVisibleItemPosition = 0
    private var firstVisibleItemPosition = 0
    private var isShowingScrollDown = false
    private var mUnreadMessagesCount = 0
    private var floaterDismissed: Boolean = false

    var mGroupType : String?=null
    var mGroupId: String? = null
    var isFromPushNotification: Boolean = false

    private fun initChatRecycler() {
        val mLayoutManager = LinearLayoutManager(context)
        // Non-thread chats use a reversed layout, so position 0 (the newest message) sits at the
        // bottom and scrolling up (dy < 0) moves toward older messages at the end of the list.
        // Thread chats keep the normal order, so their paging triggers on dy > 0 instead.
        if (mGroupType !="ThreadChatGroup")
            mLayoutManager.reverseLayout = true
        binding!!.recyclerView.layoutManager = mLayoutManager
        val chatItems: ArrayList<ChatItemResponse> = ArrayList()
        mChatAdapter = ChatAdapterK(chatItems, requireActivity())
        mChatAdapter!!.setPodcastPlayPauseClickListener(this)
        binding!!.recyclerView.adapter = mChatAdapter

        // Add a scroll listener to recyclerView
        binding!!.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            //region :: GET CURRENTLY VISIBLE ITEMS
            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             *
             *
             * This callback will also be called if visible item range changes after a layout
             * calculation. In that case, dx and dy will be 0.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx The amount of horizontal scroll.
             * @param dy The amount of vertical scroll.
             */
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager?

                if (layoutManager != null) {
                    val totalItems = layoutManager.itemCount

                    // Get the position of the last visible item
                    lastCompletelyVisibleItemPosition =
                        layoutManager.findLastVisibleItemPosition()
                    // Now you have the first and last visible positions
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    // Visible positions run from the first visible item for childCount items. For
                    // example, a first position of 3 with 4 children gives 3..6.
                    val visibleItemCount = mLayoutManager.childCount
                    val visiblePositions =
                        firstVisibleItemPosition until firstVisibleItemPosition + visibleItemCount

                    // Retrieve sequence numbers from adapter data
                    val visibleSequenceNumbers: List<Int> =
                        visiblePositions.mapNotNull { position ->
                            mChatAdapter?.getChatItems()?.getOrNull(position)?.sequenceNumber
                        }

                    if (visibleSequenceNumbers.isNotEmpty()) {
                        // Determine the full range of sequence numbers
                        val minSequence = visibleSequenceNumbers.minOrNull() ?: return
                        val maxSequence = visibleSequenceNumbers.maxOrNull() ?: return

                        // Identify missing sequence numbers
                        val missingSequences: MutableList<Int> = mutableListOf()
                        // Collects the gaps between the lowest and highest visible sequence
                        // numbers. For example, visible 10, 11, 13 and 15 give missing 12 and 14.
                        // A contiguous run gives an empty list, which is still passed on.
                        for (i in minSequence..maxSequence) {
                            if (i !in visibleSequenceNumbers) {
                                missingSequences.add(i)
                            }
                        }
                        // Runs on the IO dispatcher so gap lookups stay off the main thread during
                        // scrolling.
                        CoroutineScope(Dispatchers.IO).launch {
                            loadMissingSequenceNumbers(missingSequences)
                        }
                    }



                    if (!mGroupType.equals("ThreadChatGroup")){
                    // Load older messages when the end of the list is reached
                    if (NetworkUtils.isOnline(getApplicationContext())){
                        if (dy < 0&& !isLoading && !TextUtils.isEmpty(nextPageNo)) {
                            // True only once the last item is on screen. For example, with 50
                            // items, the last visible position must reach 49. No backward paging
                            // happens while the screen was opened from a push notification.
                            if (lastCompletelyVisibleItemPosition + 1 >= totalItems&& !isFromPushNotification) {
                                startLoadingMessagesBackward(getFirstMessage(), "0")
                            }
                        }
                    } else {

                        if (dy < 0&& !isLoading) {
                            if (lastCompletelyVisibleItemPosition + 1 >= totalItems)
                                // Offline paging continues only when the last visible item's
                                // timestamp equals dbLastDate, the marker for the oldest message
                                // read from the database so far.
                                if (mChatAdapter != null && mChatAdapter?.getChatItems()?.get(lastCompletelyVisibleItemPosition)?.createdAtTimeStamp == dbLastDate)
                                    loadOfflineDBMessages()
                        }
                    }}
                    else{ // thread message
                        if (NetworkUtils.isOnline(getApplicationContext())) {
                            if (dy > 0 && !isLoading) {
                                if (lastCompletelyVisibleItemPosition + 1 >= totalItems&&  !TextUtils.isEmpty(nextPageNo)) {
                                        mChatPresenter.fetchChatMessages(
                                            nextPageNo,
                                            isNewDayLoaded = false,
                                            isFromMessageUpdate = nextPageNo != "" && mGroupType != null && mGroupType == "OneOnOne"

                                        )
                                        // Records the page token just requested.
                                        previousPageNo = nextPageNo
                                    }
                                }
                        } else {
                            if (dy > 0 && !isLoading) {
                                if (lastCompletelyVisibleItemPosition + 1 >= totalItems) {
                                    if (mChatAdapter != null && mChatAdapter?.getChatItems()?.get(lastCompletelyVisibleItemPosition)?.createdAtTimeStamp == dbLastDate)
                                        loadOfflineDBThreadMessages()
                                }
                            }
                        }
                        }
                    //endregion

                    if (!floaterDismissed && lastCompletelyVisibleItemPosition < mUnreadMessagesCount&& !mGroupType.equals("ThreadChatGroup")) {
                        showUnreadFloater()
                    }
                    // Excludes -1, which the layout manager returns when nothing is visible.
                    if (lastCompletelyVisibleItemPosition >= 0 && lastCompletelyVisibleItemPosition >= mUnreadMessagesCount && !floaterDismissed&& !mGroupType.equals("ThreadChatGroup")) {
                        dismissUnreadFloater()
                    }
                    // Shows the scroll-down button whenever position 0, the newest item in the
                    // reversed layout, is not the first one visible.
                    if (firstVisibleItemPosition > 0 && !isShowingScrollDown) {
                        binding?.fabScrollDown?.visibility = View.VISIBLE
                    }
                    if (firstVisibleItemPosition <= 0 && !isShowingScrollDown) {
                        isShowingScrollDown = false
                        binding?.fabScrollDown?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Check if scrolled to bottom and new messages FAB is visible
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (binding?.fabNewIncoming?.visibility == View.VISIBLE) {
                        binding?.fabNewIncoming?.visibility = View.GONE
                    }
                }
            }
        })

        // Set up click listener for fabScrollDown
        binding?.fabScrollDown?.setOnClickListener {
            // Scroll to the end of the recycler view
            binding?.recyclerView?.scrollToPosition(0)
            // Hide the button after clicking
            binding?.fabScrollDown?.visibility = View.GONE

        }

    }

    fun fetchMessageForSequenceNumber(missingSequenceNumber: String) {
        if (NetworkUtils.isOnline(getApplicationContext()))
            // An empty sequence string triggers no request. Offline, nothing is fetched either.
            if (missingSequenceNumber.length > 0)
                getChatsViewModel().getChatMessagesBySequenceNumbers(mGroupId ?: "", missingSequenceNumber)

    }

    private fun loadOfflineDBMessages() {
        startLoading()
        CoroutineScope(Dispatchers.IO).launch {
            val messages = DbHelper.getInstance().groupMessageRepo().getThreadMessageFromDate(
                mGroupId ?: "",
                "",
                limit,
                dbLastDate
            )
            // Switches back to the main thread before the results touch the views.
            withContext(Dispatchers.Main) {
                showOfflineDBMessages(messages)
            }
        }

    }

    private fun loadOfflineDBThreadMessages() {
        startLoading()
        CoroutineScope(Dispatchers.IO).launch {
            val messages =
                DbHelper.getInstance().groupMessageRepo().getThreadTopic(
                    mGroupId?: "",
                    "",

                    limit ,
                    currentOffset * limit
                )
            withContext(Dispatchers.Main) {
                showOfflineDBThreadMessages(messages)
            }
        }
    }


}
