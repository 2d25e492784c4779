package za.co.immedia.alchemy.di.interfaces;

import com.google.gson.Gson;

import dagger.Component;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.notices.ui.DialBoardFragment;
import za.co.immedia.alchemy.service.WebSocketService;
import za.co.immedia.alchemy.utils.settings.SettingsHelper;

@Component(modules = AlchemyModule.class)
public interface AlchemyComponent {
    Gson gson();

    SettingsHelper settingsHelper();

    UserAccountInteractor userAccountInteractor();

    void inject(DialBoardFragment fragment);

    void inject(WebSocketService service);
}
