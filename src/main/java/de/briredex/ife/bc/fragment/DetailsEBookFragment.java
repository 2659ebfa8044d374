/*
 * Pages through a document shown as per-page images, with zoom and page controls. A content
 * request supplies the page count and file name. A shared Handler then drives each page change:
 * postPageChange waits for the model, and OnPageChanged restarts loader 0 for a low-resolution
 * image. onLoadFinished slides the old page out, swaps in the new bitmap, and starts loader 1,
 * whose high-resolution image replaces it at the remembered zoom. Click listeners are attached in
 * onResume and removed in onPause along with pending callbacks.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.library.extendedimageview.ExtendedImageView;
import de.briredex.ife.bc.library.extendedimageview.ExtendedImageViewBase;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.content.EBookContentModel;
import de.briredex.ife.bc.network.content.EBookContentRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DetailsEBookFragment extends BaseFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap>,
		ExtendedImageViewBase.OnImageZoomChangedListener {
	private static final String TAG = "DetailsEBookFragment";
	/**
	 * A single static Handler serves all instances; removeCallbacks with this fragment's own
	 * runnables only drops posts of those runnables.
	 */
	private static final Handler handler = new Handler();
	/**
	 * Delay in ms between a page tap and the page load, and between retries while the model has
	 * not arrived.
	 */
	private static final int POST_DELAY = 500;
	private TextView pageCounter;
	private static final String COUNTER_FORMAT = "%d/%d";

	private FrameLayout fit;
	private FrameLayout fitHorizontal;
	private FrameLayout prevPage;
	private FrameLayout nextPage;
	private FrameLayout zoomIn;
	private FrameLayout zoomOut;
	private View leftEdge;
	private View rightEdge;

	private ImageView fit_image;
	private ImageView fitHorizontal_image;
	private ImageView prevPage_image;
	private ImageView nextPage_image;
	private ImageView zoomIn_image;
	private ImageView zoomOut_image;

	private int totalPages = 0;
	/**
	 * Pages are numbered from 1, so currentPage runs from 1 to totalPages; totalPages stays 0
	 * until the model arrives.
	 */
	private int currentPage = 1;
	/**
	 * True when going back a page, so the old page leaves to the right and the new one enters from
	 * the left.
	 */
	private boolean slideToTheRight = false;
	/**
	 * Scale captured before a page change and reapplied to the newly loaded images, so the reader
	 * keeps the same zoom across pages.
	 */
	private float currentZoomLevel = 1.0f;
	private EBookContentModel model;
	private ExtendedImageView imageView;
	/**
	 * Bitmap currently shown; it is recycled when the next low-resolution page replaces it.
	 */
	private Bitmap bitmap;
	private String fileName;
	private boolean modelIsLoaded = false;
	/**
	 * Set by the error listener; it ends the postPageChange retry loop because the model will then
	 * never load.
	 */
	private boolean modelRequestFailed = false;
	private TextView title;

	private Runnable onZoomChangedRunnable = new Runnable() {
		@Override
		public void run() {
			OnZoomChange();
		}

	};

	/**
	 * Re-posts itself every POST_DELAY ms until the content model is loaded, then starts loading
	 * the current page.
	 */
	private Runnable postPageChange = new Runnable() {
		@Override
		public void run() {
			if (modelIsLoaded) {
				OnPageChanged();
			} else if (!modelRequestFailed) {
				// The retry loop stops when the model loads, when onPause removes the callback,
				// or once the content request has failed.
				handler.postDelayed(postPageChange, POST_DELAY);
			}
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title comes from the base data model and can be set at once, since onCreateView has
		// already created the views.
		title.setText(getDataModel().getTitle());

		if (model == null) {
			FE.getApplicationQueue().add(
					new EBookContentRequest(dataModelId,
							new Response.Listener<EBookContentModel>() {
								@Override
								public void onResponse(EBookContentModel contentModel) {
									model = contentModel;
									updateFromModel();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									L.d(TAG, "EBookContentRequest failed: " + error.getMessage());
									modelRequestFailed = true;
								}
							}));
		} else {
			updateFromModel();
		}

		ThemeManager.setBackground(getResources(), fit_image, "ebook_fit",
				R.drawable.theme_ebook_fit);
		ThemeManager.setBackground(getResources(), fitHorizontal_image,
				"ebook_fit_horizontal", R.drawable.theme_ebook_fit_horizontal);
		ThemeManager.setBackground(getResources(), prevPage_image,
				"ebook_left", R.drawable.theme_ebook_left);
		ThemeManager.setBackground(getResources(), nextPage_image,
				"ebook_right", R.drawable.theme_ebook_right);
		ThemeManager.setBackground(getResources(), zoomIn_image,
				"ebook_zoom_in", R.drawable.theme_ebook_zoom_in);
		ThemeManager.setBackground(getResources(), zoomOut_image,
				"ebook_zoom_out", R.drawable.theme_ebook_zoom_out);

		// An alpha of 0.5 marks a control as unavailable throughout this class; here the previous
		// button is dimmed on the first page.
		if (currentPage == 1)
			prevPage_image.setAlpha(0.5f);

		if (currentPage == totalPages)
			nextPage_image.setAlpha(0.5f);
	}

	private void updateFromModel() {
		// Example: with PageAmount 12 on first load the counter reads "1/12"; modelIsLoaded is set
		// last, so postPageChange proceeds only once totalPages and fileName are filled.
		pageCounter.setText(String.format(COUNTER_FORMAT, currentPage,
				model.PageAmount));
		totalPages = model.PageAmount;
		fileName = model.FileName;
		modelIsLoaded = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ebook, container, false);

		this.fit = (FrameLayout) v.findViewById(R.id.zoom_fit);
		this.fitHorizontal = (FrameLayout) v
				.findViewById(R.id.zoom_fit_horizontal);
		this.prevPage = (FrameLayout) v.findViewById(R.id.prev_page);
		this.nextPage = (FrameLayout) v.findViewById(R.id.next_page);
		this.zoomIn = (FrameLayout) v.findViewById(R.id.zoom_in);
		this.zoomOut = (FrameLayout) v.findViewById(R.id.zoom_out);
		this.leftEdge = v.findViewById(R.id.left_edge);
		this.rightEdge = v.findViewById(R.id.right_edge);

		this.fit_image = (ImageView) v.findViewById(R.id.zoom_fit_image);
		this.fitHorizontal_image = (ImageView) v
				.findViewById(R.id.zoom_fit_horizontal_image);
		this.prevPage_image = (ImageView) v.findViewById(R.id.prev_page_image);
		this.nextPage_image = (ImageView) v.findViewById(R.id.next_page_image);
		this.zoomIn_image = (ImageView) v.findViewById(R.id.zoom_in_image);
		this.zoomOut_image = (ImageView) v.findViewById(R.id.zoom_out_image);

		this.title = (TextView) v.findViewById(R.id.title);
		this.pageCounter = (TextView) v.findViewById(R.id.counter);
		int c = ThemeManager.getColor(getResources(), "color.base.dark.text",
				R.color.color_base_dark_text);
		title.setTextColor(c);
		pageCounter.setTextColor(c);

		imageView = (ExtendedImageView) v.findViewById(R.id.image_view);
		imageView.setOnImageZoomChangedListener(this);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// With listeners and pending callbacks removed, no page load or zoom update runs while
		// paused; onResume reattaches the listeners and reposts postPageChange.
		this.fit.setOnClickListener(null);
		this.fitHorizontal.setOnClickListener(null);
		this.prevPage.setOnClickListener(null);
		this.nextPage.setOnClickListener(null);
		this.zoomIn.setOnClickListener(null);
		this.zoomOut.setOnClickListener(null);

		this.leftEdge.setOnClickListener(null);
		this.rightEdge.setOnClickListener(null);

		handler.removeCallbacks(postPageChange);
		handler.removeCallbacks(onZoomChangedRunnable);

	}

	@Override
	public void onResume() {
		super.onResume();
		this.fit.setOnClickListener(this);
		this.fitHorizontal.setOnClickListener(this);
		this.prevPage.setOnClickListener(this);
		this.nextPage.setOnClickListener(this);
		this.zoomIn.setOnClickListener(this);
		this.zoomOut.setOnClickListener(this);

		this.leftEdge.setOnClickListener(this);
		this.rightEdge.setOnClickListener(this);

		// Trigger Page Reset Runnable which checks if data Model is loaded
		handler.post(postPageChange);

	}

	private void hidePage() {
		if (imageView == null)
			return;

		ViewPropertyAnimator anim = imageView.animate();
		anim.setDuration(500);
		// Slides the current page off-screen over 500 ms: to the right when going back, to the
		// left when going forward.
		if (slideToTheRight) {
			anim.translationX(imageView.getWidth());
		} else {
			anim.translationX(-imageView.getWidth());
		}
	}

	private void showPage() {
		if (imageView == null)
			return;

		// A nonzero X means the old page was slid away, so the view is first placed on the
		// opposite side. For example, going back the old page left toward +width and the new one
		// starts at -width. In both cases it then animates to 0.
		if (imageView.getX() != 0) {
			if (slideToTheRight) {
				imageView.setX(-imageView.getWidth());
			} else {
				imageView.setX(imageView.getWidth());
			}
		}

		ViewPropertyAnimator anim = imageView.animate();
		anim.setDuration(500);
		anim.translationX(0);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		int i = v.getId();
		if (i == R.id.zoom_in) {
			onZoomIn();

		} else if (i == R.id.zoom_out) {
			onZoomOut();

		} else if (i == R.id.zoom_fit) {
			onFitToScreen();

		} else if (i == R.id.zoom_fit_horizontal) {
			onFitToWidth();

		} else if ((i == R.id.prev_page) || (i == R.id.left_edge)) {
			if (isFirstPage())
				return;

			// Removing the pending load before reposting makes quick repeated taps load only the
			// final page; for example, two taps from page 3 within 500 ms end at page 1 with a
			// single load.
			handler.removeCallbacks(postPageChange);

			 slideToTheRight = true;

			currentPage--;
			// Button alphas and the counter update immediately, before the delayed image load
			// starts.
			prevPage_image.setAlpha(isFirstPage() ? 0.5f : 1);
			nextPage_image.setAlpha(1);

			pageCounter.setText(String.format(COUNTER_FORMAT, currentPage,
					totalPages));

			handler.postDelayed(postPageChange, POST_DELAY);

		} else if ((i == R.id.next_page) || (i == R.id.right_edge)) {
			if (isLastPage())
				return;

			handler.removeCallbacks(postPageChange);
			 slideToTheRight = false;

			currentPage++;
			nextPage_image.setAlpha(isLastPage() ? 0.5f : 1);
			prevPage_image.setAlpha(1);

			pageCounter.setText(String.format(COUNTER_FORMAT, currentPage,
					totalPages));

			handler.postDelayed(postPageChange, POST_DELAY);

		}
	}

	private boolean isLastPage() {
		return currentPage == totalPages;
	}

	private boolean isFirstPage() {
		return currentPage == 1;
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		// Loader 0 fetches the low-resolution image of currentPage and any other id fetches the
		// high-resolution one. Both build the URL from fileName and a prefix derived from the data
		// model id, so fileName must be set first, which postPageChange ensures.
		if (id == 0) {
			return new BitmapLoader(
					getActivity(),
					UrlManager.I.getLowResolutionPdfImageUrl(fileName,
							currentPage,
							StringHelper.getDynamicPrefixFromPath(getDataModel()
									.getId())));
		} else {
			return new BitmapLoader(
					getActivity(),
					UrlManager.I.getHighResolutionPdfImageUrl(fileName,
							currentPage,
							StringHelper.getDynamicPrefixFromPath(getDataModel()
									.getId())));
		}
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, final Bitmap loadedBitmap) {
		// Null results from a failed download, and bitmaps the loader already recycled, are
		// ignored, leaving the current page in place.
		if (loadedBitmap == null || loadedBitmap.isRecycled())
			return;

		if (loader.getId() == 0) {
			hidePage();

			// The swap waits 500 ms to match hidePage's animation, so the new bitmap appears after
			// the old page has slid away. The view is cleared before the old bitmap is recycled,
			// so it no longer holds that bitmap.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (isAdded()) {
						imageView.clear();
						onReleaseResources(bitmap);

						bitmap = loadedBitmap;
						imageView.setImageBitmap(bitmap);
						showPage();

						// The high-resolution load starts only after the low-resolution image is
						// shown, so a page appears quickly and is sharpened afterwards.
						getLoaderManager().restartLoader(1, null,
								DetailsEBookFragment.this);
					}
				}
			}, 500);

			// Posted with the same delay right after the swap runnable, so the remembered zoom is
			// applied to the new low-resolution image.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isAdded()) {
						imageView.zoomTo(currentZoomLevel, 100);
					}
				}
			}, 500);

		} else {
			// The high-resolution image replaces the low-resolution one in place, without the
			// slide animation, keeping the remembered zoom.
			if (isAdded()) {
				bitmap = loadedBitmap;
				imageView.setImageBitmap(bitmap);
				imageView.zoomTo(currentZoomLevel, 100);
			}
		}
	}

	protected static void onReleaseResources(Bitmap bmp) {
		if (bmp != null)
			bmp.recycle();
	}

	@Override
	public void onImageZoomChanged() {
		OnZoomChange();
	}

	public void onFitToWidth() {
		L.d(TAG, "onFitToWidth fired");
		imageView.zoomToWidth();
		// The 110 ms delay is longer than the 100 passed to the zoom calls, so button states are
		// read after the zoom request has had time to finish.
		handler.postDelayed(onZoomChangedRunnable, 110);
	}

	public void onFitToScreen() {
		L.d(TAG, "onFitToScreen fired");
		imageView.zoomToScreen(100);
		handler.postDelayed(onZoomChangedRunnable, 110);
	}

	public void onZoomIn() {
		L.d(TAG, "onZoomIn fired");
		// Each step changes the scale by 0.5; for example, zooming in from 1.0 targets 1.5.
		imageView.zoomTo(imageView.getScale() + 0.5f, 100);
		handler.postDelayed(onZoomChangedRunnable, 110);
	}

	public void onZoomOut() {
		L.d(TAG, "onZoomOut fired");
		imageView.zoomTo(imageView.getScale() - 0.5f, 100);
		handler.postDelayed(onZoomChangedRunnable, 110);
	}

	/**
	 * Dims controls that would have no effect: zoom-in at the maximum scale, zoom-out and
	 * fit-to-screen at scale 1, and fit-to-width at the width-fit scale. Exact float equality
	 * decides each case.
	 */
	public void OnZoomChange() {
		this.zoomIn_image.setAlpha(imageView.getScale() == imageView
				.getMaxZoom() ? 0.5f : 1);
		this.zoomOut_image.setAlpha(imageView.getScale() == 1 ? 0.5f : 1);

		this.fitHorizontal_image.setAlpha(imageView.getScale() == imageView
				.getFixToWidthScale() ? 0.5f : 1);
		this.fit_image.setAlpha(imageView.getScale() == 1 ? 0.5f : 1);
	}

	public void OnPageChanged() {

		// The scale is remembered only while an image is shown; before the first page loads, the
		// initial 1.0 stays.
		if (imageView.getDrawable() != null) {
			currentZoomLevel = imageView.getScale();
		}

		handler.postDelayed(onZoomChangedRunnable, 150);

		if (isAdded()) {
			// Both loaders are destroyed before loader 0 restarts, so a high-resolution load for
			// the previous page cannot deliver over the new one.
			getLoaderManager().destroyLoader(0);
			getLoaderManager().destroyLoader(1);
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}

	private static class BitmapLoader extends AsyncTaskLoader<Bitmap> {
		String url;

		public BitmapLoader(Context context, String url) {
			super(context);
			this.url = url;
		}

		@Override
		public Bitmap loadInBackground() {

			BitmapFactory.Options opt;
			try {
				opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				// Decoding starts at sample size 1, which is full resolution.
				return fetchRoughBitmap(1);
			} catch (MalformedURLException mue) {
				L.d(TAG, "MalformedURLException: " + mue.getMessage());
			} catch (IOException ioe) {
				L.d(TAG, "IOException: " + ioe.getMessage());
			}

			return null;
		}
		
		// Decodes the image, retrying with a larger sample size when memory runs out
		private Bitmap fetchRoughBitmap(float scaleFactor) throws MalformedURLException, IOException{
			
			try {
				
				InputStream stream = (new URL(url)).openStream();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = Math.round(scaleFactor);
				
				Bitmap decodedBitmap = BitmapFactory.decodeStream(
						stream, null, options);
				L.d(TAG, "decode success with scalefactor: " + options.inSampleSize);

				
				if (stream != null)
					stream.close();
				
				return decodedBitmap;
				
			} catch (OutOfMemoryError ome) {
				L.d(TAG, "OutOfMemoryError: " + ome.getMessage());
				// The sample size goes 1, 2, 3 and so on, and each attempt reads the image from a
				// freshly opened stream. Retries continue for as long as decoding runs out of
				// memory.
				return fetchRoughBitmap(scaleFactor + 1);
			}
		}

		@Override
		public void deliverResult(Bitmap data) {
			// A result that arrives after reset is recycled; a result is passed on only while the
			// loader is started, and onLoadFinished skips recycled bitmaps.
			if (isReset()) {
				onReleaseResources(data);
			}

			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			// Every start forces a fresh download; no earlier result is kept to redeliver.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		public void onCanceled(Bitmap data) {
			super.onCanceled(data);
			// A canceled load's bitmap is never shown, so it is recycled here.
			onReleaseResources(data);
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
		}
	}
}
