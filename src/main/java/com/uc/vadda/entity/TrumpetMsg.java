/*
 * Extends the feed notice with an operator message's display settings and its tap action, kept as
 * plain properties that other code fills and reads. Being a Msg, it inherits the type, sequence
 * and time fields and is Serializable along with them.
 */
package com.uc.vadda.entity;

/**
 * A trumpet (operator) notice: what it shows, when, and the action a tap runs (type and key).
 */
public class TrumpetMsg extends Msg {

	/**
	 * Declared here as well as in Msg, because each Serializable class in a hierarchy carries its
	 * own version id.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String style;
	/**
	 * The show_* values stay strings exactly as set; this class does no parsing or validation of
	 * them.
	 */
	private String show_type;
	private String show_position;
	private String show_float_notification;
	private String title;
	private String msg;
	/**
	 * Both ends of the display window are raw long values; nothing here converts units or checks
	 * that the begin comes before the end.
	 */
	private long show_begin_timestamp;
	private long show_end_timestamp;
	private String image;
	private String type;
	private String key;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}

	public String getShow_type() {
		return show_type;
	}
	public void setShow_type(String show_type) {
		this.show_type = show_type;
	}

	public String getShow_position() {
		return show_position;
	}
	public void setShow_position(String show_position) {
		this.show_position = show_position;
	}

	public String getShow_float_notification() {
		return show_float_notification;
	}
	public void setShow_float_notification(String show_float_notification) {
		this.show_float_notification = show_float_notification;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getShow_begin_timestamp() {
		return show_begin_timestamp;
	}
	public void setShow_begin_timestamp(long show_begin_timestamp) {
		this.show_begin_timestamp = show_begin_timestamp;
	}

	public long getShow_end_timestamp() {
		return show_end_timestamp;
	}
	public void setShow_end_timestamp(long show_end_timestamp) {
		this.show_end_timestamp = show_end_timestamp;
	}

	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
}
