/*
 * Binds fragment_notices, a FrameLayout root with five required descendants. These include the
 * project's EmptyStateView and EmptyRecyclerView types, a SwipeRefreshLayout and a
 * ContentLoadingProgressBar. Either inflate overload leads to bind, which checks the ids in order
 * and throws a NullPointerException naming the first one that is missing. Only a complete set
 * reaches the private constructor.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.ui.components.EmptyRecyclerView;
import za.co.immedia.alchemy.ui.components.EmptyStateView;

public final class FragmentNoticesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout emptyContainer;

  @NonNull
  public final EmptyStateView emptyView;

  @NonNull
  public final ContentLoadingProgressBar loadingIndicator;

  @NonNull
  public final EmptyRecyclerView rvNotices;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentNoticesBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout emptyContainer,
      @NonNull EmptyStateView emptyView, @NonNull ContentLoadingProgressBar loadingIndicator,
      @NonNull EmptyRecyclerView rvNotices, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.emptyContainer = emptyContainer;
    this.emptyView = emptyView;
    this.loadingIndicator = loadingIndicator;
    this.rvNotices = rvNotices;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoticesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoticesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater take layout params from it. The
    // addView below does the attaching and requires parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_notices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoticesBinding bind(@NonNull View rootView) {
    // After a break this still holds the failing id, which the throw converts to a resource name.
    int id;
    missingId: {
      id = R.id.empty_container;
      // A view found under this id but of another class fails the implied cast with
      // ClassCastException rather than breaking out.
      FrameLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyContainer == null) {
        break missingId;
      }

      id = R.id.empty_view;
      EmptyStateView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ContentLoadingProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.rv_notices;
      EmptyRecyclerView rvNotices = ViewBindings.findChildViewById(rootView, id);
      if (rvNotices == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The FrameLayout cast on the root runs only after all five lookups, so a missing child is
      // reported before a wrong root type.
      return new FragmentNoticesBinding((FrameLayout) rootView, emptyContainer, emptyView,
          loadingIndicator, rvNotices, swipeRefresh);
    }
    // For example, if swipe_refresh is absent, id still equals R.id.swipe_refresh here and the
    // message ends with that entry's id/swipe_refresh name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
