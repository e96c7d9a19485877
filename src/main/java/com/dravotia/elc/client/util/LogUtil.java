/*
 * Static configuration and disk helpers for storing log records and their attachments. When the
 * class loads, the static block fills elcConfigMap from the classpath file /conf/elc/elc.conf. It
 * then resets each directory, file-name and limit field to the configured value, or to its
 * default. saveLogFile blocks while either stop flag is "1", then passes the text to
 * FileUtil.writeFile. saveAttach writes bytes only when the resolved path stays inside the target
 * directory. The two queues and the WriteFileTask are public static instances created once here.
 */
package com.dravotia.elc.client.util;

import com.dravotia.elc.client.WriteFileTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class LogUtil {
	/**
	 * No initializer here, so this field gets its only value from the static block, which falls
	 * back to "0".
	 */
	public static String isServer;
	public static String isClientTemp = "0";
	public static String isServerTemp = "0";
	/**
	 * saveLogFile checks both flags once a second and holds the calling thread while either equals
	 * "1".
	 */
	public static String stopClientWrite = "0";
	public static String stopServerWrite = "0";
	public static String iceIdCode = "ELC.log";
	public static String serverLog_dir = "d:\\elc\\serverLog";
	public static String serverFailLog_dir = "d:\\elc\\serverFailLog_dir";
	public static String serverErrorLog_dir = "d:\\elc\\serverErrorLog_dir";
	public static String serverAttach_dir = "d:\\elc\\serverAttach";
	public static String serverLog = "serverLog.txt";
	public static String serverFailLog = "serverFailLog.txt";
	public static String serverFailLog_Temp = "serverFailLog_Temp.txt";
	public static String serverErrorLog = "serverErrorLog.txt";
	public static String clientFailLog_dir = "d:\\elc\\clientFailLog_dir";
	public static String clientErrorLog_dir = "d:\\elc\\clientErrorLog_dir";
	public static String clientAttach_dir = "d:\\elc\\clientAttach_dir";
	public static String clientFailLog = "clientFailLog.txt";
	public static String clientFailLog_Temp = "clientFailLog_Temp.txt";
	public static String clientErrorLog = "clientErrorLog.txt";
	/**
	 * Kept as a string; SaveLogAndAttachThread.largerThanErrorNum parses it with Integer.valueOf,
	 * so a non-numeric configured value throws there.
	 */
	public static String maxErrorTime = "3";
	public static String clientIntervalTime;
	public static String clientStartTime;
	public static ConcurrentLinkedQueue<Map> clientQueue = new ConcurrentLinkedQueue();
	public static ConcurrentLinkedQueue<Map> serverQueue = new ConcurrentLinkedQueue();
	public static WriteFileTask writeFileTask = new WriteFileTask();
	public static String maxQueueSize;
	private static Logger logger = Logger.getLogger(LogUtil.class);
	/**
	 * Static initializers run in textual order, so this map and the logger must stay above the
	 * static block; moved below it, initParameters would meet a null map.
	 */
	public static Map<String, String> elcConfigMap = new HashMap();

	static {
		// Must run before the lookups below so that they see the loaded configuration.
		initParameters();

		// Each default repeats the field initializer, so a missing or empty key leaves the value
		// unchanged. isServer, clientIntervalTime, maxQueueSize and clientStartTime get their
		// first value here. trim strips whitespace that properties files keep at the end of a
		// value.
		isServer = getElcConfigMap("isServer", "0").trim();
		iceIdCode = getElcConfigMap("iceIdCode", "ELC.log").trim();
		serverLog_dir = getElcConfigMap("serverLog_dir", "d:\\elc\\serverLog")
				.trim();
		serverFailLog_dir = getElcConfigMap("serverFailLog_dir",
				"d:\\elc\\serverFailLog_dir").trim();
		serverErrorLog_dir = getElcConfigMap("serverErrorLog_dir",
				"d:\\elc\\serverErrorLog_dir").trim();
		serverAttach_dir = getElcConfigMap("serverAttach_dir",
				"d:\\elc\\serverAttach").trim();
		serverLog = getElcConfigMap("serverLog", "serverLog.txt").trim();
		serverFailLog = getElcConfigMap("serverFailLog", "serverFailLog.txt")
				.trim();
		serverFailLog_Temp = getElcConfigMap("serverFailLog_Temp",
				"serverFailLog_Temp.txt").trim();
		serverErrorLog = getElcConfigMap("serverErrorLog", "serverErrorLog.txt")
				.trim();
		clientFailLog_dir = getElcConfigMap("clientFailLog_dir",
				"d:\\elc\\clientFailLog_dir").trim();
		clientErrorLog_dir = getElcConfigMap("clientErrorLog_dir",
				"d:\\elc\\clientErrorLog_dir").trim();
		clientAttach_dir = getElcConfigMap("clientAttach_dir",
				"d:\\elc\\clientAttach_dir").trim();
		clientFailLog = getElcConfigMap("clientFailLog", "clientFailLog.txt")
				.trim();
		clientFailLog_Temp = getElcConfigMap("clientFailLog_Temp",
				"clientFailLog_Temp.txt").trim();
		clientErrorLog = getElcConfigMap("clientErrorLog", "clientErrorLog.txt")
				.trim();
		maxErrorTime = getElcConfigMap("maxErrorTime", "3").trim();
		clientIntervalTime = getElcConfigMap("clientIntervalTime", "1380")
				.trim();
		maxQueueSize = getElcConfigMap("maxQueueSize", "100000").trim();
		clientStartTime = getElcConfigMap("clientTimerStartTime", "23:30:00")
				.trim();
	}

	private static void initParameters() {
		// Only a resource that exists as a plain file on disk is read; otherwise elcConfigMap
		// stays empty and every default applies.
		URL url = LogUtil.class.getResource("/conf/elc/elc.conf");
		if (url == null) {
			return;
		}
		String path = url.getPath();
		File f = new File(path);
		if (f.exists()) {
			Properties properties = new Properties();
			// If load throws, it does so before the copy loop, so no entries reach the map and all
			// defaults are used.
			try (FileInputStream in = new FileInputStream(f)) {
				properties.load(in);
				Set<Entry<Object, Object>> set = properties.entrySet();
				Iterator<Entry<Object, Object>> it = set.iterator();
				while (it.hasNext()) {
					Entry<Object, Object> entry = it.next();
					// Properties.load stores keys and values as Strings, so these casts hold.
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					elcConfigMap.put(key, value);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the default for a missing key or an empty value: "maxErrorTime=" yields "3". A value
	 * of only spaces is not empty, so it is returned, and the caller's trim turns it into "".
	 */
	public static String getElcConfigMap(String key, String defValue) {
		String value = elcConfigMap.get(key);
		if ((value == null) || ("".equals(value))) {
			return defValue;
		}
		return value;
	}

	/**
	 * 保存日志
	 * 
	 * @param fileName
	 * @param logData
	 * @return
	 */
	public static boolean saveLogFile(String fileName, String logData,
			String dir_path) {
		logger.info("保存的日志文件夹:" + dir_path);
		File dir = new File(dir_path.trim());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// A null or empty name becomes "<random UUID>_<current millis>.txt", so each such call
		// gets a new file.
		if ((fileName == null) || ("".equals(fileName))) {
			UUID uuid = UUID.randomUUID();
			long time = System.currentTimeMillis();
			fileName = uuid + "_" + time + ".txt";
		}
		try {
			// An interrupt is printed and the loop keeps waiting, so only clearing both flags
			// releases the thread.
			while (stopClientWrite.equals("1") || stopServerWrite.equals("1")) {
				try {
					logger.info("sleep..........................................");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			File file = new File(dir_path, fileName.trim());
			// CRLF is appended so that each record ends its own line.
			logData = logData + "\r\n";
			FileUtil.writeFile(file, logData, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 保存 日志附件
	 * 
	 * @param attachName
	 * @param byteData
	 * @return
	 */
	public static boolean saveAttach(String attachName, byte[] byteData,
			String dir_path) {
		logger.info("保存日志附件,附件名称:" + attachName);
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File dir = new File(dir_path);
		File file = null;
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			// The prefix check rejects names such as "../x" that resolve outside dir.
			file = new File(dir + File.separator + attachName);
			String dirPath = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "...\att2\f" from passing a prefix
			// check against "...\att".
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(dirPath)) {
				logger.info("附件路径不在附件目录内:" + attachName);
				return false;
			}
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(byteData);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Errors while closing are only printed, so the method still returns true after a
			// successful write.
			try {
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Maps the part of each file name before its first "_" to the full name. For example,
	 * "abc_report.pdf" gives key "abc". Every name must contain "_", or substring(0, -1) throws.
	 * When two files share a prefix, the one listed later wins.
	 */
	public static Map getAttachMap(String dir) {
		Map<String, String> attachMap = new HashMap();

		File attachDir = new File(dir);
		if (!attachDir.exists()) {
			// mkdir creates only the last level, unlike the mkdirs used by the save methods.
			attachDir.mkdir();
		}
		File[] attachList = attachDir.listFiles();
		if (attachList != null) {
			for (File attach : attachList) {
				int endIndex = attach.getName().indexOf("_");
				String srcAttachName = attach.getName().substring(0, endIndex);
				attachMap.put(srcAttachName, attach.getName());
			}
			return attachMap;
		}
		return attachMap;
	}

	public static File getLogFile(String logDir, String logFileName) {
		File logFileDir = new File(logDir);
		if (!logFileDir.exists()) {
			logFileDir.mkdir();
		}
		// A missing file is created empty, so callers always get back an existing file when
		// creation succeeds.
		File logFile = new File(logDir, logFileName);
		if (!logFile.exists()) {
			try {
				logger.info("无错误日志");
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return logFile;
	}

	/**
	 * 封装返回消息
	 * 
	 * @param guid
	 * @param result
	 * @param errorMsg
	 * @return
	 */
	public static Map createRetMap(String guid, String result, String errorMsg) {
		// Builds the reply map with keys GUID, RESULT and ERRORMSG.
		Map map = new HashMap();
		map.put("GUID", guid);
		map.put("RESULT", result);
		map.put("ERRORMSG", errorMsg);
		return map;
	}

	/**
	 * 封装保存日志的信息
	 * 
	 * @param logData
	 * @return
	 */
	public static Map getLogFileMap(String fileName, String logData,
			String dir_path) {
		Map map = new HashMap();
		map.put("fileName", fileName);
		// logData must not be null, or toString throws.
		map.put("logData", logData.toString());
		map.put("dir_path", dir_path);
		return map;
	}

	/**
	 * 查询s查看当前JVM的使用情况
	 */
	public static void getJVMState() {

		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Heap that could still be used: unallocated space plus free space inside the allocated
		// heap. For example, max 1024, total 256 and free 100 give 1024 − 256 + 100 = 868.
		long useable = max - total + free;

		System.out.println("===  最大内存：" + max);
		System.out.println("===  已分配内存：" + total);
		System.out.println("===  最大可用内存：" + useable);
		System.out.println("===  剩余内存：" + free);
	}

	/**
	 * 封装 需记录的日志map为字符串
	 * 
	 * @param logMap
	 * @return
	 */
	public static String wrapLogMapToStr(Map logMap) {
		// json-lib copies every entry, so the string is one JSON object holding all keys of
		// logMap.
		JSONObject jsonObj = new JSONObject();
		jsonObj.putAll(logMap);
		return jsonObj.toString();
	}

	/**
	 * Prints two resolved values to check which configuration was loaded.
	 */
	public static void main(String[] args) {
		System.out.println(clientFailLog);
		System.out.println(clientStartTime);
	}
}
