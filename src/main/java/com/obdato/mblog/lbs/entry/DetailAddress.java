package com.obdato.mblog.lbs.entry;

/**
 * 按基站、wifi 信息查询到的详细地址。
 */
public class DetailAddress {

}
