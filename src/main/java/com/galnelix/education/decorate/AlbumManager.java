/*
 * Builds a view for one content item that shows up to four images and an optional voice clip, and
 * opens a picture screen when an image is tapped. initView clears the target layout, inflates
 * image_voice_view, and fills it from the item's pic, wav and wavLgth strings. Images load through
 * the given FinalBitmap at 150 by 150. A tap on the voice area passes the wav value to the
 * VoicePlayListener, and isplaying chooses between the animated gif and the still icon.
 */
package com.galnelix.education.decorate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.galnelix.education.activity.ZwyShowPictureActivity;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.phone.R;

import java.util.HashMap;

public class AlbumManager implements View.OnClickListener {
	
	Activity parent;
	FinalBitmap fb;
	
	public AlbumManager(Activity activity, FinalBitmap fb, VoicePlayListener listener) {
		this.parent = activity;
		this.fb = fb;
		this.listener = listener;
	}
	
	
	VoicePlayListener listener;
	
	/**
	 * Keyed by CommonDataInfo, so lookups rely on its equals and hashCode. Entries stay until
	 * removeView.
	 */
	HashMap<CommonDataInfo, View>viewMap = new HashMap<CommonDataInfo, View>();
	
	public void removeView() {
		viewMap.clear();
	}
	
	public void initView(LinearLayout parentView, CommonDataInfo info, boolean isplaying) {
		// Does nothing for a null layout or item. An item with neither pic nor wav still leaves
		// the layout empty, because the old children were removed first.
		if (parentView == null || info == null) {
			return;
		}
		
		if (parentView.getChildCount() > 0) {
			parentView.removeAllViews();
		}
		String pic = info.getString("pic");
		String wav = info.getString("wav");
		String wavLgth = info.getString("wavLgth");
		
		if (!TextUtils.isEmpty(wav) || !TextUtils.isEmpty(pic)) {
			
			View view = getFourImageVoiceView(pic, wav, isplaying, wavLgth);
			if (view != null) {
				viewMap.put(info, view);
				parentView.addView(view);
			}
		}
			

	}
	
	View getFourImageVoiceView(String pic, final String wav, boolean isplaying, String time) {
		
		View view = View.inflate(parent, R.layout.image_voice_view, null);
		
		View voice_view = view.findViewById(R.id.voice_view);
		voice_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCLick(wav);
				}
				
			}
		});
		 
		ImageView voice_image_view = (ImageView) view.findViewById(R.id.voice_image_view);
		
		
		TextView wavLgth_text = (TextView) view.findViewById(R.id.wavLgth_text);
		
		// A time of "12" shows 12' and a time of "0" or empty shows nothing.
		if (!TextUtils.isEmpty(time)) {
			if (!"0".equals(time)) {
				wavLgth_text.setText(time + "\'");
			}else {
				wavLgth_text.setText("");
			}
		}else {
			wavLgth_text.setText("");
		}
	
		
		GifView voice_play_gif = (GifView) view.findViewById(R.id.voice_play_gif);
		voice_play_gif.setGifImage(R.raw.left_voice_gif);
		// Without wav the whole voice area is hidden, so isplaying has no effect.
		if (TextUtils.isEmpty(wav)) {
			voice_view.setVisibility(View.GONE);
		}else {
			
			if (isplaying) {
				voice_play_gif.setVisibility(View.VISIBLE);
				voice_image_view.setVisibility(View.GONE);
			}else {
				voice_play_gif.setVisibility(View.GONE);
				voice_image_view.setVisibility(View.VISIBLE);
			}
			
			voice_view.setVisibility(View.VISIBLE);
		}
			
		ImageView imageView1,imageView2,imageView3,imageView4;

        imageView1 = (ImageView) view.findViewById(R.id.image_view1);
        imageView2 = (ImageView) view.findViewById(R.id.image_view2);
        imageView3 = (ImageView) view.findViewById(R.id.image_view3);
        imageView4 = (ImageView) view.findViewById(R.id.image_view4);
        
        // Each image view is tagged with the whole pic string rather than its own URL, so a tap
        // sends the full pipe-separated list.
        imageView1.setTag(pic);
        imageView1.setOnClickListener(this);
        imageView2.setTag(pic);
        imageView2.setOnClickListener(this);
        imageView3.setTag(pic);
        imageView3.setOnClickListener(this);
        imageView4.setTag(pic);
        imageView4.setOnClickListener(this);
        
        ImageView[] imageviews = new ImageView[]{imageView1,imageView2,imageView3,imageView4};

        String[] iamgeUrls = null;
        
        // image urls are separated by '|'
        if (!TextUtils.isEmpty(pic)) {
        	iamgeUrls = pic.split("\\|");
		}
        
        // pic "a|b" shows the first two views and hides the other two. In "a|b|c|d|e", the fifth
        // URL is never shown.
        for (int i = 0; i < 4; i++) {
        	if (iamgeUrls == null) {
        		imageviews[i].setVisibility(View.GONE);
        	}else {
        		
        		if (i < iamgeUrls.length) {
        			imageviews[i].setVisibility(View.VISIBLE);
        			
                	String iamgeUrl = iamgeUrls[i];
                	
                	fb.display(imageviews[i], iamgeUrl, 150, 150);
                	
				}else {
					imageviews[i].setVisibility(View.GONE);
				}
        	}
		}
		
		return view;
		
	}


	@Override
	public void onClick(View v) {
		
		// The tag is the pic string set in getFourImageVoiceView, and it is passed on as the
		// "content" extra.
		String tag = (String) v.getTag();
		Intent intent = new Intent();
		intent.putExtra("content", tag);
		
		intent.setClass(parent, ZwyShowPictureActivity.class);
		parent.startActivity(intent);
	}
	
	/**
	 * Callback that receives the tapped item's wav value.
	 */
	public static interface VoicePlayListener{
		public void onCLick(String ur);
	}
}
