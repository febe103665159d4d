/*
 * Carries the outcome of a PCT request to ITaskCallBack: a PctRspCode category, the raw result
 * code, and the body bytes with their size. The int constructor maps engine results to a category
 * through findRspCode, while the enum constructor takes the category's own code. PctRspCode also
 * serves callers as a code-to-message lookup.
 */
package com.midara.core.api;

import android.annotation.SuppressLint;

import com.midara.core.log.PctLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public class PctResponse {

    private final PctRspCode code;
    private final int resultCode;
    private final byte[] data;
    private final int size;

    /**
     * pct 返回结果
     *
     * @param code 请求结果
     * @param data 返回的数据
     * @param size 数据大小
     */
    public PctResponse(PctRspCode code, byte[] data, int size) {
        this.code = code;
        this.resultCode = code.getCode();
        this.data = data;
        this.size = size;
    }

    /**
     * Used by PctTask for engine results; code keeps the category and resultCode keeps the exact
     * number.
     */
    public PctResponse(int result, byte[] data, int size) {
        this.code = findRspCode(result);
        this.resultCode = result;
        this.data = data;
        this.size = size;
    }

    /**
     * 错误码
     */
    public enum PctRspCode {
        // for default
        NONE(-1, "未定义错误码"),
        // pct 未连接的数据码
        UN_CONNECTED(998, "通道未连接"),
        // pct 锁定期间
        LOCK_PERIOD(997, "通道锁定"),
        // for http 状态码
        HTTP_CODE(-1, "Http 状态码"),
        // for http 200
        HTTP_OK(200, "Http 请求成功"),
        // for pct 199 continue
        CONTINUE(199, "PCT 状态码:数据未接收完成"),
        // for pct 905
        ERR_TIMEOUT(905, "PCT 状态码：http 请求超时"),
        // for pct 907
        ERR_NO_IDENTITY(907, "PCT 状态码：未找到 webId，请检查配置"),

        /**
         * 999 is outside 100 to 599 and not matched in findRspCode, so a response built from the
         * int 999 gets NONE; PctTask builds overflow responses from this constant directly.
         */
        ERR_BUFFER_OVERFLOW(999, "PCT 状态码：响应超过最大缓存大小 10M");

        private final int code;

        private final String msg;
        /**
         * Filled in declaration order; NONE and HTTP_CODE share -1, so the later HTTP_CODE holds
         * that key and getMsg(-1) returns its message.
         */
        private static Map<Integer, PctRspCode> m = new LinkedHashMap<>();

        static {
            for (PctRspCode rspCode : PctRspCode.values()) {
                m.put(rspCode.getCode(), rspCode);
            }
        }

        PctRspCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return this.msg;
        }

        /**
         * Codes not in the map give an empty string; for example getMsg(998) returns the
         * UN_CONNECTED message and getMsg(404) returns "".
         */
        public static String getMsg(int code) {
            return m.containsKey(code) && m.get(code) != null ? m.get(code).getMsg() : "";
        }
    }

    /**
     * Known PCT codes are matched first. Other values from 100 to 599 become HTTP_CODE, and
     * anything else becomes NONE; getResultCode() gives the raw code.
     */
    private PctRspCode findRspCode(int code) {
        // Example: 200 gives HTTP_OK, 404 gives HTTP_CODE, and 0 or 999 log an error and give
        // NONE.
        if (code == PctRspCode.HTTP_OK.getCode()) {
            return PctRspCode.HTTP_OK;
        } else if (code == PctRspCode.CONTINUE.getCode()) {
            return PctRspCode.CONTINUE;
        } else if (code == PctRspCode.ERR_TIMEOUT.getCode()) {
            return PctRspCode.ERR_TIMEOUT;
        } else if (code == PctRspCode.ERR_NO_IDENTITY.getCode()) {
            return PctRspCode.ERR_NO_IDENTITY;
        } else if (code == PctRspCode.UN_CONNECTED.getCode()) {
            return PctRspCode.UN_CONNECTED;
        } else if (code == PctRspCode.LOCK_PERIOD.getCode()) {
            return PctRspCode.LOCK_PERIOD;
        } else if (code >= 100 && code <= 599) {
            // http undefined code
            return PctRspCode.HTTP_CODE;
        } else {
            // undefined
            PctLogger.error("Undefined response code: %d", code);
            return PctRspCode.NONE;
        }
    }


    public PctRspCode getCode() {
        return code;
    }

    /**
     * The code this response was made with, such as 404 for HTTP_CODE.
     */
    public int getResultCode() {
        return resultCode;
    }

    public byte[] getDataBytes() {
        return data;
    }

    /**
     * 获取响应数据文本
     */
    public String getDataString() {
        // Decodes with the platform default charset, whereas PctRequest encodes in UTF-8.
        return new String(data);
    }

    /**
     * pct 返回数据大小
     */
    public int getSize() {
        return size;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Prints no data when size is 0 or data is null, as for error responses built with null
        // and 0.
        return String.format("[code: %d, size: %d], data: %s\n", resultCode, size,
                size == 0 || data == null ? "" : new String(data));
    }

}
