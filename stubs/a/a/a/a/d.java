/*
 * Stand-in for the outside notification-builder helper that WebServerService uses, under the name
 * its code uses. It holds only the members that code calls and hands each on to the framework's
 * android.app.Notification.Builder.
 */
package a.a.a.a;

import android.app.Notification;
import android.content.Context;

public class d {

    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public c_2 a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public c_2 b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c_2 a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c_2 b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public c_2 a(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        public c_2 a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }

    public static class b_2 {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b_2 a(CharSequence bigText) {
            style.bigText(bigText);
            return this;
        }
    }
}
