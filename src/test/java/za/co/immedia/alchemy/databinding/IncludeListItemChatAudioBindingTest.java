/*
 * Checks the generated binding for the chat audio item layout. Inflating it yields the seekbar,
 * the duration text and the play/pause button under their layout ids. Binding a root that lacks a
 * required view fails with a message naming that view.
 */
package za.co.immedia.alchemy.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.immedia.alchemy.R;

@RunWith(RobolectricTestRunner.class)
public class IncludeListItemChatAudioBindingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void inflateGivesTheThreeTypedViews() {
        IncludeListItemChatAudioBinding binding = IncludeListItemChatAudioBinding.inflate(LayoutInflater.from(context));
        assertEquals(R.id.id_audio_recording_seekbar, binding.idAudioRecordingSeekbar.getId());
        assertEquals(R.id.list_item_chat_duration, binding.listItemChatDuration.getId());
        assertEquals(R.id.play_pause_button, binding.playPauseButton.getId());
        assertNotNull(binding.getRoot());
    }

    @Test
    public void bindNamesTheMissingView() {
        // The root holds only the duration view, so both the seekbar and the play/pause button are
        // missing.
        LinearLayout root = new LinearLayout(context);
        TextView duration = new TextView(context);
        duration.setId(R.id.list_item_chat_duration);
        root.addView(duration);
        try {
            IncludeListItemChatAudioBinding.bind(root);
            fail();
        } catch (NullPointerException e) {
            // The message names the seekbar, so it is looked up before the play/pause button; its
            // id is given as package:id/name.
            assertEquals("Missing required view with ID: " + context.getPackageName() + ":id/id_audio_recording_seekbar", e.getMessage());
        }
    }
}
