/*
 * Thread that stores one log record, and its attachment if present, in the file chosen by type.
 * run acts on "clientFail", "clientError", "server" and "serverFail"; any other type, or null,
 * does nothing. On the fail paths, the record's resubmit count is compared with
 * LogUtil.maxErrorTime: at or above it the record goes to the error log, otherwise to the temp or
 * normal fail log, depending on isClientTemp or isServerTemp. saveLogFileAndAttach writes the
 * record as JSON through writeLogFile, then stores the attachment as "<GUID>_<AttachName>".
 */
package com.dravotia.elc.client.util;

import com.dravotia.msp.mspproxy.util.JsonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class SaveLogAndAttachThread extends Thread {

	protected Logger logger = Logger.getLogger(SaveLogAndAttachThread.class);

	/**
	 * Read for GUID, DATA (a JSON string) and the numeric strings ClientErrorTime or
	 * ServerErrorTime; the no-arg constructor leaves it null.
	 */
	private Map logMap;
	private byte[] attachByteData;
	private String type;

	public void run() {
		if ((this.type != null) && ("clientFail".equals(this.type))) {
			saveClientFailLog();
		}else if ((this.type != null) && ("clientError".equals(this.type))) {
			saveLogFileAndAttach(LogUtil.clientErrorLog, LogUtil.clientAttach_dir);
		} else if ((this.type != null) && ("server".equals(this.type))) {
			saveServerAllLog();
		} else if ((this.type != null) && ("serverFail".equals(this.type))) {
			saveServerFail();
		}
	}

	/**
	 * 保存 客户端失败日志和附件
	 */
	public void saveClientFailLog() {
		logger.info("保存客户端日志文件和附件到文件!");
		if (largerThanErrorNum("ClientErrorTime")) {
			logger.info("客户端保存到告警日志文件和附件");
			saveLogFileAndAttach(LogUtil.clientErrorLog,
					LogUtil.clientAttach_dir);
		}else {
			if(LogUtil.isClientTemp.equals("1")){
				saveLogFileAndAttach(LogUtil.clientFailLog_Temp,
						LogUtil.clientAttach_dir);
			}else{
				saveLogFileAndAttach(LogUtil.clientFailLog, 
						LogUtil.clientAttach_dir);
			}
		}
	}

	/**
	 * 保存服务端 所有日志和附件
	 */
	public void saveServerAllLog() {
		logger.info("保存服务端日志文件和附件 到文件!");
		saveLogFileAndAttach(LogUtil.serverLog, 
				LogUtil.serverAttach_dir);
	}

	/**
	 * 保存服务端 失败日志和附件
	 */
	public void saveServerFail() {
		logger.info("保存服务端日志文件和附件 到文件!");
		if (largerThanErrorNum("ServerErrorTime")) {
			logger.info("服务端保存到告警日志文件和附件");
			saveLogFileAndAttach(LogUtil.serverErrorLog, 
					LogUtil.serverAttach_dir);
		}else {
			if(LogUtil.isServerTemp.equals("1")){
				saveLogFileAndAttach(LogUtil.serverFailLog_Temp, 
						LogUtil.serverAttach_dir);
			}else{
				saveLogFileAndAttach(LogUtil.serverFailLog, 
						LogUtil.serverAttach_dir);
			}
		}
	}

	/**
	 * 日志中累加提交次数是否已达到上限
	 * 
	 * @param timeType
	 * @return
	 */
	public boolean largerThanErrorNum(String timeType) {
		// A missing count makes Integer.valueOf throw. With count "3" and limit "3", the >= test
		// returns true and the record escalates.
		String errorTime = (String) this.logMap.get(timeType);
		int cur = Integer.valueOf(errorTime).intValue();
		int max = Integer.valueOf(LogUtil.maxErrorTime).intValue();
		if (cur >= max) {
			logger.info("累加日志提交次数达到上限");
			return true;
		}
		return false;
	}

	/**
	 * 保存日志和附件
	 * 
	 * @param fileType
	 * @param attachPath
	 */
	public void saveLogFileAndAttach(String fileType,String attachPath) {
		String guid = (String) this.logMap.get("GUID");
		String data = (String) this.logMap.get("DATA");

		// HasAttach and AttachName are read from the parsed DATA string, not from logMap itself.
		Map dataMap = JsonUtil.getRequestMap(data);
		String hasAttach = (String) dataMap.get("HasAttach");

		JSONObject jsonObj = new JSONObject();
		jsonObj.putAll(this.logMap);
		// DATA is put back as the raw string, and the FILE entry is left out of the written line.
		jsonObj.put("DATA", data);// DATA 保留为原始json串
		jsonObj.remove("FILE");// 去掉FILE
		logger.info("=== 需保存的日志字符串：" + jsonObj.toString());

		writeLogFile(fileType, jsonObj.toString());

		// An attachment is saved only when HasAttach is "1" and the byte array is non-empty.
		if (((hasAttach != null) && ("1".equals(hasAttach)))
				&& ((this.attachByteData != null) && (this.attachByteData.length > 0))) {
			File attach = new File(attachPath, guid + "_"
					+ (String) dataMap.get("AttachName"));
			// If a file with this GUID and name already exists, it is kept, so a repeated record
			// does not overwrite it.
			if (!attach.exists()) {
				LogUtil.saveAttach(
						guid + "_" + (String) dataMap.get("AttachName"),
						this.attachByteData, attachPath);
			}
		}
	}

	public SaveLogAndAttachThread(Map logMap, byte[] attachByteData, String type) {
		this.logMap = logMap;
		this.attachByteData = attachByteData;
		this.type = type;
	}

	public SaveLogAndAttachThread() {
	}

	/**
	 * type is matched against the configured file names. Fail and temp logs use one fixed file
	 * each; error logs and the server log get a "yyyyMMdd_" prefix, giving one file per day. An
	 * unmatched type writes nothing. If two configured names are equal, the first matching branch
	 * wins.
	 */
	public void writeLogFile(String type, String logData) {
		// A new SimpleDateFormat is created on each call because the class is not thread-safe and
		// many of these threads can run at once.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String curDate = sdf.format(new Date());
		if (LogUtil.clientFailLog.equals(type)) {
			LogUtil.saveLogFile(LogUtil.clientFailLog, logData,
					LogUtil.clientFailLog_dir);
		} else if (LogUtil.clientFailLog_Temp.equals(type)) {
			LogUtil.saveLogFile(LogUtil.clientFailLog_Temp, logData,
					LogUtil.clientFailLog_dir);
		} else if (LogUtil.clientErrorLog.equals(type)){
			LogUtil.saveLogFile(curDate + "_" + LogUtil.clientErrorLog, logData,
					LogUtil.clientErrorLog_dir);
		} else if (LogUtil.serverLog.equals(type)){
			LogUtil.saveLogFile(curDate + "_" + LogUtil.serverLog, logData,
					LogUtil.serverLog_dir);
		} else if (LogUtil.serverFailLog.equals(type)){
			LogUtil.saveLogFile(LogUtil.serverFailLog, logData,
					LogUtil.serverFailLog_dir);
		}else if (LogUtil.serverFailLog_Temp.equals(type)){
			LogUtil.saveLogFile(LogUtil.serverFailLog_Temp, logData,
					LogUtil.serverFailLog_dir);
		} else if (LogUtil.serverErrorLog.equals(type)){
			LogUtil.saveLogFile(curDate + "_" + LogUtil.serverErrorLog, logData,
					LogUtil.serverErrorLog_dir);
		}
	}
}
