package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOverlay;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.MyWebViewClient;
import at.lanrotia.mobsig.library.util.RoutingUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Show webpage in the webview.</p>
 * <p>Used to show html and pdf document.</p>
 * <p>Show same web content as short preview by default.</p>
 * <p>Using different activities with same views. Some values controls behaviour.</p>
 */
public class ViewData extends BaseAppCompatActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(ViewData.class);

	private WebView myWebView = null;

	private String webDataUrl;

	private boolean dataLoaded = false;

	private boolean closeOnResume = false;

	private boolean showPreviewText = true;
	private boolean showExternButton = true;

	/**
	 * Design for contract
	 */
	private boolean eidContractDesign = false;

	/**
	 * Title of the view
	 */
	private String m_title = "";

	/**
	 * These keys are shared with PdfViewer2, which reads the same names.
	 */
	public static final String WEB_DATA_URL = "WebDataUrl";
	public static final String SHOW_PREVIEW_TEXT = "ShowPreviewText";
	public static final String SHOW_EXTERN = "ShowExternButton";
	public static final String TAG_EID_CONTRACT_DESIGN = "EidContractDesign";
	public static final String TAG_TITLE = "title";
	public static final String OPEN_LINKS_EXTERNAL = "OpenLinksExternal";


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LOGGER.debug("onCreate");
		super.onCreate(savedInstanceState);

		// hide action bar
		setTheme(ThemeUtil.getThemeWithInvisibleActionBar(this));

		Intent intent = getIntent();

		// set values from caller
		webDataUrl = intent.getStringExtra(WEB_DATA_URL);
		showPreviewText = intent.getBooleanExtra(SHOW_PREVIEW_TEXT, true);
		showExternButton = intent.getBooleanExtra(SHOW_EXTERN, true);
		eidContractDesign = intent.getBooleanExtra(TAG_EID_CONTRACT_DESIGN, false);
		final boolean openExternal =
				  intent.getBooleanExtra(OPEN_LINKS_EXTERNAL, false);

		m_title = intent.getStringExtra(TAG_TITLE);

		if (ThemeUtil.isOegv(this)) {
			if (eidContractDesign) {
				setContentView(R.layout.activity_oegv_view_data_eid_contract);
			} else {
				setContentView(R.layout.activity_oegv_view_data);
			}
		} else {
			setContentView(R.layout.activity_lanrotia_view_data);

			// follow the system night mode setting
			AppCompatDelegate.setDefaultNightMode(
					  AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}

		// make sure the toolbar is loaded
		Toolbar toolbar = findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// The icon is first disabled, then re-enabled only for the designs that show back.
		disableBackIcon();

		if (ThemeUtil.isOegv(this)) {
			if (eidContractDesign) {
				enableBackIcon();
			}

			if (m_title != null && m_title.length() > 0) {
				setTitle(m_title);
			} else {
				setTitle(R.string.preview_document_oegv_title);
			}
		} else {
			if (m_title != null && m_title.length() > 0) {
				setTitle(m_title);
			} else {
				setTitle(R.string.preview_document_lanrotia_title);
			}

			enableBackIcon();
		}

		// With no URL the web view is never wired up, myWebView stays null and onResume loads
		// nothing.
		if ((webDataUrl != null) && (!webDataUrl.isEmpty())) {
			// initialize webview
			LOGGER.debug("initializing WebView");

			myWebView = findViewById(R.id.webView);

			// ProgressBar in toolbar is available
			ProgressBar progressBar = findViewById(R.id.progressBar);

			if (myWebView != null) {

				myWebView.getSettings().setLoadsImagesAutomatically(true);

				MyWebViewClient my = new MyWebViewClient(this, progressBar);
				my.openLinksExternal = openExternal;
				// Certificates are checked against the system store.
				my.setUseCertSystemStore(true);

				myWebView.setWebViewClient(my);

				myWebView.getSettings().setSupportZoom(true);
			}
		} else {
			LOGGER.debug("webDataUrl == null || webDataUrl.isEmpty()");
		}

		// add semitransparent overlay message for preview pdf document
		View preview = (View) findViewById(R.id.preview_view);
		String text_overlay = getString(R.string.text_preview_overlay);

		if (preview != null) {
			ViewOverlay ov = preview.getOverlay();

			if (ov != null) {
				// The overlay is added whether or not a URL is present, so preview_view always
				// carries the preview text.
				ov.add(new PreviewOverlayDrawable(getApplicationContext(),
										text_overlay));
			}
		}

		if (eidContractDesign) {
			LinearLayout viewExtern = findViewById(R.id.viewExtern);

			if (viewExtern != null) {
				if (showExternButton) {
					viewExtern.setVisibility(View.VISIBLE);
					viewExtern.setOnClickListener(view -> showExtern(null));
				} else {
					viewExtern.setVisibility(View.GONE);
				}
			}
		} else {
			if (!showExternButton) {
				LinearLayout main = findViewById(R.id.main_layout);
				LinearLayout fl = null;

				if (main != null) {
					fl = (LinearLayout) main.findViewById(R.id.footer_layout);
				}

				// The footer is emptied before removal so no child keeps a reference into the
				// layout.
				if ((main != null)	&& (fl != null)) {
					fl.removeAllViews();
					main.removeView(fl);
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Check if the design is for the contract
		if(!eidContractDesign)
		{
			if (ThemeUtil.isOegv(this)) {

				getMenuInflater().inflate(R.menu.close_menu, menu);

			} // end OeGV design
		} // end eidContractDesign == false

		return true;
	}

	@Override
	protected void onResume() {
		LOGGER.debug("ViewData onResume");
		super.onResume();

		// return ok when close on resume is enabled
		if (closeOnResume) {
			LOGGER.debug("ViewData return ok");
			// returns to calling activity
			RoutingUtil.returnOK(this);
		}

		// Loading is deferred to the first resume and done once; later resumes keep the current
		// page.
		if (!dataLoaded) {

			if (myWebView != null) {
				LOGGER.debug("ViewData load data");
				myWebView.loadUrl(webDataUrl);
				dataLoaded = true;
			}
		}
	}

	/**
	 * handle key down events
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the web view history and finishes the activity only when none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (myWebView != null) &&
				  myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish activity if user pressed back key
			finish();
		} else {
			super.onKeyDown(keyCode, event);
		}

		// All keys report handled, even after super.onKeyDown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if (item.getItemId() == android.R.id.home) {
			/**
			 * close activity
			 */
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_close) {
			/**
			 * close activity on action_close button
			 */
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}


	/**
	 * Try to show content as pdf in recycler view.
	 * @param url url to pdf or html
	 */
	public void showPdf(final String url) {
		final Intent indexIntent =
				  new Intent(getApplicationContext(), PdfViewer2.class);

		// start without transition animation
		indexIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		indexIntent.putExtra("externUrl", url);
		indexIntent.putExtra(SHOW_PREVIEW_TEXT, showPreviewText);
		indexIntent.putExtra(SHOW_EXTERN, showExternButton);
		indexIntent.putExtra(TAG_EID_CONTRACT_DESIGN, eidContractDesign);
		indexIntent.putExtra(TAG_TITLE, m_title);

		// to get startActivityForResult from last activity - see again onResume
		startActivityForResult(indexIntent, 22);
	}


	public void enableCloseOnResume() {
		LOGGER.debug("ViewData enableCloseOnResume");
		this.closeOnResume = true;
	}

	public void disableCloseOnResume() {
		LOGGER.debug("ViewData disableCloseOnResume");
		this.closeOnResume = false;
	}

	/**
	 * Open external url to show the document
	 */
	public void showExtern(View view) {
		Intent myIntent = new Intent("android.intent.action.VIEW");
		myIntent.setData(Uri.parse(webDataUrl));

		// keep the external viewer out of the recent apps list
		myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		startActivity(myIntent);
	}

	/**
	 * button back works same as close at top
	 * @param v View
	 */
	public void back(View v)
	{
		finish();
	}
}
