/*
 * Binds the fragment_chat layout, whose root must be a BottomSheetLayout. bind resolves
 * twenty-four required descendant views plus one included sub-layout into final fields. The
 * lookups run in a fixed order and stop at the first absent id, throwing a NullPointerException
 * carrying that id's resource name. The root is held twice, as the private root and as
 * bottomsheet. The include is wrapped in its own IncludeUnreadFloaterBinding, whose bind applies
 * the same missing-id check inside that subtree. Callers read the fields directly, and the binding
 * keeps no other state.
 */
package za.co.immedia.alchemy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import za.co.immedia.alchemy.R;

/**
 * Typed handles to the views of fragment_chat, the chat screen. The root is the bottom sheet layout.
 */
public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final BottomSheetLayout rootView;

  /**
   * The same object as rootView, cast once at the start of bind; being public, it gives the same
   * access as getRoot.
   */
  @NonNull
  public final BottomSheetLayout bottomsheet;

  /**
   * Typed as plain View, like several fields here, so calls beyond the View API need a cast where
   * they are used.
   */
  @NonNull
  public final View activityChatButtonSend;

  @NonNull
  public final View activityChatLoadingIndicator;

  @NonNull
  public final EditText activityChatMessageEditText;

  /**
   * The lookup result is assigned to this third-party progress bar type. A layout that puts a
   * different view at this id therefore fails with ClassCastException inside bind, not later.
   */
  @NonNull
  public final SmoothProgressBar activityChatSmoothProgressBar;

  @NonNull
  public final View attachButton;

  @NonNull
  public final ImageView avatarImageView;

  @NonNull
  public final TextView avatarTextView;

  @NonNull
  public final LinearLayout chatSendBtmLayout;

  @NonNull
  public final ExtendedFloatingActionButton fabNewIncoming;

  @NonNull
  public final View fabScrollDown;

  @NonNull
  public final View idAndroidButtonRecord;

  @NonNull
  public final View idCameraChatButton;

  @NonNull
  public final TextView idCampaignTextPrompt;

  @NonNull
  public final View idCancel1;

  @NonNull
  public final View idCancel2;

  @NonNull
  public final View idCancelText;

  @NonNull
  public final RelativeLayout idPodcastRecorderContainer;

  @NonNull
  public final View idRecordingBeepImage;

  @NonNull
  public final View idRecordingCancelChevron;

  @NonNull
  public final TextView idTimerTextView;

  @NonNull
  public final View profileAvatarLoadingIndicator;

  @NonNull
  public final View recordingStatus;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final View tvChatReadOnly;

  /**
   * Not a view but the binding of an included layout. bind builds it from the view found at
   * unread_floating_indicator, and its own fields reach into that subtree.
   */
  @NonNull
  public final IncludeUnreadFloaterBinding unreadFloatingIndicator;

  /**
   * Stores views that bind has already resolved; it is private, and within this class bind is its
   * one caller.
   */
  private FragmentChatBinding(@NonNull BottomSheetLayout rootView, @NonNull BottomSheetLayout bottomsheet, @NonNull View activityChatButtonSend, @NonNull View activityChatLoadingIndicator, @NonNull EditText activityChatMessageEditText, @NonNull SmoothProgressBar activityChatSmoothProgressBar, @NonNull View attachButton, @NonNull ImageView avatarImageView, @NonNull TextView avatarTextView, @NonNull LinearLayout chatSendBtmLayout, @NonNull ExtendedFloatingActionButton fabNewIncoming, @NonNull View fabScrollDown, @NonNull View idAndroidButtonRecord, @NonNull View idCameraChatButton, @NonNull TextView idCampaignTextPrompt, @NonNull View idCancel1, @NonNull View idCancel2, @NonNull View idCancelText, @NonNull RelativeLayout idPodcastRecorderContainer, @NonNull View idRecordingBeepImage, @NonNull View idRecordingCancelChevron, @NonNull TextView idTimerTextView, @NonNull View profileAvatarLoadingIndicator, @NonNull View recordingStatus, @NonNull RecyclerView recyclerView, @NonNull View tvChatReadOnly, @NonNull IncludeUnreadFloaterBinding unreadFloatingIndicator) {
    this.rootView = rootView;
    this.bottomsheet = bottomsheet;
    this.activityChatButtonSend = activityChatButtonSend;
    this.activityChatLoadingIndicator = activityChatLoadingIndicator;
    this.activityChatMessageEditText = activityChatMessageEditText;
    this.activityChatSmoothProgressBar = activityChatSmoothProgressBar;
    this.attachButton = attachButton;
    this.avatarImageView = avatarImageView;
    this.avatarTextView = avatarTextView;
    this.chatSendBtmLayout = chatSendBtmLayout;
    this.fabNewIncoming = fabNewIncoming;
    this.fabScrollDown = fabScrollDown;
    this.idAndroidButtonRecord = idAndroidButtonRecord;
    this.idCameraChatButton = idCameraChatButton;
    this.idCampaignTextPrompt = idCampaignTextPrompt;
    this.idCancel1 = idCancel1;
    this.idCancel2 = idCancel2;
    this.idCancelText = idCancelText;
    this.idPodcastRecorderContainer = idPodcastRecorderContainer;
    this.idRecordingBeepImage = idRecordingBeepImage;
    this.idRecordingCancelChevron = idRecordingCancelChevron;
    this.idTimerTextView = idTimerTextView;
    this.profileAvatarLoadingIndicator = profileAvatarLoadingIndicator;
    this.recordingStatus = recordingStatus;
    this.recyclerView = recyclerView;
    this.tvChatReadOnly = tvChatReadOnly;
    this.unreadFloatingIndicator = unreadFloatingIndicator;
  }

  /**
   * Returns the concrete BottomSheetLayout, narrowing the View return type of ViewBinding.
   */
  @Override
  @NonNull
  public BottomSheetLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the caller to place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only contributes layout params.
    // Attaching is done by the addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup so the throw after the block can name the first one that came
    // back null.
    int id;
    missingId: {
      // Casting the root before any lookup means a root of the wrong type fails with
      // ClassCastException before any missing child is reported.
      BottomSheetLayout bottomsheet = (BottomSheetLayout) rootView;

      id = R.id.activity_chat_button_send;
      // findChildViewById is generic, so each assignment here carries a cast to the declared type.
      // A view of the wrong class at an id fails with ClassCastException, while an absent id gives
      // null and leaves the block.
      View activityChatButtonSend = ViewBindings.findChildViewById(rootView, id);
      if (activityChatButtonSend == null) {
        break missingId;
      }

      id = R.id.activity_chat_loading_indicator;
      View activityChatLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityChatLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.activity_chat_message_edit_text;
      EditText activityChatMessageEditText = ViewBindings.findChildViewById(rootView, id);
      if (activityChatMessageEditText == null) {
        break missingId;
      }

      id = R.id.activity_chat_smooth_progress_bar;
      SmoothProgressBar activityChatSmoothProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (activityChatSmoothProgressBar == null) {
        break missingId;
      }

      id = R.id.attach_button;
      View attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.avatar_image_view;
      ImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.avatar_text_view;
      TextView avatarTextView = ViewBindings.findChildViewById(rootView, id);
      if (avatarTextView == null) {
        break missingId;
      }

      id = R.id.chat_send_btm_layout;
      LinearLayout chatSendBtmLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatSendBtmLayout == null) {
        break missingId;
      }

      id = R.id.fab_new_incoming;
      ExtendedFloatingActionButton fabNewIncoming = ViewBindings.findChildViewById(rootView, id);
      if (fabNewIncoming == null) {
        break missingId;
      }

      id = R.id.fab_scroll_down;
      View fabScrollDown = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollDown == null) {
        break missingId;
      }

      id = R.id.id_android_button_record;
      View idAndroidButtonRecord = ViewBindings.findChildViewById(rootView, id);
      if (idAndroidButtonRecord == null) {
        break missingId;
      }

      id = R.id.id_camera_chat_button;
      View idCameraChatButton = ViewBindings.findChildViewById(rootView, id);
      if (idCameraChatButton == null) {
        break missingId;
      }

      id = R.id.id_campaign_text_prompt;
      TextView idCampaignTextPrompt = ViewBindings.findChildViewById(rootView, id);
      if (idCampaignTextPrompt == null) {
        break missingId;
      }

      id = R.id.id_cancel1;
      View idCancel1 = ViewBindings.findChildViewById(rootView, id);
      if (idCancel1 == null) {
        break missingId;
      }

      id = R.id.id_cancel2;
      View idCancel2 = ViewBindings.findChildViewById(rootView, id);
      if (idCancel2 == null) {
        break missingId;
      }

      id = R.id.id_cancel_text;
      View idCancelText = ViewBindings.findChildViewById(rootView, id);
      if (idCancelText == null) {
        break missingId;
      }

      id = R.id.id_podcast_recorder_container;
      RelativeLayout idPodcastRecorderContainer = ViewBindings.findChildViewById(rootView, id);
      if (idPodcastRecorderContainer == null) {
        break missingId;
      }

      id = R.id.id_recording_beep_image;
      View idRecordingBeepImage = ViewBindings.findChildViewById(rootView, id);
      if (idRecordingBeepImage == null) {
        break missingId;
      }

      id = R.id.id_recording_cancel_chevron;
      View idRecordingCancelChevron = ViewBindings.findChildViewById(rootView, id);
      if (idRecordingCancelChevron == null) {
        break missingId;
      }

      id = R.id.id_timer_text_view;
      TextView idTimerTextView = ViewBindings.findChildViewById(rootView, id);
      if (idTimerTextView == null) {
        break missingId;
      }

      id = R.id.profile_avatar_loading_indicator;
      View profileAvatarLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.recording_status;
      View recordingStatus = ViewBindings.findChildViewById(rootView, id);
      if (recordingStatus == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_chat_read_only;
      View tvChatReadOnly = ViewBindings.findChildViewById(rootView, id);
      if (tvChatReadOnly == null) {
        break missingId;
      }

      // The include is located like any other child first, so a missing include is reported as
      // unread_floating_indicator itself.
      id = R.id.unread_floating_indicator;
      View unreadFloatingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (unreadFloatingIndicator == null) {
        break missingId;
      }
      // Binding the include can throw its own missing-view NullPointerException, naming
      // tv_last_unread, if the included subtree lacks that child. It also casts the found view to
      // FrameLayout.
      IncludeUnreadFloaterBinding binding_unreadFloatingIndicator = IncludeUnreadFloaterBinding.bind(unreadFloatingIndicator);

      // Reached only when all lookups succeeded. The root is passed both as rootView and, through
      // the earlier cast, as bottomsheet.
      return new FragmentChatBinding((BottomSheetLayout) rootView, bottomsheet, activityChatButtonSend, activityChatLoadingIndicator, activityChatMessageEditText, activityChatSmoothProgressBar, attachButton, avatarImageView, avatarTextView, chatSendBtmLayout, fabNewIncoming, fabScrollDown, idAndroidButtonRecord, idCameraChatButton, idCampaignTextPrompt, idCancel1, idCancel2, idCancelText, idPodcastRecorderContainer, idRecordingBeepImage, idRecordingCancelChevron, idTimerTextView, profileAvatarLoadingIndicator, recordingStatus, recyclerView, tvChatReadOnly, binding_unreadFloatingIndicator);
    }
    // The label and this local share the name missingId, which Java permits since labels and
    // variables are separate namespaces. getResourceName yields the package:type/entry form, for
    // example ending in id/recycler_view if that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
