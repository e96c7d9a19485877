/*
 * Resubmits log records that earlier failed to reach the remote log service. reCommitLog reads the
 * failure log one JSON record per line, turns the DATA part back into a JSON string, adds the
 * bytes of any attachment whose file name is keyed by the record's GUID, and passes each record to
 * the service's writeLog. Other writers are coordinated through static string flags on LogUtil:
 * isClientTemp is "1" while a scan runs, and stopClientWrite is "1" while the failure log is
 * swapped for the temp log. testAdd is a JUnit method that sends ten sample records through its
 * own service instance.
 */
package com.dravotia.elc.client;

import com.dravotia.elc.client.util.StringUtil;
import com.dravotia.elc.client.services.ElcClientService;
import com.dravotia.elc.client.services.impl.ElcClientServiceImpl;
import com.dravotia.elc.client.util.FileUtil;
import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.msp.mspproxy.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * 定时扫描文件
 */
public class ElcClientAction {

    private static final long serialVersionUID = 1915487944595454974L;
    protected Logger logger = Logger.getLogger(ElcClientAction.class);
    /**
     * The field starts with its own ElcClientServiceImpl, so an instance created with new, as
     * ElcClientInit does, still has a service; container injection, where it happens, replaces it.
     */
    @Resource(name = "elcClientService")
    private ElcClientService elcClientService = new ElcClientServiceImpl();//创建一个实现类的实例

    /**
     * 写日志失败，属于远程接口问题，定时扫描重新写入
     */
    public void reCommitLog() {
        logger.info("定时器启动， 重新扫描错误日志提交");
        //判断上次定时器交尚未结束
        if (LogUtil.isClientTemp != null && "1".equals(LogUtil.isClientTemp)) {
            // Returning here leaves the flag as it is, so only the running scan resets it.
            logger.info("---上一次定时器交尚未结束，本次提交推迟进行");
            return;
        }
        //标志定时器正在扫描清空错误日志，不允许产生新的错误日志记录
        LogUtil.isClientTemp = "1";
        // Keys are record GUIDs and values are file names inside clientAttach_dir, as the lookup
        // below shows.
        Map<String, String> attachMap = LogUtil.getAttachMap(LogUtil.clientAttach_dir);//获取附件名称map
        File logFile = LogUtil.getLogFile(LogUtil.clientFailLog_dir, LogUtil.clientFailLog);//获取错误日志文件
        // The flag is reset here by hand because this return comes before the try, so its finally
        // block does not run; without it every later run would stop at the check above.
        if (logFile.length() == 0) {
            logger.info("无错误日志,定时器结束");
            LogUtil.isClientTemp = "0";
            return;
        }
        // These are declared outside the try so that the finally block can close whatever was
        // opened before an exception.
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(logFile);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = "";
            // The counter is 1-based and only goes up after a record is handled; for a three-line
            // log it ends at 4, so the summary prints 4 - 1 = 3.
            long i = 1;

            while ((line = br.readLine()) != null) {
                logger.info("=== 定时器扫描到第" + i + "行日志信息:" + line);
                // Each line is parsed into a map; DATA comes back as a nested map and is turned
                // back into a JSON string, the same form testAdd puts under DATA.
                Map dataMap = JsonUtil.getRequestMap(line);
                Map jsonData = (Map) dataMap.get("DATA");
                dataMap.put("DATA", JsonUtil.getJsonRequest(jsonData));

                String guid = (String) dataMap.get("GUID");
                String matchAttachName = attachMap.get(guid);//根据GUID匹配附件名称
                // FILE is set only when a file name is found for the GUID; otherwise the map keeps
                // whatever the parsed line held.
                if (StringUtil.isNotNullOrEmpty(matchAttachName)) {
                    dataMap.put("FILE", FileUtil.getFileByte(new File(LogUtil.clientAttach_dir, matchAttachName)));//将附件文件的byte数据放入日志Map
                }
                // The catch is per record, so one failing writeLog is logged and the scan moves on
                // to the next line.
                try {
                    elcClientService.writeLog(dataMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("---客户端定时器写日志报错");
                }
                i++;
            }

            br.close();
            isr.close();
            fis.close();
            // The 30-second sleep that follows is still inside the try, so isClientTemp stays "1"
            // during the pause and other callers of this method return early.
            logger.info("===客户端定时器结束，总处理错误 日志行数：" + (i - 1));
            //休眠
            Thread.sleep(30000);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.info("---客户端定时器扫描错误日志出错，找不到错误日志文件!");
            // Each catch returns, so after any failure the code below, which deletes and replaces
            // the failure log, does not run; the finally block still closes the streams and clears
            // isClientTemp.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("---客户端定时器写文件出错,IO异常 ");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---客户端定时器处理出错");
            return;
        } finally {
            // This runs on every path out of the try, including the returns in the catch blocks.
            closeFileResource(fis, isr, br);
            LogUtil.isClientTemp = "0";
        }
        //清空错误日志文件，提取暂存区域日志数据到错误日志(防并发错误)
        LogUtil.stopClientWrite = "1";//提交错误日志文件，停止写操作
        // Deletion comes after every line has been read and sent. If no temp file exists, renameTo
        // returns false and no failure log exists until something writes one.
        logFile.delete();
        File newFile = new File(LogUtil.clientFailLog_dir, LogUtil.clientFailLog);
        File file = new File(LogUtil.clientFailLog_dir, LogUtil.clientFailLog_Temp);
        file.renameTo(newFile);
        LogUtil.stopClientWrite = "0";
        logger.info("****************************");
        logger.info("****************************");
        logger.info("****************************");
    }

    /***
     * 关闭IO流
     *
     * @param fis
     * @param isr
     * @param br
     */
    public void closeFileResource(FileInputStream fis, InputStreamReader isr, BufferedReader br) {
        // All three closes share one try, so an IOException from an outer close skips the inner
        // ones; BufferedReader.close also closes the readers it wraps, so the later calls repeat
        // it.
        try {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e) {
            logger.info("---客户端定时器处理出错,IO关闭异常 ");
            e.printStackTrace();
        }
    }

    /**
     * This uses a local service instance, not the field, so it runs with no container or timer.
     */
    @Test
    public void testAdd() {
        System.out.println("===  初始化ICE接口");
        System.out.println("================  开始测试     开始测试");
        ElcClientService elcClientService = new ElcClientServiceImpl();//创建一个实现类的实例

        // Each of the ten rounds makes a new random UUID and uses it as both MsgId and GUID, the
        // key that reCommitLog uses to match attachments.
        for (int i = 1; i <= 10; i++) {
            System.out.println("================  第" + i + "个日志");
            Map logMap = new HashMap();
            JSONObject jsonObj = new JSONObject();

            String uuid = UUID.randomUUID().toString();
            System.out.println("uuid:" + uuid);
            jsonObj.put("MsgId", uuid);
            jsonObj.put("SystemCode", "MSP");
            jsonObj.put("SystemName", "全业务侦控");
            jsonObj.put("Module", "XXX");
            jsonObj.put("OpTime", "2015-10-19 12:01:23");
            jsonObj.put("OpType", "手工上号");
            jsonObj.put("OpDesc", "系统管理员对号码13900001111进行手工上号");
            jsonObj.put("BusiId", "BusiId123456789");
            jsonObj.put("ClientIp", "203.0.113.104");
            jsonObj.put("Mac", "AB-CE-EF-FF-ED");
            jsonObj.put("AreaCode", "600000");
            jsonObj.put("HasAttach", "1");
            jsonObj.put("AttachName", "XXX确认函.png");
            jsonObj.put("CaseCode", "201505220001");
            jsonObj.put("CaseName", "香港占中");
            jsonObj.put("TargetName", "张学友");
            jsonObj.put("SpyMean", "932,933,937");
            jsonObj.put("TargetNum", "13900001111");
            jsonObj.put("IsZkNum", "1");
            jsonObj.put("IsRedNum", "0");
            jsonObj.put("CaseDeptName", "初始部门");
            jsonObj.put("CaseManName", "系统管理员");
            jsonObj.put("CaseCreatorName", "刘德华");
            jsonObj.put("CaseKind", "非法集会");
            jsonObj.put("CaseType", "政治类");
            jsonObj.put("CaseBaDeptName", "办案部门");
            jsonObj.put("SpyBeginTime", "2015-10-21 10:20:20");
            jsonObj.put("SpyEndTime", "2015-10-21 10:20:20");
            jsonObj.put("QueryBeginTime", "");
            jsonObj.put("QueryEndTime", "");
            jsonObj.put("BkPlace", "广州");
            jsonObj.put("CaseState", "在控");
            jsonObj.put("ParentBusiId", "");
            jsonObj.put("BusiUrl", "");
            jsonObj.put("WfInstantId", "dfsfsd-2332-fsadfasd-ss22");
            jsonObj.put("WfNodeId", "3333-22-dd-aaaaa");
            jsonObj.put("WfReqUserId", "admin");
            jsonObj.put("WfReqUserName", "系统管理员");
            jsonObj.put("ReqReason", "XXXXXXXXX");
            jsonObj.put("WfReqTime", "2015-10-30 10:51:22");
            jsonObj.put("WfApproveUserId", "admin");
            jsonObj.put("WfApproveUserName", "系统管理员");
            jsonObj.put("WfApproveReason", "同意!");
            jsonObj.put("WfApproveTime", "2015-10-30 10:51:22");
            jsonObj.put("WfStepName", "支队长审批");
            jsonObj.put("WfApproveResult", "1");
            jsonObj.put("WfApproveType", "人工审批");
            jsonObj.put("TargetId", "1234567890");
            jsonObj.put("TargetNumId", "9876543210");
            jsonObj.put("NeedApprove", "1");
            jsonObj.put("ForOtherDept", "1");
            jsonObj.put("OtherDeptAndUser", "{\"DeptId\":\"fsd-233-32323\",\"DeptName\":\"一大队\",\"UserId\":\"zhangs\",\"UserName\":\"张三\"}");
            jsonObj.put("ZKResource", "WTT");
            jsonObj.put("LogGenType", "人工");
            jsonObj.put("LoginType", "account");
            jsonObj.put("NumberBelong", "上海");
            jsonObj.put("NumberBelongLink", "上海");
            jsonObj.put("NumberLinkNo", "F123456");
            jsonObj.put("JbLeader", "王局长");
            // JSONObject.put replaces an existing key, so NeedApprove, BusiUrl, QueryBeginTime and
            // QueryEndTime take these later values.
            jsonObj.put("NeedApprove", "0");
            jsonObj.put("BusiUrl", "http://baidu.com");
            jsonObj.put("QueryBeginTime", "2015-01-01 12:00:00");
            jsonObj.put("QueryEndTime", "2015-10-07 12:00:00");
            /***表单**/
            JSONArray formArr = new JSONArray();
            JSONObject formObj = new JSONObject();
            formObj.put("表单项KEY1", "表单项value1");
            formObj.put("表单项KEY2", "表单项value2");
            formObj.put("表单项KEY3", "表单项value3");
            formObj.put("表单项KEY4", "表单项value4");
            formArr.add(formObj);
            jsonObj.put("HasForm", "1");
            jsonObj.put("FormData", formObj);

            // DATA is sent as a JSON string and FILE as null, so no attachment is sent.
            String jsonData = jsonObj.toString();
            byte[] byteData = null;

            logMap.put("GUID", uuid);
            logMap.put("SYSTEM_CODE", "MSP");
            logMap.put("DATA_TYPE", "LOG");
            logMap.put("DATA_TIME", "2015-10-12 15:16:17");
            logMap.put("DATA", jsonData);
            logMap.put("FILE", byteData);
            // The catch is per record, so one failed write does not stop the remaining rounds.
            try {
                elcClientService.writeLog(logMap);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("elcClientService.writeLog(logMap)出错");
            }
            System.out.println("================  第" + i + "个日志上传结束");
        }
        System.out.println("================  结束测试     结束测试");


    }


}
