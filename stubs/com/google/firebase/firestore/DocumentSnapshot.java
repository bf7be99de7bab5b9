/* Stand-in for a Firestore document. */
package com.google.firebase.firestore;

import org.json.JSONObject;

import java.lang.reflect.Field;

public class DocumentSnapshot {

    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    /** A new object of that class with each field set from the document's field of that name. */
    public <T> T toObject(Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (data.has(field.getName())) {
                    field.setAccessible(true);
                    field.set(object, data.getString(field.getName()));
                }
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Could not map the document onto " + type.getName(), e);
        }
    }
}
