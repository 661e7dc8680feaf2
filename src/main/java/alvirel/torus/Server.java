/*
 * Runs the game server: a console thread and one thread per connection feed text lines, each
 * handled while holding lock, so the shared player, game and account lists change one line at a
 * time. A connection first logs on or makes an account through processLogin; after that
 * processLine routes chat, game offers and joins, spectating and saved records, and hands other
 * game lines to the player's Game. Every lobby change is broadcast to all logged-on players as one
 * PUSH_LOBBY line. Accounts are read from a text file in folder at start and the whole file is
 * rewritten after each change.
 */
package alvirel.torus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;

class Server {
    /**
     * Name of the accounts file inside folder; one line per account with the fields name, hash,
     * salt, wins, losses, banned.
     */
    private static final String ACCOUNTS_FILE = "TorusAccounts.txt";
    // Every line, from a player or the console, and each game's pulse is handled under this lock.
    static final Object lock = new Object();
    /**
     * Every accepted connection, logged on or not; a null username marks one still at the login
     * step.
     */
    private static final ArrayList<PlayerThread> players = new ArrayList<>();
    /**
     * Games under way: added only once a game has started, removed by endGame.
     */
    private static final ArrayList<Game> games = new ArrayList<>();
    /**
     * Accounts by name; the linked map keeps insertion order, so saveAccounts writes them back in
     * the order read, new ones last.
     */
    private static final LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Next IDs to hand out; each counts up by one, so no two connections or games share an ID in
     * one run.
     */
    private static int nextPlayerID = 0;
    private static int nextGameID = 0;
    // The working folder, which holds the accounts file and the records asked for.
    static File folder = new File(System.getProperty("user.dir"));

    public static void main(String[] args) throws IOException {
        // A non-numeric first argument stops startup with a NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : TorusUtils.DEFAULT_PORT;
        ServerSocket serverSocket = new ServerSocket(port);
        display("Torus server " + TorusUtils.VERSION + " listening on port " + port);
        // Loaded before the console thread starts and before any connection is accepted, so
        // nothing reads the map half-filled.
        loadAccounts();
        new Thread(Server::readConsole).start();
        listen(serverSocket);
    }

    static void listen(ServerSocket serverSocket) throws IOException {
        while (true) {
            Socket socket = serverSocket.accept();
            try {
                PlayerThread p;
                synchronized (lock) {
                    // Created and listed under lock so no console command or other player sees the
                    // list half-changed.
                    p = new PlayerThread(socket, nextPlayerID++);
                    players.add(p);
                }
                display("Player " + p.getID() + " connected from " + socket.getInetAddress().getHostAddress());
                // Started only once it is in players, so its first lines can already find it by
                // ID.
                p.start();
            } catch (IOException ex) {
                display("Could not set up a connection: " + ex.getMessage());
            }
        }
    }

    static void display(String s) {
        System.out.println(s);
    }

    static void loadAccounts() throws IOException {
        synchronized (lock) {
            accounts.clear();
            File file = new File(folder, ACCOUNTS_FILE);
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (line.isBlank())
                        continue;
                    // Each line splits on single spaces into six fields, e.g. "ann H S 4 2 false"
                    // is ann with 4 wins, 2 losses, not banned; a short line or bad number throws
                    // and stops the load.
                    String[] split = line.split(" ");
                    accounts.put(split[0], new Account(split[0], split[1], split[2], Integer.parseInt(split[3]), Integer.parseInt(split[4]), Boolean.parseBoolean(split[5])));
                }
            }
            display("Loaded " + accounts.size() + " accounts from " + file);
        }
    }

    private static void saveAccounts() {
        StringBuilder builder = new StringBuilder();
        for (Account a : accounts.values())
            builder.append(a).append("\n");
        try {
            // A failed write is only reported, so the accounts in memory stay ahead of the file
            // until a later save works.
            Files.writeString(new File(folder, ACCOUNTS_FILE).toPath(), builder);
        } catch (IOException ex) {
            display("Could not save the accounts: " + ex.getMessage());
        }
    }

    private static void readConsole() {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            // Each console line is handled under lock like a player's line; end of input stops
            // only this thread.
            while ((line = console.readLine()) != null) {
                synchronized (lock) {
                    command(line);
                }
            }
        } catch (IOException ex) {
            display("Console error: " + ex.getMessage());
        }
        display("Console input ended, the server keeps running.");
    }

    private static void command(String line) {
        // The first word picks the action and the rest, spaces and all, is its argument; an
        // unknown first word makes the whole line lobby chat from Server.
        String[] split = line.split(" ", 2);
        String arg = split.length > 1 ? split[1] : "";
        switch (split[0]) {
            case "ban" -> {
                Account account = accounts.get(arg);
                if (account == null) {
                    display("No account " + arg);
                    return;
                }
                account.banned = true;
                // Saved at once so the ban outlives a restart; LOGIN checks the flag, so later
                // log-ons by this name get BANNED.
                saveAccounts();
                display("Banned " + arg);
                PlayerThread p = findPlayer(arg);
                if (p != null)
                    p.output("BANNED");
            }
            case "popup" -> {
                for (PlayerThread p : players)
                    if (p.username != null)
                        p.output("POPUP " + arg);
            }
            case "record" -> {
                // The client's reply arrives as a REQUEST_RECORD line, which processLine saves as
                // <name>.sgf.
                PlayerThread p = findPlayer(arg);
                if (p != null)
                    p.output("REQUEST_RECORD");
                else
                    display("No player " + arg);
            }
            case "stop" -> {
                // Every connection, logged on or not, is told QUIT; System.exit then ends all
                // player threads with it.
                for (PlayerThread p : players)
                    p.output("QUIT");
                display("Stopping the server.");
                System.exit(0);
            }
            // Sent as "CHAT false Server T text" with T the current epoch second, the same field
            // order as players' CHAT lines.
            default -> lobbyChat("CHAT false Server " + Instant.now().getEpochSecond() + " " + line);
        }
    }

    // A logged-on player by name, or null.
    private static PlayerThread findPlayer(String name) {
        // A null username never equals name, so players not yet logged on are never found by name.
        for (PlayerThread p : players)
            if (name.equals(p.username))
                return p;
        return null;
    }

    /**
     * Matches by connection ID, so players still at the login step are found too.
     */
    private static PlayerThread findPlayer(int id) {
        for (PlayerThread p : players)
            if (p.getID() == id)
                return p;
        return null;
    }

    // The game that the player with this id plays in, or null.
    private static Game gameOf(int id) {
        for (Game g : games)
            if (g.hasID(id))
                return g;
        return null;
    }

    // The game that the player with this id watches, or null.
    private static Game watchedBy(int id) {
        for (Game g : games)
            if (g.hasSpectatorID(id))
                return g;
        return null;
    }

    private static void lobbyChat(String line) {
        // Reaches logged-on players whose chat is set to the lobby; those in a game's chat miss
        // it.
        for (PlayerThread p : players)
            if (p.username != null && !p.inGameChat)
                p.output(line);
    }

    /**
     * Builds "PUSH_LOBBY o w g", then o entries "name wins losses" for players online, w entries
     * "name wins losses type" for those waiting, then each game's own text. With ann online at 4
     * and 2 and bob waiting for type 1 at 0 and 0, it starts "PUSH_LOBBY 1 1 0 ann 4 2 bob 0 0 1
     * ". The counts show where each list ends; playing players are in neither list.
     */
    private static void pushLobby() {
        StringBuilder online = new StringBuilder();
        StringBuilder waiting = new StringBuilder();
        StringBuilder inGame = new StringBuilder();
        int o = 0, w = 0;
        for (PlayerThread p : players) {
            if (p.username == null)
                continue;
            if (p.status == PlayerStatus.ONLINE) {
                online.append(p.username).append(" ").append(p.getWins()).append(" ").append(p.getLosses()).append(" ");
                o++;
            } else if (p.status == PlayerStatus.WAITING) {
                waiting.append(p.username).append(" ").append(p.getWins()).append(" ").append(p.getLosses()).append(" ").append(p.gameType).append(" ");
                w++;
            }
        }
        for (Game g : games)
            inGame.append(g);
        String lobby = "PUSH_LOBBY " + o + " " + w + " " + games.size() + " " + online + waiting + inGame;
        // Logged once here, then sent quietly so the log doesn't repeat it per player.
        display(lobby);
        for (PlayerThread p : players)
            if (p.username != null)
                p.output(lobby, true);
    }

    static boolean getPlayerColor(int id) {
        PlayerThread p = findPlayer(id);
        // Unknown IDs read as false.
        return p != null && p.getColor();
    }

    static void move(PlayerThread p, PlayerStatus status) {
        p.status = status;
        pushLobby();
    }

    /**
     * Drops a player and takes it off any game it watches; a game it plays in is not touched here.
     */
    static void removePlayer(int id) {
        PlayerThread p = findPlayer(id);
        if (p == null)
            return;
        players.remove(p);
        Game watched = watchedBy(id);
        if (watched != null)
            watched.removeSpectator(p.username);
        display("Player " + p.getUsername() + " left.");
        pushLobby();
    }

    static void endGame(Game game, boolean isCrash) {
        // Players and spectators of the game still connected go back to lobby chat; isCrash
        // changes only the log message.
        games.remove(game);
        for (PlayerThread p : players)
            if (game.hasID(p.getID()) || game.hasSpectatorID(p.getID()))
                p.setInGameChat(false);
        display((isCrash ? "Game crashed: " : "Game ended: ") + game.getID());
        pushLobby();
    }

    private static class Account {
        final String name, hash, salt;
        int wins, losses;
        boolean banned;

        Account(String name, String hash, String salt, int wins, int losses, boolean banned) {
            this.name = name;
            // Stored as the client sent them; LOGIN compares the hash strings directly.
            this.hash = hash;
            this.salt = salt;
            this.wins = wins;
            this.losses = losses;
            this.banned = banned;
        }

        @Override
        public String toString() {
            // One accounts file line, in the field order loadAccounts reads.
            return name + " " + hash + " " + salt + " " + wins + " " + losses + " " + banned;
        }
    }

    static class PlayerThread extends Thread {
        private final Socket socket;
        private final int id;
        private final BufferedReader in;
        private final PrintWriter out;
        /**
         * Null until LOGIN or NEWPLAYER succeeds; process uses it to pick the login or the
         * logged-on handler.
         */
        private String username;
        /**
         * The shared Account in accounts, so counts changed here are what saveAccounts writes.
         */
        private Account account;
        private PlayerStatus status = PlayerStatus.ONLINE;
        /**
         * inGameChat sends CHAT and LIST to the game; done ends the read loop after the current
         * line.
         */
        private boolean color, inGameChat, done;
        /**
         * Type and starting record offered with MAKE_GAME, kept until a joiner is confirmed.
         */
        private int gameType;
        private String gameSgf = "";

        PlayerThread(Socket socket, int id) throws IOException {
            this.socket = socket;
            this.id = id;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush sends each println at once.
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        @Override
        public void run() {
            output("LOGIN_QUERY " + TorusUtils.VERSION);
            try {
                String line;
                // done is checked before each read, so a line that sets it (QUIT or a banned
                // LOGIN) is the last one read.
                while (!done && (line = in.readLine()) != null) {
                    synchronized (lock) {
                        process(line);
                    }
                }
            } catch (IOException ex) {
                display("Connection to " + name() + " lost: " + ex.getMessage());
            }
            synchronized (lock) {
                if (!done) // Closed without QUIT.
                    process("QUIT");
                // Removed here in every case, since QUIT before logon or during a game does not
                // remove the player itself.
                players.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ex) {
                display("Error closing the connection to " + name() + ".");
            }
        }

        private String name() {
            return username != null ? username : "player " + id;
        }

        private void process(String line) {
            display("From " + name() + ": " + line);
            // A short or malformed line throws, e.g. a missing field or bad number; it is logged
            // and dropped, and the connection stays.
            try {
                if (username == null)
                    processLogin(line.split(" "));
                else
                    processLine(line, line.split(" "));
            } catch (Exception ex) {
                display(ex.getClass() + " exception caught handling " + name() + ": " + line);
                ex.printStackTrace();
            }
        }

        private void processLogin(String[] split) {
            switch (split[0]) {
                case "SALT_QUERY" -> {
                    Account a = accounts.get(split[1]);
                    // An unknown name still gets a fresh salt from TorusUtils.makeSalt, so the
                    // reply has the same form either way.
                    output("SALT_QUERY " + (a != null ? a.salt : TorusUtils.makeSalt()));
                }
                case "LOGIN" -> {
                    Account a = accounts.get(split[1]);
                    // Checked in order: unknown name (u), wrong hash (p), already logged on (l),
                    // then the ban.
                    if (a == null)
                        output("DENY u");
                    else if (!a.hash.equals(split[2]))
                        output("DENY p");
                    else if (findPlayer(a.name) != null)
                        output("DENY l");
                    else if (a.banned) {
                        output("BANNED");
                        done = true;
                    } else
                        logOn(a);
                }
                case "NEWPLAYER" -> {
                    // A taken name is refused; otherwise "NEWPLAYER ann H S" saves "ann H S 0 0
                    // false" and logs ann on.
                    if (accounts.containsKey(split[1])) {
                        output("DENYNEW");
                        return;
                    }
                    Account a = new Account(split[1], split[2], split[3], 0, 0, false);
                    accounts.put(a.name, a);
                    saveAccounts();
                    display("New account " + a.name);
                    logOn(a);
                }
                case "QUIT" -> done = true;
                default -> display("Not logged on, ignored.");
            }
        }

        private void logOn(Account a) {
            // From here on process sends this player's lines to processLine.
            username = a.name;
            account = a;
            output("CONFIRM " + username);
            pushLobby();
        }

        private void processLine(String line, String[] split) throws IOException {
            Game game = gameOf(id);
            // A player in a game is never also looked up as a spectator; chatGame is whichever
            // game this connection belongs to.
            Game watched = game == null ? watchedBy(id) : null;
            Game chatGame = game != null ? game : watched;
            switch (split[0]) {
                case "CHAT" -> {
                    // Private messages, with "true" second and the target's name fifth, reach only
                    // that player if online and are dropped otherwise.
                    if (split[1].equals("true")) {
                        PlayerThread target = findPlayer(split[4]);
                        if (target != null)
                            target.output(line);
                    } else if (inGameChat && chatGame != null)
                        chatGame.processIn(line, id);
                    else
                        lobbyChat(line);
                }
                case "LOBBY" -> {
                    if (line.equals("LOBBY lobby"))
                        setInGameChat(false);
                    else if (line.equals("LOBBY game") && chatGame != null)
                        setInGameChat(true);
                }
                case "LIST" -> {
                    // Outside a game's chat the reply lists lobby-chat players other than the
                    // asker, e.g. "LIST lobby ann bob".
                    if (inGameChat && chatGame != null) {
                        chatGame.processIn(line, id);
                        return;
                    }
                    StringBuilder list = new StringBuilder("LIST lobby");
                    for (PlayerThread p : players)
                        if (p != this && p.username != null && !p.inGameChat)
                            list.append(" ").append(p.username);
                    output(list.toString());
                }
                case "MAKE_GAME" -> {
                    // The limit of three keeps the record's spaces; "MAKE_GAME 1" alone leaves the
                    // record empty.
                    String[] parts = line.split(" ", 3);
                    gameType = Integer.parseInt(parts[1]);
                    gameSgf = parts.length > 2 ? parts[2] : "";
                    move(this, PlayerStatus.WAITING);
                }
                case "CANCEL_GAME" -> {
                    if (status == PlayerStatus.WAITING)
                        move(this, PlayerStatus.ONLINE);
                }
                case "JOIN" -> {
                    PlayerThread host = findPlayer(split[1]);
                    if (host != null && host.status == PlayerStatus.WAITING)
                        host.output("JOIN_QUERY " + username);
                }
                case "CONFIRM_JOIN" -> {
                    PlayerThread joiner = findPlayer(split[1]);
                    // Sent by the host: it must still be waiting, and the joiner online and not
                    // playing.
                    if (status == PlayerStatus.WAITING && joiner != null && joiner.status != PlayerStatus.PLAYING)
                        startGame(joiner);
                }
                case "DENY" -> {
                    // "DENY name" is a host refusing a joiner; a bare DENY goes to this player's
                    // game.
                    if (split.length > 1) {
                        PlayerThread joiner = findPlayer(split[1]);
                        if (joiner != null)
                            joiner.output("DENY_JOIN " + username);
                    } else if (game != null)
                        game.processIn(line, id);
                }
                case "DROP_JOIN" -> {
                    PlayerThread host = findPlayer(split[1]);
                    if (host != null && host.status == PlayerStatus.WAITING)
                        host.output("DROP_JOIN " + username);
                }
                case "SPECTATE" -> {
                    if (game != null) {
                        game.processIn(line, id);
                        return;
                    }
                    // Watches the first game holding the named player; nothing happens if none
                    // does.
                    for (Game g : games)
                        if (g.hasPlayer(split[1])) {
                            g.addSpectator(this);
                            break;
                        }
                }
                case "EXIT_GAME" -> {
                    if (game != null)
                        game.processIn(line, id);
                    else if (watched != null) {
                        watched.removeSpectator(username);
                        setInGameChat(false);
                    }
                }
                case "REQUEST_RECORD" -> {
                    String[] parts = line.split(" ", 2);
                    File file = new File(folder, username + ".sgf");
                    // The record comes on one line with tabs for line breaks; the file replaces
                    // any earlier one.
                    Files.writeString(file.toPath(), (parts.length > 1 ? parts[1] : "").replace('\t', '\n'));
                    display("Saved " + file);
                }
                case "QUIT" -> {
                    // A player in a game is left for the game to handle; others are removed and
                    // the lobby rebroadcast.
                    done = true;
                    if (game != null)
                        game.processIn(line, id);
                    else
                        removePlayer(id);
                }
                case "READY" -> {
                }
                default -> {
                    // Spectators may pass only COMMENT and REQUEST_SYNC to the watched game; other
                    // lines from lobby players are dropped.
                    if (game != null)
                        game.processIn(line, id);
                    else if (watched != null && (split[0].equals("COMMENT") || split[0].equals("REQUEST_SYNC")))
                        watched.processIn(line, id);
                    else if (split[0].equals("REQUEST_SYNC")) // Return from the lobby: no board to go back to.
                        output("CANCEL_JUMP_QUERY");
                }
            }
        }

        private void startGame(PlayerThread joiner) {
            joiner.output("CONFIRM_JOIN");
            for (PlayerThread p : new PlayerThread[]{this, joiner}) {
                // A spectator that starts a game stops watching the other one.
                Game watched = watchedBy(p.getID());
                if (watched != null)
                    watched.removeSpectator(p.username);
                // Set directly rather than through move, so only the one pushLobby at the end goes
                // out.
                p.status = PlayerStatus.PLAYING;
                p.setInGameChat(true);
            }
            // The offered record is turned back from tabs to line breaks; a game ID is used up
            // even if the game fails to start.
            Game game = new Game(nextGameID++, this, joiner, gameType, gameSgf.replace('\t', '\n'));
            // The game ends itself already when it fails to start.
            if (status == PlayerStatus.PLAYING) {
                games.add(game);
                display("Game " + game.getID() + " started: " + username + " and " + joiner.username);
            }
            // Broadcast whether or not the game started, so clients see the new statuses.
            pushLobby();
        }

        String getUsername() {
            return username;
        }

        int getID() {
            return id;
        }

        void output(String s) {
            output(s, false);
        }

        void output(String s, boolean quiet) {
            // quiet skips only the console log; the line is always sent.
            if (!quiet)
                display("To " + name() + ": " + s);
            out.println(s);
        }

        void setColor(boolean color) {
            this.color = color;
        }

        boolean getColor() {
            return color;
        }

        /**
         * The count goes into the shared account, is written to the file at once and shows in the
         * next lobby line.
         */
        void addWin() {
            account.wins++;
            saveAccounts();
            pushLobby();
        }

        void addLoss() {
            account.losses++;
            saveAccounts();
            pushLobby();
        }

        /**
         * Valid only after logon, since account is null before.
         */
        int getWins() {
            return account.wins;
        }

        int getLosses() {
            return account.losses;
        }

        boolean isInGameChat() {
            return inGameChat;
        }

        void setInGameChat(boolean inGameChat) {
            this.inGameChat = inGameChat;
        }
    }
}
