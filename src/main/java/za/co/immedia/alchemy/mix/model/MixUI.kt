package za.co.immedia.alchemy.mix.model

/** The layouts a mix tab can have. */
enum class MixUI {
    ARENA_REWIND,
    REWIND_WITH_IMAGES,
    REWIND
}
