/*
 * Result of parsing a request: an integer code plus named fields; GameServer uses a parse only
 * when the code is 1 and then reads fields by key.
 */
import java.util.HashMap;
import java.util.Map;

public class Response {
    private final int code;
    private final Map<String, Object> payload;

    public Response(int code) {
        this.code = code;
        payload = new HashMap<>();
    }

    public Response push_payload(String key, Object value) {
        payload.put(key, value);
        return this;
    }

    public int get_code() {
        return code;
    }

    public Object get_payload(String key) {
        return payload.get(key);
    }
}
