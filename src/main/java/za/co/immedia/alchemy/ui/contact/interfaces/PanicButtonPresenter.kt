package za.co.immedia.alchemy.ui.contact.interfaces

/** The panic button beside the dial board. This tenant's board uses none of it yet. */
interface PanicButtonPresenter
