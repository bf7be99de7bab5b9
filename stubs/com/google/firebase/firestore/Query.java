/* Stand-in for a Firestore query: a collection and at most one equality filter. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Filters a collection of the JSON file by one field's equality; unlike Firestore, a second
 * whereEqualTo replaces the first filter instead of adding to it.
 */
public class Query {

    private final String collection;
    private final String field;
    private final Object value;

    Query(String collection, String field, Object value) {
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(collection, field, value);
    }

    /** Reads the matching documents on the main thread, as a task that its listeners follow. */
    public Task<QuerySnapshot> get() {
        return Tasks.call(() -> {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("firestore.data"))), "UTF-8");
            JSONArray documents = new JSONObject(json).optJSONArray(collection);
            List<DocumentSnapshot> found = new ArrayList<>();
            for (int i = 0; documents != null && i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                if (field == null || value.equals(document.opt(field))) {
                    found.add(new DocumentSnapshot(document));
                }
            }
            return new QuerySnapshot(found);
        });
    }
}
