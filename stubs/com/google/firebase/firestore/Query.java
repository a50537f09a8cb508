/* Stand-in for Firebase (served only from Google's repository): an in-memory database with the query behaviour this project uses. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Equality filters and a limit over a collection, documents in id order.
 */
public class Query {
    final CollectionReference collection;
    private final Map<String, Object> filters;
    private final long limit;

    /**
     * A null collection: this query is the collection itself, with no filter.
     */
    Query(CollectionReference collection, Map<String, Object> filters, long limit) {
        this.collection = collection != null ? collection : (CollectionReference) this;
        this.filters = filters;
        this.limit = limit;
    }

    /**
     * A null value matches a missing or null field.
     */
    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, value);
        return new Query(collection, more, limit);
    }

    public Query limit(long limit) {
        return new Query(collection, filters, limit);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return collection.listen(this, listener);
    }

    List<QueryDocumentSnapshot> run(Map<String, Map<String, Object>> documents) {
        List<String> ids = new ArrayList<>(documents.keySet());
        Collections.sort(ids);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (String id : ids) {
            if (limit > 0 && result.size() >= limit) break;
            Map<String, Object> data = documents.get(id);
            boolean matches = true;
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                matches &= Objects.equals(data.get(filter.getKey()), filter.getValue());
            }
            if (matches) result.add(new QueryDocumentSnapshot(id, data));
        }
        return result;
    }
}
