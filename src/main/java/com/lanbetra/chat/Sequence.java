package com.lanbetra.chat;

/**
 * Класс - описывает и генерирует уникальные номера для сообщений
 */
public class Sequence {

	private int num;

	public Sequence() {
		num = 0;
	}

	public Sequence(int num) {
		this.num = num;
	}

	/**
	 * Synchronized so that concurrent callers never get the same number. Each call returns the
	 * previous value plus one.
	 */
	synchronized public int getId() {
		num++;
		return num;
	}
}
