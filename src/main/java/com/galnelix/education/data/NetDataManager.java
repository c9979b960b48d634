/*
 * Builds signed form-POST requests for each server endpoint and returns the raw response text.
 * Every request method follows the same order: look up the URL by key with ZwyDefine.getUrl, add
 * the caller's non-empty fields, append device and version fields through addCommonData, compute a
 * signature over the list with getSignString, append it as "sign", then post through
 * ZwyHttpClientUtils.getResponseByPost. getSignString sorts the list in place, so fields are
 * posted in sorted order, followed by sign and then any image or audio fields. msgMap is the only
 * shared state and holds display text for the server's result codes.
 */
package com.galnelix.education.data;

import android.text.TextUtils;

import com.galnelix.common.util.MD5Util;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.net.ZwyDefine;
import com.galnelix.net.ZwyHttpClientUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetDataManager {

	/**
	 * Maps the result codes "0" to "14", kept as strings, to Chinese display messages, and is
	 * filled once in the static block when the class loads. Code "0" is the success text. Codes
	 * "4" and "11" have the same text. The map is public and mutable, so any caller can change it
	 * for the whole process.
	 */
	public static HashMap<String,String> msgMap=new HashMap<String,String>();

	static{
		msgMap.put("0","操作成功");           
		msgMap.put("1","签名错误");           
		msgMap.put("2","参数错误，必传参数没传");           
		msgMap.put("3","操作失败");           
		msgMap.put("4","没有该用户");           
		msgMap.put("5","登录密码错误");           
		msgMap.put("6","用户已注册");           
		msgMap.put("7","邮箱已注册");          
		msgMap.put("8","昵称已注册");         
		msgMap.put("9","注册连接失败");             
		msgMap.put("10","注册数据记录失败"); 
		msgMap.put("11","没有该用户");    
		msgMap.put("12","openid重复");
		msgMap.put("13","未付费用户");
		msgMap.put("14","订单错误");
	}

	/**
	 * Sorts the list in place, joins the non-empty values of entries with non-empty names without
	 * a separator, appends a fixed suffix and returns the MD5 of the result. Example: with only
	 * page=1, size=10 and userID=7, the names sort as page, size, userid, so the value string is
	 * "1107" followed by the suffix. Names are not part of the hashed string, only their order is.
	 */
	public static String getSignString(List<NameValuePair> parmas)
	{
		// Stays null when the list is null, so a null list produces a null signature.
		String toMD5=null;
		if(parmas!=null)
		{
			//对parmas排序
			Collections.sort(parmas,
				new Comparator<NameValuePair>() {

					@Override
					public int compare(NameValuePair lhs, NameValuePair rhs) {
						// Compares names after lower-casing them, so "userID" and "userid" sort as
						// equal and keep their insertion order, because Collections.sort is
						// stable. Every name must be non-null, or this line throws a
						// NullPointerException.
						return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
					}
					});   

			//名称与值都不为空时拼接
			StringBuffer sb=new StringBuffer();
			int j = parmas.size();
			for (int i = 0; i < j ; i++) {
				NameValuePair valuePair = parmas.get(i);
				String name=valuePair.getName();
				// Entries whose name is empty add nothing to the signature.
				if(name.equals("")||name.equals(""))
					continue;
				String value = valuePair.getValue();
				// Null or empty values are skipped, so an empty deviceID or appVer is still posted
				// but is not part of the signed string.
				if(!TextUtils.isEmpty(value))
					sb.append(value);

			}
			// The suffix is appended after all values, so the hash covers both the sorted values
			// and this constant.
			sb.append("YOUR_CHECK_KEY");

			toMD5=sb.toString();
			// If MD5Util throws, the stack trace is printed and the unhashed joined string is
			// returned as the signature.
			try {
				toMD5=MD5Util.getMD5String(toMD5);
			} catch (Exception e) {
				e.printStackTrace();
				}
		}
		return toMD5;
	}

	/**
	 * Appends deviceID from ZwyOSInfo.getImei and appVer from ZwyPreferenceManager.getVersionName
	 * to the caller's list. Callers must run this before getSignString so that both values are
	 * included in the signature.
	 */
	public static void addCommonData(List<NameValuePair> parmas)
	{
		// A null argument is replaced by a new local list, and the caller never sees that list, so
		// only a non-null list receives the two fields.
		if(parmas==null)
			parmas=new ArrayList<NameValuePair>();
		parmas.add(new BasicNameValuePair("deviceID", ZwyOSInfo.getImei()));
		parmas.add(new BasicNameValuePair("appVer", ZwyPreferenceManager.getVersionName()));
	}

	/**
	 * Posts the login fields and returns the response body unparsed. A null or empty argument
	 * omits its field entirely rather than sending an empty value.
	 */
	public static String login(String UserMail,
			String Passwd,
			String openid,
			String Source)
	{
		String url = ZwyDefine.getUrl("login");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(UserMail))
			params.add(new BasicNameValuePair("userMail", UserMail));
		if(!TextUtils.isEmpty(Passwd))
			params.add(new BasicNameValuePair("passwd", Passwd));
		if(!TextUtils.isEmpty(openid))
			params.add(new BasicNameValuePair("openid", openid));
		if(!TextUtils.isEmpty(Source))
			params.add(new BasicNameValuePair("source", Source));

		// Common fields go in before signing, so their values fall into the sorted, hashed set.
		addCommonData(params);

		// getSignString has already sorted params, and sign is appended after hashing, so it is
		// never part of its own hash.
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/**
	 * Same flow as login, with optional nickname, user type, registration IP, openid and source.
	 * Each field is sent only when it is non-empty.
	 */
	public static String register(String UserMail,
			String Passwd,
			String NickName,
			String UserType,
			String RegIP,
			String openid,
			String Source)
	{
		String url = ZwyDefine.getUrl("register");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(UserMail))
			params.add(new BasicNameValuePair("userMail", UserMail));
		if(!TextUtils.isEmpty(Passwd))
			params.add(new BasicNameValuePair("passwd", Passwd));
		if(!TextUtils.isEmpty(NickName))
			params.add(new BasicNameValuePair("nickName",NickName));
		if(!TextUtils.isEmpty(UserType))
			params.add(new BasicNameValuePair("userType", UserType));
		if(!TextUtils.isEmpty(RegIP))
			params.add(new BasicNameValuePair("regIP", RegIP));
		if(!TextUtils.isEmpty(openid))
			params.add(new BasicNameValuePair("openid", openid));
		if(!TextUtils.isEmpty(Source))
			params.add(new BasicNameValuePair("source", Source));

		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));

		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/**
	 * Sends page and size every time, even when userId is empty. The server defines how page
	 * numbering works.
	 */
	public static String getInitCoursePage(String userId,
			int page,
			int size)
	{
		String url = ZwyDefine.getUrl("reqInitCourseList");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		// int values are turned into decimal strings here, so 0 or a negative number is sent as
		// written, never skipped.
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("size", size+""));

		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/**
	 * Same paging request as getInitCoursePage, with optional courseType and sort filters, sent to
	 * the reqCourseList endpoint.
	 */
	public static String getHomeCoursePage(String userId,
			String CourseType,
			String sort,
			int page,
			int size)
	{
		String url = ZwyDefine.getUrl("reqCourseList");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseType))
			params.add(new BasicNameValuePair("courseType", CourseType));
		if(!TextUtils.isEmpty(sort))
			params.add(new BasicNameValuePair("sort", sort));
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("size", size+""));

		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/**
	 * Sends userID and courseID when present, plus the common fields, to the reqCourseDetail
	 * endpoint.
	 */
	public static String getCourseDetail(String userId,String CourseID)
	{
		String url = ZwyDefine.getUrl("reqCourseDetail");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/**
	 * Identical field set to getCourseDetail, sent to the reqCourseIntro endpoint.
	 */
	public static String getCourseIntro(String userId,String CourseID)
	{
		String url = ZwyDefine.getUrl("reqCourseIntro");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));

		String res = ZwyHttpClientUtils.getResponseByPost(url, params);

		return res;
	}
	/**
	 * Identical field set to getCourseDetail, sent to the reqCourseContent endpoint.
	 */
	public static String getCourseContent(String userId,String CourseID)
	{
		String url = ZwyDefine.getUrl("reqCourseContent");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));

		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/*  获取更多笔记/列表*/
	public static String getCourseSectionNote(String userId,
			String CourseID,
			String SectionID,
			String isMy,
			String Content,
			String editState,
			String[] imagePath,
			String noteWav,
			String wavLgth)
	{
		// Text fields are signed. Image paths and noteWav are added after the signature and are
		// posted outside the signed set.
		String url = ZwyDefine.getUrl("reqCourseSectionNote");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(SectionID))
			params.add(new BasicNameValuePair("sectionID",SectionID));
		if(!TextUtils.isEmpty(isMy))
			params.add(new BasicNameValuePair("isMy", isMy));
		if(!TextUtils.isEmpty(Content))
			params.add(new BasicNameValuePair("content", Content));
		if(!TextUtils.isEmpty(editState))
			params.add(new BasicNameValuePair("editState", editState));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(wavLgth))
			params.add(new BasicNameValuePair("wavLgth", wavLgth));
		addCommonData(params);

		// Anything added after this line changes the posted body but not the sign value, so moving
		// a field above this line changes the signature the server receives.
		params.add(new BasicNameValuePair("sign", getSignString(params)));

		// A null array sends no image fields at all.
		if(imagePath!=null)
		{
			int j = imagePath.length;
			for (int i = 0; i < j; i++) {
				String iamge_path = imagePath[i];
				// Field numbers follow the array index, not a count of sent images. For example
				// {"a", "", "b"} posts noteImg1=a and noteImg3=b with no noteImg2.
				if(!TextUtils.isEmpty(iamge_path))
					params.add(new BasicNameValuePair("noteImg"+(i+1), iamge_path));
			}

		}
		// Sent as a plain name/value pair after signing. Only the wavLgth length field is covered
		// by the signature.
		if(!TextUtils.isEmpty(noteWav))
			params.add(new BasicNameValuePair("noteWav", noteWav));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/*  获取讨论/添加 */
	public static String getCourseSectionDiss(String userId,
			String MainID,
			String ParentId,
			String CourseID,
			String SectionID,
			String Content,
			String IsCreateUser,
			String editState,
			String[] imagePath,
			String commWav,
			String wavLgth)
	{
		// Signs the discussion fields, including wavLgth, then appends commImgN paths and commWav
		// outside the signature, in the same way as getCourseSectionNote.
		String url = ZwyDefine.getUrl("reqCourseSectionComm");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(MainID))
			params.add(new BasicNameValuePair("mainID",MainID));
		if(!TextUtils.isEmpty(ParentId))
			params.add(new BasicNameValuePair("parentID", ParentId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(SectionID))
			params.add(new BasicNameValuePair("sectionID", SectionID));
		if(!TextUtils.isEmpty(Content))
			params.add(new BasicNameValuePair("content", Content));
		if(!TextUtils.isEmpty(IsCreateUser))
			params.add(new BasicNameValuePair("isCreateUser",IsCreateUser));
		if(!TextUtils.isEmpty(editState))
			params.add(new BasicNameValuePair("editState",editState));
		if(!TextUtils.isEmpty((wavLgth)))
			params.add(new BasicNameValuePair("wavLgth", wavLgth));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));

		// Numbering is index+1 here too, so skipped empty paths leave gaps in the commImg
		// sequence.
		if(imagePath!=null)
		{
			int j = imagePath.length;
			for (int i = 0; i < j; i++) {
				String iamge_path = imagePath[i];
				if(!TextUtils.isEmpty(iamge_path))
					params.add(new BasicNameValuePair("commImg"+(i+1), iamge_path));
			}

		}

		if(!TextUtils.isEmpty(commWav))
			params.add(new BasicNameValuePair("commWav", commWav));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/*  我的课程 */
	public static String getMyCourse(String userId,
			int page,
			int size)
	{
		// Paged list of the user's courses. page and size are always sent, and userID only when it
		// is non-empty.
		String url = ZwyDefine.getUrl("reqMyCourse");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("size", size+""));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/*
	 * 查询课程笔记
	 * */
	public static String getMyNote(String userId,
			String searchKey,
			String CourseID,
			String editState,
			String noteID
			)
	{ 
		// Each filter, such as searchKey, courseID, editState or noteID, is sent only when it is
		// non-empty, so one method covers both listing and editing through whichever fields are
		// present.
		String url = ZwyDefine.getUrl("reqMyNote");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(searchKey))
			params.add(new BasicNameValuePair("searchKey",searchKey));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(editState))
			params.add(new BasicNameValuePair("editState",editState));
		if(!TextUtils.isEmpty(noteID))
			params.add(new BasicNameValuePair("noteID",noteID));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/*
	 * 查询讨论
	 * 
	 * */
	public static String getMyDiscuss(String userId,
			String isMyTheme,
			String commentID,
			String MainID,
			String ParentId,
			String CourseID,
			String SectionID, 
			String Content,
			String IsCreateUser,
			String editState,
			String[] imagePath,
			String commWav,
			String wavLgth)
	{ 
		// Signs up to eleven optional discussion fields, then appends commImgN paths and commWav
		// after the signature. Uses the same image numbering as getCourseSectionDiss but a
		// different endpoint key.
		String url = ZwyDefine.getUrl("reqMyDiscuss");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(isMyTheme))
			params.add(new BasicNameValuePair("isMyTheme", isMyTheme));
		if(!TextUtils.isEmpty(commentID))
			params.add(new BasicNameValuePair("commentID",commentID));
		if(!TextUtils.isEmpty(MainID))
			params.add(new BasicNameValuePair("mainID", MainID));
		if(!TextUtils.isEmpty(ParentId))
			params.add(new BasicNameValuePair("parentID",ParentId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(SectionID))
			params.add(new BasicNameValuePair("sectionID", SectionID));
		if(!TextUtils.isEmpty(Content))
			params.add(new BasicNameValuePair("content", Content));
		if(!TextUtils.isEmpty(IsCreateUser))
			params.add(new BasicNameValuePair("isCreateUser", IsCreateUser));
		if(!TextUtils.isEmpty(editState))
			params.add(new BasicNameValuePair("editState",editState));
		if(!TextUtils.isEmpty((wavLgth)))
			params.add(new BasicNameValuePair("wavLgth", wavLgth));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		if(imagePath!=null)
		{
			int j = imagePath.length;
			for (int i = 0; i < j; i++) {
				String iamge_path = imagePath[i];
				if(!TextUtils.isEmpty(iamge_path))
					params.add(new BasicNameValuePair("commImg"+(i+1), iamge_path));
			}

		}

		if(!TextUtils.isEmpty(commWav))
			params.add(new BasicNameValuePair("commWav", commWav));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/* * 我的课程添加/取消 */
	public static String editMyFavorite(String userId,String CourseID,String editState)
	{
		// Sends userID, courseID and editState, each only when non-empty. The server interprets
		// editState.
		String url = ZwyDefine.getUrl("editMyFavorite");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(editState))
			params.add(new BasicNameValuePair("editState", editState));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/*
	 * 我的消息
	 * 
	 * */
	public static String getMyMsg(String userId,String isdel,String msgID)
	{ 
		// Sends isdel and msgID only when they are non-empty, so leaving both empty sends a
		// request with only userID and the common fields.
		String url = ZwyDefine.getUrl("reqMyMsg");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(isdel))
			params.add(new BasicNameValuePair("isdel", isdel));
		if(!TextUtils.isEmpty(msgID))
			params.add(new BasicNameValuePair("msgID", msgID));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/* * 我的课程加入/阶段加入 */
	public static String joinMyCourse(String userId,String CourseID,String SectionID)
	{
		// An empty SectionID omits sectionID, so the same call covers joining a whole course or a
		// single section.
		String url = ZwyDefine.getUrl("joinMyCourse");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userID", userId));
		if(!TextUtils.isEmpty(CourseID))
			params.add(new BasicNameValuePair("courseID", CourseID));
		if(!TextUtils.isEmpty(SectionID))
			params.add(new BasicNameValuePair("sectionID", SectionID));
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/**获取课程分类类型**/
	public static String getCourseType()
	{
		// Takes no caller fields, so the signature covers only deviceID and appVer.
		String url = ZwyDefine.getUrl("reqCourseType");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addCommonData(params);

		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/*搜索功能*/
	public static String search(String key)
	{
		// An empty key omits the key field but still posts the signed common fields.
		String url = ZwyDefine.getUrl("search");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(key))
			params.add(new BasicNameValuePair("key", key));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/* 上传头像 */
	public static String uploadAvatar(String userID,String avatar)
	{
		// Only userID and the common fields are signed. The avatar value is appended afterwards.
		String url = ZwyDefine.getUrl("upAvatar");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(userID))
			params.add(new BasicNameValuePair("userID", userID));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		// Posted as a single form value after signing, so its content is not part of the hash.
		if(!TextUtils.isEmpty(avatar))
			params.add(new BasicNameValuePair("avatar", avatar));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);

		return res;
	}
	/* 获取广告轮播图 */
	public static String getAd()
	{
		// Same bare request as getCourseType: common fields and sign only, sent to the advertising
		// endpoint.
		String url = ZwyDefine.getUrl("advertising");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}
	/* 意见反馈  */
	public static String feedBack(String UserId,
			String Contact,
			String Content
			)
	{
		// userID, contact and content are each optional and are signed together with the common
		// fields.
		String url = ZwyDefine.getUrl("feedback");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(UserId))
			params.add(new BasicNameValuePair("userID", UserId));
		if(!TextUtils.isEmpty(Contact))
			params.add(new BasicNameValuePair("contact", Contact));
		if(!TextUtils.isEmpty(Content))
			params.add(new BasicNameValuePair("content", Content));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/*检查更新 
	 * 
	 * verCode 当前版本代号
	 * platform 固定参数 "p"
	 */
	public static String checkUpdate(String verCode)
	{  
		// verCode is optional, while platform is always included and signed.
		String url = ZwyDefine.getUrl("version");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if(!TextUtils.isEmpty(verCode))
			params.add(new BasicNameValuePair("verCode", verCode));
		// This fixed "p" value sorts between page-like names and the rest, like any other field,
		// and is always part of the signed string.
		params.add(new BasicNameValuePair("platform","p"));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}

	/*tradeOrder*/
	public static String tradeOrder(String userID,String courseID,String pay){
		// Sends the order fields userID, courseID and pay, each only when non-empty, and returns
		// the server's reply text unparsed.
		String url = ZwyDefine.getUrl("tradeOrder");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if(!TextUtils.isEmpty(userID))
			params.add(new BasicNameValuePair("userID", userID));
		if(!TextUtils.isEmpty(courseID))
			params.add(new BasicNameValuePair("courseID", courseID));
		if(!TextUtils.isEmpty(pay))
			params.add(new BasicNameValuePair("pay", pay));
		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;

	}


	/*trade callback*/
	public static String tradeBack()
	{  
		// Posts only the signed common fields to the tradeBack endpoint. No order data is attached
		// by this method.
		String url = ZwyDefine.getUrl("tradeBack");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		addCommonData(params);
		params.add(new BasicNameValuePair("sign", getSignString(params)));
		String res = ZwyHttpClientUtils.getResponseByPost(url, params);
		return res;
	}


	/*预留接口*/
	public static void testApi()
	{
		new Thread(){
			@Override
			public void run() {

			}
		}.start();
	}
}
