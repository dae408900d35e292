/*
 * Defines the binary messages exchanged over a connection, and how each one is written to and read
 * from a data stream. Every message begins with a UTF tag string. parse reads that tag and hands
 * the rest of the stream to the matching static readFrom, which must read the fields in exactly
 * the order the matching writeTo wrote them. Instances also answer validate and isGameControl, so
 * a caller can filter an incoming message by the sender's player number and by whether a game is
 * running. The helper types MessageMotionInfo, MessageFieldInfo and MessageGameInfo carry no tag
 * and are written inline inside Move and the list responses.
 */
package com.gallavan.foot.messages;

import com.gallavan.foot.server.GameInfo;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclasses hold no shared state. Each concrete message except CloseConnection pairs an instance
 * writeTo with a static readFrom, and that readFrom is reached only through a branch in parse
 * keyed by the exact tag its writeTo emits. Adding a message therefore needs all three pieces kept
 * in step.
 */
public abstract class GameMessage {
	/**
	 * Defaults to true. ChatMessage, ChangePlayerNr, EventLeave and EventJoin override it to
	 * return false, so those four are the only messages that report themselves as not game
	 * control.
	 */
	public boolean isGameControl() {
		return true;
	}

	/**
	 * playerNr is the sending side's number and gameRunning is the current game state, both
	 * supplied by the caller. The default accepts any message in any state, and subclasses narrow
	 * it by overriding.
	 */
	public boolean validate(int playerNr, boolean gameRunning) {
		return true;
	}

	/**
	 * Implementations write their tag first with writeUTF, because parse reads exactly one UTF
	 * string before dispatching. writeUTF throws NullPointerException for a null string and
	 * UTFDataFormatException when the encoded form exceeds 65535 bytes. So every string field must
	 * be non-null and bounded before it is sent.
	 */
	public abstract void writeTo(DataOutputStream out) throws IOException;

	/**
	 * Reads one whole message, with the leading tag choosing which readFrom consumes the remaining
	 * fields. Tag matching is exact and case-sensitive. A tag that matches no branch leaves
	 * message null, so null is returned and only the tag has been consumed from the stream.
	 */
	public static GameMessage parse(DataInputStream in) throws IOException,
			ConnectionClosedException {
		GameMessage message = null;

		String type = in.readUTF();

		// Each branch must name the same string the class writes in writeTo. A tag spelled
		// differently on either side falls through every branch and yields null.
		if (type.equals("GetServerInfo"))
			message = GetServerInfo.readFrom(in);
		else if (type.equals("GetServerInfoResponse"))
			message = GetServerInfoResponse.readFrom(in);
		else if (type.equals("GetUser"))
			message = GetUser.readFrom(in);
		else if (type.equals("GetUserResponse"))
			message = GetUserResponse.readFrom(in);
		else if (type.equals("AddUser"))
			message = AddUser.readFrom(in);
		else if (type.equals("AddUserResponse"))
			message = AddUserResponse.readFrom(in);
		else if (type.equals("ActivateUser"))
			message = ActivateUser.readFrom(in);
		else if (type.equals("ActivateUserResponse"))
			message = ActivateUserResponse.readFrom(in);
		else if (type.equals("ChangeEmail"))
			message = ChangeEmail.readFrom(in);
		else if (type.equals("ChangeEmailResponse"))
			message = ChangeEmailResponse.readFrom(in);
		else if (type.equals("SendPasswordCode"))
			message = SendPasswordCode.readFrom(in);
		else if (type.equals("SendPasswordCodeResponse"))
			message = SendPasswordCodeResponse.readFrom(in);
		else if (type.equals("ChangePassword"))
			message = ChangePassword.readFrom(in);
		else if (type.equals("ChangePasswordResponse"))
			message = ChangePasswordResponse.readFrom(in);
		else if (type.equals("AuthenticationMessage"))
			message = AuthenticationMessage.readFrom(in);
		else if (type.equals("VersionMessage"))
			message = VersionMessage.readFrom(in);
		else if (type.equals("ErrorResponse"))
			message = ErrorResponse.readFrom(in);
		else if (type.equals("ListFields"))
			message = ListFields.readFrom(in);
		else if (type.equals("ListFieldsResponse"))
			message = ListFieldsResponse.readFrom(in);
		else if (type.equals("ListGames"))
			message = ListGames.readFrom(in);
		else if (type.equals("ListGamesResponse"))
			message = ListGamesResponse.readFrom(in);
		else if (type.equals("ListScores"))
			message = ListScores.readFrom(in);
		else if (type.equals("ListScoresResponse"))
			message = ListScoresResponse.readFrom(in);
		else if (type.equals("CreateGame"))
			message = CreateGame.readFrom(in);
		else if (type.equals("CreateGameResponse"))
			message = CreateGameResponse.readFrom(in);
		else if (type.equals("JoinGame"))
			message = JoinGame.readFrom(in);
		else if (type.equals("JoinGameResponse"))
			message = JoinGameResponse.readFrom(in);
		else if (type.equals("Ready"))
			message = Ready.readFrom(in);
		else if (type.equals("NewRound"))
			message = NewRound.readFrom(in);
		else if (type.equals("ClaimRoundWin"))
			message = ClaimRoundWin.readFrom(in);
		else if (type.equals("ClaimRoundLoss"))
			message = ClaimRoundLoss.readFrom(in);
		else if (type.equals("ClaimGameWin"))
			message = ClaimGameWin.readFrom(in);
		else if (type.equals("ClaimGameLoss"))
			message = ClaimGameLoss.readFrom(in);
		else if (type.equals("GameStart"))
			message = GameStart.readFrom(in);
		else if (type.equals("GameOver"))
			message = GameOver.readFrom(in);
		else if (type.equals("OutOfSync"))
			message = OutOfSync.readFrom(in);
		else if (type.equals("EventJoin"))
			message = EventJoin.readFrom(in);
		else if (type.equals("EventLeave"))
			message = EventLeave.readFrom(in);
		else if (type.equals("ChangePlayerNr"))
			message = ChangePlayerNr.readFrom(in);
		else if (type.equals("OfferDraw"))
			message = OfferDraw.readFrom(in);
		else if (type.equals("Move"))
			message = Move.readFrom(in);
		else if (type.equals("Go"))
			message = Go.readFrom(in);
		else if (type.equals("ChatMessage"))
			message = ChatMessage.readFrom(in);
		else if (type.equals("EndResend"))
			message = EndResend.readFrom(in);
		else if (type.equals("TimeStamp"))
			message = TimeStamp.readFrom(in);
		else if (type.equals("Ping"))
			message = Ping.readFrom(in);
		else if (type.equals("Pong"))
			message = Pong.readFrom(in);
		else if (type.equals("ClientException"))
			message = ClientException.readFrom(in);
		else if (type.equals("CloseConnection")) {
			// The peer has announced that it is closing, so the input side is closed here and any
			// failure while closing is ignored. The caller learns the connection is gone from the
			// exception, not from a return value.
			try {
				in.close();
			} catch (IOException ex) {
			}
			throw new ConnectionClosedException();
		}

		return message;
	}

	/**
	 * Reads exactly length bytes or fails. The buffer starts at no more than 8192 bytes and grows
	 * only as data actually arrives, so a large length read from the stream is never allocated in
	 * full up front. For example, length 20000 with full reads takes chunks of 8192, 8192 and
	 * 3616. Shorter reads just loop more times, and length 0 returns an empty array.
	 */
	private static byte[] readBytes(DataInputStream in, int length)
	throws IOException {
		// The length comes from an int prefix in the stream, so a negative value is reported as an
		// IOException before it can reach the buffer sizing below.
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		ByteArrayOutputStream buf =
		new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than requested, so remaining is decreased by n, the
			// count actually read, rather than by the size asked for.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// The stream ended before length bytes arrived.
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Carries a serialized error as raw bytes, together with a description of an operating system
	 * and JVM in six strings. The byte array is stored and returned as given, with no copy made
	 * here.
	 */
	public static class ClientException extends GameMessage {
		private String osName;
		private String osArch;
		private String osVersion;
		private String vmName;
		private String vmVendor;
		private String vmVersion;
		private byte[] exception;

		public ClientException(
		String osName, String osArch, String osVersion, String vmName,
		String vmVendor, String vmVersion, byte[] exception) {
			this.osName = osName;
			this.osArch = osArch;
			this.osVersion = osVersion;
			this.vmName = vmName;
			this.vmVendor = vmVendor;
			this.vmVersion = vmVersion;
			this.exception = exception;
		}

		/**
		 * Fills the six description fields from the running JVM's standard system properties. The
		 * report therefore describes the machine that builds the message, not the one that later
		 * reads it.
		 */
		public ClientException(byte[] exception) {
			this(
			System.getProperty("os.name"),
			System.getProperty("os.arch"),
			System.getProperty("os.version"),
			System.getProperty("java.vm.name"),
			System.getProperty("java.vm.vendor"),
			System.getProperty("java.vm.version"),
			exception);
		}

		public String getOsName() {
			return osName;
		}

		public String getOsArch() {
			return osArch;
		}

		public String getOsVersion() {
			return osVersion;
		}

		public String getVmName() {
			return vmName;
		}

		public String getVmVendor() {
			return vmVendor;
		}

		public String getVmVersion() {
			return vmVersion;
		}

		public byte[] getException() {
			return exception;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ClientException");
			out.writeUTF(osName);
			out.writeUTF(osArch);
			out.writeUTF(osVersion);
			out.writeUTF(vmName);
			out.writeUTF(vmVendor);
			out.writeUTF(vmVersion);
			// The byte array is prefixed with its length as a four-byte int so readFrom knows how
			// many bytes to take. The six strings before it carry their own UTF length prefixes.
			out.writeInt(exception.length);
			out.write(exception);
		}

		public static ClientException readFrom(DataInputStream in)
		throws IOException {
			String osName = in.readUTF();
			String osArch = in.readUTF();
			String osVersion = in.readUTF();
			String vmName = in.readUTF();
			String vmVendor = in.readUTF();
			String vmVersion = in.readUTF();
			// The length is read first and handed to readBytes, which rejects a negative value and
			// throws EOFException if the stream ends early.
			byte[] exception = readBytes(in, in.readInt());
			return new ClientException(
			osName, osArch, osVersion, vmName, vmVendor, vmVersion, exception);

		}
	}

	/**
	 * A tag-only message: writeTo sends just the tag, and readFrom consumes nothing after it.
	 */
	public static class Pong extends GameMessage {
		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("Pong");
		}

		public static Pong readFrom(DataInputStream in)
		throws IOException {
			return new Pong();
		}
	}

	/**
	 * Same tag-only layout as Pong, under its own tag.
	 */
	public static class Ping extends GameMessage {
		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("Ping");
		}

		public static Ping readFrom(DataInputStream in)
		throws IOException {
			return new Ping();
		}
	}

	/**
	 * Carries a time as preformatted text. The receiver gets the string exactly as the sender
	 * formatted it, and nothing here parses it back into a date.
	 */
	public static class TimeStamp extends GameMessage {
		/**
		 * The pattern gives a two-digit year, month and day, then hours on a 24-hour clock and
		 * minutes, all zero-padded, with no seconds and no zone. The formatter renders times in
		 * the JVM's default time zone.
		 */
		public final static DateFormat DATEFORMAT = new SimpleDateFormat(
		"yy.MM.dd HH:mm");
		private String time;

		public TimeStamp() {
			// Captures the current moment when the message object is built, so it records creation
			// time rather than send time.
			time = DATEFORMAT.format(Calendar.getInstance().getTime());
		}

		/**
		 * Private, so only readFrom can supply an arbitrary string. Other callers always get the
		 * current time.
		 */
		private TimeStamp(String time) {
			this.time = time;
		}

		public String getTime() {
			return time;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("TimeStamp");
			out.writeUTF(time);
		}

		public static TimeStamp readFrom(DataInputStream in)
		throws IOException {
			// The whole payload is the single formatted string.
			return new TimeStamp(in.readUTF());
		}
	}

	/**
	 * Tag-only, like Ping and Pong.
	 */
	public static class EndResend extends GameMessage {
		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("EndResend");
		}

		public static EndResend readFrom(DataInputStream in)
		throws IOException {
			return new EndResend();
		}
	}

	/**
	 * A chat line labelled with a player number and username. It reports itself as not game
	 * control.
	 */
	public static class ChatMessage extends GameMessage {
		private int playerNr;
		private String username;
		private String text;

		public ChatMessage(int playerNr, String username, String text) {
			this.playerNr = playerNr;
			this.username = username;
			this.text = text;
		}

		/**
		 * Accepts only when the player number inside the message equals the sender's, whatever the
		 * game state. For example, a message claiming player 2 that arrives from sender 0 is
		 * rejected.
		 */
		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return this.playerNr == playerNr;
		}

		@Override
		public boolean isGameControl() {
			return false;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public String getUsername() {
			return username;
		}

		public String getText() {
			return text;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChatMessage");
			out.writeInt(playerNr);
			out.writeUTF(username);
			out.writeUTF(text);
		}

		/**
		 * Reads an int, then the username, then the text, matching the order writeTo used.
		 */
		public static ChatMessage readFrom(DataInputStream in)
		throws IOException {
			int playerNr = in.readInt();
			String username = in.readUTF();
			String text = in.readUTF();
			return new ChatMessage(playerNr, username, text);
		}
	}

	/**
	 * Tag-only.
	 */
	public static class Go extends GameMessage {
		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("Go");
		}

		public static Go readFrom(DataInputStream in)
		throws IOException {
			return new Go();
		}
	}

	/**
	 * Pairs a ball number with a motion vector. It has no tag of its own and is written inline by
	 * Move, one entry at a time.
	 */
	public static class MessageMotionInfo {
		private int ballNr;
		private Point2D.Float motion;

		public MessageMotionInfo(int ballNr, Point2D.Float motion) {
			this.ballNr = ballNr;
			this.motion = motion;
		}

		public int getBallNr() {
			return ballNr;
		}

		public Point2D.Float getMotion() {
			return motion;
		}

		/**
		 * Two entries are equal when their ball numbers match and their points compare equal under
		 * Point2D.equals. Move.equals relies on this through ArrayList.equals.
		 */
		@Override
		public boolean equals(Object obj) {
			MessageMotionInfo o = (MessageMotionInfo)obj;
			return ballNr == o.ballNr && motion.equals(o.motion);
		}

		/**
		 * Sums the ball number and the point's hash, so any two equal entries produce the same
		 * hash.
		 */
		@Override
		public int hashCode() {
			return ballNr + motion.hashCode();
		}

		/**
		 * Example: ball 2 with motion (0.5, -1.0) prints as (2,0.5,-1.0). getX and getY widen the
		 * float coordinates to double.
		 */
		@Override
		public String toString() {
			return "(" + ballNr + "," + motion.getX() + "," + motion.getY()
			+ ")";
		}
	}

	/**
	 * Holds one player's set of ball motions plus a checksum value sent alongside them. Equality
	 * and hashing look only at the motion list.
	 */
	public static class Move extends GameMessage {
		private int playerNr;
		private ArrayList<MessageMotionInfo> motionInfos;
		/**
		 * This initial value is always overwritten by the only constructor.
		 */
		private double checkSum = 0;

		public Move(int playerNr, ArrayList<MessageMotionInfo> motionInfos,
		double checkSum) {
			this.playerNr = playerNr;
			this.motionInfos = motionInfos;
			this.checkSum = checkSum;
		}

		/**
		 * Checks only the sender's number and the game state. The player number carried inside the
		 * message is not compared, so any non-negative sender passes while a game runs.
		 */
		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public ArrayList<MessageMotionInfo> getMotionInfos() {
			return motionInfos;
		}

		public double getCheckSum() {
			return checkSum;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("Move");
			out.writeInt(playerNr);
			// The count goes out as a single byte, which keeps only its low eight bits. readFrom
			// reads it back as a signed byte, so only lists of 0 to 127 entries come back with the
			// same size. A list of 128 would arrive as -128 and yield an empty list.
			out.writeByte(motionInfos.size());
			for (MessageMotionInfo motionInfo : motionInfos) {
				// Ball numbers use the same one-byte encoding, so only values 0 to 127 are read
				// back as written.
				out.writeByte(motionInfo.getBallNr());
				out.writeFloat(motionInfo.getMotion().x);
				out.writeFloat(motionInfo.getMotion().y);
			}
			out.writeDouble(checkSum);
		}

		public static Move readFrom(DataInputStream in)
		throws IOException {
			int playerNr = in.readInt();
			// readByte sign-extends, so the loop below runs zero times when this byte is negative.
			byte count = in.readByte();
			ArrayList<MessageMotionInfo> motionInfos =
			new ArrayList<MessageMotionInfo>();
			for (int i = 0; i < count; i++) {
				byte ballNr = in.readByte();
				// Java evaluates constructor arguments left to right, so the first float read
				// becomes x and the second becomes y, matching the order writeTo used.
				Point2D.Float motion = new Point2D.Float(
				in.readFloat(), in.readFloat());

				motionInfos.add(new MessageMotionInfo(ballNr, motion));
			}

			// The checksum follows all the motion entries, so it lines up only after exactly count
			// entries have been consumed.
			double checkSum = in.readDouble();

			return new Move(playerNr, motionInfos, checkSum);
		}

		/**
		 * Compares the motion lists element by element and ignores player number and checksum. Two
		 * moves from different players with the same motions are therefore equal.
		 */
		@Override
		public boolean equals(Object obj) {
			Move o = (Move)obj;
			return motionInfos.equals(o.motionInfos);
		}

		/**
		 * Derived from the same list that equals compares, so equal moves hash alike.
		 */
		@Override
		public int hashCode() {
			return motionInfos.hashCode();
		}

		/**
		 * Example: player 1 with one entry for ball 2 moving by (0.5, -1.0) gives "Move 1
		 * (2,0.5,-1.0) ", with a trailing space after each part.
		 */
		@Override
		public String toString() {
			String text = "Move " + playerNr + " ";
			for (MessageMotionInfo motionInfo : motionInfos)
				text += motionInfo + " ";
			return text;
		}
	}

	/**
	 * Carries a player number and a boolean flag. validate requires a running game and a
	 * non-negative sender, and it does not compare the embedded number.
	 */
	public static class OfferDraw extends GameMessage {
		private int playerNr;
		private boolean draw;

		public OfferDraw(int playerNr, boolean draw) {
			this.playerNr = playerNr;
			this.draw = draw;
		}

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public boolean isDraw() {
			return draw;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("OfferDraw");
			out.writeInt(playerNr);
			out.writeBoolean(draw);
		}

		public static OfferDraw readFrom(DataInputStream in)
		throws IOException {
			// Left-to-right argument evaluation reads the int before the boolean, matching
			// writeTo.
			return new OfferDraw(in.readInt(), in.readBoolean());
		}
	}

	public static class ChangePlayerNr extends GameMessage {
		private int newPlayerNr;

		public ChangePlayerNr(int newPlayerNr) {
			this.newPlayerNr = newPlayerNr;
		}

		/**
		 * Accepted only while no game is running, and the sender's number is ignored. This message
		 * also reports itself as not game control.
		 */
		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return !gameRunning;
		}

		@Override
		public boolean isGameControl() {
			return false;
		}

		public int getNewPlayerNr() {
			return newPlayerNr;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChangePlayerNr");
			out.writeInt(newPlayerNr);
		}

		public static ChangePlayerNr readFrom(DataInputStream in)
		throws IOException {
			return new ChangePlayerNr(in.readInt());
		}
	}

	/**
	 * Announces a player number and username. It is not game control, and it uses the default
	 * validate, so it is accepted in any state.
	 */
	public static class EventLeave extends GameMessage {
		private int playerNr;
		private String username;

		public EventLeave(int playerNr, String username) {
			this.playerNr = playerNr;
			this.username = username;
		}

		@Override
		public boolean isGameControl() {
			return false;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public String getUsername() {
			return username;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("EventLeave");
			out.writeInt(playerNr);
			out.writeUTF(username);
		}

		public static EventLeave readFrom(DataInputStream in)
		throws IOException {
			return new EventLeave(in.readInt(), in.readUTF());
		}
	}

	/**
	 * Announces a player number, username, global score and rank, sent on the wire as int, string,
	 * int, int.
	 */
	public static class EventJoin extends GameMessage {
		private int playerNr;
		private String username;
		private int globalScore;
		private int rank;

		public EventJoin(int playerNr, String username, int globalScore,
		int rank) {
			this.playerNr = playerNr;
			this.username = username;
			this.globalScore = globalScore;
			this.rank = rank;
		}

		@Override
		public boolean isGameControl() {
			return false;
		}

		public int getGlobalScore() {
			return globalScore;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public String getUsername() {
			return username;
		}

		public int getRank() {
			return rank;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("EventJoin");
			out.writeInt(playerNr);
			out.writeUTF(username);
			out.writeInt(globalScore);
			out.writeInt(rank);
		}

		public static EventJoin readFrom(DataInputStream in)
		throws IOException {
			// The three ints are told apart only by their position. Reordering them in either
			// writeTo or here would swap playerNr, globalScore and rank without any error.
			return new EventJoin(
			in.readInt(), in.readUTF(), in.readInt(), in.readInt());
		}
	}

	/**
	 * Carries only a checksum. It is accepted while a game runs and the sender's number is
	 * non-negative.
	 */
	public static class OutOfSync extends GameMessage {
		private double checkSum;

		public OutOfSync(double checkSum) {
			this.checkSum = checkSum;
		}

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("OutOfSync");
			out.writeDouble(checkSum);
		}

		public static OutOfSync readFrom(DataInputStream in)
		throws IOException {
			return new OutOfSync(in.readDouble());
		}
	}

	/**
	 * Tag-only, and it is accepted in any state by the default validate.
	 */
	public static class GameOver extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GameOver");
		}

		public static GameOver readFrom(DataInputStream in)
		throws IOException {
			return new GameOver();
		}
	}

	/**
	 * Tag-only, like GameOver.
	 */
	public static class GameStart extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GameStart");
		}

		public static GameStart readFrom(DataInputStream in)
		throws IOException {
			return new GameStart();
		}
	}

	/**
	 * Carries a single int score. It follows the same running-game, non-negative-sender rule as
	 * the other claim messages.
	 */
	public static class ClaimGameLoss extends GameMessage {
		private int score;

		public ClaimGameLoss(int score) {
			this.score = score;
		}

		public int getScore() {
			return score;
		}

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ClaimGameLoss");
			out.writeInt(score);
		}

		public static ClaimGameLoss readFrom(DataInputStream in)
		throws IOException {
			return new ClaimGameLoss(in.readInt());
		}
	}

	/**
	 * Same layout and validation as ClaimGameLoss, under its own tag.
	 */
	public static class ClaimGameWin extends GameMessage {
		private int score;

		public ClaimGameWin(int score) {
			this.score = score;
		}

		public int getScore() {
			return score;
		}

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ClaimGameWin");
			out.writeInt(score);
		}

		public static ClaimGameWin readFrom(DataInputStream in)
		throws IOException {
			return new ClaimGameWin(in.readInt());
		}
	}

	/**
	 * Tag-only, and it is accepted in any state.
	 */
	public static class NewRound extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("NewRound");
		}

		public static NewRound readFrom(DataInputStream in)
		throws IOException {
			return new NewRound();
		}
	}

	/**
	 * Tag-only, but unlike the other tag-only messages it still applies the running-game,
	 * non-negative-sender check.
	 */
	public static class ClaimRoundLoss extends GameMessage {

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ClaimRoundLoss");
		}

		public static ClaimRoundLoss readFrom(DataInputStream in)
		throws IOException {
			return new ClaimRoundLoss();
		}
	}

	/**
	 * Same shape and check as ClaimRoundLoss.
	 */
	public static class ClaimRoundWin extends GameMessage {

		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return gameRunning && playerNr >= 0;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ClaimRoundWin");
		}

		public static ClaimRoundWin readFrom(DataInputStream in)
		throws IOException {
			return new ClaimRoundWin();
		}
	}

	public static class Ready extends GameMessage {
		private int playerNr;
		private boolean ready;

		public Ready(int playerNr, boolean ready) {
			this.playerNr = playerNr;
			this.ready = ready;
		}

		/**
		 * All three conditions must hold: the embedded number equals the sender's, the sender is
		 * non-negative, and no game is running. Example: sender 1 sending Ready for player 1
		 * before the game starts passes. The same message once the game runs, or one naming player
		 * 0, fails.
		 */
		@Override
		public boolean validate(int playerNr, boolean gameRunning) {
			return this.playerNr == playerNr && playerNr >= 0 && !gameRunning;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		public boolean isReady() {
			return ready;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("Ready");
			out.writeInt(playerNr);
			out.writeBoolean(ready);
		}

		public static Ready readFrom(DataInputStream in)
		throws IOException {
			return new Ready(in.readInt(), in.readBoolean());
		}
	}

	/**
	 * The boolean comes first, then the player number, and readFrom reads them in that order.
	 */
	public static class JoinGameResponse extends GameMessage {
		private boolean successful;
		private int playerNr;

		public JoinGameResponse(boolean successful, int playerNr) {
			this.successful = successful;
			this.playerNr = playerNr;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("JoinGameResponse");
			out.writeBoolean(successful);
			out.writeInt(playerNr);
		}

		public static JoinGameResponse readFrom(DataInputStream in)
		throws IOException {
			return new JoinGameResponse(in.readBoolean(), in.readInt());
		}
	}

	/**
	 * Carries only a game id as an int.
	 */
	public static class JoinGame extends GameMessage {
		private int gameID;

		public JoinGame(int gameID) {
			this.gameID = gameID;
		}

		public int getGameID() {
			return gameID;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("JoinGame");
			out.writeInt(gameID);
		}

		public static JoinGame readFrom(DataInputStream in) throws IOException {
			return new JoinGame(in.readInt());
		}
	}

	/**
	 * Written as a boolean followed by two ints, the game id and then the player number. Swapping
	 * the two reads would mix them up silently.
	 */
	public static class CreateGameResponse extends GameMessage {
		private boolean successful;
		private int gameID;
		private int playerNr;

		public CreateGameResponse(boolean successful, int gameID, int playerNr) {
			this.successful = successful;
			this.gameID = gameID;
			this.playerNr = playerNr;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public int getGameID() {
			return gameID;
		}

		public int getPlayerNr() {
			return playerNr;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("CreateGameResponse");
			out.writeBoolean(successful);
			out.writeInt(gameID);
			out.writeInt(playerNr);
		}

		public static CreateGameResponse readFrom(DataInputStream in)
		throws IOException {
			return new CreateGameResponse(
			in.readBoolean(), in.readInt(), in.readInt());
		}
	}

	/**
	 * Carries three strings; each must be non-null for writeUTF to send it.
	 */
	public static class CreateGame extends GameMessage {
		private String field;
		private String description;
		private String info;

		public CreateGame(String field, String description, String info) {
			this.field = field;
			this.description = description;
			this.info = info;
		}

		public String getField() {
			return field;
		}

		public String getDescription() {
			return description;
		}

		public String getInfo() {
			return info;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("CreateGame");
			out.writeUTF(field);
			out.writeUTF(description);
			out.writeUTF(info);
		}

		public static CreateGame readFrom(DataInputStream in)
		throws IOException {
			return new CreateGame(in.readUTF(), in.readUTF(), in.readUTF());
		}
	}

	/**
	 * Adds a game id, free text, a current player count and a running flag to the field
	 * description. It is not a GameMessage and writes no tag, because ListGamesResponse writes it
	 * inline after its own count.
	 */
	public static class MessageGameInfo extends MessageFieldInfo {
		private int gameID;
		private String info;
		private int playersCount;
		private boolean gameRunning;

		public MessageGameInfo(int gameID, String field, String description,
		String info, int playersCount, int playersMax, boolean gameRunning) {

			super(field, description, playersMax);
			this.gameID = gameID;
			this.info = info;
			this.playersCount = playersCount;
			this.gameRunning = gameRunning;
		}

		public int getGameID() {
			return gameID;
		}

		public String getInfo() {
			return info;
		}

		public int getPlayersCount() {
			return playersCount;
		}

		public boolean isGameRunning() {
			return gameRunning;
		}

		@Override
		public String toString() {
			// A playersMax of 0 leaves out the limit. Example: a game that is not running, with 2
			// players, max 4, description "Pitch" and info "fast", gives "+[2/4] Pitch: fast".
			// With max 0 and empty info it gives "+[2] Pitch".
			String playersMaxText = (playersMax != 0) ? "/" + playersMax : "";
			return (isGameRunning() ? "-" : "+")
			+ "[" + playersCount + playersMaxText + "] " + getDescription()
			+ ((info == null || info.equals("")) ? "" : ": " + info);
		}

		/**
		 * This layout starts with gameID and adds info and playersCount in the middle, so it
		 * differs from MessageFieldInfo.writeTo. It must be read with MessageGameInfo.readFrom,
		 * not with the superclass reader.
		 */
		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeInt(gameID);
			out.writeUTF(field);
			out.writeUTF(description);
			out.writeUTF(info);
			out.writeInt(playersCount);
			out.writeInt(playersMax);
			out.writeBoolean(gameRunning);
		}

		public static MessageGameInfo readFrom(DataInputStream in)
		throws IOException {
			// Left-to-right evaluation makes these seven reads follow the order of writeTo
			// exactly.
			return new MessageGameInfo(in.readInt(), in.readUTF(), in.readUTF(),
			in.readUTF(), in.readInt(), in.readInt(), in.readBoolean());
		}
	}

	/**
	 * Describes a field by name, description and maximum player count. The fields are protected so
	 * MessageGameInfo can write them directly.
	 */
	public static class MessageFieldInfo {
		protected String field;
		protected String description;
		protected int playersMax;

		public MessageFieldInfo(String field, String description,
		int playersMax) {
			this.field = field;
			this.description = description;
			this.playersMax = playersMax;
		}

		public String getField() {
			return field;
		}

		public int getPlayersMax() {
			return playersMax;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Lists show only the description.
		 */
		@Override
		public String toString() {
			return description;
		}

		/**
		 * Writes no tag and no length; ListFieldsResponse writes a count before a run of these
		 * entries.
		 */
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF(field);
			out.writeUTF(description);
			out.writeInt(playersMax);
		}

		public static MessageFieldInfo readFrom(DataInputStream in)
		throws IOException {
			return new MessageFieldInfo(
			in.readUTF(), in.readUTF(), in.readInt());
		}
	}

	/**
	 * A table of score rows held as strings.
	 */
	public static class ListScoresResponse extends GameMessage {
		private String[][] scores;

		public ListScoresResponse(String[][] scores) {
			this.scores = scores;
		}

		public String[][] getScores() {
			return scores;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListScoresResponse");
			// Only the row count is written, not the row width. readFrom takes exactly three
			// strings per row, so each row must hold three for the stream to stay aligned.
			out.writeInt(scores.length);
			for (String[] s : scores) {
				for (String ss : s) {
					out.writeUTF(ss);
				}
			}
		}

		public static ListScoresResponse readFrom(DataInputStream in)
		throws IOException {
			int count = in.readInt();
			// A negative count is rejected as an IOException, and a zero count yields an empty
			// array.
			if (count < 0)
				throw new IOException("Invalid count: " + count);
			ArrayList<String[]> rows = new ArrayList<String[]>();
			for (int j = 0; j < count; j++) {
				String[] s = new String[3];
				for (int i = 0; i < s.length; i++)
					s[i] = in.readUTF();
				rows.add(s);
			}
			// Rows are collected in a list and converted to an array once the count has been read.
			String[][] scores = rows.toArray(new String[rows.size()][]);
			return new ListScoresResponse(scores);
		}
	}

	/**
	 * Requests up to maxCount scores, either starting from a numeric offset or by username. An
	 * offset of -1 marks the username form.
	 */
	public static class ListScores extends GameMessage {
		private int offset;
		private int maxCount;
		private String username;

		public ListScores(int offset, int maxCount) {
			// The empty username ensures writeUTF is never handed null in the offset form.
			this(offset, "", maxCount);
		}

		public ListScores(String username, int maxCount) {
			this(-1, username, maxCount);
		}

		private ListScores(int offset, String username, int maxCount) {
			this.offset = offset;
			this.maxCount = maxCount;
			this.username = username;
		}

		/**
		 * -1 is the marker for "no offset", so an offset of -1 cannot be requested as a value.
		 */
		public boolean isOffsetGiven() {
			return offset != -1;
		}

		public int getOffset() {
			return offset;
		}

		public String getUsername() {
			return username;
		}

		public int getMaxCount() {
			return maxCount;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListScores");
			out.writeInt(offset);
			out.writeUTF(username);
			out.writeInt(maxCount);
		}

		public static ListScores readFrom(DataInputStream in)
		throws IOException {
			int offset = in.readInt();
			String username = in.readUTF();
			int maxCount = in.readInt();
			// The offset decides which constructor rebuilds the message. For any value other than
			// -1, the username read from the stream is discarded and replaced by empty text. For
			// -1, the username is kept.
			if (offset != -1)
				return new ListScores(offset, maxCount);
			else
				return new ListScores(username, maxCount);
		}
	}

	public static class ListGamesResponse extends GameMessage {
		private ArrayList<MessageGameInfo> games;

		public ListGamesResponse(ArrayList<MessageGameInfo> games) {
			this.games = games;
		}

		/**
		 * Converts server game records into wire form. For a game with no players, the count field
		 * carries the number of spectators instead; otherwise it carries the player count. In both
		 * cases playersMax is the length of the players array. Example: zero players, three
		 * spectators and four seats becomes count 3 with max 4.
		 */
		public static ListGamesResponse fromGameInfo(
		ArrayList<GameInfo> gameInfos) {
			ArrayList<MessageGameInfo> mgis = new ArrayList<MessageGameInfo>();
			for (GameInfo gi : gameInfos) {
				if (gi.getPlayersCount() == 0) {
					mgis.add(new MessageGameInfo(
					gi.getGameID(), gi.getField(), gi.getDescription(),
					gi.getInfo(),
					gi.getSpectators().size(), gi.getPlayers().length,
					gi.isGameRunning()));
				} else {
					mgis.add(new MessageGameInfo(
					gi.getGameID(), gi.getField(), gi.getDescription(),
					gi.getInfo(),
					gi.getPlayersCount(), gi.getPlayers().length,
					gi.isGameRunning()));
				}
			}
			return new ListGamesResponse(mgis);
		}

		public ArrayList<MessageGameInfo> getGames() {
			return games;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListGamesResponse");
			// A count comes before the entries so readFrom knows how many game records follow.
			out.writeInt(games.size());
			for (MessageGameInfo game : games)
				game.writeTo(out);
		}

		public static ListGamesResponse readFrom(DataInputStream in)
		throws IOException {
			// A negative count makes the loop run zero times, giving an empty list.
			int count = in.readInt();
			ArrayList<MessageGameInfo> games = new ArrayList<MessageGameInfo>();
			for (int i = 0; i < count; i++)
				games.add(MessageGameInfo.readFrom(in));
			return new ListGamesResponse(games);
		}
	}

	public static class ListGames extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListGames");
		}

		public static ListGames readFrom(DataInputStream in)
		throws IOException {
			return new ListGames();
		}
	}

	/**
	 * Uses the same count-then-entries layout as ListGamesResponse, with MessageFieldInfo entries.
	 */
	public static class ListFieldsResponse extends GameMessage {
		ArrayList<MessageFieldInfo> fields;

		public ListFieldsResponse(ArrayList<MessageFieldInfo> fields) {
			this.fields = fields;
		}

		public ArrayList<MessageFieldInfo> getFields() {
			return fields;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListFieldsResponse");
			out.writeInt(fields.size());
			for (MessageFieldInfo fieldInfo : fields)
				fieldInfo.writeTo(out);
		}

		public static ListFieldsResponse readFrom(DataInputStream in)
		throws IOException {
			// As with the games list, a negative count gives an empty list.
			int count = in.readInt();
			ArrayList<MessageFieldInfo> fields = new ArrayList<MessageFieldInfo>();
			for (int i = 0; i < count; i++)
				fields.add(MessageFieldInfo.readFrom(in));
			return new ListFieldsResponse(fields);
		}
	}

	public static class ListFields extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ListFields");
		}

		public static ListFields readFrom(DataInputStream in)
		throws IOException {
			return new ListFields();
		}
	}

	/**
	 * Carries a single text string.
	 */
	public static class ErrorResponse extends GameMessage {
		private String text;

		public ErrorResponse(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ErrorResponse");
			out.writeUTF(text);
		}

		public static ErrorResponse readFrom(DataInputStream in)
		throws IOException {
			return new ErrorResponse(in.readUTF());
		}
	}

	/**
	 * Carries a single version string.
	 */
	public static class VersionMessage extends GameMessage {
		private String version;

		public VersionMessage(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("VersionMessage");
			out.writeUTF(version);
		}

		public static VersionMessage readFrom(DataInputStream in)
		throws IOException {
			return new VersionMessage(in.readUTF());
		}
	}

	/**
	 * Sent as two UTF strings, username first and then password.
	 */
	public static class AuthenticationMessage extends GameMessage {
		private String username;
		private String password;

		public AuthenticationMessage(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("AuthenticationMessage");
			out.writeUTF(username);
			out.writeUTF(password);
		}

		public static AuthenticationMessage readFrom(DataInputStream in)
		throws IOException {
			return new AuthenticationMessage(in.readUTF(), in.readUTF());
		}
	}

	/**
	 * A reply holding one boolean. SendPasswordCodeResponse, ChangeEmailResponse,
	 * ActivateUserResponse and AddUserResponse share this shape and differ only in their tag.
	 */
	public static class ChangePasswordResponse extends GameMessage {
		private boolean successful;

		public ChangePasswordResponse(boolean successful) {
			this.successful = successful;
		}

		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChangePasswordResponse");
			out.writeBoolean(successful);
		}

		public static ChangePasswordResponse readFrom(DataInputStream in)
		throws IOException {
			return new ChangePasswordResponse(in.readBoolean());
		}
	}

	/**
	 * Three strings sent in this order: username, code, new password.
	 */
	public static class ChangePassword extends GameMessage {
		private String username;
		private String passwordCode;
		private String newPassword;

		public ChangePassword(String username, String passwordCode,
		String newPassword) {
			this.username = username;
			this.passwordCode = passwordCode;
			this.newPassword = newPassword;
		}

		public String getUsername() {
			return username;
		}

		public String getPasswordCode() {
			return passwordCode;
		}

		public String getNewPassword() {
			return newPassword;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChangePassword");
			out.writeUTF(username);
			out.writeUTF(passwordCode);
			out.writeUTF(newPassword);
		}

		public static ChangePassword readFrom(DataInputStream in)
		throws IOException {
			return new ChangePassword(
			in.readUTF(), in.readUTF(), in.readUTF());
		}
	}

	public static class SendPasswordCodeResponse extends GameMessage {
		private boolean successful;

		public SendPasswordCodeResponse(boolean successful) {
			this.successful = successful;
		}

		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("SendPasswordCodeResponse");
			out.writeBoolean(successful);
		}

		public static SendPasswordCodeResponse readFrom(DataInputStream in)
		throws IOException {
			return new SendPasswordCodeResponse(in.readBoolean());
		}
	}

	/**
	 * Carries only a username.
	 */
	public static class SendPasswordCode extends GameMessage {
		private String username;

		public SendPasswordCode(String username) {
			this.username = username;
		}

		public String getUsername() {
			return username;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("SendPasswordCode");
			out.writeUTF(username);
		}

		public static SendPasswordCode readFrom(DataInputStream in)
		throws IOException {
			return new SendPasswordCode(in.readUTF());
		}
	}

	public static class ChangeEmailResponse extends GameMessage {
		private boolean successful;

		public ChangeEmailResponse(boolean successful) {
			this.successful = successful;
		}

		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChangeEmailResponse");
			out.writeBoolean(successful);
		}

		public static ChangeEmailResponse readFrom(DataInputStream in)
		throws IOException {
			return new ChangeEmailResponse(in.readBoolean());
		}
	}

	/**
	 * Carries only the new address and names no user.
	 */
	public static class ChangeEmail extends GameMessage {
		private String newEmail;

		public ChangeEmail(String newEmail) {
			this.newEmail = newEmail;
		}

		public String getNewEmail() {
			return newEmail;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ChangeEmail");
			out.writeUTF(newEmail);
		}

		public static ChangeEmail readFrom(DataInputStream in)
		throws IOException {
			return new ChangeEmail(in.readUTF());
		}
	}

	public static class ActivateUserResponse extends GameMessage {
		private boolean successful;

		public ActivateUserResponse(boolean successful) {
			this.successful = successful;
		}

		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ActivateUserResponse");
			out.writeBoolean(successful);
		}

		public static ActivateUserResponse readFrom(DataInputStream in)
		throws IOException {
			boolean successful = in.readBoolean();
			return new ActivateUserResponse(successful);
		}
	}

	/**
	 * The activation code travels as an int, after the username.
	 */
	public static class ActivateUser extends GameMessage {
		private String username;
		private int activationCode;

		public ActivateUser(String username, int activationCode) {
			this.username = username;
			this.activationCode = activationCode;
		}

		public String getUsername() {
			return username;
		}

		public int getActivationCode() {
			return activationCode;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("ActivateUser");
			out.writeUTF(username);
			out.writeInt(activationCode);
		}

		public static ActivateUser readFrom(DataInputStream in)
		throws IOException {
			String username = in.readUTF();
			int activationCode = in.readInt();
			return new ActivateUser(username, activationCode);
		}
	}

	public static class AddUserResponse extends GameMessage {
		private boolean successful;

		public AddUserResponse(boolean successful) {
			this.successful = successful;
		}

		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("AddUserResponse");
			out.writeBoolean(successful);
		}

		public static AddUserResponse readFrom(DataInputStream in)
		throws IOException {
			boolean successful = in.readBoolean();
			return new AddUserResponse(successful);
		}
	}

	public static class AddUser extends GameMessage {
		private String username;
		private String password;
		private String email;

		public AddUser(String username, String password, String email) {
			this.username = username;
			this.password = password;
			this.email = email;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		public String getEmail() {
			return email;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("AddUser");
			out.writeUTF(username);
			out.writeUTF(password);
			out.writeUTF(email);
		}

		public static AddUser readFrom(DataInputStream in)
		throws IOException {
			String username = in.readUTF();
			String password = in.readUTF();
			String email = in.readUTF();
			return new AddUser(username, password, email);
		}
	}

	/**
	 * Written as two booleans, an int score and an email. The email string must be non-null even
	 * when exists is false, because writeUTF rejects null.
	 */
	public static class GetUserResponse extends GameMessage {
		private boolean exists;
		private boolean activated;
		private int score;
		private String email;

		public GetUserResponse(boolean exists, boolean activated, int score,
		String email) {
			this.exists = exists;
			this.activated = activated;
			this.score = score;
			this.email = email;
		}

		public boolean isExists() {
			return exists;
		}

		public boolean isActivated() {
			return activated;
		}

		public int getScore() {
			return score;
		}

		public String getEmail() {
			return email;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GetUserResponse");
			out.writeBoolean(exists);
			out.writeBoolean(activated);
			out.writeInt(score);
			out.writeUTF(email);
		}

		public static GetUserResponse readFrom(DataInputStream in)
		throws IOException {
			boolean exists = in.readBoolean();
			boolean activated = in.readBoolean();
			int score = in.readInt();
			String email = in.readUTF();
			return new GetUserResponse(exists, activated, score, email);
		}
	}

	/**
	 * Sent as two UTF strings, username then password.
	 */
	public static class GetUser extends GameMessage {
		private String username;
		private String password;

		public GetUser(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GetUser");
			out.writeUTF(username);
			out.writeUTF(password);
		}

		public static GetUser readFrom(DataInputStream in)
		throws IOException {
			String username = in.readUTF();
			String password = in.readUTF();
			return new GetUser(username, password);
		}
	}

	/**
	 * Carries a single boolean flag.
	 */
	public static class GetServerInfoResponse extends GameMessage {
		private boolean activationRequired;

		public GetServerInfoResponse(boolean activationRequired) {
			this.activationRequired = activationRequired;
		}

		public boolean isActivationRequired() {
			return activationRequired;
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GetServerInfoResponse");
			out.writeBoolean(activationRequired);
		}

		public static GetServerInfoResponse readFrom(DataInputStream in)
		throws IOException {
			return new GetServerInfoResponse(in.readBoolean());
		}
	}

	/**
	 * Has no readFrom. parse recognises its tag directly, closes the input and throws
	 * ConnectionClosedException.
	 */
	public static class CloseConnection extends GameMessage {

		@Override
		public void writeTo(DataOutputStream out) {
			// Writes the tag and then closes the output stream, so nothing more can be sent on it.
			// IOExceptions from either step are swallowed, which is why this override declares
			// none.
			try {
				out.writeUTF("CloseConnection");
				out.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Tag-only; the explicit constructor does nothing beyond what the default would.
	 */
	public static class GetServerInfo extends GameMessage {
		public GetServerInfo() {
		}

		@Override
		public void writeTo(DataOutputStream out) throws IOException {
			out.writeUTF("GetServerInfo");
		}

		public static GetServerInfo readFrom(DataInputStream in)
		throws IOException {
			return new GetServerInfo();
		}
	}
}
