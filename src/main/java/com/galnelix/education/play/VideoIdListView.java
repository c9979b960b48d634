/*
 * Builds a list row in code: a single-line black label showing a video id, centred vertically at
 * the left, and a 25 dp image from the given resource, pinned to the right edge, with a 48 dp
 * minimum height.
 */
package com.galnelix.education.play;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VideoIdListView extends RelativeLayout
{
    private TextView videoIdView;

    /**
     * Fixed view id given to the label, so it can be looked up by id.
     */
    private final int VIDEOIDVIEW_ID = 5000001;

    private ImageView imageView;

    public VideoIdListView(Context context, String videoId, int imageId)
    {
        super(context);

        videoIdView = new TextView(context);
        videoIdView.setText(videoId);
        videoIdView.setId(VIDEOIDVIEW_ID);
        // The plain setTextSize overload uses sp units.
        videoIdView.setTextSize(16);
        videoIdView.setTextColor(Color.BLACK);
        // Padding values here are raw pixels, unlike the sizes passed through ParamsUtil.dpToPx,
        // so the spacing changes with screen density.
        videoIdView.setPadding(0, 10, 0, 0);
        videoIdView.setSingleLine();

        imageView = new ImageView(context);
        imageView.setImageResource(imageId);
        imageView.setPadding(0, 10, 10, 0);

        RelativeLayout.LayoutParams videoIdLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoIdLayoutParams.addRule(CENTER_VERTICAL);
        addView(videoIdView, videoIdLayoutParams);

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                ParamsUtil.dpToPx(context, 25), ParamsUtil.dpToPx(context, 25));
        imageLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        imageLayoutParams.addRule(CENTER_VERTICAL);
        addView(imageView, imageLayoutParams);

        setMinimumHeight(ParamsUtil.dpToPx(context, 48));

        setPadding(10, 10, 10, 10);
    }
}
