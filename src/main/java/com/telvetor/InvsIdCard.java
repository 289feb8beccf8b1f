package com.telvetor;

public class InvsIdCard {

	public String name;
	public String sex;
	public String nation;
	public String birth;
	public String address;
	public String idNo;
	public String police;
	public String start;
	public String end;
	public String sam;
	public String txzNo;
	public String txzCnt;
	public String type;
	public boolean wgr = false;
	public byte[] id;
	// 头像 photo, copied in by InvsUtil
	public byte[] wlt = new byte[1024];
	/**
	 * Stays null after readCard; readFingerCard fills it.
	 */
	public byte[] finger;
	// sm4 of the card's sm3 hash, written by readDesCard
	public byte[] content = new byte[32];
}
