package za.co.immedia.alchemy.widgets

/** The image viewer's overlay; only its listener exists so far. */
class CustomImageOverlayView {
    interface ImagePreviewListener {
        fun onClickShare(imageUrl: String)
        fun onClickBack()
    }
}
