/*
 * Graph for ChatMessageKtFragment that takes the app-wide bindings from an AlchemyComponent
 * instance and adds ChatModule's chat objects on top.
 */
package za.co.immedia.alchemy.di.interfaces;

import dagger.Component;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.di.ChatModule;
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment;

@Component(dependencies = AlchemyComponent.class, modules = {AlchemyModule.class, ChatModule.class})
public interface ChatComponent {
    void inject(ChatMessageKtFragment fragment);
}
