package com.lanbetra.chat;

/**
 * An interface of ChatEngine holding fields and methods.
 * <br>
 * <br> To use this engine you call createRoom(...) with a name of the room and default 
 * message limit, default user limit and default user life time.
 * <br> The room automatically creates users, messages and allocates IDs for 
 * the rooms, users and messages. 
 * <br> The ChatEngine deletes a user upon request or after default lifetime is expired.
 * <br> The ChatEngine deletes old messages of a room if the room's latest messages number is exceeded.
 * <br> The users and messages keep unique names and IDs within a room, so 
 * a user name cannot be duplicated within that room.
 */
public interface ChatEngineInterface {
    
    public static final String VERSION             = "ChatEngine ver. 1.3";
    public static final String CPR                 = "&copy; <a href='http://www.chatvendor.example' target='_blank'>Chat Vendor</a>";
    
    /**
     * Defaults the servlet passes to every new ChatEngine: 50 messages and 50 users per room, and
     * a user lifetime of 600 seconds (10 minutes).
     */
    public static final int    MSG_LIMIT           = 50;     
    public static final int    USR_LIMIT           = 50;
    public static final int    USR_LIFE_TIME_IN_SECONDS = 600; 
    public static final int    MAX_MESSAGE_LENGTH  = 140; 
       
    /**
     * Result codes are sent as strings in the "code" field of every reply: "1" means success and
     * "-1" means failure.
     */
    public static final String BAD_INT             = "-1";
    public static final String OK_INT              = "1"; 
    public static final String OK                  = "Ok";

    /**
     * Request parameter names read by the servlet.
     */
    public static final String NAME           = "name";
    /**
     * The reply is wrapped in this function call only when the value passes validCallback.
     */
    public static final String CALLBACK       = "callback"; // method callback for JSONP return
    
    public static final String ID             = "id"; // User or room ID. 
    public static final String SINCEID        = "sinceId"; //Used in getting recent messages since a specified ID only.
    public static final String ROOM_ID        = "roomId";
    public static final String ROOM_NAME      = "roomName";    
        
    public static final String TXT            = "txt"; // a message text
    
    /**
     * These, like the other reserved names in isSpecial, are not stored as custom user fields at
     * login.
     */
    public static final String DATE_JOIN      = "dateJoin"; // fields for generating JSON output
    public static final String DATE_LAST      = "dateLast";
    
    /**
     * Session attribute that holds the LoginBean. It is set at login and removed at logout.
     */
    public static final String LOGINBEAN      = "chatnick";
    
    //  the chat engine object name in its storage
    public static final String ENGINE         = "chtngncj2011";
    
    //------------------ chat engine commands
    
    public static final String GET_VERSION    = "/engine/version"; // gets the chat engine version  
    /**
     * Replaces the engine with a new one built from the defaults, so only the default room
     * remains.
     */
    public static final String RESTART        = "/engine/restart"; //reloads the chat engine and deletes all existing rooms/users/messages
    
    
    
    /**
     * Commands are matched exactly against the request path info after one trailing slash is
     * dropped.
     */
    public static final String CREATE_ROOM    = "/rooms/create"; // creates a new room    
    public static final String DELETE_ROOM    = "/rooms/delete"; // deletes a room 
    public static final String CLEAR_ROOM     = "/rooms/clear"; // clears out the room of all users and messages
    public static final String LIST_ROOM      = "/rooms/list"; // lists existing rooms
    public static final String INFO_ROOM      = "/rooms/info"; // gets the room info
    
    
    /**
     * Login and logout create and delete a user in a room.
     */
    public static final String CREATE_USER    = "/users/login"; // creates a new user in a room
    public static final String DELETE_USER    = "/users/logout"; //deletes a user from a room
    public static final String LIST_USER      = "/users/list"; //lists users in a room    
    public static final String INFO_USER      = "/users/info";
    
    public static final String CREATE_MESSAGE = "/messages/create";
    public static final String GET_MESSAGES   = "/messages/get"; // gets recent messages in a room
            
} // end of interface ChatEngineInterface
