/*
 * Runs screen tests under Robolectric with the Chinese locale. Helpers search the visible view
 * tree for a TextView with an exact label, click it, and check which activity the resulting Intent
 * starts, along with its section extra. Separate tests cover the start screen on each bottom tab,
 * each entry of the "mine" tab, switching the language to English, and the credit page.
 */
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MainActivityTest {
    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static TextView find(View view, String text) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden labels are
        // never matched; the search is depth-first and returns the first match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView shown(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        // Fails with the missing text in the message.
        assertNotNull("not shown: " + text, view);
        return view;
    }

    @Test public void startsOnEachBottomTabAndOpensTheWelcomeFirst() {
        Activity home = launch(MainActivity.class, new Intent());
        // Launching without a tab first starts AccountActivity, the welcome screen.
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shown(home, "查找乘车路线");
        shown(home, "出行服务");
        // Takes the next started Intent off the queue without checking it.
        shadowOf(home).getNextStartedActivity();
        // The bottomTab extra selects the tab that opens first.
        shown(launch(MainActivity.class, new Intent().putExtra("bottomTab", "contacts")), "我的订单");
        Activity mine = launch(MainActivity.class, new Intent().putExtra("bottomTab", "mine"));
        shown(mine, "登录 / 注册");
        shown(mine, "沟通订购").performClick();
        shown(mine, "登录");
    }

    @Test public void mineTabOpensTheScreensItNames() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Activity mine = controller.get();
        shown(mine, "我的").performClick();
        // Clears the Intents queued during launch, so each row below reads only the Intent its own
        // click started.
        shadowOf(mine).clearNextStartedActivities();
        String[][] expected = {
            {"登录 / 注册", AccountActivity.class.getName(), null},
            {"出行业务", MembershipActivity.class.getName(), null},
            {"司机与车辆", FleetActivity.class.getName(), "driver"},
            {"管理审核", FleetActivity.class.getName(), "review"},
            {"业务积分", FleetActivity.class.getName(), "points"},
            {"身份说明", FleetActivity.class.getName(), "rules"},
            {"出行奖励", RewardsActivity.class.getName(), null},
            {"隐私政策", LegalActivity.class.getName(), null},
            {"检查更新", AppUpdateActivity.class.getName(), null},
        };
        for (String[] row : expected) {
            shown(mine, row[0]).performClick();
            Intent started = shadowOf(mine).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getComponent().getClassName());
            // Rows for FleetActivity also check the section extra that selects the part to open.
            if (row[2] != null) assertEquals(row[2], started.getStringExtra("section"));
        }
        shown(mine, "语言").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);  // English: the screen is made anew
        // Idling the main looper lets the language change and the recreation run before the
        // English labels are checked through the controller.
        shadowOf(Looper.getMainLooper()).idle();
        shown(controller.get(), "Sign in / Sign up");
        shown(controller.get(), "Check for updates");
    }

    @Test public void creditPageShowsItsText() {
        // The document extra selects the credit text in LegalActivity.
        Activity credit = launch(LegalActivity.class, new Intent().putExtra("document", "credit"));
        shown(credit, "统一信用暂未启用");
        shown(credit, "出行奖励").performClick();
        assertEquals(RewardsActivity.class.getName(), shadowOf(credit).getNextStartedActivity().getComponent().getClassName());
    }
}
