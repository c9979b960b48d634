/*
 * Loads a two-level course type tree on a background thread, keeps it in a process-wide singleton,
 * and caches it in the "type_data" file. keyList holds the first-level names in reply order, and
 * typeData maps each name to its second-level list. A name with no second-level entries appears
 * only in keyList. load reads the cache first and starts loadData only when nothing was cached.
 * Every fetch, whether it succeeds or fails, saves the current data and broadcasts
 * REFRESH_TYPE_ACTION.
 */
package com.galnelix.education.decorate;

import android.content.Intent;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyObjectSerilizer;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CourseTypeManager {

	public static final String REFRESH_TYPE_ACTION = "refresh_type_action";

	private static CourseTypeManager courseTypeManager;

	HashMap<String, List<CommonDataInfo>> typeData = new HashMap<String, List<CommonDataInfo>>();
	List<String> keyList = new ArrayList<String>();

	boolean isLoaded = false;
	boolean isLoading = false;

	private CourseTypeManager() {
	}

	public static CourseTypeManager getInstance() {
		if (courseTypeManager == null) {
			courseTypeManager = new CourseTypeManager();
		}

		return courseTypeManager;
	}

	public HashMap<String, List<CommonDataInfo>> getData() {
		return typeData;
	}
	
	public List<String> getKeyList(){
		return keyList;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void loadData() {
		// Calls made while a fetch is running are dropped.
		if (!isLoading) {
			isLoading = true;
			new Thread() {

				@Override
				public void run() {

					String res = NetDataManager.getCourseType();

					if (!TextUtils.isEmpty(res)) {
						// Old data is cleared only when a reply arrives. An empty reply keeps the
						// previous types, but a reply without courseType leaves them empty.
						keyList.clear();
						typeData.clear();
						
						CommonDataInfo result_info = new CommonDataInfo(res);
						JSONArray jsonArray = result_info
								.getJSONArray("courseType");// 课程类型
						if (jsonArray != null) {// 第一级类型
							List<CommonDataInfo> resultList = CommonDataInfo
									.doHttpStaff(jsonArray);
							if (resultList != null && resultList.size() > 0) {
								for (int i = 0; i < resultList.size(); i++) {
									// 第一级类型 名称
									CommonDataInfo temp = resultList.get(i);

									String key = temp
											.getString("typeName");

									// A repeated name is added to keyList again, while typeData
									// keeps the list of the last entry with that name.
									keyList.add(key);
									
									JSONArray tempArray = temp
											.getJSONArray("2ndType");// 第二级
																				// 类型

									if (tempArray != null) {

										List<CommonDataInfo> tempList = CommonDataInfo
												.doHttpStaff(tempArray);

										if (tempList != null
												&& tempList.size() > 0) {
											typeData.put(key, tempList);
										}
									}
								}
							}
						}

					}

					// isLoaded is never set back to false, even if a later reply empties the data.
					if (typeData.size() > 0) {
						isLoaded = true;
					}

					save();

					isLoading = false;

					ZwyContextKeeper.getInstance().sendBroadcast(
							new Intent(REFRESH_TYPE_ACTION));
				}
			}.start();

		}
	}

	public void save() {
		// The order here must match load, which reads typeData from obj[0] and keyList from
		// obj[1].
		Object[] cache = { typeData,keyList};
		ZwyObjectSerilizer.writeObject(cache, ZwyContextKeeper.getDataPath(),
				getSaveDataName());
	}

	String save_data_name;

	private String getSaveDataName() {
		save_data_name = "type_data";
		return save_data_name;
	}

	public void load() {
		// Does nothing once loaded. A cache whose typeData is empty still triggers a network
		// fetch.
		if (!isLoaded) {
			try {
				Object[] obj = (Object[]) ZwyObjectSerilizer.readObject(
						ZwyContextKeeper.getDataPath(), getSaveDataName());
				if (obj != null && obj.length == 2) {
					typeData = (HashMap<String, List<CommonDataInfo>>) obj[0];
					
					keyList = (ArrayList<String>) obj[1];
				}
				// Both fields are replaced together so keyList and typeData stay a matching pair.
				if (typeData == null ||keyList == null) {
					typeData = new HashMap<String, List<CommonDataInfo>>();
					keyList = new ArrayList<String>();
				}
			} catch (Exception e) {
				if (typeData == null) {
					typeData = new HashMap<String, List<CommonDataInfo>>();
					keyList = new ArrayList<String>();
				}
				e.printStackTrace();
			}

			if (typeData.size() > 0) {
				isLoaded = true;
			}

			if (!isLoaded) {
				loadData();
			}
		}

	}

}
