/*
 * Holds one chat message as a plain bean with an int id, a time in milliseconds, a sender, a
 * recipient and a text, each written and read through its own setter and getter.
 */
package com.lanbetra.chat;

import java.util.Date;

/**
 * Класс, описывающий сообщение
 */
public class MessageBean {

    private int id;
    private long date;			// время сообщения в мс, 0 пока не задано
    private String from;
    private String to;
    private String txt;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Only the millisecond value of the Date is kept, so getDate returns a long; a null date
     * throws NullPointerException here.
     */
    public void setDate(Date date) {
        this.date = date.getTime();
    }

    public long getDate() {
        return date;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getTxt() {
        return txt;
    }
}
