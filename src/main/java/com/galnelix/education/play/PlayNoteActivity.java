/*
 * Hosts two note pages in a ViewPager: page 0 shows the user's own notes through
 * PlayMyNoteActivity, and page 1 shows classmates' notes through PlayOtherNoteActivity. onCreate
 * stores the course and section IDs in static fields, which the page models read when they fetch.
 * initView gives each model its own inflated view and then calls attach and onCreate on it.
 * Selecting a page calls that model's onResume and restyles the two tab headers, and the activity
 * forwards its own onResume and onDestroy to the models. The add button sends the user either to
 * LoginActivity or to AddEditActivity with add_type 2.
 */
package com.galnelix.education.play;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.activity.AddEditActivity;
import com.galnelix.education.activity.LoginActivity;
import com.galnelix.education.activity.SuperActivity;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程播放时的笔记
 */
public class PlayNoteActivity extends SuperActivity {

    /**
     * viewsCache, mModels and tabsCache share indexes: entry i in each belongs to page i.
     */
    ViewPager mViewPager;
    List<View> viewsCache = new ArrayList<View>();
    List<ModelBase> mModels = new ArrayList<ModelBase>();
    List<TopHolder> tabsCache = new ArrayList<TopHolder>();

    /**
     * Static so the page models can read them without a reference to this activity; a later
     * instance overwrites them.
     */
    public static String courseID;
    public static String sectionID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any model exists, since the models read these fields in their fetch threads.
        courseID = getIntent().getStringExtra("courseID");
        sectionID = getIntent().getStringExtra("sectionID");
        setContentView(R.layout.play_note_view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back_image) {
            finish();
        }
    }

    @Override
    public void initTitle() {
        TextView title_text = (TextView) findViewById(R.id.title_text);
        String section_title = getIntent().getStringExtra("section_title");
        title_text.setText(section_title);
        findViewById(R.id.title_back_image).setOnClickListener(this);
    }

    Button addNoteButto;

    @Override
    public void initView() {
        addNoteButto = (Button) findViewById(R.id.add_note);
        addNoteButto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not signed in: opens the login screen instead of the editor.
                if(UserDataManager.getInstance().isLogin() == false){
                    Intent intent = new Intent();
                    intent.setClass(PlayNoteActivity.this, LoginActivity.class);
                    startActivity(intent);
                    ZwyCommon.showToast("请登录");
                }else{
                    Intent intent = new Intent();
                    // add_type 2 is the value PlayMyNoteActivity's receiver reloads on.
                    intent.putExtra("add_type", 2);
                    intent.putExtra("CourseID", courseID);
                    intent.putExtra("SectionID", sectionID);
                    intent.setClass(PlayNoteActivity.this,
                            AddEditActivity.class);
                    startActivity(intent);
                }

            }
        });
        // Two copies of the same layout, so each model finds its widgets only inside its own copy.
        viewsCache.add(getLayoutInflater().inflate(
                R.layout.course_detail_model3, null));
        viewsCache.add(getLayoutInflater().inflate(
                R.layout.course_detail_model3, null));

        initTopHodler();
        ModelBase mif = new PlayMyNoteActivity();
        // attach must come before onCreate, because the model's view setup reads the content view
        // and parent passed here.
        mif.attach(this, viewsCache.get(0));
        mif.onCreate(null);
        mModels.add(mif);

        mif = new PlayOtherNoteActivity();
        mif.attach(this, viewsCache.get(1));
        mif.onCreate(null);
        mModels.add(mif);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // The listener's constructor calls onPageSelected(0), which calls mModels.get(0).onResume,
        // so mModels must be filled before this line.
        mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
        mViewPager.setAdapter(new MainPageAdapter());
    }

    /**
     * Headers are added in page order, so index 0 and 1 in tabsCache match the pager pages;
     * tapping a header selects its page.
     */
    private void initTopHodler() {

        View parentView = findViewById(R.id.title_item_view1).findViewById(
                R.id.item_view);

        TopHolder holder = new TopHolder(parentView, "我的笔记");
        tabsCache.add(holder);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        parentView = findViewById(R.id.title_item_view2).findViewById(
                R.id.item_view);
        holder = new TopHolder(parentView, "同学笔记");
        tabsCache.add(holder);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

    }

    class MainPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewsCache.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached and stays in viewsCache, so re-showing the page reuses the
            // same view and model state.
            container.removeView(viewsCache.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewsCache.get(position));
            return viewsCache.get(position);
        }
    }

    class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

        int pos_rec = 0;

        public MainOnPageChangeListener() {
            onPageSelected(0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Every page switch calls the model's onResume, so returning to page 0 reloads it when
            // PlayMyNoteActivity.needreload is set.
            mModels.get(position).onResume();
            for (int i = 0; i < tabsCache.size(); i++) {
                if (position == i) {
                    tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);
                    tabsCache.get(i).title
                            .setTextColor(ZwyContextKeeper
                                    .getInstance()
                                    .getResources()
                                    .getColor(R.color.title_item_text_color));

                } else {
                    // INVISIBLE rather than GONE keeps the underline's space, so the headers do
                    // not shift when the selection changes.
                    tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
                    tabsCache.get(i).title
                            .setTextColor(ZwyContextKeeper.getInstance()
                                    .getResources()
                                    .getColor(R.color.color_black));
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the page being shown is resumed.
        mModels.get(mViewPager.getCurrentItem()).onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets each model release what it holds; PlayMyNoteActivity unregisters its receiver and
        // quits its worker thread here.
        for (ModelBase model : mModels) {
            model.onDestroy();
        }
    }
}
