package za.co.immedia.alchemy.ui.userprofile

import android.content.Context
import za.co.immedia.alchemy.adapters.TextRowAdapter
import za.co.immedia.alchemy.models.user.ProfileKey

/** A member's profile fields, "name: value". */
class UserProfileFieldsAdapter(fields: MutableList<ProfileKey>, context: Context) :
    TextRowAdapter<ProfileKey>(fields, { "${it.name}: ${it.value}" })
