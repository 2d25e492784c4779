/*
 * Wraps the list_item_live_stream layout, whose root is itself a single TextView, so the binding
 * holds only that view. Both inflate overloads inflate the layout unattached and then call bind,
 * which casts the root. A layout whose root is not a TextView fails there with ClassCastException.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import za.co.immedia.alchemy.R;

public final class ListItemLiveStreamBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ListItemLiveStreamBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemLiveStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemLiveStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so the parent only supplies layout params; the attach is
    // done by hand just below.
    View root = inflater.inflate(R.layout.list_item_live_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLiveStreamBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemLiveStreamBinding((TextView) rootView);
  }
}
