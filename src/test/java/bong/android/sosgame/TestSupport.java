package bong.android.sosgame;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the tests. */
final class TestSupport {

    /** SPManager keeps its preferences for the whole process, so each test starts them empty. */
    static void clearStoredData() {
        SPManager.init(RuntimeEnvironment.getApplication());
        SPManager.getInstance().edit().clear().commit();
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> message.equals(log.msg));
    }
}
