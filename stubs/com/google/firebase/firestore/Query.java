/* Stand-in for a Firestore query: a collection and at most one equality filter. */
package com.google.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import c.e.b.b.h.h_2;

public class Query {

    private final String collection;
    private final String field;
    private final Object value;

    Query(String collection, String field, Object value) {
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    /** The documents whose field equals the value. */
    public Query o(String field, Object value) {
        return new Query(collection, field, value);
    }

    /** Reads the matching documents. */
    public h_2<w> c() {
        return new h_2<>(() -> {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("firestore.data"))), "UTF-8");
            JSONArray documents = new JSONObject(json).optJSONArray(collection);
            List<e_2> found = new ArrayList<>();
            for (int i = 0; documents != null && i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                if (field == null || value.equals(document.opt(field))) {
                    found.add(new e_2(document));
                }
            }
            return new w(found);
        });
    }
}
