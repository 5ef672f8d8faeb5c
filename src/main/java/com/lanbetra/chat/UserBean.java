/*
 * Describes one chat user by number, nickname, join time and last-activity time (milliseconds
 * since the epoch) plus extra string attributes. getJSON writes the fixed fields and then each
 * attribute as single-quoted pairs, with text passed through encode. The last-activity time is
 * read and written under the object's lock; the other fields are not.
 */
package com.lanbetra.chat;

import java.util.Enumeration;
import java.util.Hashtable;

public class UserBean {

    private long dateJoin;
    private long dateLast;
    private int id;
    private String name;
    private Hashtable attributes;		// дополнительные атрибуты

    public UserBean(int id, String name) {
        this.id = id;
        this.name = name;
        // Join and last-activity times both start at the moment of creation.
        dateJoin = new java.util.Date().getTime();
        dateLast = dateJoin;
        attributes = new Hashtable();
    }

    public void setDateJoin(long date) {
        dateJoin = date;
    }

    public long getDateJoin() {
        return dateJoin;
    }

    public void setDateLast(long date) {
        // Locked so that a setter and a getter on different threads see a whole long value.
        synchronized (this) {
            dateLast = date;
        }
    }

    public long getDateLast() {
        synchronized (this) {
            return dateLast;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(String key, String value) {
        // Recreates the table if it is null, so attributes can always be added.
        if (attributes == null) attributes = new Hashtable();
        // Hashtable rejects a null key or value with NullPointerException.
        attributes.put(key, value);
    }

    public String getJSON() {
        String json =	"{" +
               			"'id':'" 		+ getId() + "'," +
               			"'name':'" 		+ encode(getName()) + "'," +
               			"'dateJoin':'" 	+ getDateJoin() + "'," +
               			"'dateLast':'" 	+ getDateLast() + "'"
               		;
        // Attributes come after the fixed fields, in Hashtable enumeration order, which does not
        // follow insertion order.
        if (attributes != null) {
            Enumeration enumKeys	= attributes.keys();
            String key, val;
            while (enumKeys.hasMoreElements()) {
                // The casts hold because setAttribute only stores String keys and values.
                key = (String)enumKeys.nextElement();
                val = (String)attributes.get(key);
                json +=	"," +
                       		"'" + encode(key) + "'" +
                       		":" +
                       		"'" + encode(val) + "'"
                       ;
            }
        }
        json += "}";
        return json;
    }

    // экранирует спецсимволы для вывода в JSON
    private String encode(String str) {
        // Null passes through, so a null name is printed as null.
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
