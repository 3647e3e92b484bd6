/*
 * Carries one radio post between JSON parsing and Android components. Gson fills the fields, using
 * the @SerializedName keys where the JSON names differ, and the Parcelable methods flatten the
 * same fields into a Parcel and back. writeToParcel and the Parcel constructor must write and read
 * every field in one shared order. The nested BlogContent and the Comment list go along through
 * their own Parcelable code. Apart from getName and isSupport, the accessors pass fields through
 * unchanged.
 */
package com.obdato.mblog.radio.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 微电台实体类
 *
 */
public class Blog implements Parcelable {

	/**
	 * Flag values 1 and 2 for a circle's type; circleType itself is a plain int that no shown code
	 * checks against them.
	 */
	public static final int CIRCLE_TYPE_PRIVATE = 0x01;
	public static final int CIRCLE_TYPE_PUBLIC = 0x02;

    @SerializedName("id")
    private String blogId;

    /**
     * 所在圈子编号
     */
    private String circleId;

	/**
	 * 转发数量
	 */
	@SerializedName("forwardNum")
	private int transmitNum;

	/**
	 * 标签编号
	 */
	private int tabId;

    @SerializedName("buttonType")
    private int visitType;

	private int commentNum;// 评论数量
	@SerializedName("praiseNum")
	private int supportNum;// 赞数量
	/**
	 * Stored as the raw int from the server; isSupport reads it as a boolean, and both
	 * setIsSupport and setIsPraised write it.
	 */
	private int isPraised;// 是否已赞过

    private String addressName;//地址

    private String longitude; //经度
    private String latitude;  //纬度

	/**
	 * 点击量
	 */
	@SerializedName("clickCount")
	private int clickNum;

	private String head;

	/**
	 * 昵称
	 */
	private String name;

	private long mimier;

	private BlogContent content;// 内容

	private long createTime;// 创建时间

	/**
	 * 客户端类型
	 */
	private int clientType;

    /**
     * 圈子名称
     */
    private String circleName;

    /**
     * 圈子类型
     */
    private int circleType;

	private List<Comment> comments;// 评论内容

	/**
	 * 赞数量
	 *
	 * @return
	 */
	public int getSupportNum() {
		return supportNum;
	}

	/**
	 * 赞数量
	 *
	 * @param supportNum
	 */
	public void setSupportNum(int supportNum) {
		this.supportNum = supportNum;
	}

	/**
	 * 是否已赞过
	 *
	 * @return
	 */
	public boolean isSupport() {
		// Only the exact value 1 counts as praised; 0, 2 or -1 all give false.
		if (isPraised == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否已赞过
	 *
	 * @param isSupport
	 *            0为没赞过，1赞过
	 */
	public void setIsSupport(int isSupport) {
		// Writes the same field as setIsPraised, so the two setters are interchangeable.
		this.isPraised = isSupport;
	}

	/**
	 * 获取转发次数
	 *
	 * @return
	 */
	public int getTransmitNum() {
		return transmitNum;
	}

	/**
	 * 设置转发次数
	 *
	 * @param transmitNum
	 */
	public void setTransmitNum(int transmitNum) {
		this.transmitNum = transmitNum;
	}

	/**
	 * 获取创建时间
	 *
	 * @return
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * 设置创建时间
	 *
	 * @param createTime
	 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * 获取内容
	 *
	 * @return
	 */
	public BlogContent getContent() {
		return content;
	}

	/**
	 * 设置内容
	 *
	 * @param content
	 */
	public void setContent(BlogContent content) {
		this.content = content;
	}

	/**
	 * 获取评论数量
	 *
	 * @return
	 */
	public int getCommentNum() {
		return commentNum;
	}

	/**
	 * 设置评论数量
	 *
	 * @param commentNum
	 */
	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	/**
	 * 获取评论
	 * @return
	 */
	public List<Comment> getComments() {
		return comments;
	}

	public Blog() {

	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public int getTabId() {
		return tabId;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getName() {
	    // A missing nickname comes back as an empty string, so callers can display or concatenate
	    // it without a null check; the field itself stays null.
	    return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	public int getIsPraised() {
		return isPraised;
	}

	public void setIsPraised(int isPraised) {
		this.isPraised = isPraised;
	}

	@Override
	public int describeContents() {
		return 5;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is a contract with Blog(Parcel): each value must be read back at this exact
		// position and with this type. Adding a field means adding it at the same place in both
		// methods, or later values land in the wrong fields.
		dest.writeLong(mimier);
		dest.writeString(name);
		dest.writeString(head);
		dest.writeString(blogId);
		dest.writeInt(supportNum);
		dest.writeInt(isPraised);
		dest.writeInt(transmitNum);
		dest.writeLong(createTime);
		// writeParcelable stores the class name before the object, which is why the reader passes
		// a class loader that can find BlogContent; a null content round-trips as null.
		dest.writeParcelable(content, flags);

		dest.writeString(addressName);
		dest.writeInt(commentNum);
		dest.writeInt(clientType);
		dest.writeInt(visitType);

		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeInt(tabId);
        dest.writeInt(clickNum);
		dest.writeString(circleName);
		dest.writeString(circleId);
		dest.writeInt(circleType);
		// A null comments list is written as a count of -1 and comes back as an empty list,
		// because the constructor hands readTypedList a fresh ArrayList.
		dest.writeTypedList(comments);
	}

	/**
	 * Rebuilds a Blog from a Parcel produced by writeToParcel and must start at that Parcel's
	 * first field, as when CREATOR calls it.
	 */
	public Blog(Parcel source) {
		mimier = source.readLong();
		name = source.readString();
		head = source.readString();
		blogId = source.readString();
		supportNum = source.readInt();
		isPraised = source.readInt();
		transmitNum = source.readInt();
		createTime = source.readLong();
		content = source.readParcelable(BlogContent.class.getClassLoader());
		addressName = source.readString();
		commentNum = source.readInt();
		clientType = source.readInt();
		visitType = source.readInt();

		longitude = source.readString();
		latitude = source.readString();
		tabId = source.readInt();
        clickNum = source.readInt();
		circleName = source.readString();
		circleId = source.readString();
		circleType = source.readInt();
		// Unlike a Gson-built Blog, whose comments stay null when the JSON lacks them, an
		// unparcelled Blog always has a non-null list.
		comments = new ArrayList<Comment>();
		source.readTypedList(comments, Comment.CREATOR);
	}

	/**
	 * Android uses CREATOR to rebuild Blog objects and arrays from a Parcel, for example a Blog
	 * passed as an Intent extra; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Blog> CREATOR = new Parcelable.Creator<Blog>() {

		@Override
		public Blog createFromParcel(Parcel source) {
			return new Blog(source);
		}

		@Override
		public Blog[] newArray(int size) {
			return new Blog[size];
		}
	};

    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public int getVisitType() {
        return visitType;
    }

    public void setVisitType(int visitType) {
        this.visitType = visitType;
    }

    /**
	 * 浏览数量
	 * @return
	 */
	public int getClickNum() {
		return clickNum;
	}

	public void setClickNum(int clickNum) {
		this.clickNum = clickNum;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public int getCircleType() {
		return circleType;
	}

	public void setCircleType(int circleType) {
		this.circleType = circleType;
	}
}
