/*
 * Passes the activity to NativeChatPane, adding no behaviour of its own.
 */
package com.veldario.buspassenger;

import android.app.Activity;

final class ChatPane extends NativeChatPane {
  ChatPane(Activity a) { super(a); }
}
