/*
 * Implements ChatComponent by borrowing app-wide objects from a supplied AlchemyComponent and chat
 * objects from a ChatModule, then writing them into ChatMessageKtFragment. Its Builder needs both.
 * An AlchemyModule passed to it is checked and then dropped.
 */
package za.co.immedia.alchemy.di.interfaces;

import dagger.internal.Preconditions;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.di.ChatModule;
import za.co.immedia.alchemy.ui.base.BaseFragment_MembersInjector;
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment;

public final class DaggerChatComponent implements ChatComponent {
  private final AlchemyComponent alchemyComponent;

  private final ChatModule chatModule;

  private DaggerChatComponent(AlchemyComponent alchemyComponentParam, ChatModule chatModuleParam) {
    this.alchemyComponent = alchemyComponentParam;
    this.chatModule = chatModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(ChatMessageKtFragment instance) {
    // The base fragment's fields go through its members injector, while the chat fragment's own
    // fields below are assigned directly, so those fields must stay visible to this package.
    BaseFragment_MembersInjector.injectMResourceHelper(instance, alchemyComponent.resourceHelper());
    BaseFragment_MembersInjector.injectTenantConfigurationHelperEulaUrl(instance, alchemyComponent.tenantConfigurationHelper());
    BaseFragment_MembersInjector.injectImageLoader(instance, alchemyComponent.imageLoader());
    BaseFragment_MembersInjector.injectMUserAccountInteractor(instance, alchemyComponent.userAccountInteractor());
    BaseFragment_MembersInjector.injectGson(instance, alchemyComponent.gson());
    BaseFragment_MembersInjector.injectDialogHelper(instance, alchemyComponent.dialogHelper());
    instance.mCompositeSubscription = chatModule.provideCompositeSubscription();
    // settingsHelper() is called here and again for the presenter. With DaggerAlchemyComponent
    // behind it, each call builds a new SettingsHelper, so the field and the presenter hold
    // different instances.
    instance.mSettingsHelper = alchemyComponent.settingsHelper();
    instance.fileHelper = chatModule.provideFileHelper();
    instance.mChatPresenter = chatModule.provideChatPresenter(alchemyComponent.settingsHelper());
    instance.mediaHelper = chatModule.provideMediaHelper();
  }

  public static final class Builder {
    private AlchemyComponent alchemyComponent;

    private ChatModule chatModule;

    private Builder() {
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component: its
     * bindings come through alchemyComponent.
     */
    @Deprecated
    public Builder alchemyModule(AlchemyModule alchemyModule) {
      // Only the null check runs; the module is not stored, and build never needs it.
      Preconditions.checkNotNull(alchemyModule);
      return this;
    }

    public Builder alchemyComponent(AlchemyComponent alchemyComponent) {
      this.alchemyComponent = Preconditions.checkNotNull(alchemyComponent);
      return this;
    }

    public Builder chatModule(ChatModule chatModule) {
      this.chatModule = Preconditions.checkNotNull(chatModule);
      return this;
    }

    public ChatComponent build() {
      // Both checks throw if either setter was skipped, before any field is read.
      Preconditions.checkBuilderRequirement(alchemyComponent, AlchemyComponent.class);
      Preconditions.checkBuilderRequirement(chatModule, ChatModule.class);
      return new DaggerChatComponent(alchemyComponent, chatModule);
    }
  }
}
