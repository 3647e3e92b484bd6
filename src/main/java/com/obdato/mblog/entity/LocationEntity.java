/*
 * Holds one located position as a mutable bean: coordinates plus the address with its province,
 * city and county. Every field has a getter and a setter.
 */
package com.obdato.mblog.entity;

/**
 * 定位结果：坐标及其所在的地址。
 */
public class LocationEntity {
	/**
	 * 地址名称
	 */
	private String address;
	/**
	 * 纬度
	 */
	private double latitude;
	/**
	 * 经度
	 */
	private double longitude;
	/**
	 * 省份
	 */
	private String province;
	/**
	 * 城市
	 */
	private String city;
	/**
	 * 区县
	 */
	private String county;

	/**
	 * Leaves the strings null and both coordinates 0.0. An unset position therefore cannot be told
	 * apart from the real point 0,0.
	 */
	public LocationEntity() {
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

}
