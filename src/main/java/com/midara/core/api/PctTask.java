/*
 * Adapts a PctRequest to the Task contract: requestData serializes the request, and results arrive
 * through onData. For ALL_END, onData accumulates chunks in a fixed buffer until end; for PIECE,
 * it forwards each chunk as it comes. Each task also keeps a PctTaskMetric with timing, result
 * code and channel statistics, exported by slaMap, and reports failures as pct_failed_task
 * metrics.
 */
package com.midara.core.api;

import android.os.SystemClock;

import com.midara.core.PctEngine;
import com.midara.core.log.PctLogger;
import com.midara.core.metric.PctTaskMetric;
import com.midara.core.task.Task;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class PctTask extends Task {

    private final PctRequest request;
    private final PctTaskMetric taskMetric;

    //添加接收数据缓冲
    private static final int BUFFER_SIZE = 10 * 1024 * 1024;
    /**
     * Allocated per task at construction, 10,485,760 bytes whatever the rspType; it bounds an
     * ALL_END response.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];

    public PctTask(PctRequest request, PctApi.RspType rspType, int timeOutSec, PctApi.ITaskCallBack callBack) {
        super(rspType, timeOutSec, callBack);
        this.request = request;
        this.taskMetric = new PctTaskMetric();
        // Start time is taken at construction, so it includes the connection and lock checks in
        // httpRequest.
        this.taskMetric.setTaskStartTime(SystemClock.elapsedRealtime());
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    /**
     * Reports through the strategy's metric callback, which falls back to a logging callback when
     * none is set.
     */
    public void reportFailedTask(int result) {
        // The metric carries the engine version, the result code such as 998 for unconnected, and
        // the request's webId as uri.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("engine_version", PctEngine.getInstance().getPctVersion());
        map.put("result", result);
        map.put("uri", request.getWebId());
        PctEngine.getInstance().getStrategy().getCallback().onMetric("pct_failed_task", map);
    }

    @Override
    public int onData(int result, byte[] data, int size, boolean end) {

        PctLogger.debug("task[%d] onData:[%s-%s-%s-%s] total:[%d]", taskId, result, data == null ? -1 : data.length,
                size, end, receivedBytes + (data == null ? 0 : data.length));
        long curTime = SystemClock.elapsedRealtime();
        taskMetric.setFirstRspTime(curTime);

        // Any result other than 200 or 199 ends the task: the failure is reported, the callback
        // gets a response with no data and end set, and -1 is returned.
        if (result != PctResponse.PctRspCode.HTTP_OK.getCode() &&
                result != PctResponse.PctRspCode.CONTINUE.getCode()) {
            // for error code
            reportFailedTask(result);
            taskMetric.setResultCode(result);
            PctLogger.warn("task[%d] onData get error code[%d]", getTaskId(), result);
            callBack.onData(taskId, new PctResponse(result, null, 0), true);
            return -1;
        }
        // Empty chunks are dropped without a callback unless end is true, so that an empty final
        // chunk, such as an empty body, still triggers delivery.
        if ((data == null || size == 0) && !end) {
            // for invalid response
            return 0;
        }

        // receivedBytes is still 0 only for the first non-empty or final chunk, which marks the
        // first usable response time.
        if (receivedBytes == 0) {
            taskMetric.setFirstAvailableRspTime(curTime);
        }
        
        // Only ALL_END checks for overflow and copies each chunk into buffer at offset
        // receivedBytes; PIECE skips both.
        if (rspType == PctApi.RspType.ALL_END) {

            // Example: with 10,485,000 bytes held, a 1,000-byte chunk makes 10,486,000, which
            // exceeds 10,485,760, so the callback gets ERR_BUFFER_OVERFLOW with size 10,486,000
            // and no data.
            if (receivedBytes + size > BUFFER_SIZE) {

                taskMetric.setResultCode(PctResponse.PctRspCode.ERR_BUFFER_OVERFLOW.getCode());
                callBack.onData(taskId, new PctResponse(PctResponse.PctRspCode.ERR_BUFFER_OVERFLOW, null, receivedBytes + size), true);

                reportFailedTask(PctResponse.PctRspCode.ERR_BUFFER_OVERFLOW.getCode());
                return -1;
            }

            if (data != null) {
                System.arraycopy(data, 0, buffer, receivedBytes, size);
            }
        }

        // Counted for both delivery types, so in PIECE mode it is the running total even though
        // nothing is buffered.
        receivedBytes += size;

        if (end) {
            taskMetric.setTaskEndTime(curTime);
            isEnd = end;
        }

        // regain data by rspType
        if (rspType == PctApi.RspType.ALL_END && end) {
            // only all data end return.
            byte[] allData = new byte[receivedBytes];
            // Copies exactly receivedBytes out, so the callback never sees the unused tail of the
            // buffer; an empty body gives a zero-length array.
            System.arraycopy(buffer, 0, allData, 0, receivedBytes);
            callBack.onData(taskId, new PctResponse(result, allData, receivedBytes), end);

        } else if (rspType == PctApi.RspType.PIECE) {
            // real time, return piece data
            callBack.onData(taskId, new PctResponse(result, data, size), end);
        }
        return 0;
    }

    @Override
    public String getPctUrl() {
        return "PCT://" + request.getWebId();
    }

    @Override
    public byte[] requestData() throws IOException {
        return request.getBytes();
    }

    @Override
    public Map<String, Object> slaMap() {
        // taskId and webId are written into the metric just before export, so they take the values
        // current when slaMap is called.
        taskMetric.setTaskId(taskId);
        taskMetric.setWebId(request.getWebId());
        return this.taskMetric.outterMap();
    }

    @Override
    public void onTaskSLA(float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs,
                          int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {
        this.taskMetric.onTaskSLA(ppr, requestRetrys, responseRetryPs, requestPs, responsePs,
                requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
    }

    public PctRequest getRequest() {
        return request;
    }
}
