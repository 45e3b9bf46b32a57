// Stand-in for Cloud Firestore (the service can't be had here): a small working in-memory store,
// one for the whole process, so that every screen of the process sees the same documents. Writes
// and reads complete at once; their listeners and the snapshot listeners of a document run later
// on the main thread, as the real library calls them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** collection path -> document id (in id order, as Firestore lists them) -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    /** "collection/document id" -> its snapshot listeners */
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new TreeMap<>());
    }

    List<EventListener<DocumentSnapshot>> listeners(String documentPath) {
        return listeners.computeIfAbsent(documentPath, path -> new ArrayList<>());
    }
}
