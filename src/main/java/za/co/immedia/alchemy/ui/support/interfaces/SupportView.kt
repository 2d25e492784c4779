/*
 * A marker interface for the support screen's view, with no members.
 */
package za.co.immedia.alchemy.ui.support.interfaces

interface SupportView
