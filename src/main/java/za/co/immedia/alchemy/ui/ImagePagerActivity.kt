package za.co.immedia.alchemy.ui

import androidx.appcompat.app.AppCompatActivity

/** Shows a message's images (issue 13). */
class ImagePagerActivity : AppCompatActivity()
