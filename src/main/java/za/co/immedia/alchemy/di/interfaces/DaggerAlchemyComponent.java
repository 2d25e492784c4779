package za.co.immedia.alchemy.di.interfaces;

import com.google.gson.Gson;

import dagger.internal.Preconditions;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.notices.ui.DialBoardFragment;
import za.co.immedia.alchemy.notices.ui.DialBoardFragment_MembersInjector;
import za.co.immedia.alchemy.service.WebSocketService;
import za.co.immedia.alchemy.service.WebSocketService_MembersInjector;
import za.co.immedia.alchemy.utils.settings.SettingsHelper;

public final class DaggerAlchemyComponent implements AlchemyComponent {
  private final AlchemyModule alchemyModule;

  private DaggerAlchemyComponent(AlchemyModule alchemyModuleParam) {
    this.alchemyModule = alchemyModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Gson gson() {
    return Preconditions.checkNotNull(alchemyModule.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SettingsHelper settingsHelper() {
    return Preconditions.checkNotNull(alchemyModule.provideSettingsHelper(gson()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public UserAccountInteractor userAccountInteractor() {
    return Preconditions.checkNotNull(alchemyModule.provideUserAccountInteractor(settingsHelper()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public void inject(DialBoardFragment fragment) {
    DialBoardFragment_MembersInjector.create(alchemyModule::provideResourceHelper,
        () -> alchemyModule.provideTenantConfigurationHelper(settingsHelper()), alchemyModule::provideImageLoader,
        this::userAccountInteractor, this::gson, alchemyModule::provideDialogHelper,
        alchemyModule::providePanicButtonPresenter, alchemyModule::provideDialBoardPresenter).injectMembers(fragment);
  }

  @Override
  public void inject(WebSocketService service) {
    injectWebSocketService(service);
  }

  private WebSocketService injectWebSocketService(WebSocketService instance) {
    WebSocketService_MembersInjector.injectMGson(instance, gson());
    WebSocketService_MembersInjector.injectMUserAccountInteractor(instance, userAccountInteractor());
    WebSocketService_MembersInjector.injectMUrlHelper(instance, Preconditions.checkNotNull(alchemyModule.provideUrlHelper(), "Cannot return null from a non-@Nullable @Provides method"));
    WebSocketService_MembersInjector.injectMSettingsHelper(instance, settingsHelper());
    WebSocketService_MembersInjector.injectMTenantConfigurationHelper(instance, Preconditions.checkNotNull(alchemyModule.provideTenantConfigurationHelper(settingsHelper()), "Cannot return null from a non-@Nullable @Provides method"));
    return instance;
  }

  public static final class Builder {
    private AlchemyModule alchemyModule;

    private Builder() {
    }

    public Builder alchemyModule(AlchemyModule alchemyModule) {
      this.alchemyModule = Preconditions.checkNotNull(alchemyModule);
      return this;
    }

    public AlchemyComponent build() {
      Preconditions.checkBuilderRequirement(alchemyModule, AlchemyModule.class);
      return new DaggerAlchemyComponent(alchemyModule);
    }
  }
}
