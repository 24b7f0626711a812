package telrinia.sync;

/**
 * One sync frame: its type ('A' join .. 'E' end reply), the sender's name, its chain id as the
 * sequence, and its text as body.
 */
final class Packet {
	final char type;
	final String name;
	final int sequence;
	final String body;

	Packet(char type, String text, int sequence) {
		this(type, "", text, sequence);
	}

	Packet(char type, String name, String text, int sequence) {
		this.type = type;
		this.name = name;
		this.sequence = sequence;
		this.body = text;
	}
}
