/*
 * Runs the whole crawl over the sample site and checks the CSV, counters and controls it leaves,
 * then tests LeadScraper's field extractors on markup snippets with and without their anchors.
 */
package com.velbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CrawlTest extends MainDriver {

    @Test
    public void crawlsTheSampleSiteIntoTheCsv() throws Exception {
        Main main = runOnSampleSite();
        assertEquals("Stop", text(main, R.id.run));
        assertFalse(main.findViewById(R.id.start_urls).isEnabled());
        runToEnd(main);

        // Detail pages sit beside the search folder, so ".../site/search/index.html" gives
        // ".../site/company/", the prefix of each row's page URL.
        String company = SEED.replace("search/index.html", "company/");
        List<String> rows = csvRows(main);
        assertEquals(3, rows.size());
        String csv = String.join("\n", rows);
        // The columns, as read here, are name, email, phone, website, industry, headquarters and
        // page URL; text fields are quoted, email and phone are bare, and Cedar has neither.
        assertTrue(csv, csv.contains(",+15550100,\"https://acmetools.test/\",\"Manufacturing\",\"Paris, France\",\"" + company + "acme.html\""));
        assertTrue(csv, csv.contains("\"Birch Logistics\",info@birchlogistics.com,+15550142,\"https://birchlogistics.test/\",\"Logistics\",\"Berlin, Germany\","));
        assertTrue(csv, csv.contains(",,\"https://cedarlabs.test/\",\"Research\",\"Oslo, Norway\",\"" + company + "cedar.html\""));
        // the noreply address is dropped, and an address shown on two pages is written once
        assertFalse(csv, csv.contains("noreply"));
        // The -1 limit keeps trailing empty parts, so exactly one occurrence splits the text into
        // two parts.
        assertEquals(csv, 2, csv.split("sales@acmetools.com", -1).length);
        assertEquals("3", text(main, R.id.email_count));
        assertEquals("Buffer: 0", text(main, R.id.buffer));
        assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.start_urls).isEnabled());
    }

    @Test
    public void extractorsReadTheirAnchorsAndGiveEmptyWithoutThem() {
        LeadScraper scraper = new LeadScraper();
        String overview = "<h1 class=\"name\" title=\"Acme Inc\">Acme</h1> Overview <dt>Industry</dt><dd class=\"v\">Tools</dd>"
                + "<dt>Headquarters</dt><dd class=\"v\"> Paris </dd><a href=\"tel:+15550100\">call</a>";
        // The name comes from the heading's title attribute, not its text, and the dd value is
        // trimmed.
        assertEquals("Acme Inc", scraper.extractCompanyName(overview));
        assertEquals("Tools", scraper.extractIndustry(overview));
        assertEquals("Paris", scraper.extractHeadquarters(overview));
        assertEquals("+15550100", scraper.extractPhone(overview));
        // No "Website" label precedes a link here, so nothing is found; the next line adds one.
        assertEquals("", scraper.extractWebsite(overview));
        assertEquals("https://acme.test", scraper.extractWebsite("Website\n<a href=\"https://acme.test\">"));

        String bare = "<p>Industry Tools, Headquarters Paris</p>";
        assertEquals("", scraper.extractCompanyName(bare));
        assertEquals("", scraper.extractIndustry(bare));
        assertEquals("", scraper.extractHeadquarters(bare));
        assertEquals("", scraper.extractPhone(bare));
    }
}
