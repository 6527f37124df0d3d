/*
 * Extends Robolectric's content resolver shadow so that a change notification also reaches
 * observers registered on a deeper path under the same authority. After the normal delivery it
 * reads the shadow's static observer list through reflection and calls dispatchChange on each
 * extra match.
 */
package com.alrilio.android.genius;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Notifies content observers as Android does. Robolectric's resolver only tells observers that
 * watch the changed URI or one above it; Android also tells those that watch a URI below it, such
 * as a scorecard cursor on round/200/scorecard when round changes. Named in
 * robolectric.properties, so the tests and Start get it.
 */
@Implements(ContentResolver.class)
public class AndroidContentNotifications extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        // The trailing slash stops a watcher on /round/200/scorecard from matching a change to
        // /round/20, since "/round/200/scorecard" does not start with "/round/20/". Only paths
        // strictly below the changed one match.
        String below = uri.getPath() + "/";
        for (Object entry : registrations()) {
            Uri watched = (Uri) read(entry, "uri");
            ContentObserver watcher = (ContentObserver) read(entry, "observer");
            // The observer passed in by the caller is left out. Watchers on the same or a higher
            // path never match here, because their paths do not start with the changed path plus a
            // slash, so super's deliveries are not repeated.
            if (watcher != observer && uri.getAuthority().equals(watched.getAuthority())
                    && watched.getPath().startsWith(below)) {
                watcher.dispatchChange(false, uri);
            }
        }
    }

    private static List<?> registrations() {
        return (List<?>) read(null, "contentObservers");
    }

    /**
     * With a null owner the field is read as a static of ShadowContentResolver; otherwise it is
     * looked up on the entry's own class. A missing field surfaces as IllegalStateException.
     */
    private static Object read(Object owner, String name) {
        try {
            Class<?> type = owner == null ? ShadowContentResolver.class : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
