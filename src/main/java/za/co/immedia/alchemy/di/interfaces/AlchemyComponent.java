/*
 * Declares what the app-wide graph built from AlchemyModule hands out. The getter methods expose
 * bindings to dependent components such as ChatComponent, which reads them through these methods.
 * The two inject methods fill the fields of a fragment and a service.
 */
package za.co.immedia.alchemy.di.interfaces;

import com.google.gson.Gson;

import dagger.Component;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.utils.DialogHelper;
import za.co.immedia.alchemy.utils.ImageLoader;
import za.co.immedia.alchemy.utils.ResourceHelper;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;
import za.co.immedia.alchemy.notices.ui.DialBoardFragment;
import za.co.immedia.alchemy.service.WebSocketService;
import za.co.immedia.alchemy.utils.settings.SettingsHelper;

@Component(modules = AlchemyModule.class)
public interface AlchemyComponent {
    Gson gson();

    SettingsHelper settingsHelper();

    UserAccountInteractor userAccountInteractor();

    ResourceHelper resourceHelper();

    TenantConfigurationHelper tenantConfigurationHelper();

    ImageLoader imageLoader();

    DialogHelper dialogHelper();
    void inject(DialBoardFragment fragment);

    void inject(WebSocketService service);
}
