// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore). Like the real one, it
// refuses an empty document id.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, null, null);
    }

    public DocumentReference document(String documentId) {
        if (documentId.isEmpty()) {
            throw new IllegalArgumentException("Document id must not be empty");
        }
        return new DocumentReference(firestore, collectionPath, documentId);
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collectionPath, field, value);
    }
}
