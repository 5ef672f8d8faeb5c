package com.lanbetra.chat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The core class of ChatEngine.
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
public class ChatEngine {

    /**
     * Every room is stored in both tables: here by name, and in roomsById under its id written as
     * a decimal string, so both must be updated together.
     */
    private Hashtable<String,Room> rooms;
    private Hashtable<String,Room> roomsById; 
    
    private String DEFAULT_ROOM = "default";

    // Unique room ID sequence generator
    private Sequence seq;
    
    // default message limit per room
    private int msg_limit; 
    // default user limit per room
    private int usr_limit;
    // default user life time 
    private int usr_life_time;
        
    public ChatEngine(int msg_limit, int usr_limit,int usr_life_time) { 
      
      rooms  = new Hashtable<String,Room>();
      roomsById = new Hashtable<String,Room>();
        
      // Only rooms with a positive id are listed by getRooms and can be deleted; rooms with a
      // lower id stay for the life of the engine.
      seq = new Sequence(-1);  
      this.msg_limit       = msg_limit;
      this.usr_limit       = usr_limit;
      this.usr_life_time   = usr_life_time;
                  
      // The default room goes through the same duplicate check as any other room, so the name
      // "default" is always taken.
      createRoom(seq.getId(),DEFAULT_ROOM); 
    }
    
    public int  getRoomsCounter( ) {
        return rooms.size();
    }   
    
    /**
     * Creates a room with a given name and default message limit, default user limit and default user lifetime.
     */
    public int createRoom(String name) {
        
        return createRoom(seq.getId(),name); 
        
    } // end of createRoom(name)

    /**
     * Creates a room with a given id and name, default message limit, default user limit and default user lifetime.
     */    
    public int createRoom(int id, String name) {
        
        return createRoom(id,name,msg_limit,usr_limit,usr_life_time) ;
        
    }  // end of createRoom(id,name)
    
    /**
     * Creates a room with a given id, name, message limit, user limit and user lifetime.
     */    
    public synchronized int createRoom(int id, String name,int msgLimit, int usrLimit,int usrLifeTime) {
        
      // Returns -1 without touching either table when the name or the id is already in use, so a
      // duplicate never replaces an existing room. Being synchronized keeps the check and both
      // puts together.
      if ( rooms.get(name) != null || roomsById.get(""+id) != null ) return -1 ; 
                 
      Room room = new Room(id,name,msgLimit, usrLimit, usrLifeTime);
      rooms.put(name,room); 
      roomsById.put(""+id,room); 
      
      return id;
        
    } // end of createRoom(id,name,msgLimit,usrLimit,usrLifeTime)
      
    /**
     * Returns a list of all existing rooms with a positive id.
     */    
    public ArrayList<Room>  getRooms( ) { 
        
        ArrayList<Room> list = new ArrayList<Room>();
        
        // Hashtable enumeration has no defined order, so the list order is not stable between
        // calls.
        Enumeration<Room> e = rooms.elements();
        
        while ( e.hasMoreElements() ) {        
           try {     
               Room r = e.nextElement();              
               // Rooms with an id of zero or below are left out.
               if ( r.getId() > 0 )  list.add( r );
           } catch (Exception ex ) {}                 
        } 
        
        return list;
    } // end of getRooms()
    
    /**
     * Deletes all messages and kicks out all users from a room with a given name.
     */ 
    public int clearRoom(String name) {        
       Room room = getRoom(name);
       try {
          if ( room == null ) return -1;  
          // Returns whatever Room.clear returns; -1 also covers an unknown name or any exception.
          return room.clear();     
       } catch (Exception ex) { return -1;}
    }
    
    /**
     * Deletes all messages and kicks out all users from a room with a given id.
     */ 
    public int clearRoom(int id)  {        
       Room room = getRoom(id);
       try {
           if ( room == null ) return -1;  
           return room.clear();    
       } catch (Exception ex) { return -1;}
    } 
    
    /**
     * Deletes a room with a given name.
     */ 
    public int deleteRoom(String name) {
       
       Room room = getRoom(name);  
       if ( room == null ) return -1; 
       
       // Goes through the id path, so a room with a non-positive id cannot be deleted by name
       // either.
       return deleteRoom(room.getId());
        
    } // end of deleteRoom(name)
    
    /**
     * Deletes a room with a given id.
     */ 
    public int deleteRoom(int id) {
       
       // Ids of zero or below are refused.
       if ( id <= 0 ) return -1;
        
       try {         
          Room room = getRoom(id);
          if ( room == null ) return -1;
            
          if ( room.getName() == null ) return -1;
          rooms.remove(room.getName());
       
          if ( room.getId() <= 0 ) return -1;
          // Returns 1 only after the room has left both tables.
          roomsById.remove(""+room.getId());
       
          return 1;       
       } catch (Exception ex) { return -1;}
        
    } // end of deleteRoom ( id)
    
    /**
     * Returns a room with a given id.
     */ 
    public Room getRoom(int id) {       
        try {
            // Keys are decimal strings, so the int is converted the same way as in createRoom,
            // e.g. 7 becomes "7".
            return roomsById.get(""+id);
        } catch (Exception ex) { return null ; }
    }
 
    /**
     * Returns a room with a given name.
     */     
    public Room getRoom(String name) {        
        try {
            return rooms.get(name);
        } catch (Exception ex) { return null ; }
    }

}// end of class
