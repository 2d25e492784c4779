package za.co.immedia.alchemy.utils

import android.content.Context

/** Remembers which item and which screen started the audio that plays now. */
fun setAudioPlayingScreen(context: Context, id: String, screen: String) {
    context.getSharedPreferences("audio_playing_screen", Context.MODE_PRIVATE).edit()
        .putString("id", id).putString("screen", screen).apply()
}
