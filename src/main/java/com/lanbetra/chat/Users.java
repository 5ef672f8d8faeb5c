package com.lanbetra.chat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Класс - контейнер пользователей, не имеет свойства упорядоченности
 */
public class Users {

	/**
	 * Maps each name to its UserBean. Names are unique, so adding the same name again is refused.
	 */
	private Hashtable tbl;			// хранилище
	/**
	 * Maps the id, as text, to the name, so lookup by id goes through the name. Both tables must
	 * be updated together.
	 */
	private Hashtable namesById;	// хэштабл для обеспечения быстрого поиска по ID
	private Sequence seq;			// счетчик
	private int limit;				// лимит на кол-во пользователей в контейнере
	private int max_time;			// лимит на пользователя, на время неактивности

	/**
	 * Конструктор
	 * @param limit лимит на хранимое в контейнере кол-во пользователей
	 * @param maxTime лимит времени неактивности пользователя в контейнере
	 */
	public Users(int limit, int maxTime) {
		this.limit = limit;
		// Example: 300 seconds becomes 300000 ms.
		this.max_time = maxTime * 1000;			// maxTime задано в секундах, переводим в мс
		this.tbl = new Hashtable();
		this.namesById = new Hashtable();
		this.seq = new Sequence(0);
	}

	// удаляет первого найденного пользователя, неактивного дольше max_time
	public void clearUsers() {
		Enumeration tblEnum = tbl.elements();
		UserBean usr;
		// Uses the current time once for the whole pass.
		long now = new java.util.Date().getTime();
		while (tblEnum.hasMoreElements()) {
			try {
				usr = (UserBean)tblEnum.nextElement();
				if ((now - usr.getDateLast()) > max_time) {
					// Removes the id entry first, then the name entry, so both tables stay in
					// step.
					namesById.remove("" + usr.getId());
					tbl.remove(usr.getName());
					break;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Возвращает пользователя по нику
	 * @param name ник
	 * @return UserBean пользователь, либо null
	 */
	public UserBean getUser(String name) {
		return (UserBean)tbl.get(name);
	}

	/**
	 * Возвращает пользователя по номеру
	 * @param userId номер пользователя
	 * @return UserBean пользователь, либо null
	 */
	public UserBean getUser(int userId) {
		Object obj = namesById.get("" + userId);
		if (obj == null) return null;
		// The user is returned only if the name found is still present in the main table.
		return getUser((String)obj);			// запускаем полный поиск по нику, если нашлось имя
	}

	/**
	 * Удаляет пользователя из контейнера
	 * @param name Ник пользователя
	 * @return Integer 1, если пользователь удален, иначе 0
	 */
	public int deleteUser(String name) {
		UserBean pers = getUser(name);
		if (pers != null) {
			namesById.remove("" + pers.getId());
			tbl.remove(pers.getName());
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Добавляет пользователя в контейнер. Имеет проверки лимитов и добавлен ли такой пользователь
	 * @param name ник пользователя
	 * @return Integer ID пользователя, -1 при достижении лимита, 0 если пользователь уже есть
	 */
	public int addUser(String name) {
		// Expired users are purged before the limit check, so a slot freed by an inactive user can
		// be taken by the new one.
		clearUsers();
		// Returns -1 when full. A limit of 0 or less refuses every user.
		if (tbl.size() >= limit) return -1;
		if (getUser(name) != null) return 0;
		// Ids come from a counter starting at 0, so the first user gets 1 and ids are never
		// reused.
		UserBean usr = new UserBean(seq.getId(), name);
		tbl.put(name, usr);
		namesById.put("" + usr.getId(), name);
		return usr.getId();
	}

	/**
	 * Добавляет пользователя в контейнер с дополнительными объявленными в attr параметрами.
	 * Имеет проверки лимитов и добавлен ли такой пользователь
	 * @param name ник пользователя
	 * @param attr дополнительные данные о пользователе, например, id пол и.т.д.
	 * @return Integer ID пользователя, -1 при достижении лимита, 0 если пользователь уже есть
	 */
	public int addUser(String name, HashMap attr) {
		clearUsers();
		if (tbl.size() >= limit) return -1;
		if (getUser(name) != null) return 0;
		UserBean usr = new UserBean(seq.getId(), name);
		// Every attr value must be a String, otherwise the cast throws ClassCastException. A null
		// attr throws NullPointerException.
		for (String key : (Set<String>)attr.keySet()) {
			usr.setAttribute(key, (String)attr.get(key));
		}
		tbl.put(name, usr);
		namesById.put("" + usr.getId(), name);
		return usr.getId();
	}

	/**
	 * ArrayList всех активных пользователей
	 */
	public ArrayList getUsers() {
		// Uses the container limit as the cap, so every stored user is returned.
		return getUsers(limit);
	}

	/**
	 * Возвращает не более lifeUsr пользователей
	 * @param lifeUsr максимальное кол-во возвращаемых пользователей
	 */
	public ArrayList getUsers(int lifeUsr) {
		ArrayList ok = new ArrayList();
		// Purges one expired user before listing, so the result can still contain other expired
		// users.
		this.clearUsers();
		int k = 0;
		Enumeration tblEnum = tbl.elements();
		// The order follows the Hashtable and has no set sequence.
		while (tblEnum.hasMoreElements() && k < lifeUsr) {
			try {
				ok.add((UserBean)tblEnum.nextElement());
				k++;
			} catch (Exception e) {}
		}
		return ok;
	}

	/**
	 * @return Integer количество пользователей в контейнере
	 */
	public int getSize() {
		return tbl.size();
	}

	/**
	 * Чистит внутренние данные
	 * @return Integer 1
	 */
	public int clear() {
		// Leaves an empty container whose ids start again from 1.
		tbl = new Hashtable();
		namesById = new Hashtable();
		seq = new Sequence(0);
		return 1;
	}
}
