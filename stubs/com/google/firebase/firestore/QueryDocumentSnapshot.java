// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document that a Query matched.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String documentId, Map<String, Object> data) {
        super(documentId, data);
    }
}
