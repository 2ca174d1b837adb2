/*
 * Checks Game and NetworkProtocol directly, without sockets, by stepping the world with chosen
 * delta_t values and comparing dumps, positions and masses.
 */
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GameTest {
    @Test
    void the_same_seed_gives_the_same_pallets() {
        Gson gson = new Gson();
        String pallets = gson.toJson(new Game(7, 50).get_pallets().get_dump());
        assertEquals(pallets, gson.toJson(new Game(7, 50).get_pallets().get_dump()));
        assertNotEquals(pallets, gson.toJson(new Game(8, 50).get_pallets().get_dump()));
    }

    @Test
    void cells_stay_within_the_world() {
        Game game = new Game(1, 0);
        game.add_player("ana");
        game.get_player("ana").set_input(-1, 1);
        // Input (-1, 1) at speed 10 over 100 s would move 1000 units, so the cell is clamped to x
        // 0 and y equal to the height, 100.
        game.update(100);
        Cell cell = game.get_player("ana").get_cell("ana_cell_0");
        assertEquals(0, cell.get_pos_x());
        assertEquals(game.get_height(), cell.get_pos_y());
    }

    @Test
    void cells_eat_pallets_and_smaller_players() {
        Game game = new Game(1, 0);
        game.add_player("ana");
        game.add_player("bo");
        Cell ana = game.get_player("ana").get_cell("ana_cell_0");
        game.get_pallets().add_item(new Pallet("pallet", ana.get_pos_x(), ana.get_pos_y()));
        // With delta_t 0 the cell stays put and eats the pallet placed on its center: 10 plus 1
        // gives 11, and none remain.
        game.update(0);
        assertEquals(11, ana.get_mass());
        assertEquals(0, ((Map<?, ?>) game.get_pallets().get_dump()).get("n_remaining_pallets"));

        for (Player player : game.get_players())
            player.set_input(-1, -1);
        // In the long step ana is updated before bo reaches the corner (0, 0), so the extra zero
        // step checks them while they overlap, and ana, 11 against 10, eats bo to reach 21.
        game.update(100);
        game.update(0);
        assertNull(game.get_player("bo"));
        assertEquals(21, ana.get_mass());
    }

    @Test
    void the_protocol_parses_valid_bad_and_other_messages() {
        Map<String, Object> dict = new HashMap<>();
        assertFalse(NetworkProtocol.parse_valid_message(dict));
        // A missing intention yields code -1, any other intention 0, and a new-game request needs
        // both seed and n_pallets.
        assertEquals(-1, NetworkProtocol.parse_new_game_request(dict).get_code());
        dict.put("message_intention", 2.0);
        assertEquals(0, NetworkProtocol.parse_new_game_request(dict).get_code());
        dict.put("message_intention", 1.0);
        dict.put("seed", 7.0);
        assertEquals(-1, NetworkProtocol.parse_new_game_request(dict).get_code());
        dict.put("n_pallets", 50.0);
        assertEquals(50.0, NetworkProtocol.parse_new_game_request(dict).get_payload("n_pallets"));

        dict.put("message_intention", 3.0);
        // Input needs at least one axis: none gives -1, and only input_y gives 1 with input_x
        // absent.
        assertEquals(-1, NetworkProtocol.parse_input_controller(dict).get_code());
        dict.put("input_y", 1.0);
        assertEquals(1, NetworkProtocol.parse_input_controller(dict).get_code());
        assertNull(NetworkProtocol.parse_input_controller(dict).get_payload("input_x"));
    }
}
