// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore). set() stores a copy of
// the fields, whole numbers as Long as Firestore gives them back, and tells every snapshot
// listener of the document; a new listener gets the current document at once, and a removed one
// gets nothing more.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String documentId;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String documentId) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.documentId = documentId;
    }

    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            }
            fields.put(field.getKey(), value);
        }
        firestore.documents(collectionPath).put(documentId, fields);
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(firestore.listeners(path()))) {
            deliver(listener, fields);
        }
        return new Task<>(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        firestore.listeners(path()).add(listener);
        deliver(listener, firestore.documents(collectionPath).get(documentId));
        return () -> firestore.listeners(path()).remove(listener);
    }

    private void deliver(EventListener<DocumentSnapshot> listener, Map<String, Object> fields) {
        DocumentSnapshot snapshot = new DocumentSnapshot(documentId, fields == null ? null : new HashMap<>(fields));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (firestore.listeners(path()).contains(listener)) {
                listener.onEvent(snapshot, null);
            }
        });
    }

    private String path() {
        return collectionPath + "/" + documentId;
    }
}
