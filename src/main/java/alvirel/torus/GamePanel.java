package alvirel.torus;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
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
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The board: the 9x9 grid drawn Torus.getViewMode().toSize() times across and
 * down so the wrap shows. A click plays there, hovering shows where a stone
 * would go, and captured stones fade out.
 */
class GamePanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener{

	private static final Color BOARD_COLOR = new Color(222,184,110);
	private static final Color BOARD_COLOR_ALT = new Color(208,170,96); //every other copy of the grid
	private static final int FADE_TIME = 600; //milliseconds a captured stone takes to fade out

	private record Fade(int x, int y, boolean black, long start){}

	private final ArrayList<Fade> fades = new ArrayList<>(); //locked on itself, Torus may add from its network thread
	private final Timer fadeTimer = new Timer(30, e -> fadeStep());
	private int hoverX = -1, hoverY = -1; //point of the repeated grid under the mouse, -1 when none

	GamePanel(){
		setFocusable(true);
	}

	//points across the repeated grid
	private int points(){
		return TorusUtils.SIZE*Torus.getViewMode().toSize();
	}

	//pixels between two points
	private int cell(){
		return Math.max(1, Math.min(getWidth(), getHeight())/points());
	}

	private int offsetX(){
		return (getWidth()-cell()*points())/2;
	}

	private int offsetY(){
		return (getHeight()-cell()*points())/2;
	}

	/**
	 * A stone's diameter in pixels.
	 */
	int getPieceSize(){
		int cell = cell();
		return Math.max(1, cell-Math.max(1, cell/12));
	}

	/**
	 * The left edge in pixels of the stone at column x (0..9*size-1) of the repeated grid.
	 */
	int convertAnimX(int x){
		return offsetX()+cell()*x+(cell()-getPieceSize())/2;
	}

	/**
	 * The top edge in pixels of the stone at row y (0..9*size-1) of the repeated grid.
	 */
	int convertAnimY(int y){
		return offsetY()+cell()*y+(cell()-getPieceSize())/2;
	}

	/**
	 * Fades out a removed stone of the given colour (true black) at point (x, y) of the repeated grid.
	 */
	void addAnimation(int x, int y, boolean color){
		synchronized(fades){
			fades.add(new Fade(x, y, color, System.currentTimeMillis()));
		}
		fadeTimer.start(); //does nothing if already running
		repaint();
	}

	private void fadeStep(){
		long now = System.currentTimeMillis();
		synchronized(fades){
			fades.removeIf(f -> now-f.start() >= FADE_TIME);
			if(fades.isEmpty()) fadeTimer.stop();
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Torus.getViewMode().toSize();
		int n = TorusUtils.SIZE*size;
		int cell = cell();
		int ox = offsetX();
		int oy = offsetY();
		int piece = getPieceSize();

		//the copies of the grid, every other one a little darker
		for(int tx = 0; tx < size; tx++){
			for(int ty = 0; ty < size; ty++){
				g2.setColor((tx+ty)%2 == 0 ? BOARD_COLOR : BOARD_COLOR_ALT);
				g2.fillRect(ox+tx*TorusUtils.SIZE*cell, oy+ty*TorusUtils.SIZE*cell, TorusUtils.SIZE*cell, TorusUtils.SIZE*cell);
			}
		}
		//lines run to the edges: they go on round the torus
		g2.setColor(Color.BLACK);
		for(int i = 0; i < n; i++){
			int c = cell*i+cell/2;
			g2.drawLine(ox+c, oy, ox+c, oy+cell*n-1);
			g2.drawLine(ox, oy+c, ox+cell*n-1, oy+c);
		}

		//stones
		for(int x = 0; x < n; x++){
			for(int y = 0; y < n; y++){
				int state = Torus.getCurrentBoardState(x%TorusUtils.SIZE, y%TorusUtils.SIZE);
				if(state != 0) drawStone(g2, convertAnimX(x), convertAnimY(y), piece, state == 1, 1f);
			}
		}

		//last move
		int lx = Torus.getLastPlayedX();
		int ly = Torus.getLastPlayedY();
		if(lx >= 0 && ly >= 0){
			g2.setColor(Color.RED);
			g2.setStroke(new BasicStroke(Math.max(1, piece/14f)));
			int d = piece/2;
			for(int sx = 0; sx < size; sx++){
				for(int sy = 0; sy < size; sy++){
					g2.drawOval(convertAnimX(sx*TorusUtils.SIZE+lx)+(piece-d)/2, convertAnimY(sy*TorusUtils.SIZE+ly)+(piece-d)/2, d, d);
				}
			}
			g2.setStroke(new BasicStroke());
		}

		//where a stone would go, at every copy of the point
		if(hoverX >= 0 && hoverX < n && hoverY >= 0 && hoverY < n && canPlay()){
			boolean color = Torus.getOnline() ? Torus.getMyColor() : Torus.getCurrentBoardTurn();
			if(!Torus.check(color, hoverX%TorusUtils.SIZE, hoverY%TorusUtils.SIZE).getKey()){
				for(int sx = 0; sx < size; sx++){
					for(int sy = 0; sy < size; sy++){
						drawStone(g2, convertAnimX(sx*TorusUtils.SIZE+hoverX%TorusUtils.SIZE), convertAnimY(sy*TorusUtils.SIZE+hoverY%TorusUtils.SIZE), piece, color, 0.5f);
					}
				}
			}
		}

		//captured stones fading out
		long now = System.currentTimeMillis();
		synchronized(fades){
			for(Fade f : fades){
				float alpha = 1f-(now-f.start())/(float)FADE_TIME;
				if(alpha > 0 && f.x() < n && f.y() < n){
					drawStone(g2, convertAnimX(f.x()), convertAnimY(f.y()), piece, f.black(), alpha);
				}
			}
		}
	}

	private void drawStone(Graphics2D g2, int px, int py, int d, boolean black, float alpha){
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.setColor(black ? Color.BLACK : Color.WHITE);
		g2.fillOval(px, py, d, d);
		g2.setColor(Color.BLACK);
		g2.drawOval(px, py, d-1, d-1);
		g2.setComposite(AlphaComposite.SrcOver);
	}

	//whether a click would be taken now (the move itself may still be refused)
	private boolean canPlay(){
		return !Torus.getLock() && Torus.getCanClick() && Torus.getCurrentBoardWin() == 0;
	}

	//point of the repeated grid at a pixel, -1 when off the grid
	private int toPoint(int pixel, int offset){
		if(pixel < offset) return -1;
		int p = (pixel-offset)/cell();
		return p < points() ? p : -1;
	}

	private void setHover(MouseEvent e){
		int x = toPoint(e.getX(), offsetX());
		int y = toPoint(e.getY(), offsetY());
		if(x < 0 || y < 0){
			x = -1;
			y = -1;
		}
		if(x != hoverX || y != hoverY){
			hoverX = x;
			hoverY = y;
			repaint();
		}
	}

	@Override
	public void mousePressed(MouseEvent e){
		requestFocusInWindow(); //so the record's keys work from here
	}

	@Override
	public void mouseReleased(MouseEvent e){
		if(!SwingUtilities.isLeftMouseButton(e) || Torus.getLock() || !Torus.getCanClick()) return;
		int x = toPoint(e.getX(), offsetX());
		int y = toPoint(e.getY(), offsetY());
		if(x >= 0 && y >= 0){
			Torus.addPiece(x%TorusUtils.SIZE, y%TorusUtils.SIZE);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e){
		setHover(e);
	}

	@Override
	public void mouseDragged(MouseEvent e){
		setHover(e);
	}

	@Override
	public void mouseExited(MouseEvent e){
		hoverX = -1;
		hoverY = -1;
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e){
	}

	@Override
	public void mouseEntered(MouseEvent e){
	}

	@Override
	public void keyReleased(KeyEvent e){
		Torus.passKeyReleaseToRecord(e);
	}

	@Override
	public void keyPressed(KeyEvent e){
	}

	@Override
	public void keyTyped(KeyEvent e){
	}
}
