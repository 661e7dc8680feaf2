/*
 * Runs the real Server in the background and drives it over sockets, one Client per simulated
 * player. Each test starts new accounts and tests the protocol: login and account errors, a ranked
 * game played to a capture and written to the accounts file, chat relay, the lobby line format,
 * and quiet after an opponent quits. Clients register in a shared list so sockets left open by any
 * test, failing or not, are closed after it.
 */
package alvirel.torus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Talks to a real server, started in-process on a free port in a temporary
 * folder, over sockets as the client does.
 */
class ServerTest {
    /**
     * Static, so JUnit makes one folder for the whole class before startServer runs; the ranked
     * test reads the accounts file back from it.
     */
    @TempDir
    static Path dir;
    private static int port;
    private static final List<Client> open = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Set before loadAccounts, so the server starts from an empty temporary folder.
        Server.folder = dir.toFile();
        Server.loadAccounts();
        // Port 0 lets the system choose a free port. The socket is bound before the thread starts,
        // so early clients wait in the backlog and are not refused.
        ServerSocket serverSocket = new ServerSocket(0);
        port = serverSocket.getLocalPort();
        Thread t = new Thread(() -> {
            try {
                Server.listen(serverSocket);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the blocked accept loop does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void closeClients() throws IOException {
        for (Client c : open)
            c.socket.close();
        open.clear();
    }

    private static class Client {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        /**
         * Used as the player name and in failure messages.
         */
        String name;

        Client() throws IOException {
            socket = new Socket("localhost", port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush, so each println reaches the server at once.
            out = new PrintWriter(socket.getOutputStream(), true);
            open.add(this);
            // Every connection must first receive the greeting with the client version.
            assertEquals("LOGIN_QUERY " + TorusUtils.VERSION, next());
        }

        void send(String s) {
            out.println(s);
        }

        // The next line that passes the test, within 5 s; null when the server closes.
        String until(Predicate<String> test, boolean closeOk) throws IOException {
            // One 5 s deadline covers the whole wait, so a steady flow of lines that don't match
            // cannot stretch it.
            long end = System.currentTimeMillis() + 5000;
            String line;
            do {
                long left = end - System.currentTimeMillis();
                // Also guards setSoTimeout, since a timeout of 0 would mean waiting forever. A
                // read that times out throws SocketTimeoutException and fails the test.
                if (left <= 0)
                    fail(name + ": no awaited line within 5 s");
                socket.setSoTimeout((int) left);
                line = in.readLine();
                if (line == null) {
                    // closeOk tells an expected close, as after QUIT, from a dropped connection.
                    if (!closeOk)
                        fail(name + ": connection closed");
                    return null;
                }
            } while (!test.test(line));
            return line;
        }

        String until(String prefix) throws IOException {
            return until(l -> l.startsWith(prefix), false);
        }

        String next() throws IOException {
            return until(l -> true, false);
        }
    }

    private static Client newUser(String name) throws Exception {
        Client c = new Client();
        c.name = name;
        String salt = TorusUtils.makeSalt();
        // Every account uses the password "pw", hashed with a fresh salt.
        c.send("NEWPLAYER " + name + " " + TorusUtils.hash("pw", salt) + " " + salt);
        assertEquals("CONFIRM " + name, c.next());
        return c;
    }

    // Two new players in a ranked game, black first.
    private static Client[] startRanked(String host, String joiner) throws Exception {
        Client h = newUser(host);
        Client j = newUser(joiner);
        h.send("MAKE_GAME 2 ");
        // Waits until the lobby lists the host's waiting game of type 2 before joining; joining
        // earlier could find no game.
        j.until(l -> l.startsWith("PUSH_LOBBY") && l.contains(" " + host + " 0 0 2 "), false);
        j.send("JOIN " + host);
        assertEquals("JOIN_QUERY " + joiner, h.until("JOIN_QUERY"));
        h.send("CONFIRM_JOIN " + joiner);
        j.until("CONFIRM_JOIN");
        // The server chooses the colours; SET_COLOR 1 is black, and the two answers must differ.
        boolean hostBlack = h.until("SET_COLOR").equals("SET_COLOR 1");
        assertEquals(hostBlack ? "SET_COLOR 0" : "SET_COLOR 1", j.until("SET_COLOR"));
        // Index 0 is always black, index 1 white.
        return hostBlack ? new Client[]{h, j} : new Client[]{j, h};
    }

    @Test
    void newAccountAndLogIn() throws Exception {
        Client ann = newUser("ann");
        Client other = new Client();
        other.send("NEWPLAYER ann x y");
        assertEquals("DENYNEW", other.next());

        other.send("SALT_QUERY nobody");
        String salt = other.next().split(" ")[1];
        other.send("LOGIN nobody " + TorusUtils.hash("pw", salt));
        assertEquals("DENY u", other.next());

        other.send("SALT_QUERY ann");
        salt = other.next().split(" ")[1];
        other.send("LOGIN ann " + TorusUtils.hash("wrong", salt));
        assertEquals("DENY p", other.next());
        other.send("LOGIN ann " + TorusUtils.hash("pw", salt));
        assertEquals("DENY l", other.next());

        ann.send("QUIT");
        ann.until(l -> false, true); // the server closes it
        other.send("LOGIN ann " + TorusUtils.hash("pw", salt));
        assertEquals("CONFIRM ann", other.next());
    }

    @Test
    void rankedGameToCaptureIsWonAndSaved() throws Exception {
        Client[] bw = startRanked("bea", "cal");
        // White's stone at 0 0 is surrounded across the wrapped edges.
        int[][] moves = {{1, 0}, {0, 0}, {8, 0}, {4, 4}, {0, 1}, {5, 5}, {0, 8}};
        // Moves alternate black and white through i % 2. Both sides wait for the LOAD that follows
        // each move, so the next move never overtakes it. The seventh move, black at (0, 8), takes
        // the last liberty of white's stone at (0, 0).
        for (int i = 0; i < moves.length; i++) {
            bw[i % 2].send("MOVE " + moves[i][0] + " " + moves[i][1]);
            bw[0].until("LOAD 1");
            bw[1].until("LOAD 1");
        }
        String win = "WIN " + bw[0].name + " 1";
        assertEquals(win, bw[0].until("WIN"));
        assertEquals(win, bw[1].until("WIN"));

        Map<String, String> record = new HashMap<>();
        for (String line : Files.readAllLines(dir.resolve("TorusAccounts.txt"))) {
            String[] s = line.split(" ");
            // In each space-separated record the name is field 0; fields 3 to 5 are compared.
            record.put(s[0], s[3] + " " + s[4] + " " + s[5]);
        }
        assertEquals("1 0 false", record.get(bw[0].name));
        assertEquals("0 1 false", record.get(bw[1].name));
    }

    @Test
    void lobbyChatReachesOthers() throws Exception {
        Client dan = newUser("dan");
        Client eve = newUser("eve");
        String chat = "CHAT false dan 1700000000 hello there";
        // The whole chat line must reach the other player unchanged.
        dan.send(chat);
        assertEquals(chat, eve.until("CHAT"));
    }

    @Test
    void returnFromTheLobbyIsAnswered() throws Exception {
        Client ivy = newUser("ivy");
        // A lobby player with no game asks to sync and gets a jump cancel.
        ivy.send("REQUEST_SYNC");
        ivy.until("CANCEL_JUMP_QUERY");
    }

    // The three lists as Torus.main builds them from a PUSH_LOBBY line.
    private static List<List<String>> parseLobby(String line) {
        // Fields 1 to 3 give the counts: 3 tokens per online player, 4 per waiting game, 6 per
        // running game. For example, o = 2, w = 1, g = 1 needs 4 + 6 + 4 + 6 = 20 tokens. The
        // length check makes any shifted field fail here.
        String[] s = line.split(" ");
        int o = Integer.parseInt(s[1]), w = Integer.parseInt(s[2]), g = Integer.parseInt(s[3]);
        assertEquals(4 + 3 * o + 4 * w + 6 * g, s.length, line);
        List<String> online = new ArrayList<>(), waiting = new ArrayList<>(), games = new ArrayList<>();
        for (int i = 0; i < o; i++)
            online.add(s[4 + 3 * i] + " (" + s[5 + 3 * i] + "/" + s[6 + 3 * i] + ")");
        int b = 4 + 3 * o;
        for (int i = 0; i < w; i++)
            waiting.add(s[b + 4 * i] + " (" + s[b + 4 * i + 1] + "/" + s[b + 4 * i + 2] + ") " + Integer.parseInt(s[b + 4 * i + 3]));
        b += 4 * w;
        for (int i = 0; i < g; i++)
            games.add(s[b + 6 * i] + " (" + s[b + 6 * i + 1] + "/" + s[b + 6 * i + 2] + ") "
                    + s[b + 6 * i + 3] + " (" + s[b + 6 * i + 4] + "/" + s[b + 6 * i + 5] + ")");
        return List.of(online, waiting, games);
    }

    @Test
    void pushLobbyParsesAsTorusParsesIt() throws Exception {
        Client olga = newUser("olga");
        Client walt = newUser("walt");
        walt.send("MAKE_GAME 0 ");
        Client[] bw = startRanked("gus", "hal");
        String game = bw[0].name + " (0/0) " + bw[1].name + " (0/0)";
        List<List<String>> lobby;
        // Lobby pushes can arrive before both games are listed, so reading goes on until walt's
        // open game and the ranked pair both appear.
        do
            lobby = parseLobby(olga.until("PUSH_LOBBY"));
        while (!lobby.get(2).contains(game) || !lobby.get(1).contains("walt (0/0) 0"));
        assertTrue(lobby.get(0).contains("olga (0/0)"));
        // A player in a running game is expected to leave the online list.
        assertFalse(lobby.get(0).contains("gus (0/0)"));
    }

    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-"))
                timers.add(t);
        return timers;
    }

    @Test
    void noLoadAfterOpponentQuits() throws Exception {
        // Snapshot first, so timers that already exist are not blamed on this game.
        List<Thread> before = timerThreads();
        Client[] bw = startRanked("max", "ned");
        bw[0].send("QUIT");
        Client left = bw[1];
        left.until("OPPONENT_QUIT");
        // Waits 2.5 s for any LOAD; a read timeout means silence, which passes. Math.max keeps the
        // timeout at least 1, since 0 would block forever.
        long end = System.currentTimeMillis() + 2500;
        try {
            String line;
            do {
                left.socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                line = left.in.readLine();
                assertFalse(line != null && line.startsWith("LOAD"), "after QUIT: " + line);
            } while (line != null && System.currentTimeMillis() < end);
        } catch (SocketTimeoutException expected) {
            // Nothing more came.
        }
        // The game's timers have ended with it.
        for (Thread t : timerThreads())
            if (!before.contains(t))
                t.join(2000);
        List<Thread> running = timerThreads();
        running.removeAll(before);
        assertTrue(running.isEmpty(), "timers left: " + running);
    }
}
