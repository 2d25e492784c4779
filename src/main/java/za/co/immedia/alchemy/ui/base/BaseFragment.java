/*
 * Gives subclasses injected helpers and shortcuts for toasts, snackbars, alert dialogs, colours,
 * broadcasts and runtime permissions. Each shortcut goes through the fragment's current context,
 * so it may only be called while the fragment is attached. registerReceiver records each receiver
 * in a list, and onDestroy walks that list to unregister them. A permission request stores its
 * callback in one field. onRequestPermissionsResult runs that callback only for this class's
 * request code and a granted first result, then clears the field.
 */
package za.co.immedia.alchemy.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.utils.DialogHelper;
import za.co.immedia.alchemy.utils.ImageLoader;
import za.co.immedia.alchemy.utils.ResourceHelper;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;

/**
 * Base of the app's fragments: the injected helpers and the small conveniences they share.
 * Receivers registered through it are unregistered when the fragment is destroyed.
 */
public class BaseFragment extends Fragment {
    /**
     * Request code checked in onRequestPermissionsResult to tell this class's permission requests
     * from any others.
     */
    private static final int PERMISSION_REQUEST = 7;

    @Inject
    protected ResourceHelper mResourceHelper;
    @Inject
    protected TenantConfigurationHelper tenantConfigurationHelperEulaUrl;
    @Inject
    protected ImageLoader imageLoader;
    @Inject
    protected UserAccountInteractor mUserAccountInteractor;
    @Inject
    protected Gson gson;
    @Inject
    protected DialogHelper dialogHelper;

    /**
     * Receivers registered through this fragment, each listed once, for onDestroy to unregister.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Holds one pending callback only: a second request made before the first is answered replaces
     * it.
     */
    private Function0<Unit> onPermissionGranted;

    public Context getApplicationContext() {
        return requireContext().getApplicationContext();
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the string resource and shows it through the String overload.
     */
    public void showToast(int message) {
        showToast(getString(message));
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public void showMessage(String title, String message) {
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public int getColor(@ColorRes int id) {
        return ContextCompat.getColor(requireContext(), id);
    }

    /** App-local broadcasts only: the receiver is not exported. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the not-exported flag is passed, so the receiver takes no broadcasts
        // from other apps; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(receiver, filter);
        }
        // The check keeps one list entry per receiver, so onDestroy unregisters it once.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void sendBroadcast(Intent intent) {
        // Naming this app's package limits delivery to its own receivers, which matches the
        // unexported registration above.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }

    /** Runs onGranted now if the permission is held, else once the user grants it. */
    public void requestPermission(String permission, Function0<Unit> onGranted) {
        // If the permission is already held, the callback runs at once and no prompt is shown.
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.invoke();
        } else {
            onPermissionGranted = onGranted;
            requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result runs the callback; a denial or an empty result drops it.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && onPermissionGranted != null) {
            onPermissionGranted.invoke();
        }
        // Cleared after every result, so a stored callback runs at most once.
        onPermissionGranted = null;
    }

    public void onBackPressed() {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, while requireContext still returns the context, and
        // then empties the list.
        for (BroadcastReceiver receiver : receivers) {
            requireContext().unregisterReceiver(receiver);
        }
        receivers.clear();
        super.onDestroy();
    }
}
