/*
 * Hosts the crawl: on Run it commits the form's settings to preferences, collects the start URLs
 * and gives a new LeadScraper its views, this activity and a main-thread Handler, then executes
 * it. The scraper drives the WebView through loadWebLink and scrollPage, which post to the UI
 * thread, and gets pages back through currentHtml, which prepareScrape fills after each
 * onPageFinished. The volatile fields carry that handoff between threads. Run and Pause toggle the
 * scraper's stop and pause flags.
 */
package com.velbenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher activity: start URLs, settings and the run controls above the WebView that
 * LeadScraper crawls in.
 */
public class Main extends Activity {
    volatile boolean pageLoaded = false;
    /**
     * It is null from loadWebLink until the JavaScript callback delivers this page's markup, and
     * it stays null if reading fails.
     */
    volatile String currentHtml = null;
    private volatile String currentUrl;

    private EditText startUrlsInput, pageContainsInput, pauseUrlsInput;
    private CheckBox keepScreenOnBox, autoPauseBox;
    private Button runButton, pauseButton;
    private TextView emailCountView, statusView, bufferView;
    private WebView webView;
    private LeadScraper scraper;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered in onCreate and unregistered in onDestroy; its flag is static, so it can be read
     * without this instance.
     */
    private final ScreenReceiver screenReceiver = new ScreenReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        startUrlsInput = findViewById(R.id.start_urls);
        pageContainsInput = findViewById(R.id.page_contains);
        pauseUrlsInput = findViewById(R.id.pause_urls);
        keepScreenOnBox = findViewById(R.id.keep_screen_on);
        autoPauseBox = findViewById(R.id.auto_pause_screen_off);
        runButton = findViewById(R.id.run);
        pauseButton = findViewById(R.id.pause);
        emailCountView = findViewById(R.id.email_count);
        statusView = findViewById(R.id.status);
        bufferView = findViewById(R.id.buffer);
        webView = findViewById(R.id.web_view);

        // These defaults hold until a Run saves new values: a pause of 5, with keep screen on and
        // auto pause both checked.
        pauseUrlsInput.setText(String.valueOf(AppUtil.getInt(this, "PAUSE_URLS", "PAUSE_URLS", 5)));
        keepScreenOnBox.setChecked(AppUtil.getBoolean(this, "KEEPSCREENON", "KEEPSCREENON", true));
        autoPauseBox.setChecked(AppUtil.getBoolean(this, Constants.AUTO_PAUSE_SCREEN_OFF, Constants.AUTO_PAUSE_SCREEN_OFF, true));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                prepareScrape();
            }
        });

        // Run doubles as Stop: a running scraper only gets its stop flag, and otherwise a new run
        // begins.
        runButton.setOnClickListener(v -> {
            if (scraper != null && scraper.isRunning()) {
                scraper.setStopped(true);
            } else {
                startScrape();
            }
        });
        pauseButton.setOnClickListener(v -> {
            // Before the first Run there is no scraper, so Pause does nothing; the label shows the
            // state after the toggle.
            if (scraper != null) {
                scraper.setPaused(!scraper.isPaused());
                pauseButton.setText(scraper.isPaused() ? "Resume" : "Pause");
            }
        });

        // Screen on and off broadcasts reach only receivers registered in code, so the receiver is
        // registered here.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    protected void onDestroy() {
        // A run that goes on keeps its queue for the next Run.
        if (scraper != null && scraper.isRunning()) {
            scraper.setStoppedAndKeep(true);
        }
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    private void startScrape() {
        // Settings are committed before the scraper is built, so the run finds them stored; each
        // one lives in a preference file named like its key.
        AppUtil.putString(this, "PAGE_CONTAINS", "PAGE_CONTAINS", pageContainsInput.getText().toString());
        String pauseSeconds = pauseUrlsInput.getText().toString().trim();
        if (pauseSeconds.length() > 0) {
            AppUtil.putInt(this, "PAUSE_URLS", "PAUSE_URLS", Integer.parseInt(pauseSeconds));
        }
        AppUtil.putBoolean(this, "KEEPSCREENON", "KEEPSCREENON", keepScreenOnBox.isChecked());
        AppUtil.putBoolean(this, Constants.AUTO_PAUSE_SCREEN_OFF, Constants.AUTO_PAUSE_SCREEN_OFF, autoPauseBox.isChecked());

        Set<String> seedUrls = new LinkedHashSet<>();
        // This splits on any run of CR and LF, so "a\r\n\r\nb" gives "a" and "b"; lines are
        // trimmed, blank ones dropped and repeats kept once in typed order.
        for (String line : startUrlsInput.getText().toString().split("[\\r\\n]+")) {
            if (line.trim().length() > 0) seedUrls.add(line.trim());
        }
        String outputPath = new File(getExternalFilesDir(null), "leads.csv").getPath();

        scraper = new LeadScraper();
        scraper.setContext(this);
        scraper.setUiHandler(uiHandler);
        scraper.setMainActivity(this);
        scraper.setEmailCountView(emailCountView);
        scraper.setStatusView(statusView);
        scraper.setBufferView(bufferView);
        scraper.setRunButton(runButton);
        scraper.setInputText(startUrlsInput);
        scraper.setSecondInput(pageContainsInput);
        scraper.setSeedUrls(seedUrls);
        scraper.setOutputPath(outputPath);

        startUrlsInput.setEnabled(false);
        pageContainsInput.setEnabled(false);
        runButton.setText("Stop");
        pauseButton.setText("Pause");
        statusView.setText("Writing leads to " + outputPath + "\n" + statusView.getText());
        scraper.execute();
    }

    /** Called on the worker thread: drops the previous page's HTML and loads url. */
    public void loadWebLink(final String url) {
        // Clearing first keeps the worker from taking the previous page's markup for this one, and
        // currentUrl is set before the load so links resolve against the new page.
        currentHtml = null;
        currentUrl = url;
        // WebView may only be touched on the UI thread, hence the post.
        uiHandler.post(() -> webView.loadUrl(url));
    }

    /** Reads the loaded page's HTML into currentHtml. */
    public void prepareScrape() {
        // The result arrives on the UI thread as JSON text: a quoted, escaped string, or "null"
        // when the script yields nothing.
        webView.evaluateJavascript("document.documentElement.outerHTML", value -> {
            try {
                JsonReader reader = new JsonReader(new StringReader(value));
                reader.setLenient(true);
                // Lenient reading turns "\"<p>a\\nb</p>\"" into <p>a, a newline, then b</p>; for
                // "null", nextString throws, the catch logs it and currentHtml stays null.
                currentHtml = reader.nextString();
            } catch (Exception e) {
                Log.e(Constants.TAG, "no page HTML: " + value, e);
            }
        });
    }

    /** Called on the worker thread: scrolls the page down by one screen. */
    public void scrollPage() {
        uiHandler.post(() -> webView.scrollBy(0, webView.getHeight()));
    }

    /**
     * The links of html, resolved against the loaded page's URL, that are listing or detail
     * pages, each once in page order.
     */
    public List<String> extractLinks(String html) {
        Set<String> links = new LinkedHashSet<>();
        // Only double-quoted href values are read; single-quoted or unquoted ones are not matched.
        Matcher matcher = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (matcher.find()) {
            try {
                // Raw markup escapes & as &amp;, which is undone first; then
                // "../company/acme.html" on file:/site/search/index.html resolves to
                // file:/site/company/acme.html, a detail URL. An unknown protocol throws
                // MalformedURLException, an IOException, and that link is skipped.
                String link = new URL(new URL(currentUrl), matcher.group(1).replace("&amp;", "&")).toString();
                if (AppUtil.isListingUrl(link) || AppUtil.isDetailUrl(link)) links.add(link);
            } catch (IOException e) {
                Log.e(Constants.TAG, "skipped link " + matcher.group(1));
            }
        }
        return new ArrayList<>(links);
    }

    public static void appendToFile(Context context, String path, String text) throws IOException {
        // Append mode creates the file if needed and adds to its end; try-with-resources closes
        // the writer after each call.
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(text);
        }
    }

    public void onStepMilestone() {
        statusView.setText("Pages checked: " + scraper.stepCount.get() + "\n" + statusView.getText());
    }

    public void onAutoResume() {
        statusView.setText("Resumed: the screen is on again\n" + statusView.getText());
    }
}
