/*
 * Intercepts every WebView resource load and hands it to the LanroTiaClient singleton. It uses the
 * system-certificate-store variant once setUseCertSystemStore(true) has been called. A navigation
 * either opens in an external app or stays in the WebView with the progress bar shown until
 * onPageFinished hides it. A PDF response is written to tempFile.pdf in the cache directory and
 * the activity is asked to show it; if writing fails, the page gets an HTML error text instead.
 * The first intercepted request, and any URL ending in logo_handysig.png, toggle the activity's
 * close-on-resume setting.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a spinner while pages load, routes every request through LanroTiaClient, and turns PDF
 * responses into a local preview.
 */
public final class MyWebViewClient extends WebViewClient {
	private final static Logger LOGGER = LoggerFactory.getLogger(MyWebViewClient.class);

	private final static String CHARSET_UTF8 = "UTF-8";
	/**
	 * HTML text served in place of a PDF that could not be saved; processRequest encodes it as
	 * UTF-8.
	 */
	private final String canNotSavePdf;
	private final ProgressBar progressBar;

	private final ViewData activity;

	/**
	 * When true, navigations open through an ACTION_VIEW intent and the WebView does not load
	 * them.
	 */
	public boolean openLinksExternal;

	/**
	 * Cleared on the first intercepted request, so enableCloseOnResume is called only once per
	 * client.
	 */
	private boolean firstRequest = true;

	private boolean useCertSystemStore = false;

	public MyWebViewClient(final ViewData activity, final ProgressBar progressBar) {
		this.progressBar = progressBar;
		this.activity = activity;

		activity.getString(R.string.html_no_pdf_old_android);
		canNotSavePdf = activity.getString(R.string.html_no_pdf_save_error);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		// Posted to the UI thread because the progress bar is a view.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}

		});
		super.onPageFinished(view, url);
	}

	/**
	 * The older string-based callback; both overloads pass their URL on to processRequest.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		final Uri uri = Uri.parse(url);
		return processRequest(uri);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
		return processRequest(request.getUrl());
	}

	/**
	 * Returning true stops the WebView from loading the URL. Returning false lets it load and
	 * shows the spinner, which onPageFinished later hides.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (openLinksExternal) {
			final Uri webpage = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		} else {
			activity.runOnUiThread(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			return false;
		}
	}

	/**
	 * Same logic as the string overload, taking the Uri straight from the request.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
		if (openLinksExternal) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		} else {
			activity.runOnUiThread(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			return false;
		}
	}

	/**
	 * WebView calls shouldInterceptRequest on a background thread, which is why the UI changes
	 * below are posted with runOnUiThread.
	 */
	private WebResourceResponse processRequest(final Uri uri) {

		if (firstRequest) {
			firstRequest = false;
			activity.enableCloseOnResume();
		}
		if (uri.toString().endsWith("logo_handysig.png")) {
			activity.disableCloseOnResume();
		}
		// The no-preview text and the flag true are passed to LanroTiaClient, which decides how
		// they are used.
		final String header = activity.getString(R.string.html_no_preview);

		WebResourceResponse response = null;
		if (useCertSystemStore) {
			response = LanroTiaClient.getInstance().processRequestWithSystemSslStore(uri, header, true);
		} else {
			response = LanroTiaClient.getInstance().processRequest(uri, header, true);
		}

		// Only a response whose MIME type is exactly application/pdf takes this branch. Null
		// responses and other types are returned unchanged.
		if (response != null && response.getMimeType() != null &&
				response.getMimeType().equals("application/pdf")) {
			if (progressBar != null) {
				activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
			}
			if (savePdfToTempDir(response.getData())) {
				activity.showPdf(uri.toString());
			} else {
				// The replacement response is a text/html page built from canNotSavePdf.
				final InputStream noPdf = new ByteArrayInputStream(canNotSavePdf.getBytes(StandardCharsets.UTF_8));
				response = new WebResourceResponse("text/html", CHARSET_UTF8, noPdf);
			}
		}

		return response;
	}

	/**
	 * Reads the whole stream into memory in 16 KiB chunks, then overwrites tempFile.pdf in the
	 * cache directory, the same path PdfViewer2Adapter opens. It returns false when reading or
	 * writing throws, including for a null stream, which fails on the first read.
	 */
	private boolean savePdfToTempDir(final InputStream inputStream) {

		byte[] bytes;

		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buf = new byte[16384];
			int nRead;
			while ((nRead = inputStream.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, nRead);
			}
			bos.flush();
			bytes = bos.toByteArray();
		} catch (final Exception ex) {
			LOGGER.error("Exception in savePdfToTempDir", ex);
			return false;
		}

		final File tempFile = new File(activity.getCacheDir() + "/tempFile.pdf");
		tempFile.setWritable(true);
		tempFile.setReadable(true);

		try {
			final FileOutputStream fos = new FileOutputStream(tempFile);
			fos.write(bytes);
			fos.close();
		} catch (final Exception ex) {
			LOGGER.error("Exception in savePdfToTempDir", ex);
			return false;
		}
		return true;
	}

	/**
	 * Takes effect for requests intercepted after the call.
	 */
	public void setUseCertSystemStore(final boolean useCertSystemStore) {
		this.useCertSystemStore = useCertSystemStore;
	}

}
