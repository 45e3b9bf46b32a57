// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, null, null);
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, collectionPath, documentId);
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collectionPath, field, value);
    }
}
