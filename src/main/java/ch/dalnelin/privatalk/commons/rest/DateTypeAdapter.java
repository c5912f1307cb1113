/*
 * Gson adapter between Date and the server timestamp string. Each read and write builds its own
 * SimpleDateFormat through format(), so no formatter instance is shared between calls or threads.
 * Any text that fails to parse becomes a JsonParseException that carries the text.
 */
package ch.dalnelin.privatalk.commons.rest;

import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates as server timestamps (Const.SERVER_TIMESTAMP_FORMAT, UTC); null and an
 * empty string stay null.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    private static SimpleDateFormat format() {

        SimpleDateFormat format = new SimpleDateFormat(Const.SERVER_TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {

        if (value == null) {

            out.nullValue();

            return;
        }

        out.value(format().format(value));
    }

    @Override
    public Date read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {

            in.nextNull();

            return null;
        }

        // nextString also returns a JSON number token as its text, and whitespace is trimmed
        // before the empty check.
        String text = in.nextString().trim();

        if (text.isEmpty()) {

            return null;
        }

        try {

            // parse succeeds once the start of the text matches the pattern and ignores anything
            // after it.
            return format().parse(text);

        } catch (ParseException e) {

            throw new JsonParseException("Unparseable date: " + text, e);
        }
    }
}
