/*
 * Crawls a queue of page URLs by driving the Main activity's page loader, pulls contact fields out
 * of each loaded page and appends them to a CSV file. onPreExecute runs on the UI thread: it takes
 * wake and wifi locks, reads the pause setting and creates the shared queues. doInBackground then
 * fills the "common" queue from the saved URL cache or the seed set, starts one PageWorker and
 * polls until that worker ends, a stop is requested or the network stays down. onPostExecute drops
 * the queues and releases the locks. The worker and the activity exchange data through
 * mainActivity.pageLoaded and currentHtml, and the IS_RUNNUNG, URL_CACHE and TOTAL_EMAILS
 * preferences let a later run resume.
 */
package com.velbenix;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.EmailValidator;

/**
 * AsyncTask that runs a PageWorker thread to crawl queued URLs and collect leads.
 */
public class LeadScraper extends AsyncTask<String, Void, Void> {
    /**
     * Number of one-second waits the worker allows on an empty queue before it breaks out of its
     * loop; with recycleUrls false it allows 20 more, so 2 becomes 22.
     */
    private static int idleLimit = 2;
    private EditText inputText, secondInput;
    private Set<String> seedUrls;
    Handler uiHandler;
    Object lock = new Object();
    private TextView emailCountView, statusView, bufferView;
    private Context context;
    private Button runButton;
    /**
     * pauseSeconds is the delay after each processed page, and onPreExecute overwrites it from
     * PAUSE_URLS (default 5); listCapacity sets each queue list's initial capacity to listCapacity
     * + 100.
     */
    private int pauseSeconds = 5,
            listCapacity = 20000;
    private boolean paused = false;
    private int threadCount = 1;
    /**
     * Each map holds one synchronized list under the key "common". onPreExecute creates it and
     * onPostExecute sets it to null, so code that runs after the task ends must not assume it
     * exists.
     */
    ConcurrentHashMap<String, List<String>> linkQueues = null,
            deferredQueues = null;
    /**
     * Addresses already written during this run; findEmail checks and adds under lock, so one
     * address yields at most one CSV row.
     */
    Set<String> seenEmails = Collections.synchronizedSet(new HashSet<String>());
    private int progress = 0;
    private boolean running = false;
    private String outputPath;
    /**
     * When true, the remaining queue is saved to URL_CACHE after every page; when false, each
     * taken URL goes to deferredQueues and the idle limit grows.
     */
    private boolean recycleUrls = true;
    private boolean stopRequested = false;
    /**
     * Set only by setStoppedAndKeep; when true, doInBackground leaves the resume preferences in
     * place so the next run continues from the saved queue.
     */
    private boolean keepState = false;

    /**
     * Counts pages that gave a company name, email or phone, not distinct addresses; the UI shows
     * it and it is stored as TOTAL_EMAILS.
     */
    int totalEmails = 0;
    AtomicInteger stepCount = new AtomicInteger(0);
    /**
     * Samples of (step count, timestamp) that the monitor loop takes once per poll; trimming
     * before each add keeps at most 61 entries.
     */
    List<Pair<Integer, Long>> stepHistory = new ArrayList<Pair<Integer, Long>>();
    private Main mainActivity;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    Pattern emailPattern;

    /**
     * Worker thread that loads queued URLs and extracts leads.
     */
    private class PageWorker extends Thread {
        /**
         * URL of the page now being processed; the posted skip message copies it because the field
         * changes once the next pass starts.
         */
        String url;

        public PageWorker() {
        }

        public void run() {
            super.run();
            int stepCounter=0;
            // Read once when the thread starts, so a change to PAGE_CONTAINS takes effect only on
            // the next run.
            String pageContains = AppUtil.getString(context, "PAGE_CONTAINS", "PAGE_CONTAINS", "");
            // Time the screen was last seen on; the auto-pause below compares it against a
            // five-minute window.
            long lastTurnOn = System.currentTimeMillis();
            int idleCounter=0;

            while (true) {
                if (stopRequested) break;

                // While paused, the worker polls once a second and does no page work.
                if (paused) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // With no connection the worker rechecks every two seconds rather than taking a
                // URL it cannot load.
                if(!AppUtil.isConnected(context)
                ) {
                    try {
                        Thread.sleep(2000);
                        continue;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                if (ScreenReceiver.screenOn)
                    lastTurnOn = System.currentTimeMillis();

                /// auto pause while the screen has been off for five minutes
                if (AppUtil.getBoolean(context, Constants.AUTO_PAUSE_SCREEN_OFF, Constants.AUTO_PAUSE_SCREEN_OFF, true)) {
                    // 5 * 60 * 1000 = 300000 ms; once that long has passed with the screen off,
                    // the worker blocks here, polling every four seconds until the screen comes on
                    // or a stop or pause is requested.
                    if (!ScreenReceiver.screenOn && lastTurnOn < System.currentTimeMillis() - 5 * 60 * 1000) {
                        uiHandler.post(() -> {
                            try {
                                Toast.makeText(context, "Auto pause prospect hunting because screen off...", Toast.LENGTH_LONG).show();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                        });
                        while(true){
                            if (ScreenReceiver.screenOn || stopRequested || paused) {
                                break;
                            }
                            try {
                                Thread.sleep(4000L);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        // Only a screen-on exit calls onAutoResume; a stop or pause exit leaves it
                        // to the checks at the top of the loop.
                        if (ScreenReceiver.screenOn) {
                            uiHandler.post(() -> {
                                try {
                                    mainActivity.onAutoResume();
                                    Toast.makeText(context, "Auto resume prospect hunting because screen on...", Toast.LENGTH_LONG).show();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            });
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable t) {}
                        }
                    }
                }

                // An empty queue clears URL_CACHE, so a restart seeds from seedUrls instead of
                // resuming. After one idle second the worker falls through and returns at the size
                // check below unless the queue was refilled.
                if (linkQueues.get("common").isEmpty()) {
                    AppUtil.putString(context, "URL_CACHE", "URL_CACHE", "");

                    if (idleCounter >= idleLimit + (recycleUrls ? 0 : 20)) break;
                    try {
                        Thread.sleep(1000);
                        idleCounter++;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // The check runs before the increment and fires on every 13th step below 200
                // (steps 12, 25, 38, ...) and on every 9th step from 200 on (206, 215, ...).
                if (stepCount.get() < 200 && stepCount.get() % 13 == 12 || stepCount.get() >= 200 && stepCount.get() % 9 == 8)
                    uiHandler.post(() -> {
                        try {
                            mainActivity.onStepMilestone();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    });

                stepCount.incrementAndGet();
                stepCounter++;
                // Runs once every 200 passes of this worker, counted separately from the shared
                // stepCount.
                if (stepCounter % 200 == 0)
                    System.gc();

                try {
                    // Returning ends the worker thread; the monitor loop in doInBackground sees it
                    // is no longer alive and finishes the task.
                    if (linkQueues.get("common").size() <= 0)
                        return; // end task

                    // A random index, not the head, picks the next page, so pages are visited out
                    // of queue order; removing it means a page that fails is not retried in this
                    // run.
                    int rdIdx=new Random().nextInt(linkQueues.get("common").size());
                    url = linkQueues.get("common").remove(rdIdx);
                    if (!recycleUrls) {
                        deferredQueues.get("common").add(url);
                    } else
                        AppUtil.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
                    Log.e(Constants.TAG, " loadWebLinkloadWebLink : " + url);

                    /// load this page
                    mainActivity.loadWebLink(url);
                    AppUtil.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);

                    /// wait for the page to load, scrolling when it reports loaded
                    for (int i = 0; i < 300; i++) {
                        Thread.sleep(200);

                        if (mainActivity.pageLoaded) {
                            mainActivity.pageLoaded = false;
                            Thread.sleep(2500);
                            mainActivity.scrollPage();
                            Thread.sleep(1500);
                        }
                        if (mainActivity.currentHtml != null) {
                            Log.e(Constants.TAG, "OK loaded sub page.");
                            break;
                        }
                    }
                    AppUtil.logDebug(Constants.TAG, "exit from loop scrolling currentHTML: " + mainActivity.currentHtml);

                    // A page that gave no HTML within the wait is dropped with no CSV row, and the
                    // queue is not saved on this pass.
                    if (mainActivity.currentHtml == null) {
                        continue;
                    }

                    // Scrape data and handle stuff

                    String email = "", phone = "", companyName = "", website = "", industry = "", headquarters = "";

                    // Fields stay empty strings unless the detail branch fills them, so the CSV
                    // step below skips listing pages and pages of other kinds.
                    try {
                        // if page not contains required text
                        if (null != pageContains &&
                                pageContains.length() > 0
                                && !mainActivity.currentHtml.toLowerCase()
                                .contains(pageContains.toLowerCase())) {
                            // The worker takes the next URL before this runs, so the page is kept here.
                            final String skippedUrl = url;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setText("Skipped because page not contains: '" + pageContains + "' *" + skippedUrl + "*\n"
                                            + statusView.getText().toString());
                                }
                            });
                            // Clearing currentHtml keeps the next page's wait loop from exiting at
                            // once on this page's content.
                            mainActivity.currentHtml = null;
                            continue;
                        }

                        // AppUtil decides the page kind from the URL alone. Listing pages add
                        // their links to the queue; detail pages give the lead fields.
                        if (AppUtil.isListingUrl(url)) {
                            // listing page: queue the links it contains
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.prepareScrape();
                                }
                            });
                            try {
                                Thread.sleep(3000);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            mainActivity.scrollPage();
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            linkQueues.get("common").addAll(mainActivity.extractLinks(mainActivity.currentHtml));
                        } else if (AppUtil.isDetailUrl(url)) {
                            // detail page: extract the lead fields
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.prepareScrape();
                                }
                            });
                            try {
                                Thread.sleep(3000);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            mainActivity.scrollPage();
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            // Only the email is searched in the page's plain text; the other
                            // extractors need the raw markup because they anchor on tags and
                            // attributes.
                            String tmpText =AppUtil.htmlToText(mainActivity.currentHtml);
                            AppUtil.logDebug(Constants.TAG, "tmpText currentHTML: " + tmpText);
                            email = findEmail(tmpText, url);
                            phone = extractPhone(mainActivity.currentHtml);
                            companyName = extractCompanyName(mainActivity.currentHtml);
                            website = extractWebsite(mainActivity.currentHtml);
                            industry = extractIndustry(mainActivity.currentHtml);
                            headquarters = extractHeadquarters(mainActivity.currentHtml);
                            Log.e(Constants.TAG, "extracted lead: email: " + email + ", phone: " + phone + ", web: " + website + ", indus: " + industry + ", head: " + headquarters);
                        }
                        mainActivity.currentHtml = null;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    try {
                        // The queue is saved newline-joined, which is the format doInBackground
                        // splits on "\n" to resume.
                        if (recycleUrls) {
                            // save the remaining queue
                            synchronized (lock) {
                                StringBuffer bf = new StringBuffer("");
                                for (String u : linkQueues.get("common")) {
                                    bf.append(u).append("\n");
                                }
                                AppUtil.putString(context, "URL_CACHE", "URL_CACHE", bf.toString());
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    try {
                        // A row is written only when the name, email or phone is non-empty; the
                        // columns are company, email, phone, website, industry, headquarters and
                        // URL. Quoted fields double their inner quotes, so Acme "One" becomes
                        // "Acme ""One""", while email and phone are written unquoted.
                        if (AppUtil.isNotEmpty(companyName) || AppUtil.isNotEmpty(email) || AppUtil.isNotEmpty(phone)) {
                            // write data to CSV
                            Main.appendToFile(context,
                                    outputPath,
                                    "\"" + companyName.replaceAll("\"","\"\"") + "\"," + email + ","
                                            + phone + ",\""+ website.replaceAll("\"","\"\"")+"\","
                                            + "\"" + industry.replaceAll("\"","\"\"") + "\","
                                            + "\"" + headquarters.replaceAll("\"","\"\"") + "\","
                                            +"\"" + url.replaceAll("\"","\"\"") + "\"\n");
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    if (AppUtil.isNotEmpty(companyName) || AppUtil.isNotEmpty(email) || AppUtil.isNotEmpty(phone)) {
                        totalEmails++;
                    }

                    // This runnable can run after onPostExecute has set linkQueues to null;
                    // recreating the map here lets the buffer count read zero instead of throwing.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (linkQueues == null) {
                                linkQueues = new ConcurrentHashMap<>();
                                linkQueues.put("common", Collections.synchronizedList(new ArrayList<String>(listCapacity + 100)));
                            }
                            Log.e("queuesize", "Buffer: " + linkQueues.get("common").size());
                            bufferView.setText("Buffer: " + linkQueues.get("common").size());
                            emailCountView.setText(totalEmails + "");
                            AppUtil.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", totalEmails);
                        }
                    });

                    try {
                        // pauseSeconds of 3 gives a 3000 ms pause; zero or a negative value skips
                        // the pause.
                        if (pauseSeconds > 0) Thread.sleep(pauseSeconds * 1000);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } catch (Throwable t) {
                    // Any failure during a page waits two seconds and goes on to the next pass, so
                    // one bad page does not end the worker.
                    try {
                        Thread.sleep(2000);
                    } catch (Throwable ttt) {
                        ttt.printStackTrace();
                    }
                    t.printStackTrace();
                }
            }
        }

    }

    public LeadScraper() {
        // phone number pattern, compiled but not kept
        Pattern.compile("(\\+*\\d*\\(*\\.*\\d+\\s*\\)*\\.*\\s*\\-*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*)+");
        // Matches a local part of letters, digits and ._%+-, an @, a domain of letters, digits,
        // dots and hyphens, and a 2 to 6 letter top-level part; candidates are filtered again by
        // isUsableEmail.
        emailPattern = Pattern
                .compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}");
    }

    /**
     * Returns at most one address per page: the first match that passes isUsableEmail. If that
     * address was already seen, the result is "" and later matches are not tried.
     */
    private String findEmail(String tmpText, String url) {
        String email;
        Matcher matcher = emailPattern.matcher(tmpText);
        email = "";
        while (matcher.find()) {
            String newEmail = matcher.group();
            if (!isUsableEmail(newEmail))
                continue;

            Log.e(Constants.TAG, "email found: " + newEmail + ", currentURL: " + url);
            // The lock makes the check and the add one step, so two threads cannot both write the
            // same address.
            synchronized (lock) {
                if (!seenEmails.contains(newEmail)) {
                    email += newEmail;
                    seenEmails.add(newEmail);
                }
            }
            break;
        }
        return email;
    }

    /**
     * Precondition: s contains "@", which holds for regex matches; without it substring(0, -1)
     * would throw. The tests run in order: local part, dot count, then domain labels.
     */
    private static boolean isValidEmail(String s) {
        int sAt = s.indexOf("@");
        if (sAt == 1 || sAt == 2 || sAt == 0) {
            return false;
        } else {
            String ts = s.substring(0, sAt);
            try {
                Integer.parseInt(ts);
                return false;
            } catch (Throwable t) {
            }
        }
        if (s.length() <= sAt + 1) {
            return false;
        }
        if (s.charAt(0) == '-' || s.charAt(sAt + 1) == '-') {
            return false;
        }
        int count = 0;
        if (sAt > 0) {
            for (int x = sAt; x < s.length(); x++) {
                if (s != null && s.charAt(x) == '.') {
                    count++;
                }
            }
        }

        if (count > 2) {
            return false;
        }
        String[] d = s.substring(sAt + 1).split("[.]");
        for (int x = 0; x < d.length; x++) {
            String dd = d[x];
            if (dd != null && dd.length() < 2) {
                return false;
            }

            if (dd.charAt(0) == '-') {
                return false;
            }
            try {
                Integer.parseInt(dd);
                return false;
            } catch (Throwable t) {
            }
        }

        return true;
    }

    /**
     * Needs length of at least 4, a pass from commons-validator and from isValidEmail, and none of
     * the listed placeholder, no-reply or forbidden-character substrings. The substring tests are
     * case-sensitive, so "NoReply@" is not caught by "noreply".
     */
    private static boolean isUsableEmail(String email) {
        return !(email.length() < 4)
                && EmailValidator.getInstance().isValid(email) &&
                !email.contains("test@") &&
                !email.contains("somewhere")
                && !email.contains("sini.")
                && !email.contains("myname@")
                && !email.contains("hotmiil.com")
                && !email.contains("lists.typo3.org")
                && !email.contains("<")
                && !email.contains(">")
                && !email.contains("%")
                && !email.contains("xxxx")
                && !email.contains("xxx.")
                && !email.contains(":")
                && !email.contains("*")
                && !email.contains("inbox.com")
                && !email.contains("yourcom")
                && !email.contains("yourdomain")
                && !email.contains("companyname")
                && !email.contains("livefyre")
                && !email.contains("__")
                && !email.contains("..")
                && !email.contains("fbi.")
                && !email.contains("cia.")
                && !email.contains("you.")
                && !email.contains("you@")
                && !email.contains("domain")
                && isValidEmail(email)
                && !email.contains("example")
                && !email.contains("*")
                && !email.contains("nobody")
                && !email.contains("example")
                && !email.contains("me@mydomain")
                && !email.contains("@craigslist")
                && !email.contains("name@")
                && !email.contains("@n0")
                && !email.contains("your@email")
                && !email.contains("@v1")
                && !email.contains("@mai.gmail.com")
                && !email.contains("doe")
                && !email.contains("!")
                && !email.contains("/")
                && !email.contains("\\")
                && !email.contains(" ")
                && !email.contains("someplace")
                && !email.contains("..")
                && !email.contains("yourname")
                && !email.contains("email.")
                && !email.contains("no-reply") // take out mail-to: noreply@...com
                && !email.contains("noreply") // take out mail-to: noreply@...com
                && !email.contains("hello")
                && !email.contains("\"")
                && !email.contains("www")
                && !email.contains("2x.")
                && !email.contains(",")
                && !email.contains("'")
                && !email.contains("you@")
                && !email.contains("\\");

    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void setInputText(EditText inputText) {
        this.inputText = inputText;
    }

    public void setSecondInput(EditText secondInput) {
        this.secondInput = secondInput;
    }

    /**
     * Clears running and raises the stop flag; the worker reads it at the top of its loop and in
     * the screen-off wait, and the monitor loop breaks on its next poll.
     */
    public void setStopped(boolean stopped) {
        this.running = false;
        this.stopRequested = stopped;
    }

    /**
     * Same as setStopped, but keepState also leaves IS_RUNNUNG and URL_CACHE set so the next run
     * resumes.
     */
    public void setStoppedAndKeep(boolean stopped) {
        this.running = false;
        this.stopRequested = stopped;
        this.keepState = true;
    }

    public void setIgnored(boolean ignored) {
    }

    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public void setSeedUrls(Set<String> urls) {
        this.seedUrls = urls;
    }


    public void setListCapacity(int listCapacity) {
        this.listCapacity = listCapacity;
    }

    public void setMainActivity(Main mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setRunButton(Button runButton) {
        this.runButton = runButton;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setEmailCountView(TextView emailCountView) {
        this.emailCountView = emailCountView;
    }

    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
    }

    public void setBufferView(TextView bufferView) {
        this.bufferView = bufferView;
    }

    /**
     * Sizes the worker array that the monitor loop checks; it must be at least 1 because slot 0 is
     * always filled.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    // If stopped, reset data
    @Override
    protected Void doInBackground(String... args) {
        // A TTL of 0 stops the JVM from caching DNS lookups; the offline branch below sets it
        // again before retrying.
        Security.setProperty("networkaddress.cache.ttl" , "0");
        // Clearing the flag stops a load event from before this run from triggering a scroll in
        // the first wait loop.
        mainActivity.pageLoaded = false;
        // Resume only when the last run was marked running and left a saved queue; the queue and
        // count are then restored. Otherwise the seeds are queued and the count is reset, so
        // seedUrls must not be null.
        if (AppUtil.getBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false) && AppUtil.getString(context, "URL_CACHE", "URL_CACHE", "").length() > 0) {
            for (String u : AppUtil.getString(context, "URL_CACHE", "URL_CACHE", "").split("\n")) {
                if (u != null && u.length() > 0)
                    linkQueues.get("common").add(u);
            }
            totalEmails = AppUtil.getInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        } else {
            linkQueues.get("common").addAll(seedUrls);
            AppUtil.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        }

        running = true;

        AppUtil.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);
        AppUtil.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);

        PageWorker[] workers = new PageWorker[threadCount];

        // only a single worker is started
        for (int i = 0; i < 1; i++) {
            workers[i] = new PageWorker();
            workers[i].start();
        }

        // Grace period of up to 10 × 5 s = 50 s before monitoring starts; once a stop is requested
        // the remaining passes skip the sleep.
        int waitLoop = 10;
        for (int i = 0; i < waitLoop; i++) {
            try {
                if (!stopRequested) {
                    Thread.sleep(5000);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                break;
            }
        }

        // The poll period is 10 s and drops to 1 s once a stop is requested or fewer than 20 URLs
        // remain; it never goes back to 10 s.
        int period = 10000; // time to check data as long as its running
        boolean sentSTOP=false;
        while (true) {
            if (stepHistory.size() > 60) {
                int numOfDelete = stepHistory.size() - 60;
                for (int i = 0; i < numOfDelete; i++) {
                    stepHistory.remove(0);
                }
            }
            stepHistory.add(Pair.create(stepCount.get(), System.currentTimeMillis()));
            Log.e("count steps", "" + stepCount.get());
            try {
                if (stopRequested || (linkQueues.get("common") != null && linkQueues.get("common").size() < 20)) {
                    period = 1000;
                }
                Log.e("+====sleep", "" + period);
                Thread.sleep(period);

            } catch (Throwable t) {
                t.printStackTrace();
            }

            boolean finished = true;

            // If all threads finished job then break

            for (int i = 0; i < threadCount; i++) {
                // The task is done only when no worker slot holds a thread that is still alive.
                if (workers[i] != null && workers[i].isAlive()) finished = false;
            }

            // When offline, the code sends the two heartbeat broadcasts, waits 1.5 s and checks
            // again, then repeats with a 2.5 s wait. A third failure posts a status message and
            // stops both this loop and the worker.
            if(!AppUtil.isOnline(context)){
                try {
                    Security.setProperty("networkaddress.cache.ttl" , "0");
                    Intent i = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                    context.sendBroadcast(i);
                    i = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
                    context.sendBroadcast(i);
                    Thread.sleep(1500);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if(!AppUtil.isOnline(context)){
                    try {
                        Security.setProperty("networkaddress.cache.ttl" , "0");
                        Intent i = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                        context.sendBroadcast(i);
                        i = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
                        context.sendBroadcast(i);
                        Thread.sleep(2500);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if(!AppUtil.isOnline(context)) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                statusView.setText("*LOST internet connection*\nClick 'Start' to resume, but please check internet connection first and add app to battery whitelist to make it run smoothly!\n" + statusView.getText().toString());
                            }
                        });
                        Log.e("nowifi","stop!");
                        sentSTOP=true;
                        stopRequested=true;
                    }
                }
            }

            if (sentSTOP || finished || stopRequested) break;
        }

        // reset all jobs
        if(!sentSTOP && !keepState) {
            AppUtil.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false);
            AppUtil.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
            AppUtil.putString(context, "URL_CACHE", "URL_CACHE", "");
        }
        running = false;
        return null;
    }

    @Override
    protected void onPreExecute() {
        // The partial wake lock keeps the CPU running with the screen off and the high-performance
        // wifi lock keeps the radio up; onPostExecute releases both. Context must be set before
        // execute, since it is dereferenced here.
        PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        this.wakeLock.acquire();

        AppUtil.getString(context, "COUNTRY_SCAN", "COUNTRY_SCAN", AppUtil.getDefaultCountry(context));
        pauseSeconds = AppUtil.getInt(context, "PAUSE_URLS", "PAUSE_URLS", 5);
        (AppUtil.getString(context, "BLACK_MX_SERVER", "BLACK_MX_SERVER", "")).split("[\\r\\n]+");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TAG");
        wifiLock.acquire();

        // Queues are created only when absent, so queues set before execute are kept.
        if (linkQueues == null) {
            linkQueues = new ConcurrentHashMap<>();
            linkQueues.put("common", Collections.synchronizedList(new ArrayList<String>(listCapacity + 100)));
        }
        if (deferredQueues == null) {
            deferredQueues = new ConcurrentHashMap<>();
            deferredQueues.put("common", Collections.synchronizedList(new ArrayList<String>(listCapacity + 100)));
        }

        if (seenEmails == null) {
            seenEmails = new HashSet<>();
        }

        running = true;

        // Keeping the screen on by default also prevents the worker's five-minute screen-off
        // auto-pause.
        if (mainActivity != null) {
            if (AppUtil.getBoolean(mainActivity, "KEEPSCREENON", "KEEPSCREENON", true)) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Extract html content to find company name
     * @param html
     * @return
     */
    public String extractCompanyName(String html) {
        // Takes the first title attribute after the first <h1, even if it lies past that tag. For
        // <h1 title="Acme Ltd"> the search for the closing quote starts two characters into the
        // value and returns "Acme Ltd".
        int i1 = html.indexOf("<h1");
        if (i1 < 0) return "";

        int i2 = html.indexOf("title=\"", i1);
        if (i2 < 0) return "";

        i2 += "title=\"".length();

        int i3 = html.indexOf("\"", i2 + 2);

        if (i3 < 0) return "";

        String name = html.substring(i2, i3);

        return name;
    }

    /**
     * Anchors on "Website</dt>", then "Website\n", then "Overview", and takes the next <dd> after
     * "Headquarters": for <dt>Headquarters</dt><dd class="x"> Berlin </dd> it returns "Berlin".
     */
    public String extractHeadquarters(String html) {
        int i0 = html.indexOf("Website</dt>");
        if (i0 < 0)
            i0 = html.indexOf("Website\n");

        if (i0 < 0)
            i0 = html.indexOf("Overview");
        if (i0 < 0) return "";

        int i1 = html.indexOf("Headquarters", i0);
        if (i1 < 0) return "";

        int i2 = html.indexOf("<dd", i1);
        if (i2 < 0) return "";

        i2 += "<dd".length();
        i2 = html.indexOf(">", i2);
        if (i2 < 0) return "";

        int i3 = html.indexOf("</dd>", i2);
        if (i3 < 0) return "";

        // i2 still points at the '>' of the <dd> tag, so one is added to start after it.
        i2 += ">".length();
        String hq = html.substring(i2, i3).trim();

        return hq;
    }

    /**
     * Uses the same anchors as extractHeadquarters, but the value ends at the first "</" after the
     * <dd> opening, so <dd>Software <b>x</b></dd> gives "Software <b>x".
     */
    public String extractIndustry(String html) {
        String name = "";

        int i0 = html.indexOf("Website</dt>");
        if (i0 < 0)
            i0 = html.indexOf("Website\n");
        if (i0 < 0)
            i0 = html.indexOf("Overview");
        if (i0 < 0) return name;

        int i1 = html.indexOf("Industry", i0);
        if (i1 < 0) return name;

        int i2 = html.indexOf("<dd", i1);
        if (i2 < 0) return name;

        i2 += "<dd".length();
        i2 = html.indexOf(">", i2);
        if (i2 < 0) return name;

        int i3 = html.indexOf("</", i2 + 3);
        if (i3 < 0) return name;

        i2 += ">".length();

        name = html.substring(i2, i3).trim();

        return name;
    }

    /**
     * Extract phone number
     * @param html
     * @return
     */
    public String extractPhone(String html) {
        // Takes the text after the first "tel:" up to the next quote, so href="tel:+15550100"
        // gives "+15550100"; the quote search starts two characters in.
        int i1 = html.indexOf("tel:");
        if (i1 < 0) return "";

        i1 += "tel:".length();
        int i2 = html.indexOf("\"", i1 + 2);
        if (i2 < 0) return "";

        String phone = html.substring(i1, i2);

        return phone;
    }

    public String extractWebsite(String html) {
        String name = "";
        int i1 = html.indexOf("Website</dt>");
        if (i1 < 0) {
            i1 = html.indexOf("Website\n");
            if (i1 < 0) return "";
        }

        i1 = html.indexOf("href=\"", i1);
        if (i1 < 0) return name;

        i1 += "href=\"".length();
        int i2 = html.indexOf("\"", i1 + 3);
        if (i2 < 0) return name;
        name = html.substring(i1, i2);
        return name;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPostExecute(Void d) {
        // Runs on the UI thread after doInBackground returns; the worker may still be finishing a
        // pass, which is why the posted UI update recreates linkQueues when it finds it null.
        linkQueues = null;
        deferredQueues = null;
        running = false;
        seenEmails = null;
        try {
            if (secondInput != null) secondInput.setEnabled(true);
            if (inputText != null) inputText.setEnabled(true);
            if (runButton != null) runButton.setText("Run");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Releases the locks taken in onPreExecute and clears the keep-screen-on flag, so the
        // device can sleep again once the task ends.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        if (mainActivity != null) {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Toast.makeText(context, "Stopped!", Toast.LENGTH_LONG).show();
    }
}
