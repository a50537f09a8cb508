/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the documents of one collection and tells each listener how its query's result changed.
 */
public class CollectionReference extends Query {
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Listening> listenings = new ArrayList<>();

    CollectionReference() {
        super(null, new LinkedHashMap<>(), 0);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(this, id);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Listening listening = new Listening(query, listener);
        listenings.add(listening);
        // Runs the listener at once on the calling thread under this lock; Firestore delivers
        // snapshots later, on the main thread by default.
        listening.update();
        return () -> {
            synchronized (CollectionReference.this) {
                listenings.remove(listening);
            }
        };
    }

    synchronized void write(String id, Map<String, Object> data) {
        if (data == null) {
            documents.remove(id);
        } else {
            documents.put(id, new HashMap<>(data));
        }
        for (Listening listening : new ArrayList<>(listenings)) {
            listening.update();
        }
    }

    private final class Listening {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, QueryDocumentSnapshot> shown = new LinkedHashMap<>();

        Listening(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Map<String, QueryDocumentSnapshot> now = new LinkedHashMap<>();
            for (QueryDocumentSnapshot document : query.run(documents)) {
                now.put(document.getId(), document);
            }
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot old : shown.values()) {
                if (!now.containsKey(old.getId())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
                }
            }
            for (QueryDocumentSnapshot document : now.values()) {
                QueryDocumentSnapshot old = shown.get(document.getId());
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!old.getData().equals(document.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            shown = now;
            // No callback when nothing changed, so an empty first result is never reported;
            // Firestore sends an initial snapshot even when empty.
            if (!changes.isEmpty()) {
                listener.onEvent(new QuerySnapshot(changes), null);
            }
        }
    }
}
