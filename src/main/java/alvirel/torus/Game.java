/*
 * Runs one two-player match on the server and relays its text commands between the two players and
 * any spectators. Each command goes through processIn, which checks it with isValid and then acts
 * on it by its prefix: moves, quits, jump requests, colour answers, comments, property edits and
 * chat. The game state is the current Board node, sent to everyone as an SGF record by sendBoard
 * and getSGF, with newlines turned into tabs. A one-second timer re-sends that record quietly
 * whenever no colour choice or jump request is pending. The colour flags and the two pending flags
 * decide which commands take effect.
 */
package alvirel.torus;

import static alvirel.torus.Server.display;

import alvirel.torus.Server.PlayerThread;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class Game {
    private final PlayerThread player1, player2;
    private final ArrayList<PlayerThread> spectators = new ArrayList<>();
    private boolean player1Color, player2Color; //true means black.
    /**
     * Each player's colour answer: -2 means not yet answered, -1 white, 0 no preference and 1
     * black, as setColors reads them.
     */
    private int p1c, p2c;
    private boolean player1allowSpectatorComments, player2allowSpectatorComments;
    /**
     * Replaced in newGame and cancelled by QUIT and stop, which ends the quiet resend of the
     * board.
     */
    private Timer pulseTimer = new Timer();
    /**
     * Set while a COLOR_QUERY round is open and cleared in setColors; while it is set, isFree is
     * false, so moves and pulses are held back.
     */
    private boolean colorsInProgress;
    /**
     * Set by an accepted JUMP_QUERY and cleared by CONFIRM or DENY; jx and jy hold the target that
     * was asked for until then.
     */
    private boolean jumpInProgress;
    private int jx, jy;
    /**
     * Win value of the first winning position (positive means black, as getSGF shows with 1 for B+
     * and -1 for W+); once it is non-zero, later wins, quits and exits change no records.
     */
    private int firstWin = 0;
    /**
     * Values above 1 record wins and losses; in newGame, values of 2 or more also skip the colour
     * query.
     */
    private final int gameType;
    private boolean loadedGame;
    private Board currentBoard;
    private final int gameID;

    /**
     * Each player is sent the opponent's name first, then the board and colours are set up; any
     * exception from newGame ends the game as a crash.
     */
    Game(int id, PlayerThread p1, PlayerThread p2, int gameType, String loadString) {
        player1 = p1;
        player2 = p2;
        gameID = id;
        this.gameType = gameType;
        // -2 marks both colour answers as not given yet, which setColors needs before it decides
        // anything.
        p2c = p1c = -2;
        outToSelf("OPNAME " + player2.getUsername(), player1.getID());
        outToSelf("OPNAME " + player1.getUsername(), player2.getID());
        // Gives currentBoard a value even if newGame throws before it assigns one.
        currentBoard = new Board(TorusUtils.SIZE);
        player1allowSpectatorComments = player2allowSpectatorComments = false;
        try {
            newGame(gameType, loadString);
        } catch (Exception ex) {
            display(ex.getClass() + " exception caught by game.");
            ex.printStackTrace();
            stop(true);
        }
    }

    // Set the colours depending on the choices of each player.
    private void setColors(boolean clearBoard) {
        // Called after each COLOR_ANSWER; the first answer returns early here and only the second
        // one settles the colours.
        display("Setting colors MANUALLY");
        // -2 or lower counts as no answer, so values such as -5 also keep it waiting.
        if (p1c <= -2 || p2c <= -2)
            return;
        switch (p1c) {
            case -1: // I am white
                // One white request against black or no preference is granted as asked; two white
                // requests are settled by a coin toss.
                if (p2c == 0 || p2c == 1) { // She is black or doesn't care
                    player1Color = false;
                    player2Color = true;
                } else { // Both want the same color
                    player1Color = Math.random() > 0.5;
                    player2Color = !player1Color;
                }
                break;
            // With no preference, the other player's wish decides. For example, p2c = 1 makes
            // player2 black and player1 white; with p2c = -1, player1 becomes black.
            case 0: // I don't care
                if (p2c == 0) { // She doesn't care either
                    player1Color = Math.random() > 0.5;
                    player2Color = !player1Color;
                } else {
                    player2Color = p2c == 1;
                    player1Color = p2c == -1;
                }
                break;
            case 1: // I am black
                if (p2c == 0 || p2c == -1) { // She is white or doesn't care
                    player1Color = true;
                    player2Color = false;
                } else {
                    player1Color = Math.random() > 0.5;
                    player2Color = !player1Color;
                }
                break;
            // Any other answer value, such as 5, which isValid lets through because it only checks
            // that the value is an integer, gives a random choice.
            default:
                player1Color = Math.random() > 0.5;
                player2Color = !player1Color;
        }
        sendColorsOut();
        // Resets both answers so that any later round starts from nothing.
        p1c = p2c = -2;
        colorsInProgress = false;
        // The second token tells clients whether to clear the board; COLOR_ANSWER passes true only
        // for games that were not loaded.
        out("START false " + clearBoard);
    }

    // This is called only once, at the start of the game.
    private void newGame(int mode, String sgf) {
        // Replaces the timer before scheduling, because a cancelled java.util.Timer cannot take
        // new tasks.
        pulseTimer.cancel();
        pulseTimer = new Timer();
        // An empty load string means a fresh game; a null one throws here, and the constructor
        // then ends the game as a crash.
        loadedGame = sgf.length() > 0;
        boolean forceColors = false;
        if (loadedGame) {
            currentBoard = TorusUtils.loadSgf(sgf);
            if (currentBoard != null) {
                // Player names live on the root node, so the loaded tree is walked up from the
                // current node first.
                Board root = currentBoard;
                while (root.getParent() != null)
                    root = root.getParent();
                // PB is checked first; PW is only read when no PB exists, so a PB naming neither
                // player leaves the colours unforced. Each check compares the second element of
                // the property's value list with a username.
                if (root.hasProp("PB")) {
                    if (root.getProp("PB").get(1).equals(player1.getUsername())) {
                        display("Determined player1 was black");
                        forceColors = true;
                        player1Color = true;
                        player2Color = false;
                    } else if (root.getProp("PB").get(1).equals(player2.getUsername())) {
                        display("Determined player2 was black");
                        forceColors = true;
                        player2Color = true;
                        player1Color = false;
                    }
                } else if (root.hasProp("PW")) {
                    if (root.getProp("PW").get(1).equals(player1.getUsername())) {
                        display("Determined player1 was white");
                        forceColors = true;
                        player1Color = false;
                        player2Color = true;
                    } else if (root.getProp("PW").get(1).equals(player2.getUsername())) {
                        display("Determined player2 was white");
                        forceColors = true;
                        player2Color = false;
                        player1Color = true;
                    }
                }
            } else {
                currentBoard = new Board(TorusUtils.SIZE);
                // A record that fails to parse becomes an empty board; the game goes on and
                // everyone is told.
                out("MESSAGE " + Instant.now().getEpochSecond() + " Load failed, starting new game.");
            }
        } else
            currentBoard = new Board(TorusUtils.SIZE);
        out("CONFIRM");
        // Send up-to-date board
        sendBoard(2);
        // Colours are set at once when the mode asks for it or the save file names a player;
        // otherwise both players are asked and moves wait.
        if (mode >= 2 || forceColors) {
            if (!forceColors) {
                display("Setting colors randomly.");
                player1Color = Math.random() > 0.5;
                player2Color = !player1Color;
            } else {
                out("MESSAGE " + Instant.now().getEpochSecond() + " Setting colors as determined by save file.");
            }
            sendColorsOut();
            // START true is sent, with true as its second token only when the board is new and
            // false when it was loaded.
            out("START true " + !loadedGame);
        } else {
            colorsInProgress = true;
            out("COLOR_QUERY");
        }
        // First pulse after one second, then one every second until the timer is cancelled.
        pulseTimer.schedule(new MyPulseTask(), 1000, 1000);
    }

    // Send the player their color assignments
    private void sendColorsOut() {
        // SET_COLOR 1 means black and 0 means white, matching the true-means-black flags.
        if (player1Color) {
            outToSelf("SET_COLOR 1", player1.getID());
            outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " You are black.", player1.getID());
            outToSelf("SET_COLOR 0", player2.getID());
            outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " You are white.", player2.getID());
        } else {
            outToSelf("SET_COLOR 0", player1.getID());
            outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " You are white.", player1.getID());
            outToSelf("SET_COLOR 1", player2.getID());
            outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " You are black.", player2.getID());
        }
        // Stores the colour on each player thread too, apart from the messages sent to the
        // clients.
        player1.setColor(player1Color);
        player2.setColor(player2Color);
    }

    private boolean isRequest() {
        return jumpInProgress;
    }


    /**
     * CHAT and LIST are open to anyone. A non-player may only send REQUEST_SYNC, or COMMENT when
     * both players allow spectator comments and the sender is a registered spectator.
     */
    private boolean isValid(String input, int id) {
        if (input.startsWith("CHAT") || input.startsWith("LIST"))
            return true;
        boolean goodUser = id == player1.getID() || id == player2.getID();
        if (!goodUser) {
            if (input.startsWith("COMMENT") && player2allowSpectatorComments && player1allowSpectatorComments)
                for (PlayerThread sp : spectators)
                    if (id == sp.getID())
                        return true;
            return input.startsWith("REQUEST_SYNC");
        }
        // A move must look like "MOVE a b" with a single digit a at index 5 and b from index 7,
        // both 0 to 8. For example, "MOVE 3 7" passes, but in "MOVE 10 2" b is read as " 2" and
        // fails to parse. During a jump request a MOVE matches none of the later checks and is
        // rejected.
        if (input.startsWith("MOVE") && !isRequest()) {
            try {
                int a = Integer.parseInt(input.substring(5, 6));
                if (a < 0 || a > 8)
                    return false;
            } catch (NumberFormatException ex) {
                return false;
            }
            try {
                int b = Integer.parseInt(input.substring(7));
                return b >= 0 && b <= 8;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        if (input.startsWith("CONFIRM") && isRequest())
            return true;
        if (input.startsWith("DENY") && isRequest())
            return true;
        if (input.startsWith("QUIT"))
            return true;
        if (input.startsWith("LOAD"))
            return true;
        if (input.startsWith("READY"))
            return true;
        // The number starts at index 13, just after "COLOR_ANSWER "; any integer is accepted here.
        if (input.startsWith("COLOR_ANSWER")) {
            try {
                Integer.parseInt(input.substring(13));
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        if (input.startsWith("DROP_JOIN"))
            return input.split(" ").length > 1;
        // SETPROP must carry exactly four space-separated arguments, which processIn passes on
        // unchanged.
        if (input.startsWith("SETPROP")) {
            String[] split = input.split(" ");
            return split.length == 5;
        }
        if (input.startsWith("ALLOW_SPECTATOR_COMMENTS")) {
            String[] split = input.split(" ");
            return split.length == 2 && (split[1].equalsIgnoreCase("true") || split[1].equalsIgnoreCase("false"));
        }
        return input.startsWith("EXIT_GAME") || input.startsWith("GAME_ENDED") || input.startsWith("JUMP_QUERY") || input.startsWith("COMMENT") || input.startsWith("SPECTATE") || input.startsWith("REQUEST_SYNC");
    }

    /**
     * Only the two players count here; spectators are checked with hasSpectatorID.
     */
    boolean hasID(int i) {
        return player1.getID() == i || player2.getID() == i;
    }

    void processIn(String in, int id) {
        if (!isValid(in, id)) {
            display("Invalid " + id + ": " + in);
            return;
        }
        // A move is played only when the sender's colour matches the side to move, nobody has won
        // and no colour or jump round is pending.
        if (in.startsWith("MOVE") && currentBoard.getTurn() == Server.getPlayerColor(id) && currentBoard.getWin() == 0 && isFree()) {
            String[] split = in.split(" ");
            int x = Integer.parseInt(split[1]);
            int y = Integer.parseInt(split[2]);
            // The legality check uses wrapped coordinates; a true key means the move is refused
            // and the value is the reason sent back.
            Pair<Boolean, String> checkResult = currentBoard.check(currentBoard.getTurn(), mod(x), mod(y));
            if (checkResult.getKey()) { //There is a reason the player cannot play in the square.
                outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " " + checkResult.getValue(), id);
                return;
            }
            // addPiece returns a new node that becomes the current board; the force level 1
            // broadcast follows.
            currentBoard = currentBoard.addPiece(x, y, false);
            sendBoard(1);
            if (currentBoard.getWin() != 0) { //There is a winner:
                if (gameType > 1 && firstWin == 0) {
                    // A positive win means black won, so it is player1's win exactly when player1
                    // is black. For example, win 1 with player1Color true gives player1 the win.
                    if ((currentBoard.getWin() > 0) == player1Color) {
                        player1.addWin();
                        player2.addLoss();
                    } else {
                        player1.addLoss();
                        player2.addWin();
                    }
                    firstWin = currentBoard.getWin();
                }
                // The WIN message names the winner of this position, but carries firstWin, the
                // result of the first win.
                out("WIN " + ((currentBoard.getWin() > 0) == player1Color ? player1.getUsername() : player2.getUsername()) + " " + firstWin);
            }
        } else if (in.startsWith("MOVE") && currentBoard.getTurn() != Server.getPlayerColor(id) && isFree()) {
            outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " It is not your turn!", id);
        } else if (in.startsWith("MOVE")) {
            if (colorsInProgress)
                outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " Color choosing is in progress", id);
            else if (jumpInProgress)
                outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " There is an jump request in progress, please wait.", id);
            else
                display("MOVE FAILED FOR UNKNOWN REASON");
        } else if (in.startsWith("QUIT")) {
            // The quitter is removed from the server and the other player goes back to online. The
            // timer is cancelled and the server is told directly, without stop.
            if (id == player1.getID()) {
                if (gameType > 1 && firstWin == 0) {
                    player1.addLoss();
                    player2.addWin();
                }
                player2.output("OPPONENT_QUIT");
                Server.move(player2, PlayerStatus.ONLINE);
            } else {
                if (gameType > 1 && firstWin == 0) {
                    player2.addLoss();
                    player1.addWin();
                }
                player1.output("OPPONENT_QUIT");
                Server.move(player1, PlayerStatus.ONLINE);
            }
            Server.removePlayer(id);
            pulseTimer.cancel();
            Server.endGame(this, false);
        } else if (in.startsWith("EXIT_GAME")) {
            // Unlike QUIT, the leaver stays on the server; spectators are told the leaver's colour
            // and stop tidies up for everyone.
            if (id == player1.getID()) {
                if (gameType > 1 && firstWin == 0) {
                    player1.addLoss();
                    player2.addWin();
                }
                player2.output("OPPONENT_QUIT");
                outToSpectators("OPPONENT_QUIT " + player1.getColor());
            } else if (id == player2.getID()) {
                if (gameType > 1 && firstWin == 0) {
                    player2.addLoss();
                    player1.addWin();
                }
                player1.output("OPPONENT_QUIT");
                outToSpectators("OPPONENT_QUIT " + player2.getColor());
            }
            stop(false);
        } else if (in.startsWith("CONFIRM")) {
            // The opponent accepted, so the game moves to the stored jx, jy node and a full board
            // is sent.
            if (jumpInProgress) {
                jumpInProgress = false;
                currentBoard = TorusUtils.traverseToGCoords(currentBoard, jx, jy);
                sendBoard(2);
            }
        } else if (in.startsWith("DENY")) {
            if (jumpInProgress) {
                jumpInProgress = false;
                // out with an id sends to the other player, who made the request.
                out("DENY", id);
                out("MESSAGE " + Instant.now().getEpochSecond() + " Request denied.", id);
            }
        } else if (in.startsWith("COLOR_ANSWER") && colorsInProgress) {
            if (id == player1.getID()) {
                p1c = Integer.parseInt(in.substring(13));
            } else if (id == player2.getID()) {
                p2c = Integer.parseInt(in.substring(13));
            }
            // Colours are only settled once both answers are in; clearBoard is true unless the
            // game was loaded.
            setColors(!loadedGame);
        } else if (in.startsWith("JUMP_QUERY")) {
            // Only one jump request may be open; a second one, or a request for the node already
            // shown, is cancelled at once.
            if (jumpInProgress) {
                outToSelf("CANCEL_JUMP_QUERY", id);
                return;
            }
            jx = Integer.parseInt(in.split(" ")[1]);
            jy = Integer.parseInt(in.split(" ")[2]);
            // getGCoords returns the current node's coordinates in a Dimension, with x as width
            // and y as height.
            Dimension cbc = TorusUtils.getGCoords(currentBoard);
            if (jx == cbc.getWidth() && jy == cbc.getHeight()) {
                outToSelf("CANCEL_JUMP_QUERY", id);
            } else {
                jumpInProgress = true;
                // The query is forwarded to the opponent, who answers with CONFIRM or DENY.
                out(in, id);
                outToSelf("MESSAGE " + Instant.now().getEpochSecond() + " Jump request sent...", id);
            }
        } else if (in.startsWith("ALLOW_SPECTATOR_COMMENTS")) {
            if (id == player1.getID())
                player1allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
            if (id == player2.getID())
                player2allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
            // Spectators only see the combined flag: comments are open only while both players
            // allow them.
            outToSpectators("ALLOW_SPECTATOR_COMMENTS " + (player1allowSpectatorComments && player2allowSpectatorComments));
        } else if (in.startsWith("COMMENT")) {
            // The sender's name is looked up among players, then spectators. A spectator is
            // refused, with no reply, unless both players allow comments.
            String username = "";
            if (id == player1.getID())
                username = player1.getUsername();
            if (id == player2.getID())
                username = player2.getUsername();
            for (PlayerThread s : spectators) {
                if (id == s.getID()) {
                    if (player2allowSpectatorComments && player1allowSpectatorComments) {
                        username = s.getUsername();
                        continue;
                    } else {
                        return;
                    }
                }
            }
            if (username.equals("")) {
                display("ERROR FINDING USERNAME WHEN COMMENTING");
                return;
            }
            // Format is "COMMENT gx gy text"; the text follows the third space, and each tab in it
            // starts a new line under the sender's name.
            String[] preSplit = in.split(" ");
            int gx = Integer.parseInt(preSplit[1]);
            int gy = Integer.parseInt(preSplit[2]);
            Board b = TorusUtils.traverseToGCoords(currentBoard, gx, gy);
            if (b == null) {
                display("ERROR FINDING BOARD BY G-COORDS WHEN COMMENTING");
                return;
            }
            String newComment = "";
            if (preSplit.length > 3)
                newComment = in.substring(preSplit[0].length() + preSplit[1].length() + preSplit[2].length() + 3)
                        .replace("\t", "\n" + username + ":");
            // Judged before the name prefix is added, so an empty text counts as blank and deletes
            // the sender's lines.
            boolean blankComment = newComment.strip().equals("");
            // Text that began with a tab already starts with the name prefix, so none is added
            // again.
            if (!newComment.startsWith("\n"))
                newComment = "\n" + username + ":" + newComment;
            String oldComment = b.hasProp("C") ? "\n" + b.getProp("C").get(1) : "";
            String finalComment;
            // The sender's existing lines are replaced in place. For example, with
            // "\nalice:hi\nbob:yo" and alice writing "new", the split gives "", "alice:hi" and
            // "bob:yo"; the alice line is dropped and "\nalice:new" is put before bob's, which is
            // stored as "alice:new\nbob:yo".
            if (oldComment.contains("\n" + username + ":")) {
                String[] split = oldComment.split("\n");
                StringBuilder builder = new StringBuilder();
                boolean foundBlock = false;
                for (String s : split) {
                    if (s.startsWith(username + ":")) {
                        foundBlock = true;
                    } else {
                        if (foundBlock) {
                            if (!blankComment)
                                builder.append(newComment);
                            foundBlock = false;
                        }
                        builder.append("\n").append(s);
                    }
                }
                // Handles a block by the sender that runs to the end of the old text.
                if (foundBlock && !blankComment)
                    builder.append(newComment);
                finalComment = builder.toString();
            } else if (!blankComment) {
                // Player1's new block goes first; player2's comes after player1's lines; a
                // spectator's is added at the end.
                if (id == player1.getID()) {
                    finalComment = newComment + oldComment;
                } else if (id == player2.getID()) {
                    String p1u = player1.getUsername();
                    if (oldComment.contains("\n" + p1u + ":")) {
                        String[] split = oldComment.split("\n");
                        StringBuilder builder = new StringBuilder();
                        boolean foundBlock = false;
                        for (String s : split) {
                            if (s.startsWith(p1u + ":")) {
                                foundBlock = true;
                            } else {
                                if (foundBlock) {
                                    builder.append(newComment);
                                    foundBlock = false;
                                }
                            }
                            // This loop keeps every old line, player1's included, and puts the new
                            // block after each run of player1's lines.
                            builder.append("\n").append(s);
                        }
                        if (foundBlock)
                            builder.append(newComment);
                        finalComment = builder.toString();
                    } else {
                        finalComment = newComment + oldComment;
                    }
                } else {
                    finalComment = oldComment + newComment;
                }
            } else {
                finalComment = oldComment;
            }
            // The stored comment is trimmed; a comment that ends up empty removes the C property
            // altogether.
            if (!finalComment.strip().equals(""))
                b.setProp("C", finalComment.strip());
            else
                b.clearProp("C");
            sendBoard(0);
        } else if (in.startsWith("SETPROP")) {
            String[] split = in.split(" ");
            // The four arguments go straight to TorusUtils.setProp, which acts on the current
            // node; everyone then gets a force level 0 board.
            TorusUtils.setProp(currentBoard, split[1], split[2], split[3], split[4]);
            sendBoard(0);
        } else if (in.startsWith("SPECTATE")) {
            // A player in this game cannot spectate it, so the client is told to leave spectating.
            outToSelf("UNSPECTATE", id);
        } else if (in.startsWith("REQUEST_SYNC")) {
            // A full board goes only to the sender, who may be a spectator.
            outToSelf("LOAD 2 " + getSGF(), id);
        } else if (in.startsWith("CHAT")) {
            // Chat reaches everyone with in-game chat turned on, the sender included; each send is
            // tried on its own so one failure does not stop the rest.
            if (player1.isInGameChat()) {
                try {
                    player1.output(in, false);
                } catch (Exception ex) {
                    display("Error sending to " + player1.getUsername() + ".\n");
                }
            }
            if (player2.isInGameChat()) {
                try {
                    player2.output(in, false);
                } catch (Exception ex) {
                    display("Error sending to " + player2.getUsername() + ".\n");
                }
            }
            for (PlayerThread p : spectators) {
                if (p.isInGameChat()) {
                    try {
                        p.output(in, false);
                    } catch (Exception ex) {
                        display("Error sending to " + p.getUsername() + ".\n");
                    }
                }
            }
        } else if (in.startsWith("LIST")) {
            // Names of everyone in the game chat except the requester, each after a space,
            // following "LIST game".
            StringBuilder list = new StringBuilder();
            if (player1.isInGameChat() && id != player1.getID())
                list.append(" ").append(player1.getUsername());
            if (player2.isInGameChat() && id != player2.getID())
                list.append(" ").append(player2.getUsername());
            for (PlayerThread p : spectators) {
                if (p.isInGameChat() && p.getID() != id)
                    list.append(" ").append(p.getUsername());
            }
            outToSelf("LIST game" + list, id);
        }
    }

    /**
     * Broadcast to both players and all spectators; each recipient's failure is only logged, so
     * the others still get the message.
     */
    private void out(String s, boolean quiet) {
        try {
            player1.output(s, quiet);
        } catch (Exception ex) {
            display("Error sending to " + player1.getUsername() + ".\n");
        }
        try {
            player2.output(s, quiet);
        } catch (Exception ex) {
            display("Error sending to " + player2.getUsername() + ".\n");
        }
        outToSpectators(s, quiet);
    }

    private void out(String s) {
        out(s, false);
    }

    /**
     * Sends to the opponent of from; any id other than player1's goes to player1.
     */
    private void out(String s, int from) {
        if (from == player1.getID()) {
            try {
                player2.output(s);
            } catch (Exception ex) {
                display("Error sending to player " + player2.getID() + ".\n");
            }
        } else {
            try {
                player1.output(s);
            } catch (Exception ex) {
                display("Error sending to player " + player1.getID() + ".\n");
            }
        }
    }

    /**
     * Sends to the player or spectator with this id; an id that matches no one sends nothing.
     */
    private void outToSelf(String s, int from) {
        if (from == player2.getID()) {
            try {
                player2.output(s);
            } catch (Exception ex) {
                display("Error sending to player " + player2.getID() + ".\n");
            }
        } else if (from == player1.getID()) {
            try {
                player1.output(s);
            } catch (Exception ex) {
                display("Error sending to player " + player1.getID() + ".\n");
            }
        } else {
            for (PlayerThread p : spectators) {
                if (p.getID() == from) {
                    try {
                        p.output(s);
                    } catch (Exception ex) {
                        display("Error sending to player " + p.getID() + ".\n");
                    }
                }
            }
        }
    }

    private void outToSpectators(String s, boolean quiet) {
        for (PlayerThread p : spectators) {
            try {
                p.output(s, quiet);
            } catch (Exception ex) {
                display("Error sending to " + p.getUsername() + ".\n");
            }
        }
    }

    private void outToSpectators(String s) {
        outToSpectators(s, false);
    }

    /**
     * The force level travels as the second token of the LOAD line.
     */
    private void sendBoard(int force) {
        out("LOAD " + force + " " + getSGF());
    }

    class MyPulseTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread, so it takes Server.lock before reading the game state,
            // and sends quietly only while nothing is pending.
            synchronized (Server.lock) {
                if (isFree()) {
                    out("LOAD 0 " + getSGF(), true);
                }
            }
        }
    }

    /**
     * Writes header properties onto the root node on every call, so the tree itself is changed,
     * not just the text sent out.
     */
    private String getSGF() {
        Board b = currentBoard;
        while (b.getParent() != null) {
            b = b.getParent();
        }
        b.setProp("FF", "4");
        b.setProp("AP", "Torus" + TorusUtils.VERSION);
        b.setProp("SZ", "9");
        // The date is set only once, so a loaded game keeps its own date.
        if (!b.hasProp("DT")) {
            b.setProp("DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        // A result is written only after a win; it stays as the first win's even if later play
        // ends differently.
        switch (firstWin) {
            case 1:
                b.setProp("RE", "B+");
                break;
            case -1:
                b.setProp("RE", "W+");
                break;
            default:
        }
        // Player names are rewritten from the current colours, so a colour round after loading
        // updates them.
        b.setProp("PB", player1Color ? player1.getUsername() : player2.getUsername());
        b.setProp("PW", player1Color ? player2.getUsername() : player1.getUsername());
        // The record marks the current node by its ID; newlines become tabs so the whole record
        // fits on one protocol line.
        return b.saveString(currentBoard.getID()).replace('\n', '\t');
    }

    int getID() {
        return gameID;
    }

    /**
     * Both players go back to online, in-game chat is turned off for everyone, the pulse stops and
     * the server drops the game; isCrash is passed on.
     */
    void stop(boolean isCrash) {
        Server.move(player1, PlayerStatus.ONLINE);
        Server.move(player2, PlayerStatus.ONLINE);
        player1.setInGameChat(false);
        player2.setInGameChat(false);
        for (PlayerThread p : spectators)
            p.setInGameChat(false);
        pulseTimer.cancel();
        Server.endGame(this, isCrash);
    }

    public boolean hasPlayer(String n) {
        return (player1.getUsername().equals(n) || player2.getUsername().equals(n));
    }

    public boolean hasSpectatorID(int id) {
        for (PlayerThread s : spectators)
            if (s.getID() == id)
                return true;
        return false;
    }

    public void addSpectator(PlayerThread s) {
        // The newcomer gets the full board and the comment permission before joining the list, so
        // broadcasts only start afterwards.
        s.output("LOAD 2 " + getSGF());
        s.output("ALLOW_SPECTATOR_COMMENTS " + (player2allowSpectatorComments && player1allowSpectatorComments));
        spectators.add(s);
        s.setInGameChat(true);
    }

    /**
     * Removes the first spectator with this username, if any; otherwise it only logs.
     */
    public void removeSpectator(String n) {
        PlayerThread toRemove = null;
        for (PlayerThread p : spectators)
            if (p.getUsername().equals(n)) {
                toRemove = p;
                break;
            }
        if (toRemove != null) {
            spectators.remove(toRemove);
        } else
            display("Could not find spectator " + n);
    }

    /**
     * Moves and the quiet pulse go ahead only while no colour round and no jump request is open.
     */
    private boolean isFree() {
        return !colorsInProgress && !jumpInProgress;
    }

    private int mod(int n) {
        return TorusUtils.mod(n);
    }

    @Override
    public String toString() {
        // The black player's name and record always come first, each as "name wins losses " with a
        // trailing space.
        return player1Color ? (player1.getUsername() + " " + player1.getWins() + " " + player1.getLosses() + " " + player2.getUsername() + " " + player2.getWins() + " " + player2.getLosses() + " ") : (player2.getUsername() + " " + player2.getWins() + " " + player2.getLosses() + " " + player1.getUsername() + " " + player1.getWins() + " " + player1.getLosses() + " ");
    }
}
