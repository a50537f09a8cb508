/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase;

import android.content.Context;

/**
 * One app a process, made by the first initializeApp.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
