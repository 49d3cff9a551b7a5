package com.galnovel.tx.utils;

import com.galnovel.tx.model.LBSUserInfo;

import java.util.Comparator;

public class UserDistComparator implements Comparator<LBSUserInfo>{

	@Override
	public int compare(LBSUserInfo u1, LBSUserInfo u2) {
		// Sorts nearest first. The sign of the difference is mapped to -1, 0 or 1.
		return (u1.getDist() - u2.getDist() > 0) ? 1 : (u1
				.getDist() - u2.getDist() < 0) ? -1 : 0;
	}

}
