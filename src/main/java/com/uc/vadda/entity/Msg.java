/*
 * Carries the fields shared by every feed notice as plain get/set properties, so subclasses such
 * as TrumpetMsg add only their own fields; seq and ctime stay strings exactly as set.
 */
package com.uc.vadda.entity;

import java.io.Serializable;

/**
 * A notice of the message feed: its type, its sequence number in the feed and its creation time.
 */
public class Msg implements Serializable {

	private static final long serialVersionUID = 1L;
	private int mtype;
	private String seq;
	private String ctime;

	public int getMtype() {
		return mtype;
	}
	public void setMtype(int mtype) {
		this.mtype = mtype;
	}

	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
