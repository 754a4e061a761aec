/*
 * Lets the user pick a chess problem from the PGN files in the data folder under the working
 * directory. The left list holds the folder's files; choosing one runs extractProblems, which
 * fills the right list with one name per [Event header and the parallel item list with a matching
 * FEN;Site;moves; string. The load button stores the chosen item plus its name in nfile, the close
 * button empties it, and the caller reads it with getFile once the modal dialog returns. nfile and
 * the left-list fields are static, so every instance shares them and each constructor replaces or
 * resets them.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Carica file PGN con i problemi di scacchi
 */

public class DialogImport extends JDialog {

	private static JList<String> lista;
	private static DefaultListModel<String> modelLista;
	private ArrayList<String> item;
	private JList<String> listadue;
	private DefaultListModel<String> model;
	private static String nfile;

	private static final long serialVersionUID = 1L;

	public DialogImport() {

		Font font = new Font("Dialog", Font.PLAIN, 12);

		setModal(true);
		nfile = "";
		setResizable(false);
		int width = 400;
		int height = 380;
		this.setSize(width, height);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((screenSize.width - width) / 2,
				(screenSize.height - 35 - height) / 2);
		setTitle("Carica problema scacchi");

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setLayout(null);

		item = new ArrayList<String>();

		// pulsante carica problema

		JButton carica = new JButton("Carica problema");
		carica.setFont(font);
		carica.setBackground(Color.orange);
		carica.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {

				// Without a listed and selected problem, nfile keeps its value, which is empty
				// after construction, so getFile reports no choice.
				if (model.getSize() > 0) {
					if (listadue.getSelectedIndex() > -1) {

						nfile = item.get(listadue.getSelectedIndex());
						// The stored string is the item followed by the problem name and a
						// semicolon, for example FEN;Site;1. e4 ... ;Mate in 2;.
						nfile += listadue.getSelectedValue() + ";";
					}
				}
				setVisible(false);
				dispose();
			}
		});


		modelLista = new DefaultListModel<String>();
		lista = new JList<String>(modelLista);
		lista.setFont(font);
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lista.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent ev) {

				// Only the final selection is handled, not the intermediate events sent while the
				// selection is still changing.
				if (!ev.getValueIsAdjusting()) {
					String file = lista.getSelectedValue();

					extractProblems(file);
				}
			}
		});

		JScrollPane pane = new JScrollPane(lista);
		pane.setBounds(10, 80, 180, 150);
		panel.add(pane);

		// chiudi
		JButton exit = new JButton("Chiudi");
		exit.setFont(font);
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				nfile = "";
				setVisible(false);
				dispose();
			}
		});

		// specifiche

		JLabel spec = new JLabel(
				"<html><center>Cliccare su un file nel riquadro di sinistra, poi cliccare sul problema nel riquadro di destra"
						+ " e premere il pulsante -Carica problema-</center></html>");
		spec.setFont(font);
		spec.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(spec);
		spec.setBounds(10, 10, 320, 63);

		// modello lista due

		model = new DefaultListModel<String>();
		listadue = new JList<String>(model);
		listadue.setFont(font);
		listadue.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pane = new JScrollPane(listadue);
		pane.setBounds(195, 80, 180, 230);
		panel.add(pane);

		panel.add(carica);
		carica.setBounds(25, 250, 150, 21);

		panel.add(exit);

		exit.setBounds(25, 290, 150, 21);

		this.getContentPane().add(panel);

		try {
			loadFolder();
		} catch (IOException e) {
		}
	}

	private void loadFolder() throws IOException {
		File[] files = new File("data").listFiles();
		// cartella assente o non leggibile
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			// Only plain files are listed, skipping subfolders, in the order listFiles returns
			// them.
			if (files[i].isFile()) {

				String name = files[i].getName();

				modelLista.addElement(name);
			}
		}

	}

	private String extractData(String sx) {
		// Takes the text after the first quote up to two characters before the end, dropping the
		// closing quote and bracket: [Event "Mate in 2"] gives Mate in 2.
		return sx.substring(sx.indexOf('"') + 1, sx.length() - 2);
	}

	private void extractProblems(String file) {

		int avvio = 0;
		String stringa = "";
		String[] elem = new String[3];
		item.clear();
		model.clear();

		try (FileReader fr = new FileReader("data//" + file);
				BufferedReader br = new BufferedReader(fr)) {

			while ((stringa = br.readLine()) != null) {
				stringa = stringa.trim();
				if (stringa.length() > 0) {

					// Each [Event header starts a new problem, so the fields gathered so far are
					// flushed into item first; at the first header this flushes whatever came
					// before any event, an entry removed at the end.
					if (stringa.startsWith("[Event ")) {

						String elemento = "";
						for (int i = 0; i < 3; i++) {
							elemento = elemento + elem[i] + ";";
							elem[i] = "";
						}
						item.add(elemento);
						avvio = 0;
						elemento = extractData(stringa);
						if (elemento.length() > 0) {

							model.addElement(elemento);
						} else {
							model.addElement("Problema");
						}

					} else if (stringa.startsWith("[Site")) {
						elem[1] = extractData(stringa);
					} else if (stringa.startsWith("[FEN")) {
						elem[0] = extractData(stringa);
					} else if (stringa.startsWith("1.")) {
						// From the first line starting with 1., every nonblank line up to the next
						// [Event header, that line included, is appended to the moves with a
						// trailing space.
						avvio = 1;
					}
					if (avvio != 0) {
						elem[2] += stringa + " ";
					}
				}
			}

			String elemento = "";
			for (int i = 0; i < 3; i++) {
				elemento = elemento + elem[i] + ";";
				elem[i] = "";
			}
			// The last problem has no header after it, so it is flushed here at end of file.
			item.add(elemento);
			if (item.size() > 0) {
				// Dropping the entry flushed at the first header lines item up with the right
				// list: with two events the flushes give pre-header, P1, P2, and the removal
				// leaves P1, P2 for rows one and two.
				item.remove(0);
			}

		} catch (IOException e) {
			System.out.println("IO Error " + e.getClass().getName() + ": "
					+ e.getMessage());
			// A file read only in part lists no problem, so no row loads another's entry.
			item.clear();
			model.clear();
		}
	}

	/**
	 * Restituisce il problema selezionato, vuoto se nessuno
	 * 
	 */
	public String getFile() {
		return nfile;
	}

}
