/*
 * Keeps one user's login record (user id and name, room id and name, and a timestamp set when the
 * object is created) and turns it into a text object for the client. Constructors fill whichever
 * of id or name is known, and room id falls back to 0 when no room is given. getJSON puts every
 * value, numbers included, in single quotes and passes both names through encode.
 */
package com.lanbetra.chat;

import java.util.Date;

/**
 * Класс, описывающий логин пользователя
 */
public class LoginBean {

    /**
     * Set at creation; getJSON calls getTime() on it, so a null set here makes getJSON throw
     * NullPointerException.
     */
    private Date date = new Date();
    private int userId;
    private String userName;
    private int roomId;
    private String roomName;

    public LoginBean(int userId) {
        this.userId = userId;
        // Room 0 stands for no room chosen; the same default is used in the name-only constructor.
        this.roomId = 0;
    }

    public LoginBean(int roomId, int userId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    public LoginBean(String userName) {
        this.userName = userName;
        this.roomId = 0;
    }

    public LoginBean(String userName, int roomId) {
        this.userName = userName;
        this.roomId = roomId;
    }

    public LoginBean(String userName, int userId, String roomName, int roomId) {
        this.userName = userName;
        this.userId = userId;
        this.roomId = roomId;
        this.roomName = roomName;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomName() {
        return this.roomName;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getRoomId() {
        return this.roomId;
    }

    /**
     * @return строка с данными о логине пользователя в формате JSON
     */
    public String getJSON() {
        // A null name comes back from encode as null, and concatenation prints it as 'null'; for
        // example, user 5 named a'b gives 'userName':'a\'b'.
        return     "{'user':{" +
               	       "'userId':'" + getUserId()      + "'," +
               	       "'userName':'" + encode(getUserName()) +
               	   "'}," +
               	   "'date':'" + getDate().getTime() + "'," +
               	   "'roomId':'" + getRoomId() + "'," +
               	   "'roomName':'" + encode(getRoomName()) + "'" +
                "}";
    }

    // экранирует спецсимволы для вывода в JSON
    private String encode(String str) {
        // Null passes through unchanged.
        if (str == null) return null;
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
}
