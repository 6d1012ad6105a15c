/*
 * Launches the app's launcher activity in Robolectric and writes each shown text of its window to
 * screen.txt. When a row is chosen, it clicks that row, builds whatever activity the click
 * started, and lists that window's texts too. The text file is closed before the bitmap is drawn,
 * so the PNG shows the last window built: the second activity if one was opened, else the first.
 */
package net.mivorio.dev445584.app453630;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start on its host, Robolectric: launches the LAUNCHER activity as Android would,
 * optionally taps list row -Dstart.choose=N (and opens the page it starts), and leaves target/screen.png and target/screen.txt
 * (the visible texts, then what was started). Run by the README's start command, not by tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        // The package manager's launch intent names the activity declared as the app's entry
        // point, and its class is then loaded by name through reflection.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter texts = new PrintWriter("target/screen.txt", "UTF-8")) {
            texts.println("[" + activity.getTitle() + "]");
            printTexts(root, texts);
            String choose = System.getProperty("start.choose");
            if (choose != null) {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                int position = Integer.parseInt(choose);
                // getChildAt counts only the rows currently laid out, so N names the right row
                // only while the list is scrolled to its top; the row id is passed as the
                // position.
                list.performItemClick(list.getChildAt(position), position, position);
                // Robolectric records started intents instead of launching them, so the next one
                // is read from the shadow and built by hand below.
                Intent started = shadowOf(activity).getNextStartedActivity();
                texts.println("started: " + (started == null ? "nothing" : started.toUri(0)));
                // An intent without a component, such as an implicit one, is only logged and opens
                // no page.
                if (started != null && started.getComponent() != null) {
                    activity = Robolectric.buildActivity(
                            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                    host.run(3000);
                    root = activity.getWindow().getDecorView();
                    texts.println("[" + activity.getTitle() + "]");
                    printTexts(root, texts);
                }
            }
        }
        // The width and height come from the layout done by setup(); rendering real pixels relies
        // on the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void printTexts(View view, PrintWriter out) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // The walk is depth-first in child order, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
