/*
 * Hands out one shared instance of each logic center. Each instance is created lazily on first
 * request and then kept in a static field for the life of the process. Every create method is
 * static synchronized, so all of them share the class lock: two threads racing on first use get
 * the same object, and calls to different create methods also wait on each other. Despite the
 * create prefix, repeated calls return the cached instance instead of a new one.
 */
package com.obdato.mblog.factory;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.logic.BlogCenter;
import com.obdato.mblog.logic.CircleCenter;
import com.obdato.mblog.logic.LBSInfoCenter;
import com.obdato.mblog.logic.LocateCenter;
import com.obdato.mblog.logic.SiteCenter;
import com.obdato.mblog.logic.TopicCenter;
import com.obdato.mblog.logic.UserInfoCenter;
import com.obdato.mblog.logic.XMPPCenter;

public class ObdatoFactory {

	/**
	 * Each field stays null until its matching create method first runs, and no method here sets
	 * it back to null.
	 */
	private static UserInfoCenter userInfoCenter = null;
	private static BlogCenter blogCenter = null;
	private static TopicCenter topicCenter = null;
	private static LBSInfoCenter lbsInfoCenter = null;
	private static SiteCenter siteCenter = null;
	private static XMPPCenter xmppCenter = null;
	private static CircleCenter circleCenter = null;
	private static LocateCenter locateCenter = null;

	public synchronized static UserInfoCenter createUserInfoCenter() {
		if (null == userInfoCenter) {
			// 实例化实体类
			userInfoCenter = new UserInfoCenter();
		}

		return userInfoCenter;
	}

	public synchronized static BlogCenter createBlogCenter() {
		if (null == blogCenter) {
			// 实例化实体类
			blogCenter = new BlogCenter();
		}

		return blogCenter;
	}

	public synchronized static TopicCenter createTopicCenter() {
		if (null == topicCenter) {
			topicCenter = new TopicCenter();
		}

		return topicCenter;
	}

	public synchronized static LBSInfoCenter createLBSInfoCenter() {
		if (null == lbsInfoCenter) {
			lbsInfoCenter = new LBSInfoCenter();
		}

		return lbsInfoCenter;
	}

	public synchronized static SiteCenter createSiteCenter() {
		if (null == siteCenter) {
			siteCenter = new SiteCenter();
		}

		return siteCenter;
	}

	public synchronized static XMPPCenter createXmppCenter() {
		if (null==xmppCenter) {
			xmppCenter=new XMPPCenter();
			// Only on first creation is the XMPP center registered for network connectivity change
			// broadcasts. It is registered through the application context, so the registration
			// outlives any single screen, and because later calls skip this block it is registered
			// only once.
			IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			BlogApplication.getContext().registerReceiver(xmppCenter, mFilter);
		}
		return xmppCenter;
	}

	public synchronized static CircleCenter createCircleCenter() {
		if (null == circleCenter) {
			circleCenter = new CircleCenter();

		}

		return circleCenter;
	}

	public synchronized static LocateCenter createLocateCenter() {
		if (null == locateCenter) {
			locateCenter = new LocateCenter();
		}

		return locateCenter;
	}

}
