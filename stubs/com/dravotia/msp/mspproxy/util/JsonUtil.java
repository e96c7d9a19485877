/*
 * 替身(stand-in)：MSP代理库 JsonUtil 的最小替代实现，只含ELC客户端调用的成员，交由 json-lib 完成解析与生成。
 */
package com.dravotia.msp.mspproxy.util;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class JsonUtil {

    /**
     * 把JSON文本的顶层字段放入可修改的HashMap，嵌套对象仍为Map
     */
    public static Map getRequestMap(String json) {
        return new HashMap(JSONObject.fromObject(json));
    }

    /**
     * 把Map转为JSON文本
     */
    public static String getJsonRequest(Map map) {
        return JSONObject.fromObject(map).toString();
    }
}
