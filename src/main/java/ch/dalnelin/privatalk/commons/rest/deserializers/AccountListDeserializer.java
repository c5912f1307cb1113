/*
 * Turns a JSON object whose members, apart from result, are keyed account objects into a plain
 * list of Account.
 */
package ch.dalnelin.privatalk.commons.rest.deserializers;

import ch.dalnelin.privatalk.commons.data.Account;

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
import java.util.List;
import java.util.Map;

public class AccountListDeserializer implements JsonDeserializer<List<Account>> {

    @Override
    public List<Account> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // A fresh Gson is used, so the context and any adapters registered by the caller do not
        // apply to the entries.
        Gson gson = new GsonBuilder().create();
        JsonObject jsonObject = json.getAsJsonObject();
        // Mutates the caller's JsonObject; without it the result member would be read as one more
        // Account entry.
        jsonObject.remove("result");
        Map<String, Account> m = gson.fromJson(jsonObject, new TypeToken<Map<String, Account>>(){}.getType());

        // For example {"result":"ok","a":{…},"b":{…}} yields two accounts; the keys are dropped.
        return new ArrayList<>(m.values());
    }
}
