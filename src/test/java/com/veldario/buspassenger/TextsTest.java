/*
 * Checks, for English and then Vietnamese, that the account form and the privacy policy screen
 * show their texts in the language saved in the "settings" preferences. Expected strings come from
 * the app's own JSON assets, so the test tracks whatever those assets contain. shows walks a
 * screen's view tree, and assertShown applies it from an activity's decor view.
 */
package com.veldario.buspassenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {
    /**
     * Depth-first search of the view tree that returns true as soon as any TextView's whole text
     * equals the given string, so a partial match never counts.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void assertShown(Activity activity, String text) {
        assertTrue("not shown: " + text, shows(activity.getWindow().getDecorView(), text));
    }

    @Test public void accountFormAndPrivacyPolicyFollowTheLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject copy = LegalActivity.asset(context, "native-copy.json");
        JSONObject privacy = LegalActivity.asset(context, "NativeLegalDocuments.json").getJSONArray("documents").getJSONObject(0);
        // The second section of the first legal document; its heading and its first text are the
        // expected strings.
        JSONObject section = privacy.getJSONArray("sections").getJSONObject(1);
        // Stored once before the loop, so both languages start AccountActivity with the same saved
        // welcome version.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("account-welcome-version", 1).commit();
        for (String language : new String[] {"en", "vi"}) {
            // commit writes at once, so the activity built on the next line reads this language
            // during setup.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", language).commit();
            Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
            for (String key : new String[] {"使用七芒星账户登录出行", "登录", "找回密码", "隐私政策"})
                assertShown(account, copy.getJSONObject(key).getString(language));
            // The "privacy" extra picks which document LegalActivity shows; its title should match
            // the account form's privacy-policy key.
            Activity legal = Robolectric.buildActivity(LegalActivity.class, new Intent().putExtra("document", "privacy")).setup().get();
            assertShown(legal, copy.getJSONObject("隐私政策").getString(language));
            assertShown(legal, section.getJSONObject("heading").getString(language));
            assertShown(legal, section.getJSONArray("texts").getJSONObject(0).getString(language));
        }
    }
}
