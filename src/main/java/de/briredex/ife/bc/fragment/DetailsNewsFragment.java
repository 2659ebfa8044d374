/*
 * Shows a news feed as a grid and, when an entry is tapped, swaps the grid for a scrollable detail
 * view of that entry. onActivityCreated reads the feed URL from the data model's content object
 * and queues a Volley request. A non-empty result replaces feedList and refreshes the adapter; an
 * empty list or a network error shows the host activity's unexpected-error dialog. Tapping a cell
 * calls showFeedItem, which fills the detail views, starts the image load and records the index; a
 * back press undoes this before deferring to the base class. An overlay blocks the grid while news
 * is off, chosen in onResume from FE.News_ON.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.TextMessageDialogBase;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.NewsFeedItemModel;
import de.briredex.ife.bc.model.content.NewsfeedContentModel;
import de.briredex.ife.bc.network.NewsFeedItemRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays news feed.
 */
@SuppressLint("ClickableViewAccessibility")
public class DetailsNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Used both as the log tag and as the Volley request tag, so cancelAll(TAG) cancels every queued
   * request carrying this string.
   */
  private final static String TAG = "DetailsNewsFragment";

  /**
   * Created once in onActivityCreated and kept if the fragment instance outlives its view; it
   * reads feedList directly rather than holding its own copy.
   */
  private NewsFeedAdapter adapter;
  private View newsOff;

  /**
   * Stays null until the first successful load, and the adapter treats null as an empty feed;
   * later loads refill this same instance.
   */
  private List<NewsFeedItemModel> feedList;
  private ScrollView newsFeedItemContainer;
  private NetworkImageView feedItemImage;
  private TextView feedItemTitle;
  private TextView feedItemDate;
  private TextView feedItemSummary;
  private GridView newsFeedGrid;

  private View feedItemImageParent;

  private ProgressBar feedItemImageLoadingProgress;
  /**
   * Together with currentFeedItemIndex this records whether the detail view is open and which
   * entry it shows; the index is -1 while the grid is visible.
   */
  private boolean isFeedItemShown;

  private int currentFeedItemIndex = -1;
  @Deprecated
  public static class FeedItem {
    public String date;
    public String imageLink;
    public String summary;
    public String time;
    public String title;
  }

  /**
   * Both a null or empty list and a network error lead to onFeedsLoadError, so an empty feed is
   * reported the same way as a failed request.
   */
  private void getNewsFeedItems(String url) {
    Request<?> request = FE.getApplicationQueue()
        .add(new NewsFeedItemRequest(url, new Response.Listener<List<NewsFeedItemModel>>() {
      @Override
      public void onResponse(List<NewsFeedItemModel> items) {
        if (items != null && items.size() > 0) {
          onFeedsSuccessfullyLoaded(items);
        } else {
          // list is null or empty
          onFeedsLoadError();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        onFeedsLoadError();
      }
    }));
    request.setTag(TAG);
  }

  /**
   * Any other request still pending under TAG is cancelled first, so it cannot overwrite this list
   * when it arrives later.
   */
  private void onFeedsSuccessfullyLoaded(List<NewsFeedItemModel> feeds) {
    FE.getApplicationQueue().cancelAll(TAG);
    if (feedList == null) {
      feedList = new ArrayList<NewsFeedItemModel>();
    } else {
      feedList.clear();
    }
    feedList.addAll(feeds);
    adapter.notifyDataSetChanged();
  }

  private void onFeedsLoadError() {
    // The response may arrive after the fragment has been detached; the cast then requires the
    // host activity to be a TextMessageDialogBase.
    if (getActivity() == null) return;
    ((TextMessageDialogBase) getActivity()).showUnexpectedErrorDialog();
  }

  @Override
  public boolean onBackPressed() {
    L.i(TAG, "onBackPressed");
    // While the detail view is open, a back press only returns to the grid and resets the detail
    // state, returning false instead of delegating to the base class.
    if (!isFeedItemShown) {
      return super.onBackPressed();
    } else {
      newsFeedItemContainer.setVisibility(View.GONE);
      newsFeedGrid.setVisibility(View.VISIBLE);
      clearNewsFeedItemView();
      currentFeedItemIndex = -1;
      isFeedItemShown = false;
      return false;
    }
  }

  /**
   * Resets the detail view so the next entry opens scrolled to the top, with empty texts and the
   * spinner showing; setting a null URL clears the image still held by the NetworkImageView.
   */
  private void clearNewsFeedItemView() {
    newsFeedItemContainer.scrollTo(0, 0);
    feedItemTitle.setText("");
    feedItemSummary.setText("");
    feedItemDate.setText("");
    feedItemImageLoadingProgress.setVisibility(View.VISIBLE);
    feedItemImage.setVisibility(View.VISIBLE);
    feedItemImage.setImageUrl(null, ImageManager.getInstance().getImageLoader());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    L.i(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
    // The grid is a new view after each onCreateView, so the adapter is attached again even when
    // it already exists.
    if (adapter == null) adapter = new NewsFeedAdapter(getActivity());
    newsFeedGrid.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    // Nothing is loaded unless the content object is a NewsfeedContentModel with a non-empty
    // FeedUrl; the grid then stays empty.
    if (getDataModel().contentObject() instanceof NewsfeedContentModel) {
      NewsfeedContentModel model = (NewsfeedContentModel) getDataModel().contentObject();
      if ((model != null) && !TextUtils.isEmpty(model.FeedUrl)) {
        getNewsFeedItems(model.FeedUrl);
        // When this instance still remembers an open entry, that entry is shown again right away
        // using the stored index.
        if(isFeedItemShown) {
          showFeedItem(currentFeedItemIndex);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    L.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);
  }

  private NetworkImageView documentBG;
  private TextView documentTitle;
  private TextView documentSubTitle;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    L.i(TAG, "onCreateView");
    final View v = inflater.inflate(R.layout.news_feed_list, container, false);

    newsFeedGrid = (GridView) v.findViewById(R.id.news_items_list);
    newsFeedItemContainer = (ScrollView) v.findViewById(R.id.news_item_content);
    feedItemImage = (NetworkImageView) v.findViewById(R.id.feed_item_image);
    feedItemImageLoadingProgress = (ProgressBar) v.findViewById(R.id.image_in_progress);
    feedItemTitle = (TextView) v.findViewById(R.id.feed_item_title);
    feedItemDate = (TextView) v.findViewById(R.id.feed_item_date);
    feedItemSummary = (TextView) v.findViewById(R.id.feed_item_summary);

    // The header views exist only in the tablet layout; on phones documentBG, documentTitle and
    // documentSubTitle stay null.
    if (FE.isTablet()) {
      documentBG = (NetworkImageView) v.findViewById(R.id.document_bg);
      loadBackgroundImage(documentBG);
      ThemeManager.setBackground(getResources(), v.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);
      if (getDataModel().getTitle() != null) {
        documentTitle = (TextView) v.findViewById(R.id.document_title);
        documentTitle.setText(getDataModel().getTitle());
        ThemeManager.setThemeSizeToTextView(documentTitle, "detail.title.text.size");
      }
      if (getDataModel().getSubTitle() != null) {
        documentSubTitle = (TextView) v.findViewById(R.id.document_subtitle);
        documentSubTitle.setText(getDataModel().getSubTitle());
        ThemeManager.setThemeSizeToTextView(documentSubTitle, "detail.subtitle.text.size");
      }
      // Colours are applied only to headers that were found above, which happens only when the
      // model has a title or subtitle.
      if (documentTitle != null) {
        documentTitle.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
      }
      if (documentSubTitle != null) {
        documentSubTitle.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
      }
    }

    newsOff = v.findViewById(R.id.news_off);

    newsOff.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    });

    // Giving the overlay a click listener makes it clickable, so it consumes taps that would
    // otherwise reach the grid beneath it; the touch listener returns false so that click handling
    // still runs.
    newsOff.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        L.d("newsOff handle click event");
      }
    });

    TextView newsTitle = (TextView) v.findViewById(R.id.news_off_title);
    newsTitle.setText(Helper.getLanguageResource(getActivity(), R.string.news_feed_off_title, "news.feed.off.title"));

    // Hidden when an image fails to load and shown again only by a successful image response.
    feedItemImageParent = v.findViewById(R.id.feed_item_image_parent);
    return v;
  }

  /**
   * Depends on newsOff, which is assigned in onCreateView, so this must not run before the view
   * exists.
   */
  @Override
  public void NEWS_ON() {
    super.NEWS_ON();
    newsOff.setVisibility(View.GONE);
  }

  @Override
  public void NEWS_OFF() {
    super.NEWS_OFF();
    newsOff.setVisibility(View.VISIBLE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    L.i(TAG, "onDestroy");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    L.i(TAG, "onDestroyView");
  }

  /**
   * The item click listener is removed here and restored in onResume, so taps are not handled
   * while paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    L.i(TAG, "onPause");
    clearListeners();
  }

  @Override
  public void onResume() {
    super.onResume();
    L.i(TAG, "onResume");
    initListeners();
    // The overlay state is taken again from FE.News_ON on every resume.
    if (FE.News_ON) {
      this.NEWS_ON();
    } else {
      this.NEWS_OFF();
    }
  }

  private void clearListeners() {
    newsFeedGrid.setOnItemClickListener(null);
  }

  private void initListeners() {
    newsFeedGrid.setOnItemClickListener(this);
  }

  public DetailsNewsFragment() {
    super();
  }

  /**
   * Caches the views of one grid cell in the cell's tag; summary is set only on tablets.
   */
  private static class Holder {
    TextView title;
    TextView date;
    TextView summary;
    TextView readMore;
  }

  private class NewsFeedAdapter extends BaseAdapter {

    private final int layout = R.layout.news_feed_list_item;
    private LayoutInflater inflater;
    private Context mContext;

    public NewsFeedAdapter(Context cx) {
      super();
      this.mContext = cx;
      inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // Before the first load the grid reports zero cells.
      if (feedList == null) return 0;
      return feedList.size();
    }

    @Override
    public NewsFeedItemModel getItem(int position) {
      if (feedList == null) return null;
      return feedList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * The read-more colour and text never change, so they are set only when a cell is first
     * inflated; recycled cells just get new item data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder h;
      View v = convertView;
      if (v == null) {
        v = inflater.inflate(layout, null);
        h = new Holder();
        h.title = (TextView) v.findViewById(R.id.feed_item_title);
        h.date = (TextView) v.findViewById(R.id.feed_item_date);
        // On phones h.summary stays null and is only used inside the matching tablet check below.
        if (FE.isTablet()) {
          h.summary = (TextView) v.findViewById(R.id.feed_item_summary);
        }
        h.readMore = (TextView) v.findViewById(R.id.feed_item_read_more);
        int color = ThemeManager.getColor(getResources(), "color.news.read.more", R.color.color_news_read_more);
        h.readMore.setTextColor(color);
        v.findViewById(R.id.feed_item_read_more_underline).setBackgroundColor(color);
        h.readMore.setText(Helper.getLanguageResource(mContext, R.string.news_feed_read_more, "news.feed.read.more"));
        v.setTag(h);

      } else {
        h = (Holder) v.getTag();
      }

      final NewsFeedItemModel item = getItem(position);
      h.title.setText(item.title);
      // Below API level 14 the title is one ellipsized line. Otherwise setLines(1) sets both
      // minimum and maximum to one line, and setMaxLines(2) then raises the maximum, so the title
      // takes one or two lines.
      if (Build.VERSION.SDK_INT < 14) {
        h.title.setSingleLine(true);
        h.title.setLines(1);
        h.title.setMaxLines(1);
        h.title.setEllipsize(TextUtils.TruncateAt.END);
      } else {
        h.title.setSingleLine(false);
        h.title.setLines(1);
        h.title.setMaxLines(2);
        h.title.setEllipsize(TextUtils.TruncateAt.END);
      }
      // The date is rendered bold and followed by a non-breaking space and the time, for example
      // "<b>date</b>&nbsp;time".
      h.date.setText(Html.fromHtml("<b>" + item.date + "</b>&nbsp;" + item.time));

      // On tablets the summary always takes exactly two lines, ellipsized at the end.
      if (FE.isTablet()) {
        h.summary.setText(item.summary);
        h.summary.setSingleLine(false);
        h.summary.setLines(2);
        h.summary.setMaxLines(2);
        h.summary.setEllipsize(TextUtils.TruncateAt.END);
      }
      return v;
    }

  }

  /**
   * Requires feedList to be loaded and position to be within it. An empty imageLink hides both
   * image and spinner; otherwise the load runs through the shared ImageLoader and its result goes
   * to imageListener.
   */
  public void showFeedItem(int position) {
    final NewsFeedItemModel item = feedList.get(position);
    feedItemTitle.setText(item.title);
    feedItemSummary.setText(item.summary);
    feedItemDate.setText(Html.fromHtml("<b>" + item.date + "</b>&nbsp;" + item.time));

    if (!TextUtils.isEmpty(item.imageLink)) {
      feedItemImage.setVisibility(View.VISIBLE);
      feedItemImageLoadingProgress.setVisibility(View.VISIBLE);
      ImageManager.getInstance().getImageLoader().get(item.imageLink, imageListener);
    } else {
      feedItemImage.setVisibility(View.GONE);
      feedItemImageLoadingProgress.setVisibility(View.GONE);
    }

    newsFeedItemContainer.setVisibility(View.VISIBLE);
    newsFeedGrid.setVisibility(View.GONE);

    // Stored so onBackPressed can return to the grid and onActivityCreated can reopen the same
    // entry.
    currentFeedItemIndex = position;
    isFeedItemShown = true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    showFeedItem(position);
  }

  /**
   * One listener serves all detail images. Volley's ImageLoader may call onResponse first with
   * isImmediate true and a null bitmap when the image is not cached, and again once it arrives.
   */
  private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
      // On error the whole image area is hidden, parent included; clearNewsFeedItemView does not
      // restore the parent, so it stays hidden until a later image succeeds.
      feedItemImageParent.setVisibility(View.GONE);
      feedItemImage.setImageUrl(null, ImageManager.getInstance().getImageLoader());
      feedItemImage.setVisibility(View.GONE);
      feedItemImageLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
      // The bitmap is stored in ImageManager under its URL before that URL is handed to the
      // NetworkImageView, which loads it through the same ImageLoader.
      if (response.getBitmap() != null) {
        ImageManager.getInstance().putDefaultImageForKey(response.getRequestUrl(), response.getBitmap());
        feedItemImage.setImageUrl(response.getRequestUrl(), ImageManager.getInstance().getImageLoader());
        feedItemImageParent.setVisibility(View.VISIBLE);
      } else {
        feedItemImage.setImageUrl(null, ImageManager.getInstance().getImageLoader());
      }
      feedItemImageLoadingProgress.setVisibility(View.GONE);
    }
  };
}
