// Account jobs through the app's screens (MainActivity -> AccountActivity) against the replacement account service.
package com.veldario.buspassenger;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

/**
 * Robolectric runs each test on the JVM, and JUnit gives each test method a new Phone and server;
 * the zh qualifier makes the Chinese labels the ones that taps and expectations match.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AccountTest {
  private final Phone phone = new Phone();
  private final ReplacementServer server = ReplacementServer.start();

  /**
   * Expected error texts come from the app's own NativeAccountErrors.key for the same code and
   * HTTP status, so the tests follow the app's wording.
   */
  private static String error(String code, int status) { return NativeAccountErrors.key(code, status); }

  private void signOut() { Accounts.tap(phone, "我的", "退出登录").expect("登录 / 注册"); }

  private void signIn(String email, String password) {
    // Success means reaching the home tab and then seeing the account entry that the mine tab
    // shows only for a signed-in session.
    Accounts.tap(phone, "登录 / 注册").type("邮箱", email).type("密码", password).tap("登录").expect("首页路线").expect("账户与安全");
  }

  /**
   * Overrides the class locale so the welcome starts in English; choosing 中文 switches its text
   * before skipping.
   */
  @Config(qualifiers = "en")
  @Test public void welcomeChoosesTheLanguageOnceThenHome() {
    phone.launch().expect("Skip and browse").tap("中文").expect("跳过，直接浏览").tap("跳过，直接浏览");
    assertTrue(phone.screen(), phone.activity() instanceof MainActivity && phone.shows("查找乘车路线") && phone.shows("沟通订购"));
    // A second launch must go straight to MainActivity, showing that the welcome choice was
    // stored.
    phone.launch();
    assertTrue("the welcome comes only once:\n" + phone.screen(), phone.activity() instanceof MainActivity);
  }

  @Test public void registersWithTheEmailedCodeAfterAWrongOne() {
    String email = Accounts.newEmail(), code;
    phone.launch().tap("新用户注册").type("姓名", "Minh").type("邮箱", email).tap("发送验证码").expect("验证码已发送，请查看邮箱。");
    code = server.lastCode(email);
    // The wrong code changes only the first character (1 becomes 2, anything else becomes 1), so
    // it always differs from the real code and keeps its length.
    phone.type("邮箱验证码", code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1))
        .type("新密码（10—128位）", Accounts.PASSWORD).type("确认密码", Accounts.PASSWORD).tap("已阅读并同意服务条款与隐私政策")
        .tap("注册").expect(error("wrong_code", 400));
    phone.type("邮箱验证码", code).type("新密码（10—128位）", Accounts.PASSWORD).type("确认密码", Accounts.PASSWORD).tap("注册");
    // The account page shows the name and the email on separate lines.
    Accounts.tap(phone, "我的", "账户与安全").expect("Minh\n" + email).back();
    // Requesting a code again for the same email must fail with 409 before any code is sent.
    Accounts.tap(phone, "退出登录", "登录 / 注册", "注册七芒星账户").type("邮箱", email).tap("发送验证码")
        .expect(error("account_exists", 409));
  }

  @Test public void signsOutAndBackInAfterAWrongPassword() {
    String email = Accounts.signUp(phone);
    signOut();
    Accounts.tap(phone, "登录 / 注册").type("邮箱", email).type("密码", "not-the-password").tap("登录").expect(error("invalid_credentials", 401));
    phone.back();
    signIn(email, Accounts.PASSWORD);
  }

  @Test public void recoversThePassword() {
    String email = Accounts.signUp(phone);
    signOut();
    Accounts.tap(phone, "登录 / 注册", "找回密码").type("邮箱", email).tap("发送验证码").expect("验证码已发送，请查看邮箱。");
    phone.type("邮箱验证码", server.lastCode(email)).type("新密码（10—128位）", "another-pass-2").type("确认密码", "another-pass-2")
        .tap("重设密码").expect("密码已更新，请登录。");
    // After the reset, the old password must be refused with 401.
    phone.type("密码", Accounts.PASSWORD).tap("登录").expect(error("invalid_credentials", 401));
    phone.back();
    signIn(email, "another-pass-2");
  }

  @Test public void changesProfileAndPhoneWithTheCurrentPassword() {
    Accounts.signUp(phone);
    Accounts.tap(phone, "我的", "账户与安全", "修改个人资料").type("姓名", "Lan Anh").type("个人介绍", "Đà Nẵng").tap("保存").expect("Lan Anh\n");
    // The number is typed with a space and a dash, and the first save uses a wrong current
    // password, which must give 403.
    Accounts.tap(phone, "修改手机号").select("国家区号", "+86 中国").type("手机号", "0138 0013-8000").type("当前密码", "not-the-password")
        .tap("保存").expect(error("wrong_current_password", 403));
    phone.type("当前密码", Accounts.PASSWORD).tap("保存").expect("账户与安全");
    Accounts.tap(phone, "修改手机号");
    // On reopening, the stored number has lost its spaces and dash, and the chosen country code is
    // still selected.
    assertTrue(phone.screen(), phone.shows("<13800138000>") && phone.shows("{+86 中国}"));
    Accounts.tap(phone.back(), "账户与安全", "修改个人资料");
    assertTrue(phone.screen(), phone.shows("<Đà Nẵng>"));
  }

  @Test public void changesLoginEmailAndPasswordThenSignsInWithBoth() {
    Accounts.signUp(phone);
    String email = Accounts.newEmail();
    Accounts.tap(phone, "我的", "账户与安全", "修改登录邮箱").type("新邮箱", email).tap("发送验证码").expect("验证码已发送，请查看邮箱。");
    phone.type("邮箱验证码", server.lastCode(email)).type("当前密码", Accounts.PASSWORD).tap("保存新登录邮箱").expect("\n" + email);
    Accounts.tap(phone, "修改密码").type("当前密码", Accounts.PASSWORD).type("新密码（10—128位）", "another-pass-2").type("确认密码", "another-pass-2")
        .tap("确认修改").expect("账户与安全");
    phone.back();
    signOut();
    signIn(email, "another-pass-2");
  }

  @Test public void savesNotificationSettings() {
    Accounts.signUp(phone);
    // Promotional starts off; after toggling promotional and chat, the reopened page must show
    // promotional on, chat off and service still on.
    Accounts.tap(phone, "我的", "账户与安全", "通知偏好").expect("[ ] 推广通知").tap("推广通知").tap("聊天通知").tap("保存").expect("账户与安全");
    Accounts.tap(phone, "通知偏好").expect("[x] 推广通知");
    assertTrue(phone.screen(), phone.shows("[ ] 聊天通知") && phone.shows("[x] 服务通知"));
  }
}
