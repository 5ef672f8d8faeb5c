/*
 * Starts an embedded Jetty server once for the whole class and checks the exact text the web
 * application answers under /chat. Each test first calls /engine/restart, which empties the
 * engine, so room, user and message ids start again at 1 and the expected strings can name them.
 * Every request goes through send, which makes a GET or a form POST and returns the whole body
 * trimmed. Commands differ in quote style, single or double, so assertions compare whole strings
 * or fixed starts and ends.
 */
package com.lanbetra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web application as mvn jetty:run does, on a free port of 127.0.0.1, and sends it plain HTTP requests.
 */
public class ChatEngineServletTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, so the real port must be read back from the
        // connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // The path is relative to the working directory, so the tests must run from the project
        // root, where src/main/webapp holds the deployed application.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // Read after start, because the connector has no local port before it binds; the first
        // connector is the one the constructor made.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/chat";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    // sends a GET, or a POST when a body is given, and returns the answer without its line end
    private static String send(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if ( body != null ) {
            // Turning on output makes HttpURLConnection send a POST with this body instead of a
            // GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The delimiter \A matches only at the start of input, so next() returns the whole body as
        // one token; an empty body has no token and gives "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next().trim() : "";
        }
    }

    private static String get(String path) throws IOException {
        return send(path, null);
    }

    @Before
    public void restart() throws IOException {
        // Runs before each test and asserts the reset itself, so a failed restart stops the test
        // before ids can drift.
        assertEquals("{\"code\":\"1\",\"message\":\"Ok\"}", get("/engine/restart"));
    }

    @Test
    public void version() throws IOException {
        assertEquals("{\"code\":\"1\",\"message\":\"ChatEngine ver. 1.3\"}", get("/engine/version"));
    }

    @Test
    public void restartDropsRooms() throws IOException {
        get("/rooms/create?name=lobby");
        // Calling restart() directly also asserts its Ok answer; afterwards the list is '[]', so
        // the room made just before is gone.
        restart();
        assertEquals("{'code':'1','message':'[]'}", get("/rooms/list"));
    }

    @Test
    public void createRoom() throws IOException {
        // The first room after restart gets id 1, and the answer echoes the name.
        assertEquals("{\"code\":\"1\",\"message\":\"1\",\"name\":\"lobby\"}", get("/rooms/create?name=lobby"));
        assertEquals("{\"code\":\"-1\",\"message\":\"duplicate room name\"}", get("/rooms/create?name=lobby"));
        // %20 decodes to a space, and a name with a space is refused.
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid name\"}", get("/rooms/create?name=a%20b"));
    }

    @Test
    public void infoAndDeleteRoomByNameAndId() throws IOException {
        get("/rooms/create?name=lobby");
        get("/rooms/create?name=dev");
        // The same answer by name and by id shows both lookups reach room 1; the inner room object
        // is embedded as a quoted string.
        String info = "{'code':'1','message':'{\"id\":\"1\",\"name\":\"lobby\",\"msg_counter\":\"0\",\"usr_counter\":\"0\"}'}";
        assertEquals(info, get("/rooms/info?name=lobby"));
        assertEquals(info, get("/rooms/info?id=1"));
        assertEquals("{\"code\":\"1\",\"message\":\"Ok\"}", get("/rooms/delete?name=lobby"));
        // Room 2 is dev, the second room created.
        assertEquals("{\"code\":\"1\",\"message\":\"Ok\"}", get("/rooms/delete?id=2"));
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid room ID\"}", get("/rooms/info?id=1"));
        // Deleting by name also fails once that room is gone, with the name in the error.
        assertEquals("{\"code\":\"-1\",\"message\":\"could not delete room dev\"}", get("/rooms/delete?name=dev"));
    }

    @Test
    public void clearRoomLeavesItEmptyAndUsable() throws IOException {
        get("/rooms/create?name=dev");
        get("/users/login?roomName=dev&name=alice");
        get("/messages/create?roomName=dev&name=alice&txt=hi");
        assertEquals("{\"code\":\"1\",\"message\":\"Ok\"}", get("/rooms/clear?name=dev"));
        // After clear, both counters are back to 0, but the room keeps its id and name.
        assertEquals("{'code':'1','message':'[{\"id\":\"1\",\"name\":\"dev\",\"msg_counter\":\"0\",\"usr_counter\":\"0\"}]'}",
                     get("/rooms/list"));
        // carol gets user id 1 again, so clear resets user numbering, but her message gets id 2,
        // so message numbering goes on past the cleared message 1.
        assertEquals("{'code':'1','message':'1','name':'carol'}", get("/users/login?roomName=dev&name=carol"));
        assertEquals("{\"code\":\"1\",\"message\":\"2\"}", get("/messages/create?roomName=dev&name=carol&txt=again"));
        assertEquals("{\"code\":\"1\",\"message\":\"Ok\"}", get("/rooms/clear?id=1"));
        // The error names the id asked for, even though no room 9 exists.
        assertEquals("{\"code\":\"-1\",\"message\":\"could not clear room 9\"}", get("/rooms/clear?id=9"));
    }

    @Test
    public void listRooms() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        assertEquals("{'code':'1','message':'[{\"id\":\"1\",\"name\":\"lobby\",\"msg_counter\":\"0\",\"usr_counter\":\"1\"}]'}",
                     get("/rooms/list"));
    }

    @Test
    public void loginWithAttributeAndDuplicate() throws IOException {
        get("/rooms/create?name=lobby");
        // The extra city parameter is stored with the user and shows up at the end of the user
        // info below.
        assertEquals("{'code':'1','message':'1','name':'alice'}", get("/users/login?roomName=lobby&name=alice&city=Paris"));
        assertEquals("{'code':'-1','message':'duplicate user name'}", get("/users/login?roomName=lobby&name=alice"));
        assertTrue(get("/users/info?roomId=1&id=1").endsWith("'city':'Paris'}\"}"));
    }

    @Test
    public void logout() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        // Logout answers with the id of the user who left; after that, info for that name fails.
        assertEquals("{\"code\":\"1\",\"message\":\"1\"}", get("/users/logout?roomName=lobby&name=alice"));
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid user ID\"}", get("/users/info?roomName=lobby&name=alice"));
    }

    @Test
    public void listUsers() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        String users = get("/users/list?roomId=1");
        assertTrue(users.startsWith("{\"code\":\"1\",\"message\":\"[{'id':'1','name':'alice','dateJoin':'"));
        assertTrue(users.endsWith("'}]\"}"));
        // An unknown room name gives the same error as a bad room id.
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid room ID\"}", get("/users/list?roomName=nowhere"));
    }

    @Test
    public void userInfo() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        assertTrue(get("/users/info?roomName=lobby&name=alice").startsWith("{\"code\":\"1\",\"message\":\"{'id':'1','name':'alice',"));
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid user ID\"}", get("/users/info?roomName=lobby&name=bob"));
    }

    @Test
    public void createMessage() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        get("/users/login?roomName=lobby&name=bob");
        // The text is encoded twice. The first decoding gives %40alice%20hi%20there and the second
        // gives "@alice hi there". The assertions below show that the @alice prefix sets 'to' to
        // alice and is cut from the text, leaving 'hi there'.
        assertEquals("{\"code\":\"1\",\"message\":\"1\"}", get("/messages/create?roomName=lobby&name=bob&txt=%2540alice%2520hi%2520there"));
        String msgs = get("/messages/get?roomName=lobby");
        assertTrue(msgs.contains("'to':{'id':'1','name':'alice',"));
        assertTrue(msgs.contains("'txt':'hi there'"));
        // Only users logged into the room can post; carol never logged in.
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid user ID\"}", get("/messages/create?roomName=lobby&name=carol&txt=hi"));
        assertEquals("{\"code\":\"-1\",\"message\":\"no message\"}", get("/messages/create?roomName=lobby&name=bob"));
        // Only the successful post counted; the two refused posts did not raise msg_counter.
        assertTrue(get("/rooms/list").contains("\"msg_counter\":\"1\""));
        // quotes, backslashes and line ends stay inside the quoted text; a lone '%' and an emoji come through
        get("/messages/create?roomName=lobby&name=bob&txt=it%2527s%2520a%255Cb%250Ac");
        // Ids so far: 1 from the first post, none from the two refused ones, 2 from the post just
        // above, so this one is 3. "100%25" decodes once to "100%", a lone percent that the second
        // decoding must let through.
        assertEquals("{\"code\":\"1\",\"message\":\"3\"}", get("/messages/create?roomName=lobby&name=bob&txt=100%25"));
        get("/messages/create?roomName=lobby&name=bob&txt=%25F0%259F%2598%2580");
        msgs = get("/messages/get?roomName=lobby&sinceId=1");
        // Apostrophe, backslash and newline come back as the HTML entities &#39;, &#92; and &#10;.
        assertTrue(msgs.contains("'txt':'it&#39;s a&#92;b&#10;c'"));
        assertTrue(msgs.contains("'txt':'100%'"));
        assertTrue(msgs.contains("'txt':'\uD83D\uDE00'"));
    }

    @Test
    public void getMessagesSinceId() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        get("/messages/create?roomName=lobby&name=alice&txt=one");
        get("/messages/create?roomName=lobby&name=alice&txt=two");
        String msgs = get("/messages/get?roomName=lobby&sinceId=1");
        assertTrue(msgs.startsWith("{\"code\":\"1\",\"message\":\"[{'date':'"));
        // The list ends with message 2, the last one posted.
        assertTrue(msgs.endsWith("'txt':'two','id':'2'}]\"}"));
    }

    @Test
    public void getMessagesOfUsersNoLongerInTheRoom() throws IOException {
        get("/rooms/create?name=lobby");
        get("/users/login?roomName=lobby&name=alice");
        get("/users/login?roomName=lobby&name=bob");
        get("/messages/create?roomName=lobby&name=alice&txt=hello");
        get("/users/logout?roomName=lobby&name=alice");
        // Once alice has logged out, her message still lists the sender, but with only a name and
        // no id.
        assertTrue(get("/messages/get?roomName=lobby").endsWith("'from':{'name':'alice'},'txt':'hello','id':'1'}]\"}"));
        get("/messages/create?roomName=lobby&name=bob&txt=%2540carol%2520hey");
        String msgs = get("/messages/get?roomName=lobby");
        assertTrue(msgs.startsWith("{\"code\":\"1\","));
        // A message to carol, who never logged in, keeps 'to' with only her name, and the @carol
        // prefix is still cut from the text.
        assertTrue(msgs.contains("'to':{'name':'carol'},'txt':'hey','id':'2'}"));
        assertTrue(msgs.contains("'from':{'name':'alice'}"));
    }

    @Test
    public void callbackWrapsAnswer() throws IOException {
        // With a plain callback name, the JSON answer is wrapped as cb(...);
        assertEquals("cb({\"code\":\"1\",\"message\":\"ChatEngine ver. 1.3\"});", get("/engine/version?callback=cb"));
        // A callback that is not a plain name, here one with parentheses, is ignored, and bare
        // JSON comes back.
        assertEquals("{\"code\":\"1\",\"message\":\"ChatEngine ver. 1.3\"}", get("/engine/version?callback=alert(1)"));
    }

    @Test
    public void postOver25kRefused() throws IOException {
        // The same command works as a form POST when the body is small.
        assertEquals("{\"code\":\"1\",\"message\":\"1\",\"name\":\"small\"}", send("/rooms/create", "name=small"));
        StringBuilder pad = new StringBuilder("name=big&pad=");
        while ( pad.length() <= 25600 ) pad.append('x');
        // The refusal text comes back HTML-escaped, with > turned into &gt;.
        assertTrue(send("/rooms/create", pad.toString()).contains("content length &gt;25k"));
        // The oversized request was refused before its command ran, so no room named big exists.
        assertEquals("{\"code\":\"-1\",\"message\":\"invalid room ID\"}", get("/rooms/info?name=big"));
    }

    @Test
    public void unknownCommand() throws IOException {
        // An unknown command echoes its path in the error.
        assertEquals("{\"code\":\"-1\",\"message\":\"unknown command /rooms/nothing\"}", get("/rooms/nothing"));
    }
}
