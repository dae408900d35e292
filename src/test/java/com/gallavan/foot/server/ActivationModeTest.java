/*
 * Runs a server in activation mode next to a local MailService and checks registration, e-mail
 * change and password reset through the codes it records as mails. The class setup points the
 * server's registration and password-code URLs at the mail service before the ServerFixture starts
 * the server. Each test reads the mail contents back with mailTo. Each test registers its own
 * user, so the tests do not depend on one another's order.
 */
package com.gallavan.foot.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import mailservice.MailService;

import org.junit.BeforeClass;
import org.junit.Test;

/** Activation mode: the server mails codes through the mail service stand-in. */
public class ActivationModeTest {
	private static ServerFixture fixture;
	private static MailService mail;

	@BeforeClass
	public static void startServerAndMail() throws Exception {
		// The URLs are built from getPort and must be set before the fixture creates the server,
		// which is why the fixture comes last.
		mail = new MailService(0);
		FootConfig.REGISTRATION_URL = "http://localhost:" + mail.getPort() + "/register?";
		FootConfig.PASSWORDCODE_URL = "http://localhost:" + mail.getPort() + "/passwordcode?";
		fixture = new ServerFixture(true);
	}

	/** Waits for the next mail to the user. */
	private static Map<String, String> mailTo(String user, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			int seen = 0;
			for (Map<String, String> m : mail.getMails()) {
				if (m.get("username").equals(user) && ++seen == count)
					return m;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no mail for " + user);
	}

	private static GetUserResponse login(String user) throws Exception {
		return (GetUserResponse) fixture.request(new GetUser(user, StringUtils.getMD5("pw")));
	}

	private static boolean activate(String user, String code) throws Exception {
		return ((ActivateUserResponse) fixture.request(new ActivateUser(user, Integer.parseInt(code)))).isSuccessful();
	}

	@Test
	public void registerThenActivateWithTheMailedCode() throws Exception {
		// Server info must report activation as required, unlike the fixture without activation.
		assertTrue(((GetServerInfoResponse) fixture.request(new GetServerInfo())).isActivationRequired());
		assertTrue(((AddUserResponse) fixture.request(new AddUser("judy", StringUtils.getMD5("pw"), "judy@example.org"))).isSuccessful());
		// the same address can't be registered twice
		assertFalse(((AddUserResponse) fixture.request(new AddUser("judy2", StringUtils.getMD5("pw"), "judy@example.org"))).isSuccessful());
		Map<String, String> m = mailTo("judy", 1);
		assertEquals("register", m.get("kind"));
		assertEquals("judy@example.org", m.get("to"));
		assertFalse(login("judy").isActivated());
		// A made-up code is refused and leaves the account inactive; the mailed code then
		// activates it.
		assertFalse(activate("judy", "1"));
		assertTrue(activate("judy", m.get("activation")));
		assertTrue(login("judy").isActivated());
	}

	@Test
	public void changedEmailMustBeActivatedAgain() throws Exception {
		fixture.request(new AddUser("karl", StringUtils.getMD5("pw"), "karl@example.org"));
		activate("karl", mailTo("karl", 1).get("activation"));
		assertTrue(((ChangeEmailResponse) fixture.authenticated("karl", StringUtils.getMD5("pw"), new ChangeEmail("karl@example.com"))).isSuccessful());
		Map<String, String> m = mailTo("karl", 2);
		assertEquals("karl@example.com", m.get("to"));
		// Changing the address clears activation, so login reports the account inactive until the
		// code from the second mail is used.
		assertFalse(login("karl").isActivated());
		assertTrue(activate("karl", m.get("activation")));
	}

	@Test
	public void passwordCodeByMailSetsANewPassword() throws Exception {
		fixture.request(new AddUser("liz", StringUtils.getMD5("old"), "liz@example.org"));
		assertTrue(((SendPasswordCodeResponse) fixture.request(new SendPasswordCode("liz"))).isSuccessful());
		// The second mail to this user, after the registration mail, carries the password code.
		Map<String, String> m = mailTo("liz", 2);
		assertEquals("passwordcode", m.get("kind"));
		// the code reaches the user by mail alone, not through the server's log
		String log = new String(Files.readAllBytes(new File(FootConfig.LOG_DIRECTORY_SERVER, FootConfig.SERVER_LOG_FILE).toPath()));
		assertFalse(log.contains(m.get("passwordcode")));
		// The mailed code, not the old password, authorises setting the new MD5 password.
		assertTrue(((ChangePasswordResponse) fixture.request(new ChangePassword("liz", m.get("passwordcode"), StringUtils.getMD5("pw")))).isSuccessful());
		assertTrue(login("liz").isExists());
	}
}
