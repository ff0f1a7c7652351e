package com.fenvitro.beework;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.login.LoginActivity;
import com.fenvitro.beework.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.ImService;
import phone.Screens;

import static java.nio.charset.StandardCharsets.UTF_8;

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

    /** Logs another seeded user in from the password screen, over whatever is showing. */
    protected void logInAgainAs(String login) {
        phone.start(new Intent(phone.app(), LoginActivity.class));
        phone.type("activity_login_edit1", login);
        phone.type("activity_login_edit2", "123456");
        phone.tap("activity_login_btn");
        assertTrue(showing(MainActivity.class));
    }

    protected boolean showing(Class<? extends Activity> screen) {
        return phone.await(10000, () -> screen.isInstance(phone.top()));
    }

    protected boolean toasted(String text) {
        return phone.await(5000, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** Holds the voice button that long; the first press asks for the microphone. */
    protected void talk(double seconds) {
        phone.tap("语音");
        phone.hold("按住 说话", 0.2);
        phone.allow();
        phone.hold("按住 说话", seconds);
    }

    /** A user's copies of a conversation ("type/targetId") in the IM service: object name and content of each. */
    protected List<String> held(String user, String of) {
        return ImService.messages(user, of.split("/")[0], of.split("/")[1]).stream().map(m -> m.getString("objectName") + " "
                + JSONObject.parseObject(new String(Base64.getDecoder().decode(m.getString("content")), UTF_8))).collect(Collectors.toList());
    }

    protected boolean holds(String user, String of, String part) {
        return phone.await(8000, () -> held(user, of).toString().contains(part));
    }

    /** A photo as the camera or the gallery hands it over. */
    protected File photo() throws IOException {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF5A623));
        g.fillRect(0, 0, 240, 240);
        g.setColor(Color.WHITE);
        g.fillOval(60, 60, 120, 120);
        g.dispose();
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The six-digit code in the last SMS the backend "sent" to the phone. */
    protected String smsCode(String login) {
        phone.await(5000, () -> backend.lastSms.containsKey(login));
        return backend.lastSms.get(login).replaceAll("\\D", "");
    }
}
