package za.co.immedia.alchemy.ui.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import za.co.immedia.alchemy.App;
import za.co.immedia.alchemy.di.interfaces.AlchemyComponent;
import za.co.immedia.alchemy.remote.interceptors.AuthEventNotifier;
import za.co.immedia.alchemy.ui.login.LoginActivity;

/**
 * Base of the app's activities: hands each its component, and signs the user out to the login
 * screen when a token refresh fails.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlchemyComponent component = App.getInstance().getComponent();
        setupComponent(component);
        AuthEventNotifier.INSTANCE.getAuthEvent().observe(this, event -> {
            component.userAccountInteractor().signOut();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    protected abstract void setupComponent(AlchemyComponent appComponent);
}
