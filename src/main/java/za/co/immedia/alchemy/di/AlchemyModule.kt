/*
 * Supplies the app-wide objects for AlchemyComponent from one Context, held for the module's life.
 * The methods chain: Gson feeds SettingsHelper, and SettingsHelper feeds the user account
 * interactor and the tenant configuration helper, so the component resolves them in that order.
 * None of the methods is scoped, so every call builds a new object, apart from whatever
 * GsonFactory.getInstance returns.
 */
package za.co.immedia.alchemy.di

import android.content.Context
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.interactors.UserAccountInteractorImpl
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor
import za.co.immedia.alchemy.ui.contact.PanicButtonPresenterImpl
import za.co.immedia.alchemy.ui.contact.interfaces.PanicButtonPresenter
import za.co.immedia.alchemy.ui.dialboard.DialBoardPresenterImpl
import za.co.immedia.alchemy.ui.dialboard.interfaces.DialBoardPresenter
import za.co.immedia.alchemy.utils.DialogHelper
import za.co.immedia.alchemy.utils.ImageLoader
import za.co.immedia.alchemy.utils.ResourceHelper
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.utils.url.UrlHelper

@Module
class AlchemyModule(private val context: Context) {

    @Provides
    fun provideGson(): Gson = GsonFactory.getInstance()

    @Provides
    fun provideSettingsHelper(gson: Gson): SettingsHelper = SettingsHelper(context, gson)

    @Provides
    fun provideUserAccountInteractor(settingsHelper: SettingsHelper): UserAccountInteractor =
        UserAccountInteractorImpl(settingsHelper)

    @Provides
    fun provideUrlHelper(): UrlHelper = UrlHelper()

    @Provides
    fun provideTenantConfigurationHelper(settingsHelper: SettingsHelper): TenantConfigurationHelper =
        TenantConfigurationHelper(settingsHelper)

    @Provides
    fun provideResourceHelper(): ResourceHelper = ResourceHelper()

    @Provides
    fun provideImageLoader(): ImageLoader = ImageLoader()

    @Provides
    fun provideDialogHelper(): DialogHelper = DialogHelper()

    @Provides
    fun providePanicButtonPresenter(): PanicButtonPresenter = PanicButtonPresenterImpl()

    /**
     * The only presenter here that needs the context; the panic button presenter is built with no
     * arguments.
     */
    @Provides
    fun provideDialBoardPresenter(): DialBoardPresenter = DialBoardPresenterImpl(context)
}
