package com.obdato.mblog.entity;

/**
 * 保存地点标记的结果。
 */
public class SaveMarkResult extends Result {

}
