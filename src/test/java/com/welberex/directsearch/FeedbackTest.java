/*
 * Drives the feedback screen, opened from settings row 6. commit() fills the content and contact
 * fields and presses the commit button. The first test posts feedback with a login the server
 * knows. The second test runs the refusals in order on one screen (no login, empty content, empty
 * contact) and then an unknown token, which closes the screen and clears the stored login.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** Feedback from the settings screen. */
public class FeedbackTest extends ServerJobBase {

    private suggestionActivity openFeedback() {
        SettingActivity settings = launch(SettingActivity.class);
        // Index 6 is the feedback row in the settings list.
        clickSettingRow(settings, 6);
        return follow(settings, suggestionActivity.class);
    }

    private static void commit(suggestionActivity screen, String content, String contact) {
        ((EditText) screen.findViewById(R.id.et_content)).setText(content);
        ((EditText) screen.findViewById(R.id.et_contact)).setText(contact);
        screen.findViewById(R.id.btn_commit).performClick();
    }

    @Test
    public void feedbackIsPostedAndTheScreenCloses() {
        // The token comes from the server's own login, so the server accepts it.
        storeLogin(server.login("13900000001"), "13900000001");
        suggestionActivity screen = openFeedback();
        commit(screen, "页面加载太慢", "13900000001");
        waitUntil(screen::isFinishing);
        // The server really received the content.
        assertTrue(server.feedback().contains("页面加载太慢"));
        assertTrue(toastShown("反馈成功"));
    }

    @Test
    public void feedbackNeedsLoginContentContactAndAKnownToken() {
        suggestionActivity screen = openFeedback();
        // No login is stored yet, so this refusal comes before any field check.
        commit(screen, "内容", "联系");
        assertTrue(toastShown("该用户尚未登录"));

        // A token the server never issued; the local field checks still run first.
        storeLogin("no-such-token", "13900000002");
        commit(screen, "", "联系");
        assertTrue(toastShown("反馈内容不能为空"));
        commit(screen, "内容", "");
        assertTrue(toastShown("联系方式不能为空"));
        // Field refusals keep the screen open.
        assertFalse(screen.isFinishing());

        commit(screen, "被拒绝的反馈", "联系");
        waitUntil(screen::isFinishing);
        // The default "x" tells a cleared value ("") apart from a missing key.
        assertEquals("", prefs().getString("user_token", "x"));
        assertEquals("", prefs().getString("user_name", "x"));
        assertFalse(server.feedback().contains("被拒绝的反馈"));
    }
}
