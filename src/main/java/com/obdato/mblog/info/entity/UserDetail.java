/*
 * Parcelable record of one user's profile from a user query: id, name, telephone, avatar, a run of
 * int counters, experience, sex, age, location, school, interests, circle text and ids, and
 * country. writeToParcel and the Parcel constructor move all 23 fields in their declaration order,
 * so the two must be edited together, because a Parcel carries no field names. Constants give the
 * values used for sex and for the relation between the viewer and the user.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 查询用户数据实体类对应从云端获得的原始数据。
 *
 */
public class UserDetail implements Parcelable {
	/**
	 * Values for the sex field, which is stored as a plain int; nothing in this class restricts
	 * sex to 0 or 1.
	 */
	final public static int SEX_FEMALE = 0;
	final public static int SEX_MALE = 1;
	/**
	 * The relation codes run from 1 to 4 with 0 not among them, and this class holds no relation
	 * field of its own.
	 */
	final public static int RELATION_NO = 1;//对方与我既不是铁杆也不关注他
	final public static int RELATION_LISTEN = 2;//我关注了对方
	final public static int RELATION_CONTACT = 3;//对方与我为铁杆
	final public static int RELATION_SELF = 4;//查看的信息为自己
	
	/**
	 * 用户编号， Long 型
	 */
	private long mimier;
	/**
	 * 用户姓名，String型
	 */
	private String name;
    /**
     * 用户编号绑定的手机号码，String型
     */
	private String telephone;
	/**
	 * 用户头像地址，String型
	 */
	private String head;
	/**
	 * 新动态信息，int型
	 */
	private int state;
	/**
	 * 用户发动态总量，int型
	 */
	private int blogTotalNumber;
	/**
	 * 用户私信动态数量，int型
	 */
	private int blogPrivateNumber;
	/**
	 * 用户公开信动态数量，int型
	 */
	private int shareNumber;
	/**
	 * 用户听众数量，int型
	 */
	private int fansNumber;
	/**
	 * 用户关注动态数，int型
	 */
	private int trackNumber;
	/**
	 * 用户相关的动态总量，int型
	 */
	private int dynamicNumber;
	/**
	 * 用户铁杆数量，int型
	 */
	private int contactCount;
	/**
	 * 用户的新动态，String型
	 */
	private String newDynamic;
    /**
     * 用户积分，int型
     */
	private int exp;
	/**
	 * 用户性别，int型
	 */	
	private int sex;
	/**
	 * 用户年龄，int型
	 */
	private int age;
	/**
	 * 用户居住省份，String型
	 */
	private String province;
	/**
	 * 用户居住城市，String型
	 */
	private String city;
	/**
	 * 用户毕业院校，String型
	 */
	private String school;
	/**
	 * 用户爱好，String型
	 */
	private String fond;
	/**
	 * 用户圈子，String型
	 */
	private String circle;
	/**
	 * 用户圈子编号，String型
	 */
	private String circleIds;
	/**
	 * 用户来自哪个国家，String型
	 */
	private String country;

	/**
	 * Lets Parcel readers rebuild a UserDetail through the Parcel constructor, while newArray
	 * supplies typed arrays of the requested size.
	 */
	public static final Parcelable.Creator<UserDetail> CREATOR = new Parcelable.Creator<UserDetail>() {
		public UserDetail createFromParcel(Parcel p) {
			return new UserDetail(p);
		}

		public UserDetail[] newArray(int size) {
			return new UserDetail[size];
		}
	};

	/**
	 * Leaves every int and the long at 0 and every string null; since SEX_FEMALE is 0, an unset
	 * sex reads as female.
	 */
	public UserDetail() {
		super();
	}

	public UserDetail(Parcel p) {
		// Reads must follow writeToParcel exactly; with eight ints in a row, from state through
		// contactCount, swapping two of them restores the wrong counts without any error, because
		// ints carry no name or tag.
		mimier = p.readLong();
		name = p.readString();
		telephone = p.readString();
		head = p.readString();
		state = p.readInt();
		blogTotalNumber = p.readInt();
		blogPrivateNumber = p.readInt();
		shareNumber = p.readInt();
		fansNumber = p.readInt();
		trackNumber = p.readInt();
		dynamicNumber = p.readInt();
		contactCount = p.readInt();
		newDynamic = p.readString();
		exp = p.readInt();
		sex = p.readInt();
		age = p.readInt();
		province = p.readString();
		city = p.readString();
		school = p.readString();
		fond = p.readString();
		circle = p.readString();
		circleIds = p.readString();
		country = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// mimier is the only long and goes first; reading it back as an int would misalign every
		// later field.
		p.writeLong(mimier);
		p.writeString(name);
		p.writeString(telephone);
		p.writeString(head);
		p.writeInt(state);
		p.writeInt(blogTotalNumber);
		p.writeInt(blogPrivateNumber);
		p.writeInt(shareNumber);
		p.writeInt(fansNumber);
		p.writeInt(trackNumber);
		p.writeInt(dynamicNumber);
		p.writeInt(contactCount);
		p.writeString(newDynamic);
		p.writeInt(exp);
		p.writeInt(sex);
		p.writeInt(age);
		// The last seven values, province through country, are all strings, so an added string
		// field must take the same slot among the constructor's reads.
		p.writeString(province);
		p.writeString(city);
		p.writeString(school);
		p.writeString(fond);
		p.writeString(circle);
		p.writeString(circleIds);
		p.writeString(country);
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getBlogTotalNumber() {
		return blogTotalNumber;
	}

	public void setBlogTotalNumber(int blogTotalNumber) {
		this.blogTotalNumber = blogTotalNumber;
	}

	public int getBlogPrivateNumber() {
		return blogPrivateNumber;
	}

	public void setBlogPrivateNumber(int blogPrivateNumber) {
		this.blogPrivateNumber = blogPrivateNumber;
	}

	public int getShareNumber() {
		return shareNumber;
	}

	public void setShareNumber(int shareNumber) {
		this.shareNumber = shareNumber;
	}

	public int getFansNumber() {
		return fansNumber;
	}

	public void setFansNumber(int fansNumber) {
		this.fansNumber = fansNumber;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public int getDynamicNumber() {
		return dynamicNumber;
	}

	public void setDynamicNumber(int dynamicNumber) {
		this.dynamicNumber = dynamicNumber;
	}

	public int getContactCount() {
		return contactCount;
	}

	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	public String getNewDynamic() {
		return newDynamic;
	}

	public void setNewDynamic(String newDynamic) {
		this.newDynamic = newDynamic;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getSex() {
		return sex;
	}

	/**
	 * Stores any int; pass SEX_FEMALE or SEX_MALE to match the constants.
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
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

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getFond() {
		return fond;
	}

	public void setFond(String fond) {
		this.fond = fond;
	}

	public String getCircle() {
		return circle;
	}

	public void setCircle(String circle) {
		this.circle = circle;
	}

	public String getCircleIds() {
		return circleIds;
	}

	/**
	 * The parameter is named circleId, but it sets the circleIds field, which holds a single
	 * String.
	 */
	public void setCircleIds(String circleId) {
		this.circleIds = circleId;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
