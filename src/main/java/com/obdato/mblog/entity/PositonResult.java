package com.obdato.mblog.entity;

/**
 * 上传当前位置的结果。
 */
public class PositonResult extends Result {

}
