/*
 * Capacitor plugin that gives the web layer three native actions: sharing decoded bytes through
 * the system chooser, saving a PDF where the user chooses, and printing the current WebView. Each
 * method works on the UI thread and leaves the call to be settled later by an activity callback or
 * a print adapter. Saving happens in two steps: saveFile validates the bytes and stages them in a
 * cache file whose name is stored on the call, then fileSaved copies that file to the chosen
 * document and deletes it.
 */
package tr.com.melsanor.genoa;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "GenoaPrint")
public class GenoaPrintPlugin extends Plugin {
    @PluginMethod
    public void shareFile(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // getName drops any path from the caller's name, so "a/b/x.pdf" becomes "x.pdf"
                // and the file stays inside the share folder.
                final String filename = new File(call.getString("filename", "genoa-sozlesme.pdf")).getName();
                final File baseDirectory = new File(getContext().getCacheDir(), "genoa-share");
                if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
                    throw new IOException("Dosya klasörü oluşturulamadı.");
                }

                // Prunes share folders not modified within the last day. Their files are deleted
                // first because File.delete cannot remove a non-empty directory.
                final File[] previousDirectories = baseDirectory.listFiles();
                if (previousDirectories != null) {
                    final long oneDayAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                    for (final File previousDirectory : previousDirectories) {
                        if (previousDirectory.lastModified() >= oneDayAgo) {
                            continue;
                        }
                        final File[] previousFiles = previousDirectory.listFiles();
                        if (previousFiles != null) {
                            for (final File previousFile : previousFiles) {
                                previousFile.delete();
                            }
                        }
                        previousDirectory.delete();
                    }
                }
                // A random folder for each share lets two shares use the same filename without one
                // overwriting the other.
                final File directory = new File(baseDirectory, UUID.randomUUID().toString());
                if (!directory.mkdirs()) {
                    throw new IOException("Dosya klasörü oluşturulamadı.");
                }
                final File sharedFile = new File(directory, filename);

                try (OutputStream output = new FileOutputStream(sharedFile)) {
                    // An absent base64 value decodes to zero bytes, which gives an empty file.
                    output.write(Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
                }

                // The authority must match a FileProvider declared by the app; otherwise
                // getUriForFile throws and the call is rejected below.
                final Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    sharedFile
                );
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(call.getString("mimeType", "application/pdf"));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The ClipData copy of the URI, together with the read-grant flag, lets the app
                // picked in the chooser open the file.
                sendIntent.setClipData(ClipData.newRawUri("GENOA dosyası", uri));
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(call, Intent.createChooser(sendIntent, "Dosyayı paylaş"), "fileShared");
            } catch (final Exception error) {
                call.reject("Paylaşım ekranı açılamadı.", error);
            }
        });
    }

    @ActivityCallback
    private void fileShared(final PluginCall call, final ActivityResult result) {
        if (call == null) {
            return;
        }

        final JSObject response = new JSObject();
        // Every chooser result resolves with completed false, because the result code is not
        // inspected.
        response.put("completed", false);
        call.resolve(response);
    }

    @PluginMethod
    public void saveFile(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            File pendingFile = null;
            try {
                // Validation runs before anything is written, so malformed input is rejected
                // without leaving a temp file behind.
                final byte[] pdf = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
                ContractPdfFile.validate(pdf);

                pendingFile = File.createTempFile("genoa-pdf-", ".pdf", getContext().getCacheDir());
                try (OutputStream output = new FileOutputStream(pendingFile)) {
                    output.write(pdf);
                }

                // The bytes now live in the temp file. Dropping base64 keeps the saved call small,
                // and only the file's bare name is carried over to fileSaved.
                call.getData().remove("base64");
                call.getData().put("pendingPdf", pendingFile.getName());

                // The user picks the location and can edit the suggested name; the returned URI
                // arrives in fileSaved.
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(
                    Intent.EXTRA_TITLE,
                    new File(call.getString("filename", "genoa-sozlesme.pdf")).getName()
                );
                startActivityForResult(call, intent, "fileSaved");
            } catch (final Exception error) {
                // Removes the temp file if any later step throws, such as the activity launch.
                if (pendingFile != null) {
                    pendingFile.delete();
                }
                call.reject("PDF kaydetme ekranı hazırlanamadı.", error);
            }
        });
    }

    @ActivityCallback
    private void fileSaved(final PluginCall call, final ActivityResult result) {
        if (call == null) {
            return;
        }

        final String pendingName = call.getString("pendingPdf", "");
        // getName keeps the lookup inside the cache directory. With an empty pendingName this
        // resolves to the cache directory itself, which is why each delete below first checks that
        // the name is non-empty.
        final File pendingFile = new File(getContext().getCacheDir(), new File(pendingName).getName());

        // A cancel, or an OK result without a URI, discards the staged file and resolves completed
        // false instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK ||
            result.getData() == null ||
            result.getData().getData() == null
        ) {
            if (!pendingName.isEmpty()) {
                pendingFile.delete();
            }
            final JSObject response = new JSObject();
            response.put("completed", false);
            call.resolve(response);
            return;
        }

        try {
            // isFile and a nonzero length catch a name whose temp file was already removed or
            // never written.
            if (pendingName.isEmpty() || !pendingFile.isFile() || pendingFile.length() == 0) {
                throw new IOException("Hazırlanan PDF bulunamadı.");
            }
            ContractPdfFile.copyTo(
                pendingFile,
                getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")
            );
            final JSObject response = new JSObject();
            response.put("completed", true);
            call.resolve(response);
        } catch (final Exception error) {
            call.reject("PDF kaydedilemedi.", error);
        } finally {
            // Removes the staged copy after both success and failure.
            if (!pendingName.isEmpty()) {
                pendingFile.delete();
            }
        }
    }

    @PluginMethod
    public void print(final PluginCall call) {
        // WebView methods must run on the UI thread.
        getActivity().runOnUiThread(() -> {
            final WebView webView = getBridge().getWebView();
            final PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            if (webView == null || printManager == null) {
                call.reject("Yazdırma ekranı hazırlanamadı.");
                return;
            }

            webView.clearFocus();
            // The wrapper forwards each lifecycle step to the WebView's own adapter and adds only
            // the settling of the call.
            final PrintDocumentAdapter delegate = webView.createPrintDocumentAdapter("GENOA sözleşme");
            printManager.print(
                "GENOA sözleşme",
                new PrintDocumentAdapter() {
                    // Keeps the call from being resolved twice if onFinish arrives more than once.
                    private boolean finished;

                    @Override
                    public void onStart() {
                        delegate.onStart();
                    }

                    @Override
                    public void onLayout(
                        PrintAttributes oldAttributes,
                        PrintAttributes newAttributes,
                        CancellationSignal cancellationSignal,
                        LayoutResultCallback callback,
                        Bundle metadata
                    ) {
                        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
                    }

                    @Override
                    public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback
                    ) {
                        delegate.onWrite(pages, destination, cancellationSignal, callback);
                    }

                    @Override
                    public void onFinish() {
                        delegate.onFinish();
                        // Resolves completed true when the print flow ends, whether or not a job
                        // was sent, because cancellation is not told apart here.
                        if (!finished) {
                            finished = true;
                            final JSObject response = new JSObject();
                            response.put("completed", true);
                            call.resolve(response);
                        }
                    }
                },
                new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build()
            );
        });
    }
}
