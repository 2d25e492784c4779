/*
 * Room converters that turn a chat message's sender, parent message, attachments and reactions
 * into JSON text and back, using the shared Gson instance. Each from-method is reversed by the
 * matching to-method.
 */
package za.co.immedia.alchemy.models.chat;

import androidx.room.TypeConverter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import za.co.immedia.alchemy.factory.GsonFactory;

/** A cached chat message's nested parts (sender, parent, attachments, reactions), stored as JSON. */
public class ChatItemConverters {

    /**
     * Given null, Gson writes the text null, which the reverse converter reads back as null.
     */
    @TypeConverter
    public static String fromSender(ChatSenderResponse sender) { return GsonFactory.getInstance().toJson(sender); }

    @TypeConverter
    public static ChatSenderResponse toSender(String json) { return GsonFactory.getInstance().fromJson(json, ChatSenderResponse.class); }

    /**
     * The parent is a full ChatItemResponse with its own nested parts, so a reply's row holds the
     * answered message inline as JSON.
     */
    @TypeConverter
    public static String fromParent(ChatItemResponse parent) { return GsonFactory.getInstance().toJson(parent); }

    @TypeConverter
    public static ChatItemResponse toParent(String json) { return GsonFactory.getInstance().fromJson(json, ChatItemResponse.class); }

    @TypeConverter
    public static String fromAttachments(List<Attachment> attachments) { return GsonFactory.getInstance().toJson(attachments); }

    @TypeConverter
    public static List<Attachment> toAttachments(String json) {
        // The TypeToken subclass keeps the list's element type, which erasure would lose, so the
        // items come back as Attachment objects.
        return GsonFactory.getInstance().fromJson(json, new TypeToken<List<Attachment>>() { }.getType());
    }

    @TypeConverter
    public static String fromReactions(List<Object> reactions) { return GsonFactory.getInstance().toJson(reactions); }

    @TypeConverter
    public static List<Object> toReactions(String json) {
        // Reactions are untyped: Gson reads JSON objects back as maps and JSON numbers as Double.
        return GsonFactory.getInstance().fromJson(json, new TypeToken<List<Object>>() { }.getType());
    }
}
