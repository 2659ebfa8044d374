/*
 * Plain container of view references: an overlay frame, a root view, two text views, a plain and a
 * Volley network image view, and two progress bars.
 */
package de.briredex.ife.bc.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class Holder {
	
	public FrameLayout OverlayPlaceHolder;
	public View FrameView;
	public TextView TextView;
	public TextView SubTextView;
	public ImageView OldImageView;
	public NetworkImageView ImageView;
	public ProgressBar ImageLoading;
	public ProgressBar Loading;
	
}
