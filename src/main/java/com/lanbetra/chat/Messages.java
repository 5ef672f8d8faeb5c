package com.lanbetra.chat;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Класс - контейнер сообщений, упорядоченных по порядку сохранения в контейнере.
 * При достижении лимита старейшее сообщение удаляется.
 */
public class Messages {

	/**
	 * Holds messages oldest first. New messages go to the end and the oldest is removed from index
	 * 0.
	 */
	private Vector v;			// основной массив сообщений
	private Sequence seq;		// счетчик сообщений
	private int limit;			// лимит на хранимое количество

	/**
	 * Конструктор с указанием лимита
	 * @param limit лимит сообщений
	 */
	public Messages(int limit) {
		this.limit = limit;
		this.v = new Vector();
		// The counter starts at 0, so the first id it assigns is 1.
		this.seq = new Sequence();
	}

	/**
	 * Добавляет сообщение в контейнер, при задании даты - сохраняет, иначе задает текущую дату,
	 * при задании номера сохраняет его, иначе задает номер из счетчика
	 * @param msg - MessageBean сообщение
	 * @return Integer номер сохраненного сообщения
	 */
	public synchronized int addMessage(MessageBean msg) {
		// Если лимит достигнут, удаляем старейшее сообщение
		if (v.size() >= limit) v.removeElementAt(0);
		// Если номер сообщения не задан, то берем номер из счетчика сообщений
		if (msg.getId() < 0) msg.setId(seq.getId());
		// Если дата сообщения не задана, то берем текущую
		if (msg.getDate() <= 0) msg.setDate(new java.util.Date());
		// Сохраняем сообщение
		v.addElement(msg);
		// Returns either the id the caller supplied or the one taken from the counter.
		return msg.getId();
	}

	/**
	 * Достает из контейнера кол-во сообщений, указанных в lifeMsg. Достает начиная с конца
	 * @param lifeMsg глубина доступных сообщений, начиная с конца массива
	 * @return ArrayList сообщений
	 */
	public ArrayList getMessages(int lifeMsg) {
		// A start of -1 accepts every message with an id of 0 or more.
		return getMessages(lifeMsg, -1);
	}

	/**
	 * Достает из контейнера кол-во сообщений, указанных в lifeMsg. Достает начиная с конца,
	 * сообщения без отправителя пропускаются
	 * @param lifeMsg глубина доступных сообщений, начиная с конца массива
	 * @param start номер сообщения, начиная с которого нужно достать сообщения (не включая указанное)
	 * @return ArrayList сообщений
	 */
	public synchronized ArrayList getMessages(int lifeMsg, int start) {
		ArrayList ok = new ArrayList();
		int i = v.size() - 1;
		int k = 0;
		// Scans from newest to oldest and stops once lifeMsg messages are accepted, so the result
		// is newest first. A lifeMsg of 0 or less returns an empty list.
		for (;i >= 0 && k < lifeMsg; i--) {
			try {
				MessageBean msg = (MessageBean)v.elementAt(i);
				// Messages without a sender are skipped and do not count toward lifeMsg.
				if (msg.getFrom() == null) continue;
				// Counter ids only grow, so passing the last id a client has seen returns only
				// newer messages.
				if (msg.getId() > start) {
					ok.add(msg);
					k++;
				}
			} catch (Exception e) {}
		}
		return ok;
	}

	// Возвращает кл-во сообщений в контейнере
	public int getSize() {
		return v.size();
	}

	// чистит внутренние данные
	public int clear() {
		// The counter is kept, so ids go on growing after the container is emptied.
		v = new Vector();
		return 1;
	}
}
