/*
 * A command-line mail sender: main builds an instance, init sets SMTP defaults and overlays
 * Mail.properties and credentials, and readArg fills recipients, subject, body and attachment from
 * key=value arguments. sendMail then opens an authenticated session and sends plain text, or hands
 * off to sendMulti for a multipart message when an attachment is named. sendMail stores the
 * session in a field, which sendMulti relies on. Mail library failures are rethrown as unchecked
 * exceptions, so false is returned only when there is no recipient.
 */
package Mail;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMail {
	Properties props = new Properties();
    String FileProps = "Mail.properties";
	Vector<String> mailto = new Vector<String>();
	String username = "";
	String password = ""; 
	String sentfrom = "sender@mail.example"; 
	Session session;
	String subject = ""; 	         
	String mess = ""; 
	String filemess = null;
	String attach = null;
	public static void main(String[] args) {
	       SendMail sm = new SendMail();
	       sm.init();
	       sm.readArg(args);
		   // main passes its own parsed fields back in, so readArg must run first or the recipient
		   // list stays empty.
		   boolean ok = sm.sendMail( sm.mailto,sm.subject,sm.mess,sm.attach);
		   if(ok) System.out.println( "Done! Message sent!" );
		   else   System.out.println( "Error!Message is not been sent!");
	}
	
	public void  init() {
		// defaults, then load properties from file
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", "smtp.gmail.com");
		props.put("mail.smtp.port", "587");
		try {
			// A missing or unreadable file is ignored and the defaults above stay in force; keys
			// present in the file override them, so host or port can be changed there.
			try (FileReader fr = new FileReader(FileProps)) { props.load(fr); }
		} catch (IOException e) {
		}
		// A key absent from the file keeps the field's initial value.
		username = props.getProperty("username", username);
		password = props.getProperty("password", password);
		sentfrom = props.getProperty("sentfrom", sentfrom);
	}
	
	void readArg(String[] args){
		// help ends the process, which keeps the args[0] reads below from running on an empty
		// array.
		if(args.length == 0) help();
		// Any first argument beginning with h or H, such as "hello", shows help; "-h" begins with
		// a dash, so the next line is needed for it.
		if(args[0].regionMatches(true, 0, "h", 0, 1)) help();
		if(args[0].regionMatches(true, 0, "-h", 0, 2)) help();
		// Every argument is tested against every key: mailto= may repeat and accumulates, while
		// later subject=, message= or filemess= overwrite earlier ones, so whichever body key
		// comes last wins.
		for(int i=0;i<args.length; i++){
			String par = getParam(args[i],"mailto=");
			if(par != null) {
				mailto.add( par );
			}
			par = getParam(args[i],"subject=");
			if(par != null) {
				subject = par; 
			}
			par = getParam(args[i], "message=");
			if(par!=null) {
				mess = par;
			}
			par = getParam(args[i],"filemess=");
			if(par!=null) {mess=messfromfile(par);}
			par = getParam(args[i],"attach=");
			if(par!=null) {attach=par;}
		}
	}
	
	/**
	 * Matches the key as a case-insensitive prefix and returns the remainder, e.g. "Subject=Hi"
	 * with "subject=" gives "Hi"; a shorter argument, a different prefix or a bare "subject="
	 * gives null.
	 */
	String getParam(String param, String key) {
		int kend = key.length();
		if(param.length() < kend) return null;
		String sub = param.substring(0, kend );
		if(sub.equalsIgnoreCase(key)) {
		  if(param.length()<=key.length()) return null;
		  else
			 return param.substring(kend);
		} 
		return null;
	}
	
	/**
	 * Reads mess from file
	 * @param fname - filename(full path)
	 */
	String  messfromfile(String fname){
		try (FileInputStream fin = new FileInputStream(fname)) {
			// The buffer is sized from available() and filled by one read, and the bytes are
			// decoded with the platform default charset.
			int nb = fin.available();
			byte[] btxt = new byte[nb];
			fin.read(btxt);
			return new String(btxt);
		} catch (IOException e) {
			// A file that cannot be read stops the run, so no mail goes out without its body.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Send mail
	 * @param mailto  receiver addresses
	 * @param subject subject
	 * @param mess    message text
	 * @param attach  attachment file name or null
	 * @return true if sent, else false
	 */
	public boolean sendMail( Vector<String> mailto, String subject, String mess, String attach) {
	     boolean ret = false;
	     if( mailto.size() == 0 ){
	    	 System.out.println("No receiver address!");
	    	 return ret;
	     }
	     
		// A new session is built on each call, and its authenticator hands back these credentials
		// whenever the server asks.
		PasswordAuthentication Pwa = new PasswordAuthentication(username, password);
		session = Session.getInstance(props,
		  new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return Pwa;
			}
	      });

	    if(attach!=null){
	    	return sendMulti(mailto,subject,mess, attach);
	    } else
		try {
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sentfrom));
			// The first address replaces any recipients and the rest are appended; parse accepts
			// comma-separated lists, so one mailto= value can name several addresses.
			message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(mailto.firstElement()));
			for(int i=1;i<mailto.size();i++)
				message.addRecipients(Message.RecipientType.TO,
						InternetAddress.parse(mailto.get(i)));
			message.setSubject(subject);
			message.setText(mess);

			Transport.send(message);
			ret = true;

		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
		return ret;
	   }
	
	/**
	 * Sends the message with text part and file attachment.
	 * @return true if sent
	 */
	boolean sendMulti(Vector<String> mailto, String subject, String mess, String attach){
		boolean ret = false;
		try {
			 // Requires the session field that sendMail sets just before calling here.
			 Message message = new MimeMessage(session);
			 message.setFrom(new InternetAddress(sentfrom));
			 message.setRecipients(Message.RecipientType.TO,
								  InternetAddress.parse(mailto.firstElement()));
			 for(int i=1;i<mailto.size();i++)
				 message.addRecipients(Message.RecipientType.TO,
						                     InternetAddress.parse(mailto.get(i)));
						// Create the message part 
			 MimeMultipart mp = new MimeMultipart();
			 MimeBodyPart mbp = new MimeBodyPart();

			        // Set Text: body
			      mbp.setText(mess);
			      // The text part is added before the attachment, so it comes first in the
			      // multipart body; attachFile reads the named path and raises IOException when it
			      // cannot.
			      mp.addBodyPart(mbp);
			        
			     //attachment
			      mbp = new MimeBodyPart();
			      mbp.attachFile(attach);
			      mp.addBodyPart(mbp);

			        // put parts in message
			      message.setContent( mp);
			 message.setSubject(subject);
			 Transport.send(message);
			 ret = true;
		} catch (MessagingException | IOException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}
	
	void help(){
		String hmess =
	  "Send mail program: SendMail param [param] ... \n"+
	  "parameters format: mailto=... [mailto=...] \n"+
	  "                  [subject=\"...\"]\n"+
	  "                  [message=\"...\"]|[filemess=\"...\"]\n"+
	  "                  [attach=\"...\"]\n"+
	  "Message can be written in filemess that program reads and puts in message body\n"+
	  "filemess value and attach value are file names(path).\n"+
	  "Other important parameters are in Mail.properties file\n"+
	  "Ex.(script): SendMail mailto=recipient@mail.example subject=\"Test\" message=\"Test message\"\n" +
	  " or        : java -jar SendMail.jar mailto=..............";
		System.out.println(hmess);
		// Exits with status 0 even when help was shown because no arguments were given.
		System.exit(0);
	}
	
	/**
	 * Echoes the parsed fields, one To line per recipient, printing the attachment only when one
	 * is set.
	 */
	void test(){
		for(int i=0;i<mailto.size();i++)
		  System.out.println("To: "+mailto.get(i));
		System.out.println("Subj: "+subject);
		System.out.println("Mess: "+mess);
		if(attach != null)
		  System.out.println("Atch: "+ attach);
	}
}
