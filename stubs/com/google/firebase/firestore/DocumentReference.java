/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Writing documents is the backend's side: the example and the tests use it.
 */
public class DocumentReference {
    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public void set(Map<String, Object> data) {
        collection.write(id, data);
    }

    public void delete() {
        collection.write(id, null);
    }
}
