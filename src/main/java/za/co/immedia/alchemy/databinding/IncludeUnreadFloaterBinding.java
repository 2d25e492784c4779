/*
 * Binds include_unread_floater, a FrameLayout root with one required TextView child. It can be
 * inflated on its own. FragmentChatBinding also calls bind on the view it finds at
 * unread_floating_indicator, so this class's check runs inside the chat layout's bind.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;

/**
 * Typed handles to the views of include_unread_floater, the last-read floater of the chat screen.
 */
public final class IncludeUnreadFloaterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvLastUnread;

  private IncludeUnreadFloaterBinding(@NonNull FrameLayout rootView, @NonNull TextView tvLastUnread) {
    this.rootView = rootView;
    this.tvLastUnread = tvLastUnread;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeUnreadFloaterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeUnreadFloaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; a true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.include_unread_floater, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeUnreadFloaterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_last_unread;
      TextView tvLastUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvLastUnread == null) {
        break missingId;
      }

      // When this bind is reached from FragmentChatBinding, this cast is what requires the
      // included view to be a FrameLayout.
      return new IncludeUnreadFloaterBinding((FrameLayout) rootView, tvLastUnread);
    }
    // A missing tv_last_unread lands here, and the exception surfaces through whichever bind
    // called this one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
