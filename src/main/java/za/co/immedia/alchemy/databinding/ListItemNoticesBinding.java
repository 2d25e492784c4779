/*
 * Binds the list_item_notices layout: a LinearLayout root holding four image views and two text
 * views, each found by ID. inflate builds the view tree without attaching it, optionally adds it
 * to the parent, then hands it to bind. bind looks up each child in turn and builds the binding
 * only when all six exist. The fields are final and public, so callers read the views directly and
 * never search the tree again.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;

public final class ListItemNoticesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivEdit;

  @NonNull
  public final ImageView ivPriority;

  @NonNull
  public final ImageView ivScheduled;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvMessage;

  private ListItemNoticesBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivDelete,
      @NonNull ImageView ivEdit, @NonNull ImageView ivPriority, @NonNull ImageView ivScheduled,
      @NonNull TextView tvDate, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.ivDelete = ivDelete;
    this.ivEdit = ivEdit;
    this.ivPriority = ivPriority;
    this.ivScheduled = ivScheduled;
    this.tvDate = tvDate;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemNoticesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemNoticesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the parent's layout params apply while leaving
    // the addView to the next step.
    View root = inflater.inflate(R.layout.list_item_notices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemNoticesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break out of this labelled block leaves id
    // naming the first view that was not found. For example, if iv_edit is missing, the lookups
    // stop there and the message names iv_edit.
    missingId: {
      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      ImageView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.iv_priority;
      ImageView ivPriority = ViewBindings.findChildViewById(rootView, id);
      if (ivPriority == null) {
        break missingId;
      }

      id = R.id.iv_scheduled;
      ImageView ivScheduled = ViewBindings.findChildViewById(rootView, id);
      if (ivScheduled == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      return new ListItemNoticesBinding((LinearLayout) rootView, ivDelete, ivEdit, ivPriority,
          ivScheduled, tvDate, tvMessage);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
