/*
 * Checks SendMail end to end against a GreenMail SMTP server on a local port, which is started
 * before and stopped after each test. Most tests write a properties file into a temporary folder,
 * pass key=value arguments the way the command line would, and then inspect what the server
 * received. One test launches the main class in a separate JVM to check the usage text and the
 * exit code. The last test checks argument parsing alone, without sending.
 */
package Mail;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class SendMailTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * The port must match mail.smtp.port in send; if it is busy, start fails.
	 */
	GreenMail server = new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
	/**
	 * This value is written into every properties file, so changing it before send changes the
	 * login.
	 */
	String password = "secret";

	@Before public void start() {
		server.start();
		// Login "sender" with "secret" is the account send authenticates as; its address is the
		// expected From.
		server.setUser("sender@mail.example", "sender", "secret");
	}

	@After public void stop() {
		server.stop();
	}

	/** Runs SendMail as main does, with settings for the test server that leave sentfrom out. */
	boolean send(String... args) throws Exception {
		SendMail sm = new SendMail();
		sm.FileProps = file("Mail.properties", "mail.smtp.host=127.0.0.1\nmail.smtp.port=3125\n"
				+ "username=sender\npassword=" + password + "\n");
		sm.init();
		sm.readArg(args);
		// This returns sendMail's own result, which is false when no mailto was given.
		return sm.sendMail(sm.mailto, sm.subject, sm.mess, sm.attach);
	}

	String file(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test public void plainMailReachesEveryAddress() throws Exception {
		assertTrue(send("mailto=ann@mail.example", "mailto=bob@mail.example,cy@mail.example",
				"subject=Hi", "message=Hello"));
		// The server keeps one copy for each address it was handed.
		MimeMessage[] got = server.getReceivedMessages();
		// One address plus two comma-separated ones gives 1 + 2 = 3 copies, and each copy carries
		// all three in its headers.
		assertEquals(3, got.length);
		assertEquals("ann@mail.example, bob@mail.example, cy@mail.example",
				InternetAddress.toString(got[0].getAllRecipients()));
		assertEquals("Hi", got[0].getSubject());
		assertEquals("Hello", GreenMailUtil.getBody(got[0]));
		assertEquals("sender@mail.example", got[0].getFrom()[0].toString());
	}

	@Test public void filemessGivesTheBody() throws Exception {
		assertTrue(send("mailto=ann@mail.example", "filemess=" + file("body.txt", "From a file")));
		assertEquals("From a file", GreenMailUtil.getBody(server.getReceivedMessages()[0]));
		// A file that cannot be read sends nothing instead of a mail with a blank body.
		assertThrows(RuntimeException.class, () -> send("mailto=ann@mail.example", "filemess=" + dir.getRoot() + "/none.txt"));
		assertEquals(1, server.getReceivedMessages().length);
	}

	@Test public void attachSendsTextThenFile() throws Exception {
		assertTrue(send("mailto=ann@mail.example", "message=See file", "attach=" + file("a.txt", "data")));
		// Parsed from its source: javax.mail's content handlers on the class path do not serve jakarta.mail.
		Multipart mp = new MimeMultipart(server.getReceivedMessages()[0].getDataHandler().getDataSource());
		// Two parts are expected: the message text first, then the file.
		assertEquals(2, mp.getCount());
		assertEquals("See file", GreenMailUtil.getBody(mp.getBodyPart(0)));
		Part att = mp.getBodyPart(1);
		assertEquals("a.txt", att.getFileName());
		assertEquals("data", GreenMailUtil.getBody(att));
	}

	@Test public void noMailtoSendsNothing() throws Exception {
		assertFalse(send("subject=Hi", "message=Hello"));
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test public void wrongPasswordThrows() throws Exception {
		password = "wrong";
		assertThrows(RuntimeException.class, () -> send("mailto=ann@mail.example", "message=Hello"));
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test public void helpPrintsUsageAndExits() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Mail.SendMail", "-h").redirectErrorStream(true).start();
		// The \A delimiter reads the whole output as one token, and the merged stderr counts too.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		// Help must exit with status 0, not as an error.
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("java -jar SendMail.jar mailto="));
	}

	@Test public void bareKeyKeepsValueAndLaterBodyWins() throws Exception {
		String body = file("body.txt", "file text");
		SendMail sm = new SendMail();
		// "subject=" with no value keeps "Kept", and filemess after message replaces the body with
		// the file's text.
		sm.readArg(new String[] { "subject=Kept", "subject=", "message=first", "filemess=" + body });
		assertEquals("Kept", sm.subject);
		assertEquals("file text", sm.mess);
		sm.readArg(new String[] { "message=last" });
		assertEquals("last", sm.mess);
	}
}
