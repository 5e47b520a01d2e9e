/*
 * Tests the login panel opened from MainActivity's extra button. rl_cb_login ticks the agreement,
 * and sendCode enters the phone number, taps send and waits for the code field. Typing the code
 * alone triggers the login, which stores the token and name and then syncs collections and history
 * with the server in both directions. Other tests swap the server's private token map to force a
 * 401, check the refusals and the 60 s countdown, test CommonUtil.isPhoneNumber, and sync from
 * settings row 7.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.data.RecordDatabase;

import com.welberex.directsearch.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** The login panel of the extra panel, the sync after a login, and the settings' sync row. */
public class LoginTest extends ServerJobBase {

    private MainActivity openLoginPanel() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.extra_button).performClick();
        main.findViewById(R.id.tv_login).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_login).getVisibility());
        return main;
    }

    private static void sendCode(MainActivity main, String phone) {
        ((EditText) main.findViewById(R.id.et_phone)).setText(phone);
        main.findViewById(R.id.tvbtn_login).performClick();
        // The code field appears only after the send request is accepted.
        waitUntil(() -> main.findViewById(R.id.et_phonecode).getVisibility() == View.VISIBLE);
    }

    @Test
    public void codeLoginStoresTokenAndSyncsBothWays() throws Exception {
        String phone = "13800000001";
        // Server-side data for this phone exists before login; png() supplies the icon.
        server.addCollection(phone, "http://server.example/mark", "server mark", png());
        server.addHistory(phone, "http://server.example/seen", "server page", "2024-01-02", png());
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addCollection(png(), "http://app.example/mark", "app mark");
        MainActivity main = openLoginPanel();
        // The agreement is ticked first, or sending is refused (see the refusals test).
        main.findViewById(R.id.rl_cb_login).performClick();

        sendCode(main, phone);
        TextView send = main.findViewById(R.id.tvbtn_login);
        // During the countdown the button shows the remaining seconds and stays disabled.
        assertTrue(send.getText().toString().matches("重新获取\\d+s"));
        assertFalse(send.isEnabled());
        ((EditText) main.findViewById(R.id.et_phonecode)).setText(server.lastCode(phone));

        // No submit button is pressed, and the wait ends once both merges are in: one app and one
        // server collection, one server history.
        waitUntil(() -> db.getAllCollections().size() == 2 && db.getAllHistory().size() == 1);
        String token = prefs().getString("user_token", "");
        assertFalse(token.isEmpty());
        assertEquals(phone, prefs().getString("user_name", ""));
        // The panel becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bottom_login).getVisibility());
        assertEquals(phone, ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
        assertTrue(column(db.getAllCollections(), "url").contains("http://server.example/mark"));
        assertEquals("http://server.example/seen", db.getAllHistory().get(0).get("url"));
        // The app's own bookmark was uploaded to the server.
        assertTrue(serverList(token, "collection").contains("http://app.example/mark"));
    }

    @Test
    public void syncAnswering401AfterLoginShowsTheLoginAsCleared() throws Exception {
        java.lang.reflect.Field tokens = server.getClass().getDeclaredField("tokens");
        tokens.setAccessible(true);
        Object kept = tokens.get(server);
        // put still works, so login can issue a token, but every lookup misses, and the sync after
        // login gets a 401.
        tokens.set(server, new java.util.concurrent.ConcurrentHashMap<String, String>() {
            @Override
            public String get(Object token) {
                return null; // the token given at login has expired by the sync
            }
        });
        // The original map goes back in finally, even when an assertion fails.
        try {
            MainActivity main = openLoginPanel();
            main.findViewById(R.id.rl_cb_login).performClick();
            sendCode(main, "13800000004");
            ((EditText) main.findViewById(R.id.et_phonecode)).setText(server.lastCode("13800000004"));
            TextView name = main.findViewById(R.id.tv_login);
            // A thread-safe list, because the watcher may run on another thread while the test
            // thread reads it.
            java.util.List<Thread> changedOn = new java.util.concurrent.CopyOnWriteArrayList<>();
            name.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(android.text.Editable s) {
                    changedOn.add(Thread.currentThread());
                }
            });
            waitUntil(() -> toastShown("用户登录信息已过期，请重新登录") && name.getText().toString().equals("点击登录"));
            assertEquals("", prefs().getString("user_token", "x"));
            // Every change to the name happened on the main looper's thread; allMatch is also true
            // for an empty list, so the earlier wait is what shows the text changed.
            assertTrue(changedOn.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));
        } finally {
            tokens.set(server, kept);
        }
    }

    @Test
    public void panelRefusesNoAgreementBadNumberAndWrongCode() {
        MainActivity main = openLoginPanel();
        ((EditText) main.findViewById(R.id.et_phone)).setText("13800000002");
        main.findViewById(R.id.tvbtn_login).performClick();
        // Sending is refused because the agreement is not ticked yet.
        assertTrue(toastShown("未同意用户协议与隐私协议"));

        main.findViewById(R.id.rl_cb_login).performClick();
        ((EditText) main.findViewById(R.id.et_phone)).setText("1380000000");
        main.findViewById(R.id.tvbtn_login).performClick();
        assertTrue(toastShown("手机号码格式不正确"));

        sendCode(main, "13800000002");
        // The last code plus one, kept to four digits, e.g. 9999 + 1 = 10000 % 10000 = 0 → "0000".
        String wrong = String.format("%04d", (Integer.parseInt(server.lastCode("13800000002")) + 1) % 10000);
        ((EditText) main.findViewById(R.id.et_phonecode)).setText(wrong);
        // A wrong code is checked as soon as it is typed.
        waitUntil(() -> toastShown("验证码错误，请重新输入"));
        assertEquals("", prefs().getString("user_token", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_login).getVisibility());

        TextView send = main.findViewById(R.id.tvbtn_login);
        assertFalse(send.isEnabled());
        // Sixty seconds of main-looper time run out the countdown, which restores the label and
        // enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void phoneNumberRule() {
        for (String good : Arrays.asList("13800138000", "19912345678", "15000000000")) {
            // The number is the assertion message, so a failure names it.
            assertTrue(good, CommonUtil.isPhoneNumber(good));
        }
        // Refused: prefix 12, 10 or 12 digits, leading 2, country code, a letter, a leading space,
        // empty and null; null must give false, not throw.
        for (String bad : Arrays.asList("12800138000", "1380013800", "138001380001", "23800138000",
                "+8613800138000", "1380013800a", " 13800138000", "", null)) {
            assertFalse(bad, CommonUtil.isPhoneNumber(bad));
        }
    }

    @Test
    public void settingsSyncNeedsLoginAndMergesTheServerList() throws Exception {
        SettingActivity settings = launch(SettingActivity.class);
        // Row 7 is sync; with no stored login it only shows the toast.
        clickSettingRow(settings, 7);
        assertTrue(toastShown("该用户尚未登录"));

        String phone = "13800000003";
        String token = server.login(phone);
        storeLogin(token, phone);
        server.addCollection(phone, "http://server.example/mark", "server mark", png());
        // A history entry with no icon.
        server.addHistory(phone, "http://server.example/seen", "server page", "2024-01-02", null);
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addHistory("http://app.example/seen", "app page", null);
        clickSettingRow(settings, 7);
        // After the merge: one collection from the server, and two history rows, one from the app
        // and one from the server.
        waitUntil(() -> db.getAllCollections().size() == 1 && db.getAllHistory().size() == 2);
        assertEquals("http://server.example/mark", db.getAllCollections().get(0).get("url"));
        // The app's own history was uploaded.
        assertTrue(serverList(token, "history").contains("http://app.example/seen"));
    }
}
