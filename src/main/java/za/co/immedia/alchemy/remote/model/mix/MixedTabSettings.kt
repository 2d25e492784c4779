package za.co.immedia.alchemy.remote.model.mix

/** The settings of a mix (rewind) tab. */
class MixedTabSettings
