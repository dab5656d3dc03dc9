/*
 * Holds the header values of an ad list answer: command, result code, type, message and item
 * count. Callers fill them through setters, and the class offers only setters.
 */
package com.dalvoza.mq.ad.bean;

/**
 * The header of an ad list answer.
 */
public class Result {
	private String command;
	private int resultCode;
	private String resultType;
	private String resultMessage;
	private int itemCount;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
