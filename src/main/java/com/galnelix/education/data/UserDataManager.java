/*
 * Keeps the signed-in user's profile as one CommonDataInfo key-value record, mInfo, saved to the
 * "user_data" file under the app data path and read back when the singleton is first requested.
 * The profile comes from a JSON login reply through initUserData, and the getters read string keys
 * from it. Setters and initUserData change only memory, so save must be called to keep a change.
 * login repeats the sign-in on a background thread and, on success, replaces and saves the record.
 * Favorites are split once from the comma-separated favList into an in-memory list, and add and
 * remove edit only that list.
 */
package com.galnelix.education.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyObjectSerilizer;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {

	public static final String REFRESH_USER_IMAGE_ACTION = "refresh_user_image_action";
	String user_data_name;
	public CommonDataInfo mInfo = new CommonDataInfo();
	public CommonDataInfo temInfo = new CommonDataInfo();
	
	public static Bitmap loadFailBitmap;
	
	/**
	 * The first call creates the instance, reads the saved record, and decodes loadFailBitmap from
	 * a drawable resource. Later calls return the same object.
	 */
	public static UserDataManager getInstance() {
		if (userDataManager == null) {
			userDataManager = new UserDataManager();
			userDataManager.load();
			
			loadFailBitmap = BitmapFactory.decodeResource(ZwyContextKeeper.getInstance().getResources(), R.drawable.title_user_icon_logined);
		}
		return userDataManager;
	}
	
	/**
	 * Empties the record in place and writes the empty record to disk, so isLogin stays false
	 * after a restart.
	 */
	public void removeInfo()
	{	
		if (mInfo != null) {
			mInfo.getHashMap().clear();
			save();
		}
	}
	
	
	/**
	 * The fixed name means save and load always use the same file.
	 */
	private String getUerdataName() {
		user_data_name =  "user_data";
		return user_data_name;
	}
	
	public void save() {
		// The record is wrapped in a one-element array, and load only accepts an array of exactly
		// that length.
		Object[] cache = { mInfo };
		ZwyObjectSerilizer.writeObject(cache,
				ZwyContextKeeper.getDataPath(), getUerdataName());
	}
	
	/**
	 * If the file is missing, malformed, or unreadable, the current mInfo is kept, or a new empty
	 * one is made, so mInfo is never null afterwards.
	 */
	public void load() {
		try {
			Object[] obj = (Object[]) ZwyObjectSerilizer.readObject(
					ZwyContextKeeper.getDataPath(), getUerdataName());
			if (obj != null && obj.length == 1) {
				mInfo = (CommonDataInfo)obj[0];
			}
			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}
		} catch (Exception e) {

			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}
			e.printStackTrace();
		}
	}
	
	

	static UserDataManager userDataManager;

	

	/**
	 * Returns false and leaves mInfo unchanged when res is not valid JSON. On success it replaces
	 * mInfo but does not save it.
	 */
	public boolean initUserData(String res) {
		boolean parsed;
		try {
			JSONObject  jsonObject = new JSONObject(res);
			CommonDataInfo info = new CommonDataInfo(jsonObject);
			mInfo = info;
			parsed = true;
		} catch (JSONException e) {
			e.printStackTrace();
			parsed = false;
		}
		
		return parsed;
	}
	
	public void initUserData(CommonDataInfo info){
		if (info != null) {
			mInfo = info;
			
			// store the schedule list as its JSON text
			JSONArray tempArray = mInfo.getJSONArray("scheList");
			// Converting the array to text is what lets getScheListString return it and
			// getscheList parse it again.
			if (tempArray != null) {
				String scheListString = tempArray.toString();
				mInfo.put("scheList", scheListString);
			}
		}
	}

	/**
	 * Only a userID that parses to a positive integer counts as logged in. Empty text, "0" and
	 * non-numeric text all count as logged out.
	 */
	public boolean isLogin() {
		return getUserId() > 0;
	}

	public int getUserId() {
		// Returns -1 when userID is missing or does not parse. For example, "42" gives 42 and
		// "abc" gives -1.
		int val = -1;
		String userId = mInfo.getString("userID");
		if (!TextUtils.isEmpty(userId)) {
			try {
				val = Integer.parseInt(userId);
			} catch (Exception e) {
			}
			
		}
		return val;
	}

	public String getNickName() {
		return mInfo.getString("nickName");
	}
	
	
	public void setpassword(String password) {
		mInfo.put("password", password);
	}

	public String getPassword() {
		return mInfo.getString("password");
	}


	public UserDataManager setAccount(String account) {
		// A null or empty account is ignored. The method returns this so calls can be chained.
		if (!TextUtils.isEmpty(account)) {
			mInfo.put("account", account);
		}
		return this;
	}

	public String getEmail() {
		return mInfo.getString("Email");
	}
	
	public String getUserType() {
		return mInfo.getString("userType");
	}

	public String getAvator() {
		return mInfo.getString("avatar");
	}
	
	public void setAvator(String avator) {
		mInfo.put("avatar", avator);
	}
	
	public String getMyMsg() {
		return mInfo.getString("myMsg");
	}
	
	/**
	 * Parses the text stored under scheList back into a list of records. Returns null when that
	 * text is not a JSON array.
	 */
	public List<CommonDataInfo> getscheList(){
		try {
			JSONArray scheList = new JSONArray(getScheListString());
			return CommonDataInfo.doHttpStaff(scheList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getScheListString(){
		return mInfo.getString("scheList");
	}
	
	public String getfavList() {
		return mInfo.getString("favList");
	}
	
	public String[] getfavLists() {
		String[] favLists = null;
		
		String favList = mInfo.getString("favList");
		
		// Returns null when favList is empty. "3,7,12" gives {"3","7","12"}, and "3,7," gives
		// {"3","7"} because split drops trailing empty strings.
		if (!TextUtils.isEmpty(favList)) {
			favLists = favList.split(",");
		}
	
		return favLists;
	}
	
	/**
	 * Built once, on first use, from favList. Later changes to favList in mInfo are not seen here.
	 */
	private ArrayList<String> favLists;
	
	/**
	 * Duplicates are allowed, and removeID takes out only the first matching entry.
	 */
	public void addFavID(String courseID) {
		initFacList();
		
		favLists.add(courseID);
		
	}
	
	public void removeID(String courseID) {
		
		initFacList();
		
		favLists.remove(courseID);
	}

	private void initFacList() {
		if (favLists == null) {
			
			favLists = new ArrayList<String>();
			
			String[] coureIDs = getfavLists();
			
			if (coureIDs == null) {
				return;
			}
			
			for (int i = 0; i < coureIDs.length; i++) {
				 String coureID = coureIDs[i];
				 favLists.add(coureID);
			}
		}
	}
	
	
	public boolean isCollected(String courseID) {
		
		initFacList();
		
		return favLists.contains(courseID);
	}

	/**
	 * Copies the profile fields into temInfo. userID is stored as text, so a missing id becomes
	 * "-1".
	 */
	public void toTempInfo() {
			
			String Email = getEmail();
			String password = getPassword();
			String favList = getfavList();
			String MyMsg = getMyMsg();
			int userId = getUserId();
			String NickName = this.getNickName();
			String UserType = this.getUserType();
			String Avator = this.getAvator();
			
			temInfo.put("Email", Email);
			temInfo.put("password", password);
			temInfo.put("favList", favList);
			temInfo.put("myMsg", MyMsg);
			temInfo.put("nickName", NickName);
			temInfo.put("userType", UserType);
			temInfo.put("avator", Avator);
			temInfo.put("userID", "" + userId);
	}

	/**
	 * Does nothing unless the user is already logged in, and each call starts a new thread. The
	 * password is read before the request and put back after initUserData, because initUserData
	 * replaces mInfo with the reply record.
	 */
	public void login() {
		new Thread() {
			@Override
			public void run() {
				String password = getPassword();
				
				if (isLogin()) {
					String res = NetDataManager.login(getEmail(), getPassword(), null, null);
					if (!TextUtils.isEmpty(res)) {
						CommonDataInfo resultInfo = new CommonDataInfo(res);
						if (resultInfo != null) {
							String resultCode = resultInfo.getString("resultCode");
							// A reply without a resultCode is treated as success.
							if (TextUtils.isEmpty(resultCode)) {
								UserDataManager.getInstance().initUserData(resultInfo);
								UserDataManager.getInstance().setpassword(password);
								UserDataManager.getInstance().save();
							}
						}
					}
				}
			}
		}.start();
	}
					
}
