/*
 * Tests the budget screen opened from MainActivity's menu or built directly with an intent. A
 * budget saved from the menu shows on the main screen's budget line and balance, a stored budget
 * prefills the field and saving 0 clears it, and each refused input shows its toast, keeps the
 * screen open and leaves the stored 300 untouched.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.activity.BudgetActivity;
import com.brivotra.wallet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BudgetActivityTest extends AppTestBase {

    private BudgetActivity save(BudgetActivity budget, String input) {
        ((EditText) budget.findViewById(R.id.et_budget_amount)).setText(input);
        budget.findViewById(R.id.btn_budget_save).performClick();
        // An always-true condition makes until idle the main looper once, so posted work and the
        // toast land before the caller checks.
        until(() -> true);
        return budget;
    }

    private Double storedBudget() {
        // Reads the month's budget under the year * 100 + month key the screen uses; null means
        // none is stored.
        return repo.listBudgetAmounts().get(year * 100 + month);
    }

    @Test
    public void budgetSetFromTheMenuShowsOnTheMainScreen() {
        ActivityController<MainActivity> main = startMain();
        shadowOf(main.get()).clickMenuItem(R.id.action_budget);
        // The main screen is paused while the budget screen is in front and resumed afterwards, as
        // on a device, before its budget line is read.
        main.pause();
        BudgetActivity budget = follow(main.get(), BudgetActivity.class).get();
        assertEquals(LedgerCalc.formatYearMonth(year, month), text(budget, R.id.tv_budget_month));

        assertTrue(save(budget, "800").isFinishing());
        assertEquals("预算已保存", lastToast());
        main.resume();
        until(() -> text(main.get(), R.id.tv_budget_line).startsWith("预算 ¥800.00"));
        assertEquals("预算 ¥800.00 · 结转 +0.00", text(main.get(), R.id.tv_budget_line));
        assertEquals("¥ 800.00", text(main.get(), R.id.tv_balance));
    }

    @Test
    public void currentBudgetIsShownAndZeroClearsIt() {
        repo.saveBudget(year, month, 300);
        // Without extras the screen falls back to the current month.
        BudgetActivity budget = Robolectric.buildActivity(BudgetActivity.class, new Intent()).setup().get();
        assertEquals("300", text(budget, R.id.et_budget_amount));

        assertTrue(save(budget, "0").isFinishing());
        assertEquals("已清除预算", lastToast());
        assertEquals(null, storedBudget());
    }

    @Test
    public void refusedInputsKeepTheStoredBudget() {
        repo.saveBudget(year, month, 300);
        // The year extra is passed with the key extra_calendar_year, the name the screen reads.
        Intent intent = new Intent().putExtra("extra_calendar_year", year).putExtra("extra_month", month);
        BudgetActivity budget = Robolectric.buildActivity(BudgetActivity.class, intent).setup().get();
        String[][] cases = {
                {"", "请输入预算金额"}, {"abc", "金额格式不正确"}, {"NaN", "金额格式不正确"},
                {"-5", "预算不能为负数"}, {"100000000", "金额超出范围"}};
        for (String[] c : cases) {
            assertFalse(c[0], save(budget, c[0]).isFinishing());
            assertEquals(c[0], c[1], lastToast());
            assertEquals(300d, storedBudget(), 0d);
        }
    }
}
