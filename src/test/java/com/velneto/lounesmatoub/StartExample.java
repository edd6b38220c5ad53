/*
 * Launches the screen the way its launcher does and is reused as the launch helper by the other
 * tests. launch installs the host, registers lengths of 3000 and 4000 ms for the two bundled
 * tracks, builds the activity from the manifest's launcher intent with the caller's extras, and
 * idles. The start test lays the window out at 480 by 800, prints the toolbar title, the rows, the
 * now-playing line and the play or pause state, then draws the screen to a PNG.
 */
package com.velneto.lounesmatoub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its launcher does and prints what the screen shows; the host's part is
 * the services (AndroidHost) and the bundled tracks' lengths. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * This is the asset folder of the bundled tracks. It is joined with their file names here and
     * in TrackInfoTest.
     */
    static final String FOLDER = "Audio468221/playlist_896388_437239_468221/";

    static Audio468221 launch() throws Exception {
        // An empty Intent adds no extras to the launcher intent.
        return launch(new Intent());
    }

    /** Launches the screen with the manifest's launcher intent and the given extras, under the host. */
    static Audio468221 launch(Intent extras) throws Exception {
        // The host and the track lengths are set up before the activity is built, so they are in
        // place when it is created.
        AndroidHost.install();
        AndroidHost.trackLength(FOLDER + "track1.wav", 3000);
        AndroidHost.trackLength(FOLDER + "track2.wav", 4000);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velneto.lounesmatoub").putExtras(extras);
        // setup() takes the activity through create, start and resume, so the screen is showing
        // when it is returned.
        Audio468221 activity = Robolectric.buildActivity(Audio468221.class, launcher).setup().get();
        AndroidHost.idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Audio468221 activity = launch();
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 attaches the list's rows and gives the
        // drawing its size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.row_title);
            // A bold title marks the current row. A null typeface counts as not bold.
            boolean current = title.getTypeface() != null && title.getTypeface().isBold();
            System.out.println("Row " + i + (current ? " (current)" : "") + ": " + title.getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The try-with-resources block closes the file. The target directory must already exist,
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }
}
