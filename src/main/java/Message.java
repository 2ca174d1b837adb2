/*
 * Builds an outgoing JSON message: message_intention first, then pushed fields in insertion order,
 * chained through push_payload and serialized by Gson.
 */
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message {
    private final Map<String, Object> payload;

    public Message(int intention) {
        payload = new LinkedHashMap<>();
        payload.put("message_intention", intention);
    }

    public Message push_payload(String key, Object value) {
        payload.put(key, value);
        return this;
    }

    public String to_json() {
        return new Gson().toJson(payload);
    }
}
