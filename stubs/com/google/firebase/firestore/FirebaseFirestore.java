/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final Map<FirebaseApp, FirebaseFirestore> INSTANCES = new HashMap<>();
    private final Map<String, CollectionReference> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, a -> new FirebaseFirestore());
    }

    public synchronized CollectionReference collection(String path) {
        return collections.computeIfAbsent(path, p -> new CollectionReference());
    }
}
