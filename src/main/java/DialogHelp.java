/*
 * Shows a modal, fixed-size help window that loads an HTML page from images/CT.html under the
 * working directory into a read-only editor pane, with buttons to print and to close. Clicked
 * links open in the same pane: hyperlinkUpdate passes activated links to linkActivated, which
 * shows a wait cursor and queues a PageLoader on the event thread. That loader runs twice, first
 * loading the page and then restoring the saved cursor. The print button reads images/CT.png and
 * hands it to printImage, which prints it as a single page once the user confirms the print
 * dialog.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * Visualizza documento HTML
 */

public class DialogHelp extends JDialog implements HyperlinkListener {

	private JEditorPane html;
	private static final long serialVersionUID = 1L;

	public DialogHelp() {

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());
		this.getAccessibleContext().setAccessibleName("HTML panel");

		// editor panel
		try {
			String path = System.getProperty("user.dir");
			String data = "file:" + path + "/" + "images/CT.html";
			// Built only to check the address, so a malformed one throws here, before any editor
			// pane is created.
			new URL(data);
			// If loading the page fails, html stays unset and no scroll pane is added, so the
			// dialog shows only the buttons.
			html = new JEditorPane(data);
			html.setEditable(false);
			html.addHyperlinkListener(this);
			JScrollPane jsp = new JScrollPane();

			jsp.getViewport().add(html);
			this.add(jsp, BorderLayout.CENTER);
		} catch (MalformedURLException mue) {
			System.out.println("URL errato: " + mue);
		} catch (IOException ioe) {
			System.out.println("IOException: " + ioe);
		}

		Font font = new Font("Dialog", Font.PLAIN, 12);

		JPanel ppanel = new JPanel();

		// pulsante stampa
		JButton stampa = new JButton("Stampa");
		stampa.setFont(font);
		stampa.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				printHelp();
			}
		});
		ppanel.add(stampa);
		// pulsante chiudi
		JButton bye = new JButton("Chiudi");
		bye.setFont(font);
		bye.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				dispose();
			}
		});
		ppanel.add(bye);

		this.add(ppanel, BorderLayout.SOUTH);

		setSize(500, 620);
		setTitle("Istruzioni e note");
		setResizable(false);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - 500) / 2,
				(screenSize.height - 620) / 2);

	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent h) {
		// Only clicks act; the mouse entering or leaving a link is ignored.
		if (h.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			linkActivated(h.getURL());
		}
	}

	// Imposta il cursore a clessidra e carica la pagina

	protected void linkActivated(URL u) {
		// The current cursor is saved so PageLoader can put it back after loading.
		Cursor c = html.getCursor();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		html.setCursor(waitCursor);
		// Loading is deferred to a later event so the wait cursor is shown before the page load
		// starts.
		SwingUtilities.invokeLater(new PageLoader(u, c));
	}

	// l'insieme delle classi segnala l'URL e il cursore per il caricamento

	class PageLoader implements Runnable {
		URL url;
		Cursor cursor;

		PageLoader(URL u, Cursor c) {
			url = u;
			cursor = c;
		}

		@Override
		public void run() {
			// A null url marks the second pass, queued by the first one, which only restores the
			// cursor and repaints.
			if (url == null) {
				// restaura il cursore originale
				html.setCursor(cursor);
				Container parent = html.getParent();
				parent.repaint();
			} else {
				Document doc = html.getDocument();
				try {
					html.setPage(url);
				} catch (IOException ioe) {
					// ripristina il documento originale
					html.setDocument(doc);
					getToolkit().beep();
				} finally {
					// ripristina il cursore originale
					url = null;
					// Clearing url and queueing this same runnable again makes its next run take
					// the restore branch, whether the load succeeded or failed.
					SwingUtilities.invokeLater(this);
				}
			}
		}
	}

	/**
	 * Stampa help
	 */
	private void printHelp() {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File("images/CT.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		printImage(img);
	}
	
	public void printImage(final BufferedImage image) {
		final PrinterJob printJob = PrinterJob.getPrinterJob();

		// Creo Printable
		printJob.setPrintable(new Printable() {
			@Override
			public int print(Graphics graphics, PageFormat pageFormat,
					int pageIndex) throws PrinterException {

				// Only page 0 exists. The image is stretched to the imageable width and height, 20
				// pixels to the right of the imageable area, so its aspect ratio is not kept.
				if (pageIndex != 0) {
					return NO_SUCH_PAGE;
				}

				((Graphics2D) graphics).translate(pageFormat.getImageableX(), pageFormat.getImageableY());
				graphics.drawImage(image, 20, 0,
						(int) pageFormat.getImageableWidth(),
						(int) pageFormat.getImageableHeight(), null);

				return PAGE_EXISTS;
			}
		});

		// Stampa
		boolean doPrinting = printJob.printDialog();
		// printDialog returns false when the user cancels, and then nothing is printed.
		if (doPrinting) {
			try {
				printJob.print();
			} catch (PrinterException exception) {
			}
		}
	}


}
