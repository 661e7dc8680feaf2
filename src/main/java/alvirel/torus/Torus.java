package alvirel.torus;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class Torus {

	public static final int FONTSIZE=14;

	private static ClientGUI clientGUI; //uuuyes I really shouldn't have made static classes for these but hey it works

	private static JFrame frame, loginFrame;
	private static int[] parsedPreferences;
	private static MyCommentTimer commentTimer; //timer wrapped for convenience - see method below
	private static String oldComment = ""; //for only syncing when new comment
	private static JTextField userNameField;
	private static JPasswordField passwordField;


	static boolean canClick = true;
	public static boolean getCanClick(){
		return canClick;
	}

	static void passKeyReleaseToRecord(KeyEvent e){ //no time to mess with multiple listeners here
		clientGUI.recordPanel.keyReleased(e);
	}

	static Board currentBoard = new Board(TorusUtils.SIZE);

	private static boolean myColor;
	
	//methods for getting information from currentBoard
	public static int getCurrentBoardState(int x, int y){
		return currentBoard.getState(x,y);
	}
	
	public static boolean getCurrentBoardTurn(){
		return currentBoard.getTurn();
	}
	
	public static int getLastPlayedX(){
		return currentBoard.getLastPlayedX();
	}
	
	public static int getLastPlayedY(){
		return currentBoard.getLastPlayedY();
	}
	
	public static Pair<Boolean, String> check(boolean isBlack, int xx, int yy){
		return currentBoard.check(isBlack,xx,yy);
	}
	
	public static int getCurrentBoardWin(){
		return currentBoard.getWin();
	}

	public static boolean getMyColor(){
		return myColor;
	}

	private static boolean lock = true;
	
	public static boolean getLock(){
		return lock;
	}

	private static int firstWin = 0;

	private static ViewMode viewMode = ViewMode.TWO_BY_TWO;

	private static File lastFile;

	private static String thisPath;
	private static BufferedReader input;
	private static PrintWriter output;
	private static boolean responseWait; //for requiring communication with server
	private static WaitingFor waitingFor;
	private static boolean online;

	public static ViewMode getViewMode() {
		return viewMode;
	}
	
	public static boolean getOnline(){
		return online;
	}
	
	private static boolean shuttingDown = false;

	private static ArrayList<String> joinRequests; //client side only, track who user has requested to join game with so can remove join requests after accepting one

	private static ClientStates clientState = ClientStates.LOBBY;

	private static String username, opponentName;
	private static String ip;

	public static ClientStates getClientState() {
		return clientState;
	}

	public static void main(String[] args) {
		thisPath = System.getProperty("user.dir");
		//create stuff
		joinRequests = new ArrayList<>();
		// create our new record board
		currentBoard = new Board(TorusUtils.SIZE);

		if(JOptionPane.showConfirmDialog(frame,"Do you want to play online?\nYour IP address may be logged.","",JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
			online = true;
			buildGUI();
			toggleClientState(ClientStates.LOBBY);
		}else{
			online = false;
			lock = false; //make sure can play without the server
			buildGUI();
			clientGUI.chatLobbySplit.setVisible(false); //lobby stuff isn't active
			clientGUI.displayCommentScrollPane.setVisible(false); //spectator comments not visible
			clientGUI.showNotificationsCheckbox.setVisible(false); //no popups, worry about that online
			clientGUI.allowSpectatorCommentsCheckBox.setVisible(false);
			clientGUI.syncButton.setVisible(false); //no syncing in offline mode
			clientGUI.loadGameButton.setVisible(true); //show button to load game but keep option for saving game
			clientGUI.exitGameButton.setText("New Game"); //different functionality when no server
			clientState = ClientStates.INGAME; //as far as ui cares about
			setBoard(new Board(TorusUtils.SIZE));
			redraw();
			firstWin = 0;
		}

		//server setup
		if(online){
			try{
				//get server address
				ip = JOptionPane.showInputDialog(Torus.frame,"Please enter IPv4 address.",ip);
				// exit program if they hit cancel
				if(ip == null) System.exit(0);
				int port = TorusUtils.DEFAULT_PORT;
				String[] parts = ip.split(":");
				//get port number if specified.
				if(parts.length>1){
					port = Integer.parseInt(parts[1]);
				}
				Socket socket = new Socket(parts[0],port);
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				output = new PrintWriter(socket.getOutputStream(),true);
				showPopup("Connected to server "+parts[0]+" on port "+port);
			}catch(IOException e){
				showPopup("There was a problem setting up the connection.");
				System.exit(0);
			}
		}
		while(online){
			try{
				String in = input.readLine();
				if(in == null){ //the server closed the connection
					if(!shuttingDown) shutDown(true);
					break;
				}
				if(in.length()>0) System.out.println(in); //don't print empty strings
				if(in.startsWith("PUSH_LOBBY")){
					try{
						//clear everything
						clientGUI.onlineListModel.clear();
						clientGUI.waitingListModel.clear();
						clientGUI.inGameListModel.clear();
						String[] split = in.split(" ");
						//get number of people in each list
						int onlineCount = Integer.parseInt(split[1]);
						int waitingCount = Integer.parseInt(split[2]);
						int gameCount = Integer.parseInt(split[3]);
						//add them to the list
						for(int i = 0; i < onlineCount; i++){
							clientGUI.onlineListModel.addElement(split[4+3*i]+" ("+split[4+3*i+1]+"/"+split[4+3*i+2]+")");
						}
						for(int i = 0; i < waitingCount; i++){
							String status;
							switch(Integer.parseInt(split[4+3*onlineCount+4*i+3])){
								case 0:
									status = " (C)";
									break;
								case 1:
									status = " (L)";
									break;
								case 2:
									status = " (R)";
									break;
								default:
									status = ""; //just in case
									break;
							}
							clientGUI.waitingListModel.addElement(split[4+3*onlineCount+4*i]+" ("+split[4+3*onlineCount+4*i+1]+"/"+split[4+3*onlineCount+4*i+2]+")"+status);
						}
						for(int i = 0; i < gameCount; i++){
							clientGUI.inGameListModel.addElement(split[4+3*onlineCount+4*waitingCount+6*i]+" ("+
								split[4+3*onlineCount+4*waitingCount+6*i+1]+"/"+
								split[4+3*onlineCount+4*waitingCount+6*i+2]+") "+
								split[4+3*onlineCount+4*waitingCount+6*i+3]+" ("+
								split[4+3*onlineCount+4*waitingCount+6*i+4]+"/"+
								split[4+3*onlineCount+4*waitingCount+6*i+5]+")");
						}
						frame.revalidate();
						frame.getContentPane().repaint();
					}catch(Exception e){
						showMessage("Something went wrong receiving the lobby.");
						e.printStackTrace();
					}
				}else if(in.startsWith("LOAD")){
					responseWait = false;
					loadBoardOnline(Integer.parseInt(in.substring(5,6)),in.substring(7).replace("\t","\n"));
					if(clientState == ClientStates.SPECTATE){
						myColor = currentBoard.getTurn(); //if spectating, specify which color selected as "mine" for sake of move notifications
					}
				}else if(in.startsWith("WIN")){
					String winner = in.split(" ")[1];
					firstWin = Integer.parseInt(in.split(" ")[2]);
					showPopup(winner+" wins!");
					clientGUI.exitGameButton.setText("Quit Game"); //now that a winner, quit button is quit rather than concede
				}else if(in.startsWith("OPNAME")){
					opponentName = in.split(" ")[1];
				}else if(in.startsWith("SETPROP")){
					String[] split = in.split(" ");
					TorusUtils.setProp(currentBoard,split[1],split[2],split[3],split[4]);
					clientGUI.recordPanel.repaint();
				}else if(in.startsWith("REQUEST_RECORD")){
					output.println("REQUEST_RECORD "+getSaveString("temp").replace("\n","\t"));
				}else if(in.startsWith("UNSPECTATE")){
					toggleClientState(ClientStates.INGAME);
				}else if(in.startsWith("JOIN_QUERY")){
					if(clientGUI.joinRequestComboBox.getItemAt(0).equals("No Requests")){
						clientGUI.joinRequestComboBox.removeItem("No Requests");
					}
					boolean doAdd = true;
					for(int i = 0; i < clientGUI.joinRequestComboBox.getItemCount(); i++){
						if(clientGUI.joinRequestComboBox.getItemAt(i).equals(in.split(" ")[1])){
							doAdd = false;
						}
					}
					if(doAdd){
						clientGUI.joinRequestComboBox.addItem(in.split(" ")[1]);						
					}
				}else if(in.startsWith("BANNED")){
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(loginFrame,"You have been banned from this server.");
					System.exit(0);
				}else if(in.startsWith("CANCEL_JUMP_QUERY")){
					showMessage("Server already at this board or opponent asked before you");
					responseWait = false;
				}else if(in.startsWith("ALLOW_SPECTATOR_COMMENTS") && clientState == ClientStates.SPECTATE){
					//only need to functionally turn off field on spectate side
					toggleSpectatorComments(Boolean.parseBoolean(in.split(" ")[1]));
					System.out.println(clientGUI.editCommentTextArea.isEnabled());
				}else if(in.startsWith("DROP_JOIN")){
					clientGUI.joinRequestComboBox.removeItem(in.split(" ")[1]);
					if(clientGUI.joinRequestComboBox.getItemCount() == 0){
						clientGUI.joinRequestComboBox.addItem("No Requests");
					}
				}else if(in.startsWith("DENY_JOIN")){
					responseWait = false;
					showMessage("Request to join "+in.split(" ")[1]+"'s game denied.");
				}
				if(!responseWait){
					if(in.startsWith("SET_COLOR")){
						int color = Integer.parseInt(in.substring(10));
						if(color == 1){
							myColor = true;
						}else if(color == 0){
							myColor = false;
						}else{
							showMessage("Unknown color received");
						}
					}else if(in.startsWith("QUIT")){
						shutDown(true);
					}else if(in.startsWith("MESSAGE")){
						showMessage(in.substring(8));//don't show the command
						output.println("READY");
					}else if(in.startsWith("POPUP")){
						showPopup(in.substring(6));
						output.println("READY");
					}else if(in.startsWith("CHAT")){
						boolean dm = Boolean.parseBoolean(in.split(" ")[1]);
						String[] split = in.split(" ", dm ? 6 : 5);
						String sender = split[2];
						long timestamp = Long.parseLong(split[3]);
						String message;
						if(dm){
							message = split[5]; //get real string if dm command
						}else{
							message = split[4];
						}
						SimpleAttributeSet attributes = new SimpleAttributeSet();
						StyleConstants.setForeground(attributes,sender.equals("Server") ? Color.red : Color.black);
						StyleConstants.setItalic(attributes,dm);
						Document doc = clientGUI.chatTextPane.getStyledDocument();
						try{
							//add message to the chat thing
							String line = "["+sender+" "+new SimpleDateFormat("HH:mm").format(new Date(timestamp*1000))+"] "+message+"\n";
							doc.insertString(doc.getLength(),line,attributes);
						}catch(BadLocationException e){
							e.printStackTrace();
						}
						clientGUI.chatTextPane.setCaretPosition(doc.getLength());
					}else if(in.startsWith("LIST")){
						String[] split = in.split(" ");
						SimpleAttributeSet attributes = new SimpleAttributeSet();
						StyleConstants.setForeground(attributes,Color.red);
						Document doc = clientGUI.chatTextPane.getStyledDocument();
						try{
							doc.insertString(doc.getLength(),"In "+split[1]+" chat:\n",attributes);
							doc.insertString(doc.getLength(),username+"\n",attributes);
							for(int i = 2; i < split.length; i++){
								doc.insertString(doc.getLength(),split[i]+"\n",attributes);
							}
						}catch(BadLocationException e){
							e.printStackTrace();
						}
					}else if(in.startsWith("COLOR_QUERY")){
						output.println("COLOR_ANSWER "+colorQuery());
					}else if(in.startsWith("START")){
						clientGUI.lobbyBottomPanel.setVisible(false);
						toggleClientState(ClientStates.INGAME);
						if(Boolean.parseBoolean(in.split(" ")[2])){
							setBoard(new Board(TorusUtils.SIZE));
						}
						firstWin = 0;
						cancelGame();
						clientGUI.exitGameButton.setText("Concede Game");
						showMessage("Game begins!");
					}else if(in.startsWith("CONFIRM_JOIN")){
						for(String request : joinRequests){
							output.println("DROP_JOIN "+request);
						}
						joinRequests.clear();
					}else if(in.startsWith("OPPONENT_QUIT")){
						if(in.split(" ").length<2){
							if(firstWin == 0){
								showMessage("Your opponent conceded.");
							}else{
								showMessage("Your opponent quit.");
							}
						}else{
							String color;
							if(in.split(" ")[1].equals("true")){
								color = "Black";
							}else{
								color = "White";
							}
							if(firstWin == 0){
								showMessage(color+" conceded the game.");
							}else{
								showMessage(color+" quit the game.");
							}
						}
						showMessage("Returning to lobby. You can still save and mark-up your game.");
						toggleClientState(ClientStates.LOBBY);
						firstWin = 0;
					}else if(in.startsWith("DENYNEW")){
						showPopup("User already exists. Please choose a new name.");
						userNameField.setText("");
						passwordField.setText("");
						frame.setTitle("Torus Client v"+TorusUtils.VERSION);
						setLoginFrame(true);
					}else if(in.startsWith("LOGIN_QUERY")){
						if(in.split(" ")[1].equals(TorusUtils.VERSION)){
							setLoginFrame(true);
						}else{
							showPopup("Server running a different version! \nServer version: "+in.split(" ")[1]+" \nYour version: "+TorusUtils.VERSION+" \nPlease use the same version as this server.");
							shutDown(false);
						}
					}else if(in.startsWith("JUMP_QUERY")){
						if(commentTimer.isRunning()){
							commentTimer.setJumpQuery(Integer.parseInt(in.split(" ")[1]),Integer.parseInt(in.split(" ")[2]));
						}else{
							jumpQuery(Integer.parseInt(in.split(" ")[1]),Integer.parseInt(in.split(" ")[2]));
						}
					}
				}else{
					if(in.startsWith("CONFIRM")){
						responseWait = false;
						if(waitingFor == WaitingFor.LOGIN){
							String[] split = in.split(" ");
							username = split[1];
							showPopup("Login successful! Welcome "+username+".");
							frame.setTitle("Torus Client v"+TorusUtils.VERSION+"  |  "+username);
							showMessage("Welcome! You're in the lobby chat. In-game chats can be seen by your opponent and any spectators, but are not saved in the game record like the comment box below.");
						}
					}else if(in.startsWith("DENY")){
						responseWait = false;
						if(waitingFor == WaitingFor.LOGIN){
							if(in.split(" ")[1].equals("u")){
								showPopup("Username not found.");
							}
							if(in.split(" ")[1].equals("p")){
								showPopup("Incorrect password.");
							}
							if(in.split(" ")[1].equals("l")){
								showPopup("User already logged on!");
							}
							setLoginFrame(true);
						}
					}else if(in.startsWith("SALT_QUERY")){
						responseWait = false;
						try{
							username = userNameField.getText();
							String hash = TorusUtils.hash(String.valueOf(passwordField.getPassword()),in.split(" ")[1]);
							output.println("LOGIN "+userNameField.getText().trim()+" "+hash);
							setLoginFrame(false);
							responseWait = true;
							waitingFor = WaitingFor.LOGIN;
						}catch(NoSuchAlgorithmException e){
							showPopup("Hashing problem.");
						}catch(Exception e){

						}

					}
				}
			}catch(Exception e){
				if(!shuttingDown){
					if(e.getMessage().equals("Connection reset")){
						shutDown(true);
					}else{
						e.printStackTrace(System.out);	
					}
				}
			}
		}
	}

	//called when opponent jumps to a different board state
	private static void jumpQuery(int x, int y){
		Board oldBoard = currentBoard;
		currentBoard = TorusUtils.traverseToGCoords(currentBoard,x,y); //move to opponent's proposed board state
		clientGUI.recordPanel.resetPan();
		redraw();
		updateCommentBoxes();
		if(JOptionPane.showConfirmDialog(frame,"Opponent wants to jump to this board state, let them?","",JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
			output.println("CONFIRM");
		}else{
			output.println("DENY");
			currentBoard = oldBoard; //return to our current board state
			clientGUI.recordPanel.resetPan();
			redraw();
			updateCommentBoxes();
		}
	}

	private static void toggleClientState(ClientStates state){ //keeping this mainly for updating ui stuff. everything else can function according to lock variable
		clientState = state;
		switch(state){
			case INGAME:
				toggleSpectatorComments(true); //always default on
				clientGUI.allowSpectatorCommentsCheckBox.setEnabled(true);
				clientGUI.allowSpectatorCommentsCheckBox.setSelected(false);
				lock = false; //unlock
				break;
			case LOBBY:
				toggleSpectatorComments(true);
				clientGUI.allowSpectatorCommentsCheckBox.setEnabled(true);
				clientGUI.makeGameButton.setVisible(true);
				clientGUI.joinGameButton.setVisible(false);
				clientGUI.spectateGameButton.setVisible(false);
				clientGUI.lobbyBottomPanel.setVisible(true);
				break;
			case SPECTATE:
				clientGUI.allowSpectatorCommentsCheckBox.setEnabled(false);
				lock = true; //lock
				clientGUI.exitGameButton.setText("Stop Spectating");
				break;
		}
	}
	
	private static void toggleSpectatorComments(boolean allowed){
		System.out.println(allowed);
		clientGUI.allowSpectatorCommentsCheckBox.setSelected(allowed);
		clientGUI.editCommentTextArea.setEnabled(allowed);
		clientGUI.editCommentTextArea.setVisible(allowed);
	}

	private static void loadBoardOnline(int force, String sgf){
		try{
			commentTimer.setJump(force,sgf);
			//need to force sync comments now, after board change will have access to new current board
			if(force == 2 && commentTimer.isRunning()){
				commentTimer.stop();
				commentTimer.commentTimerAction();
			}
			if(!commentTimer.isRunning()){
				jumpToLoaded(force, sgf, currentBoard);
			}
			redraw();
			checkSyncState();
		}catch(Exception e){ //there are only a few reasons this would happen and they're all bad
			showMessage("Something went wrong with receiving the board.\n"+e.getMessage());
			e.printStackTrace();
		}
	}

	private static void jumpToLoaded(int force, String sgf, Board oldBoard){
		currentBoard = TorusUtils.loadSgf(sgf); //creates our new record board
		if(currentBoard == null){
			showMessage("Invalid file, skipping load. If the problem persists, restart the game.");
			currentBoard = oldBoard;
		}
		if(currentBoard != null && oldBoard != null){
			boolean doAnim = true;
			//switch used for splitting off into the proper case (I doubt fall-through functionality actually would be used here, but just to make sure).
			switch(force){
				case 0:
					doAnim = false;
					currentBoard = TorusUtils.traverseToID(currentBoard,oldBoard.getID());
					break;
				case 1:
					if(currentBoard.getParent()!=null && !currentBoard.getParent().equals(oldBoard)){
						doAnim = false;
						moveNotification(currentBoard.getTurn());
						currentBoard = TorusUtils.traverseToID(currentBoard,oldBoard.getID());
					}
					break;
				case 2:
					if(currentBoard.getParent()!=null && !currentBoard.getParent().equals(oldBoard)) {
						doAnim = false;
						moveNotification(currentBoard.getTurn());
					}
					break;
			}
			if(currentBoard == null){
				currentBoard = oldBoard;
			}
			if(doAnim){
				redraw();
				updateCommentBoxes();
				clientGUI.recordPanel.resetPan();
				moveNotification(currentBoard.getTurn());
				for(int ix = 0; ix < TorusUtils.SIZE; ix++){
					for(int iy = 0; iy < TorusUtils.SIZE; iy++){
						if(ix!=currentBoard.getLastPlayedX() || iy!=currentBoard.getLastPlayedY()){
							if(currentBoard.getState(ix,iy)!=oldBoard.getState(ix,iy)){
								for(int sx = 0; sx < viewMode.toSize(); sx++){
									for(int sy = 0; sy < viewMode.toSize(); sy++){
										clientGUI.gamePanel.addAnimation(sx*TorusUtils.SIZE+ix,sy*TorusUtils.SIZE+iy,currentBoard.getTurn());
									}
								}
							}
						}
					}
				}
			}
		}
		updateCommentBoxes();
	}

	//used for timer, but also sometimes as regular method
	static void updateCommentBoxes(){
		clientGUI.editCommentTextArea.setProgrammaticChange(true); //prevent sending comment changes
		if(currentBoard.hasProp("C")){
			if(online){
				//get lines and compress
				String[] split = currentBoard.getProp("C").get(1).split("\n");
				ArrayList<Pair<String,String>> blocks = new ArrayList<>(); //holds pairs of username -> comment (multiple lines)
				String currentUser = null; //keep track of who wrote current block
				StringBuilder currentBlock = new StringBuilder();
				for(String line: split){
					String[] nameAndText = line.contains(":") ? line.split(":",2) : new String[]{"", line}; //only split on first :, a line without a name (saved offline) goes under an empty name
					if(!nameAndText[0].equals(currentUser)){
						if(currentUser != null){
							blocks.add(new Pair<>(currentUser, currentBlock.toString())); //add comment block to compressed list
						}
						currentUser = nameAndText[0];
						currentBlock = new StringBuilder(nameAndText[1]);
					}else{
						currentBlock.append("\n").append(nameAndText[1]); //keep on appending text if same user
					}
				}
				blocks.add(new Pair<>(currentUser, currentBlock.toString())); //the last block should always be added, so add it here after finishing loop
				//now put into display text box adding labels for each user
				StringBuilder displayBuilder = new StringBuilder();
				boolean foundSelf = false;
				for(Pair<String, String> block : blocks){
					if(block.first.equals(username)){
						clientGUI.editCommentTextArea.setText(block.second);
						clientGUI.editCommentTextArea.setCaretPosition(clientGUI.editCommentTextArea.getDocument().getLength());
						foundSelf = true;
					}
					displayBuilder.append("-----").append(block.first).append("-----\n").append(block.second).append("\n\n");
				}
				if(!foundSelf) clientGUI.editCommentTextArea.setText(""); //clear if no comment from self
				clientGUI.displayCommentTextArea.setText(displayBuilder.toString());
			}else{
				clientGUI.editCommentTextArea.setText(currentBoard.getProp("C").get(1));
			}
		} else {
			clientGUI.editCommentTextArea.setText("");
			clientGUI.displayCommentTextArea.setText(""); //no comments, so wipe
		}
		clientGUI.editCommentTextArea.setProgrammaticChange(false);
		oldComment = clientGUI.editCommentTextArea.getText(); //keep compressed comments for this

	}

	// initialize all GUI items etc
	private static void buildGUI(){
		boolean useDefault = false;
		clientGUI = new ClientGUI();
		parsedPreferences = new int[11];
		boolean maximize = false;
		String preloadedUsername = "";
		String savedVersion = TorusUtils.VERSION;

		//read preferences from local file
		try{
			BufferedReader load = new BufferedReader(new FileReader(new File(thisPath,"TorusClientData.txt")));
			String[] raw = new String[4]; //now the number of things it has
			try{
				raw[0] = load.readLine(); //save version
			}catch(IOException e){
				showPopup("IO Error in buildGUI()");
			}
			try{
				raw[1] = load.readLine(); //ui parameters
			}catch(IOException e){
				raw[1] = "";
			}
			try{
				raw[2] = load.readLine(); //username
			}catch(IOException e){
				raw[2] = "";
			}
			try{
				raw[3] = load.readLine(); //ip
			}catch(IOException e){
				raw[3] = "";
			}
			load.close();
			savedVersion = raw[0];
			String[] split = raw[1].split(" ");
			for(int i = 1; i<10; i++){
				parsedPreferences[i] = Integer.parseInt(split[i]);
			}
			//set view mode
			if(parsedPreferences[9] == ViewMode.ONE_BY_ONE.getValue()){
				viewMode = ViewMode.ONE_BY_ONE;
				clientGUI.oneByOneView.setSelected(true);
			}else if(parsedPreferences[9] == ViewMode.TWO_BY_TWO.getValue()){
				viewMode = ViewMode.TWO_BY_TWO;
				clientGUI.twoByTwoView.setSelected(true);
			}else if(parsedPreferences[9] == ViewMode.THREE_BY_THREE.getValue()){
				viewMode = ViewMode.THREE_BY_THREE;
				clientGUI.threeByThreeView.setSelected(true);
			}else{
				System.out.println("Problem loading viewMode, setting to default");
				viewMode = ViewMode.TWO_BY_TWO;
				clientGUI.twoByTwoView.setSelected(true);
			}
			clientGUI.showNotificationsCheckbox.setSelected(Boolean.parseBoolean(split[10]));
			parsedPreferences[10] = Boolean.parseBoolean(split[10])?1:0; //turn boolean into int
			maximize = Boolean.parseBoolean(split[0]);
			preloadedUsername = raw[2];
			if(preloadedUsername.equals("null")){
				preloadedUsername = "";
			}
			if(!online) username = preloadedUsername; //used for name in offline but no point in making it passed
			ip = raw[3];
		} catch(Exception e) { //use default if file can't be read
			useDefault = true;
		}

		try{
			if(TorusUtils.versionCompare(savedVersion,"2.4.0")<0){
				useDefault = true;
			}
		}catch(NumberFormatException e){
			useDefault = true;
		}

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int)screenSize.getWidth();
		int height = (int)screenSize.getHeight();
		if(useDefault){
			maximize = true;
			parsedPreferences = new int[]{
					0,0,0,width,height,clientGUI.upperLowerSplit.getDividerLocation(),clientGUI.gameLobbySplit.getDividerLocation(),clientGUI.recordCommentSplit.getDividerLocation(),clientGUI.commentSplit.getDividerLocation(),1,0
			};
		}

		clientGUI.upperLowerSplit.setDividerLocation(parsedPreferences[5]);
		clientGUI.gameLobbySplit.setDividerLocation(parsedPreferences[6]);
		clientGUI.recordCommentSplit.setDividerLocation(parsedPreferences[7]);
		clientGUI.commentSplit.setDividerLocation(parsedPreferences[8]);

		frame = new JFrame("Torus Client v"+TorusUtils.VERSION);
		frame.setIconImage(new ImageIcon(thisPath + "/icon.png").getImage());
		frame.addWindowListener(new MyCloser());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocation(parsedPreferences[1],parsedPreferences[2]);
		frame.setSize(parsedPreferences[3],parsedPreferences[4]);
		frame.setContentPane(clientGUI.basePanel);
		frame.pack();
		frame.setVisible(true);
		if(maximize) frame.setExtendedState(frame.getExtendedState()|JFrame.MAXIMIZED_BOTH);
		if(useDefault) showPopup("Using default UI parameters.");
		loginFrame = new JFrame("Login");
		loginFrame.setIconImage(new ImageIcon(thisPath+ "/icon.png").getImage());
		//set up login stuff
		Box loginBox = new Box(BoxLayout.Y_AXIS);
		userNameField = new JTextField(preloadedUsername);
		passwordField = new JPasswordField();
		Box loginButtonsBox = new Box(BoxLayout.X_AXIS);
		JButton loginButton = new JButton("Login");
		loginButton.addActionListener((e) -> {
			if(userNameField.getText().contains(" ")){
				showPopup("Username cannot contain spaces.");
			}else if(userNameField.getText().contains(":")){
				showPopup("Username cannot contain ':'");
			}else if(userNameField.getText().equals("")){
				showPopup("You must enter a username.");
			}else{
				output.println("SALT_QUERY "+userNameField.getText());
				responseWait = true;
				waitingFor = WaitingFor.SALT;
			}
		});
		JButton newPlayerButton = new JButton("New User");
		newPlayerButton.addActionListener((e) -> {
			try{
				boolean stop = false;
				if(userNameField.getText().contains(" ")){
					showPopup("Username cannot contain spaces.");
					stop = true;
				}else if(userNameField.getText().equals("")){
					showPopup("You must enter a username.");
					stop = true;
				}else{
					try{
						Integer.parseInt(userNameField.getText());
						showPopup("Username must be more than just a number.");
						stop = true;
					}catch(Exception ex){
						//username is not an integer
					}
				}
				if(!stop){
					username = userNameField.getText().trim();
					String password = String.valueOf(passwordField.getPassword());
					String salt = TorusUtils.makeSalt();
					String hash = TorusUtils.hash(password, salt);

					output.println("NEWPLAYER "+username+" "+hash+" "+salt);
					frame.setTitle("Torus Client v"+TorusUtils.VERSION+"  |  "+username);
					setLoginFrame(false);
				}
			}catch(NoSuchAlgorithmException ex){
				showPopup("Hashing problem.");
			}catch(Exception ex){
			}
		});
		JButton cancelLoginButton = new JButton("Cancel");
		cancelLoginButton.addActionListener((e) -> {
			shutDown(false);
			System.exit(0);
		});
		loginButtonsBox.add(loginButton);
		loginButtonsBox.add(newPlayerButton);
		loginButtonsBox.add(cancelLoginButton);
		loginBox.add(userNameField);
		loginBox.add(passwordField);
		loginBox.add(loginButtonsBox);
		loginFrame.getRootPane().setDefaultButton(loginButton);
		loginFrame.getContentPane().add(loginBox);
		loginFrame.setSize(250,112);
		loginFrame.setLocationRelativeTo(frame);
		loginFrame.addWindowListener(new MyCloser());
		loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //closing on login is same thing as choosing cancel
		if(!preloadedUsername.equals("")){
			passwordField.grabFocus();
		}

/*************************GUI SETUP END****************************/

		if(online){
			commentTimer = new MyCommentTimer(1000); //1 second
			commentTimer.setRepeats(false);
			commentTimer.stop();
		}

		clientGUI.gamePanel.addMouseListener(clientGUI.gamePanel);
		clientGUI.gamePanel.addMouseMotionListener(clientGUI.gamePanel);
		clientGUI.gamePanel.addKeyListener(clientGUI.gamePanel);
		clientGUI.gamePanelSuper.add(clientGUI.gamePanel, BorderLayout.CENTER);

		clientGUI.recordPanel.addMouseListener(clientGUI.recordPanel);
		clientGUI.recordPanel.addMouseMotionListener(clientGUI.recordPanel);
		clientGUI.recordPanel.addKeyListener(clientGUI.recordPanel);
		clientGUI.recordPanelSuper.add(clientGUI.recordPanel,BorderLayout.CENTER);
		frame.revalidate(); //lay out the panels added after the frame was shown

		redraw();
	}
	
	public static int getWindowWidth(){
		return frame.getWidth();
	}
	
	public static int getWindowHeight(){
		return frame.getHeight();
	}
	
	static void setBoard(Board board){
		if(board==null){
			return; //prophylactic
		}
		if(online && commentTimer.isRunning()) { //prevent comments lost when navigating record
			commentTimer.stop();
			commentTimer.commentTimerAction();
		}
		currentBoard = board;
		redraw();
		updateCommentBoxes();
	}

	//only call from online
	static void requestJump(Board board, int tgx, int tgy){
		if(!responseWait && online){
			currentBoard = board;
			if(clientState == ClientStates.INGAME){
				responseWait = true;
				showMessage("Requesting jump to current board state...");
				output.println("JUMP_QUERY "+tgx+" "+tgy);
			}
			redraw();
			updateCommentBoxes();
		}
	}
	
	//move notification popup. only use in certain places
	private static void moveNotification(boolean color){
		if(clientGUI.showNotificationsCheckbox.isSelected()){
			if(clientState == ClientStates.SPECTATE){
				showPopup("Move made!");
			}else{
				if(color == myColor){
					showPopup("Your turn!");
				}
			}
		}
	}

	/*********************************WRAPPERS FOR GAMEPANEL & HELPERS*********************************/
	static void showMessage(String text){
		if(online){
			long timestamp;
			String message;
			try{
				timestamp = Long.parseLong(text.split(" ")[0]);
				message = text.split(" ",2)[1];
			}catch(NumberFormatException e){
				timestamp = Instant.now().getEpochSecond();
				message = text;
			}
			SimpleAttributeSet attributes = new SimpleAttributeSet();
			StyleConstants.setForeground(attributes,Color.red);
			Document doc = clientGUI.chatTextPane.getStyledDocument();
			try{
				doc.insertString(doc.getLength(),"[Server "+new SimpleDateFormat("HH:mm").format(new Date(timestamp*1000))+"] "+message+"\n",attributes);
			}catch(BadLocationException e){
				e.printStackTrace();
			}
		}else{
			showPopup(text);
		}
	}

	static void showPopup(String text){
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(frame,text);
	}

	//for when you want to bypass the timer
	private static void setComment(String comment){
		clientGUI.editCommentTextArea.setProgrammaticChange(true);
		if(currentBoard.getParent() != null){
			if(comment.length()>0){
				currentBoard.setProp("C",comment);
			}else{
				currentBoard.clearProp("C");
			}
		}else{
			if(comment.length()>0){
				currentBoard.setProp("GC",comment);
			}else{
				currentBoard.clearProp("GC");
			}
		}
		clientGUI.editCommentTextArea.setText(comment);
		clientGUI.displayCommentTextArea.setText(comment);
		clientGUI.editCommentTextArea.setCaretPosition(clientGUI.editCommentTextArea.getDocument().getLength());
		clientGUI.editCommentTextArea.setProgrammaticChange(false);
	}

	private static int colorQuery(){
		int choice = JOptionPane.showOptionDialog(frame,"What is your preferred color?","Select color",JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[]{
				"White","Random","Black"},null);
		if(choice == JOptionPane.CLOSED_OPTION){
			return 0;
		}else{
			return choice-1;
		}
	}

	//shut everything off before exiting
	private static void shutDown(boolean forceDown){
		if(online){
			try{
				shuttingDown = true; //used to prevent listener loop from interpreting closed connection as error
				if(!forceDown) output.println("QUIT"); //won't send if already shutting down
				output.close();
				try{
					input.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		if(forceDown) showPopup("Server has shut down, exiting...");
		//save user info
		try{
			PrintWriter out = null;
			try{
				out = new PrintWriter(new FileOutputStream(new File(thisPath,"TorusClientData.txt")));
				out.println(TorusUtils.VERSION);
				out.print((frame.getExtendedState() == JFrame.MAXIMIZED_BOTH)+" ");
				if(frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
					out.print(frame.getX() + " " + frame.getY() + " " + frame.getWidth() + " " + frame.getHeight()+" ");
				} else {
					out.print(parsedPreferences[1]+" "+parsedPreferences[2]+" "+parsedPreferences[3]+" "+parsedPreferences[4]+" ");
				}
				out.print(clientGUI.upperLowerSplit.getDividerLocation()+" ");
				if(online){
					out.print(clientGUI.gameLobbySplit.getDividerLocation()+" ");
				}else{
					out.print(parsedPreferences[6]+" ");
				}
				out.print(clientGUI.recordCommentSplit.getDividerLocation()+" ");
				if(online){
					out.print(clientGUI.commentSplit.getDividerLocation()+" ");
				}else{
					out.print(parsedPreferences[8]+" ");
				}
				out.print(viewMode.getValue()+" ");
				if(online){
					out.print(clientGUI.showNotificationsCheckbox.isSelected()+" ");
				}else{
					out.print(parsedPreferences[10]==1);
				}
				out.print("\n");
				out.println(username);
				out.println(ip);
			}catch(IOException e){
				e.printStackTrace();
				showPopup("Something went wrong saving user defaults.\n");
			}finally{
				try{
					Objects.requireNonNull(out).close();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			System.out.println("Something went wrong saving user defaults.");
		}
		System.exit(0);
	}

	/*******************************************CURRENTBOARD WRAPPERS*********************************************/

	static void addPiece(int x, int y){
		if(!getOnline()){
			if(getCurrentBoardWin()==0){
				Board newBoard = currentBoard.addPiece(x,y,true);
				if(newBoard != null) {
					for(int ix = 0; ix < TorusUtils.SIZE; ix++){
						for(int iy = 0; iy < TorusUtils.SIZE; iy++){
							if(ix!=x || iy!=y){
								if(newBoard.getState(ix,iy)!=currentBoard.getState(ix,iy)){
									for(int sx = 0; sx < viewMode.toSize(); sx++){
										for(int sy = 0; sy < viewMode.toSize(); sy++){
											clientGUI.gamePanel.addAnimation(sx*TorusUtils.SIZE+ix,sy*TorusUtils.SIZE+iy,!currentBoard.getTurn());
										}
									}
								}
							}
						}
					}
					setBoard(newBoard);
					clientGUI.recordPanel.resetPan();
					redraw();
					if(newBoard.getWin()!=0){
						String winner;
						if(newBoard.getWin()==1){
							winner = "Black";
						}else{
							winner = "White";
						}
						if(firstWin == 0) firstWin = newBoard.getWin();
						showMessage(winner+" wins!");
					}
				}
			}
		}else{
			if(clientState == ClientStates.INGAME){
				if((currentBoard.hasProp("CM")||(currentBoard.getParent()==null&&!currentBoard.hasChildren()))){
					if(currentBoard.getWin() == 0 && currentBoard.getTurn() == myColor){
						Pair<Boolean, String> checkResult = currentBoard.check(myColor, TorusUtils.mod(x), TorusUtils.mod(y));
						if(!checkResult.getKey()){
							output.println("MOVE "+TorusUtils.mod(x)+" "+TorusUtils.mod(y)); //need to send converted coords
						}else{
							showPopup(checkResult.getValue());
						}
					}else{
						showPopup("You can't make a move right now.");
					}
				}else{
					showPopup("You cannot make a move now.\nDouble-click to request to jump to this board state.");
				}
			}
		}
	}

	private static void setLoginFrame(boolean visible){
		if(visible){
			loginFrame.setVisible(true);
			if(!userNameField.getText().equals("")){
				passwordField.grabFocus();
			}else{
				userNameField.grabFocus();
			}
		}else{
			loginFrame.setVisible(false);
		}
	}


	/********************************************WRAPPERS FOR GAMEPANEL**************************************************/

	public static int convertAnimX(int coord){
		return clientGUI.gamePanel.convertAnimX(coord);
	}

	public static int convertAnimY(int coord){
		return clientGUI.gamePanel.convertAnimY(coord);
	}

	public static int getPieceSize(){
		return clientGUI.gamePanel.getPieceSize();
	}

	protected static void redraw(){
		clientGUI.gamePanel.repaint();
		clientGUI.recordPanel.repaint(); //wouldn't normally call here, but this gives us centralized location for redrawing record whenever board changes which helps to make it more useful.
	}

	//called once loaded board received to disable sync button if in progress move 
	static void checkSyncState(){
		clientGUI.syncButton.setEnabled(!currentBoard.hasProp("CM"));
	}

	public static String getSaveString(String shortName){
		//find root
		Board root = currentBoard;
		while(root.getParent()!=null){
			root = root.getParent();
		}
		root.setProp("FF","4"); //file format
		root.setProp("AP","Torus"+TorusUtils.VERSION); //application
		root.setProp("US",username);
		root.setProp("SZ","9"); //size
		root.setProp("GN",shortName.substring(0,shortName.length()-4)); //game name, cuts off extension
		if(!root.hasProp("DT")) root.setProp("DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date())); //only set if not already set
		switch(firstWin){
			case -1:
				root.setProp("RE","W+");
				break;
			case 1:
				root.setProp("RE","B+");
				break;
			case 2:
				if(myColor){ //if the user is black
					root.setProp("RE","B+F"); //force - you win black
				}else{
					root.setProp("RE","W+F"); //force - you win white
				}
				break;
		}
		if(online){
			if(myColor){
				root.setProp("PB",username);
				root.setProp("PW",opponentName);
			}else{
				root.setProp("PW",username);
				root.setProp("PB",opponentName);
			}
		}
		return root.saveString(currentBoard.getID());
	}

	//only call from online
	private static void cancelGame(){
		if(online){
			output.println("CANCEL_GAME");
			responseWait = false;
			clientGUI.makeGameButton.setText("Make New Game");
			clientGUI.lobbyBottomPanel.setVisible(!(clientState == ClientStates.INGAME));
			frame.repaint();
			clientGUI.joinRequestComboBox.removeAllItems();
			clientGUI.joinPanel.setVisible(false);
		}
	}

	/**
	 * Class mainly for doing signal detection for the comment box.
	 */
	public static class MyTextArea extends JTextArea{
		boolean isProgrammaticChange = false;
		public MyTextArea(){
			super();
			this.setLineWrap(true);
		}

		void setProgrammaticChange(boolean programmatic){
			isProgrammaticChange=programmatic;
		}

		boolean getProgrammaticChange(){
			return isProgrammaticChange;
		}
	}

	static class MyCloser extends WindowAdapter{
		@Override
		public void windowClosing(WindowEvent windowEvent){
			shutDown(false);
		}
	}

	/*---GUI COMPONENT CLASS---*/
	public static class ClientGUI{
		public ClientGUI(){
			super();
			$$$setupUI$$$();
			syncButton.addActionListener(e->{
				responseWait = true;
				output.println("REQUEST_SYNC");
			});
			saveButton.addActionListener(e->{
				File saveFile = chooseSGF();
				if(saveFile!=null) {
					String destination = saveFile.getAbsolutePath();
					if(!destination.endsWith(".sgf")){
						destination += ".sgf";
					}
					lastFile = new File(destination);
					PrintWriter out = null;
					try {
						out = new PrintWriter(new FileOutputStream(destination));
						out.println(Torus.getSaveString(lastFile.getName()));
					} catch (IOException ex) {
						showMessage("Something went wrong saving\n");
					} finally{
						try{
							Objects.requireNonNull(out).close();
						}catch(NullPointerException ex){
							ex.printStackTrace();
						}
					}
				}
			});
			exitGameButton.addActionListener(e -> {
				if(!online){
					setBoard(new Board(TorusUtils.SIZE));
					redraw();
					firstWin = 0;
				}else {
					toggleClientState(ClientStates.LOBBY);
					output.println("EXIT_GAME");
				}
			});
			joinAcceptButton.addActionListener(e->{
				if(online && !Objects.equals(joinRequestComboBox.getSelectedItem(),"No Requests")){
					output.println("CONFIRM_JOIN "+joinRequestComboBox.getSelectedItem());
					joinRequestComboBox.removeItem(joinRequestComboBox.getSelectedItem());
					//deny all other requests
					for(int i = 0; i < joinRequestComboBox.getItemCount(); i++){
						output.println("DENY "+joinRequestComboBox.getItemAt(i));
					}
				}
			});
			makeGameButton.addActionListener(e->{
				if(makeGameButton.getText().equals("Make New Game")){
					if(online && (clientState == ClientStates.LOBBY || clientState == ClientStates.SPECTATE)){
						Object[] options = {"Casual","From File","Ranked"};
						int option = JOptionPane.showOptionDialog(frame,"Create a ranked or casual game?","",JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
						StringBuilder loadString = new StringBuilder();
						if(option == JOptionPane.CLOSED_OPTION){
							return;
						}else{
							option = (option+1)%3;
							if(option == 2){
								File destination = chooseSGF();
								if(destination == null) return;
								lastFile = destination;
								try(BufferedReader load = new BufferedReader(new FileReader(destination))){
									while(load.ready()) {
										loadString.append(load.readLine());
										loadString.append("\n");
									}
								} catch(Exception ex) {
									showMessage("Something went wrong loading\n"+ex.getMessage());
								}
							}
						}
						output.println("MAKE_GAME "+((option+2)%3)+" "+loadString.toString().replace("\n","\t"));
						clientGUI.makeGameButton.setText("Cancel");
						frame.repaint();
						clientGUI.joinRequestComboBox.removeAllItems();
						clientGUI.joinRequestComboBox.addItem("No Requests");
						clientGUI.joinPanel.setVisible(true);
					}
				}else{
					cancelGame();
				}
			});
			//set button press actions with small margins
			Insets noInsets = new Insets(0,0,0,0);
			bBB.addActionListener((e)-> {
				currentBoard.clearProp("GW");
				currentBoard.setProp("GB","2");
				if(Torus.online){
					Dimension gc = TorusUtils.getGCoords(currentBoard);
					output.println("SETPROP GB 2 "+gc.width+" "+gc.height);
				}
				clientGUI.recordPanel.repaint();
			});
			bBB.setMargin(noInsets);

			bB.addActionListener((e)->{
				currentBoard.clearProp("GW");
				currentBoard.setProp("GB","1");
				if(Torus.online){
					Dimension gc = TorusUtils.getGCoords(currentBoard);
					output.println("SETPROP GB 1 "+gc.width+" "+gc.height);
				}
				clientGUI.recordPanel.repaint();
			});
			bB.setMargin(noInsets);

			bC.addActionListener((e)->{
				currentBoard.clearProp("GW");
				currentBoard.clearProp("GB");
				if(Torus.online){
					Dimension gc = TorusUtils.getGCoords(currentBoard);
					output.println("SETPROP GBWC x "+gc.width+" "+gc.height);
				}
				clientGUI.recordPanel.repaint();
			});
			bC.setMargin(noInsets);

			bW.addActionListener((e)->{
				currentBoard.clearProp("GB");
				currentBoard.setProp("GW","1");
				if(Torus.online){
					Dimension gc = TorusUtils.getGCoords(currentBoard);
					output.println("SETPROP GW 1 "+gc.width+" "+gc.height);
				}
				clientGUI.recordPanel.repaint();
			});
			bW.setMargin(noInsets);

			bWW.addActionListener((e)->{
				currentBoard.clearProp("GB");
				currentBoard.setProp("GW","2");
				if(Torus.online){
					Dimension gc = TorusUtils.getGCoords(currentBoard);
					output.println("SETPROP GW 2 "+gc.width+" "+gc.height);
				}
				clientGUI.recordPanel.repaint();
			});
			bWW.setMargin(noInsets);


			//set things up for view mode
			oneByOneView.addActionListener(e->{
				viewMode = ViewMode.ONE_BY_ONE;
				redraw();
			});
			twoByTwoView.addActionListener(e->{
				viewMode = ViewMode.TWO_BY_TWO;
				redraw();
			});
			threeByThreeView.addActionListener(e->{
				viewMode = ViewMode.THREE_BY_THREE;
				redraw();
			});
			
			allowSpectatorCommentsCheckBox.addActionListener(e->{
				output.println("ALLOW_SPECTATOR_COMMENTS "+allowSpectatorCommentsCheckBox.isSelected());
			});
			editCommentTextArea.getDocument().addDocumentListener(new DocumentListener(){
				@Override
				public void insertUpdate(DocumentEvent documentEvent){
					doUpdate();
				}

				@Override
				public void removeUpdate(DocumentEvent documentEvent){
					doUpdate();
				}

				@Override
				public void changedUpdate(DocumentEvent documentEvent){
					//not applicable to plaintext
				}

				private void doUpdate(){
					if(!online && !editCommentTextArea.getProgrammaticChange()){
						if(clientGUI.editCommentTextArea.getText().length()>0) {
							if(currentBoard.getParent() != null) {
								Torus.currentBoard.setProp("C",clientGUI.editCommentTextArea.getText());
							}else{
								Torus.currentBoard.setProp("GC",clientGUI.editCommentTextArea.getText());
							}
						}else{
							if(currentBoard.getParent() != null) {
								Torus.currentBoard.clearProp("C");
							}else{
								Torus.currentBoard.clearProp("GC");
							}
						}
					}
					if(online && !editCommentTextArea.getProgrammaticChange()){
						if(!Torus.commentTimer.isRunning()){ //essentially a debounce, resets the timer after each press such that it will execute code
							Torus.commentTimer.reset();
						}
						Torus.commentTimer.restart();
					}
				}
			});
			loadGameButton.addActionListener(e->{
				if(!online){
					File destination = chooseSGF();
					if(destination != null){
						lastFile = destination;
						StringBuilder fullString = new StringBuilder();
						try(BufferedReader load = new BufferedReader(new FileReader(destination))){
							while(load.ready()) {
								fullString.append(load.readLine());
								fullString.append("\n");
							}
						} catch(Exception ex) {
							showMessage("Something went wrong loading\n"+ex.getMessage());
							return;
						}
						Board loaded = fullString.length()>0 ? TorusUtils.loadSgf(fullString.substring(0,fullString.length()-1)) : null;
						if(loaded == null){
							showMessage("Invalid file, skipping load.");
							return;
						}
						currentBoard = loaded;
						clientGUI.recordPanel.resetPan();
						redraw();
					}
				}
			});
			onlineList.addFocusListener(new FocusListener(){
				@Override
				public void focusGained(FocusEvent e){
					//allow only one to be selected at once
					waitingList.clearSelection();
					inGameList.clearSelection();
					joinGameButton.setVisible(false);
					spectateGameButton.setVisible(false);
				}

				@Override
				public void focusLost(FocusEvent e){

				}
			});
			waitingList.addFocusListener(new FocusListener(){
				@Override
				public void focusGained(FocusEvent e){
					//allow only one to be selected at once
					onlineList.clearSelection();
					inGameList.clearSelection();
					String selectedText = waitingList.getSelectedValue();
					joinGameButton.setVisible(selectedText != null && !selectedText.split(" ")[0].equals(username));
					spectateGameButton.setVisible(false);
				}

				@Override
				public void focusLost(FocusEvent e){

				}
			});
			inGameList.addFocusListener(new FocusListener(){
				@Override
				public void focusGained(FocusEvent e){
					//allow only one to be selected at once
					onlineList.clearSelection();
					waitingList.clearSelection();
					String selectedText = inGameList.getSelectedValue();
					if(selectedText != null) spectateGameButton.setVisible(true);
					joinGameButton.setVisible(false);
				}

				@Override
				public void focusLost(FocusEvent e){

				}
			});
			joinGameButton.addActionListener(e->{
				String selectedText = waitingList.getSelectedValue();
				if(selectedText != null){
					output.println("JOIN "+selectedText.split(" ")[0]);
					joinRequests.add(selectedText.split(" ")[0]);
				}else{
					showMessage("No game selected, cannot join.");
				}
			});
			spectateGameButton.addActionListener(e ->{
				String selectedText = inGameList.getSelectedValue();
				if(selectedText != null && !responseWait && clientState == ClientStates.LOBBY){
					toggleClientState(ClientStates.SPECTATE);
					output.println("SPECTATE "+ selectedText.split(" ")[0]);
				}
			});
			chatTextField.addActionListener((e->{
				String text = chatTextField.getText();
				if(text.length()>0 && text.charAt(0)=='/'){ //is a command
					String[] split = text.split(" ",2);
					String command = split[0].substring(1).toLowerCase(Locale.ROOT); //ignore case and don't include slash
					String parameters = split.length>1?split[1]:"";
					switch(command){
						case "join" -> output.println("LOBBY "+parameters);
						case "list" -> output.println("LIST");
						case "dm", "pm" -> { //private message
							SimpleAttributeSet attributes = new SimpleAttributeSet();
							StyleConstants.setForeground(attributes, Color.black);
							StyleConstants.setItalic(attributes, true);
							Document doc = clientGUI.chatTextPane.getStyledDocument();
							try {
								String[] subsplit = text.split(" ", 3);
								doc.insertString(doc.getLength(), "[" + username + " " + new SimpleDateFormat("HH:mm").format(new Date()) + "] to " + subsplit[1] + ": " + subsplit[2] + "\n", attributes);
							} catch (BadLocationException ex) {
								ex.printStackTrace();
							}
							output.println("CHAT true " + username + " " + Instant.now().getEpochSecond() + " " + parameters);
						}
						default -> { //show help
							SimpleAttributeSet attributes = new SimpleAttributeSet();
							StyleConstants.setForeground(attributes, Color.red);
							Document doc = clientGUI.chatTextPane.getStyledDocument();
							String helpText = "/h, /help: Show this message\n(/dm or /pm) [player] [message]: Privately message \"player\"\n/join (lobby or game): Join either lobby chat or game chat\n/list: List players in current chat\n";
							try {
								if(command.equals("h") || command.equals("help")){
									doc.insertString(doc.getLength(), helpText, attributes);
								}else{
									doc.insertString(doc.getLength(), "Command not recognized.\n", attributes);
									doc.insertString(doc.getLength(), helpText, attributes);
								}
							} catch (BadLocationException ex) {
								ex.printStackTrace();
							}
						}
					}
				}else{
					output.println("CHAT false "+username+" "+ Instant.now().getEpochSecond() +" "+text);
				}
				chatTextField.setText("");

			}));
		}

		//reusable chooser code
		private static File chooseSGF(){
			JFileChooser chooser;
			if(lastFile != null){
				chooser = new JFileChooser(lastFile);
			}else{
				chooser = new JFileChooser();
			}
			chooser.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;
					String name = file.getName();
					return name.endsWith(".sgf");
				}

				@Override
				public String getDescription() {
					return "*.sgf";
				}
			});
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.showOpenDialog(frame);
			return chooser.getSelectedFile();
		}

		private void createUIComponents(){
			joinRequestComboBox = new JComboBox<String>(new String[]{"No Requests"});
			gamePanel = new GamePanel();
			recordPanel = new RecordPanel();
			onlineListModel = new DefaultListModel<String>();
			onlineList = new JList<String>(onlineListModel);
			waitingListModel = new DefaultListModel<String>();
			waitingList = new JList<String>(waitingListModel);
			inGameListModel = new DefaultListModel<String>();
			inGameList = new JList<String>(inGameListModel);


		}

		private JPanel basePanel;
		private JSplitPane upperLowerSplit;
		private JSplitPane recordCommentSplit;
		private JSplitPane commentSplit;
		private JSplitPane gameLobbySplit;
		private JPanel editCommentPanel;
		private JScrollPane displayCommentScrollPane;
		private JScrollPane editCommentScrollPane;
		private JPanel propertyButtonPanel;
		private MyTextArea displayCommentTextArea;
		private MyTextArea editCommentTextArea;
		private JButton bBB;
		private JButton bB;
		private JButton bC;
		private JButton bW;
		private JButton bWW;
		private RecordPanel recordPanel;
		private JPanel lobbyPanel;
		private JPanel gameAndControlPanel;
		private JPanel controlPanel;
		private JPanel viewModePanel;
		private JPanel otherOptionsPanel;
		private JRadioButton oneByOneView;
		private JRadioButton twoByTwoView;
		private JRadioButton threeByThreeView;
		private JCheckBox allowSpectatorCommentsCheckBox;
		private JCheckBox showNotificationsCheckbox;
		private JButton syncButton;
		private JButton saveButton;
		private JButton exitGameButton;
		private JPanel joinPanel;
		private JComboBox<String> joinRequestComboBox;
		private JButton joinAcceptButton;
		private GamePanel gamePanel;
		private JButton makeGameButton;
		private JPanel gamePanelSuper;
		private JPanel recordPanelSuper;
		private JPanel lobbyBottomPanel;
		private JButton loadGameButton;
		private JList<String> onlineList;
		private DefaultListModel<String> onlineListModel;
		private JList<String> waitingList;
		private DefaultListModel<String> waitingListModel;
		private JList<String> inGameList;
		private DefaultListModel<String> inGameListModel;
		private JButton spectateGameButton;
		private JButton joinGameButton;
		private JPanel lobbySubPanel;
		private JPanel onlineSuperPanel;
		private JScrollPane onlineScrollPane;
		private JPanel waitingSuperPanel;
		private JScrollPane waitingScrollPane;
		private JPanel inGameSuperPanel;
		private JScrollPane inGameScrollPane;
		private JSplitPane chatLobbySplit;
		private JPanel chatPanel;
		private JTextField chatTextField;
		private JScrollPane chatScrollPane;
		private JTextPane chatTextPane;

		/**
		 * Method generated by IntelliJ IDEA GUI Designer
		 * >>> IMPORTANT!! <<<
		 * DO NOT edit this method OR call it in your code!
		 *
		 * @noinspection ALL
		 */
		private void $$$setupUI$$$() {
			createUIComponents();
			basePanel = new JPanel();
			basePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			basePanel.setPreferredSize(new Dimension(1920, 1080));
			basePanel.setRequestFocusEnabled(true);
			basePanel.putClientProperty("html.disable", Boolean.FALSE);
			upperLowerSplit = new JSplitPane();
			upperLowerSplit.setDividerLocation(700);
			upperLowerSplit.setEnabled(true);
			upperLowerSplit.setOrientation(0);
			basePanel.add(upperLowerSplit, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
			recordCommentSplit = new JSplitPane();
			recordCommentSplit.setDividerLocation(500);
			upperLowerSplit.setRightComponent(recordCommentSplit);
			commentSplit = new JSplitPane();
			commentSplit.setDividerLocation(250);
			recordCommentSplit.setLeftComponent(commentSplit);
			editCommentPanel = new JPanel();
			editCommentPanel.setLayout(new BorderLayout(0, 0));
			commentSplit.setLeftComponent(editCommentPanel);
			propertyButtonPanel = new JPanel();
			propertyButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			propertyButtonPanel.setPreferredSize(new Dimension(150, 35));
			editCommentPanel.add(propertyButtonPanel, BorderLayout.SOUTH);
			bBB = new JButton();
			bBB.setHorizontalAlignment(0);
			bBB.setIconTextGap(0);
			bBB.setMaximumSize(new Dimension(10000, 10000));
			bBB.setMinimumSize(new Dimension(10, 10));
			bBB.setPreferredSize(new Dimension(48, 35));
			bBB.setText("BB");
			propertyButtonPanel.add(bBB);
			bB = new JButton();
			bB.setIconTextGap(0);
			bB.setMaximumSize(new Dimension(10000, 10000));
			bB.setMinimumSize(new Dimension(10, 10));
			bB.setPreferredSize(new Dimension(48, 35));
			bB.setText("B");
			propertyButtonPanel.add(bB);
			bC = new JButton();
			bC.setHorizontalTextPosition(11);
			bC.setIconTextGap(0);
			bC.setMaximumSize(new Dimension(10000, 10000));
			bC.setMinimumSize(new Dimension(10, 10));
			bC.setPreferredSize(new Dimension(48, 35));
			bC.setText("clear");
			propertyButtonPanel.add(bC);
			bW = new JButton();
			bW.setIconTextGap(0);
			bW.setMaximumSize(new Dimension(10000, 10000));
			bW.setMinimumSize(new Dimension(10, 10));
			bW.setPreferredSize(new Dimension(48, 35));
			bW.setText("W");
			propertyButtonPanel.add(bW);
			bWW = new JButton();
			bWW.setActionCommand("Button");
			bWW.setIconTextGap(0);
			bWW.setInheritsPopupMenu(false);
			bWW.setMaximumSize(new Dimension(10000, 10000));
			bWW.setMinimumSize(new Dimension(10, 10));
			bWW.setPreferredSize(new Dimension(48, 35));
			bWW.setText("WW");
			propertyButtonPanel.add(bWW);
			editCommentScrollPane = new JScrollPane();
			editCommentPanel.add(editCommentScrollPane, BorderLayout.CENTER);
			editCommentTextArea = new MyTextArea();
			editCommentTextArea.setLineWrap(true);
			editCommentScrollPane.setViewportView(editCommentTextArea);
			displayCommentScrollPane = new JScrollPane();
			displayCommentScrollPane.setHorizontalScrollBarPolicy(31);
			displayCommentScrollPane.setVerticalScrollBarPolicy(22);
			commentSplit.setRightComponent(displayCommentScrollPane);
			displayCommentTextArea = new MyTextArea();
			displayCommentTextArea.setEditable(false);
			displayCommentScrollPane.setViewportView(displayCommentTextArea);
			recordPanelSuper = new JPanel();
			recordPanelSuper.setLayout(new BorderLayout(0, 0));
			recordCommentSplit.setRightComponent(recordPanelSuper);
			gameLobbySplit = new JSplitPane();
			gameLobbySplit.setDividerLocation(900);
			upperLowerSplit.setLeftComponent(gameLobbySplit);
			gameAndControlPanel = new JPanel();
			gameAndControlPanel.setLayout(new BorderLayout(0, 0));
			gameLobbySplit.setLeftComponent(gameAndControlPanel);
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			gameAndControlPanel.add(controlPanel, BorderLayout.WEST);
			viewModePanel = new JPanel();
			viewModePanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			GridBagConstraints gbc;
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.BOTH;
			controlPanel.add(viewModePanel, gbc);
			viewModePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), "View Mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, $$$getFont$$$(null, -1, -1, viewModePanel.getFont()), null));
			twoByTwoView = new JRadioButton();
			twoByTwoView.setSelected(true);
			twoByTwoView.setText("2x2 View");
			viewModePanel.add(twoByTwoView, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			threeByThreeView = new JRadioButton();
			threeByThreeView.setText("3x3 View");
			viewModePanel.add(threeByThreeView, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			oneByOneView = new JRadioButton();
			oneByOneView.setText("1x1 View");
			viewModePanel.add(oneByOneView, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			final JPanel panel1 = new JPanel();
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.VERTICAL;
			controlPanel.add(panel1, gbc);
			otherOptionsPanel = new JPanel();
			otherOptionsPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.fill = GridBagConstraints.BOTH;
			controlPanel.add(otherOptionsPanel, gbc);
			otherOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), "Other Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, $$$getFont$$$(null, -1, -1, otherOptionsPanel.getFont()), null));
			allowSpectatorCommentsCheckBox = new JCheckBox();
			allowSpectatorCommentsCheckBox.setText("Allow Spectator Comments");
			otherOptionsPanel.add(allowSpectatorCommentsCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			showNotificationsCheckbox = new JCheckBox();
			showNotificationsCheckbox.setText("Move Notifications");
			otherOptionsPanel.add(showNotificationsCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			syncButton = new JButton();
			syncButton.setText("Return");
			otherOptionsPanel.add(syncButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			saveButton = new JButton();
			saveButton.setText("Save Game");
			otherOptionsPanel.add(saveButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			exitGameButton = new JButton();
			exitGameButton.setText("Concede Game");
			otherOptionsPanel.add(exitGameButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			loadGameButton = new JButton();
			loadGameButton.setText("Load Game");
			loadGameButton.setVisible(false);
			otherOptionsPanel.add(loadGameButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			final JPanel panel2 = new JPanel();
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.VERTICAL;
			controlPanel.add(panel2, gbc);
			final JPanel panel3 = new JPanel();
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.VERTICAL;
			controlPanel.add(panel3, gbc);
			gamePanelSuper = new JPanel();
			gamePanelSuper.setLayout(new BorderLayout(0, 0));
			gameAndControlPanel.add(gamePanelSuper, BorderLayout.CENTER);
			chatLobbySplit = new JSplitPane();
			chatLobbySplit.setDividerLocation(250);
			chatLobbySplit.setDividerSize(10);
			gameLobbySplit.setRightComponent(chatLobbySplit);
			lobbyPanel = new JPanel();
			lobbyPanel.setLayout(new BorderLayout(0, 0));
			chatLobbySplit.setRightComponent(lobbyPanel);
			lobbyBottomPanel = new JPanel();
			lobbyBottomPanel.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
			lobbyPanel.add(lobbyBottomPanel, BorderLayout.SOUTH);
			makeGameButton = new JButton();
			makeGameButton.setContentAreaFilled(true);
			makeGameButton.setText("Make New Game");
			lobbyBottomPanel.add(makeGameButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
			joinPanel = new JPanel();
			joinPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
			joinPanel.setEnabled(true);
			joinPanel.setVisible(false);
			lobbyBottomPanel.add(joinPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
			joinPanel.add(joinRequestComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			joinAcceptButton = new JButton();
			joinAcceptButton.setText("Accept");
			joinPanel.add(joinAcceptButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			final Spacer spacer1 = new Spacer();
			lobbyBottomPanel.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
			final Spacer spacer2 = new Spacer();
			lobbyBottomPanel.add(spacer2, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
			joinGameButton = new JButton();
			joinGameButton.setText("Join Game");
			lobbyBottomPanel.add(joinGameButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			spectateGameButton = new JButton();
			spectateGameButton.setText("Spectate Game");
			lobbyBottomPanel.add(spectateGameButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			lobbySubPanel = new JPanel();
			lobbySubPanel.setLayout(new GridBagLayout());
			lobbyPanel.add(lobbySubPanel, BorderLayout.CENTER);
			onlineSuperPanel = new JPanel();
			onlineSuperPanel.setLayout(new BorderLayout(0, 0));
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			lobbySubPanel.add(onlineSuperPanel, gbc);
			onlineScrollPane = new JScrollPane();
			onlineScrollPane.setHorizontalScrollBarPolicy(30);
			onlineScrollPane.setMinimumSize(new Dimension(0, 0));
			onlineScrollPane.setPreferredSize(new Dimension(0, 0));
			onlineScrollPane.setVerticalScrollBarPolicy(20);
			onlineSuperPanel.add(onlineScrollPane, BorderLayout.CENTER);
			onlineList.setAlignmentX(0.5f);
			onlineList.setForeground(new Color(-12828863));
			onlineList.setSelectionMode(0);
			onlineList.setVisibleRowCount(8);
			onlineScrollPane.setViewportView(onlineList);
			waitingSuperPanel = new JPanel();
			waitingSuperPanel.setLayout(new BorderLayout(0, 0));
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			lobbySubPanel.add(waitingSuperPanel, gbc);
			waitingScrollPane = new JScrollPane();
			waitingScrollPane.setHorizontalScrollBarPolicy(30);
			waitingScrollPane.setPreferredSize(new Dimension(14, 15));
			waitingSuperPanel.add(waitingScrollPane, BorderLayout.CENTER);
			waitingList.setForeground(new Color(-12828863));
			waitingScrollPane.setViewportView(waitingList);
			inGameSuperPanel = new JPanel();
			inGameSuperPanel.setLayout(new BorderLayout(0, 0));
			gbc = new GridBagConstraints();
			gbc.gridx = 2;
			gbc.gridy = 0;
			gbc.weightx = 2.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			lobbySubPanel.add(inGameSuperPanel, gbc);
			inGameScrollPane = new JScrollPane();
			inGameScrollPane.setHorizontalScrollBarPolicy(30);
			inGameScrollPane.setPreferredSize(new Dimension(14, 15));
			inGameSuperPanel.add(inGameScrollPane, BorderLayout.CENTER);
			inGameList.setForeground(new Color(-12828863));
			inGameScrollPane.setViewportView(inGameList);
			chatPanel = new JPanel();
			chatPanel.setLayout(new BorderLayout(0, 0));
			chatLobbySplit.setLeftComponent(chatPanel);
			chatTextField = new JTextField();
			chatTextField.setMinimumSize(new Dimension(30, 30));
			chatTextField.setPreferredSize(new Dimension(50, 30));
			chatPanel.add(chatTextField, BorderLayout.SOUTH);
			chatScrollPane = new JScrollPane();
			chatPanel.add(chatScrollPane, BorderLayout.CENTER);
			chatTextPane = new JTextPane();
			chatTextPane.setEditable(false);
			chatScrollPane.setViewportView(chatTextPane);
			final ButtonGroup buttonGroup;
			buttonGroup = new ButtonGroup();
			buttonGroup.add(twoByTwoView);
			buttonGroup.add(threeByThreeView);
			buttonGroup.add(oneByOneView);
		}

		/**
		 * @noinspection ALL
		 */
		public JComponent $$$getRootComponent$$$() {
			return basePanel;
		}

		/**
		 * @noinspection ALL
		 */
		private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
			if (currentFont == null) return null;
			String resultName;
			if (fontName == null) {
				resultName = currentFont.getName();
			} else {
				Font testFont = new Font(fontName, Font.PLAIN, 10);
				if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
					resultName = fontName;
				} else {
					resultName = currentFont.getName();
				}
			}
			Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
			boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
			Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
			return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
		}

	}

	static class MyCommentTimer extends Timer implements ActionListener{
		int force;
		String loadString;
		Board commentBoard;
		int jumpx, jumpy;
		boolean doJumpQuery;

		public MyCommentTimer(int delay){
			super(delay,null);
			this.addActionListener(this);
			this.force = -1;
			this.loadString = "";
			this.commentBoard = currentBoard;
			this.doJumpQuery = false;
		}

		void reset(){
			this.force = -1;
			this.loadString = "";
			this.commentBoard = currentBoard;
			this.doJumpQuery = false;
		}

		void commentTimerAction(){
			Dimension gc = TorusUtils.getGCoords(currentBoard);
			if(!clientGUI.editCommentTextArea.getText().equals(oldComment)){ //don't send if no change
				output.println("COMMENT "+gc.width+" "+gc.height+" "+clientGUI.editCommentTextArea.getText().replace('\n','\t'));
				oldComment = clientGUI.editCommentTextArea.getText();
			}
			if(doJumpQuery){
				jumpQuery(jumpx,jumpy);
			}else if(!loadString.isEmpty()){ //only when a board arrived while the timer ran
				jumpToLoaded(force, loadString, commentBoard);
			}
		}
		
		void setJump(int newForce, String sgf){
			if(newForce > force){
				force = newForce;
			}
			this.loadString = sgf;
		}

		@Override
		public void actionPerformed(ActionEvent e){
			commentTimerAction();
		}

		public void setJumpQuery(int x, int y) {
			jumpx = x;
			jumpy = y;
			doJumpQuery = true;
		}
	}
}
