/*
 * Hosts a ChatPane below a back button and forwards the activity's lifecycle, results, permission
 * answers and back presses to it. Intent extras may open a conversation and attach a travel source
 * before the pane is laid out.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ChatActivity extends Activity {
  private ChatPane chat;

  @Override public void onCreate(Bundle b) {
    QmxTheme.before(this); super.onCreate(b); new QmxTheme(this).window(this);
    // Resize mode shrinks the window for the keyboard so the pane's input area stays visible.
    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true);
    Button back = new Button(this); back.setText(NativeText.get(this, "返回")); back.setOnClickListener(v -> onBackPressed()); root.addView(back);
    chat = new ChatPane(this);
    // The conversation opens only when a companyId extra is present; the contact name and route
    // extras may be null.
    if (getIntent().hasExtra("companyId")) chat.open(null, getIntent().getStringExtra("companyId"),
        getIntent().getStringExtra("contactName"), getIntent().getStringExtra("contactRoute"));
    // A malformed travelSource JSON string is silently dropped, leaving the chat without a source.
    if (getIntent().hasExtra("travelSource")) try { chat.source(new JSONObject(getIntent().getStringExtra("travelSource"))); } catch (Exception ignored) {}
    // Zero height with weight 1 makes the pane fill all space left under the back button.
    root.addView(chat, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
  }
  @Override protected void onActivityResult(int code, int result, Intent d) {
    // The pane sees every result first, including request 101.
    super.onActivityResult(code, result, d); chat.result(code, result, d);
    // For request 101 a success returns to MainActivity's mine tab, reusing an existing instance
    // and clearing activities above it; any other result rebuilds this activity.
    if (code == 101) {
      if (result == RESULT_OK) {
        startActivity(new Intent(this, MainActivity.class).putExtra("bottomTab", "mine")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
      } else recreate();
    }
  }
  @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); chat.permissions(c); }
  /**
   * The pane decides whether back is consumed internally or ends the activity through finish.
   */
  @Override public void onBackPressed() { chat.back(this::finish); }
  @Override protected void onPause() { if (chat != null) chat.pause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (chat != null) chat.resume(); }
  @Override protected void onDestroy() { if (chat != null) chat.destroy(); super.onDestroy(); }
}
