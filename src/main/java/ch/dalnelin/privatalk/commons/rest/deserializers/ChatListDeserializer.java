/*
 * Gson deserializer, registered raw, that turns a JSON object of keyed chat entries into an
 * ArrayList of Chat after dropping result.
 */
package ch.dalnelin.privatalk.commons.rest.deserializers;

import ch.dalnelin.privatalk.commons.data.Chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class ChatListDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        Gson gson = new GsonBuilder().create();
        JsonObject jsonObject = json.getAsJsonObject();
        // Removes result from the caller's own object so the remaining members all parse as Chat
        // values.
        jsonObject.remove("result");
        Map<String, Chat> m = gson.fromJson(jsonObject, new TypeToken<Map<String, Chat>>(){}.getType());

        // An object holding only result becomes an empty list; each remaining member becomes one
        // Chat, its key discarded.
        return new ArrayList<Chat>(m.values());
    }
}
