/*
 * Turns a JSON object of keyed contact entries into a list of Contact, dropping result first, and
 * falls back to an empty list when the entries cannot be parsed.
 */
package ch.dalnelin.privatalk.commons.rest.deserializers;

import ch.dalnelin.privatalk.commons.data.contact.Contact;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalrovia.commons.logging.Console;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactListDeserializer implements JsonDeserializer<List<Contact>> {

    @Override
    public List<Contact> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        Gson gson = new GsonBuilder().create();
        JsonObject jsonObject = json.getAsJsonObject();
        // Mutates the input object; the logged JSON below therefore no longer contains result.
        jsonObject.remove("result");

        Type type = new TypeToken<Map<String, Contact>>(){}.getType();

        // Only parsing is guarded; getAsJsonObject above still throws if the element is not an
        // object.
        try {

            Map<String, Contact> m = gson.fromJson(jsonObject, type);

            return new ArrayList<>(m.values());

        } catch (Exception e) {

            Console.error(e);

            Console.error(String.format("Could not deserialize contacts:\n%s", jsonObject));

            // Any parse failure is logged and swallowed, so callers get an empty LinkedList
            // instead of an exception.
            return new LinkedList<>();
        }
    }
}
