/*
 * Shows one course's detail screen: four swipeable tab pages, a bottom bar whose button joins,
 * continues, reviews or buys the course, and buttons for favourites, sharing and a free preview.
 * The course record is read from the static info field, which only this class clears. onResume and
 * the refresh broadcast pass it to refreshData, which derives the pay and progress flags and
 * courseState, and onClick then switches on that state. Playing a section runs studyCourse, then
 * ccidManager.loadData, then callBack, which starts the player for local or streamed playback.
 * Purchases and favourites make network calls on plain threads and return to the UI thread through
 * mHandler or runOnUiThread.
 */
package com.galnelix.education.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.education.data.CCIDManager;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownLoadUtil;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.education.play.MediaPlayFullActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

/**
 * Acts as the callback target for three sources: CCIDManager results arrive in callBack, share
 * results in onComplete, onCancel and onError, and Handler.Callback messages in handleMessage.
 */
public class CourseDetailActivity extends SuperActivity implements View.OnClickListener, CCIDManager.onCallBack, PlatformActionListener ,
Handler.Callback{

	public final static String TAG = "pay";

	/**
	 * Action of the broadcast that onCreate registers for; receiving it reruns refreshView against
	 * the current static info.
	 */
	public static String REFRESH_ACTION = "refresh_action";

	/**
	 * Message codes for mHandler. RQF_PAY and RQF_LOGIN carry a payment result string in obj,
	 * NET_ERROE and BUY_AREADY carry nothing, and OTHER_MESSAGE carries the text to show.
	 */
	private final static int RQF_PAY = 1;

	private final static int RQF_LOGIN = 2;

	private final static int NET_ERROE = 3; // 网络错误

	private final static int BUY_AREADY = 4; // 已购买

	private final static int OTHER_MESSAGE = 5;

	ImageView titleBackImage;

	TextView titleText;


	CCIDManager ccidManager;

	// ViewPager 所有的view的缓存
	List<View> viewsCache = new ArrayList<View>();

	// ViewPager 的所有的mModels
	List<ModelBase> mModels = new ArrayList<ModelBase>();

	// HeadView 所有的控制器的缓存
	List<TopHolder> tabsCache = new ArrayList<TopHolder>();

	/**
	 * Course record shared through a static field; while it is null, onResume and refreshView draw
	 * nothing and the bottom bar stays hidden.
	 */
	public static CommonDataInfo info;

	ViewPager mViewPager;
	View bottom_view;// 底部view

	ImageView collectImage; // 收藏图标
	ImageView shareImage; // 分享图标

	Button join_button; // 参加课程
	String SectionID;// 正在学习课程的id
	String aboutFile;//相关资料
	String SectionTitle;// 正在学习章节名字
	String Teacher;// 老师
	public static String Average;//课程评分
	public static String CreateUser;//课程创建者
	
	View collect_view;
	TextView try_listen;
	
	/**
	 * The six values refreshData picks from price and progress; onClick maps each one to
	 * studyCourse(true), studyCourse(false) or buyCourse.
	 */
	private final  int STATE_FREE_JOIN = 0;// 免费及未学习
	private final  int STATE_FREE_REVIEW = 1;// 免费及已学习，重新复习
	private final  int STATE_FREE_CONTUNE = 2;// 免费及学习未完成，继续学习
	private final  int STATE_NOFREE_JOIN = 3;// 收费及未学习
	private final  int STATE_NOFREE_REVIEW = 4;// 收费及已学习，重新复习
	private final  int STATE_NOFREE_CONTUNE = 5;// 收费及学习未完成，继续学习
	
	int courseState = STATE_FREE_JOIN;


	/**
	 * Video id for the preview; when it is empty, refreshData hides try_listen, so tryListen is
	 * never reached with an empty id.
	 */
	String freeVID;//如果是收费课程，需要试听

	UserDataManager userDataManager;
	public static String CourseId;
	/** The latest course screen, whose course the static fields below hold. */
	private static CourseDetailActivity current;

	public static String courseTitle;
	public static String courseContent;
	/**
	 * Passed unchanged as the deadline extra to MediaPlayActivity; the code shown only assigns it
	 * 0.
	 */
	public static long deadline = 0;
	/**
	 * 是否收费课程
	 */
	public static boolean IsCoursePay = true;
	/**
	 * 是否已经学习
	 */
	public static boolean isStudy = false;

	/**
	 * 是否需要重新加载
	 */
	public static boolean isNeedReload = false;
	/**
	 * "1" means bought: it lets a paid course with progress count as studied, and from tradeOrder
	 * it means the purchase is already done.
	 */
	public static String payStatus = null;
	public static boolean isExpired = false;
	/**
	 * Price sent to tradeOrder. A failed parse in refreshData keeps the previous value instead of
	 * resetting it.
	 */
	public static float settleExpenses = 0;
	/**
	 * Local copy of userDataManager.isCollected(CourseId); collect reads it to choose "ins" or
	 * "del", and refreshCollectImage re-reads it afterwards.
	 */
	boolean isCollected;
	/**
	 * Makes refreshData switch the pager to the content tab only the first time it sees progress,
	 * so later refreshes keep the page the user chose.
	 */
	boolean isFirst = true;
	ProgressDialogManager progressDialogManager;

	/**
	 * Reads the course id from the "courseID" extra and marks this screen as current, which
	 * decides whether onDestroy may clear the static course fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userDataManager = UserDataManager.getInstance();

		CourseId = this.getIntent().getStringExtra("courseID");
		current = this;


		setContentView(R.layout.course_detail_view);

		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_ACTION);
		// Paired with unregisterReceiver in onDestroy; without that call the receiver would
		// outlive the screen.
		registerReceiver(receiver, filter);
		
		ccidManager = new CCIDManager();
		ccidManager.setCallBack(this);

	}

	@Override
	public void initTitle() {
		titleText = (TextView) this.findViewById(R.id.title_text);

		titleBackImage = (ImageView) this.findViewById(R.id.title_back_image);
		titleBackImage.setOnClickListener(this);

		this.findViewById(R.id.title_left_view).setOnClickListener(this);

		titleText.setText("课程详情");

	}

	/**
	 * The order matters: the four page views and models must exist before the page listener is
	 * set, because its constructor immediately calls onPageSelected(0) and indexes mModels and
	 * tabsCache.
	 */
	@Override
	public void initView() {

		viewsCache
		.add(getLayoutInflater().inflate(R.layout.course_detail_model1, null));
		viewsCache
		.add(getLayoutInflater().inflate(R.layout.course_detail_model2, null));
		viewsCache
		.add(getLayoutInflater().inflate(R.layout.course_detail_model3, null));
		viewsCache
		.add(getLayoutInflater().inflate(R.layout.course_detail_model4, null));

		// Fills tabsCache at indices 0–3, which match the page indices used by mModels and
		// viewsCache.
		initTopHodler();

		// 课程简介
		ModelBase mif = new CourseDetaiItemIntroActivity();
		// Each model is bound to the cached view at the same index, so page n, header tab n and
		// mModels[n] always refer to the same section.
		mif.attach(CourseDetailActivity.this, viewsCache.get(0));
		mif.onCreate(null);
		mModels.add(mif);

		// 课程内容
		mif = new CourseDetaiItemContentActivity();
		mif.attach(CourseDetailActivity.this, viewsCache.get(1));
		mif.onCreate(null);
		mModels.add(mif);

		// 学习笔记
		mif = new CourseDetaiItemNoteActivity();
		mif.attach(CourseDetailActivity.this, viewsCache.get(2));
		mif.onCreate(null);
		mModels.add(mif);

		// 讨论
		mif = new CourseDetaiItemDissActivity();
		mif.attach(CourseDetailActivity.this, viewsCache.get(3));
		mif.onCreate(null);
		mModels.add(mif);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// The constructor selects page 0 right away and highlights its header, so every list must
		// already hold four entries.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		mViewPager.setAdapter(new MainPageAdapter());
		
		collect_view = findViewById(R.id.collect_view);
		shareImage = (ImageView) findViewById(R.id.share_image);
		shareImage.setOnClickListener(this);

		join_button = (Button) findViewById(R.id.join_button);
		join_button.setOnClickListener(this);

		try_listen = (TextView) findViewById(R.id.try_listen);
		try_listen.setOnClickListener(this);
		
		collectImage = (ImageView) findViewById(R.id.collect_image);
		collectImage.setOnClickListener(this);

		bottom_view = findViewById(R.id.bottom_view);
		// The bar stays hidden until refreshData has a record to base the button label and state
		// on.
		bottom_view.setVisibility(View.GONE);


	}

	@Override
	protected void onResume() {
		super.onResume();
		if( info != null){
			refreshData();
			refreshCollectImage();
		}

		// The intro model gets onResume even when another page is visible, so it is refreshed on
		// every resume; on page 0 this step is skipped and it is resumed only once, by the next
		// line.
		if (mViewPager.getCurrentItem() != 0) {
			mModels.get(0).onResume();
		}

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
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Builds the four header tabs from included layouts. Each TopHolder is stored at its page
	 * index, and a click simply moves the pager to that index.
	 */
	private void initTopHodler() {
		View parentView = findViewById(R.id.title_item_view1).findViewById(
				R.id.item_view);
		TopHolder holder = new TopHolder(parentView, "课程介绍");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(0);
			}
		});

		parentView = findViewById(R.id.title_item_view2).findViewById(
				R.id.item_view);
		holder = new TopHolder(parentView, "课程内容");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(1);
			}
		});

		parentView = findViewById(R.id.title_item_view3).findViewById(
				R.id.item_view);
		holder = new TopHolder(parentView, "同学笔记");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(2);
			}
		});

		parentView = findViewById(R.id.title_item_view4).findViewById(
				R.id.item_view);
		holder = new TopHolder(parentView, "讨论");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(3);
			}
		});

	}

	/**
	 * Same null guard as onResume; the refresh broadcast uses it to redraw.
	 */
	private void refreshView(){
		if( info != null){
			refreshData();
			refreshCollectImage();
		}
	}
	/**
	 * Requires info to be non-null; callers check this first. Writes several static fields that
	 * other screens and callBack read.
	 */
	private void refreshData(){

		courseTitle = info.getString("courseTitle");
		titleText.setText(courseTitle);
		CreateUser = info.getString("createUser");
		Average = info.getString("score");


		// Only "0" marks the course free; a missing or other value counts as paid.
		String IsPay = info.getString("isPay");

		if ("0".equals(IsPay))
			IsCoursePay = false;
		else
			IsCoursePay = true;

		float CourseSche = 0;
		try {
			// Progress such as "45%" becomes 45.0. A missing or unparsable value leaves 0, which
			// later means not studied.
			CourseSche = Float.valueOf(info.getString("courseSche").replaceAll(
					"%", ""));
		} catch (Exception e) {

		}
		try {
			settleExpenses = Float.valueOf(info.getString("settleExpenses"));
		} catch (Exception e) {

		}
		
		

		payStatus = info.getString("payStatus");
		String Expired = info.getString("expired");
		if ("0".equals(Expired))
			isExpired = false;
		else
			isExpired = true;
		
		freeVID = info.getString("freeVID");
		
		// Free course: any progress above 0 counts as studied. For example "100%" gives review,
		// "30%" gives continue and "0%" gives join. The favourite control is hidden once studying
		// has begun.
		if (IsCoursePay == false) {
			try_listen.setVisibility(View.GONE);
			if (CourseSche > 0) {
				isStudy = true;
				collect_view.setVisibility(View.INVISIBLE);
				if (CourseSche >= 100.0f) {
					join_button.setText("重新复习");
					courseState = STATE_FREE_REVIEW;
				} else {
					join_button.setText("继续学习");
					courseState = STATE_FREE_CONTUNE;
				}
			} else {
				isStudy = false;
				join_button.setText("参加课程");
				courseState = STATE_FREE_JOIN;
				collect_view.setVisibility(View.VISIBLE);
			}
		} else {
			// Paid course: progress counts only when payStatus is "1", so a paid course with
			// progress but no payment still offers purchase. Review needs exactly 100 here, while
			// the free branch accepts 100 or more.
			if (CourseSche > 0 && "1".equals(payStatus)) {
				isStudy = true;
				try_listen.setVisibility(View.GONE);
				join_button.setText("继续学习");
				if (CourseSche == 100.0f) {
					join_button.setText("重新复习");
					courseState = STATE_NOFREE_REVIEW;
				} else {
					join_button.setText("继续学习");
					courseState = STATE_NOFREE_CONTUNE;
				}
				collect_view.setVisibility(View.INVISIBLE);
			} else {
				isStudy = false;
				// A preview link is offered only for unbought paid courses that have a free video
				// id.
				if(TextUtils.isEmpty(freeVID)){
					try_listen.setVisibility(View.GONE);
				}else{
					try_listen.setVisibility(View.VISIBLE);
				}
				join_button.setText("参加课程");
				courseState = STATE_NOFREE_JOIN;
				collect_view.setVisibility(View.VISIBLE);

			}
		}

		bottom_view.setVisibility(View.VISIBLE);
		// Zero progress always clears isStudy. Otherwise the first refresh with progress jumps to
		// the content tab (index 1).
		if (CourseSche == 0) {
			isStudy = false;
		}else{
			if(isFirst){			if (mModels != null)
				mViewPager.setCurrentItem(1);
				isFirst = false;
			}
		}
		// Resumes whichever model is now visible so it redraws with the new record.
		mModels.get(mViewPager.getCurrentItem()).onResume();

	}

	/**
	 * Static fields are reset only if no newer course screen has replaced this one as current;
	 * otherwise that screen's data would be wiped. Models are destroyed and the receiver
	 * unregistered in every case.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// A course screen opened since this one holds the static course fields now.
		if (current == this) {
			current = null;
			CourseId = null;
			courseTitle = null;
			courseContent = null;
			IsCoursePay = true;
			payStatus = null;
			info = null;
			isStudy = false;
			settleExpenses=0;
		}
		for (ModelBase model : mModels) {
			model.onDestroy();
		}
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.share_image:
			showShareDialog();
			break;
		case R.id.collect_image:
			collect();
			break;
		case R.id.try_listen:
			tryListen();
			break;
		case R.id.join_button:
			// Join and both review states start from the first section, continue states look for
			// the first unstudied section, and an unbought paid course starts the purchase.
			switch (courseState) {
			case STATE_FREE_JOIN:
				studyCourse(true);//从第一章播放
				break;
			case STATE_FREE_REVIEW:
				studyCourse(true);//从第一章播放
				break;
			case STATE_FREE_CONTUNE:
				studyCourse(false);
				break;
			case STATE_NOFREE_JOIN:
				buyCourse();
				break;
			case STATE_NOFREE_REVIEW:
				studyCourse(true);//从第一章播放
				break;
			case STATE_NOFREE_CONTUNE:
				studyCourse(false);
				break;

			}
			break;
		//标题
		case R.id.title_left_view:
			this.finish();
			break;
		//标题
		case R.id.title_back_image:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享
	 */
	private void share() {
		// Builds a plain ACTION_SEND text intent carrying the course title and a fixed
		// recommendation sentence.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/*");
		sendIntent.putExtra(Intent.EXTRA_TEXT, courseTitle + "这门课程不错，建议大家看看--来自好课");
		startActivity(sendIntent);
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * and worker threads post to it to reach the UI.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN: {
				// After a successful signed payment the intro model is refreshed and playback
				// starts from the first section.
				Result resultObj = new Result((String) msg.obj);
				resultObj.parseResult();
				Toast.makeText(CourseDetailActivity.this, resultObj.getResult(),
						Toast.LENGTH_SHORT).show();
				if (resultObj.getisSignOk()) {
					mModels.get(0).onResume();
					studyCourse(true);//从第一章播放
				}
			}
			break;
			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;
			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;
			case OTHER_MESSAGE:
				String resultMsg = (String) msg.obj;
				ZwyCommon.showToast(resultMsg);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 买课
	 */
	private void buyCourse() {
		// 判断是否登陆
		boolean flag = userDataManager.isLogin();
		// Not logged in: opens the login screen and stops, so no order request is made without a
		// user id.
		if (false == flag) {
			ZwyCommon.showToast("请先登录");
			Intent infoIntent = new Intent();
			infoIntent.setClass(this, LoginActivity.class);
			startActivity(infoIntent);
			return;
		}

		// With isbuyok false the purchase is refused locally and the user is sent to the website.
		if (!isbuyok) {
			ZwyCommon.showToast("请到网站购买");
			return;
		}
		try {

			// Runs the order request and the payment call off the UI thread, and all results go
			// back through mHandler.
			new Thread() {

				public void run() {

					final String res = NetDataManager.tradeOrder(userDataManager.getUserId()
							+ "", CourseId, settleExpenses + "");
					// An empty response is treated as a network failure.
					if (TextUtils.isEmpty(res)) {
						mHandler.sendEmptyMessage(NET_ERROE);
					} else {
						CommonDataInfo dataInfo = new CommonDataInfo(res);
						String orderStr = dataInfo.getString("orderStr");
						// No order string means payment is not needed or was refused. payStatus
						// "1" reports the course as already bought; otherwise the text comes from
						// msgMap by resultCode, falling back to the server's resultMsg.
						if (TextUtils.isEmpty(orderStr)) {
							String payStatus = dataInfo.getString("payStatus");
							if ("1".equals(payStatus))
								mHandler.sendEmptyMessage(BUY_AREADY);
							else {
								String resultCode = dataInfo
										.getString("resultCode");
								String resultMsg = dataInfo
										.getString("resultMsg");
								String msg = NetDataManager.msgMap
										.get(resultCode);
								Message msg1 = new Message();
								msg1.what = OTHER_MESSAGE;
								if (TextUtils.isEmpty(msg)) {
									if (!TextUtils.isEmpty(resultMsg))
										msg1.obj = resultMsg;

								} else {
									msg1.obj = msg;
								}
								mHandler.sendMessage(msg1);

							}

						} else {
							// pay returns a result string, which is forwarded as RQF_PAY for
							// parsing on the UI thread.
							AliPay alipay = new AliPay(CourseDetailActivity.this,
									mHandler);

							String result = alipay.pay(orderStr);

							Message msg = new Message();
							msg.what = RQF_PAY;
							msg.obj = result;

							mHandler.sendMessage(msg);
						}

					}

				}
			}.start();

		} catch (Exception ex) {
			// Covers only creating and starting the thread; exceptions thrown inside run are not
			// caught here.
			ZwyCommon.showToast("请到网站购买");
		}

	}

	/**
	 * 订单号，当前返回固定值
	 * 
	 * @return 订单号
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);

		return "11B7152180501143";
	}

	// 签名方式
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * 学习课程
	 */
	private void studyCourse(boolean flag) {
		// Picks a section ID from the static courseContent JSON and asks ccidManager for its video
		// id; flag true takes the first section of the first chapter, false takes the first
		// section whose "studyed" is "0".
		boolean islogin = userDataManager.isLogin();
		if (false == islogin) {
			ZwyCommon.showToast("请先登录");
			Intent infoIntent = new Intent();
			infoIntent.setClass(this, LoginActivity.class);
			startActivity(infoIntent);
			return;
		}

		// 获得要学习的章节
		SectionID = null;
		if(TextUtils.isEmpty(courseContent)){
			ZwyCommon.showToast("数据获取失败，请稍后重试");
		}else{
		CommonDataInfo resultInfo = new CommonDataInfo(courseContent);
		// Expects a "courseContent" array of chapters, each holding a "section" array; without it
		// the server's resultMsg is shown instead.
		JSONArray jsonArray = resultInfo.getJSONArray("courseContent");
		if (jsonArray == null) {		
			String resultMsg = resultInfo.getString("resultMsg");
			if (!TextUtils.isEmpty(resultMsg))
				ZwyCommon.showToast(resultMsg);
		}else{
			 List<CommonDataInfo>  resultList = CommonDataInfo.doHttpStaff(jsonArray);
			 if(resultList.size() > 0){
			if (flag) {
				 CommonDataInfo temInfo = resultList.get(0);
					JSONArray temjsonArray = temInfo.getJSONArray("section");
					if (temjsonArray != null) {
						List<CommonDataInfo> tempresultList = CommonDataInfo.doHttpStaff(temjsonArray);
						if (tempresultList != null && tempresultList.size() > 0) {													
							CommonDataInfo tempinfo = tempresultList.get(0);
							SectionID = tempinfo.getString("sectionID");// 课程章节id
							SectionTitle = tempinfo.getString("sectionTitle");// 课程章节名字
							Teacher = tempinfo.getString("teacher");// 讲课人							
							aboutFile= temInfo.getString("aboutFile");
							
						}
					}
			} else {
				// Title, teacher and aboutFile are overwritten for every section visited, so when
				// one is chosen they belong to it. For example, chapter 1 holding s1 (studyed "1")
				// and s2 ("0") picks s2. If every section has been studied, SectionID stays null.
				for (int i = 0; i < resultList.size(); i++) {			
					CommonDataInfo temInfo = resultList.get(i);
					JSONArray temjsonArray = temInfo.getJSONArray("section");
					if (temjsonArray != null) {
						List<CommonDataInfo> tempresultList = CommonDataInfo.doHttpStaff(temjsonArray);
						for (int j = 0; j < tempresultList.size(); j++) {						
							CommonDataInfo tempinfo = tempresultList.get(j);
							String tempSectionID = tempinfo.getString("sectionID");
							String Studyed = tempinfo.getString("studyed");
								SectionTitle = tempinfo.getString("sectionTitle");// 课程章节名字
									Teacher = tempinfo.getString("teacher");// 讲课人
								aboutFile= temInfo.getString("aboutFile");
									if ("0".equals(Studyed)) {				
										SectionID = tempSectionID;						
										break;
									}

						}
						// The inner break leaves only the section loop; this check also stops the
						// chapter loop once a section is chosen.
						if (!TextUtils.isEmpty(SectionID))
							break;
					}
					
				}
			}
			 }else{
	        	 ZwyCommon.showToast("数据获取失败，请稍后重试");
	         }
		}
		}
		if (TextUtils.isEmpty(SectionID)) {
			// 获取失败
			ZwyCommon.showToast("数据获取失败，请稍后重试");
			return;
		}

		// Created lazily and shared with collect; callBack dismisses it when the section lookup
		// answers.
		if (progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在加载，请稍后~");
		// The reply arrives in callBack with download false, which starts the player.
		ccidManager.loadData(CourseId , SectionID , false);
	}

	/**
	 * Network state 2 counts as non-WIFI; if the user enabled the warning, a confirm dialog comes
	 * first. Otherwise the free video plays full-screen at once.
	 */
	private void tryListen(){
		// 网络状态 2 为非WIFI
		if(ZwyPreferenceManager.getNetNotificationFlag() && ZwyNetworkUtils.getNetworkState() == 2){
			showNetDialog();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, MediaPlayFullActivity.class);
			intent.putExtra("videoId", freeVID);
			startActivity(intent);
		}

	}
	
	/**
	 * Only "继续" starts the preview; the cancel button has no listener, so it just closes the
	 * dialog.
	 */
	private void showNetDialog(){
		ZwyCommon.showTwoBtnDialog(this, "提示", "当前处于非WIFI状态，是否继续观看？", "继续", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent();
				intent.setClass(CourseDetailActivity.this, MediaPlayFullActivity.class);
				intent.putExtra("videoId", freeVID);
				startActivity(intent);
			}
		}, "取消", null);
	}
	/**
	 * 参加课程
	 */
	private void joinCourse() {

		boolean flag = userDataManager.isLogin();
		if (false == flag) {
			ZwyCommon.showToast("请先登录");
			Intent infoIntent = new Intent();
			infoIntent.setClass(this, LoginActivity.class);
			startActivity(infoIntent);
			return;
		}

		if (IsCoursePay) {
			if ("1".equals(payStatus)) {// 已经购买
			} else {// 没有购买

			}
		}
	}

	/**
	 * 收藏操作
	 */
	private void collect() {

		// Requires login, because the favourite request is sent with the user id.
		boolean flag = userDataManager.isLogin();
		if (false == flag) {
			Intent infoIntent = new Intent();
			infoIntent.setClass(this, LoginActivity.class);
			startActivity(infoIntent);
			ZwyCommon.showToast("请先登录");
			return;
		}

		if (progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在添加收藏，请稍后~");


		// Toggles the favourite on a worker thread: "del" when already collected, "ins" otherwise.
		// Handling runs on the UI thread.
		new Thread() {
			public void run() {

				String del = "ins";
				if (isCollected) {
					del = "del";
				}
				final String res = NetDataManager.editMyFavorite(userDataManager
						.getUserId()
						+ "", CourseId, del);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progressDialogManager != null){
							progressDialogManager.cancelWaiteDialog();
						}
						if (!TextUtils.isEmpty(res)) {
							// 显示数据
							CommonDataInfo resultinfo = new CommonDataInfo(res);
							String resultCode = resultinfo.getString("resultCode");// 返回码
							if (!TextUtils.isEmpty(resultCode)) {
								
								if("0".equals(resultCode))//成功了
								{
									// Only result code "0" flips the state. On any other code the
									// local favourite set is synced back to the unchanged value.
									isCollected = !isCollected;
								}
								
								if(isCollected){
									userDataManager.addFavID(CourseId);
								}else{
									userDataManager.removeID(CourseId);
								}
								
							
								String resultMsg = resultinfo
										.getString("resultMsg");
								String msg = NetDataManager.msgMap
										.get(resultCode);
								if (TextUtils.isEmpty(msg)) {
									if (!TextUtils.isEmpty(resultMsg))
										ZwyCommon.showToast(resultMsg);

								} else {
									ZwyCommon.showToast(msg);
								}

							} else {
								// A reply without a result code but with a myFavoriteList array
								// also counts as success and flips the state.
								JSONArray jsonArray = resultinfo
										.getJSONArray("myFavoriteList");		
								if(jsonArray != null)
								{
									isCollected = !isCollected;
									if(isCollected){
										userDataManager.addFavID(CourseId);
									}else{
										userDataManager.removeID(CourseId);
									}
								
								}
								
							}
						} else {
							ZwyCommon.showToast("请检查网络后再试~");
						}					
						// Re-reads the state from the local favourite set, so the icon and
						// isCollected always follow userDataManager.
						refreshCollectImage();
					}					
				});			
				
			}

		}.start();
	}

	/**
	 * Uses only the local favourite set, with no network call; CourseId must already be set.
	 */
	private void refreshCollectImage(){
		// 从本地获取是否收藏，不用从网络去获取。
		isCollected = userDataManager.isCollected(CourseId);		
		if (!isCollected) {
			collectImage.setImageResource(R.drawable.collect_icon_bg);
		} else {
			collectImage.setImageResource(R.drawable.collected_icon);
		}
	}

	/**
	 * Keeps the models and header tabs in step with the pager: the selected page's model gets
	 * onResume, and every other model gets onStop.
	 */
	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int pos_rec = 0;

		/**
		 * Applies the page-0 highlight as soon as the listener is created.
		 */
		public MainOnPageChangeListener() {
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// The selected model is resumed here and again inside the loop, so it receives
			// onResume twice for each selection.
			mModels.get(arg0).onResume();
			for (int i = 0; i < tabsCache.size(); i++) {
				if (arg0 == i) {
					mModels.get(i).onResume();
					tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);

					tabsCache
					.get(i)
					.title
					.setTextColor(ZwyContextKeeper
							.getInstance()
							.getResources()
							.getColor(R.color.title_item_text_color));
				} else {

					mModels.get(i).onStop();
					tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
					tabsCache
					.get(i)
					.title
					.setTextColor(ZwyContextKeeper
							.getInstance()
							.getResources().getColor(R.color.color_black));
				}
			}
		}

	}

	/**
	 * Serves the four cached views directly; each view is also its page key, so isViewFromObject
	 * is just an identity check.
	 */
	class MainPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached from the container and stays in viewsCache, so
			// instantiateItem can attach the same instance again.
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}

	}

	/**
	 * Gate checked by buyCourse; it is true here and no code shown changes it.
	 */
	boolean isbuyok = true;


	/**
	 * State "0" means msg holds the video id, and msg must then be non-null because its length is
	 * read. Ids equal to "0" or shorter than 5 characters, such as "1234", are rejected. Replies
	 * with download true are not acted on here.
	 */
	@Override
	public void callBack(String state, String msg,boolean download) {

		if(progressDialogManager != null){
			progressDialogManager.cancelWaiteDialog();
		}

		if ("0".equals(state)) {
			String ccid = msg;		
			if ("0".equals(ccid) || ccid.length() < 5) {
				ZwyCommon.showToast("此视频不支持本地播放，请到官网观看");
				return;
			} 
			if(!download){
				Intent intent = new Intent();
				intent.putExtra("videoId", ccid);
				intent.putExtra("speaker", Teacher);
				intent.putExtra("SectionTitle", SectionTitle);
				intent.putExtra("CourseID", CourseId);
				intent.putExtra("SectionID", SectionID);
				intent.putExtra("graded", Average);
				intent.putExtra("creater", CreateUser);
				intent.putExtra("IsCoursePay", IsCoursePay);
				intent.putExtra("aboutFile", aboutFile);
				// Plays locally only if the section's download record is FINISH and
				// DownLoadUtil.isExit accepts the id; otherwise it streams.
				DownloadInfo info = DownLoadDb.getDownloadInfo(SectionID);
				boolean isLocalPlay = false;
				if(info != null){
					// 400 为已下载完成
					if(info.getStatus() == DownloadItem.FINISH){
						if (DownLoadUtil.isExit(msg))
							isLocalPlay = true;
					}
				}
	
				if(isLocalPlay){
					// isNeedReload is false for local play and true for streaming, telling later
					// code whether a reload is needed.
					isNeedReload = false;
					intent.putExtra("isLocalPlay",true);
					intent.putExtra("deadline", deadline);
					intent.putExtra("courseTitle", courseTitle);
					intent.setClass(this, MediaPlayActivity.class);
					startActivity(intent);
				}else{
					// Streaming on a non-WIFI network with the warning enabled asks first; the
					// dialog repeats this launch after confirmation.
					if(ZwyPreferenceManager.getNetNotificationFlag() && ZwyNetworkUtils.getNetworkState() == 2){
						showNetDownloadDialog(msg);
					}else{
						isNeedReload = true;
						intent.putExtra("isLocalPlay",false);
						intent.putExtra("deadline", deadline);
						intent.putExtra("courseTitle", courseTitle);
						intent.setClass(this, MediaPlayActivity.class);
						startActivity(intent);
					}
				}
			}
		} else {
			ZwyCommon.showToast(msg);
		}
	}

	/**
	 * Runs the same launch as callBack once the user confirms. It checks again for a finished
	 * local copy, so a download completed meanwhile is played locally.
	 */
	private void showNetDownloadDialog(final String ccid){
		ZwyCommon.showTwoBtnDialog(this, "提示", "当前处于非WIFI状态，是否继续观看？", "继续", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent();
				intent.putExtra("videoId", ccid);
				intent.putExtra("speaker", Teacher);
				intent.putExtra("SectionTitle", SectionTitle);
				intent.putExtra("CourseID", CourseId);
				intent.putExtra("SectionID", SectionID);
				intent.putExtra("graded", Average);
				intent.putExtra("creater", CreateUser);
				intent.putExtra("IsCoursePay", IsCoursePay);
				intent.putExtra("aboutFile", aboutFile);
				DownloadInfo info = DownLoadDb.getDownloadInfo(SectionID);
				boolean isLocalPlay = false;
				if(info != null){
					if(info.getStatus() == DownloadItem.FINISH){
						if (DownLoadUtil.isExit(ccid))
							isLocalPlay = true;
					}
				}
	
				if(isLocalPlay){
					isNeedReload = false;
					intent.putExtra("isLocalPlay",true);
					intent.putExtra("deadline", deadline);
					intent.putExtra("courseTitle", courseTitle);
					intent.setClass(CourseDetailActivity.this, MediaPlayActivity.class);
					startActivity(intent);
				}else{
					isNeedReload = true;
					intent.putExtra("isLocalPlay",false);
					intent.putExtra("deadline", deadline);
					intent.putExtra("courseTitle", courseTitle);
					intent.setClass(CourseDetailActivity.this, MediaPlayActivity.class);
					startActivity(intent);
				}
			}
		}, "取消", null);
	}

	private void showShare(boolean silent, String platform,
			boolean captureView) {
		// Sets up a one-key share dialog with the title, text, comment and links. A non-null
		// platform sends the share straight to that platform.
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.logo_icon,
				getString(R.string.app_name));
		oks.setTitle(getString(R.string.evenote_title));
		oks.setTitleUrl("http://m.edu-portal.example/");
		oks.setText(courseTitle + "这门课程不错，建议大家看看--来自好课");
		oks.setUrl("http://m.edu-portal.example/");
		oks.setComment(courseTitle + "这门课程不错，建议大家看看--来自好课");

		// Only WechatMoments shares get an image URL attached.
		if("WechatMoments".equals(platform)){
			oks.setImageUrl("http://www.edu-portal.example/public/images/icon@2x.png");
		}
		oks.setVenueName(getString(R.string.app_name));
		oks.setSilent(false);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.setCallback(new OneKeyShareCallback());
		oks.show(this);
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// Share results are passed to UIHandler with arg1 1 for complete, 2 for error and 3 for
		// cancel, and arg2 holding the action.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = res;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message arg0) {
		// Returns false and does not act on any message, so the share results passed in above have
		// no visible effect here.
		return false;
	}


	private void showShareDialog(){

		// Each button shares to one platform under its layout id: select_from_album to Wechat,
		// select_from_photo to WechatMoments, share_to_renren to Renren and share_to_sina to
		// SinaWeibo. The dialog closes after each choice.
		final Dialog dialog = new Dialog(this,R.style.selectorDialog);
		dialog.setContentView(R.layout.select_share_dialog_view1);

		dialog.findViewById(R.id.select_from_album).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare(false, "Wechat", false);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.select_from_photo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare(false, "WechatMoments", false);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.share_to_renren).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare(false, "Renren", false);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.share_to_sina).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare(false, "SinaWeibo", false);
				dialog.dismiss();
			}
		});

		
		dialog.show();
	}
	
	/**
	 * 广播，收到后刷新界面
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing in the intent is read; any REFRESH_ACTION broadcast redraws from the current
			// static info.
			refreshView();
		}
	} ;
}
