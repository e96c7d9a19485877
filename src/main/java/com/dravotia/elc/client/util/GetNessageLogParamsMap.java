/*
 * Flattens a log request map into the fifteen fields that validation requires. Five are copied
 * from top-level keys and ten are read from the JSON object held in DATA, parsed by
 * JsonUtil.getRequestMap.
 */
package com.dravotia.elc.client.util;

import com.dravotia.msp.mspproxy.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class GetNessageLogParamsMap {

    /**
     * Every key is always put, with null when absent, so a missing field shows up as a key with a
     * null value rather than as an absent key. When DATA is null or empty, the empty dataMap
     * leaves all ten inner fields null.
     */
    public static Map getMap(Map logMap){

        String guid = (String)logMap.get("GUID");
        String system_code = (String)logMap.get("SYSTEM_CODE");
        String data_time = (String)logMap.get("DATA_TIME");
        String data = (String)logMap.get("DATA");
        String data_type = (String)logMap.get("DATA_TYPE");

        /*----------DATA数据处理----------*/
        Map nessageLogParams = new HashMap();
        nessageLogParams.put("GUID",guid);
        nessageLogParams.put("SYSTEM_CODE",system_code);
        nessageLogParams.put("DATA_TIME",data_time);
        nessageLogParams.put("DATA",data);
        nessageLogParams.put("DATA_TYPE",data_type);

        Map dataMap = new HashMap();
        if(StringUtil.isNotNullOrEmpty(data)){
            dataMap = JsonUtil.getRequestMap(data);
        }
        nessageLogParams.put("MsgId",(String)dataMap.get("MsgId"));
        nessageLogParams.put("SystemCode",(String)dataMap.get("SystemCode"));
        nessageLogParams.put("SystemName",(String)dataMap.get("SystemName"));
        nessageLogParams.put("Module",(String)dataMap.get("Module"));
        nessageLogParams.put("OpTime",(String)dataMap.get("OpTime"));
        nessageLogParams.put("OpType",(String)dataMap.get("OpType"));
        nessageLogParams.put("OpDesc",(String)dataMap.get("OpDesc"));
        nessageLogParams.put("BusiId",(String)dataMap.get("BusiId"));
        nessageLogParams.put("AreaCode",(String)dataMap.get("AreaCode"));
        nessageLogParams.put("HasAttach",(String)dataMap.get("HasAttach"));

        return nessageLogParams;
    }
    /**
     * Lists the same five top-level keys that getMap copies.
     */
    public static String    infMapKey[] = { "GUID","SYSTEM_CODE","DATA_TIME","DATA","DATA_TYPE"};

}
