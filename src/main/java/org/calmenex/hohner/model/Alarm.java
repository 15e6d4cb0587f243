package org.calmenex.hohner.model;

import java.util.HashMap;

/**
 * An alarm type from the ALARMS table, or one entry of a device's alarm history.
 */
public class Alarm {

	/**
	 * Alarm types by code, loaded from the database when the application starts.
	 */
	public static HashMap<Integer,Alarm> alarmsType = new HashMap<Integer,Alarm>();

	private int id;
	private long idDevice;
	private int code;
	private int type;
	private String source;
	private String name;
	private String description;
	private String date;

	public Alarm(){
	}
	public Alarm(int code, int type, String source, String name, String description){
		this.code = code;
		this.type = type;
		this.source = source;
		this.name = name;
		this.description = description;
	}
	/**
	 * A history entry of the device; type, source, name and description come from the alarm
	 * type with the same code, when there is one.
	 */
	public Alarm(int code, double idDevice, String date){
		this.code = code;
		this.idDevice = (long) idDevice;
		this.date = date;
		Alarm alarmType = alarmsType.get(code);
		if(alarmType != null){
			this.type = alarmType.getType();
			this.source = alarmType.getSource();
			this.name = alarmType.getName();
			this.description = alarmType.getDescription();
		}
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getIdDevice() {
		return idDevice;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
