package za.co.immedia.alchemy.rewind.model

data class LiveResponse(val id: String? = null, val name: String? = null, val icon: String = "", val streams: List<Stream> = emptyList())
