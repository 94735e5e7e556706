/*
 * Records which named statistic events have already been reported, so one-time events are sent
 * only once, even across app launches. The singleton loads the stored names from preferences as a
 * JSON string array when it is first created. trackEvent checks a name against that list; on a new
 * name it appends it and writes the whole list back under the same key. Names containing "dup"
 * skip the list entirely.
 */
package com.pn.sdk.report;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnPreferences;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 管理统计事件
 */
public class EventHelper {
	private static EventHelper instance;

	//保存已统计事件的sp key
	private final String trackedEventKey = "envent_tracked";

	//事件统计列表
	 private List trackedEvents;

	private EventHelper(){
		Logger.debug("PnSDK EventHelper","**--EventHelper()--**");

		//1.本地存储读取已统计事件标记
		String trackedTxt =  (String) PnPreferences.get(trackedEventKey,"");
		Logger.debug("PnSDK EventHelper", "事件统计助手>> SP getTrackedEnvent: " + trackedTxt);

		//2.json字符串转换成事件列表
		try {
			Gson gson = new Gson();
			// When nothing is stored, this leaves trackedEvents null; when the text is not a JSON
			// string array, it throws. In both cases the check below replaces it with an empty
			// list.
			trackedEvents = gson.fromJson(trackedTxt, new TypeToken<List<String>>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PnSDK EventHelper", "保存已统计事件的json串转换成List时发生异常！");
		}
		if(trackedEvents == null || trackedEvents.size() <= 0){
			trackedEvents = new ArrayList<>();
			Logger.debug("PnSDK EventHelper", "事件统计助手>> " + "不存在统计事件。");
		}else{
			Logger.debug("PnSDK EventHelper", "事件统计助手>> " + "获取已统计事件size " + trackedEvents.size());
		}
	}

	public static EventHelper getInstance() {
		Logger.verbose("PnSDK EventHelper", "EventHelper getInstance");
		if(instance ==null){
			synchronized (EventHelper.class) {
				if(instance == null){
					instance = new EventHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * 存储已统计的事件
	 */
	private void saveTrackedEvents(){
		if(trackedEvents == null || trackedEvents.size() == 0){
			Logger.debug("PnSDK EventHelper", "存储已统计的事件>> " + "事件列表没有值, return");
			return;
		}

		//1.将事件名称转成json串
		String evtJson = "";
		try {
			Object trackedEventList = null;
			try {
				Gson gson = new Gson();
				// Builds a JSON array tree whose toString gives text such as ["fb_mobile_rate"],
				// which the constructor can parse back.
				trackedEventList = gson.toJsonTree(trackedEvents);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PnSDK EventHelper", "保存已统计事件的List对象转换成json串时发生异常");
			}
			if(trackedEventList != null){
				evtJson = trackedEventList.toString();
				Logger.debug("PnSDK EventHelper", "存储已统计的事件>> 已统计的事件: " + evtJson);
			}else{
				Logger.debug("PnSDK EventHelper", "存储已统计的事件>> " + "trakedEventList to Object faild! ");
			}
		} catch (Exception e) {
			Logger.error("PnSDK EventHelper", "存储已统计的事件>> " + "trakedEventList to String faild! ");
		}
		Logger.debug("PnSDK EventHelper", "存储已统计的事件>> SP存储已统计事件: " + evtJson);

		//2.存储事件到本地存储
		PnPreferences.put(trackedEventKey,evtJson);
	}

	/**
	 * 统计事件
	 * @param trackEvtName 待统计的事件名
	 * @return 检测的事件是否已经存在
	 */
	public boolean trackEvent(@NotNull String trackEvtName){
		// Only the already-tracked branch returns true; a new name and a "dup" name both return
		// false, which tells the caller to report the event.
		boolean contain = false;

		//1.检测事件名是否包含dup
		if(trackEvtName.contains("dup")){
			Logger.debug("PnSDK EventHelper", "事件名称包含dup," + "可以重复统计。");
			return contain;
		}

		//2.检测事件名称是否在已统计列表
		if(trackedEvents!= null && trackedEvents.indexOf(trackEvtName) != -1){
			Logger.debug("PnSDK EventHelper", "已统计，取消执行跟踪事件：" +trackEvtName);
			return true;
		}

		//3.新增统计事件，存储到sp
		Logger.debug("PnSDK EventHelper", "新增统计事件: " + trackEvtName);
		trackedEvents.add(trackEvtName);
		//存储到SP
		saveTrackedEvents();
		return contain;
	}
}
