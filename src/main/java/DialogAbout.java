/*
 * Builds a modal, fixed-size, screen-centered credits dialog: the passed title and version sit
 * stacked at the top, a fixed HTML credits and license text fills the middle, and a close button
 * sits at the bottom. The dialog listens to its own button, and that button is the only way to
 * close it, because the window close box is set to do nothing.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

public class DialogAbout extends JDialog implements ActionListener {

	private JButton bCloseButton = new JButton();
	private int WIDTH = 360;
	private int HEIGHT = 240;
	private String title;

	private String ver;

	private static final long serialVersionUID = 1L;

	public DialogAbout(String title, String ver) {

		setSize(WIDTH, HEIGHT);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window, with 35 pixels taken off the screen height first: on a 1920x1080
		// screen this gives x = (1920 - 360) / 2 = 780 and y = (1080 - 35 - 240) / 2 = 402.
		setLocation((screenSize.width - WIDTH) / 2,
				(screenSize.height - 35 - HEIGHT) / 2);

		setTitle("Autore");
		setResizable(false);
		setModal(true);

		// The title bar close box is ignored, so actionPerformed is the only path that hides and
		// disposes the dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		bCloseButton.setText("Chiudi");
		bCloseButton.addActionListener(this);
		bCloseButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		JPanel bPanel = new JPanel();
		bPanel.setBorder(BorderFactory.createEtchedBorder());
		bPanel.add(bCloseButton);
		
		JLabel textLabel = new JLabel("<html><center>Autore: autore@mail.example<br>"+
		"Italia<br>"+
		"Licenza: EUPL v1.2 e ver.succ.<br>"+
		" https://ec.europa.eu/info/european-union-public-licence_en <br>"+
		"Sviluppo: Oracle Java JDK v.17<br>"+
		"App creata per Club Esempio<br>"+
		"https://www.club.example</center></html>");
		textLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
		textLabel.setBorder(new LineBorder(Color.red, 1));
		
		JPanel p1 = new JPanel();
		p1.add(textLabel);

		JPanel tPanel = new JPanel(new GridLayout(2, 1));
		tPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel titLabel = new JLabel(title);
		JLabel verLabel = new JLabel(ver);
		titLabel.setHorizontalAlignment(JLabel.CENTER);
		verLabel.setHorizontalAlignment(JLabel.CENTER);

		verLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		tPanel.add(titLabel);
		tPanel.add(verLabel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tPanel, BorderLayout.NORTH);
		getContentPane().add(p1, BorderLayout.CENTER);
		getContentPane().add(bPanel, BorderLayout.SOUTH);

	}

	@Override
	public void actionPerformed(ActionEvent ev) {

		// Only events from the close button act; any other source reaching this listener is
		// ignored.
		if (ev.getSource().equals(bCloseButton)) {
			setVisible(false);
			dispose();
		}

	}

}
