package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;

/**
 * Typed handles to the views of bottom_sheet_message_options, the long-press sheet of a chat message.
 */
public final class BottomSheetMessageOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView adminOptionsListView;

  @NonNull
  public final RecyclerView optionsListView;

  @NonNull
  public final RecyclerView reactionsListView;

  @NonNull
  public final View tvAdminActions;

  private BottomSheetMessageOptionsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView adminOptionsListView, @NonNull RecyclerView optionsListView, @NonNull RecyclerView reactionsListView, @NonNull View tvAdminActions) {
    this.rootView = rootView;
    this.adminOptionsListView = adminOptionsListView;
    this.optionsListView = optionsListView;
    this.reactionsListView = reactionsListView;
    this.tvAdminActions = tvAdminActions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMessageOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMessageOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_message_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMessageOptionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.admin_options_list_view;
      RecyclerView adminOptionsListView = ViewBindings.findChildViewById(rootView, id);
      if (adminOptionsListView == null) {
        break missingId;
      }

      id = R.id.options_list_view;
      RecyclerView optionsListView = ViewBindings.findChildViewById(rootView, id);
      if (optionsListView == null) {
        break missingId;
      }

      id = R.id.reactions_list_view;
      RecyclerView reactionsListView = ViewBindings.findChildViewById(rootView, id);
      if (reactionsListView == null) {
        break missingId;
      }

      id = R.id.tv_admin_actions;
      View tvAdminActions = ViewBindings.findChildViewById(rootView, id);
      if (tvAdminActions == null) {
        break missingId;
      }

      return new BottomSheetMessageOptionsBinding((LinearLayout) rootView, adminOptionsListView, optionsListView, reactionsListView, tvAdminActions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
