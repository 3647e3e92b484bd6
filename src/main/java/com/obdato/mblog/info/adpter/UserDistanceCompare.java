/*
 * Orders UserItem values by ascending distance for sorting. If either item is null, the pair
 * compares as equal.
 */
package com.obdato.mblog.info.adpter;

import com.obdato.mblog.info.entity.UserItem;

import java.util.Comparator;

public class UserDistanceCompare implements Comparator<UserItem> {

	@Override
	public int compare(UserItem object1, UserItem object2) {
		int rst = 0;
		if (object1 == null || object2 == null) {
			return rst;
		}
		if (object1.getDistance() > object2.getDistance()) {
			rst = 1;
		} else if (object1.getDistance() == object2.getDistance()) {
			rst = 0;
		} else {
			rst = -1;
		}
		return rst;
	}

}
