/*
 * Base class for a single request task. Subclasses supply the URL, method and body to send, take
 * in response data through onData, and report transfer statistics through onTaskSLA and slaMap.
 * The base holds the response type, the whole-task timeout, the callback, and an id that stays -1
 * until setTaskId is called.
 */
package com.midara.core.task;

import com.midara.core.api.PctApi;

import java.io.IOException;
import java.util.Map;

public abstract class Task {
  public static final int ERROR_INVALID_TASK = -10;

  protected long taskId = -1;
  protected int timeOutSec;  //whole task timeout
  protected boolean isEnd = false;
	protected PctApi.ITaskCallBack callBack;
	protected PctApi.RspType rspType;
  protected int receivedBytes = 0;

	public Task(PctApi.RspType rspType, int timeOutSec, PctApi.ITaskCallBack callBack){
	  this.timeOutSec = timeOutSec;
	  this.rspType = rspType;
	  this.callBack = callBack;
	}

    public abstract String getPctUrl();

    public abstract byte[] requestData() throws IOException;

	public abstract String getMethod();

	/**
	 * Called as response data arrives; end marks the final call.
	 */
	public abstract int onData(int result, byte[] data, int size, boolean end);
  
	public PctApi.ITaskCallBack getCallBack() {
	  return callBack;
	}
	
	/**
	 * Returns the response type's numeric index rather than the enum itself.
	 */
	public int getRspType(){
	  return rspType.getIdx();
	}
	
	public void setTaskId(long taskId){
	  this.taskId = taskId;
	}
	
	public long getTaskId(){
	  return taskId;
	}
	
	public int getTimeOutSec(){
	  return timeOutSec;
	}
	
	/**
	 * Nothing in this class sets isEnd, so it stays false unless a subclass changes it.
	 */
	public boolean isEnd(){
	  return isEnd;
	}
	
  public abstract void onTaskSLA(float ppr,int requestRetrys,int responseRetryPs,
                                 int requestPs,int responsePs,int requestBytes,
                                 int responseBytes,int totalChannel,int reqChannel,int rspChannel);

    public abstract Map<String, Object> slaMap();
}
