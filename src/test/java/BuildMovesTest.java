/*
 * Checks the rule by which goGame turns a problem's move text into the from-to squares it stores
 * in param[0], one square pair and a semicolon per half-move. One ChessProblem window is shared by
 * the whole class, built and disposed on the event thread. Each check loads a full problem record
 * through squares, which reuses ChessProblemTest's event-thread and reflection helpers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The rules that turn a problem's moves into the squares the board expects (goGame, buildMoves). */
@Timeout(60)
class BuildMovesTest {

	/**
	 * Shared by every test, so each squares call must pass a complete problem that replaces the
	 * one before.
	 */
	static ChessProblem chess;

	@BeforeAll
	static void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> chess = new ChessProblem());
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> chess.dispose());
	}

	/**
	 * The record is FEN, event, move text, event, split by semicolons; the trailing " *" stands
	 * where a PGN result would close the move text.
	 */
	static String squares(String fen, String moves) throws Exception {
		ChessProblemTest.onEdt(() -> ChessProblemTest.call(chess, "goGame", fen + ";Prova;" + moves + " *;Prova;"));
		return ((String[]) ChessProblemTest.get(chess, "param"))[0];
	}

	@Test
	void pawnsStepDoubleStepCaptureTakeEnPassantAndPromoteForBothColours() throws Exception {
		assertEquals("e2e4;d7d5;e4d5;e7e5;d5e6;b8c6;e6f7;e8d7;f7g8;h8g8;",
				squares("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
						"1.e4 d5 2.exd5 e5 3.dxe6 Nc6 4.exf7+ Kd7 5.fxg8=Q Rxg8"));
		// exd3 taken en passant gives e4d3, the capturing pawn's own squares, and gxh1=Q gives
		// g2h1, with the promotion letter dropped.
		assertEquals("d2d4;e4d3;e1d2;a7a6;d2d3;g2h1;d3e3;h1e1;",
				squares("4k3/p7/8/8/4p3/8/3P2p1/4K2R w - - 0 1", "1. d4 exd3 2. Kd2 a6 3. Kxd3 gxh1=Q 4. Ke3 Qe1+"));
	}

	@Test
	void blackPromotesToABlackPieceThatMovesOnWhileWhitesQueenMovesToo() throws Exception {
		assertEquals("h5g4;b2b1;h1e4;b1e4;", squares("k7/8/8/7K/8/8/1p6/7Q w - - 0 1", "1. Kg4 b1=Q 2. Qe4+ Qxe4+"));
	}

	@Test
	void knightsAndBishopsWithFileHintRankHintOrNone() throws Exception {
		// Hints pick between two pieces that reach the same square: b in Nbd2 picks the b1 knight
		// over f3, and 8 in N8f6 picks g8 over g4.
		assertEquals("b1d2;g8f6;c1b2;e7d6;f3d4;f6d5;b2c1;d6b4;",
				squares("6nk/4b3/8/4b3/6n1/B4N2/8/1NB4K w - - 0 1",
						"1. Nbd2 N8f6 2. Bcb2 B7d6 3. Nd4 Nd5 4. Bc1 Bb4"));
	}

	@Test
	void rooksQueensAndKingsWithFileHintRankHintOrNone() throws Exception {
		assertEquals("a1a3;a8d8;d1f3;c6c8;f3h3;d8d1;g1g2;c8c2;g2g3;g7f6;",
				squares("r6r/6k1/2q5/R6Q/8/8/8/R2Q2K1 w - - 0 1",
						"1. R1a3 Rad8 2. Qdf3 Qc8 3. Qfh3 Rd1+ 4. Kg2 Qc2+ 5. Kg3 Kf6"));
	}

	@Test
	void castlesBothWaysForBothColours() throws Exception {
		String fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";
		assertEquals("e1g1;e8c8;", squares(fen, "1. O-O O-O-O"));
		assertEquals("e1c1;e8g8;", squares(fen, "1. O-O-O O-O"));
		// A check or mate sign does not make the short castle a long one.
		assertEquals("e1g1;e8g8;", squares(fen, "1. O-O+ O-O#"));
	}
}
