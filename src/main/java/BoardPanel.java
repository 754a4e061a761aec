/*
 * Shows a chess problem in a Swing layered pane: a board image on layer 0 and 32 draggable piece
 * labels on layer 1, with square[] mapping each of the 64 squares (0 is a8, 63 is h1) to a label
 * index or -1. setPosition loads a 64-character position and a semicolon-separated move list and
 * enables input. A user's drag is accepted only if it matches the list entry at PROG. After an
 * accepted move, input is blocked and, a second later, moveEngine plays the next entry on the
 * event thread with a Swing Timer animation and re-enables input. Piece colour and kind are read
 * from each label's icon description, such as "wp" or "bk".
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BoardPanel extends JLayeredPane {

	/**
	 * Labels 0-7 hold the black back rank, 8-15 the black pawns, 16-23 the white back rank and
	 * 24-31 the white pawns, so an index below 16 means a black piece; captured labels stay in the
	 * array and are parked off the board.
	 */
	private JLabel piece[] = new JLabel[32];
	private JLabel labelBoard;
	/**
	 * Pixel position of the square last hit by xyToSquareNumber, which mouseReleased uses to snap
	 * a dropped label onto its square.
	 */
	private int relocX;
	private int relocY;
	/**
	 * Board indexes of the move in progress, -1 when none; movePiece, moveKnight, moveCastle,
	 * moveEnPassant and movePassant read these fields instead of taking parameters, so they must
	 * be set before those calls.
	 */
	private int squareFromMove;
	private int squareToMove;
	/**
	 * Label location at mouse press, restored by clearMove when a drop is refused.
	 */
	private int oldX;
	private int oldY;
	/**
	 * Maps each square to a label index, -1 for empty; row 0 is rank 8 and column 0 is file a
	 * whatever the orientation, which only affects pixel positions.
	 */
	private int square[] = new int[64];
	private String PATH;
	private String MOV;
	/**
	 * Gates all three mouse handlers; it stays false until setPosition runs and again while a
	 * reply move is pending.
	 */
	private boolean think = false;
	/**
	 * Pawn icons are kept aside so startPosition and setPosition can reset pawn labels whose icons
	 * a promotion replaced.
	 */
	private ImageIcon pawnW;
	private ImageIcon pawnB;
	private ChessProblem chess;
	public boolean animation = false;

	private boolean whiteFromBottom = true;

	/**
	 * Odd when white is to move and even when black is; both the user's move and moveEngine
	 * increase it.
	 */
	public int TURN;
	/**
	 * Index into the move list of the next expected move, counting the moves of both sides.
	 */
	public int PROG;

	private static final long serialVersionUID = 1L;

	/* ------------------------------------------------------------------------ */

	public BoardPanel(ChessProblem chess) {
		this.chess = chess;

		PATH = System.getProperty("user.dir") + File.separator;

		FileFilter ff = new FileFilter() {
			public boolean accept(File file) {
				return file.getName().toLowerCase().endsWith(".gif");
			}
		};

		// Only .gif files in the images folder are loaded, sorted by name, because the slot
		// numbers used below depend on that order.
		File[] imgFalder = new File(PATH + "images").listFiles(ff);
		Arrays.sort(imgFalder);

		labelBoard = new JLabel();
		labelBoard.setSize(680, 685);
		labelBoard.setLocation(0, 0);
		add(labelBoard, 0, 0);
		labelBoard.setOpaque(true);
		labelBoard.setBackground(new Color(132, 32, 30));

		// Images are indexed in the name order of the files; a file that fails to read does not
		// advance x, so every later image shifts down one slot.
		BufferedImage myPicture[] = new BufferedImage[12];
		int x = 0;
		for (File sortFile : imgFalder) {
			try {
				myPicture[x] = ImageIO.read(sortFile);
				x++;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Every label starts with slot 3, the image also used for black pawns, and gets its own
		// MouseHandler, so each keeps its own drag offset.
		for (int i = 0; i < 32; i++) {
			piece[i] = new JLabel();
			piece[i].setIcon(new ImageIcon(myPicture[3]));
			piece[i].setSize(piece[i].getPreferredSize());

			MouseHandler mouseHandler = new MouseHandler();
			piece[i].addMouseListener(mouseHandler);
			piece[i].addMouseMotionListener(mouseHandler);
			add(piece[i], 1, 0);
		}

		// The description set here is the piece code that the move checks read back through the
		// icon's toString: first letter colour, second letter kind.
		piece[0].setIcon(new ImageIcon(myPicture[5], "br"));
		piece[7].setIcon(new ImageIcon(myPicture[5], "br"));
		piece[1].setIcon(new ImageIcon(myPicture[2], "bn"));
		piece[6].setIcon(new ImageIcon(myPicture[2], "bn"));
		piece[2].setIcon(new ImageIcon(myPicture[0], "bb"));
		piece[5].setIcon(new ImageIcon(myPicture[0], "bb"));
		piece[4].setIcon(new ImageIcon(myPicture[1], "bk"));
		piece[3].setIcon(new ImageIcon(myPicture[4], "bq"));

		piece[16].setIcon(new ImageIcon(myPicture[11], "wr"));
		piece[23].setIcon(new ImageIcon(myPicture[11], "wr"));
		piece[17].setIcon(new ImageIcon(myPicture[8], "wn"));
		piece[22].setIcon(new ImageIcon(myPicture[8], "wn"));
		piece[18].setIcon(new ImageIcon(myPicture[6], "wb"));
		piece[21].setIcon(new ImageIcon(myPicture[6], "wb"));
		piece[20].setIcon(new ImageIcon(myPicture[7], "wk"));
		piece[19].setIcon(new ImageIcon(myPicture[10], "wq"));

		pawnW = new ImageIcon(myPicture[9], "wp");
		pawnB = new ImageIcon(myPicture[3], "bp");

		startPosition();

	}

	/* ------------------------------------------------------------------------ */

	public void startPosition() {

		// Clears the board and the move counters before placing the standard array; TURN 1 means
		// white moves first.
		Arrays.fill(square, -1);
		squareFromMove = -1;
		squareToMove = -1;
		TURN = 1;
		PROG = 0;

		// Black labels go to rows 0 and 1 and white ones to rows 6 and 7; for example square 56
		// (a1) gets label 16, a white rook. Pawn icons are reset because a promoted pawn label
		// keeps its new icon.
		for (int m = 0; m < 8; m++) {
			square[m] = m;
			square[m + 8] = m + 8;
			square[m + 48] = m + 24;
			square[m + 56] = m + 16;

			// black pawn
			piece[m + 8].setIcon(pawnB);
			// white pawn
			piece[m + 24].setIcon(pawnW);
		}

		drawChessBoard();

	}

	/* ------------------------------------------------------------------------ */

	private void drawChessBoard() {

		// The board image changes with the orientation; the relative path is resolved from the
		// working directory.
		if (whiteFromBottom) {
			labelBoard.setIcon(new ImageIcon("images/board.jpg"));
		} else {
			labelBoard.setIcon(new ImageIcon("images/boardR.jpg"));
		}

		// Only occupied squares are placed, so parked labels stay off the board.
		for (int x = 0; x < 64; x++) {
			if (square[x] > -1) {
				setPieceLocation(x);
			}
		}

	}

	/* ------------------------------------------------------------------------ */

	public void flipBoard() {
		// Only the view changes; square and the move counters are untouched.
		whiteFromBottom = !whiteFromBottom;
		drawChessBoard();
	}

	/* ------------------------------------------------------------------------ */

	public Dimension getPreferredSize() {
		return new Dimension(680, 685);
	}

	// Mouse Handler -----------------------------------------------------------

	public class MouseHandler extends MouseAdapter {

		private Point offset;

		public void mousePressed(MouseEvent e) {

			if (!think)
				return;

			JLabel source = (JLabel) e.getComponent();
			Point p = e.getComponent().getLocation();

			// The start square comes from the label's top-left corner, and offset keeps the press
			// point inside the label for mouseDragged.
			squareFromMove = xyToSquareNumber(p.x, p.y);
			oldX = p.x;
			oldY = p.y;

			// Raises the label within its layer so it draws over the other pieces while dragged.
			moveToFront(source);
			offset = e.getPoint();
		}

		public void mouseDragged(MouseEvent e) {

			if (!think)
				return;

			// Shifts the label by the pointer's distance from the press point, so the grabbed spot
			// stays under the cursor.
			int xMoved = e.getPoint().x - offset.x;
			int yMoved = e.getPoint().y - offset.y;
			Component c = e.getComponent();
			Point p = c.getLocation();
			p.x += xMoved;
			p.y += yMoved;
			c.setLocation(p);

		}

		public void mouseReleased(MouseEvent e) {

			if (!think)
				return;

			Component c = e.getComponent();
			Point p = c.getLocation();

			// The drop square comes from the label's top-left corner, not the pointer; this call
			// also sets relocX and relocY.
			squareToMove = xyToSquareNumber(p.x, p.y);
			int from = square[squareFromMove];
			String movingPiece = piece[from].getIcon().toString();

			if (squareToMove < 0 || squareToMove > 63) {

				clearMove(c);
				return;
			} else if (squareToMove == squareFromMove) {
				clearMove(c);
				return;

			}

			if (p.x < 10 || p.x > 680) {
				clearMove(c);
				return;
			}

			if (p.y < 10 || p.y > 680) {
				clearMove(c);
				return;
			}

			// With TURN odd only white labels may move, with TURN even only black ones.
			if (TURN % 2 == 1 && movingPiece.charAt(0) == 'b') {
				clearMove(c);
				return;
			}
			if (TURN % 2 == 0 && movingPiece.charAt(0) == 'w') {
				clearMove(c);
				return;
			}
			// A drop on a square held by the mover's own colour is refused, using the label ranges
			// 0-15 for black and 16-31 for white.
			if (movingPiece.charAt(0) == 'b'
					&& square[squareToMove] > -1 && square[squareToMove] < 16) {
				clearMove(c);
				return;
			}
			if (movingPiece.charAt(0) == 'w'
					&& square[squareToMove] > 15) {
				clearMove(c);
				return;
			}

			boolean legal = false;
			int backup = square[squareToMove];
			int isPromote = 0;

			// ------------------------------------------------------------------
			String currMove = getCoord(squareFromMove)
					+ getCoord(squareToMove);

			// The move is accepted only if its coordinates equal the next list entry; for example
			// dragging from square 52 to square 36 gives "e2e4".
			if (currMove.equals(getExpectedMove())) {
				legal = true;

				// A captured label is parked at (700, 700), outside the 680 by 685 panel.
				if (square[squareToMove] > -1) {
					piece[square[squareToMove]].setLocation(700, 700);
				}

				// PAWN Promote
				if (movingPiece.equals("wp") && squareToMove < 8) {
					// movePromote asks for the promotion piece and writes square[squareToMove]
					// itself, so isPromote skips the write below. On a wrong choice it returns
					// false and the whole move is refused.
					legal = movePromote(true, backup);
					isPromote = 1;
				}
				if (movingPiece.equals("bp") && squareToMove > 55) {
					legal = movePromote(false, backup);
					isPromote = 1;
				}

			}
			// ------------------------------------------------------------------

			if (legal) {
				chess.Good(false);

				// EnPassant MOVE
				if (movingPiece.equals("wp") && (squareToMove / 8) == 2)
					moveEnPassant(true);
				if (movingPiece.equals("bp") && (squareToMove / 8) == 5)
					moveEnPassant(false);
				// The en passant checks just above must run before this write, since they treat an
				// empty target reached by a change of file as an en passant capture.
				if (isPromote == 0) {
					square[squareToMove] = from;
				}
				c.setLocation(relocX, relocY);

				square[squareFromMove] = -1;

				// Labels 4 and 20 are the kings in both startPosition and setPosition; moveCastle
				// then moves a rook only for the two-square king moves from e8 or e1.
				if (from == 4 && movingPiece.equals("bk"))
					moveCastle();
				if (from == 20 && movingPiece.equals("wk"))
					moveCastle();

				squareFromMove = -1;
				squareToMove = -1;

				// Input stays blocked until moveEngine has played the reply, and getExpectedMove
				// now returns that reply because PROG has advanced.
				TURN++;
				PROG++;
				think = false;

				final String move = getExpectedMove();

				// The pause runs on a separate thread so the event thread stays free, and
				// moveEngine is handed back to the event thread because it changes Swing
				// components. When the list is used up the move is empty, no reply is scheduled
				// and think stays false.
				Runnable r = new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (move.length() > 0) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									moveEngine(move);
								}
							});
						}
					}
				};
				Thread t = new Thread(r, "Thread1");
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
				return;
			}

			// Any mismatch, including a refused promotion choice, is reported through chess.Bad
			// and the label returns to its start.
			legal = false;
			chess.Bad();

			clearMove(c);

		}
	}

	// -------------------------------------------------------------------------

	public void clearMove(Component c) {
		// Only the dragged label and the pending squares are reset, since a refused drop leaves
		// square as it was.
		c.setLocation(oldX, oldY);
		squareFromMove = -1;
		squareToMove = -1;

	}

	/**
	 * Plays one move given in coordinate form such as "g8f6": it updates square, starts the
	 * animation and re-enables input.
	 */
	public void moveEngine(String strMove) {

		// TURN goes up first, so the case of the promotion letter below follows the side making
		// this move: with white at the bottom TURN goes to 2 after the user's move and 3 here, and
		// an odd TURN gives a lowercase, black piece.
		TURN++;

		// dest keeps every character after the first two, but getSquareCoord reads only its first
		// two.
		String orig = strMove.substring(0, 2);
		String dest = strMove.substring(2);
		squareFromMove = getSquareCoord(orig);
		squareToMove = getSquareCoord(dest);
		int from = square[squareFromMove];
		String movingPiece = piece[from].getIcon().toString();
		int backup = square[squareToMove];
		boolean isPassant = false;

		// A captured label is parked now; movePiece or moveKnight puts it back on the target until
		// the slide ends, except for a pawn reaching the third or sixth rank.
		if (square[squareToMove] > -1) {
			piece[square[squareToMove]].setLocation(700, 700);
		}

		// For a pawn reaching the third or sixth rank, backup becomes the pawn taken en passant, if
		// any, and only then is the square behind the target cleared.
		if (movingPiece.equals("wp") && (squareToMove / 8) == 2) {
			backup = movePassant(true);
			isPassant = true;
			if (backup != square[squareToMove])
				square[squareToMove + 8] = -1;
		}
		if (movingPiece.equals("bp") && (squareToMove / 8) == 5) {
			backup = movePassant(false);
			isPassant = true;
			if (backup != square[squareToMove])
				square[squareToMove - 8] = -1;
		}

		// The target is written only after movePassant has looked at it, because movePassant needs
		// to know whether it was empty.
		square[squareToMove] = from;
		square[squareFromMove] = -1;

		char promote = 'X';

		if (movingPiece.equals("wp") && squareToMove < 8) {
			promote = getPiecePromote();
		}
		if (movingPiece.equals("bp") && squareToMove > 55) {
			promote = getPiecePromote();
		}

		// The promoted pawn label takes the icon of one of labels 0-3 or 16-19; only pawn labels
		// ever get new icons, so those template labels keep theirs even after being captured.
		if (promote != 'X') {
			promote = Character.toLowerCase(promote);

			if (TURN % 2 == 0) {
				promote = Character.toUpperCase(promote);
			}

			int numPiece = getNumPiece(promote);
			piece[square[squareToMove]].setIcon(piece[numPiece].getIcon());
		}

		// Knights get their own L-shaped animation; every other piece slides along a straight line
		// or a diagonal.
		if (movingPiece.equals("wn") || movingPiece.equals("bn")) {
			moveKnight(from, backup);
		} else {
			movePiece(from, backup, isPassant);
		}

		// Castling is recognised from the current move's text, which also matches "O-O-O", and the
		// side from the king's squares: a king moving toward the h file takes the h-file rook. The
		// rook animates in a second timer beside the king's; movePiece reads the pending squares
		// at call time, so changing them here leaves the king's animation unaffected.
		if (chess.getCurrentMove().indexOf("O-O") > -1) {
			// BLACK
			if (from == 4 && movingPiece.equals("bk")) {
				if (squareFromMove < squareToMove) {
					squareFromMove = 7;
					squareToMove = 5;
					from = square[7];

					movePiece(from, -1, false);

					square[7] = -1;
					square[5] = from;

				} else {
					squareFromMove = 0;
					squareToMove = 3;
					from = square[0];

					movePiece(from, -1, false);

					square[0] = -1;
					square[3] = from;
				}
			}
			// WHITE
			if (from == 20 && movingPiece.equals("wk")) {
				if (squareFromMove < squareToMove) {
					squareFromMove = 63;
					squareToMove = 61;
					from = square[63];

					movePiece(from, -1, false);

					square[63] = -1;
					square[61] = from;

				} else {
					squareFromMove = 56;
					squareToMove = 59;
					from = square[56];

					movePiece(from, -1, false);

					square[56] = -1;
					square[59] = from;
				}
			}
		}

		// Rebuild Move table
		chess.refreshTable();

		// think returns to true as soon as the timers are started, not when the animation ends.
		squareFromMove = -1;
		squareToMove = -1;
		PROG++;
		think = true;

	}

	// -------------------------------------------------------------------------

	private void movePiece(final int pieceMove, final int pieceAte,
			final boolean isPassant) {
		// Slides label pieceMove from the pending start square to the pending target with a Swing
		// Timer; pieceAte is the label removed on arrival, or -1.
		animation = true;

		final Point orgin = getSquarePoint(squareFromMove);
		final Point dest = getSquarePoint(squareToMove);

		// The captured label is put on the target so it stays visible under the mover until
		// arrival; for an en passant capture it is left where it is.
		piece[pieceMove].setLocation(orgin.x, orgin.y);
		if (!isPassant) {
			if (pieceAte > -1)
				piece[pieceAte].setLocation(dest.x, dest.y);
		}

		// Every 10 ms the label moves 4 pixels along x, y or both, picked by comparing origin and
		// target; once it passes the target it is set there, the captured label is parked and
		// chess.Think is called. For example, one row up from y 511 to 430 steps down to 431, then
		// 427, and the next tick stops and sets 430.
		Timer timer = new Timer(10, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				Point piecePos = piece[pieceMove].getLocation();

				if (orgin.x == dest.x && orgin.y > dest.y) {
					if (piecePos.y >= dest.y) {
						piece[pieceMove].setLocation(piecePos.x, piecePos.y - 4);
					} else {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x == dest.x && orgin.y < dest.y) {
					if (piecePos.y <= dest.y) {
						piece[pieceMove].setLocation(piecePos.x, piecePos.y + 4);
					} else {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x < dest.x && orgin.y == dest.y) {
					if (piecePos.x <= dest.x) {
						piece[pieceMove].setLocation(piecePos.x + 4, piecePos.y);
					} else {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x > dest.x && orgin.y == dest.y) {
					if (piecePos.x >= dest.x) {
						piece[pieceMove].setLocation(piecePos.x - 4, piecePos.y);
					} else {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}

				} else if (orgin.x < dest.x && orgin.y > dest.y) {
					// Diagonal moves step 4 pixels on both axes although columns are 80 and rows
					// 81 pixels apart; the final placement covers the difference.
					boolean end = false;
					if (piecePos.y >= dest.y && piecePos.x <= dest.x) {
						piece[pieceMove].setLocation(piecePos.x + 4, piecePos.y - 4);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x < dest.x && orgin.y < dest.y) {
					boolean end = false;
					if (piecePos.y <= dest.y && piecePos.x <= dest.x) {
						piece[pieceMove].setLocation(piecePos.x + 4, piecePos.y + 4);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x > dest.x && orgin.y > dest.y) {
					boolean end = false;
					if (piecePos.y >= dest.y && piecePos.x >= dest.x) {
						piece[pieceMove].setLocation(piecePos.x - 4, piecePos.y - 4);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x > dest.x && orgin.y < dest.y) {
					boolean end = false;
					if (piecePos.y <= dest.y && piecePos.x >= dest.x) {
						piece[pieceMove].setLocation(piecePos.x - 4, piecePos.y + 4);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				}

			}
		});

		if (timer != null) {
			timer.stop();
		}
		// The first tick comes 200 ms after start, then one every 10 ms.
		timer.setInitialDelay(200);

		timer.start();

		timer = null;

		animation = false;
	}

	// -------------------------------------------------------------------------

	private void moveKnight(final int pieceMove, final int pieceAte) {
		animation = true;

		// Same scheme as movePiece for the four L-shaped directions; a knight move never keeps a
		// row or a column, so no straight case is needed.
		final Point orgin = getSquarePoint(squareFromMove);
		final Point dest = getSquarePoint(squareToMove);

		piece[pieceMove].setLocation(orgin.x, orgin.y);
		if (pieceAte > -1)
			piece[pieceAte].setLocation(dest.x, dest.y);

		Timer timer = new Timer(10, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				Point piecePos = piece[pieceMove].getLocation();

				if (orgin.x < dest.x && orgin.y > dest.y) {
					int xStep = 4;
					int yStep = 4;
					// A horizontal gap under 90 pixels means one file and two rows, so x steps 2
					// and y steps 4, following the 80 by 162 pixel path; two files and one row
					// swap the steps.
					if (dest.x - orgin.x < 90) {
						xStep = 2;
					} else {
						yStep = 2;
					}

					boolean end = false;
					if (piecePos.y >= dest.y && piecePos.x <= dest.x) {
						piece[pieceMove].setLocation(piecePos.x + xStep,
								piecePos.y - yStep);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x < dest.x && orgin.y < dest.y) {
					int xStep = 4;
					int yStep = 4;
					if (dest.x - orgin.x < 90) {
						xStep = 2;
					} else {
						yStep = 2;
					}
					boolean end = false;
					if (piecePos.y <= dest.y && piecePos.x <= dest.x) {
						piece[pieceMove].setLocation(piecePos.x + xStep,
								piecePos.y + yStep);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x > dest.x && orgin.y > dest.y) {
					int xStep = 4;
					int yStep = 4;
					if (orgin.x - dest.x < 90) {
						xStep = 2;
					} else {
						yStep = 2;
					}
					boolean end = false;
					if (piecePos.y >= dest.y && piecePos.x >= dest.x) {
						piece[pieceMove].setLocation(piecePos.x - xStep,
								piecePos.y - yStep);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				} else if (orgin.x > dest.x && orgin.y < dest.y) {
					int xStep = 4;
					int yStep = 4;
					if (orgin.x - dest.x < 90) {
						xStep = 2;
					} else {
						yStep = 2;
					}
					boolean end = false;
					if (piecePos.y <= dest.y && piecePos.x >= dest.x) {
						piece[pieceMove].setLocation(piecePos.x - xStep,
								piecePos.y + yStep);
						end = true;
					}
					if (!end) {
						((Timer) ae.getSource()).stop();
						if (pieceAte > -1)
							piece[pieceAte].setLocation(700, 700);
						piece[pieceMove].setLocation(dest.x, dest.y);
						chess.Think();
					}
				}

			}
		});

		if (timer != null) {
			timer.stop();
		}
		timer.setInitialDelay(200);

		timer.start();

		timer = null;

		animation = false;
	}

	// -------------------------------------------------------------------------

	private String getExpectedMove() {
		// The list is split again on each call, and an index past its end gives an empty string,
		// which ends the reply chain in mouseReleased.
		String[] moves = MOV.split(";");
		if (PROG >= moves.length) {
			return "";
		} else {
			return moves[PROG];
		}
	}

	// -------------------------------------------------------------------------

	// Convert int coordinate (x,y) format to board square number index 0-63

	private int xyToSquareNumber(int x, int y) {
		int sqNum = -1;
		int sqRow = -1;

		// Example with white at the bottom: a label dropped at (265, 430) gives column 3 and row
		// 435 / 80 = 5, so square 43, which is d3, with relocX 265 and relocY 430.
		if (x >= 10 && x <= 680 && y >= 10 && y <= 680) {
			// Calculate column -
			int sqCol = x / 80;

			// Calculate row -
			sqRow = (y + 5) / 80;

			// Square number
			sqNum = sqCol + (sqRow * 8);

			// Relocation position.
			relocX = 25 + sqCol * 80;
			relocY = 25 + sqRow * 81;

			// relocX and relocY stay in screen terms, while the returned square is mirrored for
			// the reversed view so it indexes square the same way in both views.
			if (whiteFromBottom) {
				return sqNum;
			} else {
				return 63 - sqNum;
			}
		}

		return -1;
	}

	// -------------------------------------------------------------------------

	// Convert board square number index (0-63) to chess coordinates.
	// Square 0 is a8, square 63 is h1.

	private String getCoord(int squareNumber) {
		// Square 52 gives "e2".
		int col = squareNumber % 8;
		int row = squareNumber / 8;
		return "" + (char) ('a' + col) + (char) ('8' - row);
	}

	// -------------------------------------------------------------------------

	// Convert chess coordinates to board square number index (0-63)

	private int getSquareCoord(String chessSquare) {
		String col = chessSquare.substring(0, 1);
		// Inverse of getCoord: "e2" gives row 8 - 2 = 6 and column 4, so square 52.
		int row = 8 - Integer.parseInt(chessSquare.substring(1, 2));
		int c = col.charAt(0);
		c = c - 'a';
		return row * 8 + c;
	}

	// -------------------------------------------------------------------------

	private void moveCastle() {
		// Handles the rook for a user's castling move: the king's squares select the corner rook
		// that goes beside it, and its label is parked and then placed on the new square. square
		// is updated first because setPieceLocation reads it.
		if (squareFromMove == 60 && squareToMove == 62) {
			piece[square[63]].setLocation(700, 700);
			square[61] = square[63];
			square[63] = -1;
			setPieceLocation(61);
		} else if (squareFromMove == 60 && squareToMove == 58) {
			piece[square[56]].setLocation(700, 700);
			square[59] = square[56];
			square[56] = -1;
			setPieceLocation(59);
		} else if (squareFromMove == 4 && squareToMove == 6) {
			piece[square[7]].setLocation(700, 700);
			square[5] = square[7];
			square[7] = -1;
			setPieceLocation(5);
		} else if (squareFromMove == 4 && squareToMove == 2) {
			piece[square[0]].setLocation(700, 700);
			square[3] = square[0];
			square[0] = -1;
			setPieceLocation(3);
		}
	}

	// -------------------------------------------------------------------------

	private void moveEnPassant(boolean whitePlayer) {

		// i is the offset from the target to the captured pawn: +8 is the same file one rank
		// lower, used for white, and -8 one rank higher for black.
		int i = 8;
		if (!whitePlayer)
			i = -8;

		// A change of file onto an empty square is treated as en passant, so the pawn behind the
		// target is removed.
		if ((squareFromMove % 8) != (squareToMove % 8)
				&& square[squareToMove] == -1) {

			piece[square[squareToMove + i]].setLocation(700, 700);
			square[squareToMove + i] = -1;
		}
	}

	// -------------------------------------------------------------------------

	private int movePassant(boolean whitePlayer) {

		int i = 8;
		if (!whitePlayer)
			i = -8;

		// Returns the label of the pawn taken en passant when the move changes file onto an empty
		// square, otherwise the label on the target, -1 if it is empty; moveEngine compares the
		// result with square[squareToMove] to tell the cases apart.
		if ((squareFromMove % 8) != (squareToMove % 8)
				&& square[squareToMove] == -1) {
			return square[squareToMove + i];
		}
		return square[squareToMove];
	}

	// -------------------------------------------------------------------------

	private char getPiecePromote() {

		// Reads the character after '=' in the entry at PROG of chess.getMoves().
		String[] arrMove = chess.getMoves().split(";");
		int indexProm = arrMove[PROG].indexOf("=");
		char piecePromote = arrMove[PROG].charAt(indexProm + 1);
		return piecePromote;

	}

	// -------------------------------------------------------------------------

	private boolean movePromote(boolean whitePlayer, int backup) {

		// The dialog's choice must equal the listed character exactly, including case, because it
		// is compared before any case change.
		char piecePromote = getPiecePromote();
		int numPiece = 0;

		// Ask the user for the promotion piece; it must match the expected one.
		DialogPromote promote = new DialogPromote();
		promote.setIconImage(chess.img);
		promote.setVisible(true);
		char piece = promote.getPiece();
		promote = null;

		// On a wrong choice the target gets its previous label back, and the redraw returns both
		// the pawn, still recorded on its start square, and any captured label to their squares.
		if (piecePromote != piece) {
			square[squareToMove] = backup;
			drawChessBoard();
			return false;
		}

		// Black promotions use lowercase so getNumPiece picks a black template label.
		if (!whitePlayer) {
			piece = Character.toLowerCase(piece);
		}

		numPiece = getNumPiece(piece);

		// The pawn label keeps its index and only takes the icon of the chosen kind, as in
		// moveEngine.
		square[squareToMove] = square[squareFromMove];
		this.piece[square[squareFromMove]].setIcon(this.piece[numPiece].getIcon());
		drawChessBoard();
		return true;
	}

	// -------------------------------------------------------------------------

	private int getNumPiece(char piece) {
		// Maps a promotion letter to a template label: uppercase to white labels 16-19, lowercase
		// to black labels 0-3. Any other character, such as a king or pawn letter, gives 0, the
		// black rook label.
		int numPiece = 0;
		switch (piece) {
		case 'R':
			numPiece = 16;
			break;

		case 'N':
			numPiece = 17;
			break;

		case 'B':
			numPiece = 18;
			break;

		case 'Q':
			numPiece = 19;
			break;

		case 'r':
			numPiece = 0;
			break;

		case 'n':
			numPiece = 1;
			break;

		case 'b':
			numPiece = 2;
			break;

		case 'q':
			numPiece = 3;
			break;

		}
		return numPiece;
	}

	// -------------------------------------------------------------------------

	public String getPosition() {
		// Builds the 64-character string that setPosition reads, from a8 to h1: '-' for empty,
		// otherwise the kind letter, uppercase for white; for example a white knight gives 'N' and
		// a black pawn 'p'.
		char pos = '-';
		String position = "";
		char column;

		for (int x = 0; x < 64; x++) {
			pos = '-';
			if (square[x] > -1) {
				column = piece[square[x]].getIcon().toString().charAt(1);
				pos = column;

				// is white
				if (piece[square[x]].getIcon().toString().charAt(0) == 'w')
					pos = Character.toUpperCase(column);
			}

			position = position + "" + pos;
		}
		return position;
	}

	// -------------------------------------------------------------------------

	public void setPosition(String position, boolean isWhiteFromBottom, String moves) {
		// TURN starts at 1 when white is at the bottom and 2 otherwise, so the side shown at the
		// bottom moves first.
		whiteFromBottom = isWhiteFromBottom;
		PROG = 0;
		MOV = moves;
		TURN = 1;

		if (!whiteFromBottom)
			TURN = 2;

		// Home letters of the 32 labels by index; each letter used is replaced by '-', so each
		// label serves one square only.
		char[] piece_pos = "rnbqkbnrppppppppRNBQKBNRPPPPPPPP".toCharArray();

		Arrays.fill(square, -1);
		squareFromMove = -1;
		squareToMove = -1;

		for (int m = 0; m < 8; m++) {

			// black pawn
			piece[m + 8].setIcon(pawnB);
			// white pawn
			piece[m + 24].setIcon(pawnW);
		}

		// All labels are parked first, so labels that the position does not name stay off the
		// board.
		for (int x = 0; x < 32; x++)
			piece[x].setLocation(700, 700);

		for (int y = 0; y < 64; y++) {
			char extra = position.charAt(y);
			boolean extraFound;

			if (extra != '-') {
				extraFound = false;
				// Takes the first unused label whose home letter matches; setting z to 31 ends the
				// loop after it.
				for (int z = 0; z < 32; z++) {
					// and exact pos
					if (piece_pos[z] == extra) {
						piece_pos[z] = '-';
						square[y] = z;
						extraFound = true;
						z = 31;
					}
				}
				// With no matching label left, such as for a third white knight, an unused pawn
				// label of the same colour takes the square and the icon from getNumPiece; if no
				// pawn label is free either, the square stays empty.
				if (!extraFound) {
					int pawn = 'P';
					// Above 'Z' means a lowercase, black letter.
					if (extra > 'Z')
						pawn = 'p';

					int numPiece = getNumPiece(extra);
					for (int z = 0; z < 32; z++) {
						// get the pawn
						if (piece_pos[z] == pawn) {
							// draw pawn as the extra piece at the new place
							piece_pos[z] = '-';
							square[y] = z;
							piece[z].setIcon(piece[numPiece].getIcon());
							z = 31;
						}
					}
				}
			}
		}

		drawChessBoard();
		// Input is enabled only here, after the move list is set.
		think = true;
	}

	// -------------------------------------------------------------------------

	private void setPieceLocation(int pos) {

		// Mirrors the index for the reversed view; columns are then 80 pixels and rows 81 apart
		// after a 25-pixel margin. For example square 52 with white at the bottom lands at (345,
		// 511), and reversed at (265, 106). The square must be occupied.
		int red;
		if (whiteFromBottom) {
			red = pos;
		} else {
			red = 63 - pos;
		}

		int col = red % 8;
		int row = red / 8;

		piece[square[pos]].setLocation(25 + 80 * col, 25 + 81 * row);

	}

	// -------------------------------------------------------------------------

	private Point getSquarePoint(int pos) {

		// Same formula as setPieceLocation, returning the point for the animations instead of
		// moving a label.
		int red;
		if (whiteFromBottom) {
			red = pos;
		} else {
			red = 63 - pos;
		}

		int col = red % 8;
		int row = red / 8;

		return new Point(25 + col * 80, 25 + row * 81);
	}

	// -------------------------------------------------------------------------

	@SuppressWarnings("unused")
	private void printBoard() {
		// Prints square as eight rows of label indexes, -1 for empty, starting with rank 8.
		String show = "|";
		for (int row = 0; row < 8; row++) {
			for (int i = 0; i < 8; i++) {
				show += square[i + (row * 8)] + "|";
			}
			System.out.println(show);
			show = "|";
		}
		System.out.println("------------------------------");
	}

	// -------------------------------------------------------------------------

}
