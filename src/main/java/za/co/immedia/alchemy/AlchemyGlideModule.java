package za.co.immedia.alchemy;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp beside this class.
 */
@GlideModule
public final class AlchemyGlideModule extends AppGlideModule {
}
