// Stand-in for the phone (test scope), run by scripts/phone.sh: starts the backend replacement, boots
// the app under Robolectric from the manifest's launcher activity, then reads actions one a line (from
// the file named by -Dphone.actions, else standard input) and after each prints the foreground screen.
//   tap <id name|text>    longtap <id name|text>    hold <id name|text> <seconds>    type <id name> <text>    back    menu <title|home>
//   answer <file>         notification              start <activity class>   wait <seconds>
//   allow (a permission the app asks for)   allow <PERMISSION> (switched on in the system settings)
//   photo <file> (a picture put in the phone's gallery)
//   swipe up|down (a finger dragged up or down the screen)
//   push <title>|<text> (a message from the push service)
//   shot <file.png>       screen                    # a comment
// After each action it also prints the notifications the app has posted since (title: text).
package phone;

import android.content.Intent;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void run() throws Exception {
        // The phone draws its frames, so view animations run and end as on a phone (a pull-to-refresh
        // spinner starts the reload when its animation ends).
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        Backend.start(System.out);
        Screens phone = new Screens();
        phone.launch();
        System.out.print(phone.describe());
        String file = System.getProperty("phone.actions", "");
        InputStream in = file.isEmpty() ? System.in : new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tap": phone.tap(rest); break;
                    case "longtap": phone.longTap(rest); break;
                    case "hold": {
                        int space = rest.lastIndexOf(' ');
                        phone.hold(rest.substring(0, space), Double.parseDouble(rest.substring(space + 1)));
                        break;
                    }
                    case "type": {
                        String[] parts = rest.split(" ", 2);
                        phone.type(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    }
                    case "swipe": phone.swipe(rest); break;
                    case "back": phone.back(); break;
                    case "menu": phone.menu(rest); break;
                    case "answer": phone.answer(new File(rest)); break;
                    case "photo": System.out.println("[phone] in the gallery: " + Gallery.add(new File(rest))); break;
                    case "allow": if (rest.isEmpty()) phone.allow(); else phone.allowInSettings(rest); break;
                    case "notification": phone.openNotification(); break;
                    case "push": {
                        String[] parts = rest.split("\\|", 2);
                        PushAgent.getInstance(phone.app()).onMessage(new UMessage(parts[0], parts.length > 1 ? parts[1] : ""));
                        break;
                    }
                    case "start": {
                        Intent intent = new Intent(phone.app(), Class.forName(rest));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        phone.start(intent);
                        break;
                    }
                    case "wait": phone.settle((long) (Double.parseDouble(rest) * 1000)); break;
                    case "shot": phone.screenshot(new File(rest)); System.out.println("[phone] saved " + rest); break;
                    case "screen": break;
                    default: System.out.println("[phone] unknown action " + words[0]); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("[phone] " + e);
            }
            System.out.print(phone.describe());
            if (phone.top() == null) {
                System.out.println("[phone] the app has closed");
                break;
            }
        }
    }
}
