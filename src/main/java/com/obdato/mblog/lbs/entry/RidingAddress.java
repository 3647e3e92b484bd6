package com.obdato.mblog.lbs.entry;

/**
 * 坐标所在地址的查询结果（FJRidingAddress）。
 */
public class RidingAddress {

}
