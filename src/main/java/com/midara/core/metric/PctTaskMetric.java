/*
 * Collects per-task statistics: the id, start and end times, first response times, transfer
 * counters and a result code. Part of these is exported as a string-keyed map. The setters are
 * called as the task runs, onTaskSLA records all transfer counters in one call, and outterMap
 * builds a new map on each call. A value of -1 in the id and time fields means not yet set.
 * resultCode starts as HTTP_OK, so a metric that is never given a code reports success.
 */
package com.midara.core.metric;

import com.midara.core.PctEngine;
import com.midara.core.api.PctResponse;
import com.midara.core.log.PctLogger;

import java.util.HashMap;
import java.util.Map;

public class PctTaskMetric {

  protected long taskId = -1;
  protected String webId = "";
  protected long taskStartTime = -1;
  protected long taskEndTime = -1;
  protected long firstRspTime = -1;
  protected long firstAvailableRspTime = -1;

  protected int tunnelType = -1;
  protected float ppr = -1;
  protected int requestRetrys = 0;
  protected int responseRetryPs = 0;
  protected int requestPs = 0;
  protected int responsePs = 0;
  protected int requestBytes = 0;
  protected int responseBytes = 0;
  protected int reqChannel = 0;
  protected int rspChannel = 0;
  protected int resultCode = PctResponse.PctRspCode.HTTP_OK.getCode();
  public PctTaskMetric(){
  }

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public void setTaskStartTime(long taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public void setTaskEndTime(long taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	// only the first reported value is kept
	public void setFirstRspTime(long firstRspTime) {
		// -1 marks the field as unset, so every call after the first real value is ignored;
		// passing -1 leaves the field open for the next call.
		if (this.firstRspTime != -1){
			return;
		}
		this.firstRspTime = firstRspTime;
	}

    public void setFirstAvailableRspTime(long firstAvailableRspTime){
    	this.firstAvailableRspTime = firstAvailableRspTime;
    }

    public void onTaskSLA(float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs,
                          int requestBytes, int responseBytes, int totalChannel, int reqChannel, int rspChannel){
        PctLogger.info("onTaskStat: %f, %d, %d, %d, %d, %d, %d, %d, %d, %d!", ppr, requestRetrys, responseRetryPs,
                requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, rspChannel);

        this.ppr = ppr;
        this.requestRetrys = requestRetrys;
        this.responseRetryPs = responseRetryPs;
        this.requestPs = requestPs;
        this.responsePs = responsePs;
        this.requestBytes = requestBytes;
        this.responseBytes = responseBytes;
        this.reqChannel = reqChannel;
        this.rspChannel = rspChannel;
        // totalChannel is stored in tunnelType, since the class has no field of its own for it.
        this.tunnelType = totalChannel;

    }

    public Map<String, Object> outterMap() {
		Map<String, Object> statMap = new HashMap<String, Object> ();

		statMap.put("pct_version", PctEngine.getInstance().getPctVersion());
		statMap.put("task_id", this.taskId);
		statMap.put("url", webId);
		statMap.put("startTime", taskStartTime);
		statMap.put("endTime", taskEndTime);
		// elapsed time, never negative
		statMap.put("totalTime", Math.max(0, taskEndTime - taskStartTime));
        // Any code other than HTTP_OK counts as a failure, so this flag always agrees with
        // result_code.
        statMap.put("isTaskFailed", (resultCode != PctResponse.PctRspCode.HTTP_OK.getCode()));
        statMap.put("taskFailedMsg", PctResponse.PctRspCode.getMsg(resultCode));
        statMap.put("result_code", resultCode);

        return statMap;
	}
}
