package za.co.immedia.alchemy.factory;

import com.google.gson.Gson;

/**
 * The one Gson instance the app reads and writes its JSON with.
 */
public final class GsonFactory {
    private static final Gson GSON = new Gson();

    private GsonFactory() {
    }

    public static Gson getInstance() {
        return GSON;
    }
}
