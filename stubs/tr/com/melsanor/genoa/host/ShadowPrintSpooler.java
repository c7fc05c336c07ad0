/*
 * Stand-in for the system's print spooler and print UI: runs a job's adapter into a file named after
 * the job in the cache folder.
 */
package tr.com.melsanor.genoa.host;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    public static PrintDocumentAdapter lastAdapter;
    public static PrintAttributes lastAttributes;

    @Implementation
    protected PrintJob print(final String printJobName, final PrintDocumentAdapter adapter, final PrintAttributes attributes) {
        lastAdapter = adapter;
        lastAttributes = attributes;
        final File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), printJobName + ".pdf");
        adapter.onStart();
        // Runs layout and write synchronously inside print. The real PrintManager returns first
        // and lets its print UI drive the adapter later.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(final PrintDocumentInfo info, final boolean changed) {
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {});
                } catch (final IOException error) {
                    throw new UncheckedIOException(error);
                }
                System.out.println("Printed " + printJobName + " to " + output + ": " + output.length() + " bytes");
            }
        }, null);
        adapter.onFinish();
        // Gives null, where PrintManager.print returns the started PrintJob.
        return null;
    }
}
