/*
 * Pairs a serial-port name with a message string: setComPortAndMsg sets both in one call and the
 * getters read them back, with the port starting as an empty string.
 */
package com.telnovan.parkingapron.beans;

public class SerialBean {

	private String msg; //消息
	private byte[] bRec=null; //数据接收缓冲区
	private int size; //数据长度
	private String type; //消息类型
	private String sComPort=""; //串口
	
	//设置串口和消息
	public void setComPortAndMsg(String _sComPort,String _msg){
		sComPort=_sComPort;
		msg=_msg;
	}
	
	public String getMsg() {
		return msg;
	}

	public int getSize() {
		return size;
	}

	public String getType() {
		return type;
	}

	public byte[] getbRec() {
		return bRec;
	}

	public String getsComPort() {
		return sComPort;
	}
}
