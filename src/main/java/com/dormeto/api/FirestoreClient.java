/*
 * Watches the Firestore trips collection for a trip offered to one driver and turns document
 * changes into BubbleEventListener callbacks. A Builder supplies context, listener and driverId.
 * start() initializes Firebase and registers a snapshot listener, and finish() removes it through
 * the stored handle. Added or modified documents that carry a tripReference raise onTripAvailable,
 * and removed ones raise onTripRemoved with that reference.
 */
package com.dormeto.api;

import com.google.firebase.FirebaseApp;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import events.BubbleEventListener;

import java.util.Map;

public class FirestoreClient {
    private static final String TAG = "FirestoreClient";
    private static final String TRIPS_COLLECTION = "trips";
    
    /**
     * This handle is set by start() and stays null until then; finish() uses it to stop the
     * listener.
     */
    ListenerRegistration registrationListener;
    
    private final Context context;
    private final BubbleEventListener listener;

    /**
     * This value is matched against the callingDriver field in the query.
     */
    String driverId;

    public static final class Builder {
        private Context context;
        private BubbleEventListener listener;
        private String driverId;

        public FirestoreClient build() {
            return new FirestoreClient(this);
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder driverId(String driverId) {
            this.driverId = driverId;
            return this;
        }
    }

    /**
     * Builder values are copied without validation; nothing is checked until start() runs.
     */
    private FirestoreClient(Builder builder) {
        this.context = builder.context;
        this.driverId = builder.driverId;
        this.listener = builder.listener;
    }

    // ==================== LIFECYCLE ====================

    public void finish() {
        // The guard covers finish() called before start(), or after start() returned early without
        // registering.
        if (registrationListener != null) {
            Log.d(TAG, "Encerrando listener Firestore para motorista: " + driverId);
            registrationListener.remove();
        }
    }

    public void start() {
        // initializeApp returns null when no Firebase options can be loaded for the context, and
        // the listener is then never registered.
        FirebaseApp app = FirebaseApp.initializeApp(context);
        if (app == null) {
            Log.e(TAG, "FirebaseApp não inicializado — listener não registrado");
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance(app);
        CollectionReference tripsRef = db.collection(TRIPS_COLLECTION);
        
        Log.d(TAG, "Iniciando listener Firestore para motorista: " + driverId);
        
        // The query keeps trips offered to this driver (callingDriver equals driverId) that have
        // no driverId assigned yet, at most one document. A trip that stops matching, e.g. once
        // its driverId is set, arrives as REMOVED.
        registrationListener = tripsRef
            .whereEqualTo("callingDriver", driverId)
            .whereEqualTo("driverId", null)
            .limit(1L)
            .addSnapshotListener((snapshots, error) -> {
                if (error != null) {
                    Log.e(TAG, "Erro no snapshot Firestore: " + error.getMessage());
                    return;
                }

                // Only changes since the previous snapshot are visited, and the first snapshot
                // reports every matching document as ADDED.
                for (DocumentChange change : snapshots.getDocumentChanges()) {
                    Map<String, Object> data = change.getDocument().getData();

                    switch (change.getType()) {
                        case ADDED:
                        // MODIFIED falls through to the ADDED handling, so an edited trip raises
                        // onTripAvailable again.
                        case MODIFIED:
                            Log.d(TAG, "Evento [" + change.getType() + "] — corrida disponível");
                            onTripAdded(data);
                            break;
                        case REMOVED:
                            Log.d(TAG, "Evento [REMOVED] — corrida saiu da fila");
                            onTripRemoved(data);
                            break;
                    }
                }
            });
    }

    /**
     * The reference only decides whether the callback runs; onTripAvailable itself receives no
     * argument.
     */
    private void onTripAdded(Map<String, Object> data) {
        String tripReference = getTripReference(data);

        if (tripReference == null) return;

        Log.d(TAG, "Corrida disponível para o motorista | ref: " + tripReference);

        listener.onTripAvailable();
    }

    private void onTripRemoved(Map<String, Object> data) {
        try {
            String tripReference = getTripReference(data);
            if (tripReference == null) return;

            Log.d(TAG, "Corrida removida da fila do motorista | ref: " + tripReference);
            listener.onTripRemoved(tripReference);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao processar remoção da corrida", e);
        }
    }

    /**
     * Returns the tripReference field as text, or null when it is absent or empty; e.g. a numeric
     * 42 becomes "42".
     */
    private String getTripReference(Map<String, Object> data) {
        try {
            Object tripReferenceObj = data.get("tripReference");

            Log.d(TAG, "Referência da corrida recebida: " + tripReferenceObj);

            if (tripReferenceObj == null || tripReferenceObj.toString().isEmpty()) {
                Log.w(TAG, "Referência da corrida ausente ou vazia");
                return null;
            }

            return tripReferenceObj.toString();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao obter referência da corrida", e);
            return null;
        }
    }
}
