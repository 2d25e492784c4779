package za.co.immedia.alchemy.ui.chat

import androidx.appcompat.app.AppCompatActivity

/** Forwards a message's text to another group (issue 12). */
class ForwardActivity : AppCompatActivity()
