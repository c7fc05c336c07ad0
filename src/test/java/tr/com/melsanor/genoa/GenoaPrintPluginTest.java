/*
 * Drives the GenoaPrint plugin through its bridge under Robolectric. Each test posts a JSON bridge
 * message with GenoaHost.post. GenoaHost.await then returns either the script the plugin sent back
 * to the page, or null once the plugin has started an activity for a result. In that case answer
 * plays the system screen by returning a document URI or cancelling, and a second await collects
 * the final reply. The tests share the activity's cache folder, where they check share subfolders,
 * pending genoa-pdf- copies and the spooler's printed file.
 */
package tr.com.melsanor.genoa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import tr.com.melsanor.genoa.host.GenoaHost;
import tr.com.melsanor.genoa.host.ShadowPrintSpooler;
import tr.com.melsanor.genoa.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class GenoaPrintPluginTest {
    /**
     * Smallest input the validator accepts: a %PDF header with %%EOF inside the last 1024 bytes.
     */
    private static final String PDF = "%PDF-1.4\n%%EOF\n";
    /**
     * JUnit makes a new test instance per method, so each test starts with a fresh activity and a
     * fresh cache handle.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File cache = activity.getCacheDir();

    private String call(final String method, final String text, final String filename) throws InterruptedException {
        // Null text becomes "%%%", which no Base64 decoder accepts, so the decode-failure paths
        // can be reached. NO_WRAP keeps the encoding on one line, which the JSON string needs.
        final String base64 = text == null ? "%%%" : Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
        // Values are pasted into the JSON unescaped, so filenames passed here must not contain
        // quotes or backslashes.
        GenoaHost.post(activity, "{\"callbackId\":\"1\",\"pluginId\":\"GenoaPrint\",\"methodName\":\"" + method +
            "\",\"options\":{\"base64\":\"" + base64 + "\",\"filename\":\"" + filename + "\",\"mimeType\":\"application/pdf\"}}");
        // Null means the plugin is waiting on a picker or chooser rather than having replied.
        return GenoaHost.await(activity);
    }

    private Intent answer(final Uri document) throws InterruptedException {
        // Unlike the peek in the share test, this removes the started activity from the queue, so
        // each request is answered once.
        final Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No document means the user backed out: RESULT_CANCELED with no data, otherwise RESULT_OK
        // carrying the picked URI.
        shadowOf(activity).receiveResult(started, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            document == null ? null : new Intent().setData(document));
        return started;
    }

    private File[] pendingPdfs() {
        // The plugin's temporary PDFs awaiting a save target sit directly in the cache root with
        // this prefix.
        return cache.listFiles((directory, name) -> name.startsWith("genoa-pdf-"));
    }

    @Test
    public void shareFileOpensTheChooserOnTheFileAndClearsOldShares() throws Exception {
        final File old = new File(cache, "genoa-share/old");
        final File fresh = new File(cache, "genoa-share/fresh");
        assertTrue(old.mkdirs() && fresh.mkdirs() && new File(old, "a.pdf").createNewFile());
        // Backdating by 2 × 86,400,000 ms makes old two days stale while fresh keeps the current
        // time, so the later asserts show that shareFile prunes share folders by age.
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);

        // The call returns null because the chooser is now open. The leading ../x/ shows that
        // directory parts of the name are dropped.
        assertNull(call("shareFile", "GENOA", "../x/sozlesme.pdf"));
        // Peeking leaves the chooser queued for answer(null) below. The chooser carries the actual
        // ACTION_SEND intent in EXTRA_INTENT.
        final Intent send = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("tr.com.melsanor.genoa.fileprovider", uri.getAuthority());
        // Segment 2 of the provider path is the bare base name, so the ../x/ prefix did not
        // survive into the shared file's location.
        assertEquals("sozlesme.pdf", uri.getPathSegments().get(2));
        try (InputStream shared = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("GENOA", new String(shared.readAllBytes(), UTF_8));
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        // Cancelling the chooser still settles the call, with completed false instead of an error.
        answer(null);
        assertTrue(GenoaHost.await(activity).contains("\"completed\":false"));
    }

    @Test
    public void saveFileCopiesThePdfToThePickedDocument() throws Exception {
        final File document = new File(cache, "picked.pdf");
        // The target starts longer than the PDF, so the exact equality below proves the copy
        // truncates the document rather than writing over its start.
        Files.write(document.toPath(), (PDF + "a longer document that was there before").getBytes(UTF_8));

        // The directory part x/ must be stripped, as the EXTRA_TITLE check below confirms.
        assertNull(call("saveFile", PDF, "x/sozlesme.pdf"));
        final Intent picker = answer(Uri.fromFile(document));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", picker.getType());
        assertEquals("sozlesme.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(GenoaHost.await(activity).contains("\"completed\":true"));
        assertEquals(PDF, new String(Files.readAllBytes(document.toPath()), UTF_8));
        // After a successful copy the pending PDF in the cache is deleted.
        assertEquals(0, pendingPdfs().length);
    }

    @Test
    public void saveFileRemovesThePendingPdfWhenCancelledOrRejectsWhenItIsGone() throws Exception {
        assertNull(call("saveFile", PDF, "sozlesme.pdf"));
        // A cancelled picker resolves with completed false and also removes the pending copy.
        answer(null);
        assertTrue(GenoaHost.await(activity).contains("\"completed\":false"));
        assertEquals(0, pendingPdfs().length);

        assertNull(call("saveFile", PDF, "sozlesme.pdf"));
        // Deleting the pending copy while the picker is open forces the copy step to fail, which
        // must reject with the save error.
        assertTrue(pendingPdfs()[0].delete());
        answer(Uri.fromFile(new File(cache, "picked.pdf")));
        assertTrue(GenoaHost.await(activity).contains("PDF kaydedilemedi."));
    }

    @Test
    public void rejectsUndecodableDataAndDataThatIsNoPdf() throws Exception {
        // Undecodable data on shareFile rejects with the share-screen error.
        assertTrue(call("shareFile", null, "sozlesme.pdf").contains("Paylaşım ekranı açılamadı."));
        // Valid Base64 that is not a PDF is refused before any picker opens, and no pending file
        // is left behind.
        assertTrue(call("saveFile", "GENOA", "sozlesme.pdf").contains("PDF kaydetme ekranı hazırlanamadı."));
        assertEquals(0, pendingPdfs().length);
    }

    @Test
    public void contractPdfFileAcceptsOnlyAPdfEndingInItsLast1024Bytes() throws Exception {
        // The marker sits at the very end after 2009 bytes, so total length beyond 1024 does not
        // matter.
        ContractPdfFile.validate(("%PDF-1.4\n" + " ".repeat(2000) + "%%EOF").getBytes(UTF_8));
        assertThrows(IOException.class, () -> ContractPdfFile.validate("%PD".getBytes(UTF_8)));
        // Here %%EOF starts at byte 9, but the last 1024 bytes of the 1039-byte input start at
        // byte 15, so the marker falls outside them and validation fails.
        assertThrows(IOException.class, () -> ContractPdfFile.validate((PDF + " ".repeat(1024)).getBytes(UTF_8)));
    }

    @Test
    public void printSendsThePageAsAnA4ColourJobAndAnswersOnce() throws Exception {
        // Printing replies at once, without waiting on any activity result, and the empty data and
        // filename are not validated.
        assertTrue(call("print", "", "").contains("\"completed\":true"));
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintSpooler.lastAttributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, ShadowPrintSpooler.lastAttributes.getColorMode());
        final ShadowWebViewEngine engine = Shadow.extract(activity.getBridge().getWebView());
        // The spooler names its output after the job, so this proves the job is called "GENOA
        // sözleşme" and that the printed bytes are the loaded page.
        assertArrayEquals(engine.page(), Files.readAllBytes(new File(cache, "GENOA sözleşme.pdf").toPath()));

        // The spooler has already called onFinish once. A second call queuing no further script
        // shows the plugin answers the page only once.
        ShadowPrintSpooler.lastAdapter.onFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.scripts.isEmpty());
    }
}
