/*
 * Base for the Robolectric tests: its helpers open Main, type into fields and click as a user
 * would, then wait for results by idling the main looper, where the scraper's posted UI work runs.
 */
package com.velbenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives Main as a user would, keeping the main looper going while a run works. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainDriver {
    /**
     * This is a file: URI built from the working directory, so tests must run from the folder that
     * holds stubs/site.
     */
    static final String SEED = new File("stubs/site/search/index.html").toURI().toString();

    static Main open() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Opens Main, types the sample listing page as the start URL and presses Run. */
    static Main runOnSampleSite() {
        Main main = open();
        type(main, R.id.start_urls, SEED);
        click(main, R.id.run);
        return main;
    }

    static void type(Main main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void click(Main main, int id) {
        main.findViewById(id).performClick();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The wait lasts three minutes at most; past that the assert fails with "timed out".
        long end = System.currentTimeMillis() + 180_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks posted to the main looper, and the sleep gives the worker
            // thread time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void runToEnd(Main main) throws InterruptedException {
        until(() -> text(main, R.id.run).equals("Run"));
    }

    static List<String> csvRows(Main main) throws Exception {
        File csv = new File(main.getExternalFilesDir(null), "leads.csv");
        // A run that wrote nothing gives an empty list rather than an exception.
        return csv.exists() ? Files.readAllLines(csv.toPath()) : new ArrayList<>();
    }
}
