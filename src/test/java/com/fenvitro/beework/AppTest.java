package com.fenvitro.beework;

import android.app.Activity;

import com.fenvitro.beework.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import phone.Screens;

import static org.junit.Assert.assertTrue;

/** The app booted from its launcher screen against the backend replacement, put back to its seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Screens phone;

    @Before
    public void bootApp() throws Exception {
        backend = Backend.start(System.out);
        backend.reset();
        phone = new Screens();
        phone.launch();
    }

    /** Logs a seeded user in with the password screen (password 123456) and waits for the main screen. */
    protected void logIn(String login) {
        phone.await(10000, () -> phone.describe().contains("\"登录\""));
        phone.tap("登录");
        phone.type("activity_login_edit1", login);
        phone.type("activity_login_edit2", "123456");
        phone.tap("activity_login_btn");
        assertTrue(phone.await(10000, () -> phone.top() instanceof MainActivity));
    }

    protected boolean showing(Class<? extends Activity> screen) {
        return phone.await(10000, () -> screen.isInstance(phone.top()));
    }

    protected boolean toasted(String text) {
        return phone.await(5000, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The six-digit code in the last SMS the backend "sent" to the phone. */
    protected String smsCode(String login) {
        phone.await(5000, () -> backend.lastSms.containsKey(login));
        return backend.lastSms.get(login).replaceAll("\\D", "");
    }
}
