/*
 * Shows the entries of the shared FE.myMedia collection as rows, taking count and items straight
 * from it. Binding a row also fills in missing duration, artist and title on the MyMediaItem
 * itself, using its DataModel from FE's cache once that model is loaded. Tablets show title and
 * artist separately, while phones join them into one line. Items marked not present are dimmed and
 * shown as unavailable. The row of the current audio collection is highlighted with a gradient,
 * but only while the player is not stopped.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.model.content.AudioCollectionContentModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.service.MusicService;

public class MyMediaFragmentAdapter extends AbstractAdapter {

	private static final int layout;
	/**
	 * The gradient for the highlighted row is built once in the constructor and shared by every
	 * row that is current.
	 */
	private GradientDrawable background_current;
	private final int color, color_text, color_current_text;
	static
	{
		layout = R.layout.mymedia_item;
	}

	public static class Holder {
		public TextView title, artist, type, duration;
		public View box;
		public ImageView statusImage;
	};

	public MyMediaFragmentAdapter(Context c) {
		super(c, null);
		color = ThemeManager.getColor(c.getResources(), "color.audio.track", R.color.color_audio_track);
		color_text = ThemeManager.getColor(c.getResources(), "color.audio.track.text", R.color.color_audio_track_text);
		color_current_text = ThemeManager.getColor(c.getResources(), "color.audio.track.current.text", R.color.color_audio_track_current_text);

		// The top and bottom theme colors form a vertical gradient with square corners.
		int top = ThemeManager.getColor(c.getResources(), "color.audio.track.current.gradient.starting", R.color.color_audio_track_current_gradient_starting);
		int bottom = ThemeManager.getColor(c.getResources(), "color.audio.track.current.gradient.ending", R.color.color_audio_track_current_gradient_ending);
		
		GradientDrawable tmp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
		tmp.setCornerRadius(0f);
		background_current = tmp;

	}

	@Override
	public int getCount() {
		return FE.myMedia.size();
	}

	@Override
	public MyMediaItem getItem(int position) {
		return FE.myMedia.getAtIndex(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			convertView = li.inflate(layout, null);

			holder = new Holder();
			holder.box = convertView.findViewById(R.id.box);
			// The artist view is looked up only on tablets, so holder.artist stays null on phones;
			// the null checks further down depend on this.
			if(FE.isTablet())
				holder.artist = (TextView) convertView.findViewById(R.id.mymedia_item_artist);
			holder.duration = (TextView) convertView.findViewById(R.id.mymedia_item_duration);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.current_mymedia_item_status);
			holder.title = (TextView) convertView.findViewById(R.id.mymedia_item_title);
			holder.type = (TextView) convertView.findViewById(R.id.mymedia_item_type);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		MyMediaItem item = getItem(position);
		if (item != null)
		{
			// The item's fields are overwritten here, so the shared FE.myMedia entries keep the
			// enriched values after the row is drawn.
			DataModel dataModel = FE.getDataModelFromCache(item.getCurrentId());
			if(dataModel != null && dataModel.isLoaded())
			{
				if(dataModel.contentObject() instanceof AudioCollectionContentModel)
				{
					AudioCollectionContentModel audioModel = (AudioCollectionContentModel) dataModel.contentObject();
					item.duration = audioModel.RuntimeInMilliSeconds;
					// The artist is copied from the audio model only when the item has none, or
					// has the literal text "null", and the model's artist is a real value.
					if((TextUtils.isEmpty(item.artist) || item.artist.equals("null")) && !TextUtils.isEmpty(audioModel.Artist) && !audioModel.Artist.equals("null"))
						item.artist = audioModel.Artist;
				} else if (dataModel.contentObject() instanceof VideoContentModel){
					VideoContentModel videoModel = (VideoContentModel) dataModel.contentObject();
					item.duration = videoModel.RuntimeInMilliSeconds;
				}
				// The title is filled in the same way, only when the item lacks one and the model
				// has a usable title.
				if((item.title == null || item.title.length() == 0 || item.title.equals("null")) && dataModel.getTitle() != null && dataModel.getTitle().length() > 0 && !dataModel.getTitle().equals("null"))
					item.title = dataModel.getTitle();
			}
			if (FE.isTablet()) {

				if (item.title != null && item.title.length() > 0 && !item.title.equals("null")) {
					holder.title.setText(item.title);
				} else {
					holder.title.setText("");
				}

				if (item.artist != null && item.artist.length() > 0 && !item.artist.equals("null")) {
					holder.artist.setText(item.artist);
					holder.artist.setTextColor(color_text);
					holder.artist.setVisibility(View.VISIBLE);
				} else {
					holder.artist.setText("");
					holder.artist.setVisibility(View.GONE);
				}

			} else {
				// On phones the title and artist are combined. Title "Song" with artist "Band"
				// shows "Song - Band", a title with no artist shows "Song", and a missing title
				// shows an empty line even if an artist exists.
				String title = "";
				if (item.title != null && item.title.length() > 0 && !item.title.equals("null")
						&& item.artist != null && item.artist.length() > 0 && !item.artist.equals("null")) {
					title = item.title + " - " + item.artist;
				} else if (item.title != null && item.title.length() > 0 && !item.title.equals("null")) {
					title += item.title;
				}

				holder.title.setText(title);
			}

			// The whole condition holds only when item.present is false. Such rows are drawn at
			// half opacity, show the "not available on current flight" text and a zero duration,
			// and get a disabled status image.
			if(!item.present && (dataModel == null || !dataModel.isLoaded() || !item.present)) {
				convertView.setAlpha(0.5f);
				holder.type.setText(Helper.getLanguageResource("mymedia.item.not.available.on.current.flight",
						mContext.getResources().getString(R.string.mymedia_item_not_available_on_current_flight)));
				holder.duration.setText(Helper.getTimeString(0));
				holder.statusImage.setEnabled(false);
			}
			else
			{
				convertView.setAlpha(1f);
				if(TextUtils.isEmpty(item.type))
					holder.type.setText("");
				else
				{
					// Any type other than video is labelled as audio.
					if(EnumAtomType.VIDEO.equalTo(item.type))
						holder.type.setText(Helper.getLanguageResource("my.media.movie.type.title",
								mContext.getResources().getString(R.string.my_media_movie_type_title)));
					else
						holder.type.setText(Helper.getLanguageResource("my.media.audio.type.title",
								mContext.getResources().getString(R.string.my_media_audio_type_title)));
				}
				// A duration of zero or below is shown as getTimeString(0).
				holder.duration.setText(item.duration>0?Helper.getTimeString(item.duration):Helper.getTimeString(0));
				holder.statusImage.setEnabled(true);
			}

				// Colors and backgrounds are set in both branches, because a recycled view may
				// still carry the highlight from an earlier position.
				if(isCurrent(item.getCurrentId()))
				{
					UIUtils.setBackground(holder.box, background_current);
					holder.title.setTextColor(color_current_text);
					holder.duration.setTextColor(color_current_text);
					holder.type.setTextColor(color_current_text);
					if(holder.artist != null)
						holder.artist.setTextColor(color_current_text);
					ThemeManager.setBackground(mContext.getResources(), holder.statusImage, "mymedia_current_item.9", R.drawable.theme_mymedia_current_item);
				} else {
					holder.box.setBackgroundColor(color);

					holder.title.setTextColor(color_text);
					holder.duration.setTextColor(color_text);
					holder.type.setTextColor(color_text);
					if(holder.artist != null)
						holder.artist.setTextColor(color_text);
					ThemeManager.setBackground(mContext.getResources(), holder.statusImage, "mymedia_item.9", R.drawable.theme_mymedia_item);
				}
		}

		return convertView;
	}

	/**
	 * A row counts as current when its ID equals FE's current audio collection ID and the player
	 * state is anything other than Stopped. A null current ID means no row is current.
	 */
	private boolean isCurrent(String mediaId) {
        boolean isCurrent = FE.currentAudioCollectionId() != null && mediaId.equals(FE.currentAudioCollectionId());
        isCurrent = isCurrent && FE.audioPlayerState() != MusicService.State.Stopped;
		return isCurrent;
	}
}
