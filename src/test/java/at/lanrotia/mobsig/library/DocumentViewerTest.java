package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import at.lanrotia.mobsig.library.activity.PdfViewer2;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.extendedUI.ZoomableRecyclerView;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.PdfRendererStandIn;
import standin.SignatureServerStandIn;

/**
 * The library's document viewer as a host app's screens start it: ViewData loads a document
 * the stand-in serves; a PDF goes on to PdfViewer2, which shows its pages. Robolectric's WebView
 * loads nothing itself, so the test hands the page request to the viewer's WebViewClient as the
 * WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfRendererStandIn.class)
public class DocumentViewerTest {

    private SignatureServerStandIn server;
    private SSLSocketFactory systemSsl;
    private ActivityController<ViewData> viewData;

    @Before
    public void setUp() {
        server = StandInDevice.setUpHostApp();
        // ViewData checks certificates against the system store, which here trusts the stand-in
        systemSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
    }

    @After
    public void tearDown() {
        // The default factory is static and outlives this test, so it is restored for the tests
        // that follow.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSsl);
        server.stop();
    }

    /** Starts ViewData on the document's URL and lets its WebViewClient fetch it. */
    private WebResourceResponse open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewData.class).putExtra(ViewData.WEB_DATA_URL, url);
        // setup runs create, start and resume, so the URL has been handed to the WebView by the
        // time it returns.
        viewData = Robolectric.buildActivity(ViewData.class, intent).setup();
        WebView webView = viewData.get().findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Returns what ViewData's own client serves for the URL; this is how the test sees the
        // page.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
    }

    @Test
    public void webDocumentIsShownAndCloseMenuCloses() throws Exception {
        WebResourceResponse page = open(server.baseUrl() + "/doc/Vertrag4711");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Zu signieren: Vertrag4711"));
        assertNull(shadowOf(viewData.get()).getNextStartedActivity()); // no PDF viewer for a web page

        shadowOf(viewData.get()).clickMenuItem(R.id.action_close);
        assertTrue(viewData.get().isFinishing());
    }

    @Test
    public void pdfOpensInThePdfViewerWithItsPages() {
        String url = server.baseUrl() + "/doc/Vertrag4711.pdf";
        open(url);
        // A PDF is not shown in the WebView. ViewData starts PdfViewer2 for a result and passes
        // the URL in the externUrl extra.
        ShadowActivity.IntentForResult started = shadowOf(viewData.get()).getNextStartedActivityForResult();
        assertEquals(PdfViewer2.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(22, started.requestCode);
        assertEquals(url, started.intent.getStringExtra("externUrl"));

        PdfViewer2 viewer = Robolectric.buildActivity(PdfViewer2.class, started.intent).setup().get();
        // Runs the main looper's pending tasks, so work posted while the viewer was set up is done
        // before the pages are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ZoomableRecyclerView pages = viewer.findViewById(R.id.my_recycler_view);
        // The document served at this URL has two pages.
        assertEquals(2, pages.getAdapter().getItemCount());
        // Robolectric does no layout by itself. Measuring and laying out creates the first page's
        // view, so its bitmap can be read.
        pages.measure(0, 0);
        pages.layout(0, 0, 1080, 1920);
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // 595 by 842 is an A4 page in PDF points, and the page bitmap has that size.
        assertEquals(595, first.getWidth());
        assertEquals(842, first.getHeight());

        // closing the viewer closes the document view as well, reporting OK to its caller
        shadowOf(viewer).clickMenuItem(R.id.action_close);
        assertTrue(viewer.isFinishing());
        // Brings ViewData back to the foreground, as happens after the viewer closes. It then
        // finishes and reports OK.
        viewData.pause().resume();
        assertTrue(viewData.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewData.get()).getResultCode());
    }
}
