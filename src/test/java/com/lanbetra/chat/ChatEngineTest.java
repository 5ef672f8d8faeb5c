/*
 * Checks that createRoom refuses, with -1, an id a live room already holds, and that the id is
 * free again once that room is deleted by name.
 */
package com.lanbetra.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatEngineTest {

    @Test
    public void roomIdInUseIsRefused() {
        ChatEngine engine = new ChatEngine(10, 10, 600);
        assertEquals(5, engine.createRoom(5, "a"));
        assertEquals(-1, engine.createRoom(5, "b"));
        assertEquals(1, engine.deleteRoom("a"));
        assertEquals(null, engine.getRoom(5));
        assertEquals(5, engine.createRoom(5, "b"));
    }
}
