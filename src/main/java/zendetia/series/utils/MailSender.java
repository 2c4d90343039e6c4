/*
 * Builds a modal dialog where the user writes and sends an HTML email about one series season,
 * with a live preview beside the form. Each key release in the message area rebuilds two HTML
 * versions. One is kept in htmlMail for sending and points at images by content ID. The other is
 * shown in the embedded browser, with the poster loaded from its URL. The send button reads SMTP
 * settings from the UI preference node, splits the recipients on semicolons, and sends a related
 * multipart holding the HTML plus the poster and logo, each only when it can be read.
 */
package zendetia.series.utils;

import zendetia.core.UI;
import zendetia.gui.actions.MailConfig;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MailSender {

	/**
	 * Written by the message key listener on every key release and read only when sending, so the
	 * mail carries whatever the last rebuild produced.
	 */
	String htmlMail = "";
	
	/***
	 * Prepara il messaggio di posta contenente le informazioni sull'intero seriale
	 * @param context: seriale + stagione
	 * @param image: immagine della locandina
	 * @param description: descrizione
	 **/
	
	public void postMail(final String context, final String image, final String description) throws Exception {
		
		// Opzioni
		
		final JDialog jd = new JDialog();
		
		final JTextField toBox = new JTextField();
		toBox.setPreferredSize(new Dimension(400,25));
		final JTextArea msgBox = new JTextArea();
		msgBox.setPreferredSize(new Dimension(500, 75));
		
		final JTextField subjBox = new JTextField();
		subjBox.setPreferredSize(new Dimension(400,25));
		
		jd.setSize(820, 600);
		// Centres the 820 by 600 dialog within UI.WIDTH by UI.HEIGHT; with 1920 by 1080 the corner
		// lands at 550, 240.
		jd.setLocation((UI.WIDTH-820)/2, (UI.HEIGHT-600)/2);
		jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/email.png")));
		jd.setResizable(false);
		jd.setTitle(MSG.getString("MailSender.title"));
		// Because the dialog is modal, the final setVisible(true) blocks postMail until the dialog
		// is hidden or closed.
		jd.setModal(true);
		
		final ModWebBrowser webBrowser = new ModWebBrowser(1);
		
		webBrowser.setMenuBarVisible(false);
		webBrowser.setLocationBarVisible(false);
		webBrowser.setButtonBarVisible(false);
		webBrowser.setStatusBarVisible(false);
		
		JPanel to = new JPanel();
		to.add(new JLabel(MSG.getString("MailSender.to")+": "));
		to.add(toBox);
		
		JPanel msg = new JPanel();
		msg.add(new JLabel(MSG.getString("MailSender.message")+": "));
		msg.add(msgBox);
		
		// The name only goes into the default subject; with none stored, ZendeTia is used.
		String name = UI.node.get("mail.name", "");
		if (name.length() == 0)
			name = "ZendeTia";
		
		// Fills an editable default subject from the MailSender.messageText template, the sender
		// name and the context.
		subjBox.setText(MSG.getString("MailSender.messageText", name, context));
			
		JPanel sbjBox = new JPanel();
		sbjBox.add(new JLabel(MSG.getString("MailSender.subject")+": "));
		sbjBox.add(subjBox);
		
		JPanel okPanel = new JPanel();
		
		Box hbox = Box.createVerticalBox();
		
		hbox.add(to);
		hbox.add(msg);
		hbox.add(sbjBox);
		
		// These values are computed once, outside the listener, so every keystroke reuses them.
		// Context, image and description pass through escapeHtml so that characters such as & or <
		// show as text rather than markup.
		final String encoded = SeriesUtilities.getMagicCode(context);
		final String contextHtml = escapeHtml(context);
		final String imageHtml = escapeHtml(image);
		final String descriptionHtml = escapeHtml(description);
		
		msgBox.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				// The mailed version refers to cid:the-img-1 and cid:the-img-2, which match the
				// Content-ID headers set on the poster and logo parts at send time. Typed newlines
				// become <br/> so line breaks survive in HTML.
				htmlMail = "<html><body><p>" + msgBox.getText().replaceAll("\\n", "<br/>") + "</p>"+
					  "<center><h2>" + contextHtml + "</h2></center>" + 
					  "<center>MAGIC CODE: <font size=\"2\"><b>" + encoded + "</b></font><br/>" +
					  "<font size=\"1\">* " + MSG.getString("MailSender.magicCodeInfo") + "</font></center><br/>" +
					  "<center><img src=\"cid:the-img-1\"/></center>" + "<br/> <br/><i>" + descriptionHtml + "</i>" + "<br/><br/>" +
					  "<center><a href = \"http://zendetia.sourceforge.net/\">" + 
					  MSG.getString("MailSender.messageInfo") + 
					  "&nbsp;&nbsp;</a><img src=\"cid:the-img-2\"/></center>" +
					  "</body></html>";
				
				// The preview puts the escaped image URL straight into the img tag, because the
				// browser has no message parts to resolve cid: references against. It also leaves
				// out the logo and link footer.
				final String htmlBrowser = "<html><body><p>" + msgBox.getText().replaceAll("\\n", "<br/>") + "</p>"+
				  "<center><h2>" + contextHtml + "</h2></center>" + 
				  "<center>MAGIC CODE: <font size=\"2\"><b>" + encoded + "</b></font><br/>" +
				  "<font size=\"1\">* " + MSG.getString("MailSender.magicCodeInfo") + "</font><br/></center><br/>" +
				  "<center><img src=\"" + imageHtml + "\"/></center>" + "<br/> <br/><i>" + descriptionHtml + "</i><br/><br/>" +
				  "</body></html>";
				
				// Queues the content update on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {public void run() {
					webBrowser.setHTMLContent(htmlBrowser);
				}});
			}
		});
				
		JButton ok = new JButton(MSG.getString("MailSender.sendMail"));
		// The whole send runs inside this listener on the event dispatch thread, so the dialog
		// does not respond until Transport.send returns or fails.
		ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent event) {
			
			try { 
				jd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Properties props = new Properties();
				String host =       UI.node.get("mail.host", "");
				String port =       UI.node.get("mail.port", "");
				final String username =    UI.node.get("mail.username", "");
				final String password =    UI.node.get("mail.password", "");
				String address =    UI.node.get("mail.address", "");
				
				// The port may be empty, but the other four settings may not. The exception
				// message then starts with the missingParameter text, which the catch block below
				// matches to open the mail configuration.
				if (address.equals("") || host.equals("") || username.equals("") || password.equals("") )  {
					
					throw new Exception(MSG.getString("MailSender.missingParameter"));
				}
				
				boolean ssl = UI.node.getBoolean("mail.ssl", false);
				
				Session session = null;
				// Both branches turn on SMTP authentication with the same stored username and
				// password. The ssl branch also enables STARTTLS and gives the host as
				// mail.smtp.host.
				if (!ssl) {
					props.setProperty("mail.smtp.auth", "true");
					session = Session.getInstance(props,
							new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password);
						}
					});
					props.setProperty("mail.transport.protocol", "smtp");
					props.setProperty("mail.host", host);
					props.setProperty("mail.user", username);
					props.setProperty("mail.password", password);
					// A port is set only when one is stored; otherwise JavaMail uses its default
					// SMTP port.
					if (!port.equals("")) props.setProperty("mail.smtp.port", port);
				} else {
					props.put("mail.smtp.auth", "true");
					props.put("mail.smtp.starttls.enable", "true");
					props.put("mail.smtp.host", host);
					if (!port.equals("")) props.setProperty("mail.smtp.port", port);
					
					session = Session.getInstance(props,
							new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password);
						}
					});
				}
				
				Message msg = new MimeMessage(session);
				
				InternetAddress addressFrom = new InternetAddress(address);
				
				msg.setFrom(addressFrom);

				String destinatari = toBox.getText();
				
				StringTokenizer tok = new StringTokenizer (destinatari, ";");
				int i = 0;
				InternetAddress[] addressTo = new InternetAddress[tok.countTokens()];
				
				if (addressTo.length == 0) {
					
					throw new Exception(MSG.getString("MailSender.missingRecipients"));
				}
				
				while (tok.hasMoreTokens()) {
					
					addressTo[i] = new InternetAddress(tok.nextToken().trim());
					i ++;
				}

				msg.setRecipients(Message.RecipientType.TO, addressTo);
				msg.setSubject(subjBox.getText());
				
				// The "related" subtype lets the cid: references in the HTML part resolve to the
				// image parts carried in the same message.
				Multipart mp = new MimeMultipart("related");
				
				BodyPart htmlPart = new MimeBodyPart();
				htmlPart.setContent(htmlMail, "text/html");

				mp.addBodyPart(htmlPart);
				
				BodyPart messageBodyPart = null;
				// If the poster cannot be fetched, its part is left out and the mail still goes,
				// with the cid:the-img-1 reference left unresolved.
				boolean imageOk = true;
				
				try {
					//
					// Part two is image
					//  		
					messageBodyPart = new MimeBodyPart();
					DataSource fds = new URLDataSource(new URL(image)); // this is for images gotten from web
					fds.getInputStream().close(); // read here, or an image that can't be read fails the send

					messageBodyPart.setDataHandler(new DataHandler(fds));
					messageBodyPart.setHeader("Content-ID","the-img-1");		
				
				}
				catch (Exception e) { imageOk = false; }
				
				if (imageOk)
					mp.addBodyPart(messageBodyPart);
				
				BodyPart messageBodyPart2 = null;
				boolean logoOk = true;
				try {
					//
					// Part three is logo
					//  	
					messageBodyPart2 = new MimeBodyPart(); // This is for logos gotten from hard disk
					// "logo.png" is appended directly to programFolder, so the folder path must
					// end with a separator.
					DataSource fds2 = new FileDataSource(UI.programFolder+"logo.png");
					fds2.getInputStream().close(); // read here, or a logo that can't be read fails the send
					
					messageBodyPart2.setDataHandler(new DataHandler(fds2));
					messageBodyPart2.setHeader("Content-ID","the-img-2");		
				
				}
				catch (Exception e) { logoOk = false; }
				
				if (logoOk)
					mp.addBodyPart(messageBodyPart2);
				
				msg.setContent(mp);
				// Host, port and authentication come from the session given to the MimeMessage.
				Transport.send(msg);
		
				JOptionPane.showMessageDialog(null, MSG.getString("MailSender.mailSent"));
				// The dialog hides only after a successful send; on any exception it stays open,
				// so the user can edit and try again.
				jd.setVisible(false);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, MSG.getString("MailSender.error")+": "+e.getMessage(),
							      "error", JOptionPane.ERROR_MESSAGE);
				
				// Check se l'errore e' dovuto ad inserimenti mancanti
				// In tal caso si apre il mail-config
				if (e.getMessage().startsWith(MSG.getString("MailSender.missingParameter"))) {
					// When settings are missing, the mail configuration action is invoked directly
					// with a null event, so the user can fill them in.
					MailConfig mc = new MailConfig();
					mc.actionPerformed(null);
				}
				
			} finally {
				// Restores the normal cursor whether the send succeeded or threw.
				jd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}});
		
		okPanel.add(ok);
		okPanel.setPreferredSize(new Dimension(800, 40));
		okPanel.setMaximumSize(new Dimension(800, 40));
		okPanel.setMinimumSize(new Dimension(800, 40));
	
		Box vbox = Box.createVerticalBox();
		
		vbox.add(Box.createVerticalStrut(20));
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(20));

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(vbox, BorderLayout.NORTH);
		mainPanel.add(webBrowser, BorderLayout.CENTER);
		mainPanel.add(okPanel, BorderLayout.SOUTH);
		
		jd.add(mainPanel);
		// Calls the key listener by hand with a null event, so htmlMail and the first preview
		// exist even if the user never types. This relies on the listener added above being first
		// in msgBox's list and on keyReleased never reading its event.
		msgBox.getKeyListeners()[0].keyReleased(null);
		
		jd.setVisible(true);
		
	}
	
	/**
	 * Returns an empty string for null and escapes the five HTML-special characters; for example
	 * Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		// The input length is only the starting capacity; the builder grows as entities lengthen
		// the output.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
