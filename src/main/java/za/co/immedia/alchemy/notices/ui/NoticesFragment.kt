/*
 * Shows a paged list of notices, loaded through NoticesViewModel when online and from
 * NoticeDBCache when offline, with pull-to-refresh and endless scrolling. The loading flag and the
 * nextPage string control requests: a nextPage of "0" marks a first-page load, which clears the
 * adapter and shows the fetching state. Responses arrive through the noticesModel LiveData into
 * setNoticesList, which appends them, stores the next page token and copies them into the cache.
 * Deletes go from a confirmation dialog to the view model, and the mDeleteNotice observer then
 * removes the notice from the cache and the list.
 */
package za.co.immedia.alchemy.notices.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.FragmentNoticesBinding
import za.co.immedia.alchemy.dlc.database.NoticeDBCache
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.TelemetryOrigin
import za.co.immedia.alchemy.models.TelemetryOriginAction
import za.co.immedia.alchemy.models.TelemetryPlatform
import za.co.immedia.alchemy.notices.adapter.NoticesAdapter
import za.co.immedia.alchemy.notices.viewmodels.NoticesViewModel
import za.co.immedia.alchemy.ondemand.ui.EndlessRecyclerViewScrollListener
import za.co.immedia.alchemy.remote.model.notices.GetNoticesRequest
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.remote.model.notices.NoticesListResponse
import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry
import za.co.immedia.alchemy.telemetry.viewmodels.TelemetryViewModelV2
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.ui.components.EmptyRecyclerView
import za.co.immedia.alchemy.utils.Device
import za.co.immedia.alchemy.utils.gone
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.utils.visible
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.telemetry.models.TelemetryModel
import za.co.immedia.helperkit.utils.NetworkUtils

class NoticesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

  private lateinit var binding: FragmentNoticesBinding
  private val noticeViewModel: NoticesViewModel by lazy { ViewModelProvider(this).get(NoticesViewModel::class.java) }
  private val telemetryViewModelV2: TelemetryViewModelV2 by lazy { ViewModelProvider(this).get(TelemetryViewModelV2::class.java) }
  private lateinit var rvNoticesAdapter: NoticesAdapter
  private var mSettingsHelper: SettingsHelper? = null
  /**
   * Read once in onViewCreated and captured by the adapter when it is built, so it must be set
   * before initRecyclerView runs.
   */
  private var isTrustedUser = false
  /**
   * Blocks overlapping fetches: set to true before a request and cleared only when a result,
   * online or offline, has been shown.
   */
  private var loading = false
  private var limit = 20
  /**
   * "0" means the next fetch is a first page. Null or empty stops endless scrolling. Any other
   * value is parsed as an Int page number in getTenantNotices.
   */
  private var nextPage: String? = null

  companion object {
    fun newInstance(): NoticesFragment {
      return NoticesFragment()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentNoticesBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mSettingsHelper = SettingsHelper(requireActivity(), Gson())
    isTrustedUser = mSettingsHelper?.applicationUser?.trusted ?: false
    //Post Telemetry
    postTelemetry(TelemetryOrigin.NoticeBoard, null, TelemetryOriginAction.Viewed, System.currentTimeMillis())

    // Must run before the branches below, because both the online and the offline path use
    // rvNoticesAdapter.
    initRecyclerView()

    binding.swipeRefresh.setOnRefreshListener(this)
    // Resetting to "0" makes getTenantNotices clear the list and show the loading state.
    nextPage = "0"

    if (NetworkUtils.isOnline(requireContext())) getTenantNotices()
    else {
      // Setting loading here also stops getTenantNotices from starting a fetch until the cached
      // list has been shown.
      loading = true
      binding.swipeRefresh.isRefreshing = true
      rvNoticesAdapter.clear()
      setFetchingContent()

      // Offline: show the notices kept in the local cache
      CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
          // The cache is read on IO, but the result goes back to Main because setOfflineNoticeList
          // changes views.
          val noticeList = NoticeDBCache.getInstance().getAll()
          withContext(Dispatchers.Main) { setOfflineNoticeList(noticeList) }
        }
      }
    }

    // Each emission is appended to the list. Clearing for a first page happens in
    // getTenantNotices, before the request is made.
    noticeViewModel.noticesModel.observe(viewLifecycleOwner, {
      setNoticesList(it)
    })

    noticeViewModel.mDeleteNotice.observe(viewLifecycleOwner, { item ->
      item?.let {
        NoticeDBCache.getInstance().deleteById(item.id ?: "")
        rvNoticesAdapter.apply {
          removeItem(getItems().indexOf(item))
          // Removing the last visible notice triggers a first-page reload. That reload shows the
          // empty state if nothing comes back.
          if (getItems().isEmpty()) onRefresh()
        }
      }
    })
  }

  private fun setNoticesList(result: NoticesListResponse?) {
    loading = false
    binding.loadingIndicator.hide()
    binding.swipeRefresh.isRefreshing = false
    result?.let {
      // When a later page comes back empty, setNoResultsFound returns early because nextPage is
      // not "0", so the notices already shown stay visible.
      if (result.noticeList.isNotEmpty()) {
        setNoErrorMessage()
        rvNoticesAdapter.addItems(result.noticeList)
        // The page token is updated only when the page had items.
        nextPage = result.nextPage
        CoroutineScope(Dispatchers.IO).launch { NoticeDBCache.getInstance().insertAll(result.noticeList) }
      } else setNoResultsFound()
    } ?: setNoResultsFound()
  }

  /**
   * The offline path never changes nextPage, so it stays "0" and an empty cache shows the
   * no-results view.
   */
  internal fun setOfflineNoticeList(noticeList: List<NoticeModel>) {
    loading = false
    binding.loadingIndicator.hide()
    binding.swipeRefresh.isRefreshing = false
    if (noticeList.isNotEmpty()) {
      setNoErrorMessage()
      rvNoticesAdapter.addItems(noticeList)
      CoroutineScope(Dispatchers.IO).launch { NoticeDBCache.getInstance().insertAll(noticeList) }
    } else setNoResultsFound()
  }

  private fun initRecyclerView() {
    // There are three callbacks. Delete asks for confirmation and only calls the view model when
    // online. Edit opens ComposeNoticeDialog with true and writes the updated notice back at the
    // same position. The third posts an Interacted telemetry event, then opens the same dialog
    // with false and a listener that ignores updates.
    rvNoticesAdapter = NoticesAdapter(
      ArrayList(),
      requireActivity(),
      isTrustedUser,
      { item, _ ->
        CustomDialog.newBuilder(requireActivity())
          .setTitle(R.string.delete_notice_title)
          .setMessage(R.string.delete_notice_confirmation_text)
          .setPositiveButton(R.string.yes) {
            if (NetworkUtils.isOnline(requireContext())) noticeViewModel.deleteNotice(item)
            else showToast(getString(R.string.network_connectivity_error))
          }
          .setNegativeButton(R.string.no) { it.dismiss() }
          .show()
      },
      { item, position ->
          val listener = object : ComposeNoticeDialog.NoticeDialogListener {
            override fun onNoticeUpdated(notice: NoticeModel) {
              rvNoticesAdapter.updateItem(position, notice)
            }
          }
          ComposeNoticeDialog(requireActivity(), item, true, listener)

          .show(childFragmentManager, "NOTICE_DIALOG")
      },
      { item, _ ->

        postTelemetry(
          TelemetryOrigin.Notice,
          item.id ?: "",
          TelemetryOriginAction.Interacted,
          System.currentTimeMillis()
        )

        val listener = object : ComposeNoticeDialog.NoticeDialogListener {
          override fun onNoticeUpdated(notice: NoticeModel) {}
        }
          ComposeNoticeDialog(requireActivity(), item, false, listener)
          .show(childFragmentManager, "NOTICE_DIALOG")
      }
    )

    val layoutManager = LinearLayoutManager(requireActivity())
    binding.rvNotices.apply {
      setLayoutManager(layoutManager)
      setEmptyView(binding.emptyView)
      setHideIfEmpty(true)
      setAnimateEmptyView(true, EmptyRecyclerView.FADE_IN)
      adapter = rvNoticesAdapter
      addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
          // A load is skipped while a request is running, when there is no next page token, or
          // when offline. "0" is excluded because it would clear the list, not append to it.
          if (!loading) if (!nextPage.isNullOrEmpty() && nextPage != "0" && NetworkUtils.isOnline(requireContext())) {
            binding.loadingIndicator.show()
            getTenantNotices()
          }
        }
      })
    }
  }

  override fun onRefresh() {
    nextPage = "0"
    // When offline, the spinner is stopped and the notices already on screen are kept.
    if (NetworkUtils.isOnline(requireContext()))
      getTenantNotices()
    else
      binding.swipeRefresh.isRefreshing = false
  }

  internal fun getTenantNotices() {
    if (!loading) {
      // For example, the first call with "0" clears the list and asks for page 0 with limit 20. If
      // the response carries nextPage "1", scrolling then asks for page 1 and appends it.
      if (nextPage == "0") {
        //Loading State
        binding.swipeRefresh.isRefreshing = true
        rvNoticesAdapter.clear()
        setFetchingContent()
      }
      loading = true
      val request = GetNoticesRequest("Active", true, isTrustedUser)
      // Callers always set nextPage before this line, but toInt throws if the server sends a token
      // that is not numeric. The last argument tells the view model whether an application user is
      // stored.
      noticeViewModel.getTenantNotices(request, nextPage!!.toInt(), limit, mSettingsHelper?.applicationUser != null)
    }
  }

  private fun setNoResultsFound() {
    // The empty state is shown only for a first-page load, never when a later page runs out.
    if (nextPage != "0") return

    binding.emptyView.visible()
    binding.rvNotices.gone()
    binding.emptyView.setNoResultsFound()
    binding.emptyView.setTitle(getString(R.string.empty_notice_title))
    binding.emptyView.setMessage(getString(R.string.empty_notice_message))
  }

  private fun setFetchingContent() {
    binding.emptyView.setFetchingContent()
    binding.emptyView.setMessage(getString(R.string.loading_notices_body))
    binding.rvNotices.gone()
    binding.emptyContainer.visible()
  }

  private fun setNoErrorMessage() {
    binding.emptyContainer.gone()
    binding.rvNotices.visible()
  }

  private fun setNetworkDisconnected() {
    binding.emptyView.setNetworkDisconnected()
    binding.emptyContainer.visibility = View.VISIBLE
    binding.rvNotices.visibility = View.GONE
  }

  /**
   * Enum ordinals are sent, so reordering TelemetryOrigin, TelemetryOriginAction or
   * TelemetryPlatform changes the recorded values. Each event gets its own random UUID and is
   * queued as JSON, not sent directly.
   */
  internal fun postTelemetry(origin: TelemetryOrigin, id: String?, action: TelemetryOriginAction, timeStamp: Long) {
    val deviceId = Device.getId(requireContext())
    val telemetryModel = TelemetryModel(
      deviceId,
      origin.ordinal,
      action.ordinal,
      id,
      TelemetryPlatform.Android.ordinal,
      DateHelper.getGMTTImeStamp(),
      UUID.randomUUID().toString()
    )
    telemetryViewModelV2.queue(QueuedTelemetry(GsonFactory.getInstance().toJson(telemetryModel)))
  }

}
