/*
 * The start: `mvn -q test-compile exec:java`. Robolectric boots the app from its manifest and sets
 * up MainActivity; this prints the main screen, taps the menu's LAN web-service item, runs the
 * service the activity started (Robolectric only records it), prints the dialog and the port, then
 * keeps the main looper going in step with the clock, printing each new toast, until stopped.
 */
package com.brivotra.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.wallet.activity.MainActivity;
import com.brivotra.wallet.web.WebServerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Runs the Robolectric session as a plain program: main hands the nested Run class to JUnitCore,
 * and Run's one test drives MainActivity and the web service on a simulated main looper. Every
 * wait goes through pump, which keeps real threads and posted looper work in step. The test loop
 * never ends by itself, so the exit code is only reached when setup throws.
 */
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        // Each failure's trace goes to stderr; the exit status is then 1 on any failure, else 0.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Sleeping first gives other threads real time to work; idleFor then runs the main-looper
         * tasks due within the same span, so with millis 20 both clocks move 20 ms.
         */
        private static void pump(long millis) throws InterruptedException {
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }

        private static String text(MainActivity activity, int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits at most 100 rounds of 20 ms, about two seconds, for the month label to fill;
            // after that the fields print as they stand, even if still empty.
            for (int i = 0; i < 100 && text(activity, R.id.tv_month_label).isEmpty(); i++) {
                pump(20);
            }
            ListView list = activity.findViewById(R.id.lv_txn);
            System.out.println("月份: " + text(activity, R.id.tv_month_label));
            System.out.println("余额: " + text(activity, R.id.tv_balance));
            System.out.println("预算: " + text(activity, R.id.tv_budget_line));
            System.out.println("收支: " + text(activity, R.id.tv_flow_line));
            // Header and footer views are counted by the list's adapter, so they are subtracted to
            // leave only the entries.
            System.out.println("记录: " + (list.getAdapter().getCount()
                    - list.getHeaderViewsCount() - list.getFooterViewsCount()) + " 笔");

            shadowOf(activity).clickMenuItem(R.id.action_web_server);
            Intent started = shadowOf(app).getNextStartedService();
            // The clicked menu item only records the service intent; create and then startCommand
            // with flags 0 and start id 1 run it here.
            Robolectric.buildService(WebServerService.class, started).create().startCommand(0, 1);
            pump(20);
            System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            System.out.println("端口: " + WebServerService.getPort());
            System.out.println("本机可用 http://127.0.0.1:" + WebServerService.getPort() + "/ ，Ctrl+C 结束");

            int toasts = ShadowToast.shownToastCount();
            while (true) {
                // If several toasts appear within one 100 ms round, only the latest one's text is
                // printed.
                pump(100);
                if (ShadowToast.shownToastCount() != toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }
}
