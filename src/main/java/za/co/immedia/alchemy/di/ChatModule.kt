/*
 * Adds the chat screen's objects on top of AlchemyComponent: the presenter pairs the view held by
 * this module with a SettingsHelper taken from that component. Each call returns a new object, so
 * each injection gets its own subscription holder and helpers.
 */
package za.co.immedia.alchemy.di

import dagger.Module
import dagger.Provides
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.chat.presenters.ChatPresenterImpl
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.MediaHelper
import za.co.immedia.alchemy.utils.settings.SettingsHelper

@Module
class ChatModule(private val view: ChatView) {

    @Provides
    fun provideChatPresenter(settingsHelper: SettingsHelper): ChatPresenter = ChatPresenterImpl(view, settingsHelper)

    @Provides
    fun provideCompositeSubscription() = CompositeSubscription()

    @Provides
    fun provideFileHelper() = FileHelper()

    @Provides
    fun provideMediaHelper() = MediaHelper()
}
