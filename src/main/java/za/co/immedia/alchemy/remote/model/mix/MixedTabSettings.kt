package za.co.immedia.alchemy.remote.model.mix

import za.co.immedia.alchemy.mix.model.MixUI

/** The settings of a mix (rewind) tab: whether it has a downloads page, and its layout. */
class MixedTabSettings(
    val downloads: Boolean = false,
    val ui: MixUI = MixUI.REWIND
)
