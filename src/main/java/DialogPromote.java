/*
 * Shows a small modal, centered dialog where the user picks a promotion piece from four radio
 * items, with the queen preselected; after it closes, getPiece turns the choice into Q, R, B or N.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * Promozione di un pedone che raggiunge l'ottava traversa
 */

public class DialogPromote extends JDialog {

	private JRadioButtonMenuItem piece[];
	private static final long serialVersionUID = 1L;

	public DialogPromote() {

		this.setSize(150, 150);
		this.setTitle("Promozione");
		setResizable(false);
		setModal(true);
		piece = new JRadioButtonMenuItem[4];

		String[] names = new String[4];
		names[0] = "Regina";
		names[1] = "Torre";
		names[2] = "Alfiere";
		names[3] = "Cavallo";

		Font font = new Font("Dialog", Font.PLAIN, 12);

		JPanel panel1 = new JPanel(new GridLayout(4, 1, 3, 3));
		// The group deselects the other items whenever one is chosen, so at most one stays
		// selected.
		ButtonGroup tGroup = new ButtonGroup();
		for (int i = 0; i < 4; i++) {
			piece[i] = new JRadioButtonMenuItem(names[i]);
			tGroup.add(piece[i]);
			piece[i].setFont(font);
			panel1.add(piece[i]);
		}
		piece[0].setSelected(true);

		this.getContentPane().add(panel1);

		// posiziona la finestra al centro
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((screenSize.width - 150) / 2,
				(screenSize.height - 150) / 2);

	}

	/**
	 * Ottiene la promozione scelta
	 * 
	 * @return la promozione scelta
	 */
	public char getPiece() {
		// Queen is the default, so it is returned both for the first item and when no item is
		// selected.
		char value = 'Q';

		if (piece[1].isSelected()) {
			value = 'R';
		} else {
			if (piece[2].isSelected()) {
				value = 'B';
			} else {
				if (piece[3].isSelected()) {
					value = 'N';
				}
			}
		}

		return value;
	}

}
