package com.galnovel.tx.utils;

import com.galnovel.tx.model.LBSUserInfo;

import java.util.Comparator;

public class UserDistComparator implements Comparator<LBSUserInfo>{

	@Override
	public int compare(LBSUserInfo arg0, LBSUserInfo arg1) {
		// Sorts nearest first. The sign of the difference is mapped to -1, 0 or 1.
		return (arg0.getDist() - arg1.getDist() > 0) ? 1 : (arg0
				.getDist() - arg1.getDist() < 0) ? -1 : 0;
	}

}
