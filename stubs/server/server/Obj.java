package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for one record of the app's backend: a JSON object of the replacement server. Keys
 * starting with "_" are the server's own and are never sent.
 */
public final class Obj extends LinkedHashMap<String, Object> {
    public Obj() {
    }

    public Obj(Map<String, ?> m) {
        super(m);
    }
}
