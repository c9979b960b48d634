/*
 * Asks the server whether a newer build exists for the stored version code, parses the reply and
 * reports the outcome to the caller's Handler as message codes. updateByUser posts a begin code
 * and then a show, no-update or error code. updateAuto posts only the auto-download code, and only
 * when an update is found. Both store the found download info and an update flag in preferences,
 * and return that Element or null. Both block the calling thread on the check and on a one-second
 * sleep in most paths.
 */
package com.galnelix.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.Element;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.service.CommonUpdateService;

import java.io.File;

public class UpdateManager {
	
	/**
	 * Joins the package name and the class name with no separator. It runs at class load, so
	 * ZwyContextKeeper must already have an instance when UpdateManager is first used.
	 */
	public static String updaue_action = ZwyContextKeeper.getInstance().getPackageName()+UpdateManager.class.getName() ;
	/**
	 * Distinct values so a receiving Handler can switch on msg.what.
	 */
	public final static int BEGIN_DOWNLOAD_TAG = 1000   ;
	public final static int DOWNLOAD_OK_TAG = 2000 ;
	public final static int DOWNLOAD_ERROR_TAG = 3000   ;
	public final static int UPDATE_BEGIN_TAG = 4000 ;
	public final static int UPDATE_END_TAG = 5000   ;
	public final static int NO_UPDATE_TAG = 6000 ;
	public final static int SHOW_UPDATE_TAG = 7000  ;
	public final static int UPDATE_ERROR_TAG =8000 ;
	public final static int AUTO_UPDATE_DOWNLOAD_TAG = 9000;
	public final static int AUTO_UPDATE_INSTALL_TAG = 9001;
	
	/**
	 * Must be non-null, since every path of updateByUser sends at least one message through it.
	 */
	Handler myHandler = null ;
	Context mContext = null ;
	public UpdateManager(Context ctx, Handler handler ) {
		mContext = ctx ;
		myHandler = handler ;
	}
	
	public Element updateByUser(){
		Element item = null ;
		myHandler.sendEmptyMessage(UPDATE_BEGIN_TAG);
		long begin_time  = System.currentTimeMillis() ;
		
		// A null reply is treated as a failed check and goes to the UPDATE_ERROR_TAG branch.
		String versionUrl = NetDataManager.checkUpdate(ZwyPreferenceManager.getVersionCode()+"");
		
		if(versionUrl != null){
			CommonDataInfo info = new CommonDataInfo(versionUrl);
			String resultCode = info.getString("resultCode");
			String versionName = info.getString("versionName");
			String url = info.getString("url");
			String versionDesc = info.getString("versionDesc");
			String resultMsg = info.getString("resultMsg");
			
			// An empty or missing resultCode counts as success. A non-empty one means the server
			// refused, and resultMsg is shown instead.
			if(TextUtils.isEmpty(resultCode)){
				if(!TextUtils.isEmpty(url)){
					Element item1 = new Element();
					item1.mDesc = versionDesc;
					item1.mDownLoadPath = url ;
					item1.mVersion = versionName ;
					// The download info is saved before the flag is raised, so a reader that sees
					// the flag also finds the path.
					ZwyPreferenceManager.setUpdatePath(ZwyContextKeeper.getInstance(), item1);
					String filePath = CommonUpdateService.download_path+"update_phone.apk";
					ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), true);
					File file = new File(filePath);
					// Both branches send SHOW_UPDATE_TAG, so the outcome is the same whether or
					// not the file already exists.
					if(!file.exists()){
						myHandler.sendEmptyMessage(SHOW_UPDATE_TAG);
					}else{
						myHandler.sendEmptyMessage(SHOW_UPDATE_TAG);
					}
					
					item = item1 ;
				}else{
					ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), false);
					long deltaT = System.currentTimeMillis() - begin_time ;
					// The sleep is always a full 1000 ms, not the remainder. A reply after 300 ms
					// returns after about 1300 ms, while one after 1200 ms does not sleep.
					if(deltaT  < 1000){
						SystemClock.sleep(1000);
					}
					
					Message msg = new Message();
					msg.what = NO_UPDATE_TAG ;
					// The fixed text travels in msg.obj for the receiver to display.
					msg.obj = "暂无更新";
					myHandler.sendMessage(msg);
				}
			}else{
				ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), false);
				long deltaT = System.currentTimeMillis() - begin_time ;
				if(deltaT  < 1000){
					SystemClock.sleep(1000);
				}
				
				Message msg = new Message();
				msg.what = NO_UPDATE_TAG ;
				// Passes on the server's message, which is null if the reply had no resultMsg.
				msg.obj = resultMsg;
				myHandler.sendMessage(msg);
			}
		}else{
			// Unlike updateAuto, this path leaves the stored update flag as it was.
			long deltaT = System.currentTimeMillis() - begin_time ;
			if(deltaT  < 1000){
				SystemClock.sleep(1000);
			}
			myHandler.sendEmptyMessage(UPDATE_ERROR_TAG);
		}
		return item ;
	}
	
	/**
	 * Runs without a begin message, and every failure is silent, leaving only the null return and
	 * a cleared flag.
	 */
	public Element updateAuto(){
		Element item = null ;
		long begin_time  = System.currentTimeMillis() ;
		String versionUrl = NetDataManager.checkUpdate(ZwyPreferenceManager.getVersionCode()+"");
		
		if(versionUrl != null){
			CommonDataInfo info = new CommonDataInfo(versionUrl);
			String resultCode = info.getString("resultCode");
			String versionName = info.getString("versionName");
			String url = info.getString("url");
			String versionDesc = info.getString("versionDesc");
			String resultMsg = info.getString("resultMsg");
			
			if(TextUtils.isEmpty(resultCode)){
				if(!TextUtils.isEmpty(url)){
					Element item1 = new Element();
					item1.mDesc = versionDesc;
					item1.mDownLoadPath = url ;
					item1.mVersion = versionName ;
					ZwyPreferenceManager.setUpdatePath(ZwyContextKeeper.getInstance(), item1);
					ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), true);
					item = item1 ;
					// Unlike updateByUser, the success path here also pads to one second before
					// notifying.
					long deltaT = System.currentTimeMillis() - begin_time ;
					if(deltaT  < 1000){
						SystemClock.sleep(1000);
					}
					
					String filePath = CommonUpdateService.download_path+"update_phone.apk";
					File file = new File(filePath);
					if(!file.exists()){
						myHandler.sendEmptyMessage(AUTO_UPDATE_DOWNLOAD_TAG);
					}else{
						myHandler.sendEmptyMessage(AUTO_UPDATE_DOWNLOAD_TAG);
					}
					
					
				}else{
					ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), false);
					long deltaT = System.currentTimeMillis() - begin_time ;
					if(deltaT  < 1000){
						SystemClock.sleep(1000);
					}
				}
			}else{
				ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), false);
				long deltaT = System.currentTimeMillis() - begin_time ;
				if(deltaT  < 1000){
					SystemClock.sleep(1000);
				}
				
			}
		}else{
			// A failed check clears the flag, so a stale update is not offered later.
			ZwyPreferenceManager.setUpdateFlag(ZwyContextKeeper.getInstance(), false);
			long deltaT = System.currentTimeMillis() - begin_time ;
			if(deltaT  < 1000){
				SystemClock.sleep(1000);
			}
		}
		return item ;
	}
}
