/*
 * Shows the signed-in user's courses as a paged, pull-to-refresh list, with a sign-in or empty
 * placeholder when there is nothing to show. The host calls attach, then onCreate to bind the
 * views, and onResume to reset to the first page and load it. getMore fetches one page on a worker
 * thread and posts the reply back to the UI thread. There the reply is appended to dataList and
 * copied into the adapter. The fields page, isLoading and dataList are shared by the pull
 * gestures, the refresh button and that reply. The scroll listener records the first visible row
 * so that a reload can restore the position.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class MyCoursesItem implements ModelBase, View.OnClickListener, XListView.IXListViewListener {
    Activity mParent;
    View mContentView;
    View loading_view;
    XListView x_list;
    View list_view;

    Adapter adapter;
    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    UserDataManager userDataManager;
    ProgressDialogManager progressDialogManager;
    /**
     * Number of the last page requested. 0 means nothing is loaded yet, so the next getMore asks
     * for page 1.
     */
    int page;
    /**
     * Page size sent with each request. A reply shorter than this marks the last page.
     */
    int size = 10;
    /**
     * Set on the UI thread before a request starts and cleared when its reply is handled. Every
     * load goes through getMore, which checks it first.
     */
    boolean isLoading = false;
    View refresh_view;
    ImageView refresh_image;
    TextView notification_text;
    boolean isloaded = false;
    /**
     * First visible row. LvScrollEvent keeps it up to date, and it is reapplied after each reply
     * so that appending a page does not jump the list.
     */
    int index = 0;

    /**
     * Must run before onCreate, because initView looks up every view in the content view stored
     * here.
     */
    @Override
    public void attach(Activity aParent, View aContentView) {
        this.mParent = aParent;
        this.mContentView = aContentView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        userDataManager = UserDataManager.getInstance();
        initView();
    }

    /**
     * Pull-up loading starts disabled and is turned on only once a full page has arrived. The
     * adapter is created empty, and items reach it only through updateListView.
     */
    private void initView() {
        loading_view = mContentView.findViewById(R.id.loading_view);
        refresh_view = mContentView.findViewById(R.id.refresh_view);
        refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
        refresh_image.setOnClickListener(this);
        notification_text = (TextView) mContentView.findViewById(R.id.notification_text);

        x_list = (XListView) mContentView.findViewById(R.id.x_list);
        x_list.setXListViewListener(this);
        x_list.setDivider(null);
        x_list.setPullLoadEnable(false);
        adapter = new Adapter();
        x_list.setAdapter(adapter);

        list_view = mContentView.findViewById(R.id.list_view);

        x_list.setOnScrollListener(new LvScrollEvent());

    }

    private void initData() {
        getMore();
    }

    private void getMore() {
        // Only one request runs at a time. A pull gesture made during a load is refused. The stop
        // calls clear the header or footer indicator that this gesture started. A reset made
        // meanwhile (page back to 0) drops the running request's reply, and the list loads again
        // from page 1.
        if (isLoading) {
            x_list.stopLoadMore();
            x_list.stopRefresh();

            ZwyCommon.showToast("正在加载...");
        } else {

            // When signed out, no request is made and page is not advanced. Only the sign-in
            // placeholder is shown.
            if (!userDataManager.isLogin()) {
                showEmptyView();
                loading_view.setVisibility(View.GONE);
                isLoading = false;
            } else {
                isLoading = true;
                // page is advanced before the request, and loadPage keeps the number this request
                // belongs to. The reply compares the two to detect a reset.
                page++;
                final int loadPage = page;
                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the UI thread. An empty or null reply is treated below as a
                        // failed request.
                        final String res = NetDataManager.getMyCourse(userDataManager.getUserId() + "", page, size);
                        // All view and list changes happen back on the UI thread, which keeps them
                        // in order with the pull and click callbacks.
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                if (page != loadPage) {
                                    isLoading = false;
                                    getMore();
                                    return;
                                }
                                // Every reply that is kept clears the loading view, the loading
                                // flag and both pull indicators, whatever its outcome.
                                loading_view.setVisibility(View.GONE);
                                isLoading = false;
                                x_list.stopLoadMore();
                                x_list.stopRefresh();
                                if (progressDialogManager != null) {
                                    progressDialogManager.cancelWaiteDialog();
                                }
                                if (TextUtils.isEmpty(res)) {
                                    // A failure rolls page back so the same page is asked for
                                    // again. A failed load of page 3 leaves page at 2, and the
                                    // next load-more requests 3 again.
                                    page--;
                                    ZwyCommon.showToast("数据获取失败，请稍后重试");
                                } else {
                                    CommonDataInfo resultInfo = new CommonDataInfo(res);
                                    JSONArray jsonArray = resultInfo.getJSONArray("courseList");
                                    if (null != jsonArray) {
                                        List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
                                        if (resultList != null && resultList.size() > 0) {
                                            dataList.addAll(resultList);

                                            // With size 10, a reply of 7 courses marks the end and
                                            // disables pull-up. Exactly 10 keeps pull-up on, and
                                            // if the next page then comes back empty, the branch
                                            // below turns it off.
                                            if (resultList.size() < size) {
                                                x_list.setPullLoadEnable(false);
                                            } else {
                                                x_list.setPullLoadEnable(true);
                                            }
                                        } else {
                                            x_list.setPullLoadEnable(false);
                                            ZwyCommon.showToast("没有数据");
                                        }
                                    } else {
                                        // No courseList means the server reported an error. page
                                        // is rolled back as for a failed request. The message
                                        // looked up from resultCode in msgMap wins over the
                                        // server's resultMsg, and nothing is shown if both are
                                        // empty.
                                        x_list.setPullLoadEnable(false);
                                        page--;
                                        String resultMsg = resultInfo.getString("resultMsg");
                                        String resultCode = resultInfo.getString("resultCode");
                                        String msg = NetDataManager.msgMap.get(resultCode);
                                        if (TextUtils.isEmpty(msg)) {
                                            if (!TextUtils.isEmpty(resultMsg)) {
                                                ZwyCommon.showToast(resultMsg);
                                            }
                                        } else {
                                            ZwyCommon.showToast(msg);
                                        }
                                    }
                                }
                                // Runs on success and failure alike. The adapter gets everything
                                // loaded so far, which also decides between the list and the
                                // placeholder.
                                adapter.updateListView(dataList);
                                // Restores the row that was at the top before the update.
                                x_list.setSelection(index);
                            }
                        });
                    }

                }.start();
            }
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {
        // Each resume starts over by clearing dataList and page and requesting page 1. The adapter
        // keeps showing its own copy until the reply arrives.
        page = 0;
        dataList.clear();
        initData();
        isloaded = true;
    }

    @Override
    public void onClick(View v) {
        // Only the placeholder image is handled here. When signed out, it shows the sign-in
        // placeholder and opens LoginActivity. When signed in, it reloads from page 1.
        if (v.getId() == R.id.refresh_image) {
            if (!userDataManager.isLogin()) {
                ZwyCommon.showToast("请先登录");
                showEmptyView();
                loading_view.setVisibility(View.GONE);
                isLoading = false;
                Intent infoIntent = new Intent();
                infoIntent.setClass(mParent, LoginActivity.class);
                mParent.startActivity(infoIntent);
            } else {
                refreshData();
            }
        }
    }

    /**
     * Swaps the placeholder for the loading view before resetting to page 1. The reply hides the
     * loading view again.
     */
    private void refreshData() {
        refresh_view.setVisibility(View.GONE);

        loading_view.setVisibility(View.VISIBLE);
        dataList.clear();
        page = 0;
        getMore();
    }

    /**
     * Hides the list and picks the placeholder's image and text by sign-in state, so the same view
     * serves as a sign-in prompt and as tap-to-refresh.
     */
    public void showEmptyView() {

        list_view.setVisibility(View.GONE);

        if (!userDataManager.isLogin()) {
            refresh_image.setImageResource(R.drawable.login_no_login);
            notification_text.setText("请先登录");
        } else {
            refresh_image.setImageResource(R.drawable.default_no_data_search);
            notification_text.setText("没有数据,点击刷新");
        }

        refresh_view.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {

        list_view.setVisibility(View.VISIBLE);
        refresh_view.setVisibility(View.GONE);
    }

    /**
     * Pull-down gesture. It makes the same reset as a resume, discarding loaded pages and
     * requesting page 1.
     */
    @Override
    public void onRefresh() {
        dataList.clear();
        page = 0;
        getMore();
    }

    /**
     * Pull-up gesture. It requests page + 1 and appends the result.
     */
    @Override
    public void onLoadMore() {
        getMore();
    }

    /**
     * Holds its own copy of the rows, separate from dataList. Clearing dataList for a reset
     * therefore leaves the visible list unchanged until updateListView runs.
     */
    class Adapter extends BaseAdapter {
        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
        FinalBitmap fb = FinalBitmapManager.getFinalBitmap();

        public Adapter() {
            super();
        }

        /**
         * Replaces the rows with the given list, treating null as empty, and shows the placeholder
         * when no rows remain.
         */
        public void updateListView(List<CommonDataInfo> list) {
            this.list.clear();
            if (null != list) {
                this.list.addAll(list);
            }
            if (null != this.list && this.list.size() > 0) {
                hideEmptyView();
            } else {
                showEmptyView();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the Holder kept in the view's tag. Every field and the click
         * listener are set again on each call, so a reused view never shows a previous course.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (null == convertView) {
                holder = new Holder();
                convertView = View.inflate(mParent, R.layout.my_course_item_view, null);

                holder.click_view = convertView.findViewById(R.id.click_view);
                holder.CourseTitle = (TextView) convertView.findViewById(R.id.CourseTitle);
                holder.Teacher = (TextView) convertView.findViewById(R.id.Teacher);
                holder.CreateUser = (TextView) convertView.findViewById(R.id.CreateUser);
                holder.course_state_view = (TextView) convertView.findViewById(R.id.course_state_view);
                holder.CoverImageUrl = (ImageView) convertView.findViewById(R.id.CoverImageUrl);
                holder.progress_text = (TextView) convertView.findViewById(R.id.progress_text);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            CommonDataInfo info = list.get(position);

            final String CourseId = info.getString("courseID") + "";
            String CoverImageUrl = info.getString("coverImageUrl");
            String CourseTitle = info.getString("courseTitle");
            String Teacher = info.getString("teacher");
            String CreateUser = info.getString("createUser");

            // courseSche is a percentage text, and the percent sign is stripped before parsing, so
            // "45.5%" gives 45.5. Any exception while stripping or parsing leaves the value at 0.
            String CourseSche = info.getString("courseSche");
            float CourseScheFloat = 0;
            try {
                CourseScheFloat = Float.valueOf(CourseSche.replaceAll("%", ""));
            } catch (Exception e) {
            }

            // Picks the state button by progress. 100 or more reads as review and is capped at
            // 100, exactly 0 reads as start, and anything else reads as continue. For example,
            // 45.5 shows "45.5%" with the bar at 45.
            if (CourseScheFloat >= 100) {
                holder.course_state_view.setBackgroundResource(R.drawable.icon_review);
                holder.course_state_view.setText("复习");
                CourseScheFloat = 100;
            } else if (CourseScheFloat == 0) {
                holder.course_state_view.setBackgroundResource(R.drawable.icon_start);
                holder.course_state_view.setText("开始");
            } else {
                holder.course_state_view.setBackgroundResource(R.drawable.icon_continue);
                holder.course_state_view.setText("继续");
            }
            holder.progress_text.setText(CourseScheFloat + "%");
            holder.progressBar.setProgress((int) CourseScheFloat);

            // A row without a cover has its image cleared, so a recycled view does not keep
            // another course's cover.
            if (!TextUtils.isEmpty(CoverImageUrl)) {
                fb.display(holder.CoverImageUrl, CoverImageUrl);
            } else {
                holder.CoverImageUrl.setImageDrawable(null);
            }

            holder.CourseTitle.setText(CourseTitle);
            holder.Teacher.setText("主讲:" + Teacher);
            holder.CreateUser.setText("发布者:" + CreateUser);

            // The listener captures this row's courseID and opens CourseDetailActivity with it as
            // an extra.
            holder.click_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("courseID", CourseId);
                    intent.setClass(mParent, CourseDetailActivity.class);
                    mParent.startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder {
            TextView CourseTitle, Teacher, CreateUser, course_state_view, progress_text;
            ImageView CoverImageUrl;
            ProgressBar progressBar;
            View click_view;
        }

        /**
         * Maps a score to five star images. The score is truncated to an int and halved, so "7.5"
         * gives 7 and then 3 full stars followed by 2 empty ones. Average_view must have at most
         * five ImageView children, one per entry in res.
         */
        private void initStarView(String Average, LinearLayout Average_view) {
            if (!TextUtils.isEmpty(Average)) {
                float AverageFloat = 0;
                try {
                    AverageFloat = Float.valueOf(Average);
                } catch (Exception e) {
                }
                int[] res = new int[5];
                int fullCount = (int) AverageFloat / 2;
                int remainder = (int) AverageFloat % 2;
                int i = 0;
                for (i = 0; i < 5; i++) {
                    if (i < fullCount) {
                        res[i] = R.drawable.full_star;
                    } else {
                        res[i] = R.drawable.null_star;
                    }
                }
                for (i = 0; i < Average_view.getChildCount(); i++) {
                    ImageView star_image = (ImageView) Average_view.getChildAt(i);
                    star_image.setImageResource(res[i]);
                }
            }

        }

    }

    /**
     * Only copies the first visible position into index. Scroll state changes are ignored.
     */
    class LvScrollEvent implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            index = firstVisibleItem;
        }

    }
}
