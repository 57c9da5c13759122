package com.rallaria.pandora.srp;

/**
 * 录屏SDK内部向外界传递录屏事件的通知该接口，具体事件参见接口中的事件ID。
 * 
 */
public interface OnRecordListener {
    
	/**
	 * 录屏开始事件ID
	 */
	public static final int EVENT_ID_START_RECORD = 1;
	/**
	 * 录屏结束事件ID
	 */
	public static final int EVENT_ID_END_RECORD = 2;
	/**
	 * 视频生成事件ID
	 */
	public static final int EVENT_ID_GENERATE_VIDEO = 3;
	/**
	 * 用户引导框事件
	 */
	public static final int EVENT_ID_SHOW_DIALOG = 4;
	/**
	 * 生命周期通知
	 */
	public static final int EVENT_ID_LIFECYCLE = 5;
	/**
	 * token授权通知
	 */
	public static final int EVENT_ID_AUTH = 6;

    /**
     * 当录屏某个事件的状态发生变化时，调用含有参数的回调函数。eventID: 代表事件ID，
     * 其值为EVENT_ID_START_RECORD/EVENT_ID_END_RECORD/EVENT_ID_GENERATE_VIDEO/
     * EVENT_ID_SHOW_DIALOG/EVENT_ID_LIFECYCLE/EVENT_ID_AUTH之一; errorCode: 代表当前事件变化的状态;
     * resultInfo: 代表事件的附带信息。
     *
     * @param eventID 事件ID
     * @param errorCode 事件状态码
     * @param resultInfo 事件附带信息
     */
    public void onRecordResult(int eventID, int errorCode, String resultInfo);
	
}
