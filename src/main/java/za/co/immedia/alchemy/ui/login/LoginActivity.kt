/*
 * Signs a user in with a password grant and then opens HomeActivity. The request runs in the
 * activity's lifecycle scope. A null body or an IOException shows a toast and leaves the form in
 * place. On success the user is stored in SettingsHelper before HomeActivity starts, and the
 * selected-tab extra this activity received is passed on, defaulting to the messages tab.
 */
package za.co.immedia.alchemy.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.ActivityLoginBinding
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.interceptors.AuthTokenAPI
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.utils.showToast
import java.io.IOException

/**
 * Stand-in for the tenant's sign-in service, which is not rebuilt here: a user name and password
 * are exchanged at the backend for a token, and the user is stored before HomeActivity opens on
 * the selected tab.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.signInButton.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val userName = binding.userName.text.toString()
        val password = binding.password.text.toString()
        lifecycleScope.launch {
            val user = try {
                // Both a null body and an IOException count as a failed sign-in.
                ApiFactory.create(AuthTokenAPI::class.java).signIn("password", userName, password).body()
            } catch (e: IOException) {
                null
            }
            if (user == null) {
                showToast(getString(R.string.sign_in_failed))
                return@launch
            }
            SettingsHelper(this@LoginActivity, GsonFactory.getInstance()).setUser(user)
            startActivity(Intent(this@LoginActivity, HomeActivity::class.java)
                .putExtra(SELECTED_TAB, intent.getIntExtra(SELECTED_TAB, R.id.navigation_messages)))
            // finish removes the sign-in screen, so Back from the home screen does not return to
            // it.
            finish()
        }
    }

    companion object {
        /**
         * This extra key is shared with HomeActivity and holds the id of the navigation item to
         * select.
         */
        const val SELECTED_TAB = "za.co.immedia.alchemy.extra.SELECTED_TAB"
    }
}
