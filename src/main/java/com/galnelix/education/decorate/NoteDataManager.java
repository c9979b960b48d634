/*
 * Parses a note-list result and caches, per course ID, a flat list of note records for
 * second-level pages. One shared instance is created lazily on first request. initData replaces
 * the whole cache, and initDetailList fills it from each course's noteDetail array. The getters
 * read from the cache until the next initData or removeData.
 */
package com.galnelix.education.decorate;

import com.galnelix.education.data.CommonDataInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 将笔记信息和列表信息解析，用于二级页面不同Item展示
 */
public class NoteDataManager {
    private static NoteDataManager noteDataManager;

    /**
     * key为课程ID，Value为同一课程对应不同笔记信息的List
     */
    HashMap<String, ArrayList<CommonDataInfo>> noteDetailMap = new HashMap<String, ArrayList<CommonDataInfo>>();

    private NoteDataManager() {
    }

    public static NoteDataManager getNoteDataManagerInstance() {
        if (noteDataManager == null) {
            noteDataManager = new NoteDataManager();
        }
        return noteDataManager;
    }

    /**
     * Returns the first cached record for the course, or null when the course is absent or its
     * list is empty.
     */
    public CommonDataInfo getLastNoteDetail(String CourseID) {
        return noteDetailMap.containsKey(CourseID) && noteDetailMap.get(CourseID).size() > 0 ? noteDetailMap.get(CourseID).get(0) : null;
    }

    /**
     * Returns the cached list itself, so changes made by the caller alter the cache; returns null
     * for an unknown course.
     */
    public ArrayList<CommonDataInfo> getNoteDetails(String CourseID) {
        return noteDetailMap.containsKey(CourseID) ? noteDetailMap.get(CourseID) : null;
    }

    /**
     * 笔记信息解析
     */
    public List<CommonDataInfo> initData(CommonDataInfo resultInfo) {
        List<CommonDataInfo> resultList = null;
        // The cache is cleared before parsing, so a result without noteList, or with an empty one,
        // leaves the cache empty; the empty case returns null.
        noteDetailMap.clear();
        JSONArray jsonArray = resultInfo.getJSONArray("noteList");
        if (jsonArray != null) {
            resultList = CommonDataInfo.doHttpStaff(jsonArray);
            if (resultList != null && resultList.size() > 0) {
                initDetailList(resultList);
            } else {
                return null;
            }
        }
        return resultList;
    }

    public void removeData() {
        noteDetailMap.clear();
    }

    /**
     * 对笔记详情列表解析（参数为笔记列表（忽略课程信息））
     */
    private void initDetailList(List<CommonDataInfo> resultList) {
        if (resultList != null) {
            for (int i = 0; i < resultList.size(); i++) {
                CommonDataInfo info = resultList.get(i);
                // Each course gets a fresh list even without noteDetail, so it maps to an empty
                // list, and a repeated courseID overwrites the earlier entry. A failing key is
                // skipped, while a failure reading an array element ends that course's loop but
                // keeps what was already gathered. Example: noteDetail [{"k":[a,b]}] yields two
                // records with noteTitle k.
                ArrayList<CommonDataInfo> detailList = new ArrayList<CommonDataInfo>();
                String CourseID = info.getString("courseID");
                JSONArray jsonArray = info.getJSONArray("noteDetail");
                if (jsonArray != null) {
                    try {
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(j);
                            Iterator<String> iter = jsonObj.keys();
                            while (iter.hasNext()) {
                                try {
                                    String key = iter.next();
                                    // Only keys whose value is a JSON array become records; other
                                    // values are ignored.
                                    if (JSONObject.NULL != jsonObj.get(key) && jsonObj.get(key) instanceof JSONArray) {
                                        List<CommonDataInfo> tempList = initDetail(key, (JSONArray) jsonObj.get(key));
                                        detailList.addAll(tempList);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                noteDetailMap.put(CourseID, detailList);
            }
        }
    }

    /**
     * Marks each parsed record with the key it came from, stored as its noteTitle.
     */
    private List<CommonDataInfo> initDetail(String key, JSONArray array) {
        List<CommonDataInfo> tempList = CommonDataInfo.doHttpStaff(array);
        for (int i = 0; i < tempList.size(); i++) {
            tempList.get(i).put("noteTitle", key);
        }
        return tempList;
    }
}
