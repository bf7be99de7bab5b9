/*
 * Stand-in for Firestore, a cloud database that can't be had here: its documents are read from
 * the JSON file that the system property firestore.data names, one array of objects a collection.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public Query collection(String collection) {
        return new Query(collection, null, null);
    }
}
