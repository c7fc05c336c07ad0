/*
 * Stand-in for the host's WebView engine and page renderer, which Robolectric lacks: the installed
 * WebView package, the scripts that the app runs in the page (its replies), the service worker
 * controller, and a print adapter that writes the loaded page as the WebView client serves it.
 */
package tr.com.melsanor.genoa.host;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.TextUtils;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    public final Deque<String> scripts = new ArrayDeque<>();
    @RealObject private WebView webView;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Fixed package info, where the platform reports whichever WebView package is installed.
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "131.0.6778.39";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Queues every script in order for await to read, rather than running it in a page.
        scripts.add(script);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // Always reports one page and ignores the requested attributes.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    // Writes the served page bytes as they are, where a real WebView renders the
                    // page to PDF.
                    new FileOutputStream(destination.getFileDescriptor()).write(page());
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (final IOException error) {
                    callback.onWriteFailed(error.getMessage());
                }
            }
        };
    }

    /** The loaded page, as the WebView client serves it to the engine. */
    public byte[] page() throws IOException {
        final Uri loaded = Uri.parse(getLastLoadedUrl());
        // An engine asks for "/" where the URL has no path.
        final Uri url = TextUtils.isEmpty(loaded.getPath()) ? loaded.buildUpon().path("/").build() : loaded;
        final WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        try (InputStream page = getWebViewClient().shouldInterceptRequest(webView, request).getData()) {
            return page.readAllBytes();
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Builds a new controller on each call, unlike the platform's single instance.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Null here, unlike the platform, which returns its service worker settings.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(final ServiceWorkerClient client) {}
            };
        }
    }
}
