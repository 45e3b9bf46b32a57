// Stand-in for Cloud Firestore's Query (see FirebaseFirestore): the documents of one collection
// whose field equals a value; numbers compare by value, so 1 matches a stored 1L.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final String field;
    private final Object value;

    Query(FirebaseFirestore firestore, String collectionPath, String field, Object value) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.field = field;
        this.value = value;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.documents(collectionPath).entrySet()) {
            if (field == null || sameValue(document.getValue().get(field), value)) {
                matches.add(new QueryDocumentSnapshot(document.getKey(), new HashMap<>(document.getValue())));
            }
        }
        return new Task<>(new QuerySnapshot(matches), null);
    }

    private static boolean sameValue(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            // Doubles lose precision, so 9007199254740993L matches 9007199254740992L here, whereas
            // Firestore compares integers exactly.
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return Objects.equals(stored, wanted);
    }
}
