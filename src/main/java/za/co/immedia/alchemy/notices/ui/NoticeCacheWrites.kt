package za.co.immedia.alchemy.notices.ui

import za.co.immedia.alchemy.dlc.database.NoticeDBCache
import za.co.immedia.alchemy.remote.model.notices.NoticeModel

/** Caches a notice the server just created. Blocking. */
internal fun addNoticeInBackground(model: NoticeModel) = NoticeDBCache.getInstance().insertAll(listOf(model))

/** Replaces the cached copy of a notice the server just updated. Blocking. */
internal fun updateNoticeInBackground(model: NoticeModel) = NoticeDBCache.getInstance().insertAll(listOf(model))
