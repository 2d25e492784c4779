/*
 * Inflates the dialog_compose_notice layout and resolves its eight child views into public final
 * fields, with a LinearLayout root returned by getRoot. Both inflate overloads lead to bind. bind
 * looks the children up by id in a fixed order and stops at the first one that is absent, throwing
 * a NullPointerException that names that id's resource. The fields are final, so an instance stays
 * tied to the tree it was bound from, and binding a new tree needs a new instance.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;

public final class DialogComposeNoticeBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its concrete LinearLayout type, so callers get that
   * type without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final EditText etNotice;

  @NonNull
  public final ImageView ivScheduled;

  @NonNull
  public final CardView playlistCard;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvNotice;

  private DialogComposeNoticeBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeButton,
      @NonNull EditText etNotice, @NonNull ImageView ivScheduled, @NonNull CardView playlistCard,
      @NonNull ImageButton sendButton, @NonNull Spinner spinner, @NonNull TextView tvDate,
      @NonNull TextView tvNotice) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.etNotice = etNotice;
    this.ivScheduled = ivScheduled;
    this.playlistCard = playlistCard;
    this.sendButton = sendButton;
    this.spinner = spinner;
    this.tvDate = tvDate;
    this.tvNotice = tvNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogComposeNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is returned detached, with no layout
    // params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogComposeNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies layout params here
    // and the addView below does the attaching. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_compose_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogComposeNoticeBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it still names the first child that was not
    // found.
    int id;
    // Breaking out of this labelled block skips the constructor and falls through to the throw.
    // The label shares its name with the String below, which Java allows because labels and
    // variables are separate namespaces.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.et_notice;
      EditText etNotice = ViewBindings.findChildViewById(rootView, id);
      if (etNotice == null) {
        break missingId;
      }

      id = R.id.iv_scheduled;
      ImageView ivScheduled = ViewBindings.findChildViewById(rootView, id);
      if (ivScheduled == null) {
        break missingId;
      }

      id = R.id.playlist_card;
      CardView playlistCard = ViewBindings.findChildViewById(rootView, id);
      if (playlistCard == null) {
        break missingId;
      }

      id = R.id.send_button;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_notice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      // The root cast runs only after every lookup succeeds, so a missing child is reported before
      // a root of the wrong type, which surfaces as ClassCastException.
      return new DialogComposeNoticeBinding((LinearLayout) rootView, closeButton, etNotice,
          ivScheduled, playlistCard, sendButton, spinner, tvDate, tvNotice);
    }
    // getResourceName turns the int id into its package:type/entry name. For example, if the
    // close_button lookup failed, the message ends in that id/close_button entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
