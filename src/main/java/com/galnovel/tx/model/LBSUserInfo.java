package com.galnovel.tx.model;

/**
 * 频道里的附近用户。
 */
public class LBSUserInfo {
	private double dist; // 距离，米

	public double getDist() {
		return dist;
	}
}
