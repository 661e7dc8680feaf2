package alvirel.torus;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The record: every board of the game tree at its game coordinates
 * (TorusUtils.getGCoords), joined to its parent. Click a board to go there,
 * drag to pan, arrow keys to walk the tree.
 */
class RecordPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener{

	private static final int STONE = 2*Torus.FONTSIZE+2; //a node's diameter in pixels
	private static final int STEP = STONE+10; //pixels from one node to the next
	private static final int MARGIN = 10;
	private static final int MARK = STONE/4; //size of the GB/GW and comment marks
	private static final Color CURRENT_COLOR = new Color(110,170,255);
	private static final Color COMMENT_COLOR = new Color(0,150,60);

	private record Node(Board board, int gx, int gy, int pgx, int pgy){}

	private int panX = 0, panY = 0; //pixel offset of the tree, never positive
	private int dragX, dragY; //last mouse position while dragging
	private int maxGx = 0, maxGy = 0; //extent of the tree at the last paint

	RecordPanel(){
		setFocusable(true);
		setBackground(new Color(235,215,170));
	}

	//lays out the subtree of board in the same order as TorusUtils.getGCoords, returns the last row it used
	private int layout(Board board, int gx, int gy, int pgx, int pgy, ArrayList<Node> nodes){
		nodes.add(new Node(board, gx, gy, pgx, pgy));
		int row = gy;
		for(int i = 0; i < board.getChildrenNum(); i++){
			if(i > 0) row++;
			row = layout(board.getChild(i), gx+1, row, gx, gy, nodes);
		}
		return row;
	}

	private int screenX(int gx){
		return MARGIN+gx*STEP+panX;
	}

	private int screenY(int gy){
		return MARGIN+gy*STEP+panY;
	}

	@Override
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Board current = Torus.currentBoard;
		Board root = current;
		while(root.getParent() != null){
			root = root.getParent();
		}
		ArrayList<Node> nodes = new ArrayList<>();
		layout(root, 0, 0, 0, 0, nodes);

		//lines to the parents: down the parent's column, then across to the child
		g2.setColor(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(2));
		int half = STONE/2;
		maxGx = 0;
		maxGy = 0;
		for(Node n : nodes){
			maxGx = Math.max(maxGx, n.gx());
			maxGy = Math.max(maxGy, n.gy());
			if(n.board().getParent() == null) continue;
			int px = screenX(n.pgx())+half;
			int py = screenY(n.pgy())+half;
			int cx = screenX(n.gx())+half;
			int cy = screenY(n.gy())+half;
			int bend = Math.max(py, cy-STEP);
			g2.drawLine(px, py, px, bend);
			g2.drawLine(px, bend, cx, cy);
		}

		g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Torus.FONTSIZE));
		FontMetrics fm = g2.getFontMetrics();
		for(Node n : nodes){
			Board b = n.board();
			int x = screenX(n.gx());
			int y = screenY(n.gy());
			if(b.equals(current)){
				g2.setColor(CURRENT_COLOR);
				g2.fillRoundRect(x-4, y-4, STONE+8, STONE+8, 10, 10);
			}
			if(b.getParent() == null){
				//the root: an empty node
				g2.setColor(getBackground());
				g2.fillOval(x, y, STONE, STONE);
				g2.setColor(Color.DARK_GRAY);
				g2.drawOval(x+1, y+1, STONE-2, STONE-2);
			}else{
				boolean black = !b.getTurn(); //the colour that moved
				g2.setColor(black ? Color.BLACK : Color.WHITE);
				g2.fillOval(x, y, STONE, STONE);
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(1));
				g2.drawOval(x, y, STONE-1, STONE-1);
				//move number
				String number = String.valueOf(n.gx());
				g2.setColor(black ? Color.WHITE : Color.BLACK);
				g2.drawString(number, x+(STONE-fm.stringWidth(number))/2, y+(STONE-fm.getHeight())/2+fm.getAscent());
			}
			//the server's current board
			if(b.hasProp("CM")){
				g2.setColor(Color.RED);
				g2.setStroke(new BasicStroke(2));
				g2.drawOval(x-2, y-2, STONE+3, STONE+3);
			}
			//good for black (black squares) or white (white squares), two for very good
			if(b.hasProp("GB")) drawGoodMarks(g2, x, y, Color.BLACK, b.getProp("GB").get(1));
			if(b.hasProp("GW")) drawGoodMarks(g2, x, y, Color.WHITE, b.getProp("GW").get(1));
			//a comment: a green dot
			if(b.hasProp("C")){
				g2.setColor(COMMENT_COLOR);
				g2.fillOval(x+STONE-MARK, y+STONE-MARK, MARK+1, MARK+1);
				g2.setColor(Color.WHITE);
				g2.setStroke(new BasicStroke(1));
				g2.drawOval(x+STONE-MARK, y+STONE-MARK, MARK+1, MARK+1);
			}
		}
		g2.setStroke(new BasicStroke());
	}

	//one or two ("2") small squares above the top right of a node, clear of the stone
	private void drawGoodMarks(Graphics2D g2, int x, int y, Color fill, String value){
		int count = "2".equals(value) ? 2 : 1;
		g2.setStroke(new BasicStroke(1));
		for(int i = 0; i < count; i++){
			int mx = x+STONE-MARK-i*(MARK+2);
			g2.setColor(fill);
			g2.fillRect(mx, y-MARK+1, MARK, MARK);
			g2.setColor(Color.BLACK);
			g2.drawRect(mx, y-MARK+1, MARK, MARK);
		}
	}

	/**
	 * Pans so the current board is in view, if it is not already.
	 */
	void resetPan(){
		if(getWidth() <= 0 || getHeight() <= 0) return; //not laid out yet
		Dimension gc = TorusUtils.getGCoords(Torus.currentBoard);
		int x = screenX(gc.width);
		int y = screenY(gc.height);
		if(x < 0 || x+STEP > getWidth()){
			panX = Math.min(0, getWidth()/2-MARGIN-gc.width*STEP-STONE/2);
		}
		if(y < 0 || y+STEP > getHeight()){
			panY = Math.min(0, getHeight()/2-MARGIN-gc.height*STEP-STONE/2);
		}
		repaint();
	}

	//the board under a pixel, null if none
	private Board boardAt(int px, int py){
		int gx = Math.floorDiv(px-MARGIN-panX, STEP);
		int gy = Math.floorDiv(py-MARGIN-panY, STEP);
		if(gx < 0 || gy < 0 || px-screenX(gx) > STONE || py-screenY(gy) > STONE) return null;
		return TorusUtils.traverseToGCoords(Torus.currentBoard, gx, gy);
	}

	@Override
	public void mouseClicked(MouseEvent e){
		Board b = boardAt(e.getX(), e.getY());
		if(b == null) return;
		if(Torus.getOnline() && e.getClickCount() == 2){
			Dimension gc = TorusUtils.getGCoords(b);
			Torus.requestJump(b, gc.width, gc.height);
		}else{
			Torus.setBoard(b);
		}
	}

	@Override
	public void mousePressed(MouseEvent e){
		requestFocusInWindow();
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e){
		int maxPanX = maxGx*STEP;
		int maxPanY = maxGy*STEP;
		panX = (int)TorusUtils.clamp(panX+e.getX()-dragX, -maxPanX, 0);
		panY = (int)TorusUtils.clamp(panY+e.getY()-dragY, -maxPanY, 0);
		dragX = e.getX();
		dragY = e.getY();
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e){
	}

	@Override
	public void mouseEntered(MouseEvent e){
	}

	@Override
	public void mouseExited(MouseEvent e){
	}

	@Override
	public void mouseMoved(MouseEvent e){
	}

	@Override
	public void keyReleased(KeyEvent e){
		Board b = Torus.currentBoard;
		Board parent = b.getParent();
		switch(e.getKeyCode()){
			case KeyEvent.VK_LEFT -> Torus.setBoard(parent);
			case KeyEvent.VK_RIGHT -> {
				if(b.hasChildren()) Torus.setBoard(b.getChild(0));
			}
			case KeyEvent.VK_UP, KeyEvent.VK_DOWN -> {
				if(parent == null) return;
				int i = 0;
				while(i < parent.getChildrenNum() && !parent.getChild(i).equals(b)){
					i++;
				}
				i += e.getKeyCode() == KeyEvent.VK_UP ? -1 : 1;
				if(i >= 0 && i < parent.getChildrenNum()) Torus.setBoard(parent.getChild(i));
			}
			default -> {
				return;
			}
		}
		resetPan();
	}

	@Override
	public void keyPressed(KeyEvent e){
	}

	@Override
	public void keyTyped(KeyEvent e){
	}
}
