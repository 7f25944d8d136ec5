/*
 * Hosts the app's main screen on the NativeScreen base and switches its content between three
 * tabs, which show() rebuilds on each switch. Home and mine are drawn into the inherited body
 * through page() and button(). Contacts instead adds one ChatPane panel, keeps it for the
 * activity's life and hides the body's scroll parent. The tab field is shared state: the
 * lifecycle, back, result and permission callbacks all read it to decide whether the chat gets the
 * event.
 */
package com.veldario.buspassenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Launcher with three bottom tabs, chosen by the bottomTab extra: home (travel card and route
 * search), contacts (the chat pane and bookings) and mine (account, settings and the other
 * screens).
 */
public class MainActivity extends NativeScreen {
    private LinearLayout nav, contactsPanel;
    private String tab = "home";
    private ChatPane chat;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The launcher has no back button; the bottom tabs replace it.
        root.getChildAt(0).setVisibility(View.GONE);
        nav = new LinearLayout(this); nav.setTag("surface"); root.addView(ScrollingNavigation.wrap(this, nav)); theme.style(nav);
        // history is true when account-history holds an email list other than the empty JSON
        // array, or a non-empty last entry; it feeds the welcome decision below.
        boolean history = !getSharedPreferences("account-history", MODE_PRIVATE).getString("emails", "[]").equals("[]")
                || !getSharedPreferences("account-history", MODE_PRIVATE).getString("last", "").isEmpty();
        // Checking saved == null keeps the account screen from opening again when the activity is
        // recreated, such as after the recreate in language().
        if (saved == null && AccountWelcomePolicy.startupRequired(getSharedPreferences("settings", MODE_PRIVATE)
                .getInt(AccountWelcomePolicy.KEY, 0), api.session.token() != null, history))
            startActivity(new Intent(this, AccountActivity.class));
        show(getIntent().getStringExtra("bottomTab"));
    }

    /**
     * setIntent keeps getIntent current, so a later recreate reads the newest bottomTab extra.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(intent.getStringExtra("bottomTab")); }

    private void show(String value) {
        if (chat != null && "contacts".equals(tab)) chat.pause();
        // Any value other than contacts or mine, including null, selects home.
        tab = "contacts".equals(value) || "mine".equals(value) ? value : "home";
        // The bar is rebuilt on every switch so the chosen tab gets the primary tag before it is
        // styled.
        nav.removeAllViews();
        addTab("首页路线", "home"); addTab("沟通订购", "contacts"); addTab("我的", "mine");
        ((View) body.getParent()).setVisibility("contacts".equals(tab) ? View.GONE : View.VISIBLE);
        // contactsPanel is created together with chat, so this one null check guards both.
        if (chat != null) contactsPanel.setVisibility("contacts".equals(tab) ? View.VISIBLE : View.GONE);
        if ("contacts".equals(tab)) contacts();
        else if ("mine".equals(tab)) mine();
        else home();
    }

    private void addTab(String text, String value) {
        Button b = new MarqueeButton(this); b.setText(t(text)); b.setTextSize(14); b.setAllCaps(false);
        // The primary tag has to be set before theme.style runs, since style reads it to colour
        // the selected tab.
        b.setTag(value.equals(tab) ? "primary" : null); b.setSelected(value.equals(tab)); nav.addView(b);
        theme.style(b); ScrollingNavigation.style(b); b.setOnClickListener(v -> show(value));
        if (value.equals(tab)) ScrollingNavigation.reveal(b);
    }

    private void home() {
        page("七芒星出行");
        button("查找乘车路线", () -> fleet("trips"));
        body.addView(new NativeTravelHome(this));
    }

    private void contacts() {
        // A later visit reuses the existing panel and its chat state instead of building another.
        if (chat != null) { chat.resume(); return; }
        // The chat pane fills the space above the tabs, below a button into the bookings.
        contactsPanel = new LinearLayout(this); contactsPanel.setOrientation(LinearLayout.VERTICAL);
        Button bookings = new Button(this); bookings.setAllCaps(false); bookings.setText(t("我的订单"));
        bookings.setOnClickListener(v -> fleet("bookings")); contactsPanel.addView(bookings); theme.style(bookings);
        chat = new ChatPane(this); contactsPanel.addView(chat, new LinearLayout.LayoutParams(-1, 0, 1));
        // Index 2 fixes the panel's place among root's children; zero height with weight 1 lets it
        // take the remaining vertical space.
        root.addView(contactsPanel, 2, new LinearLayout.LayoutParams(-1, 0, 1));
        // Made on a tap while this screen is already resumed, so onResume won't start its polling and read marks.
        chat.resume();
    }

    private void mine() {
        page("我的");
        String token = api.session.token();
        // token is read once per render, so the button label and the manageAccount extra always
        // agree.
        button(token == null ? "登录 / 注册" : "账户与安全", () -> startActivity(new Intent(this, AccountActivity.class)
                .putExtra("manageAccount", token != null)));
        button("语言", this::language);
        button("出行业务", () -> startActivity(new Intent(this, MembershipActivity.class)));
        button("司机与车辆", () -> fleet("driver"));
        button("管理审核", () -> fleet("review"));
        button("业务积分", () -> fleet("points"));
        button("身份说明", () -> fleet("rules"));
        button("出行奖励", () -> startActivity(new Intent(this, RewardsActivity.class)));
        button("隐私政策", () -> LegalActivity.open(this, "privacy"));
        button("服务条款", () -> LegalActivity.open(this, "terms"));
        button("业务积分与信用", () -> LegalActivity.open(this, "credit"));
        button("检查更新", () -> startActivity(new Intent(this, AppUpdateActivity.class)));
        // The logout request runs in the second lambda; the session is cleared and the tab redrawn
        // only in the third, after that step returns.
        if (token != null) button("退出登录", () -> task(null, () -> {
            // The local session ends even when the account service cannot be reached.
            try { NativeAccountTransport.call("logout", "POST", null, token); } catch (Exception ignored) {}
            return new JSONObject();
        }, data -> { api.session.save(null); show("mine"); }));
    }

    private void language() {
        String[] labels = {t("跟随系统"), "Tiếng Việt", "中文", "English", "Tiếng Việt / 中文"};
        // checked is the stored preference's index in AccountWelcomePolicy.LANGUAGES, so labels
        // must keep that array's order; an unknown value gives -1 and leaves no item checked.
        int checked = java.util.Arrays.asList(AccountWelcomePolicy.LANGUAGES).indexOf(AppLanguage.preference(this));
        QmxTheme.dialog(this).setTitle("Language · Ngôn ngữ · 语言").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit().putString("language", AccountWelcomePolicy.LANGUAGES[which]).apply();
            // The current tab goes into the intent so the recreated activity reopens it in the new
            // language.
            dialog.dismiss(); getIntent().putExtra("bottomTab", tab); recreate();
        }).setNegativeButton(t("取消"), null).show();
    }

    private void fleet(String section) { startActivity(new Intent(this, FleetActivity.class).putExtra("section", section)); }

    /**
     * Results and permission answers reach the chat whenever it exists, whichever tab is showing.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (chat != null) chat.result(code, result, data); }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); if (chat != null) chat.permissions(c); }
    /**
     * On the contacts tab, back is a step inside the chat rather than leaving the activity.
     */
    @Override public void onBackPressed() { if ("contacts".equals(tab) && chat != null) chat.returnStep(); else super.onBackPressed(); }
    @Override protected void onPause() { if (chat != null && "contacts".equals(tab)) chat.pause(); super.onPause(); }
    /**
     * Non-contacts tabs are redrawn on every resume, so the mine tab reflects a sign-in done in
     * AccountActivity; contacts keeps its panel and only resumes the chat.
     */
    @Override protected void onResume() { super.onResume(); if (!"contacts".equals(tab)) show(tab); if (chat != null && "contacts".equals(tab)) chat.resume(); }
    @Override protected void onDestroy() { if (chat != null) chat.destroy(); super.onDestroy(); }
}
