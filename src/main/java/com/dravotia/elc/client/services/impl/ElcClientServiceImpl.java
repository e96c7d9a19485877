/*
 * Accepts client log entries and alerts as maps. Log entries are validated and then sent to a
 * remote service through MspRequest on a background thread, while alerts go straight to
 * LogUtil.writeFileTask. writeLog checks DATA, flattens the map with GetNessageLogParamsMap.getMap
 * and validates it with checkParam. It then packs the JSON and the attachment into an MspMessage,
 * starts an ElcClientReqThread and returns without waiting. Each log failure, whether in
 * validation, in thread start or in the remote reply, queues the entry and its attachment to
 * writeFileTask with status "clientFail".
 */
package com.dravotia.elc.client.services.impl;

import com.dravotia.elc.client.services.ElcClientService;
import com.dravotia.elc.client.util.GetNessageLogParamsMap;
import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.elc.client.util.StringUtil;
import com.dravotia.msp.mspproxy.mpice.MspMessage;
import com.dravotia.msp.mspproxy.service.MspRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("elcClientService")
public class ElcClientServiceImpl implements ElcClientService{

    protected Logger logger = Logger.getLogger(ElcClientServiceImpl.class);

    @Override
    public Map writeLog(Map logMap) throws Exception{
        logger.info("***************进入客户端写日志接口       *************");

        String guid = (String) logMap.get("GUID");
        String data = (String) logMap.get("DATA");
        byte[] attachByteData = (byte[]) logMap.get("FILE");//附件文件
        if(attachByteData != null && attachByteData.length > 0){
            logger.info("操作日志有附件,附件大小长度为:" + attachByteData.length);
        }
        // FILE is removed before logMap is copied into JSON, so the bytes travel only in
        // mspMessage.byteData and not inside the JSON text. The fallback tasks still receive them
        // through attachByteData.
        logMap.remove("FILE");
        String ClientErrorTime = (String) logMap.get("ClientErrorTime");//客户端异常记录次数
        // The count goes up by one per call, so "2" becomes "3", and a missing or empty value
        // starts at "0". A non-numeric value makes Integer.valueOf throw NumberFormatException
        // before any validation runs.
        if(ClientErrorTime != null && !"".equals(ClientErrorTime)){
            int t = Integer.valueOf(ClientErrorTime) + 1;
            logMap.put("ClientErrorTime", String.valueOf(t));
        }else{
            logMap.put("ClientErrorTime", "0");
        }

        /*--------  请求参数校验  --------*/
        if(StringUtil.isNullOrEmpty(data)){
            logger.info("日志数据DATA不能为空!");
            throw new Exception("日志数据DATA不能为空!");
        }
        // getMap always puts all fifteen fields, even absent ones, so a DATA JSON that lacks an
        // inner field such as MsgId fails checkParam.
        Map nessageLogParams = GetNessageLogParamsMap.getMap(logMap);
        Map checkMap = checkParam(nessageLogParams);
        // A rejected entry is still queued to file before the exception is thrown, so it is kept
        // as well as reported.
        if(checkMap != null){
            logger.info("------ 客户端日志数据校验不通过,错误原因:" + checkMap.get("ERRORMSG").toString());

            JSONObject jsonObj = new JSONObject();
            jsonObj.putAll(logMap);

            logger.info("------ 客户端日志数据校验不通过,客户端请求参数：" + jsonObj.toString());
            //客户端接口验证失败时写文件
            LogUtil.writeFileTask.addTask(logMap, attachByteData,"clientFail");
            throw new Exception("------ 客户端日志数据校验不通过,错误原因:" + checkMap.get("ERRORMSG").toString());
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.putAll(logMap);
        jsonObj.put("DATA", data);

        logger.info("客户端请求参数：" + jsonObj.toString());
		/*----------写日志请求参数模型构造----------*/
        MspMessage mspMessage = new MspMessage();
        mspMessage.jsonData = jsonObj.toString();
        mspMessage.byteData = attachByteData;

		/*----------ice接口标识码----------*/
        try{
            String iceIdCode = LogUtil.iceIdCode;
            logger.info("------ ice接口标识码：" + iceIdCode);
            if(StringUtil.isNullOrEmpty(iceIdCode)){
                logger.info("------ ice接口标识码未配置,请在管理中心->配置管理->接口资源管理进行配置!");
                //ice接口未配置时由下方catch写文件
                throw new Exception("ice接口标识码未配置,请在管理中心->配置管理->接口资源管理进行配置!");
            }

            // The thread is given logMap and the attachment bytes so it can queue the same
            // "clientFail" fallback itself, since its failures cannot reach this caller.
            Thread elcClientReqThread = new ElcClientReqThread(guid, iceIdCode, mspMessage, logMap, attachByteData);
            elcClientReqThread.start();
            return LogUtil.createRetMap(guid, "1", "客户端单次请求服务端线程已开始运行......");
        }catch(Exception e){
            logger.info("------写日志访问执法监督服务端接口失败");
            e.printStackTrace();

            //ice接口访问异常时写文件
            LogUtil.writeFileTask.addTask(logMap, attachByteData,"clientFail");

            throw new Exception("写日志访问执法监督服务端接口失败");
        }
    }

    /**
     * Being an inner class, it logs through the enclosing service's logger. With the no-arg
     * constructor all fields stay null, so run fails at iceIdCode.trim() and ends in its catch
     * branch.
     */
    class ElcClientReqThread extends Thread{
        public String guid;
        public String iceIdCode;
        public MspMessage mspMessage;
        public Map logMap;
        public byte[] attachByteData;

        public ElcClientReqThread(){

        }

        public ElcClientReqThread(String guid,String iceIdCode,MspMessage mspMessage,Map logMap,byte[] attachByteData){
            this.guid = guid;
            this.iceIdCode = iceIdCode;
            this.mspMessage = mspMessage;
            this.logMap = logMap;
            this.attachByteData = attachByteData;
        }

        public void run(){
            try{
                logger.info("=== 客户端请求开始");
                MspRequest mspReq = new MspRequest();
                MspMessage retMes = mspReq.request(iceIdCode.trim() , mspMessage);
                logger.info("=== 客户端请求结束");
                if(retMes == null){
                    logger.info("------ 服务端接口未返回调用结果");
                    LogUtil.writeFileTask.addTask(logMap, attachByteData,"clientFail");
                    return;
                }
                // Any RESULT other than "0", for example "1", counts as success and nothing is
                // queued. A reply lacking RESULT or ERRORMSG makes json-lib's getString throw,
                // which lands in the catch below and queues the entry.
                if(retMes.jsonData != null && !"".equals(retMes.jsonData)){
                    logger.info("=== 与服务端通信正常，服务端返回调用结果:" + retMes.jsonData);

                    //服务端返回结果数据
                    JSONObject retJsonObj = JSONObject.fromObject(retMes.jsonData);
                    String result = retJsonObj.getString("RESULT");
                    String errorMsg = retJsonObj.getString("ERRORMSG");

                    if(result == null || "0".equals(result)){
                        LogUtil.writeFileTask.addTask(logMap, attachByteData, "clientFail");
                    }
                    logger.info("=== 服务端返回结果描述信息:" + errorMsg);
                }else{
                    logger.info("=== 与服务端通信正常, 服务端接口未返回调用结果");

                    LogUtil.writeFileTask.addTask(logMap, attachByteData, "clientFail");
                }
            }catch(Exception e){
                // Transport errors and JSON parse or lookup errors from the reply all end here.
                logger.info("--- ice接口通信异常");
                LogUtil.writeFileTask.addTask(logMap, attachByteData, "clientFail");
            }
        }
    }

    /**
     * Returns null when the map passes, otherwise a status "0" map from createRetMap. When several
     * values are empty, HashMap iteration order decides which key is reported. DATA_TIME is only
     * parsed once every value is known to be non-empty, so it cannot be null here.
     */
    public Map checkParam(Map nessageLogParams){

        Set<String> keySet = nessageLogParams.keySet();
        Iterator iterator = keySet.iterator();
        while(iterator.hasNext()) {
            String key = (String) iterator.next();
            if (nessageLogParams.get(key) == null
                    || "".equals(nessageLogParams.get(key).toString())) {
                return LogUtil.createRetMap((String) nessageLogParams.get("GUID"), "0", key + "不能为空！");
            }
        }

        //校验字符串数据能否转换为对应格式的时间数据
        String logTime = (String) nessageLogParams.get("DATA_TIME");//请求中参数日志操作时间
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        // With leniency off, out-of-range fields such as month 13 are rejected instead of rolling
        // into the next year.
        sdf.setLenient(false);//设置容错性为false,默认为true,容错性。就是你乱写日期,他也给你返回。
        try {
            // parse(String) need not consume the whole string, so extra text after a valid
            // timestamp is accepted.
            sdf.parse(logTime);//尝试用该模式对字符串进行解析，将其转换为 Date 对象;
        } catch (ParseException e) {
            e.printStackTrace();
            return LogUtil.createRetMap((String) nessageLogParams.get("GUID"), "0", "DATA_TIME日期时间格式错误！");
        }

        return null;
    }

    /**
     * Saves the alert and its FILE bytes to the client's dated alert log (clientErrorLog) through
     * writeFileTask with type "clientError", and returns a status "1" map.
     */
    @Override
    public Map writeAlert(Map alertMap) {
        logger.info("***************进入客户端写告警接口       *************");
        String guid = (String) alertMap.get("GUID");
        LogUtil.writeFileTask.addTask(alertMap, (byte[]) alertMap.get("FILE"), "clientError");
        return LogUtil.createRetMap(guid, "1", "客户端告警日志已提交保存......");
    }
}
