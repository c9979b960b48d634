/*
 * Shows the introduction page of a course inside a host activity: it fetches course data in the
 * background, then fills the views or shows a retry panel. The host calls attach first, then
 * onCreate, then onResume. initData fetches the intro, detail and content responses off the main
 * thread, then hands the results back to the UI thread. There, initCourseDetailInfo stores the
 * detail record in the static CourseDetailActivity.info and broadcasts REFRESH_ACTION, and the
 * intro record goes into introInfo. refreshView and refreshData then render both records. The code
 * shares static state with CourseDetailActivity: CourseId, info, isNeedReload, courseContent,
 * IsCoursePay, payStatus and deadline.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;

/**
 * <p>描述: 课程详情==》课程简介</p>
 *
 */
public class CourseDetaiItemIntroActivity implements ModelBase, View.OnClickListener {
    /**
     * Bitmap loader taken from FinalBitmapManager in onCreate and used in refreshData to load the
     * cover image.
     */
    FinalBitmap fb;
    TextView TeacherIntroText,TeacherText,CourseTitleText,CreateUserText,ExpensesText,SettleExpensesText,ExpiresText;
    View right_view,expires_view;
    Activity mParent;
    View mContentView;
    UserDataManager userDataManager;
    ImageView CoverImage;
    LinearLayout Average_view;
    TextView StudysText,AverageText;
    TextView CoureseIntroText,SectionNumText,CreaterIntroText;
    View loading_view,refresh_view;
    ImageView refresh_image;
    View CouresePerson_view;
    TextView CouresePersonText;
    TextView free_view;
    TextView notification_text;
    View progress_view;
    TextView progress_text;
    ProgressBar progressBar1;
    View contentView;
    
    /**
     * 课程简介数据信息
     */
    CommonDataInfo introInfo = new CommonDataInfo();
    
    CommonDataInfo detailInfo;

    /**
     * Must run before onCreate, because initView looks up every widget inside mContentView stored
     * here.
     */
    @Override
    public void attach(Activity aParent, View aContentView) {
        mParent = aParent;
        mContentView = aContentView;
        userDataManager = UserDataManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	fb = FinalBitmapManager.getFinalBitmap();
    	initView();
    }

    /**
     * Fetches when nothing has loaded yet or the host has flagged a reload. Otherwise a pending
     * local reload waits until the user is logged in, and with none pending the page just redraws
     * from cached data. For example, a resume while logged out sets isNeedReload; after login, the
     * next resume refetches once and clears the flag.
     */
    @Override
    public void onResume() {
    	if(!isloaded || CourseDetailActivity.isNeedReload){
    		initData();
    	}else{
    		if (isNeedReload) {
        		 if (userDataManager.isLogin()) {
     		    	initData();
     		    	isNeedReload = false;
     			}
			}else{
				refreshView();
			}
    	}
    	if (!userDataManager.isLogin()) {
	    	isNeedReload = true;
		}
    }

    /**
     * Set after the first fetch attempt finishes, whether it succeeded or failed, so later resumes
     * redraw instead of refetching.
     */
    boolean isloaded =false;
	boolean isNeedReload=false;
    @Override
    public void onStop() {
    
    }

    @Override
    public void onDestroy() {
       
    }

    /**
     * 初始化控件
     */
    private void initView() {
       CourseTitleText = (TextView) mContentView.findViewById(R.id.CourseTitle);
       TeacherText = (TextView) mContentView.findViewById(R.id.Teacher);
       CreateUserText = (TextView) mContentView.findViewById(R.id.CreateUser);
       ExpensesText = (TextView) mContentView.findViewById(R.id.Expenses);
       SettleExpensesText = (TextView) mContentView.findViewById(R.id.SettleExpenses);
       StudysText = (TextView) mContentView.findViewById(R.id.Studys);
       AverageText = (TextView) mContentView.findViewById(R.id.Average);
       ExpiresText = (TextView) mContentView.findViewById(R.id.Expires);
       Average_view = (LinearLayout) mContentView.findViewById(R.id.Average_view);
       
       
       CoverImage = (ImageView) mContentView.findViewById(R.id.CoverImageUrl);
       right_view = mContentView.findViewById(R.id.right_view);
       expires_view = mContentView.findViewById(R.id.expires_view);
       free_view = (TextView) mContentView.findViewById(R.id.free_view);
       CoureseIntroText = (TextView) mContentView.findViewById(R.id.CoureseIntro);
       TeacherIntroText = (TextView) mContentView.findViewById(R.id.TeacherIntro);
       SectionNumText = (TextView) mContentView.findViewById(R.id.SectionNum);
       CreaterIntroText = (TextView) mContentView.findViewById(R.id.CreaterIntro);
       loading_view = mContentView.findViewById(R.id.loading_view);
       refresh_view = mContentView.findViewById(R.id.refresh_view);
       refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
       // Taps on the refresh image reach onClick, which starts a new fetch.
       refresh_image.setOnClickListener(this);
       
       notification_text = (TextView) mContentView.findViewById(R.id.notification_text);
       contentView = mContentView.findViewById(R.id.content_view);
       // The content stays hidden until refreshView finds both records present.
       contentView.setVisibility(View.GONE);
       //适合人群背景
       CouresePerson_view = mContentView.findViewById(R.id.CouresePerson_view);
       CouresePersonText = (TextView) mContentView.findViewById(R.id.CouresePerson);
       
       //进度条
       progress_view = mContentView.findViewById(R.id.progress_view);
       progress_text = (TextView) mContentView.findViewById(R.id.progress_text);
       progressBar1 = (ProgressBar) mContentView.findViewById(R.id.progressBar1);
       // Hidden until refreshData finds a logged-in user with nonzero progress.
       progress_view.setVisibility(View.GONE);
    }
    
    /**
     * 获取课程简介数据
     */
    private void initData() {
		// isLoading is only read and written on the main thread, so it stops a second fetch thread
		// from starting while one is still running.
		if(!isLoading){
			isLoading =true;
			new Thread(){
				@Override
				public void run() {
					// The network calls block, so they run on this worker thread; the numeric user
					// id is turned into a string by concatenation.
					final String res = NetDataManager.getCourseIntro(userDataManager.getUserId()+"", CourseDetailActivity.CourseId);
					final String courseDetailString = NetDataManager.getCourseDetail(userDataManager.getUserId()+"", CourseDetailActivity.CourseId);
					// Course content is fetched only when no cached copy exists or the host asked
					// for a reload; the result is stored statically for the host.
					if(TextUtils.isEmpty(CourseDetailActivity.courseContent)||CourseDetailActivity.isNeedReload){
						CourseDetailActivity.courseContent = NetDataManager.getCourseContent(userDataManager.getUserId()+"", CourseDetailActivity.CourseId);
					}
					
					// Clears the host flag so the next onResume does not refetch again.
					CourseDetailActivity.isNeedReload=false;
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading_view.setVisibility(View.GONE);
							isLoading=false;
							// Both responses must be non-empty. The detail is parsed first, and if
							// that fails the intro is not parsed, so introInfo keeps its earlier
							// value.
							if(!TextUtils.isEmpty(res)&&!TextUtils.isEmpty(courseDetailString)){
								boolean flag = initCourseDetailInfo(courseDetailString);
								if(!flag){
									ZwyCommon.showToast("数据获取失败，请检查网络后重试");
								}else{
								CommonDataInfo resultInfo = new CommonDataInfo(res);
								JSONArray jsonArray = resultInfo.getJSONArray("courseIntro");
								if(jsonArray != null){
									List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
									if(resultList != null && resultList.size() > 0){
										introInfo = resultList.get(0);
									}else{
										ZwyCommon.showToast("没有数据");
									}
								}else{
									// Error text chooses the locally mapped message for resultCode
									// first, then the server's resultMsg; with neither, no toast
									// appears.
									String resultMsg = resultInfo.getString("resultMsg");
									String resultCode = resultInfo.getString("resultCode");
									String msg = NetDataManager.msgMap.get(resultCode);
									if(TextUtils.isEmpty(msg)){
										if(!TextUtils.isEmpty(resultMsg)){
											ZwyCommon.showToast(resultMsg);
										}
									}else{
										ZwyCommon.showToast(msg);
									}
								}
								}
								
							}else{
								ZwyCommon.showToast("数据获取失败，请检查网络后重试");
							}
							// Set even on failure; refreshView then shows the retry panel if the
							// detail record is missing.
							isloaded= true;
							refreshView();
						}
					});
				}
			}.start();
		}
	}
	
	/**
     * 解析课程详情信息
     */
    private boolean initCourseDetailInfo(String res) {
		// Returns true only when the courseDetail array has at least one element. The first
		// element becomes the shared info and the broadcast lets listeners redraw. On false, the
		// earlier info is left untouched.
		JSONArray jsonArray = new CommonDataInfo(res).getJSONArray("courseDetail");
		if(jsonArray != null){
			List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
			if(resultList != null && resultList.size() > 0){
				CommonDataInfo info = resultList.get(0);
				CourseDetailActivity.info = info;
				mParent.sendBroadcast(new Intent(CourseDetailActivity.REFRESH_ACTION));
			}else{
				return false;
			}
			
		}else{
			return false;
		}
		return true;
	}
    
    /**
     * 刷新界面
     */
    private void refreshView() {
		// introInfo starts as an empty object, so a failed first load mostly hinges on
		// CourseDetailActivity.info being null.
		if(introInfo != null && CourseDetailActivity.info != null){
			refresh_view.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			refreshData();
		}else{
			refresh_view.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}
    
    /**
     * 刷新UI上的数据
     */
    private void refreshData() {
       //课程简介
       String CoureseIntro = introInfo.getString("courseIntro");
       // Fills text from introInfo and CourseDetailActivity.info, then derives paid state,
       // progress and visibility; refreshView calls it only when both records are non-null.
       CoureseIntroText.setText(CoureseIntro);
       //章节数量
       String SectionNum = introInfo.getString("sectionNum");
       SectionNumText.setText(SectionNum);
       //发布人简介
       String CreaterIntro = introInfo.getString("createrIntro");
       CreaterIntroText.setText(CreaterIntro);
       
       String Audience = introInfo.getString("audience");
       // The audience block appears only when the audience text is non-empty.
       if(TextUtils.isEmpty(Audience)){
    	   CouresePerson_view.setVisibility(View.GONE);
       }else{
    	   CouresePerson_view.setVisibility(View.VISIBLE);
    	   CouresePersonText.setText(Audience);
       }
       //老师简介
       JSONArray jsonArray = introInfo.getJSONArray("teacherIntro");
       // Each teacher becomes a name line, the intro and a blank line. If the array is absent, the
       // text keeps its previous value.
       if(jsonArray != null){
    	   List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
    	   StringBuffer sb = new StringBuffer();
    	   for (int i = 0; i < resultList.size(); i++) {
    	       CommonDataInfo temINfo = resultList.get(i);
    	       String name= temINfo.getString("name");
    	       String Intro= temINfo.getString("intro");
    	       sb.append("姓名:  " + name + "\n" + Intro + "\n"+"\n");
		}
    	   TeacherIntroText.setText(sb.toString()); 
       }
       //课程名称
       String CourseTitle = CourseDetailActivity.info.getString("courseTitle");
       CourseTitleText.setText(CourseTitle);
       //授课老师
       String Teacher = CourseDetailActivity.info.getString("teacher");
       TeacherText.setText(Teacher);
       //发布机构
       String CreateUser = CourseDetailActivity.info.getString("createUser");
       CreateUserText.setText(CreateUser);
       //课程价格
       String Expenses = CourseDetailActivity.info.getString("expenses");
       ExpensesText.setText(Expenses);
       //结算价格
       String SettleExpenses = CourseDetailActivity.info.getString("settleExpenses");
       SettleExpensesText.setText(SettleExpenses);
       //学习人数
       String Studys = CourseDetailActivity.info.getString("studys");
       StudysText.setText(Studys);
       //打分
       String Average = CourseDetailActivity.info.getString("score");
       AverageText.setText(Average);
       //过期时间
       String Expires = CourseDetailActivity.info.getString("expires");
       ExpiresText.setText(Expires);
       //初始化星星
     initStarView(Average, Average_view);
      //课程封面
       String CoverImageUrl = CourseDetailActivity.info.getString("coverImageUrl");
       // An empty URL leaves whatever image was shown before.
       if(! TextUtils.isEmpty(CoverImageUrl)){
    	   fb.display(CoverImage, CoverImageUrl);
       }
       
       String IsPay = CourseDetailActivity.info.getString("isPay");
       // Only the exact string "0" means unpaid; any other value, including a missing one, marks
       // the course as paid.
       if("0".equals(IsPay)){
    	   //0 代表未付费
    	   CourseDetailActivity.IsCoursePay = false;
       }else{
    	   CourseDetailActivity.IsCoursePay = true;
       }
       
       // Progress defaults to "0" and loses its percent sign, so "45.5%" becomes "45.5". A missing
       // or unparseable value ends up as 0 at the float parse below.
       String CourseSche = "0";
       try {
    	   CourseSche =  CourseDetailActivity.info.getString("courseSche");
    	   CourseSche = CourseSche.replaceAll("%","");
		} catch (Exception e) {
		}
       
       CourseDetailActivity.payStatus = CourseDetailActivity.info.getString("payStatus");
       
       float CourseScheFloat =0;
       try{
    	   CourseScheFloat = Float.valueOf(CourseSche);
       }catch(Exception e){
    	   
       }
       
       // Caps progress, so 120 becomes 100.
       if(CourseScheFloat>=100){
    	   CourseScheFloat = 100;
       }
       
       // For an unpaid course, the free label shows when progress is 0 or the user is logged out,
       // and the purchase and expiry views are hidden.
       if(!CourseDetailActivity.IsCoursePay){
    	   if(CourseScheFloat==0||!userDataManager.isLogin()){
    		   //学习进度为0或未登录时显示免费
    		   free_view.setVisibility(View.VISIBLE);
    	   }else{
    		   free_view.setVisibility(View.GONE);
    	   }
    	   
    	   right_view.setVisibility(View.GONE);
    	   expires_view.setVisibility(View.GONE);
       }else{
    	   //此处代表这个课程为付费课程
    	   expires_view.setVisibility(View.VISIBLE);
    	   // The expiry date is filled in only for a logged-in user with progress above 0 and
    	   // payStatus "1". In other cases expires_view shows expires as received.
    	   if(userDataManager.isLogin()&&CourseScheFloat>0&&"1".equals(CourseDetailActivity.payStatus)){
    		   //判断是否购买了这套课程
    		   right_view.setVisibility(View.GONE);
    		   //课程有效期
    		   try{
    			   // expires is read as seconds and multiplied by 1000 for milliseconds, for
    			   // example 1000 becomes 1000000. It is kept as the shared deadline and shown as
    			   // date and time; a value that does not parse is shown raw.
    			   CourseDetailActivity.deadline = Long.parseLong(Expires)*1000;
        		   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        		   ExpiresText.setText(format.format(CourseDetailActivity.deadline));
    		   }catch(Exception e){
    			   ExpiresText.setText(Expires);
    		   }
    	   }
       }
       
       // Shown only for a logged-in user with nonzero progress. For 45.5, the text reads "45.5%"
       // and the bar gets 45 after the int cast.
       if(CourseScheFloat==0||!userDataManager.isLogin()){
    	   progress_view.setVisibility(View.GONE);
       }else{
    	   progress_view.setVisibility(View.VISIBLE);
    	   progress_text.setText(CourseScheFloat+"%");
    	   progressBar1.setProgress((int) CourseScheFloat);
    	   
       }
    }
	
	 /**
     * 初始化星星点赞控件
     *
     * @param Average
     * @param Average_view
     */
    private void initStarView(String Average,LinearLayout Average_view) {
		// An empty score leaves the stars as they were. A score that does not parse counts as 0,
		// so every star becomes empty.
		if(! TextUtils.isEmpty(Average)){
			float AverageFloat = 0;
			try{
				AverageFloat = Float.valueOf(Average);
			}catch (Exception e) {
			}
			int[] res = new int[5];
			// Each full star stands for 2 points, so "7.5" truncates to 7 and gives 3 full stars
			// followed by 2 empty ones.
			int temp1 = (int)AverageFloat/2;
			@SuppressWarnings("unused")
			int temp2 = (int)AverageFloat%2;
			for (int i = 0; i < 5; i++) {
				if(i<temp1){
					res[i] = R.drawable.full_star;
				}else{
					res[i] = R.drawable.null_star;
				}
			}
			// Each child is cast to ImageView and indexed into the five-entry array, so the layout
			// is expected to hold at most five ImageView children.
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				((ImageView)Average_view.getChildAt(i)).setImageResource(res[i]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Retry shows the loading view and hides the retry panel before fetching. If a fetch is
		// already running, initData does nothing and that fetch hides the loading view when it
		// finishes.
		switch (v.getId()) {
		// 刷新
		case R.id.refresh_image:
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData();
			break;

		}
	}
    
	/**
	 * Set in initData and cleared on the UI thread when results arrive, before parsing and
	 * rendering.
	 */
	boolean isLoading = false;
}
