/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
