/*
 * Each public method launches a coroutine in viewModelScope and calls NoticesApi with a tenant id
 * read fresh from settings. It then posts the outcome to one of three SingleLiveEvent fields that
 * the screen observes.
 */
package za.co.immedia.alchemy.notices.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.model.notices.CreateNoticeRequest
import za.co.immedia.alchemy.remote.model.notices.GetNoticesRequest
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.remote.model.notices.NoticesListResponse
import za.co.immedia.alchemy.utils.SingleLiveEvent
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * The notice board's server calls. A failed list or save posts null, so the screen leaves its
 * loading state; a delete posts the deleted notice only when the server removed it.
 */
class NoticesViewModel : ViewModel() {

    val noticesModel = SingleLiveEvent<NoticesListResponse?>()
    val mDeleteNotice = SingleLiveEvent<NoticeModel?>()
    /**
     * Create and update both post here, so an observer cannot tell which of the two produced a
     * value.
     */
    val createNoticesModel = SingleLiveEvent<NoticeModel?>()

    /**
     * The API is built on first use, so the base URL in settings at that moment holds for this
     * ViewModel's lifetime.
     */
    private val api by lazy { ApiFactory.create(NoticesApi::class.java) }
    /**
     * This is a getter, not a stored value: each call builds a SettingsHelper and reads the
     * current tenant id.
     */
    private val tenantId get() = SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).tenantId

    /** The stored user's token goes with the request when isLoggedIn (HeaderInterceptor). */
    fun getTenantNotices(request: GetNoticesRequest, page: Int, limit: Int, isLoggedIn: Boolean) {
        viewModelScope.launch {
            noticesModel.postValue(body {
                // Scheduled notices are requested only when the request asks for them and the user
                // is logged in; for example, true and false gives false.
                api.getNotices(tenantId, request.TenantEventStatus, request.LiveOnly, request.IncludeScheduled && isLoggedIn, page, limit)
            })
        }
    }

    fun createTenantNotices(request: CreateNoticeRequest) {
        viewModelScope.launch { createNoticesModel.postValue(body { api.createNotice(tenantId, request) }) }
    }

    fun updateTenantNotices(request: CreateNoticeRequest, id: String) {
        viewModelScope.launch { createNoticesModel.postValue(body { api.updateNotice(tenantId, id, request) }) }
    }

    fun deleteNotice(item: NoticeModel) {
        viewModelScope.launch {
            if (runCatching { api.deleteNotice(tenantId, item.id).isSuccessful }.getOrDefault(false)) {
                mDeleteNotice.postValue(item)
            }
        }
    }

    /**
     * Returns null when the call throws, when the status is not 2xx, or when the body is empty;
     * otherwise it returns the parsed body.
     */
    private suspend fun <T> body(call: suspend () -> retrofit2.Response<T>): T? =
        runCatching { call().takeIf { it.isSuccessful }?.body() }.getOrNull()
}
