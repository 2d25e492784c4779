package za.co.immedia.alchemy.rewind.model

data class Stream(val url: String? = null)
