package app.teldetra;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with Robolectric as its host: prints the main screen, or with -Dchat=NAME that
 *  chat's menu, and connects the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        ChatService s = Robolectric.buildService(ChatService.class).create().get();
        s.onServiceConnected();
        String chat = System.getProperty("chat", "");
        Activity a = chat.isEmpty() ? Robolectric.buildActivity(MainActivity.class).setup().get()
                : Robolectric.buildActivity(ChatMenuActivity.class, new Intent().putExtra("chat", chat)).setup().get();
        System.out.println(Stands.texts(a.findViewById(android.R.id.content)));
    }
}
