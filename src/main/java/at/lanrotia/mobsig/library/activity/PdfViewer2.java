/*
 * Activity that shows a PDF as a vertically scrolling, zoomable list of pages, with a page counter
 * that updates as the user scrolls. Intent extras pick the layout, title, back icon and whether
 * the control for opening the document in another app appears. The adapter's openPDF is called in
 * onStart and closePDF in onStop, so the document is open only while the screen is visible.
 * showExtern hands externUrl to another app and closes this screen.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ZoomableRecyclerView;
import at.lanrotia.mobsig.library.util.PdfViewer2Adapter;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class shows the pdf in full view. It uses a scrollable recycler view.
 */
public final class PdfViewer2 extends BaseAppCompatActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(PdfViewer2.class);

	private PdfViewer2Adapter mAdapter;
	private String externUrl;

	/**
	 * Text view to visualize current page
	 */
	private TextView mPageIndicator;

	/**
	 * Design for contract
	 */
	private boolean eidContractDesign = false;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LOGGER.debug("onCreate");
		super.onCreate(savedInstanceState);

		setThemeWithActionBar();

		disableBackIcon();

		// Used only by showExtern, which passes it to the external viewer.
		externUrl = getIntent().getStringExtra("externUrl");
		// Both flags default to true when the caller leaves them out.
		final boolean previewText = getIntent().getBooleanExtra("ShowPreviewText", true);
		final boolean externButton = getIntent().getBooleanExtra("ShowExternButton", true);
		eidContractDesign = getIntent().getBooleanExtra("EidContractDesign", false);
		final String title = getIntent().getStringExtra("title");

		// In the OeGV theme the back icon comes back only for the contract design; in the other
		// theme it is always shown.
		if (ThemeUtil.isOegv(this)) {
			if (eidContractDesign) {
				setContentView(R.layout.activity_oegv_view_pdf2_eid_contract);
				enableBackIcon();
			} else {
				setContentView(R.layout.activity_oegv_view_pdf2);
			}

			if (title != null && title.length() > 0) {
				setTitle(title);
			} else {
				setTitle(R.string.preview_document_oegv_title);
			}
		} else {
			setContentView(R.layout.activity_lanrotia_view_pdf2);

			if (title != null && title.length() > 0) {
				setTitle(title);
			}

			// follow the system night mode setting
			AppCompatDelegate.setDefaultNightMode(
					  AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
			enableBackIcon();
		}

		ZoomableRecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
		mPageIndicator = findViewById(R.id.pageIndicator);

		mRecyclerView.setScaleFactor(0.95f);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		mAdapter = new PdfViewer2Adapter(this, previewText);
		mRecyclerView.setAdapter(mAdapter);

		// Fetched once and captured by the listener below; the cast holds because a
		// LinearLayoutManager was set just above.
		final LinearLayoutManager recyclerViewLayoutManager =
				    (LinearLayoutManager) mRecyclerView.getLayoutManager();

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(final RecyclerView recyclerView,
										  final int dx,
										  final int dy) {
					super.onScrolled(recyclerView, dx, dy);

					if (recyclerViewLayoutManager != null) {
						final int pageCount = recyclerViewLayoutManager.getItemCount();
						// Positions start at 0, so the counter shows the last visible page, not
						// the first. For example, if position 2 is the last visible item of 5, it
						// shows " 3/5 ".
						final int visiblePage =
								  recyclerViewLayoutManager.findLastVisibleItemPosition() + 1;

						mPageIndicator.setText(String.format(Locale.GERMAN,
								  " %d/%d ",
								  visiblePage,
								  pageCount));
					}
				}
			});

		// The contract design always shows viewExtern and ignores ShowExternButton. Otherwise that
		// flag only removes button2 from the footer, and nothing happens if the footer or the
		// button is absent.
		if (eidContractDesign) {
			LinearLayout viewExtern = findViewById(R.id.viewExtern);

			if (viewExtern != null) {
				viewExtern.setVisibility(View.VISIBLE);
				viewExtern.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showExtern(null);
					}
				});
			}
		} else {
			if (!externButton) {
				LinearLayout fl = findViewById(R.id.footer_layout);
				Button btn = null;

				if (fl != null) {
					btn = (Button) fl.findViewById(R.id.button2);
				}

				if (btn != null) {
					fl.removeView(btn);
				}
			}
		}
	}

	/**
	 * Only the OeGV theme without the contract design inflates the close menu. True is still
	 * returned in the other cases, with an empty menu.
	 */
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
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The home arrow and the close action both simply finish the activity.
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

	@Override
	public void onStart() {
		super.onStart();

		try {
			// An IOException is only logged, so the activity stays open.
			mAdapter.openPDF();
		} catch (final IOException e) {
			LOGGER.error("IOException ", e);
		}
	}

	@Override
	public void onStop() {
		try {
			// The document is closed before super.onStop, mirroring the order used in onStart.
			mAdapter.closePDF();
		} catch (final IOException e) {
			LOGGER.error("IOException ", e);
		}

		super.onStop();
	}

	/**
	 * Open external url to show the document
	 */
	public void showExtern(View view) {
		Intent myIntent = new Intent("android.intent.action.VIEW");
		myIntent.setData(Uri.parse(externUrl));
		startActivity(myIntent);
		// Finishing here means returning from the external viewer does not land back on this
		// screen.
		finish();
	}

	/**
	 * button back works same as close at top
	 * @param v View
	 */
	public void back(View v)
	{
		// Does the same as the close action, for a button in the layout.
		finish();
	}

}
