package za.co.immedia.alchemy.ui.home

/** Voice-note recording state on EventBus: 1 started, 2 stopped. */
class MessageEvent {
    var message: Int = 0
}
