/* Stand-in for a Firestore query result, under its shrunk name. */
package com.google.firebase.firestore;

import java.util.List;

public class w {

    private final List<e_2> documents;

    w(List<e_2> documents) {
        this.documents = documents;
    }

    public List<e_2> h() {
        return documents;
    }
}
