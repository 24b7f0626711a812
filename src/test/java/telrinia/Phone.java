package telrinia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test code: a phone in a child JVM (PhoneMain) with its own user.home, on the emulated Bluetooth
 * radio that this JVM serves on a free loopback port.
 */
final class Phone implements AutoCloseable {
	private static int radioPort = -1;

	final File home;
	private final Process process;
	private final PrintWriter in;
	private final BufferedReader out;

	/** A set-up phone: seeded through the app's own code, then started (with these settings). */
	static Phone setUp(String name, String names, boolean server, String... props) throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		seed(home, name, names, server);
		return new Phone(home, props);
	}

	/** A set-up phone on which the first-run wizard is shown, as start shows it past the expiry. */
	static Phone wizard(String... props) throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		seed(home, "Zed", "Zed;", true);
		Phone phone = new Phone(home, props);
		phone.waitFor("register now?");
		phone.cmd("choose 1");
		phone.cmd("wizard");
		for (String step : new String[] { "Welcome", "Step 1 of 3", "Step 2 of 3" }) {
			phone.waitFor(step);
			phone.cmd("choose 0");
		}
		return phone;
	}

	static void seed(File home, String name, String names, boolean server) throws Exception {
		Process p = java(home, "org.microemu.app.Headless", "-Dseed.name=" + name, "-Dseed.names=" + names,
				"-Dseed.role=" + (server ? "server" : "client"), "--quit", "--quiet", "--rms", "file",
				"--appclassloader", "system", "telrinia.SeedMIDlet");
		p.getInputStream().transferTo(System.out);
		if (p.waitFor() != 0) {
			throw new AssertionError("seeding failed");
		}
	}

	Phone(File home, String... props) throws Exception {
		this.home = home;
		process = java(home, "telrinia.PhoneMain", props);
		in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		reply();
	}

	/** Sends one command and returns its reply; an error reply fails the test. */
	String cmd(String command) throws IOException {
		in.println(command.replace("\n", "\\n"));
		return reply();
	}

	/** Waits until the screen (page, popup or log) shows the text; returns the screen. */
	String waitFor(String text) throws IOException {
		return cmd("wait " + text);
	}

	private String reply() throws IOException {
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("= ")) {
				return line.substring(2).replace("\\n", "\n");
			}
			if (line.startsWith("! ")) {
				throw new AssertionError(line.substring(2).replace("\\n", "\n"));
			}
		}
		throw new AssertionError("the phone ended");
	}

	/** The same phone started again. */
	Phone restart() throws Exception {
		close();
		return new Phone(home);
	}

	public void close() throws Exception {
		in.println("quit");
		process.waitFor();
	}

	private static Process java(File home, String main, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-Duser.home=" + home,
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + radio(),
				"-Dbluecove.connect.timeout=10000", "-Dtelrinia.sms.outbox=" + new File(home, "outbox.txt")));
		int split = 0;
		while (split < args.length && args[split].startsWith("-D")) {
			split++;
		}
		cmd.addAll(Arrays.asList(args).subList(0, split));
		cmd.add(main);
		cmd.addAll(Arrays.asList(args).subList(split, args.length));
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** One emulated radio for all the phones of this JVM, on loopback only. */
	static synchronized int radio() throws IOException {
		if (radioPort > 0) {
			return radioPort;
		}
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			radioPort = s.getLocalPort();
		}
		File config = File.createTempFile("bluecove-emu", ".properties");
		try (Writer w = new FileWriter(config)) {
			w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
		}
		System.setProperty("bluecove.emulator.properties", config.getPath());
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}

			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
		});
		com.intel.bluetooth.rmi.Server.start(String.valueOf(radioPort));
		return radioPort;
	}
}
