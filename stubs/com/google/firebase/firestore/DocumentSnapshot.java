// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): a document's fields at
// one moment, or no fields when it does not exist.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String documentId;
    private final Map<String, Object> data;

    DocumentSnapshot(String documentId, Map<String, Object> data) {
        this.documentId = documentId;
        this.data = data;
    }

    public String getId() {
        return documentId;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
