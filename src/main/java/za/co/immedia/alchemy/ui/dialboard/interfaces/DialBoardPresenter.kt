package za.co.immedia.alchemy.ui.dialboard.interfaces

/** What the dial board shows. */
interface DialBoardPresenter {
    fun getContactNumber(): String
}
