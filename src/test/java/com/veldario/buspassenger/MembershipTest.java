// Bus membership jobs through MainActivity -> MembershipActivity against the replacement: first activation, deletion
// request and its cancel, reopening once the server clock has passed erasureNotBefore.
package com.veldario.buspassenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MembershipTest {
  /**
   * JUnit builds a new instance per test, so each test starts with its own Phone.
   */
  private final Phone phone = new Phone();

  /**
   * Starts on the membership screen and walks the acknowledgement, password and confirm steps of a
   * deletion request.
   */
  private void requestDeletion(String password) {
    Accounts.tap(phone, "仅注销出行业务").tap("我已了解仅注销出行业务的影响").type("当前密码", password).tap("确认注销出行业务");
  }

  @Test public void activatesTheBusMembershipOnce() {
    Accounts.signUp(phone);
    Accounts.tap(phone, "我的", "出行业务").expect("当前状态 · 未启用").expect("启用出行业务");
    Accounts.tap(phone, "确认启用出行业务").expect("当前状态 · 使用中").expect("仅注销出行业务");
    assertFalse(phone.screen(), phone.shows("确认启用出行业务"));
    Accounts.tap(phone.back(), "出行业务").expect("当前状态 · 使用中");
  }

  @Test public void requestsDeletionWithThePasswordAndCancelsIt() {
    Accounts.member(phone);
    phone.tap("出行业务");
    // A wrong password leaves the form open showing the server's error code, so the next line
    // retypes and confirms directly.
    requestDeletion("not-the-password");
    phone.expect("WRONG_CURRENT_PASSWORD");
    phone.type("当前密码", Accounts.PASSWORD).tap("确认注销出行业务").expect("当前状态 · 注销等待中").expect("注销进度 · 待处理");
    assertTrue(phone.screen(), phone.shows("最早清理时间 · 2"));
    // Cancelling needs the password again and brings back the active state and the delete button.
    Accounts.tap(phone, "撤销注销并恢复使用").type("当前密码", Accounts.PASSWORD).tap("确认撤销").expect("当前状态 · 使用中").expect("仅注销出行业务");
    assertFalse(phone.screen(), phone.shows("注销进度"));
    requestDeletion(Accounts.PASSWORD);  // a new request, not a resend of the cancelled one
    phone.expect("当前状态 · 注销等待中");
  }

  @Test public void reopensAfterTheErasureTime() {
    ReplacementServer server = ReplacementServer.start();
    Accounts.member(phone);
    phone.tap("出行业务");
    requestDeletion(Accounts.PASSWORD);
    phone.expect("注销进度 · 待处理");
    // Sixteen days pass the erasure time, so a refresh shows the membership closed and the
    // deletion done.
    server.advance(Duration.ofDays(16));
    try {
      Accounts.tap(phone, "刷新状态").expect("当前状态 · 已关闭").expect("注销进度 · 已完成");
      Accounts.tap(phone, "重新启用出行业务", "确认重新启用").expect("当前状态 · 使用中");
    } finally {
      // The clock is moved back even when an expectation fails, so tests run afterwards see the
      // unshifted server time.
      server.advance(Duration.ofDays(-16));
    }
  }
}
