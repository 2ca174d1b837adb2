/*
 * Builds outgoing Messages with numeric codes and checks incoming Gson-parsed maps. Each parse_*
 * method returns a Response with one of three codes: -1 when message_intention or a required field
 * is missing, 0 when the message carries a different intention, and 1 with the needed fields
 * copied into its payload.
 */
import java.util.Map;

public class NetworkProtocol {
    public static Message build_error_msg(String error_msg) {
        return new Message(-1).push_payload("message", error_msg);
    }

    public static Message build_frame_dump_msg(Map<String, Object> dump) {
        return new Message(5).push_payload("frame_dump", dump);
    }

    public static Message build_new_game_accepted(int port) {
        // The port travels as a string, so 9123 becomes "9123".
        return (new Message(3)).push_payload("port", String.valueOf(port));
    }

    public static Message build_is_alive_msg() {
        return new Message(0);
    }

    public static Message build_alive_msg() {
        return new Message(1);
    }

    /**
     * Gson parses JSON numbers in an untyped map as Double, so an intention sent as the number 1
     * passes here while the string "1" is rejected.
     */
    public static boolean parse_valid_message(Map<String, Object> dict) {
        if (!dict.containsKey("message_intention"))
            return false;
        else if (!(dict.get("message_intention") instanceof Double))
            return false;
        else
            return true;
    }

    /**
     * Call only after parse_valid_message returned true; otherwise the cast or unboxing throws.
     */
    public static int parse_intention(Map<String, Object> dict) {
        return ((Double) dict.get("message_intention")).intValue();
    }

    public static Response parse_new_player(Map<String, Object> dict) {
        if (!dict.containsKey("message_intention")) {
            return new Response(-1);
        } else if (((Double) dict.get("message_intention")).intValue() != 4) {
            return new Response(0);
        } else if (!dict.containsKey("player_name")) {
            return new Response(-1);
        } else {
            return (new Response(1)).push_payload("player_name", dict.get("player_name"));
        }
    }

    public static Response parse_input_controller(Map<String, Object> dict) {
        if (!dict.containsKey("message_intention")) {
            return new Response(-1);
        } else if (((Double) dict.get("message_intention")).intValue() != 3) {
            return new Response(0);
        } else if (!dict.containsKey("input_x") && !dict.containsKey("input_y")) {
            return new Response(-1);
        } else {
            return (new Response(1)).push_payload("input_x", dict.get("input_x"))
                    .push_payload("input_y", dict.get("input_y"));
        }
    }

    public static Response parse_new_game_request(Map<String, Object> dict) {
        if (!dict.containsKey("message_intention")) {
            return new Response(-1);
        } else if (((Double) dict.get("message_intention")).intValue() != 1) {
            return new Response(0);
        } else if (!dict.containsKey("seed")) {
            return new Response(-1);
        } else if (!dict.containsKey("n_pallets")) {
            return new Response(-1);
        } else {
            // Values are copied unconverted, so seed and n_pallets stay Doubles for the caller to
            // cast.
            return (new Response(1)).push_payload("seed", dict.get("seed")).push_payload("n_pallets", dict.get("n_pallets"));
        }
    }

    public static Response parse_remove_game(Map<String, Object> dict) {
        if (!dict.containsKey("message_intention")) {
            return new Response(-1);
        } else if (((Double) dict.get("message_intention")).intValue() != 2) {
            return new Response(0);
        } else if (!dict.containsKey("port")) {
            return new Response(-1);
        } else {
            return (new Response(1)).push_payload("port", dict.get("port"));
        }
    }
}
