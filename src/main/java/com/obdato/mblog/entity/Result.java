/*
 * Base reply type, extended by PositonResult, SaveMarkResult and EditUserInfoResult. Compare
 * result with equals, not ==.
 */
package com.obdato.mblog.entity;

/**
 * 通用请求结果，对应云端返回的 {"result":"1"}。
 */
public class Result {
	/**
	 * 结果码，字符串："1" 成功，"0" 失败，其他值由各接口自定
	 */
	private String result;

	public Result() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
