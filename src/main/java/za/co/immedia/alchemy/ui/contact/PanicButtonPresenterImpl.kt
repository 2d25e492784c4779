/*
 * An empty implementation of PanicButtonPresenter, which declares no members.
 */
package za.co.immedia.alchemy.ui.contact

import za.co.immedia.alchemy.ui.contact.interfaces.PanicButtonPresenter

class PanicButtonPresenterImpl : PanicButtonPresenter
