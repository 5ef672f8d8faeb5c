/*
 * Tests Room directly, without the servlet. One test checks its limits: with the values 2 and 1
 * passed here, a second user is refused with -1, and a third message drops the oldest. The other
 * test checks that posting counts as activity when getUsers purges idle users.
 */
package com.lanbetra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class RoomTest {

    @Test
    public void messageLimitDropsOldestAndUserLimitRefuses() {
        Room room = new Room(1, "r", 2, 1, 600);
        assertEquals(1, room.addUser("alice"));
        assertEquals(-1, room.addUser("bob"));
        room.addMessage("alice", "one");
        room.addMessage("alice", "two");
        room.addMessage("alice", "three");
        // getMessages lists the newest first: three, then two, while one was dropped.
        ArrayList msgs = room.getMessages(10);
        assertEquals(2, msgs.size());
        assertEquals("three", ((MessageBean) msgs.get(0)).getTxt());
        assertEquals("two", ((MessageBean) msgs.get(1)).getTxt());
    }

    @Test
    public void postingKeepsUserPastInactivityLimit() throws InterruptedException {
        Room room = new Room(1, "r", 10, 10, 2);
        room.addUser("alice");
        room.addUser("bob");
        // bob stays idle through both sleeps, about 3 s, but alice posts after 1.8 s, so she is
        // idle only 1.2 s when the purge runs.
        Thread.sleep(1800);
        room.addMessage("alice", "still here");
        Thread.sleep(1200);
        // each purge drops at most one inactive user, so purge twice
        room.getUsers();
        room.getUsers();
        assertNotNull(room.getUser("alice"));
        assertNull(room.getUser("bob"));
    }
}
