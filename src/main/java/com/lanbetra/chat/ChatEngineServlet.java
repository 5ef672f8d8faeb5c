/*
 * Serves the chat engine over HTTP and answers each command with a JSON-style string, wrapped as a
 * JSONP call when the client supplies a usable callback name. init stores one ChatEngine in the
 * servlet context under ENGINE, and every request reads it back from there. doGet normalises the
 * path info, picks the command branch, validates names and IDs, and calls the engine or a room
 * through small helpers that each return a finished response string. The servlet also keeps login
 * state in the HTTP session: logging in stores a LoginBean and logging out removes it. init must
 * run before any request, because doGet relies on the context attribute that startEngine sets.
 */
package com.lanbetra.chat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A servlet to access the ChatEngine library.
 */
public class ChatEngineServlet extends HttpServlet implements ChatEngineInterface {
 
    /**
     * Both defaults are replaced in init by the platform's line separator and file separator
     * system properties.
     */
    private static String NEWLINE          = "\n";
    private static String separator        = "/";
    private ServletContext       context;
    
    /**
     * The limit passed to Room.getMessages on every messages request.
     */
    private static int MESSAGES_PER_REQUEST = 20;
        
    public ChatEngineServlet () {
       super();
    }

    /**
     * The context must be stored before startEngine runs, because startEngine writes the engine
     * into it.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();  
        NEWLINE   = System.getProperty("line.separator");
        separator = System.getProperty("file.separator");
        
        startEngine();
    }
    
    /**
     * getContentLength returns -1 when the length is unknown, so such requests pass the test and
     * are handled by doGet. Only a declared length above 25600 bytes (25 KiB) gets the HTML error
     * page instead of a JSON answer.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException {
        
       // rejecting too big requests, others are handled as get requests
       if (req.getContentLength() > 25600) {
           resp.setContentType("text/html");
           ServletOutputStream os = resp.getOutputStream();
           os.println("<html><head><title>Too big</title></head>");
           os.println("<body><h1>Error - content length &gt;25k not ");
           os.println("</h1></body></html>");
       } else {
          doGet( req,resp);
       }
       
    } // end of doPost()
    
    /**
     * Every branch below only assigns result, and the single write at the end sends it. Success
     * answers use code "1"; failures use code "-1" with a short message.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
           
        // This must run before the first getParameter call, or the container may already have
        // decoded the parameters with its default charset.
        request.setCharacterEncoding("UTF-8"); 

        String path_info       = request.getPathInfo();  
        String callback        = request.getParameter(CALLBACK);
        String name            = request.getParameter(NAME);
        String id              = request.getParameter(ID);
        
        // The engine reference is read once per request. A RESTART replaces the context attribute,
        // but a request already running keeps the engine it fetched here.
        ChatEngine engine      = (ChatEngine)context.getAttribute(ENGINE);
        
        // getSession() creates a session when none exists, so the helpers that receive it get a
        // non-null session from this path.
        HttpSession session    = request.getSession( );
               
        String result          = ""; // JSON string result returned
        
        if (name != null) name = name.trim(); 
        
        // handling the URL path pattern with answers and commands
        if ( path_info == null ) path_info = "";
        else  {      
            // A single trailing slash is dropped so "/rooms/list/" matches LIST_ROOM. A bare "/"
            // is kept, because it is only one character long.
            if ( (path_info.length() > 1) && (path_info.endsWith("/"))  ) {                                              
                path_info = path_info.substring(0,path_info.length()-1);
            }
        }         
        
        // creating a room
        if ( path_info.equals(CREATE_ROOM)  ) {
            // validName also rejects any name containing a space, so trimming matters only for
            // leading and trailing whitespace.
            if ( ! validName(name) ) {
               result = "{\"code\":\"-1\",\"message\":\"invalid name\"}";
            } else {
               result = createRoom(engine,name);
            }
        }
        
        // deleting a room by name or id
        else if ( path_info.equals(DELETE_ROOM) )  {  
             // A valid name takes precedence, and the id is used only when the name is missing or
             // invalid. validId accepts "0", but ChatEngine.deleteRoom returns -1 for any id of 0
             // or below, so "0" yields "could not delete room 0".
             if (validName(name)) {
                result = deleteRoomByName(engine,name);
             } else {
                if ( validId(id)) {
                  result =  deleteRoomById(engine,id);
                } else {
                  result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
                }
             }
        }
        
        // clearing a room by name or id
        else if ( path_info.equals(CLEAR_ROOM) )  {  
             // As with deletion, the name is tried first and the id is the fallback.
             if (validName(name)) {
                result = clearRoomByName(engine,name);
             } else {
                if ( validId(id)) {
                   result = clearRoomById(engine,id);
                } else {
                   result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
                }
             }
        }        
        
        // listing the existing rooms
        else if ( path_info.equals(LIST_ROOM) ) {  
                result = listRooms(engine);
        }
        
        // getting information about a room by ID or name
        else if ( path_info.equals(INFO_ROOM) )  {  
             if (validName(name)) {
                result = infoRoomByName(engine,name);
             } else {
                if ( validId(id)) {
                   result =  infoRoomById(engine,id);
                } else {
                   result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
                }
             }
        }
        
        else if ( path_info.equals(LIST_USER) )  {  
             // The user list looks the room up by the roomName and roomId parameters, not by name
             // and id, because those two parameters belong to users in the other user commands.
             String roomName = request.getParameter(ROOM_NAME);
             String roomId   = request.getParameter(ROOM_ID); 
             if (validName(roomName)) {
                result = listUsersByName(engine,roomName);
             } else {
                 if ( validId(roomId) ) result =  listUsersById(engine,roomId);
                 else                result =  "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
             }
        }
        
        // creating a user in a room
        else if ( path_info.equals(CREATE_USER) )  { 
            String roomName = request.getParameter(ROOM_NAME);
            String roomId   = request.getParameter(ROOM_ID);          
            // The user name is checked before the room lookup, so a bad name is reported even when
            // the room does not exist.
            if ( ! validName(name) ) {
               result = "{\"code\":\"-1\",\"message\":\"invalid user name\"}";
            } else {
                Room room = getRoom(engine,roomName,roomId) ;
                if ( room != null ) {
                   result = createUser(engine,session,request,room,name); 
                } else {
                    result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";        
                } 
            }                   
         }
        
         // deleting a user from a room
         else if ( path_info.equals(DELETE_USER) )  { 
            String roomName = request.getParameter(ROOM_NAME);
            String roomId   = request.getParameter(ROOM_ID);
            if ( ! validName(name) ) {
               result = "{\"code\":\"-1\",\"message\":\"invalid user name\"}";
            } else {
               Room room = getRoom(engine,roomName,roomId);       
               if ( room != null ) result = deleteUser(engine,session,room,name);
               else {
                    result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
               }
            }                   
        }
       
        // getting information about a user
        else if ( path_info.equals(INFO_USER) )  { 
           
           String roomName = request.getParameter(ROOM_NAME);
           String roomId   = request.getParameter(ROOM_ID); 
           // Either a user name or a user id must be valid. getUser then tries the name first, so
           // a valid name wins over an id.
           if ( validName(name) || validId(id) ) {
               Room room = getRoom(engine,roomName,roomId);
               if ( room == null ) result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
               else {
                  // getJSON output is placed inside a double-quoted message value, so the answer
                  // nests the user object as text in the message string.
                  UserBean user = getUser(engine,room,name,id);
                  if ( user == null ) result = "{\"code\":\"-1\",\"message\":\"invalid user ID\"}";
                  else result = "{\"code\":\"1\",\"message\":\""+user.getJSON()+"\"}";
               }
           } else result = "{\"code\":\"-1\",\"message\":\"invalid user ID\"}";
        }
        
        // creating a message posted by a user to the room
        else if ( path_info.equals(CREATE_MESSAGE) )  {          
            String roomName = request.getParameter(ROOM_NAME);
            String roomId   = request.getParameter(ROOM_ID);  
            
            // message text must be URI encoded to work properly
            // message is escaped to avoid XSS and other issues
            String txt       = decode(request.getParameter(TXT)) ;           
            
            // A missing txt parameter makes decode return null, which takes this branch. An empty
            // txt is not null, so it goes on to prepareMsg and addMessage.
            if ( txt == null ) {
                result = "{\"code\":\"-1\",\"message\":\"no message\"}";
            } else if ( validName(name) || validId(id) ) {
               Room room = getRoom(engine,roomName,roomId);
               if ( room == null )  result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
               else {
                   UserBean user = getUser(engine,room,name,id);
                   if ( user == null ) result = "{\"code\":\"-1\",\"message\":\"invalid user ID\"}";
                   else {
                       // prepareMsg turns quotes, angle brackets, ampersands, backslashes and
                       // control characters into entities. The text can then sit inside the
                       // single-quoted 'txt' value below without ending it.
                       txt = prepareMsg(txt); // message must be encoded to avoid emebedding of other Java script code like << >> XSS
                       // The message is stored under the user's own name from the room, not under
                       // the request's name parameter, so a lookup by id still records the right
                       // sender.
                       int msg_id = room.addMessage(user.getName() ,txt) ; 
                       // Only a positive id from addMessage counts as success; zero or a negative
                       // value is reported as a failure.
                       if ( msg_id > 0)  result = "{\"code\":\"1\",\"message\":\""+msg_id+"\"}";
                       else {
                          result = "{\"code\":\"-1\",\"message\":\"could not add message\"}";
                       }
                   }
               }
           } else result = "{\"code\":\"-1\",\"message\":\"invalid user ID\"}";
        }
        
        // getting the latest messages in a room
        else if ( path_info.equals(GET_MESSAGES) )  {   

            String roomName = request.getParameter(ROOM_NAME);
            String roomId   = request.getParameter(ROOM_ID);
            String sinceId  = request.getParameter(SINCEID);  
         
            // A missing or invalid since-ID falls back to -1, and negative text such as "-5" also
            // becomes -1. Integer.parseInt below is therefore always given a value that validId
            // accepted or "-1".
            if ( sinceId == null ) sinceId = "-1";
            else { if ( !validId(sinceId) )  sinceId = "-1"; }
                       
            Room room  = getRoom(engine,roomName,roomId);
            if ( room == null ) result = "{\"code\":\"-1\",\"message\":\"invalid room ID\"}";
            else {
                ArrayList msgs = room.getMessages( MESSAGES_PER_REQUEST, Integer.parseInt(sinceId)  ); 
                result = ""; 
                MessageBean msg = null;                
                for (int i=0; i < msgs.size(); i ++) {
                   msg = (MessageBean)msgs.get(i);
                   // The recipient is set to an empty string so the length test below cannot
                   // throw. Messages without a recipient then simply omit the 'to' key.
                   if ( msg.getTo() == null ) msg.setTo("");
                   
                   if ( result.length() > 0 ) result += "," ;
                   // Each message object uses single quotes so it can sit inside the double-quoted
                   // message string. For one message with id 7 and text "hi", the whole answer
                   // reads {"code":"1","message":"[{'date':'…','from':{…},'txt':'hi','id':'7'}]"}.
                   result +=  "{'date':'"+msg.getDate()+"'," +
                                "'from':" + getUserJSON(room,msg.getFrom()) + ","+
                                ((msg.getTo().length() > 0) ?  "'to':" +  getUserJSON(room,msg.getTo()) + "," : "" ) + 
                                "'txt':'" + msg.getTxt()+ "',"+
                                "'id':'"  + msg.getId() + "'" + 
                                ""+
                               "}"; 
                }
                result = "{\"code\":\"1\",\"message\":\"["+ result +"]\"}";
            } // room is found   
        }  // getting messages
        
        else if ( path_info.equals(GET_VERSION) )  {   

            result = "{\"code\":\"1\",\"message\":\""+VERSION+"\"}";
            
        } else if ( path_info.equals(RESTART) )  {   
            
            // A restart replaces the shared engine, dropping every room, user and message.
            // Sessions that still hold a LoginBean are not touched.
            result = startEngine();
            
        } else result = "{\"code\":\"-1\",\"message\":\"unknown command "+path_info+"\"}";
        
        //------------------------------------------------------
        // sending back the output, wrapped in the callback for JSONP if one is given
        response.setContentType("text/javascript; charset=UTF-8" ); 
        PrintWriter p = response.getWriter();
        
        // A callback that fails validCallback is ignored silently and the bare result is sent. For
        // example, callback=app.onData produces app.onData({...}); while callback=1x produces only
        // the result.
        if ( callback == null || !validCallback(callback) ) p.println( result );
        else p.println(callback+"("+result+");");
                
        p.flush();
        p.close();
                
    } //end doGet()

    /**
     * The new engine takes the interface defaults: 50 messages and 50 users per room, and a user
     * lifetime of 600 seconds.
     */
    private String startEngine( ) {
 
      context.setAttribute(ENGINE,new ChatEngine( MSG_LIMIT,USR_LIMIT,USR_LIFE_TIME_IN_SECONDS ));
      return "{\"code\":\"1\",\"message\":\"Ok\"}";
      
    }// end of startEngine()
    
    /**
     * ChatEngine.getRooms returns only rooms with a positive id, so rooms with an id of 0 or below
     * never appear in this list.
     */
    private String listRooms(ChatEngine engine) {
        
        String result = "";        
        ArrayList list = engine.getRooms();        
        Iterator i = list.iterator();
        Room room = null;
        while ( i.hasNext() ) {
            if ( result.length() > 0 ) result += "," ;
            room = (Room)i.next();
            result += "{\"id\":\""+ room.getId() +"\",\"name\":\""+ room.getName() +"\",\"msg_counter\":\""+ room.getMsgCounter() +"\",\"usr_counter\":\""+ room.getUsrCounter() +"\"}";
        }
        
        // The outer object uses single quotes so the double-quoted room objects can be embedded as
        // text without escaping.
        return "{'code':'1','message':'["+result+"]'}";
        
    } // end of listRooms ( )

    /**
     * The room name is inserted as it stands. validName keeps quotes out of names created through
     * this servlet, so the quoting stays intact.
     */
    private String infoRoomByName(ChatEngine engine, String name) {
        
         Room room = engine.getRoom(name); 
         if ( room == null ) return "{\"code\":\"-1\",\"message\":\"invalid room ID\"}" ;
                  
         String result = "{\"id\":\""+ room.getId() +"\",\"name\":\""+ room.getName() +"\",\"msg_counter\":\""+ room.getMsgCounter() +"\",\"usr_counter\":\""+ room.getUsrCounter() +"\"}";
         
         return "{'code':'1','message':'"+result+"'}";
         
    } // end of infoRoomByName( name )

    /**
     * The room is resolved by name, then its id is turned back into text and listUsersById looks
     * it up a second time.
     */
    private String listUsersByName(ChatEngine engine, String name) {
       
      Room room = engine.getRoom(name); 
      if ( room == null ) return "{\"code\":\"-1\",\"message\":\"invalid room ID\"}" ;
      
      return listUsersById(engine,room.getId()+"");
      
    } // end of listUsersByName(engine,name)

    /**
     * parseInt does not throw here, because callers pass either a string that validId accepted or
     * a number converted from a room.
     */
    private String listUsersById(ChatEngine engine, String id) {
        
        Room room = engine.getRoom(Integer.parseInt(id)); 
        if ( room == null ) return "{\"code\":\"-1\",\"message\":\"invalid room ID\"}" ;
      
        String result = "";        
        ArrayList list = room.getUsers();        
                
        Iterator i = list.iterator();
        while ( i.hasNext() ) {
            if ( result.length() > 0 ) result += "," ;
            result += ((UserBean)i.next() ).getJSON();
        }
        
        return "{\"code\":\"1\",\"message\":\"["+result+"]\"}" ;
        
    } // end of listUsersById()
    
    /**
     * The session's login entry is removed even when Room.deleteUser reports failure, so a failed
     * logout still clears the caller's login state.
     */
    private String deleteUser(ChatEngine engine,HttpSession session, Room room,String name) {
        
        int i = room.deleteUser(name);
        
        if ( session != null ) session.removeAttribute(LOGINBEAN) ;       
        
        if ( i < 0 ) {
            return   "{\"code\":\"-1\",\"message\":\"cannot delete user\"}";
        }        
        return   "{\"code\":\"1\",\"message\":\""+i+"\"}";
        
    } // end of deleteUser(engine,session,room,name)
    
    /**
     * Every request parameter that isSpecial does not reserve becomes a custom user attribute, and
     * only the first value of each key is kept. For example,
     * /users/login?name=ann&roomName=lobby&color=red passes the map {color=red} to addUser.
     */
    private String createUser(ChatEngine engine, HttpSession session, HttpServletRequest request, Room room, String name) {
    
         HashMap map = new HashMap();
         Enumeration enumr = request.getParameterNames();
         String key  = null;
         String val  = null;
         
         while ( enumr.hasMoreElements() ) {// getting all HTTP request fields
             key = (String) enumr.nextElement( );  
             if ( ! isSpecial ( key ) ) {
                 val = request.getParameter(key)  ;                       
                 map.put(key ,val);
             }
         }
          
        // creating a user in a room passing all custom parameters found in an HTTP request
        int i = 0;
        // The one-argument addUser is used when no custom parameters were sent.
        if ( map.size() == 0 ) i = room.addUser(name);
        else i = room.addUser(name,map) ;
          
         // addUser's result is read in three ways: below zero means the room is full, zero means
         // the name is taken, and a positive value is the new user's id.
         if ( i < 0 ) {
             return "{'code':'-1','message':'too many users'}" ;
         } else if ( i == 0 ) {
             return "{'code':'-1','message':'duplicate user name'}";
         }       
     
         // The LoginBean records the user's name, the user id, and the room's name and id for this
         // session.
         if ( session != null ) session.setAttribute(LOGINBEAN,new LoginBean(name,i,room.getName(),room.getId()));
         
         return "{'code':'1','message':'"+i+"','name':'"+name+"'}";
  
    }// end of createUser (engine,session,request,room)
   
    /**
     * The room is resolved by id and then looked up again by name, so both lookup paths produce
     * the same response format.
     */
    private String infoRoomById(ChatEngine engine, String id) {
               
         Room room = engine.getRoom(Integer.parseInt(id)); 
         if ( room == null ) return "{\"code\":\"-1\",\"message\":\"invalid room ID\"}" ;
         return infoRoomByName(engine,room.getName()); 
        
    } // end of infoRoomById(engine,id)
    
    private String deleteRoomByName(ChatEngine engine, String name) {
        
         // ChatEngine.deleteRoom returns either -1 or 1, so any result other than -1 counts as
         // success.
         if ( engine.deleteRoom( name ) == -1 ) {
                return "{\"code\":\"-1\",\"message\":\"could not delete room "+name+"\"}";
         } else {     
                return "{\"code\":\"1\",\"message\":\"Ok\"}";
         }       
        
    } // end of deleteRoomByName (engine,name)

    private String deleteRoomById(ChatEngine engine, String id) {
        
         if ( engine.deleteRoom(Integer.parseInt(id)) == -1 ) {
                return "{\"code\":\"-1\",\"message\":\"could not delete room "+id+"\"}";
         } else {     
                return "{\"code\":\"1\",\"message\":\"Ok\"}";
         }       
        
    } // end of deleteRoomById (engine,id)
    
    private String clearRoomByName(ChatEngine engine, String name) {
        
         if ( engine.clearRoom(name) == -1 ) {
                return "{\"code\":\"-1\",\"message\":\"could not clear room "+name+"\"}";
         } else {     
                return "{\"code\":\"1\",\"message\":\"Ok\"}";
         }       
        
    } // end of clearRoomByName (engine,name)
    
    private String clearRoomById(ChatEngine engine, String id) {
        
         if ( engine.clearRoom(Integer.parseInt(id)) == -1 ) {
                return "{\"code\":\"-1\",\"message\":\"could not clear room "+id+"\"}";
         } else {     
                return "{\"code\":\"1\",\"message\":\"Ok\"}";
         }       
        
    } // end of clearRoomById (engine,id)
    
    private String createRoom(ChatEngine engine,String name) {
      
        // ChatEngine.createRoom returns -1 when either the name or the generated id is already in
        // use. This message reports both cases as a duplicate name.
        int id = engine.createRoom( name );
        
        if ( id == -1 ) {
             return "{\"code\":\"-1\",\"message\":\"duplicate room name\"}";
        } else {     
             return "{\"code\":\"1\",\"message\":\""+id+"\",\"name\":\""+name+"\"}";
        }
        
    }// end of createRoom(engine,name)
    
    /**
     * Accepts any text that parses as a non-negative int, so "0" is valid. Numbers beyond int
     * range, such as "99999999999", fail parsing and return false.
     */
    private boolean validId(String id) {
                
        if ( id == null ) return false;
        
        int i = 0;
        try {
            i = Integer.parseInt(id);                    
        } catch (Exception e) { return false;}
        
        if ( i < 0 ) return false;
        
        return true;
        
    }// end of validId(id)
    
      /**
       * Names are concatenated into quoted output without escaping. Rejecting less-than signs,
       * spaces, ampersands, hashes and both quote characters keeps them from breaking that output.
       */
      private boolean validName(String name) {
                
        if ( name == null ) return false;
        if ( name.length() == 0 ) return false;
        
        if ( name.indexOf("<") >= 0 ||
             name.indexOf(" ") >= 0 ||
             name.indexOf("&") >= 0 ||
             name.indexOf("#") >= 0 ||
             name.indexOf("'") >= 0 ||
             name.indexOf("\"") >= 0 ) return false;
        
        return true;
      
    }// end of validName(name)

      /**
       * Accepts identifier-like names joined by dots, such as "jQuery12.cb". A leading digit, or
       * any character other than a letter, digit, '_', '$' or '.', rejects the name.
       * Character.isLetterOrDigit also accepts non-ASCII letters.
       */
      private boolean validCallback(String s) {
        if ( s.length() == 0 ) return false;
        if ( Character.isDigit(s.charAt(0)) ) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ( !(Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '.') ) return false;
        }
        return true;
    }// end of validCallback(s)

      private int getInteger(String s) {
        
        int i = -1;
        try {
            i = Integer.parseInt(s);                    
        } catch (Exception e) { return -1;}
        
        return i;
        
    }// end of getInteger(s)

    /**
     * A null parameter stays null, which is how the message branch detects missing text.
     */
    private String decode(String s) { 
        if ( s == null ) return null;
        return decodeURIComponent(s);
    }
	
    // decoding an Ajax value encoded with encodeURIComponent( ) in JS
    public String decodeURIComponent(String s) {
        // Each %XX pair is read as one byte and each '+' becomes a space. The resulting bytes are
        // assembled into code points as UTF-8.
        StringBuffer sbuf = new StringBuffer();
        int          l  = s.length();
        int          ch = -1;
        int          b, sumb = 0;
        for (int i = 0, more = -1; i < l; i++) {            
            /* Get next byte b from URL segment s */
            switch (ch = ((char) s.charAt(i))) {
            case '%':
                // A '%' too close to the end to carry two hex digits is kept as a literal percent
                // sign.
                if (i + 2 >= l) { b = ch; break; } // a '%' without two more characters is kept
                ch = ((char) s.charAt(++i));
                // Non-hex letters still yield a value because of the & 0xF mask; no error is
                // raised.
                int hb = (Character.isDigit((char) ch) ? ch - '0'
                         : 10+Character.toLowerCase((char) ch) - 'a') & 0xF;
                ch = ((char) s.charAt(++i));
                int lb = (Character.isDigit((char) ch) ? ch - '0'
                         : 10+Character.toLowerCase((char) ch) - 'a') & 0xF;
                b = (hb << 4) | lb;
                break;
            case '+':
                b = ' ';
                break;
            default:
                b = ch;
            }
            /* Decode byte b as UTF-8, sumb collects incomplete chars */
            if ((b & 0xc0) == 0x80) {           // 10xxxxxx (continuation byte)
                sumb = (sumb << 6) | (b & 0x3f);// Add 6 bits to sumb
                // For example, "%C3%A9" gives the lead byte 0xC3, so sumb is 0x03 and more is 1.
                // Then 0xA9 makes sumb (0x03<<6)|0x29 = 0xE9, and U+00E9 is appended. A value that
                // is not a valid code point becomes U+FFFD.
                if (--more == 0) sbuf.appendCodePoint(Character.isValidCodePoint(sumb) ? sumb : 0xFFFD); // Add char to sbuf
            } else if ((b & 0x80) == 0x00) {	// 0xxxxxxx (yields 7 bits)
                sbuf.append((char) b);      	// Store in sbuf
            } else if ((b & 0xe0) == 0xc0) {	// 110xxxxx (yields 5 bits)
                sumb = b & 0x1f;
                more = 1;                	// Expect 1 more byte
            } else if ((b & 0xf0) == 0xe0) {    // 1110xxxx (yields 4 bits)
                sumb = b & 0x0f;
                more = 2;                	// Expect 2 more bytes
            } else if ((b & 0xf8) == 0xf0) {    // 11110xxx (yields 3 bits)
                sumb = b & 0x07;
                more = 3;                	// Expect 3 more bytes
            } else if ((b & 0xfc) == 0xf8) {    // 111110xx (yields 2 bits)
                sumb = b & 0x03;
                more = 4;               	// Expect 4 more bytes
            } else {    // 1111110x (yields 1 bit)
                sumb = b & 0x01;
                more = 5;               	// Expect 5 more bytes
            }
            /* We don't test if the UTF-8 encoding is well-formed */
        }
        return sbuf.toString();
    }
    
    /**
     * Combines the CPR and VERSION constants from the interface.
     */
    public String getServletInfo() {
        return CPR+" "+VERSION;
    }

    private String prepareMsg(String msg)  {

        StringBuffer buf = new StringBuffer();
        // Empty text returns at once, without building anything.
        if (msg.length() == 0) return "";

        char ch;
        int i=0;
        for (; i < msg.length(); i++) {
            ch = msg.charAt(i);
            
            if ( ch == '>') buf.append("&gt;");
            else if ( ch == '<') buf.append("&lt;");
            else if ( ch == '&') buf.append("&amp;");
            else if ( ch == '\"') buf.append("&quot;");
            else if ( ch == '\'' || ch == '\\' || ch < ' ' ) buf.append("&#"+(int)ch+";"); // would break the quoted output
            else  buf.append(ch);
        }

        return (buf.toString());
    } // end of prepareMsg

    /**
     * Doubles every dollar sign, so "a$b" becomes "a$$b". Doubling escapes '$' in replacement
     * strings for Java regex methods such as String.replaceAll.
     */
    private  String replaceDollar(String s) {
        StringBuffer buf = new StringBuffer("");
        int i; char ch;
        for (i=0; i < s.length(); i ++) {
             if ((ch =s.charAt(i)) == '$') buf.append("$$");
             else buf.append(ch);
        }
        return (buf.toString());
    } // end of replaceDollar()

    private UserBean getUser(ChatEngine engine, Room room, String name, String id) {
        
        UserBean user = null;
        
        // The name is tried first. The id is parsed only after validId has accepted it, so
        // parseInt cannot throw here.
        if ( validName(name) ) user = room.getUser(name);
        else if ( validId(id) ) user = room.getUser(Integer.parseInt(id));
        
        return user;
        
    }// end of getUser()

    // a user no longer in the room is named only, as messages outlive their users
    private String getUserJSON(Room room, String name) {

        UserBean user = room.getUser(name);
        if ( user == null ) return "{'name':'"+name+"'}";
        return user.getJSON();

    }// end of getUserJSON()
    
    /**
     * Returns null when neither parameter is valid or no room matches. A valid room name wins over
     * a room id.
     */
    private Room getRoom(ChatEngine engine,String roomName,String roomId) {
           
        Room room = null;
        if ( validName(roomName) )  room = engine.getRoom(roomName);
        else if ( validId(roomId) ) room = engine.getRoom(Integer.parseInt(roomId));
    
        return room;
    }// end of getRoom()
      
    /**
     * Returns true for the seven parameter names the servlet uses itself. createUser uses this to
     * keep them out of a user's custom attributes.
     */
    private boolean isSpecial ( String s) {
       
       if (  (! s.equals(ID))            &&
             (! s.equals(ROOM_ID))       &&         
             (! s.equals(NAME))          && 
             (! s.equals(CALLBACK))      &&
             (! s.equals(DATE_JOIN))     &&
             (! s.equals(DATE_LAST))      &&
             (!s.equals(ROOM_NAME)) )return false;
       return true;
    }
    
    //--------------------------------------------------------------------------------------
    private File lookupFile(String name) {
    
        File f = null;
        f = new File(name);    
        
        // Absolute paths are returned unchanged; relative ones are resolved against the web
        // application's real root directory.
        if ( f.isAbsolute() ) return f;        
        
        // changing relative path reference to file by absolute path reference
        f = new File(context.getRealPath("/") ,name);
 
        return f;       
    } // end of lookupFile()
    
    private String getFileName(String path,String name) {
        if (name.endsWith(separator)) return path + name;
        if (name.endsWith("/"))  return  path + name;
        // When the name does not end with a separator, one is inserted, so "/data" and "x.txt"
        // give "/data/x.txt" where the separator is "/".
        return path+separator+name ;         
    }
    
} // end of class ChatEngineServlet
