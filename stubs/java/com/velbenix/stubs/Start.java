/*
 * The start: Robolectric stands in for the device here. It launches Main, types the start URLs
 * (the system property start.urls, one a line) into the first field, presses Run, keeps the
 * main looper going until Run reads "Run" again, then prints the status, the count and the CSV.
 */
package com.velbenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbenix.Main;
import com.velbenix.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((EditText) main.findViewById(R.id.start_urls)).setText(System.getProperty("start.urls").replace(' ', '\n'));
        Button runButton = main.findViewById(R.id.run);
        runButton.performClick();
        while (!runButton.getText().toString().equals("Run")) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== status\n" + ((TextView) main.findViewById(R.id.status)).getText());
        System.out.println("== leads: " + ((TextView) main.findViewById(R.id.email_count)).getText());
        File csv = new File(main.getExternalFilesDir(null), "leads.csv");
        System.out.println("== " + csv + "\n" + (csv.exists() ? new String(Files.readAllBytes(csv.toPath())) : ""));
    }
}
