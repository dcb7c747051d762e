/*
 * Supplies a RecyclerView with one image per page of tempFile.pdf in the cache directory, rendered
 * with Android's PdfRenderer. openPDF must run before any pages appear. It closes any previous
 * document, copies a bundled asset into the cache when no file is there, opens the renderer and
 * sets pageCount, which getItemCount reports. Each bound row opens its page, renders it into a new
 * bitmap and closes the page again. closePDF releases the renderer and the file descriptor.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.PreviewOverlayDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfViewer2Adapter extends RecyclerView.Adapter<PdfViewer2Adapter.MyViewHolder> {

    /**
     * new File(cacheDir, FILENAME) resolves to tempFile.pdf inside the cache directory, the file
     * MyWebViewClient writes.
     */
    private static final String FILENAME = "/tempFile.pdf";
    private PdfRenderer mPdfRenderer = null;
    private ParcelFileDescriptor mFileDescriptor;
    private Context m_context;
    /**
     * Stays 0 until openPDF succeeds, so the list is empty before then.
     */
    private int pageCount;
    private boolean showPreviewText;

    private LayoutInflater mInflater;

    public PdfViewer2Adapter(Context context, boolean showPreviewText) {
        m_context = context;
        this.showPreviewText = showPreviewText;
        mInflater = LayoutInflater.from(context);
        pageCount = 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;
        if(ThemeUtil.isOegv(m_context)) {
            v = mInflater.inflate(R.layout.activity_oegv_view_pdf2_page, parent, false);
        } else {
            v = mInflater.inflate(R.layout.activity_lanrotia_view_pdf2_page, parent, false);
        }
        // The overlay is added once per created holder rather than on each bind, so a recycled row
        // carries a single preview label.
        if (showPreviewText) {
            final View img = v.findViewById(R.id.imageView);
            if (img != null) {
                final ViewOverlay overlay = img.getOverlay();
                final String previewText = m_context.getResources().getString
                        (R.string.text_preview_overlay);
                overlay.add(new PreviewOverlayDrawable(m_context.getApplicationContext(), previewText));
            }
        }
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rejects positions outside 0 to pageCount-1 before the renderer is touched.
        if (position >= pageCount) {
            return;
        }
        if (position < 0) {
            return;
        }
        // PdfRenderer allows only one open page at a time, so the page is closed right after
        // rendering.
        final PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(position);
        // The bitmap size equals the page size in points; an A4 page of 595 by 842 points gives a
        // 595×842 ARGB bitmap of about 2 MB.
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(),mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        holder.mImage.setImageBitmap(bitmap);
        mCurrentPage.close();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImage;

        public MyViewHolder(View itemView) {
            super(itemView);
            if (itemView != null) {
                mImage = (ImageView) itemView.findViewById(R.id.imageView);
            }
        }
    }
    public boolean openPDF() throws IOException {
        closePDF();
        // Resetting before opening means a failed open leaves getItemCount at 0, which keeps
        // onBindViewHolder away from the renderer closed just above.
        pageCount = 0;
        final File pdfFile = new File(m_context.getCacheDir(), FILENAME);
        if (!pdfFile.exists()) {
            // Fall back to a bundled asset when no document was cached
            final AssetManager assetManager = m_context.getAssets();
            // substring(1) drops the leading slash to get the asset name tempFile.pdf. A missing
            // asset throws IOException from here.
            final InputStream in = assetManager.open(FILENAME.substring(1));
            final OutputStream out = new FileOutputStream(pdfFile);
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        }

        boolean success = false;
        mFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        if (null != mFileDescriptor) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            pageCount = mPdfRenderer.getPageCount();
            success = true;
        }
        return success;
    }

    /**
     * Errors while closing are ignored, and the fields keep their closed objects until the next
     * openPDF replaces them.
     */
    public void closePDF() throws IOException {
        if (null != mPdfRenderer) {
            try {
                mPdfRenderer.close();
            } catch (Exception e) {
            }
        }
        if (null != mFileDescriptor) {
            try {
                mFileDescriptor.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }
}
