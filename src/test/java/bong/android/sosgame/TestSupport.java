package bong.android.sosgame;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the tests. */
final class TestSupport {
    private static final List<ActivityController<?>> onlineScreens = new ArrayList<>();

    /** SPManager keeps its preferences for the whole process, so each test starts them empty. */
    static void clearStoredData() {
        SPManager.init(RuntimeEnvironment.getApplication());
        SPManager.getInstance().edit().clear().commit();
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> message.equals(log.msg));
    }

    /**
     * Starts an online screen and answers its sign-in screen with the name (null: cancelled), as
     * Android does: the screen pauses, gets the result, then resumes. The sign-in stand-in keeps
     * one account per process, so whoever signed in before is signed out first.
     */
    static <T extends Activity> ActivityController<T> signIn(Class<T> screen, Intent intent, String name) {
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        onlineScreens.add(controller);
        ShadowActivity.IntentForResult signInScreen = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause();
        Intent result = name == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        shadowOf(controller.get()).receiveResult(signInScreen.intent,
                name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Closes the online screens a test left open, so that no channel of theirs outlives it. */
    static void closeOnlineScreens() {
        for (ActivityController<?> controller : onlineScreens) {
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        onlineScreens.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, on which other threads post, with its clock going as the real one,
     * until the condition holds (10 s at most).
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
