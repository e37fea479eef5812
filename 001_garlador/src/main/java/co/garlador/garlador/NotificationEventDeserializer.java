/*
 * A Gson deserializer that turns a notification JSON object into a ReceivedShareOpenedEvent or a
 * SentShareOpenedEvent, picked by its "type" field. The fields both kinds share are read first.
 * The optional "data" object then supplies the user id that each kind needs.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Date;

class NotificationEventDeserializer implements JsonDeserializer<NotificationEvent> {
    @Override
    public NotificationEvent deserialize(
            final JsonElement jsonElement,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) {
        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        final EventType type = context.deserialize(jsonObject.get("type"), EventType.class);
        final boolean isFirstSession = jsonObject.get("isFirstSession").getAsBoolean();
        final Date createdAt = context.deserialize(jsonObject.get("createdAt"), Date.class);
        final Share share = context.deserialize(jsonObject.get("share"), Share.class);
        final JsonElement dataEl = jsonObject.get("data");
        // "data" may be absent. In that case dataObj stays null and either case falls back to an
        // empty user id.
        final JsonObject dataObj = dataEl == null ? null : dataEl.getAsJsonObject();

        final NotificationEvent event;
        switch (type) {
            case RECEIVED_SHARE_OPENED:
                final JsonElement senderUserElement = dataObj == null ? null : dataObj.get("senderUserId");
                // A missing data object and a missing key both give "", which keeps the event's
                // @NonNull user id non-null.
                final String senderUserId = senderUserElement == null ? "" : senderUserElement.getAsString();
                event = new ReceivedShareOpenedEvent(isFirstSession, senderUserId, share, createdAt);
                break;
            case SENT_SHARE_OPENED:
                final JsonElement receiverUserElement = dataObj == null ? null : dataObj.get("receiverUserId");
                final String receiverUserId = receiverUserElement == null ? "" : receiverUserElement.getAsString();
                event = new SentShareOpenedEvent(isFirstSession, receiverUserId, share, createdAt);
                break;
            default:
                // Any other EventType value ends deserialization here, so each new notification
                // kind needs its own case above.
                throw new RuntimeException("Unknown notification type: " + type);
        }
        event.setCreatedAt(createdAt);
        return event;
    }
}
