// Stand-in for Cloud Firestore's ListenerRegistration (see DocumentReference.addSnapshotListener).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
