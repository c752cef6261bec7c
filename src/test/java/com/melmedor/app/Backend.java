package com.melmedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests that reach the backend stand-in (stubs/backend/run.sh) over the network.
 */
final class Backend {
    private Backend() {
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply from the backend stand-in in time; is stubs/backend/run.sh running?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a reply body to a list's request, as Volley does with what the server sends. */
    static void reply(StringRequest request, String body) {
        Backend.<Response.Listener<String>>listener(request, StringRequest.class, "mListener").onResponse(body);
    }

    /** How many replies the screen or tab that logs under this tag has had so far. */
    static long replies(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith("response ")).count();
    }

    static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** A listener the framework keeps private, as a touch on the screen would reach it. */
    @SuppressWarnings("unchecked")
    static <T> T listener(Object view, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
