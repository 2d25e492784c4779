/*
 * Identity transform for joinToString that leaves each sequence string unchanged.
 */
package za.co.immedia.alchemy.ui.chat.information

object SequenceTextTransform : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = value
}
