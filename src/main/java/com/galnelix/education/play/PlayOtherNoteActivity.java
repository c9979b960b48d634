/*
 * Shows the notes other users left for the current course section, fetched over the network, and
 * plays a note's voice clip when its control is tapped. attach must run before onCreate, because
 * initView reads mContentView and the adapter's AlbumManager field reads mParent. onResume starts
 * the first load, which runs on a background thread and hands the result to the UI thread to fill
 * dataList and switch between the list and the refresh view. play_voice_path is shared by the UI
 * thread, the adapter's worker thread and the player callbacks: it marks which row is drawn as
 * playing. Handler messages redraw the list, and message 1 also closes the player; onDestroy stops
 * the worker thread.
 */
package com.galnelix.education.play;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.AlbumManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ZwyMediaPlayer;
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PlayOtherNoteActivity implements ModelBase, View.OnClickListener,
        AlbumManager.VoicePlayListener
{
    Activity mParent;

    View mContentView;

    ListView list;

    Adapter adapter;

    View refresh_view;

    ImageView refresh_image;

    TextView notification_text;

    UserDataManager userDataManager;

    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

    String oldId = null;

    View loading_view;

    /**
     * Set after the first onResume load, so later resumes keep the list instead of fetching again.
     */
    boolean isLoad = false;

    /**
     * Guards initData against a second fetch while one is running; it is set and cleared on the UI
     * thread.
     */
    boolean isLoading = false;

    /**
     * Worker thread created and started by the Adapter constructor; player setup runs on it, and
     * onDestroy quits it.
     */
    ZwyAsynTaskThread mAyscTask;

    View contentView;

    /**
     * The current player; each new clip replaces it on the worker thread, and handler message 1
     * closes it.
     */
    ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();

    /**
     * Volatile because the UI thread, the worker thread and the player callbacks all read and
     * write it; null means no row is drawn as playing.
     */
    volatile String play_voice_path;

    @Override
    public void onClick(View v)
    {
        // The refresh control is shown only when a load left dataList empty (see refreshView), so
        // adding new results without clearing does not duplicate rows.
        if (v.getId() == R.id.refresh_image)
        {
            loading_view.setVisibility(View.VISIBLE);
            refresh_view.setVisibility(View.GONE);
            initData();
            return;
        }
    }

    @Override
    public void onResume()
    {
        // Only the first resume loads; the clear stops an earlier list from being shown twice.
        if (isLoad == false)
        {
            dataList.clear();
            initData();
            isLoad = true;
        }
    }

    private void initView()
    {
        loading_view = mContentView.findViewById(R.id.loading_view);
        refresh_view = mContentView.findViewById(R.id.refresh_view);
        refresh_image = (ImageView) mContentView
                .findViewById(R.id.refresh_image);
        refresh_image.setOnClickListener(this);
        notification_text = (TextView) mContentView
                .findViewById(R.id.notification_text);
        contentView = mContentView.findViewById(R.id.content_view);
        contentView.setVisibility(View.GONE);
        adapter = new Adapter();
        list = (ListView) mContentView.findViewById(R.id.list);
        list.setAdapter(adapter);
    }

    private void initData()
    {
        // If a fetch is still running this call does nothing; the flag is cleared in the UI-thread
        // callback below.
        if (isLoading == false)
        {
            isLoading = true;
        }
        else
        {
            return;
        }
        new Thread()
        {
            public void run()
            {
                // Blocking request made off the UI thread, keyed by the user id and the course and
                // section ids held statically in PlayNoteActivity.
                final String res = NetDataManager
                        .getCourseSectionNote(
                                userDataManager.getUserId() + "",
                                PlayNoteActivity.courseID,
                                PlayNoteActivity.sectionID, "0", null, null,
                                null, null, null);
                // The result is handled on the UI thread because it changes views and dataList,
                // which the adapter reads while drawing.
                mParent.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        loading_view.setVisibility(View.GONE);
                        isLoading = false;
                        // An empty response adds nothing, so the refresh view appears.
                        if (TextUtils.isEmpty(res))
                        {
                            ZwyCommon.showToast("数据获取失败，请稍后重试");
                        }
                        else
                        {
                            CommonDataInfo resultInfo = new CommonDataInfo(res);
                            JSONArray jsonArray = resultInfo
                                    .getJSONArray("noteList");
                            // With no noteList, the toast prefers the local text mapped from
                            // resultCode, falls back to the server's resultMsg, and shows nothing
                            // if both are empty.
                            if (jsonArray != null)
                            {
                                List<CommonDataInfo> resultList = CommonDataInfo
                                        .doHttpStaff(jsonArray);
                                dataList.addAll(resultList);
                            }
                            else
                            {
                                String resultMsg = resultInfo
                                        .getString("resultMsg");
                                String resultCode = resultInfo
                                        .getString("resultCode");
                                String msg = NetDataManager.msgMap
                                        .get(resultCode);
                                if (TextUtils.isEmpty(msg))
                                {
                                    if (!TextUtils.isEmpty(resultMsg))
                                    {
                                        ZwyCommon.showToast(resultMsg);
                                    }
                                }
                                else
                                {
                                    ZwyCommon.showToast(msg);
                                }
                            }
                        }
                        // Runs on success and on failure alike, so the views always match dataList
                        // after a load.
                        refreshView();
                        refreshData();
                    }
                });
            }
        }.start();
    }

    private void refreshView()
    {
        // An empty list shows the refresh view in place of the content, so the user can retry.
        if (dataList.size() == 0)
        {
            refresh_view.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        else
        {
            refresh_view.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshData()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void attach(Activity aParent, View aContentView)
    {
        mParent = aParent;
        mContentView = aContentView;
        userDataManager = UserDataManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        initView();
    }

    @Override
    public void onStop()
    {
        // Clearing the path first makes the redraw show every row as not playing; message 1 then
        // closes the player.
        play_voice_path = null;
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Every message redraws the list from play_voice_path; only what == 1 also closes the player,
     * while 0 just redraws.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            adapter.notifyDataSetChanged();
            if (msg.what == 1)
            {
                ZwyMediaPlayer.ensuareClose(mStreamPlay);
            }
        }
    };

    class Adapter extends BaseAdapter
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        /**
         * Gets this object as its VoicePlayListener; its onCLick starts or stops playback.
         */
        AlbumManager albumManager = new AlbumManager(mParent,
                FinalBitmapManager.getFinalBitmap(), PlayOtherNoteActivity.this);

        /**
         * One worker thread starts per Adapter, and initView makes one Adapter on each onCreate.
         */
        public Adapter()
        {
            mAyscTask = new ZwyAsynTaskThread(toString());
            mAyscTask.start();
        }

        @Override
        public int getCount()
        {
            return dataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent)
        {
            Holder holder;
            // Rows are recycled: a new view is inflated only when none is passed in, and its child
            // views are cached in a Holder tag.
            if (view == null)
            {
                holder = new Holder();

                view = View.inflate(mParent, R.layout.course_content_note_item,
                        null);
                holder.ContentText = (TextView) view.findViewById(R.id.Content);
                holder.NickNameText = (TextView) view
                        .findViewById(R.id.NickName);
                holder.CreateTimeText = (TextView) view
                        .findViewById(R.id.CreateTime);
                holder.content_view = (LinearLayout) view
                        .findViewById(R.id.content_view);
                holder.reply_text = view.findViewById(R.id.reply_text);
                view.setTag(holder);
            }
            else
            {
                holder = (Holder) view.getTag();
            }
            // Reply text is always hidden in this list.
            holder.reply_text.setVisibility(View.GONE);

            CommonDataInfo info = dataList.get(index);
            String Content = info.getString("content");
            String NickName = info.getString("nickName");
            int CreateTime = info.getInt("createTime");
            if (TextUtils.isEmpty(Content))
            {
                holder.ContentText.setVisibility(View.GONE);
            }
            else
            {
                holder.ContentText.setVisibility(View.VISIBLE);
            }
            // Text is set even when hidden, so a recycled row never keeps the previous note's
            // content.
            holder.ContentText.setText(Content);

            // createTime is in seconds
            long time = System.currentTimeMillis();
            long createTimeSeconds = CreateTime;
            try
            {
                // Widening to long before multiplying keeps large values from overflowing int; for
                // example 1500000000 seconds becomes 1500000000000 ms, formatted in the device's
                // time zone.
                time = Long.valueOf(createTimeSeconds) * 1000;
            }
            catch (Exception e)
            {

            }

            holder.CreateTimeText.setText(dateFormat.format(time));
            holder.NickNameText.setText(NickName);
            String wav = info.getString("wav");
            // A row is drawn as playing only when its non-empty wav equals play_voice_path, so
            // rows without audio never match.
            if (!TextUtils.isEmpty(wav)
                    && wav.equals(play_voice_path))
            {
                albumManager.initView(holder.content_view, info, true);
            }
            else
            {
                albumManager.initView(holder.content_view, info, false);
            }
            return view;
        }

        class Holder
        {
            TextView ContentText;

            TextView NickNameText;

            TextView CreateTimeText;

            LinearLayout content_view;

            View reply_text;
        }
    }

    @Override
    public void onDestroy()
    {
        // Ends the worker thread the Adapter started.
        mAyscTask.quit();
    }

    /**
     * Callback from the row's voice control; the tapped clip's path is passed on.
     */
    @Override
    public void onCLick(String path)
    {
        playVoice(path);
    }

    private void playVoice(String voice_path)
    {
        // A tap on the clip that is playing or being prepared stops it; for example, tap A plays
        // A, tapping A again stops it, and tapping B while A plays switches to B.
        if (play_voice_path != null && play_voice_path.equals(voice_path))
        {
            play_voice_path = null;
            mHandler.sendEmptyMessage(1);
        }
        else
        {
            // The path is set here, before preparing, so the redraw sent from onPrepared already
            // marks the new row, and a second tap or a stop before the worker runs finds it.
            play_voice_path = voice_path;
            // Creating and preparing the player runs on the adapter's worker thread, not on the UI
            // thread.
            mAyscTask.execRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    // stopped, or another voice tapped, before this ran
                    if (!voice_path.equals(play_voice_path))
                    {
                        return;
                    }
                    // The old player is closed before being replaced; its pending callbacks then
                    // see mp != mStreamPlay.
                    ZwyMediaPlayer.ensuareClose(mStreamPlay);
                    mStreamPlay = new ZwyMediaPlayer();
                    try
                    {
                        mStreamPlay.setDataSource(voice_path);
                        // Returns at once; playback starts later in onPrepared.
                        mStreamPlay.prepareAsync();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Nothing plays: the row is redrawn as not playing.
                        play_voice_path = null;
                        mHandler.sendEmptyMessage(0);
                        ZwyCommon.showToast("播放失败");
                    }
                    mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            // A player that another voice replaced, or whose voice was stopped
                            // (state 2 or path cleared), before preparing finished is let go.
                            if (mp != mStreamPlay
                                    || mStreamPlay.state == 2
                                    || !voice_path.equals(play_voice_path))
                            {
                                mp.release();
                            }
                            else
                            {
                                // Redraws with message 0 so the row shows as playing without
                                // closing the new player.
                                mHandler.sendEmptyMessage(0);
                                mStreamPlay.start();
                            }
                        }
                    });
                    mStreamPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {

                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // The path is cleared before the handler redraws, so the playing mark
                            // disappears when playback ends (unless another voice was tapped).
                            if (voice_path.equals(play_voice_path))
                            {
                                play_voice_path = null;
                            }
                            mp.release();
                            // Redraws through the handler with message 1, which also calls
                            // ensuareClose on whatever mStreamPlay holds at that moment.
                            mHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    mHandler.sendEmptyMessage(1);
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
