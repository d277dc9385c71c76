/*
 * Shared set-up for the Robolectric tests: the application and its repository, seeding helpers,
 * and a wait that drives the main looper until background work has posted its result.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.WalletDataHelper;
import app.model.CategoryItem;
import app.model.Transaction;
import app.wallet.data.DateUtil;

import com.brivotra.wallet.activity.MainActivity;
import com.brivotra.wallet.activity.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MyApplication app;
    protected WalletDataHelper repo;
    /** The current year and month, which MainActivity opens on. */
    protected int year;
    protected int month;

    @Before
    public void setUpApp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        repo = app.repository;
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        // Calendar months are 0-based, so one is added to get the 1-based month the repository and
        // screens use.
        month = now.get(Calendar.MONTH) + 1;
    }

    @After
    public void closeDatabase() {
        // Runs after every test, including those of subclasses.
        app.database.close();
    }

    /** Runs the main looper until the condition holds, letting worker threads post back. */
    protected static boolean until(BooleanSupplier condition) {
        // Polls at most 250 times with 20 ms sleeps, about five seconds. Each round first idles
        // the main looper so results that worker threads posted get run, then checks. On timeout
        // it returns false instead of failing, so a caller that needs the condition asserts on it.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Moves the main looper's clock on, as time passing on the device would. */
    protected static void advance(long millis) {
        // Unlike until, this neither sleeps nor checks anything; it runs the main looper's tasks
        // that fall due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Writes an entry straight to the repository without the entry screen; year, month and day are
     * split from the yyyy-MM-dd date with DateUtil so they agree with it, both times get the same
     * current time, and the returned id is what later lookups use.
     */
    protected long addTxn(int type, double amount, long categoryId, String date, String note) {
        Transaction t = new Transaction();
        t.type = type;
        t.amount = amount;
        t.categoryId = categoryId;
        t.date = date;
        t.note = note;
        t.year = DateUtil.year(date);
        t.month = DateUtil.month(date);
        t.dayOfMonth = DateUtil.dayOfMonth(date);
        t.createTime = t.updateTime = System.currentTimeMillis();
        return repo.insertTransaction(t);
    }

    /**
     * Searches parents, then each parent's children, in repository order and returns the first
     * match; a name that is not found fails the test.
     */
    protected long categoryId(String name) {
        for (CategoryItem parent : repo.listParentCategories()) {
            if (parent.name.equals(name)) return parent.id;
            for (CategoryItem child : repo.listSubCategories(parent.id)) {
                if (child.name.equals(name)) return child.id;
            }
        }
        throw new AssertionError("no category " + name);
    }

    protected ActivityController<MainActivity> startMain() {
        // setup takes the activity through create, start and resume; waiting until the month label
        // has text lets the first load finish before tests read the screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> !text(controller.get(), R.id.tv_month_label).isEmpty());
        return controller;
    }

    /** Builds the activity that the given one started last, checking its class. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed once; the intent, extras included, is passed to the built activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Number of entries in the main list, without its header and footer. */
    protected static int entryCount(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lv_txn);
        // The adapter a ListView returns also counts header and footer rows, so they are
        // subtracted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        // Idles the main looper after the click so work the button posted, such as toasts, runs
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        // Gives null while no toast has been shown, which is why some callers wrap it in
        // String.valueOf.
        return ShadowToast.getTextOfLatestToast();
    }
}
