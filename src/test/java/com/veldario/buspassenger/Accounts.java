// Accounts: shared test steps that make a new account through the app's own screens against the replacement server.
// The steps read Chinese texts, so callers run under @Config(qualifiers = "zh").
package com.veldario.buspassenger;

import java.util.UUID;
import replacement.ReplacementServer;

final class Accounts {
  /** The password of every account made here. */
  static final String PASSWORD = "secret-pass-1";

  /**
   * Taps each text once it is shown. Phone.tap waits only until the screen is quiet, which can come before a load
   * that one background task hands to the next has drawn its buttons.
   */
  static Phone tap(Phone phone, String... texts) {
    for (String text : texts) phone.expect(text).tap(text);
    return phone;
  }

  static String newEmail() { return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"; }

  /**
   * Registers a new account (the code read from the server's outbox) and leaves it signed in on MainActivity.
   * Starts from a closed app (launches it), the welcome, the sign-in form or MainActivity. Returns the e-mail.
   */
  static String signUp(Phone phone) { return signUp(phone, "Lan"); }

  static String signUp(Phone phone, String name) {
    String email = newEmail();
    if (phone.activity() == null) phone.launch();
    if (phone.activity() instanceof MainActivity) tap(phone, "我的", "登录 / 注册");
    phone.tap(phone.shows("新用户注册") ? "新用户注册" : "注册七芒星账户");
    phone.type("姓名", name).type("邮箱", email).tap("发送验证码").expect("验证码已发送，请查看邮箱。");
    phone.type("邮箱验证码", ReplacementServer.start().lastCode(email))
        .type("新密码（10—128位）", PASSWORD).type("确认密码", PASSWORD).tap("已阅读并同意服务条款与隐私政策").tap("注册").expect("首页路线");
    return email;
  }

  /** signUp, then the first activation of the bus membership (MembershipActivity); ends on MainActivity's mine tab. */
  static String member(Phone phone) { return member(phone, "Lan"); }

  static String member(Phone phone, String name) {
    String email = signUp(phone, name);
    tap(phone, "我的", "出行业务", "确认启用出行业务").expect("当前状态 · 使用中").back();
    return email;
  }
}
