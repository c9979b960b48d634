/*
 * Shows the signed-in user's own discussion topics as a single list without paging, with a sign-in
 * or empty placeholder when there is nothing to show. The host calls attach, then onCreate to bind
 * the views, and onResume to clear and reload. getMore requests the list on a worker thread. Back
 * on the UI thread, it replaces dataList and copies it into the adapter, which switches between
 * the list and the placeholder. Tapping a row hands that row's data to MyDiscussionsDetailActivity
 * through a static field before starting it.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyDiscussionsActivityItem1 implements ModelBase, View.OnClickListener {
    Activity mParent;
    View mContentView;
    View loading_view;
    ListView listView;
    View content_view;
    Adapter adapter;
    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    UserDataManager userDataManager;
    ProgressDialogManager progressDialogManager;
    /**
     * Guards getMore so that only one request runs at a time. It is set before the thread starts
     * and cleared when the reply is handled.
     */
    boolean isLoading = false;
    View refresh_view;
    ImageView refresh_image;
    TextView notification_text;
    /**
     * Sent as the theme flag with every request and fixed at "1" here.
     */
    String isMyTheme = "1";
    boolean isloaded = false;

    /**
     * Must come before onCreate, since initView looks up views in the content view stored here.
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

    private void initView() {
        loading_view = mContentView.findViewById(R.id.loading_view);
        refresh_view = mContentView.findViewById(R.id.refresh_view);
        refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
        refresh_image.setOnClickListener(this);
        notification_text = (TextView) mContentView.findViewById(R.id.notification_text);

        content_view = mContentView.findViewById(R.id.content_view);

        listView = (ListView) mContentView.findViewById(R.id.list_view);

        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    private void initData() {
        getMore();
    }

    private void getMore() {
        // A request made while one is running is refused with a toast and not queued. A resume
        // during a load therefore relies on the running load's reply to fill the list.
        if (isLoading) {
            ZwyCommon.showToast("正在加载...");
        } else {

            // When signed out, no request is made, and only the sign-in placeholder is shown.
            if (!userDataManager.isLogin()) {
                showEmptyView();
                loading_view.setVisibility(View.GONE);
                isLoading = false;
            } else {
                isLoading = true;

                new Thread() {
                    @Override
                    public void run() {
                        // Only the user id and the theme flag are given, and all other arguments
                        // are null. The whole reply is loaded in one go, with no paging.
                        final String res = NetDataManager.getMyDiscuss(userDataManager.getUserId() + "", isMyTheme, null, null, null,
                                null, null, null, null, null, null, null, null);
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                // The loading view and the flag are cleared for every reply,
                                // success or failure.
                                loading_view.setVisibility(View.GONE);
                                isLoading = false;
                                if (progressDialogManager != null) {
                                    progressDialogManager.cancelWaiteDialog();
                                }
                                // On a failed request, dataList is left as it was, so whatever it
                                // held is shown again below.
                                if (TextUtils.isEmpty(res)) {
                                    ZwyCommon.showToast("数据获取失败，请稍后重试");
                                } else {
                                    // A non-empty reply replaces the list rather than appending to
                                    // it, so repeated loads never duplicate topics.
                                    dataList.clear();
                                    CommonDataInfo resultInfo = new CommonDataInfo(res);
                                    JSONArray jsonArray = resultInfo.getJSONArray("discussList");
                                    if (null != jsonArray) {
                                        List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
                                        if (resultList != null && resultList.size() > 0) {
                                            dataList.addAll(resultList);
                                        } else {
                                            ZwyCommon.showToast("没有数据");
                                        }
                                    } else {

                                        // No discussList means the server reported an error, and
                                        // dataList stays cleared, so the placeholder appears. The
                                        // message mapped from resultCode wins over resultMsg, and
                                        // nothing is shown if both are empty.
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
                                // Always runs, so the placeholder appears whenever the list ends
                                // up empty.
                                adapter.updateListView(dataList);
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
        // Each resume clears the list and loads it again.
        dataList.clear();
        initData();
    }

    @Override
    public void onClick(View v) {
        // When signed out, the placeholder opens LoginActivity. When signed in, it reloads the
        // list.
        if (v.getId() == R.id.refresh_image) {
            if (!userDataManager.isLogin()) {
                showEmptyView();
                ZwyCommon.showToast("请先登录");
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
     * Shows the loading view in place of the placeholder until the reply hides it again.
     */
    private void refreshData() {
        refresh_view.setVisibility(View.GONE);

        loading_view.setVisibility(View.VISIBLE);
        dataList.clear();
        getMore();
    }

    /**
     * Picks the placeholder image and text by sign-in state, so one view serves as both a sign-in
     * prompt and tap-to-refresh.
     */
    public void showEmptyView() {

        content_view.setVisibility(View.GONE);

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

        content_view.setVisibility(View.VISIBLE);
        refresh_view.setVisibility(View.GONE);
    }

    /**
     * Keeps its own copy of the rows, so clearing dataList does not change what is shown until
     * updateListView runs. A null list counts as empty there.
     */
    class Adapter extends BaseAdapter {
        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        public Adapter() {
            super();
        }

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
         * Views are recycled through the Holder in the tag. The texts and the click listener are
         * set again on every call, so a reused row shows the current topic.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (null == convertView) {
                holder = new Holder();
                convertView = View.inflate(mParent, R.layout.my_discussions_mydiscussions_item_view, null);

                holder.click_view = convertView.findViewById(R.id.click_view);
                holder.discussion_title = (TextView) convertView.findViewById(R.id.discussion_title);
                holder.discussion_content = (TextView) convertView.findViewById(R.id.discussion_content);

                holder.icon_arrow_image = (ImageView) convertView.findViewById(R.id.icon_arrow_image);

                holder.icon_bubble_image = (ImageView) convertView.findViewById(R.id.icon_bubble_image);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final CommonDataInfo info = list.get(position);

            String CourseTitle = info.getString("courseTitle");
            String MainComment = info.getString("mainComment");
            String CourseId = info.getString("courseID");
            String MainID = info.getString("mainID");
            String NickName = info.getString("nickName");
            String pic = info.getString("pic");
            String wav = info.getString("wav");
            // Markers for attached media are appended to the comment text. A topic with the text
            // "hi", a picture and a voice note shows "hi[图片] [语音]".
            if (!TextUtils.isEmpty(pic)) {
                MainComment = MainComment + "[图片] ";
            }
            if (!TextUtils.isEmpty(wav)) {
                MainComment = MainComment + "[语音]";
            }
            holder.discussion_content.setText(MainComment);
            holder.discussion_title.setText(CourseTitle);

            // The row's data reaches MyDiscussionsDetailActivity through its static current_info,
            // which is set before startActivity. The intent itself carries only the title and
            // fixed flags.
            holder.click_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("title", "我的主题");
                    intent.putExtra("IsCreateUser", "1");
                    intent.putExtra("isMyTheme", "1");
                    MyDiscussionsDetailActivity.current_info = info;
                    intent.setClass(mParent, MyDiscussionsDetailActivity.class);
                    mParent.startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder {
            TextView discussion_title, discussion_content;
            ImageView icon_arrow_image, icon_bubble_image;
            View click_view;
        }

    }
}
