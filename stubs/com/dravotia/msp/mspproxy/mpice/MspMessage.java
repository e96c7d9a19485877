/*
 * 替身(stand-in)：MSP代理库的消息模型，只含ELC客户端使用的两个字段。
 */
package com.dravotia.msp.mspproxy.mpice;

public class MspMessage {
    public String jsonData;
    public byte[] byteData;
}
