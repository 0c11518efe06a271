/*
 * Brings up one screen the way the launcher would, through ScreenHost, and shows what a user would
 * see: the toolbar title, each laid-out row's title and description, and the status text. The
 * window is measured and laid out at 480 × 800 pixels, which matches the configured 480 × 800 dp
 * at mdpi, where one dp is one pixel. It is then drawn into a bitmap that is written to a PNG
 * file, and the host is closed.
 */
package com.mivorio.dev455392.app978224;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does (README: "Start the app"): launches the screen named by the
 * "screen" property (Audio537098 when unset) from its launcher entry in the manifest, prints what
 * it shows and draws its window to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio537098");
        // The name is resolved in this test's package, and asSubclass throws ClassCastException if
        // the class is not an Activity.
        ScreenHost<? extends Activity> host = new ScreenHost<>(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class));
        Activity screen = host.launch();

        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);

        System.out.println("Title:  " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so rows below the 800-pixel height
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ":  " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.track_row_description)).getText());
        }
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.track_title)).getText());

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The native graphics mode gives the canvas real pixels; without it the bitmap would not
        // show the drawn screen.
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 is ignored; the target directory must already
            // exist or the stream cannot be opened.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/" + name + ".png");
        // Closing destroys the screen and the audio service, so their receivers leave the shared
        // broadcast manager.
        host.close();
    }
}
