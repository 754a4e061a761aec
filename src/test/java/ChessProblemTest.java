/*
 * Drives the program's window as a person would, checking what each job leaves on screen and in
 * its state. Each test builds and shows a fresh ChessProblem on the event thread, then clicks
 * buttons and menu items and drags piece labels with synthetic mouse events. Modal dialogs are
 * answered from a background thread through whenShown, armed before the click that opens them.
 * Results are read back from private fields by reflection (get, set, call): the position string,
 * the move table, the text and note icon, label locations and rendered pixels. Failures raised
 * inside dialog handlers are collected and rethrown in close.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The jobs of the program, through the window that main() opens (run under Xvfb). */
@Timeout(60)
class ChessProblemTest {

	/**
	 * Filled by whenShown's handlers, which run on the event thread where a thrown assertion would
	 * not reach JUnit; close rethrows them.
	 */
	static final List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
	/**
	 * 64 characters from a8 across to h8, then down rank by rank to h1; lowercase is black,
	 * uppercase white, '-' an empty square, the order index() uses.
	 */
	static final String START = "rnbqkbnrpppppppp" + "-".repeat(32) + "PPPPPPPPRNBQKBNR";
	ChessProblem chess;

	@BeforeEach
	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			chess = new ChessProblem();
			chess.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> chess.dispose());
		// Copied and cleared before throwing, so a failure cannot carry into the next test; the
		// loop throws on the first element, so only that one is reported.
		List<Throwable> seen = new ArrayList<>(failures);
		failures.clear();
		for (Throwable t : seen)
			throw new AssertionError("in a dialog", t);
	}

	// ------------------------------------------------------------- the jobs

	@Test
	void startShowsStartPositionCommandPanelAndMenus() throws Exception {
		assertEquals("Problemi di scacchi", chess.getTitle());
		assertEquals(START, board().getPosition());
		// The pictures follow the sorted listing of images/: a8 holds the black rook, e1 the white king.
		assertSameImage(ImageIO.read(new File("images/br.gif")), label("a8").getIcon());
		assertSameImage(ImageIO.read(new File("images/wk.gif")), label("e1").getIcon());
		assertEquals("Ciao, carica un problema", text());
		assertEquals("images/welcome.png", note());
		assertEquals("Bianco", model().getColumnName(0));
		assertEquals("Nero", model().getColumnName(1));
		List<String> menus = new ArrayList<>();
		for (Component m : find(chess, JMenuBar.class).getComponents())
			menus.add(((JMenu) m).getText());
		assertEquals(List.of("File", "Info", "Opzioni", "Aiuti soluzione"), menus);
	}

	@Test
	void loadsChosenProblemThroughImportDialog() throws Exception {
		// A stale row, so the load must clear the move table: assertRows later expects exactly one
		// row.
		SwingUtilities.invokeAndWait(() -> model().addRow(new String[] { "old", "" }));
		AtomicReference<String> handedBack = new AtomicReference<>();
		// Armed before the click, because invokeAndWait on the click does not return while the
		// modal dialog is open.
		whenShown(DialogImport.class, d -> {
			JList<?> files = lists(d).get(0), problems = lists(d).get(1);
			assertEquals("problemi.pgn", files.getModel().getElementAt(0));
			files.setSelectedIndex(0);
			assertEquals(List.of("Matto en passant", "Il nero muove", "Matto con l'arrocco", "Quale torre?",
					"Promozione"), elements(problems));
			problems.setSelectedIndex(1);
			button(d, "Carica problema").doClick();
			// getFile gives the chosen record: FEN, event, move text with its result, event.
			handedBack.set(((DialogImport) d).getFile());
		});
		SwingUtilities.invokeAndWait(() -> button(chess, "Carica problema").doClick());
		assertEquals("3b3k/8/8/8/4p3/8/3P2PP/3R1BKR b - - 0 1;Il nero muove e dà matto in 2;"
				+ "1. ... Bb6+ 2. d4 exd3# 0-1 ;Il nero muove;", handedBack.get());
		// Black moves first, so the board is turned (whiteFromBottom false) and white's first cell
		// reads "1. ...".
		assertEquals("---b---k" + "-".repeat(24) + "----p---" + "--------" + "---P--PP" + "---R-BKR",
				board().getPosition());
		assertEquals(false, get(board(), "whiteFromBottom"));
		assertEquals("Il nero muove e dà matto in 2", text());
		assertRows(new String[] { "1. ...", "" });
	}

	@Test
	void importDialogChangesNothingWhenClosedOrNoProblemChosen() throws Exception {
		// Closing with Chiudi, and loading with a file but no problem chosen, must both leave the
		// start position, the greeting and a disabled Rigioca problema.
		for (String press : new String[] { "Chiudi", "Carica problema" }) {
			whenShown(DialogImport.class, d -> {
				lists(d).get(0).setSelectedIndex(0);
				button(d, press).doClick();
			});
			SwingUtilities.invokeAndWait(() -> button(chess, "Carica problema").doClick());
			assertEquals(START, board().getPosition());
			assertEquals("Ciao, carica un problema", text());
			assertEquals(false, button(chess, "Rigioca problema").isEnabled());
		}
	}

	@Test
	void solvingAcceptsTheExpectedMoveRefusesOthersAndPlaysTheReply() throws Exception {
		load(0);
		// A move the problem does not expect: the label goes back to d1's spot, (25 + 80*3, 25 +
		// 81*7) = (265, 592), and no row is added.
		drag("d1", "c2");
		assertEquals("images/noo.png", note());
		assertEquals(new Point(265, 592), label("d1").getLocation());
		assertEquals(0, model().getRowCount());
		drag("d1", "b3");
		assertEquals("images/ok.png", note());
		assertRows(new String[] { "1. Bb3+", "" });
		// The reply is played after a delay, so the test waits for the think icon; index 27 is d5,
		// since (8 - 5) * 8 + 3 = 27.
		waitFor(() -> note().equals("images/think.png"));
		assertRows(new String[] { "1. Bb3+", "d5" });
		assertEquals('p', board().getPosition().charAt(27));
		// Taken now, before the capture changes which label d5 maps to.
		JLabel taken = label("d5");
		// En passant: the pawn on d5 leaves the board.
		drag("e5", "d6");
		assertEquals("---r-bkr------pp---P----" + "-".repeat(16) + "-B------" + "--------" + "-------K",
				board().getPosition());
		// The captured pawn's label is parked at (700, 700), off the board.
		assertEquals(new Point(700, 700), taken.getLocation());
		assertRows(new String[] { "1. Bb3+", "d5" }, new String[] { "2. exd6#", "" });
		assertTrue(text().endsWith("\nProblema risolto, complimenti!!!"));
		assertEquals("images/good.png", note());
		// Each clip gives its line back once it has played.
		waitFor(() -> openSoundLines() == 0);
	}

	@Test
	void blackFirstProblemIsPlayedOnTheTurnedBoard() throws Exception {
		load(1);
		// The bishop on d8 is black's, as the loaded FEN 3b3k shows.
		drag("d8", "b6");
		waitFor(() -> note().equals("images/think.png"));
		drag("e4", "d3");
		assertRows(new String[] { "1. ...", "Bb6+" }, new String[] { "2. d4", "exd3#" });
		assertEquals("-------k" + "-".repeat(8) + "-b------" + "-".repeat(16) + "---p----" + "------PP" + "---R-BKR",
				board().getPosition());
	}

	@Test
	void castlingMovesTheRook() throws Exception {
		load(2);
		drag("e1", "c1");
		// substring(56) is rank 1: the long castle leaves the king on c1 and the rook on d1.
		assertEquals("--KR-B--", board().getPosition().substring(56));
		assertEquals(new Point(25 + 80 * 3, 25 + 81 * 7), label("d1").getLocation());
		assertEquals("images/good.png", note());
	}

	@Test
	void promotionAsksForThePieceAndRefusesAWrongChoice() throws Exception {
		load(4);
		// Queen is not the expected piece: the move is refused, the pawn stays on f7 (index 13)
		// and no row is added.
		whenShown(DialogPromote.class, d -> closeWithChoice(d, "Regina"));
		drag("f7", "f8");
		assertEquals("images/noo.png", note());
		assertEquals('P', board().getPosition().charAt(13));
		assertEquals(0, model().getRowCount());
		whenShown(DialogPromote.class, d -> closeWithChoice(d, "Cavallo"));
		drag("f7", "f8");
		assertEquals("-----Nnb------pk", board().getPosition().substring(0, 16));
		assertEquals(new Point(25 + 80 * 5, 25), label("f8").getLocation());
		assertRows(new String[] { "1. f8=N#", "" });
		assertEquals("images/good.png", note());
	}

	@Test
	void promotionToAKindStillOnTheBoardKeepsBothPieces() throws Exception {
		// Calls goGame with a record directly, skipping the import dialog.
		onEdt(() -> call(chess, "goGame", "7k/5P2/8/8/8/8/8/2KQ4 w - - 0 1;Prova;1. f8=Q+ Kh7 2. Qdh5# 1-0 ;Prova;"));
		whenShown(DialogPromote.class, d -> closeWithChoice(d, "Regina"));
		drag("f7", "f8");
		// The test reads PROG as two after the first white move and its reply.
		waitFor(() -> board().PROG == 2);
		assertSameImage(ImageIO.read(new File("images/wq.gif")), label("f8").getIcon());
		assertEquals(new Point(25 + 80 * 5, 25), label("f8").getLocation());
		// The old queen stays on d1 beside the new one on f8.
		assertEquals(new Point(25 + 80 * 3, 25 + 81 * 7), label("d1").getLocation());
		drag("d1", "h5");
		assertEquals("images/good.png", note());
		assertEquals("-----Q--" + "-------k" + "--------" + "-------Q" + "-".repeat(24) + "--K-----", board().getPosition());
		assertEquals(new Point(25 + 80 * 5, 25), label("f8").getLocation());
		assertEquals(new Point(25 + 80 * 7, 25 + 81 * 3), label("h5").getLocation());
	}

	@Test
	void repliesTakeEnPassantCastleAndPromote() throws Exception {
		onEdt(() -> call(chess, "goGame",
				"r3k3/8/8/8/4p3/8/3P2p1/4K3 w q - 0 1;Prova;1. d4 exd3 2. Kd2 O-O-O 3. Ke3 g1=Q+ 0-1 ;Prova;"));
		String[][] moves = { { "d2", "d4" }, { "e1", "d2" }, { "d2", "e3" } };
		// After the i-th white move the test waits for PROG to reach 2i + 2, i.e. the reply was
		// played before the next drag.
		for (int i = 0; i < 3; i++) {
			drag(moves[i][0], moves[i][1]);
			int prog = 2 * i + 2;
			waitFor(() -> board().PROG == prog);
		}
		waitFor(() -> note().equals("images/good.png"));
		// Black castled long (king c8, rook d8), took en passant onto d3 and promoted on g1.
		assertEquals("--kr----" + "-".repeat(32) + "---pK---" + "--------" + "------q-", board().getPosition());
		assertEquals(new Point(25 + 80 * 3, 25), label("d8").getLocation());
		assertEquals(new Point(25 + 80 * 6, 25 + 81 * 7), label("g1").getLocation());
		// A plain capture onto the third rank leaves the pawn beside the capturing pawn's square.
		onEdt(() -> call(chess, "goGame", "4k3/8/8/8/3Pp3/8/5N2/4K3 w - - 0 1;Prova;1. Nd3 exd3 2. d5 1-0 ;Prova;"));
		drag("f2", "d3");
		waitFor(() -> board().PROG == 2);
		assertEquals("----k---" + "-".repeat(24) + "---P----" + "---p----" + "--------" + "----K---", board().getPosition());
	}

	@Test
	void replayLoadsTheSameProblemFromItsStart() throws Exception {
		load(0);
		String start = board().getPosition();
		drag("d1", "b3");
		waitFor(() -> note().equals("images/think.png"));
		// Replay must restore the loaded start position and empty table, and accept the first move
		// again.
		SwingUtilities.invokeAndWait(() -> button(chess, "Rigioca problema").doClick());
		assertEquals(start, board().getPosition());
		assertEquals(0, model().getRowCount());
		drag("d1", "b3");
		assertEquals("images/ok.png", note());
	}

	@Test
	void hintsNameTheNextPieceAndMoveOnlyAfterALoad() throws Exception {
		// Before any load neither hint may open a dialog; the second invokeAndWait also waits for
		// the first item's handler, since the event queue runs them in order.
		SwingUtilities.invokeLater(() -> menuItem("Aiuti soluzione", "Dammi un suggerimento").doClick());
		SwingUtilities.invokeAndWait(() -> menuItem("Aiuti soluzione", "Dimmi la mossa da fare").doClick());
		// Gives a late dialog time to show before the check.
		Thread.sleep(300);
		for (Window w : Window.getWindows())
			assertTrue(!(w instanceof JDialog) || !w.isShowing());
		load(0);
		assertEquals("Muovi l'alfiere", message("Dammi un suggerimento"));
		assertEquals("Eccoti la mossa: Bb3+", message("Dimmi la mossa da fare"));
		drag("d1", "b3");
		waitFor(() -> note().equals("images/think.png"));
		assertEquals("Muovi il pedone", message("Dammi un suggerimento"));
		assertEquals("Eccoti la mossa: exd6#", message("Dimmi la mossa da fare"));
		load(2);
		assertEquals("Muovi arroccando lungo", message("Dammi un suggerimento"));
	}

	@Test
	void soundOptionSilencesTheEffects() throws Exception {
		load(0);
		// The clips started by the load must close first, so the count starts at zero.
		waitFor(() -> openSoundLines() == 0);
		drag("d1", "c2");
		// A refused move holds one sound line while its clip plays.
		assertEquals(1, openSoundLines());
		SwingUtilities.invokeAndWait(() -> menuItem("Opzioni", "Disabilita effetti sonori").doClick());
		waitFor(() -> openSoundLines() == 0);
		drag("d1", "c2");
		drag("d1", "b3");
		assertEquals("images/ok.png", note());
		assertEquals(0, openSoundLines());
	}

	@Test
	void turningTheBoardSwapsPictureAndSquares() throws Exception {
		SwingUtilities.invokeAndWait(() -> menuItem("Opzioni", "Gira scacchiera").doClick());
		// The icon's description names the turned board picture.
		assertEquals("images/boardR.jpg", ((ImageIcon) ((JLabel) get(board(), "labelBoard")).getIcon()).getDescription());
		// Turned board: a8 is drawn bottom right and e1 on the top row.
		assertEquals(new Point(25 + 80 * 7, 25 + 81 * 7), label("a8").getLocation());
		assertEquals(new Point(25 + 80 * 3, 25), label("e1").getLocation());
		assertEquals(START, board().getPosition());
	}

	@Test
	void printedBoardShowsPiecesSquaresAndEvent() throws Exception {
		load(0);
		// As Stampa problema does before it opens the print dialog.
		set(chess, "position", board().getPosition());
		// 26 figurine pictures, read by number from images/bnpieces/0.gif to 25.gif.
		Image[] figurine = new Image[26];
		for (int j = 0; j < 26; j++)
			figurine[j] = ImageIO.read(new File("images/bnpieces/" + j + ".gif"));
		set(chess, "FigurineWB", figurine);
		BufferedImage bi = (BufferedImage) call(chess, "buildBoardImage");
		// a8 empty light, d8 black rook on dark, e5 white pawn on dark, h1 white king on light.
		int[][] squares = { { 0, 0, 24 }, { 3, 0, 1 }, { 4, 3, 23 }, { 7, 7, 18 } };
		// Each entry is column, row, figurine number; squares are 32 pixels, drawn from an offset
		// of 13 across and 1 down.
		for (int[] s : squares)
			assertSameImage((BufferedImage) figurine[s[2]], bi.getSubimage(s[0] * 32 + 13, s[1] * 32 + 1, 32, 32));
		// The event name is drawn black at baseline 290 on white; only the strip from y 275 to 295
		// is compared.
		BufferedImage event = new BufferedImage(330, 332, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = event.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 330, 332);
		g.setColor(java.awt.Color.black);
		g.drawString("Matto en passant", 0, 290);
		assertSameImage(event.getSubimage(0, 275, 330, 20), bi.getSubimage(0, 275, 330, 20));
		// The print job must draw the board image 50 pixels in from the imageable area's corner.
		assertSameImage(bi, printPageZero(chess, bi, 50, 50));
	}

	@Test
	void helpShowsThePageFollowsItsLinksAndPrintsItsPicture() throws Exception {
		whenShown(DialogHelp.class, d -> {
			try {
				JEditorPane html = find((Container) d, JEditorPane.class);
				JScrollPane scroll = find((Container) d, JScrollPane.class);
				assertEquals(0, scroll.getViewport().getViewPosition().y);
				// The anchor is resolved against the page's own URL, as a clicked link in it would
				// be.
				URL link = new URL(html.getPage(), "#opzioni");
				new Thread(() -> {
					// The page loads in the background; the link is followed once all of it shows.
					waitFor(() -> html.getText().contains("Caricare un problema") && html.getText().contains("#inizio")
							&& scroll.getViewport().getViewSize().height > scroll.getViewport().getExtentSize().height);
					SwingUtilities.invokeLater(() -> ((DialogHelp) d)
							.hyperlinkUpdate(new HyperlinkEvent(html, HyperlinkEvent.EventType.ACTIVATED, link)));
					waitFor(() -> scroll.getViewport().getViewPosition().y > 0);
					SwingUtilities.invokeLater(() -> button(d, "Chiudi").doClick());
				}).start();
				// Runs while the background thread waits for the page, printing the CT.png picture
				// 20 pixels in.
				printPageZero(d, ImageIO.read(new File("images/CT.png")), 20, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SwingUtilities.invokeAndWait(() -> menuItem("Info", "Istruzioni e note").doClick());
	}

	@Test
	void aboutShowsTitleAndVersion() throws Exception {
		List<String> texts = new java.util.concurrent.CopyOnWriteArrayList<>();
		whenShown(DialogAbout.class, d -> {
			for (JLabel l : findAll((Container) d, JLabel.class))
				texts.add(l.getText());
			button(d, "Chiudi").doClick();
		});
		SwingUtilities.invokeAndWait(() -> menuItem("Info", "Autore").doClick());
		assertTrue(texts.contains("Visualizzatore problemi di scacchi"));
		assertTrue(texts.contains("(C)2023- Versione 1.0"));
	}

	// ------------------------------------------------------------- helpers

	BoardPanel board() {
		return (BoardPanel) get(chess, "boardPanel");
	}

	DefaultTableModel model() {
		return (DefaultTableModel) get(chess, "model");
	}

	String text() {
		return ((JTextArea) get(chess, "text")).getText();
	}

	String note() {
		return ((ImageIcon) ((JLabel) get(chess, "note")).getIcon()).getDescription();
	}

	/** Loads problem i of data/problemi.pgn as a person does, through Carica problema. */
	void load(int i) throws Exception {
		whenShown(DialogImport.class, d -> {
			lists(d).get(0).setSelectedIndex(0);
			lists(d).get(1).setSelectedIndex(i);
			button(d, "Carica problema").doClick();
		});
		SwingUtilities.invokeAndWait(() -> button(chess, "Carica problema").doClick());
	}

	static int index(String sq) {
		// Rank 8 is row 0: "e1" gives (8 - 1) * 8 + 4 = 60 and "a8" gives 0.
		return (8 - (sq.charAt(1) - '0')) * 8 + sq.charAt(0) - 'a';
	}

	JLabel label(String sq) {
		// square maps a board index to the index of that square's label in piece.
		return ((JLabel[]) get(board(), "piece"))[((int[]) get(board(), "square"))[index(sq)]];
	}

	/** Drags the piece on one square onto another with the mouse, as a person does. */
	void drag(String from, String to) throws Exception {
		JLabel l = label(from);
		// On a turned board a square's screen place is mirrored: index 63 - i.
		int red = (boolean) get(board(), "whiteFromBottom") ? index(to) : 63 - index(to);
		Point p = l.getLocation();
		// Offset from the label's spot to the target's; e.g. e5 to d6 with white at the bottom:
		// from (345, 268) to (265, 187), dx -80 and dy -81.
		int dx = 25 + 80 * (red % 8) - p.x, dy = 25 + 81 * (red / 8) - p.y;
		SwingUtilities.invokeAndWait(() -> {
			// Press inside the label at (30, 30), then drag by the offset, so the press point
			// lands on the target square.
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 30, 1, false, MouseEvent.BUTTON1));
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_DRAGGED, 0, 0, 30 + dx, 30 + dy, 1, false,
					MouseEvent.BUTTON1));
		});
		SwingUtilities.invokeAndWait(() -> l.dispatchEvent(
				new MouseEvent(l, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 30, 1, false, MouseEvent.BUTTON1)));
	}

	void assertRows(String[]... rows) {
		// The row count must match exactly, and each row is compared across both columns.
		assertEquals(rows.length, model().getRowCount());
		for (int r = 0; r < rows.length; r++)
			assertArrayEquals(rows[r], new Object[] { model().getValueAt(r, 0), model().getValueAt(r, 1) });
	}

	static void closeWithChoice(Window d, String piece) {
		// Selects the matching radio item, then closes the window as its title-bar close would,
		// with no button.
		for (JRadioButtonMenuItem b : findAll((Container) d, JRadioButtonMenuItem.class))
			if (b.getText().equals(piece))
				b.setSelected(true);
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
	}

	/** Clicks an Aiuti soluzione item and returns the message it shows, closing it with Chiudi. */
	String message(String item) throws Exception {
		AtomicReference<String> shown = new AtomicReference<>();
		whenShown(JDialog.class, d -> {
			// The first label holds the message text.
			shown.set(findAll((Container) d, JLabel.class).get(0).getText());
			button(d, "Chiudi").doClick();
		});
		SwingUtilities.invokeAndWait(() -> menuItem("Aiuti soluzione", item).doClick());
		return shown.get();
	}

	JMenuItem menuItem(String menu, String item) {
		for (Component m : find(chess, JMenuBar.class).getComponents())
			if (((JMenu) m).getText().equals(menu))
				for (Component i : ((JMenu) m).getMenuComponents())
					if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(item))
						return (JMenuItem) i;
		throw new AssertionError(menu + " > " + item);
	}

	static int openSoundLines() {
		int n = 0;
		// Counts open source lines over every mixer; a playing clip holds one until it is given
		// back.
		for (Mixer.Info i : AudioSystem.getMixerInfo())
			n += AudioSystem.getMixer(i).getSourceLines().length;
		return n;
	}

	/**
	 * Builds the Printable of the owner's printImage, as the print job would, and checks that it draws
	 * the picture from (x, y) of the imageable area on page 0 and refuses page 1.
	 */
	static BufferedImage printPageZero(Object owner, BufferedImage image, int x, int y) throws Exception {
		// Tries the owner class's numbered nested classes $1, $2, … and takes the first that
		// implements Printable; its constructor takes the owner and the image.
		for (int n = 1;; n++) {
			Class<?> c = Class.forName(owner.getClass().getName() + "$" + n);
			if (!Printable.class.isAssignableFrom(c))
				continue;
			Constructor<?> make = c.getDeclaredConstructors()[0];
			make.setAccessible(true);
			Printable p = (Printable) make.newInstance(owner, image);
			PageFormat pf = new PageFormat();
			BufferedImage page = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB);
			assertEquals(Printable.PAGE_EXISTS, p.print(page.createGraphics(), pf, 0));
			x += (int) pf.getImageableX();
			y += (int) pf.getImageableY();
			// The page starts black: white at (x + 2, y + 2) shows the picture's corner, black at
			// x - 1 shows nothing drawn left of it.
			assertEquals(0xffffffff, page.getRGB(x + 2, y + 2));
			assertEquals(0xff000000, page.getRGB(x - 1, y + 2));
			assertEquals(Printable.NO_SUCH_PAGE, p.print(page.createGraphics(), pf, 1));
			// Cut to what fits on the 700 × 900 page.
			return page.getSubimage(x, y, Math.min(image.getWidth(), 700 - x), Math.min(image.getHeight(), 900 - y));
		}
	}

	static void assertSameImage(Object expected, Object actual) {
		BufferedImage a = toImage(expected), b = toImage(actual);
		// Only widths are compared; the loops follow expected's height, so a shorter actual image
		// throws instead.
		assertEquals(a.getWidth(), b.getWidth());
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				assertEquals(a.getRGB(x, y), b.getRGB(x, y), "pixel " + x + "," + y);
	}

	static BufferedImage toImage(Object o) {
		Image i = o instanceof ImageIcon ? ((ImageIcon) o).getImage() : (Image) o;
		// Drawn onto an RGB image that starts black, so transparent pixels compare as black.
		BufferedImage b = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.createGraphics().drawImage(i, 0, 0, null);
		return b;
	}

	// ------------------------------------------------------------- Swing and reflection

	/**
	 * Runs action on the event thread once a window of the type shows, e.g. a modal dialog; a failure
	 * closes the window and fails the test.
	 */
	static void whenShown(Class<?> type, Consumer<Window> action) {
		// Polls from its own thread, leaving the test thread free to make the click that shows the
		// window.
		new Thread(() -> {
			Window w = waitFor(() -> {
				for (Window v : Window.getWindows())
					if (type.isInstance(v) && v.isShowing())
						return v;
				return null;
			});
			SwingUtilities.invokeLater(() -> {
				try {
					action.accept(w);
				} catch (Throwable t) {
					failures.add(t);
					// Disposing the window ends a modal wait, so the test goes on and close
					// reports the failure.
					w.dispose();
				}
			});
		}).start();
	}

	interface Step {
		void run() throws Exception;
	}

	static void onEdt(Step step) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				// Checked exceptions are wrapped; invokeAndWait then throws them to the caller as
				// an InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
	}

	static <T> T waitFor(Supplier<T> s) {
		// Polls every 20 ms for up to 10 seconds; any non-null value but Boolean.FALSE ends the
		// wait, so both conditions and lookups work. An interrupt ends the loop and the call times
		// out.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("timed out");
	}

	static JButton button(Container c, String text) {
		for (JButton b : findAll(c, JButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError(text);
	}

	static List<JList<?>> lists(Window d) {
		List<JList<?>> l = new ArrayList<>();
		for (JList<?> j : findAll((Container) d, JList.class))
			l.add(j);
		return l;
	}

	static List<Object> elements(JList<?> l) {
		List<Object> e = new ArrayList<>();
		for (int i = 0; i < l.getModel().getSize(); i++)
			e.add(l.getModel().getElementAt(i));
		return e;
	}

	static <T> T find(Container c, Class<T> type) {
		// The first match in findAll's depth-first order.
		return findAll(c, type).get(0);
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> all = new ArrayList<>();
		// Depth-first, a parent before its children, so find returns the outermost match.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				all.add((T) k);
			if (k instanceof Container)
				all.addAll(findAll((Container) k, type));
		}
		return all;
	}

	static Field field(Object o, String name) {
		// Walks up the superclasses, so private fields declared by a parent class are found too.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new AssertionError(name);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o, v);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Matches by name and argument count only, among methods declared by the object's own
		// class, and calls the first match.
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new AssertionError(name);
	}

}
