/*
 * Shows a chess problem in a Swing window and turns its written solution into data that the board
 * panel can replay and check. goGame splits a semicolon-separated problem record into a FEN-style
 * position, a text, a move list in algebraic notation and a comment, then expands the position
 * into a 64-character board string with a8 first and h1 last. buildMoves replays each move on the
 * array pos so that the piece helpers can find each origin square, collecting the moves in
 * param[1] and their from-to squares in param[0] for the board panel. Good, Bad and Think react to
 * a move outcome through getCurrentMove, which reads the panel's index PROG. The menus add hints,
 * a board flip, a sound switch and a printed black-and-white diagram.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

// Questa classe serve a visualizzare in modo animato le partite di scacchi

public class ChessProblem extends JFrame {

	public Image img; // logo del programma
	private JTextArea text;
	private BoardPanel boardPanel = null; // la scacchiera
	/**
	 * Twenty-six diagram images loaded by saveBoardWB; getPiece gives each piece an even slot, and
	 * renderBW adds 1 when the square is dark.
	 */
	private Image[] FigurineWB;				 // le figurine
	/**
	 * position is the board string taken from the board panel just before printing; current is the
	 * last loaded record, empty until a load, which the print item tests; endMove is the move-list
	 * entry after the current move, set by getCurrentMove.
	 */
	private String position, current,endMove;
	/**
	 * mFrom and mTo are the origin and target squares (0 = a8 up to 63 = h1, -1 when unset) found
	 * for the move being parsed; rowT counts the half-moves written to the table and curT is the
	 * move number of its last row.
	 */
	private int mFrom, mTo, rowT, curT;
	/**
	 * After goGame: index 0 holds the from-to square list, 1 the moves plus a "ZZ" sentinel, 2 the
	 * move text and 3 the comment printed under the diagram.
	 */
	private String[] param;
	/**
	 * Only used while buildMoves replays the solution: one char per square, '-' for empty,
	 * uppercase for White and lowercase for Black.
	 */
	private char[] pos;     	// posizione dei pezzi
	/**
	 * True while buildMoves is handling a White move; it flips after each move token.
	 */
	private boolean WB;
	private JLabel note;
	private boolean nosound = false; // flag per non utilizzare il sonoro
	/**
	 * Set by endGame so that the solved message and sound are given once per load; goGame clears
	 * it.
	 */
	private boolean noText = false;
	private JTable  table;
	private DefaultTableModel model;
	private static final long serialVersionUID = 1L;
	
	public ChessProblem() {
		setLayout(new BorderLayout());
		setTitle("Problemi di scacchi");
		setResizable(false);

		boardPanel= new BoardPanel(this);
		this.getContentPane().add(this.createMenuBar(), BorderLayout.NORTH);

		// The close box does nothing here; File → Exit calls System.exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().add(boardPanel, BorderLayout.CENTER);

		this.getContentPane().add(this.commandPanel(), BorderLayout.EAST);

		Dimension DimSchermo = Toolkit.getDefaultToolkit().getScreenSize();
	    int H = 745;  // Altezza della application
	    int L = 880;  // Lunghezza della application
	    setSize(DimSchermo.width, DimSchermo.height - 30);
	    // Places the window so that an 880x745 frame is centred on the screen; the later setSize
	    // replaces the full-screen size set just above.
	    setLocation((DimSchermo.width - L) / 2, (DimSchermo.height - H) / 2);
	    setSize(L, H);
	    ImageIcon icon = loadIcon("images/cplogo.png");
	    setIconImage(icon.getImage());
	    img = icon.getImage();
        // param starts with four nulls, which is why the hint items test param[1] for null before
        // any problem is loaded.
        param = new String[4];
        current = "";
	}

	// Pannello comandi
	private JPanel commandPanel() {
		JPanel conta = new JPanel();
		// With a null layout, every component below is placed with setBounds inside a column 180
		// pixels wide.
		conta.setLayout(null);
		conta.setPreferredSize(new Dimension(180, 680));

		JButton rigioca = new JButton("Rigioca problema");
		rigioca.setFont(stdFnt(12));
		rigioca.setBounds(20, 60, 140, 20);
		conta.add(rigioca);
		rigioca.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicks are ignored while the board panel reports an animation; the other
				// handlers use the same guard.
				if(boardPanel.animation)
					return;
				// Replays by parsing the stored record again, which resets the table, the text and
				// the board.
				goGame(current);
			}
		});
		rigioca.setEnabled(false);
		
		JButton partebtn = new JButton("Carica problema");
		partebtn.setFont(stdFnt(12));
		partebtn.setBounds(20, 20, 140, 20);
		conta.add(partebtn);
		partebtn.setBackground(Color.orange);
		partebtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(boardPanel.animation)
					return;
				DialogImport I = new DialogImport();
				I.setIconImage(img);
				I.setVisible(true);
				// The returned string is a whole problem record that goes straight to goGame; an
				// empty string starts nothing and leaves the replay button unchanged.
				String file = I.getFile();
				I = null;
				if(file.length()>0) {
					rigioca.setEnabled(true);
					goGame(file);
				}
			}
		});

		note = new JLabel();
		note.setBounds(5, 100, 165, 160);
		conta.add(note);
		// These icons load by file path relative to the working directory, while loadIcon reads
		// from the classpath.
		note.setIcon(new ImageIcon("images/welcome.png"));

		text = new JTextArea("Ciao, carica un problema");
		text.setFont(stdFnt(16));
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setBounds(5, 280, 165, 150);
		conta.add(scroll);
		text.setEditable(false);
		
		// Two columns, Bianco and Nero, which refreshTable fills one half-move at a time.
		model = new DefaultTableModel();
		
		table = new JTable(model);
		table.setPreferredScrollableViewportSize(new Dimension(160, 200));
		table.setFillsViewportHeight(true);			
		table.getTableHeader().setResizingAllowed(false);
		model.addColumn("Bianco");
		model.addColumn("Nero");
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment( SwingConstants.CENTER );
		TableColumnModel tcm = table.getColumnModel();
		tcm.getColumn(0).setCellRenderer( centerRenderer );
		tcm.getColumn(1).setCellRenderer( centerRenderer );
		table.getTableHeader().setFont(new Font("Dialog", Font.BOLD, 14));
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBounds(5, 450, 165, 210);
		conta.add(scrollPane);

		return conta;
	}

	
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		
	    JMenu fileMenu = new JMenu("File");
	    fileMenu.setFont(stdFnt(12));
	    fileMenu.setMnemonic(KeyEvent.VK_F);
	        
	    JMenuItem miEsci = new JMenuItem("Exit");
	    miEsci.setMnemonic(KeyEvent.VK_E);
	    miEsci.setFont(stdFnt(12));
	    miEsci.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
	         System.exit(0);
			 }
		 });
		fileMenu.add(miEsci);
	    
	    JMenu info = new JMenu("Info");
	    info.setMnemonic(KeyEvent.VK_I);
	    info.setFont(stdFnt(12));
	        
	    JMenuItem miIstruzioni = new JMenuItem("Istruzioni e note");
	    miIstruzioni.setMnemonic(KeyEvent.VK_T);
	    miIstruzioni.setFont(stdFnt(12));
	    miIstruzioni.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e){
		       DialogHelp helpme = new DialogHelp();
		       helpme.setIconImage(img);
		       helpme.setVisible(true);
			 }
		 });		
	    info.add(miIstruzioni);
	    info.addSeparator();
	     
	    JMenuItem miAutore = new JMenuItem("Autore");
	    miAutore.setMnemonic(KeyEvent.VK_U);
	    miAutore.setFont(stdFnt(12));
	    miAutore.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent event) {
	            DialogAbout about = new DialogAbout("Visualizzatore problemi di scacchi","(C)2023- Versione 1.0");
				   about.setIconImage(img);
	               about.setVisible(true);
	            }
	        });
	    info.add(miAutore);

	    JMenu opzioni = new JMenu("Opzioni");
	    opzioni.setMnemonic(KeyEvent.VK_O);
	    opzioni.setFont(stdFnt(12));
	    JCheckBoxMenuItem jcbNoSound = new JCheckBoxMenuItem("Disabilita effetti sonori");
	    jcbNoSound.setMnemonic(KeyEvent.VK_S);
	    jcbNoSound.setFont(stdFnt(12));
	    jcbNoSound.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// nosound mirrors the checkbox; clipAudio tests it before each sound.
				if(jcbNoSound.isSelected())
					nosound = true;
				else
					nosound = false;
			}
		});
	    JMenuItem miPrint = new JMenuItem("Stampa problema");
	    miPrint.setMnemonic(KeyEvent.VK_S);
	    miPrint.setFont(stdFnt(12));
	    miPrint.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e){
				 // Printing needs a loaded problem and a board that is not animating; the diagram
				 // uses whatever position the board panel returns.
				 if(current.length()==0)
					 return;
				 if(boardPanel.animation)
					return;
				 position = boardPanel.getPosition();
				 saveBoardWB();
			 }
		 });
	    JMenuItem miGira = new JMenuItem("Gira scacchiera");
	    miGira.setMnemonic(KeyEvent.VK_G);
	    miGira.setFont(stdFnt(12));
	    miGira.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e){
				if(boardPanel.animation)
					return;
				boardPanel.flipBoard();
			 }
		 });
		JMenu aiuti = new JMenu("Aiuti soluzione");
	    aiuti.setMnemonic(KeyEvent.VK_A);
	    aiuti.setFont(stdFnt(12));
	    JMenuItem miHint = new JMenuItem("Dammi un suggerimento");
	    miHint.setMnemonic(KeyEvent.VK_D);
	    miHint.setFont(stdFnt(12));
	    miHint.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 // param[1] is null before a load and holds the move list after goGame, so a hint
				 // is shown only once a problem is loaded.
				 if(param[1] != null && param[1].length()>0) {
					String mv = getCurrentMove();
					String pezzo = "il pedone";
					// The first letter of the move names the piece. Castling tokens start with
					// 'O', so they match none of these letters and are recognised after cleanMove
					// strips check marks, meaning "O-O+" still counts as short castling. Anything
					// else, such as "exd5", is reported as a pawn.
					if(mv.charAt(0)=='K') pezzo="il re";
					else if(mv.charAt(0)=='Q') pezzo="la regina";
					else if(mv.charAt(0)=='B') pezzo="l'alfiere";
					else if(mv.charAt(0)=='N') pezzo="il cavallo";
					else if(mv.charAt(0)=='R') pezzo="la torre";
					else if(cleanMove(mv).equals("O-O")) pezzo="arroccando corto";
					else if(cleanMove(mv).equals("O-O-O")) pezzo="arroccando lungo";
					showMessage("Muovi "+pezzo);
				}
				
		    }
		 });
	    JMenuItem miMove = new JMenuItem("Dimmi la mossa da fare");
	    miMove.setMnemonic(KeyEvent.VK_I);
	    miMove.setFont(stdFnt(12));
	    miMove.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 if(param[1] != null && param[1].length()>0) {
					showMessage("Eccoti la mossa: "+getCurrentMove());		
				 }
				
			 }
		 });
		
		opzioni.add(jcbNoSound);
		opzioni.addSeparator();
	
		opzioni.add(miPrint);
		opzioni.addSeparator();
	
		opzioni.add(miGira);
	
		aiuti.add(miHint);
		aiuti.addSeparator();
	
		aiuti.add(miMove);
	
		info.add(miAutore);
	    menuBar.add(fileMenu);
	    menuBar.add(info);
	    menuBar.add(opzioni);
	    menuBar.add(aiuti);
	    return menuBar;
	}	
	
	private void goGame(String p) {
		
		// Expects at least four fields: position, text, moves and comment; param[3] is read later
		// when printing.
		param = p.split(";");
		current = p;
		model.setNumRows(0);
		text.setText(param[1]);
		
		// Board string in a8..h1 order, with '-' marking an empty square.
		char[] C = "----------------------------------------------------------------".toCharArray();
		int j=0;
		// FEN-style expansion: a digit skips that many squares, a letter fills one square and '/'
		// is ignored. It stops once 64 squares are filled, so trailing fields are never placed;
		// "4k3/8/8/8/8/8/8/4K3 w" puts 'k' at 4 and 'K' at 60.
		for (int i = 0; i < param[0].length() && j<=63; i++) {
	         char c = param[0].charAt(i);
	         if (Character.isDigit(c)) {
	        	 j = j + Character.digit(c, 10);	 
	         }
	         else if (Character.isLetter(c)) {
				C[j] = c; j++;
			 }
	     }
	    String posizione = String.copyValueOf(C, 0, 64);

	    boolean turno=true;
	    // White is to move unless the position field contains no 'w' at all.
	    if(param[0].indexOf("w")==-1) turno=false;
	    
	    // Inserts a space after each move number not already followed by one, turning "1.e4 e5
	    // 2.Nf3" into "1. e4 e5 2. Nf3", so that splitting on spaces separates numbers from moves.
	    param[2] = param[2].replaceAll("(\\d+\\.)(?! )", "$1 "); 
	    param[2] = param[2].trim();
	    // Fields 0 and 1 are emptied because buildMoves appends to them.
	    param[0] = "";
	    param[1] = "";
		
	    buildMoves(param[2], posizione, turno);
	    // rowT starts at -1, so the first refreshTable opens row 0 in the White column with number
	    // 1.
	    rowT=-1;
	    curT=0;
	    
	    
	    // "..." means Black moves first. The row "1. ..." is added and rowT becomes 0, so
	    // refreshTable writes the first move into the Nero column; curT 1 makes White's next row 2.
	    if(param[2].indexOf("...")>-1) {
			rowT=0;
			curT=1;
			model.addRow(new String[] {"1. ...", ""});
		}
	    // The panel receives the start position, the side to move and the square list, such as
	    // "e2e4;e7e5;".
	    boardPanel.setPosition(posizione,turno,param[0]);
	    // The sentinel follows the last move, so getCurrentMove sets endMove to "ZZ" when the
	    // current move is the last one; Good and Think test for this to finish.
	    param[1] = param[1] + "ZZ;";
	    noText = false;
	}
	
	public void refreshTable() {
		// Reading the move at the panel's current index also refreshes endMove, which Good tests
		// right afterwards.
		String MV = getCurrentMove();
		rowT++;
		// An even half-move count opens a new numbered row in the White column, and an odd count
		// fills the Black column of the last row. Starting with White: rowT 0 gives "1. e4", rowT
		// 1 puts "e5" beside it, and rowT 2 gives "2. Nf3".
		if(rowT%2==0) {
			curT++;
			model.addRow(new String[] {""+curT+". "+MV, ""});
		}else
			model.setValueAt(MV, model.getRowCount()-1, 1);
	}
	
	
	// Decide cosa fare a seconda che la mossa dell'utente sia valida,
	// non valida, corretta ma non risolutiva.
	
	public void Good(boolean last) {
		if(!last) {
			// Must run before the test below, because it refreshes endMove; "ZZ" there means the
			// move just recorded was the final one.
			refreshTable();
			if(endMove.indexOf("ZZ")>-1)
				endGame();
			else {
				note.setIcon(new ImageIcon("images/ok.png"));
				clipAudio(2);
			}
		}else
			endGame();
	}
	
	public void Bad() {
		// Wrong move: the rejection icon and the error sound (clipAudio 0).
		note.setIcon(new ImageIcon("images/noo.png"));
		clipAudio(0);
	}

	public void Think() {
		// Uses endMove from the latest getCurrentMove call: it ends the problem if that was the
		// last move, and otherwise shows the thinking icon.
		if(endMove.indexOf("ZZ")>-1)
			endGame();
		else
			note.setIcon(new ImageIcon("images/think.png"));
	}
	
	// Prende le mosse del problema
	
	public String getMoves() {
		// After goGame this is the ';'-separated move list ending with "ZZ;".
		return param[1];
	}
	
	private void endGame() {
		// Once the problem is solved, later calls until the next load do nothing.
		if(noText)
			return;
		note.setIcon(new ImageIcon("images/good.png"));
		text.append("\nProblema risolto, complimenti!!!");
		clipAudio(1);
		noText= true;
	}
	
	// Prende la mossa corrente da eseguire o muovere
	
	public String getCurrentMove() {
		// PROG indexes the move list. For "e4;e5;ZZ;" split gives e4, e5, ZZ (the trailing empty
		// entry is dropped), so PROG 1 returns "e5" and sets endMove to "ZZ"; the sentinel makes
		// P+1 valid for every real move.
		int P = boardPanel.PROG;
		String[] mosse = param[1].split(";");
		endMove = mosse[P+1];
		return mosse[P];
	}

	// ------------------------ salva scacchiera come bn -----------------------------//

	public void printImage(final BufferedImage bi) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			
			public int print(Graphics pg, PageFormat pf, int pageNum) throws PrinterException {
				
				// Only one page exists; reporting NO_SUCH_PAGE for later pages ends the job.
				if (pageNum > 0) {
					return Printable.NO_SUCH_PAGE;
				}
				Graphics2D g2 = (Graphics2D) pg;
				// Shifts to the printable area, and the diagram is drawn a further 50 points in.
				g2.translate(pf.getImageableX(), pf.getImageableY());
				g2.drawImage(bi, 50, 50, bi.getWidth(), bi.getHeight(), null);
				return Printable.PAGE_EXISTS;
			}
		});
		// Prints only if the user confirms the dialog; a printer error is ignored.
		if (job.printDialog())
			try {
				job.print();
			} catch (PrinterException e) {
			}
	}
	
	private void saveBoardWB() {
		// The 26 images are read again on each print; if one read fails, the loop stops, the
		// remaining slots stay null and a stack trace is printed.
		FigurineWB = new Image[26];
		int j = 0;
		try {
			for (j = 0; j < 26; j++)
				FigurineWB[j] = ImageIO.read(new File("images/bnpieces/"+ j + ".gif"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedImage bi = buildBoardImage();
		this.printImage(bi);
	}

	// Utilizzato nella stampa
	
	private BufferedImage buildBoardImage() {
		// 330x332 leaves room under the 256-pixel board for the file letters, the comment and the
		// credit line.
		BufferedImage bi = new BufferedImage(330, 332, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		renderBW(330, 332, g2);
		g2.dispose();
		return bi;
	}

	// Utilizzato nella stampa
	
	private void renderBW(int w, int h, Graphics2D g) {
		// position must be at least 64 chars in a8..h1 order, the same order as this loop.
		char[] cam = position.toCharArray();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		int sx = 12;
		g.setColor(Color.black);
		g.drawRect(sx, 0, 257, 257);
		// bianco alternates on each square for light and dark; bianco2 flips on each rank so that
		// every rank starts with the other colour, with a8 light.
		boolean bianco = true, bianco2 = true;
		int index = 0, chr;
		Image I = null;
		String letter = "abcdefgh";
		for (int y = 0; y < 8; y++) {
			// Rank numbers run from 8 down to 1 on the left, 32 pixels per square.
			g.drawString("" + (8 - y), 2, y * 32 + 20);
			for (int x = 0; x < 8; x++) {
				chr = getPiece(cam[index]);
				if (bianco)
					I = FigurineWB[chr];
				else
					I = FigurineWB[chr + 1];
				g.drawImage(I, x * 32 + sx + 1, y * 32 + 1, this);
				bianco = !bianco;
				index++;
			}
			bianco2 = !bianco2;
			bianco = bianco2;
			// One file letter is drawn on each pass of the rank loop, giving a to h along the
			// bottom.
			g.drawString("" + letter.charAt(y), y * 32 + 24, 269);
		}
		String blc = param[3]; // commento
    	// The comment is cut to 45 chars so that it fits the image width.
    	if(blc.length()>45)
    		blc = blc.substring(0, 45);
	    g.drawString(blc,0,290);
	    g.drawString("Printed by ChessProblem (C)2023",0,315);
	}

	// Utilizzato nella stampa
	
	private int getPiece(char ch) {
		// Each piece letter and '-' (slot 24) map to an even slot; any other char gives -1.
		int flag = -1;
		switch (ch) {
			case 'r':
				flag = 0;
				break;
			case 'n':
				flag = 2;
				break;
			case 'b':
				flag = 4;
				break;
			case 'k':
				flag = 6;
				break;
			case 'q':
				flag = 8;
				break;
			case 'p':
				flag = 10;
				break;
			case 'R':
				flag = 12;
				break;
			case 'N':
				flag = 14;
				break;
			case 'B':
				flag = 16;
				break;
			case 'K':
				flag = 18;
				break;
			case 'Q':
				flag = 20;
				break;
			case 'P':
				flag = 22;
				break;
			case '-':
				flag = 24;
				break;
		}
		return flag;
	}

	// ------------------- Costruzione delle mosse ---------------------------//
	private void buildMoves(String M, String aCode, boolean turno) {
		// Replays on a private copy so that each helper can see which piece can reach the target
		// square.
		pos = aCode.toCharArray();
		String[] mosse = M.split(" ");
		WB =turno;
		for (int i = 0; i < mosse.length - 1; i++) {  // ultima mossa sempre vuota
			// Tokens with a dot are move numbers such as "1." or "1..." and are skipped without
			// switching sides.
			if(mosse[i].indexOf(".")==-1) {
				char mossa = mosse[i].charAt(0);
				// The token is kept as written, including x, + and #, for the table and the hints.
				param[1] = param[1] + mosse[i] + ";";
				// Reset before each move, so a token that no handler recognises, such as "1-0", is
				// recorded as "nullnull;" through getCoord(-1).
				mFrom = -1;
				mTo = -1;
				// A first letter a–h marks a pawn move.
				if (mossa >= 'a' && mossa <= 'h')
					movePawn(mosse[i]);
				else {
					// Lowercased so that 'B', 'N' and the rest match; a token starting with
					// lowercase 'b' has already been taken as a pawn move.
					switch (Character.toLowerCase(mossa)) {
					case 'r':
						pieceRock(mosse[i]);
						break;
					case 'n':
						pieceKnight(mosse[i]);
						break;
					case 'b':
						pieceBishop(mosse[i]);
						break;
					case 'q':
						pieceQueen(mosse[i]);
						break;
					case 'k':
						pieceKing(mosse[i]);
						break;
					case 'o':
						castleKing(mosse[i]);
						break;
					}
				}
				// Appends a pair such as "g1f3;". mFrom and mTo were often set as a side effect of
				// the moveX tests.
				param[0] = param[0] + getCoord(mFrom) + getCoord(mTo) + ";";
				WB = !WB;
			}
		}
	}

	private void movePawn(String mossa) {
		// dir is 1 for White because its pawns come from higher indexes (lower ranks).
		int PG = 'P', dir = 1;
		if (!WB) {
			PG = 'p';
			dir = -1;
		}
		if (mossa.indexOf("x") == -1) { // mossa semplice
			// getSquareNumber reads only the first two chars, so "e4+" and "e8=Q" both work here.
			int to = getSquareNumber(mossa);
			pos[to] = (char) PG;
			mTo = to;
			// For White "e4", to is 36: if pos[44] (e3) holds 'P', that pawn is the origin;
			// otherwise the pawn comes from 52 (e2) by a double step.
			if (pos[to + dir * 8] == PG) {
				pos[to + dir * 8] = '-';
				mFrom = to + dir * 8;
			} else { // doppio passo
				pos[to + dir * 16] = '-';
				mFrom = to + dir * 16;
			}
			// promozione
			if (mossa.indexOf("=") > -1) {
				 // The letter after '=' is stored in the mover's case, e.g. "e1=Q" puts 'q' on e1.
				 pos[to] = WB ? mossa.charAt(3) : Character.toLowerCase(mossa.charAt(3));
			}
		} else {
			// Capture form "exd5": avanti is the origin file, and ok starts as the target rank and
			// moves one rank toward the mover, so '5' becomes '4' for White.
			char avanti = mossa.charAt(0);
			char ok = mossa.charAt(3);
			if (WB)
				ok--;
			else
				ok++;
			int to = getSquareNumber(mossa.substring(2, 4));
			mTo = to;
			// An empty target on a capture means en passant: the captured pawn stands on the
			// target file at the origin rank, so White "exd6" removes the pawn on d5.
			if (pos[to] == '-') { // cattura en passant
				char avanti2 = mossa.charAt(2);
				int fd = getSquareNumber("" + avanti2 + ok);
				mFrom = fd;
				pos[fd] = '-';
			}
			pos[to] = (char) PG;
			// cattura con promozione
			if (mossa.indexOf("=") > -1) {
				// In a capture the promotion letter sits at index 5, as in "exd8=Q".
				pos[to] = WB ? mossa.charAt(5) : Character.toLowerCase(mossa.charAt(5));
			}
			// marca origine pedone
			int ta = getSquareNumber("" + avanti + ok);
			// The origin is file avanti on rank ok; this also replaces the mFrom set in the en
			// passant branch.
			pos[ta] = '-';
			mFrom = ta;
		}
	}

	private void pieceKnight(String mossa) {
		int poz = 'N';
		int T = -1;
		if (!WB) { // knight
			poz = 'n';
		}
		// Stripping x, + and # turns "Nxf3+" into "Nf3", so the length picks the form.
		mossa = cleanMove(mossa);
		if (mossa.length() == 3) { // cavallo semplice
			T = getSquareNumber(mossa.substring(1, 3));
			// Takes the first knight of the mover's colour, scanning a8..h1, that moveKnight
			// accepts; moveKnight stores the tested squares, so after the break mFrom holds the
			// origin.
			for (int i = 0; i < 64; i++) {
				if (pos[i] == poz) {
					if (moveKnight(i, T)) {
						pos[i] = '-';
						break;
					}
				}
			}
		}
		// Four chars mean the second one disambiguates by rank or file, as in "Nbd7" or "N1f3".
		if (mossa.length() == 4) { // preso verso x nz
			T = getSquareNumber(mossa.substring(2, 4));
			int cont = 0;
			char x = mossa.charAt(1);
			if (x >= '1' && x <= '8') {
				// A rank digit becomes row index 7-(rank-1), so '1' scans squares 56..63.
				cont = 7 - (x - '1'); // prima traversa
				cont = cont * 8;
				int finale = cont + 8;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveKnight(cont, T)) {
							pos[cont] = '-';
							pos[T] = (char) poz;
							return;
						}
					}
					cont++;
				}
			}
			if (x >= 'a' && x <= 'h') {
				// A file letter starts at that file's rank-8 square and steps by 8; the limit
				// cont+57 covers exactly eight squares, up to cont+56.
				cont = x - 'a';
				int finale = cont + 57;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveKnight(cont, T)) {
							pos[cont] = '-';
							break;
						}
					}
					cont += 8;
				}
			}
		}
		// The target gets the mover's knight, replacing any captured piece.
		pos[T] = (char) poz;
	}

	private void pieceBishop(String mossa) {
		// Hints and target are resolved as in pieceKnight.
		int poz = 'B';
		int T = -1;
		if (!WB) { // bishop
			poz = 'b';
		}
		mossa = cleanMove(mossa);
		if (mossa.length() == 3) { // alfiere semplice
			T = getSquareNumber(mossa.substring(1, 3));
			for (int i = 0; i < 64; i++) {
				if (pos[i] == poz) {
					if (moveBishop(i, T)) {
						pos[i] = '-';
						break;
					}
				}
			}
		}
		if (mossa.length() == 4) { // preso verso x nz
			T = getSquareNumber(mossa.substring(2, 4));
			int cont = 0;
			char x = mossa.charAt(1);
			if (x >= '1' && x <= '8') {
				cont = 7 - (x - '1'); // prima traversa
				cont = cont * 8;
				int finale = cont + 8;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveBishop(cont, T)) {
							pos[cont] = '-';
							pos[T] = (char) poz;
							return;
						}
					}
					cont++;
				}
			}
			if (x >= 'a' && x <= 'h') {
				cont = x - 'a';
				int finale = cont + 57;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveBishop(cont, T)) {
							pos[cont] = '-';
							break;
						}
					}
					cont += 8;
				}
			}
		}
		pos[T] = (char) poz;
	}

	private void pieceRock(String mossa) {
		// Hints and target are resolved as in pieceKnight.
		int poz = 'R';
		int T = -1;
		if (!WB) { // rock
			poz = 'r';
		}
		mossa = cleanMove(mossa);
		if (mossa.length() == 3) { // torre semplice
			T = getSquareNumber(mossa.substring(1, 3));
			for (int i = 0; i < 64; i++) {
				if (pos[i] == poz) {
					if (moveRock(i, T)) {
						pos[i] = '-';
						break;
					}
				}
			}
		}
		if (mossa.length() == 4) { // preso verso x nz
			T = getSquareNumber(mossa.substring(2, 4));
			int cont = 0;
			char x = mossa.charAt(1);
			if (x >= '1' && x <= '8') {
				cont = 7 - (x - '1'); // prima traversa
				cont = cont * 8;
				int finale = cont + 8;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveRock(cont, T)) {
							pos[cont] = '-';
							pos[T] = (char) poz;
							return;
						}
					}
					cont++;
				}
			}
			if (x >= 'a' && x <= 'h') {
				cont = x - 'a';
				int finale = cont + 57;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveRock(cont, T)) {
							pos[cont] = '-';
							break;
						}
					}
					cont += 8;
				}
			}
		}
		pos[T] = (char) poz;
	}

	private void pieceQueen(String mossa) {
		// With no combined test, a queen is looked for first along diagonals through moveBishop,
		// then along lines through moveRock.
		int poz = 'Q';
		int T = -1, cont;
		boolean trovato = false;
		if (!WB) { // queen
			poz = 'q';
		}
		mossa = cleanMove(mossa);
		if (mossa.length() == 3) { // regina semplice
			T = getSquareNumber(mossa.substring(1, 3));
			for (int i = 0; i < 64; i++) {
				if (pos[i] == poz) {
					if (moveBishop(i, T)) {
						pos[i] = '-';
						trovato = true;
						break;
					}
				}
			}
			if (!trovato) {
				for (int i = 0; i < 64; i++) {
					if (pos[i] == poz) {
						if (moveRock(i, T)) {
							pos[i] = '-';
							break;
						}
					}
				}
			}
		}
		if (mossa.length() == 4) { // preso verso x nz
			T = getSquareNumber(mossa.substring(2, 4));
			int finale = 0;
			char x = mossa.charAt(1);
			if (x >= '1' && x <= '8') { // prima traversa
				cont = 7 - (x - '1');
				// C keeps the row index so that the rook pass can rescan the same rank.
				int C = cont;
				cont = cont * 8;
				finale = cont + 8;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveBishop(cont, T)) {
							pos[cont] = '-';
							trovato = true;
							break;
						}
					}
					cont++;
				}
				if (!trovato) {
					cont = C * 8;
					finale = cont + 8;
					while (cont < finale) {
						if (pos[cont] == poz) {
							if (moveRock(cont, T)) {
								pos[cont] = '-';
								break;
							}
						}
						cont++;
					}
				}
			} else if (x >= 'a' && x <= 'h') { // colonna
				cont = x - 'a';
				finale = cont + 57;
				// C keeps the file start so that the rook pass can rescan the same file.
				int C = cont;
				while (cont < finale) {
					if (pos[cont] == poz) {
						if (moveBishop(cont, T)) {
							pos[cont] = '-';
							trovato = true;
							break;
						}
					}
					cont += 8;
				}
				if (!trovato) {
					cont = C;
					while (cont < finale) {
						if (pos[cont] == poz)
							if (moveRock(cont, T)) {
								pos[cont] = '-';
								break;
							}
						cont += 8;
					}
				}
			}
		}
		pos[T] = (char) poz;
	}

	private void pieceKing(String mossa) {
		int poz = 'K';
		int T;
		if (!WB) { // king
			poz = 'k';
		}
		mossa = cleanMove(mossa);
		// No disambiguation for kings; the target is the two chars after 'K'.
		T = getSquareNumber(mossa.substring(1, 3));
		for (int i = 0; i < 64; i++) {
			if (pos[i] == poz) {
				if (moveKing(i, T)) {
					pos[i] = '-';
					break;
				}
			}
		}
		pos[T] = (char) poz;
	}

	private void castleKing(String mossa) {
		mossa = cleanMove(mossa);
		// "O-O" stays three chars after cleanMove, while "O-O-O" has five, so any other length is
		// taken as long castling. The squares are fixed: the White king goes from e1 (60) to g1
		// (62) with the rook from h1 (63) to f1 (61), or long to c1 (58) with the rook from a1
		// (56) to d1 (59); Black uses row 0.
		if (mossa.length() == 3) { // corto
			if (WB) {
				// posizione
				pos[60] = '-';
				pos[62] = 'K';
				pos[61] = 'R';
				pos[63] = '-';
				// trovate
				mFrom = 60;
				mTo = 62;
			} else {
				// posizione
				pos[4] = '-';
				pos[6] = 'k';
				pos[5] = 'r';
				pos[7] = '-';
				// trovate
				mFrom = 4;
				mTo = 6;
			}
		} else { // lungo
			if (WB) {
				pos[60] = '-';
				pos[58] = 'K';
				pos[59] = 'R';
				pos[56] = '-';
				// trovate
				mFrom = 60;
				mTo = 58;
			} else {
				pos[4] = '-';
				pos[2] = 'k';
				pos[3] = 'r';
				pos[0] = '-';
				// trovate
				mFrom = 4;
				mTo = 2;
			}
		}
	}

	private boolean moveKnight(int da, int a) {
		// Every call overwrites mFrom and mTo, so after a search they hold the last pair tested.
		this.mTo = a;
		this.mFrom = da;
		// Each offset pair (±6 and ±10 one row away, ±15 and ±17 two rows away) is accepted only
		// if it lands in the intended row, which stops wrapping across an edge. From g1 (62), da-6
		// is 56 (a1), which is rejected because it exceeds 55, the last square of row 6. Occupancy
		// of the target is not checked.
		int limx = 0, limy = 0, riga = da / 8;
		if (riga + 1 < 8) { // riga1
			limx = riga + 1;
			limx *= 8;
			if (da + 10 <= (limx + 7))
				if ((da + 10) == a)
					return true;
			if (da + 6 >= limx)
				if ((da + 6) == a)
					return true;
		} // riga2
		if (riga - 1 >= 0) {
			limx = (riga - 1) * 8;
			limy = limx + 7;
			if (da - 10 >= limx)
				if ((da - 10) == a)
					return true;
			if (da - 6 <= limy)
				if ((da - 6) == a)
					return true;
		}// riga3
		if (riga - 2 >= 0) {
			limx = (riga - 2) * 8;
			limy = limx + 7;
			if (da - 17 >= limx)
				if ((da - 17) == a)
					return true;
			if (da - 15 <= limy)
				if ((da - 15) == a)
					return true;
		}
		// riga4
		if (riga + 2 < 8) {
			limx = (riga + 2) * 8;
			if (da + 17 <= (limx + 7))
				if ((da + 17) == a)
					return true;
			if (da + 15 >= limx)
				if ((da + 15) == a)
					return true;
		}
		return false;
	}

	private boolean moveRock(int da, int a) {
		this.mTo = a;
		this.mFrom = da;
		// riga and dx are the exclusive bounds of the origin's row: one before its first square
		// and one after its last.
		int riga = (da / 8) * 8;
		riga--;
		int dx = riga + 9;
		// On the same row the walk goes right, then left; otherwise it walks up, then down the
		// file, and a target on neither path gives false.
		if (a > riga && a < dx && da > riga && da < dx) { // scambio interno
			for (int i = da + 1; i < dx; i++) {
				// The target is tested before the emptiness check, so a square holding a piece to
				// capture still counts as reached.
				if (i == a)
					return true;
				else if (pos[i] == '-')
					continue;
				else
					break;
			}
			for (int i = da - 1; i > riga; i--) {
				if (i == a)
					return true;
				else if (pos[i] == '-') {
					continue;
				} else
					break;
			}
			return false;
		} else { // da du riga diversa
			for (int i = da - 8; i > -1; i -= 8) {
				if (i == a)
					return true;
				else if (pos[i] == '-') {
					continue;
				} else
					break;
			}
			for (int i = da + 8; i < 64; i += 8) {
				if (i == a)
					return true;
				else if (pos[i] == '-') {
					continue;
				} else
					return false;
			}
			return false;
		}
	}

	private boolean moveBishop(int da, int a) {
		this.mTo = a;
		this.mFrom = da;
		int box, riga = da / 8;
		// getBox gives the number of steps to the board edge; box-1 with >= 0 makes the loop run
		// exactly that many times. The offsets are -9 up-left, -7 up-right, +9 down-right and +7
		// down-left, and each walk stops at the first occupied square after testing it as the
		// target.
		box = getBox(da, 0) - 1;
		int cont = 1;
		while (box >= 0) {
			if ((da - (9 * cont)) == a)
				return true;
			if(pos[(da - (9 * cont))]!='-') break;
			cont++;
			box--;
		}
		cont = 1;
		box = getBox(da, 1) - 1;
		while (box >= 0) {
			if ((da - (7 * cont)) == a)
				return true;
			if(pos[(da - (7 * cont))]!='-') break;
			cont++;
			box--;
		}
		cont = 1;
		box = getBox(da, 2);
		int s;
		for (s = 0; s < box; s++) {
			if ((da + (9 * cont)) == a)
				return true;
			if(pos[(da + (9 * cont))]!='-') break;
			cont++;
		}
		cont = 1;
		box = getBox(da, 3);
		for (s = 0; s < box; s++) {
			if ((da + (7 * cont)) == a)
				return true;
			if(pos[(da + (7 * cont))]!='-') break;
			cont++;
		}
		return false;
	}

	private boolean moveKing(int da, int a) {
		this.mTo = a;
		this.mFrom = da;
		int riga = (da / 8) * 8;
		riga--;
		int dx = riga + 9;
		// Same-row neighbours must stay within the bounds computed as in moveRock.
		if ((da + 1) < dx)
			if ((da + 1) == a)
				return true;
		if ((da - 1) > riga)
			if ((da - 1) == a)
				return true;
		// Row below: riga becomes the last index of the origin row and dx the first index two rows
		// down, so da+7 and da+9 cannot wrap; for a king on h1 the upper block accepts da-9 = 54
		// (g2) and rejects da-7 = 56 (a1).
		riga = (da / 8) + 1;
		if (riga < 8) { // riga sotto
			riga = (riga * 8) - 1;
			dx = riga + 8 + 1;
			if ((da + 8) == a)
				return true;
			if ((da + 7) > riga)
				if ((da + 7) == a)
					return true;
			if ((da + 9) < dx)
				if ((da + 9) == a)
					return true;
		}
		// riga sopra
		riga = (da / 8) - 1;
		if (riga > -1) {
			riga = (riga * 8) - 1;
			dx = riga + 8 + 1;
			if ((da - 8) == a)
				return true;
			if ((da - 7) < dx)
				if ((da - 7) == a)
					return true;
			if ((da - 1 - 8) > riga)
				if ((da - 1 - 8) == a)
					return true;
		}
		return false;
	}

	/**
	 * Drops only x, + and #; '=' and promotion letters stay.
	 */
	private String cleanMove(String mossa) {
		String valido = "";
		for (int i = 0; i < mossa.length(); i++)
			if (mossa.charAt(i) != 'x' && mossa.charAt(i) != '+' && mossa.charAt(i) != '#')
				valido = valido + mossa.charAt(i);
		return valido;
	}

	/**
	 * Only the first two chars are read: "e4" gives (8-4)*8 + 4 = 36.
	 */
	private int getSquareNumber(String pos) {
		String col = pos.substring(0, 1);
		int cont = 8 - Integer.parseInt(pos.substring(1, 2));
		int cols = col.charAt(0);
		cols = cols - 'a';
		cont = cont * 8;
		return cont + cols;
	}

	/**
	 * The inverse of getSquareNumber, so 36 gives "e4"; -1 gives the text "null".
	 */
	private String getCoord(int id) {
		if (id == -1)
			return "null";
		int col = id % 8;
		int row = id / 8;
		col = col + 'a';
		String C = "" + (char) col + (char) ('8' - row);
		return C;
	}

	/**
	 * The number of diagonal steps from id to the edge: dir 0 up-left, 1 up-right, 2 down-right, 3
	 * down-left. From g1 (62) these are 6, 1, 0 and 0.
	 */
	private int getBox(int id, int dir) {
		int riga = id / 8;
		int dal = riga * 8;
		int al = dal + 7;
		int box = 0;
		switch (dir) {
		case 0:
			box = id - dal;
			if (riga < box)
				box = riga;
			break;
		case 1:
			box = al - id;
			if (riga < box)
				box = riga;
			break;
		case 2:
			box = al - id;
			riga = 7 - riga;
			if (riga < box)
				box = riga;
			break;
		case 3:
			box = id - dal;
			riga = 7 - riga;
			if (riga < box)
				box = riga;
			break;
		}
		return box;
	}

	private void clipAudio(int I) {
		if(nosound)
			return;
		try {
			// 1 selects good.wav, 2 selects ok.wav, and any other value selects error.wav.
			String file = "sound/error.wav";
			if(I==1)
				file = "sound/good.wav";
			else if(I==2)
				file = "sound/ok.wav";
			  AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new File(file));
	      Clip clip = AudioSystem.getClip();
	      // The clip closes itself when it stops, so its audio line is given back.
	      clip.addLineListener(new LineListener() {
				public void update(LineEvent event) {
					if(event.getType()==LineEvent.Type.STOP)
						clip.close();
				}
			});
	      clip.open(audioInputStream);
	      audioInputStream.close();
	      clip.start();
		  } catch (UnsupportedAudioFileException |IOException | LineUnavailableException e) {
		    e.printStackTrace();
		  }	
	}
			
	private final void showMessage(String message) {
		JLabel l = new JLabel(message);
		l.setFont(stdFnt(12));
		JPanel messagePanel = new JPanel();
		messagePanel.add(l);
		messagePanel.setBorder(BorderFactory.createEtchedBorder());
		JOptionPane optionPane = new JOptionPane(messagePanel);
		// A modal dialog whose close box does nothing, so only the Chiudi button, which disposes
		// it, closes the dialog.
		final JDialog dialog = optionPane.createDialog(new JPanel(), "Problemi di scacchi");
		JButton buttonOk = new JButton("Chiudi");
		buttonOk.setFont(stdFnt(12));
		buttonOk.addActionListener((new ActionListener() {

			// chiude il dialog quando si clicca su Chiudi

			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		}));
		optionPane.setOptions(new Object[] { buttonOk });
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setModal(true);
		dialog.setResizable(false);
		dialog.setIconImage(img);
		dialog.setVisible(true);
	}
	
	private ImageIcon loadIcon(String file) {
		// Looks the file up on the classpath through the system class loader.
		URL imageURL = ClassLoader.getSystemResource(file);
		return new ImageIcon(imageURL);
	}
	
	private Font stdFnt(int size) {
		return new Font("Dialog", Font.PLAIN, size);
	}
	
	// -------------------------------------------------------------------------------- //

	public static void main(String[] args) { 
		(new ChessProblem()).setVisible(true);
	}
}
