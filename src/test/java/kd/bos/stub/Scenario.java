/*
 * Drives the example Runner from tests by redirecting System.out into a UTF-8 buffer for the
 * length of a run, so whatever a scenario prints can be returned as text, cut down to its JSON
 * lines, or parsed with Jackson. seed and stored work on the shared Store directly: seed resets it
 * before loading a data file, and stored renders an entity's rows in the same JSON shape the
 * runner prints.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Test helper: runs an example scenario through the runner, as ./run does, and returns what it printed. */
public final class Scenario {

    private Scenario() {
    }

    /**
     * Synchronized because System.out belongs to the whole process: two runs at once would swap
     * each other's stream and mix their output.
     */
    public static synchronized String run(String example) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            new Runner().run(new File("examples", example));
        } finally {
            // Restored in finally, so a failing scenario does not leave later tests printing into
            // this buffer.
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Seeds the store with an example data file, as ./run does before the steps. */
    @SuppressWarnings("unchecked")
    public static void seed(String dataFile) throws Exception {
        // Reset first so rows from an earlier test cannot leak in; each top-level key of the file
        // names an entity and maps to its rows.
        Store.reset();
        Map<String, List<Map<String, Object>>> data = Runner.JSON.readValue(new File("examples", dataFile), Map.class);
        data.forEach(Store::seed);
    }

    /** The stored rows of an entity, as ./run prints them at the end. */
    public static String stored(String entity) throws Exception {
        return "{\"entity\":\"" + entity + "\",\"rows\":" + Runner.JSON.writeValueAsString(Runner.plain(Store.dump(entity))) + "}";
    }

    /** The printed JSON lines of an example, as text. */
    public static List<String> printed(String example) throws Exception {
        List<String> l = new ArrayList<>();
        for (String s : run(example).split("\n")) {
            // Only lines starting with an opening brace are kept, so plain log output between them
            // never shifts the positions of the JSON lines.
            if (s.startsWith("{")) {
                l.add(s);
            }
        }
        return l;
    }

    /** The printed JSON lines of an example, parsed. */
    public static List<JsonNode> lines(String example) throws Exception {
        ObjectMapper json = new ObjectMapper();
        List<JsonNode> l = new ArrayList<>();
        for (String s : printed(example)) {
            l.add(json.readTree(s));
        }
        return l;
    }
}
