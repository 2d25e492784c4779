/*
 * Holds typed references to the views of the include_list_item_chat_audio layout: a LinearLayout
 * root containing a seek bar, a duration text and a play/pause image. Both inflate overloads build
 * the view tree and hand it to bind. bind looks up each child by id and throws if any is absent,
 * so a binding it returns holds all three views.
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
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.immedia.alchemy.R;

public final class IncludeListItemChatAudioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSeekBar idAudioRecordingSeekbar;

  @NonNull
  public final TextView listItemChatDuration;

  @NonNull
  public final ImageView playPauseButton;

  private IncludeListItemChatAudioBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSeekBar idAudioRecordingSeekbar,
      @NonNull TextView listItemChatDuration, @NonNull ImageView playPauseButton) {
    this.rootView = rootView;
    this.idAudioRecordingSeekbar = idAudioRecordingSeekbar;
    this.listItemChatDuration = listItemChatDuration;
    this.playPauseButton = playPauseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeListItemChatAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so the caller must add the returned root to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeListItemChatAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach; attaching is done by addView below so that bind
    // receives the inflated root itself, since inflate with attach set would return the parent
    // instead.
    View root = inflater.inflate(R.layout.include_list_item_chat_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeListItemChatAudioBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found, for the error message.
    int id;
    missingId: {
      id = R.id.id_audio_recording_seekbar;
      // Lookups run in a fixed order (seek bar, duration, play button), and the block is left at
      // the first one that comes back null.
      AppCompatSeekBar idAudioRecordingSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (idAudioRecordingSeekbar == null) {
        break missingId;
      }

      id = R.id.list_item_chat_duration;
      TextView listItemChatDuration = ViewBindings.findChildViewById(rootView, id);
      if (listItemChatDuration == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      ImageView playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new IncludeListItemChatAudioBinding((LinearLayout) rootView, idAudioRecordingSeekbar,
          listItemChatDuration, playPauseButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
