package com.lanbetra.chat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Класс, описывающий комнату, и методы работы с ней
 */
public class Room {

	private int id;						// уникальный номер комнаты
	private String name;				// отображаемое имя комнаты

	private int msg_limit;				// лимит на хранимое в ней кол-во сообщений
	private int usr_limit;				// лимит на кол-во пользователей в ней
	private int usr_life_time;			// время жизни пользователя в комнате, при неактивности

	private Messages msgs;
	private Users usrs;

	/**
	 * This constructor creates no message or user containers, so any method that uses them throws
	 * NullPointerException.
	 */
	public Room() {
		id 				= 0;
		name			= null;
		msg_limit		= -1;
		usr_life_time	= -1;
	}

	public Room(int id, String name, int msg_limit, int usr_limit, int usr_life_time) {
		this.id				= id;
		this.name			= name;
		this.msg_limit		= msg_limit;
		this.usr_limit		= usr_limit;
		this.usr_life_time	= usr_life_time;
		this.msgs			= new Messages(msg_limit);
		this.usrs			= new Users(usr_limit, usr_life_time);
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int addUser(String name) {
		return usrs.addUser(name);
	}

	public int addUser(String name, HashMap attr) {
		return usrs.addUser(name, attr);
	}

	public int deleteUser(String name) {
		usrs.deleteUser(name);
		return 1;
	}

	public UserBean getUser(String name) {
		return usrs.getUser(name);
	}

	public UserBean getUser(int userId) {
		return usrs.getUser(userId);
	}

	public int addMessage(String username, String message) {
		UserBean usr = usrs.getUser (username);
		String to = null;
		// Only users already in the room may post; -1 signals an unknown name.
		if (usr == null) return -1;
		// Posting is the user's activity, so it renews their time before the inactivity limit.
		usr.setDateLast(new java.util.Date().getTime());
		// A null message throws NullPointerException here.
		message = message.trim();
		// A message such as "@bob hi there" is sent to bob with the text "hi there". "@bob" with
		// no space is kept whole and has no recipient.
		if (message.startsWith("@")) {
			int p = message.indexOf(" ");
			if (p > 0) {
				to = message.substring(1, p);
				message = message.substring(p).trim();
			}
		}
		MessageBean msgBean = new MessageBean();
		// An id of -1 makes Messages assign the next number from its counter.
		msgBean.setId(-1);
		msgBean.setDate(new java.util.Date());
		msgBean.setFrom(username);
		if (to != null) msgBean.setTo(to);
		msgBean.setTxt(message);
		return msgs.addMessage(msgBean);
	}

	public ArrayList getMessages(int lifeMsg) {
		return msgs.getMessages(lifeMsg);
	}

	public ArrayList getMessages(int lifeMsg, int start) {
		return msgs.getMessages(lifeMsg, start);
	}

	public int getMsgCounter() {
		return msgs.getSize();
	}

	public ArrayList getUsers() {
		return usrs.getUsers();
	}

	public int getUsrCounter() {
		return usrs.getSize();
	}

	// Чистит внутренние данные комнаты
	public int clear() {
		// Empties the containers, which stay in place, so the room stays usable.
		msgs.clear();
		usrs.clear();
		return 1;
	}
}
