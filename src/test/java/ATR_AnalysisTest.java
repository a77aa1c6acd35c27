/*
 * Checks the text ATR_Analysis prints for hex ATR strings. decode parses the hex with
 * JpcscApplet.hexStringToByteArray, captures System.out while the constructor runs, and returns
 * what was printed. assertHas then checks that each expected fragment occurs somewhere in it. The
 * cases cover interface byte decoding, a truncated ATR, a wrong TCK, and an ATR with no TCK.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ATR_AnalysisTest {

	static String decode(String hex) {
		byte[] atr = JpcscApplet.hexStringToByteArray(hex);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println reach the buffer before toString reads it.
		System.setOut(new PrintStream(out, true));
		try {
			// The whole array length is passed as the ATR length.
			new ATR_Analysis(atr, atr.length);
		} finally {
			// Restoring in finally keeps later tests printing to the console even if the
			// constructor throws.
			System.setOut(stdout);
		}
		return out.toString();
	}

	static void assertHas(String output, String... expected) {
		for (String e : expected) {
			// On failure the message shows the whole output, so the actual wording can be compared
			// with the fragment.
			assertTrue("no \"" + e + "\" in:\n" + output, output.contains(e));
		}
	}

	@Test
	public void decodesTheStandInCardAtr() {
		assertHas(decode("3B 95 13 81 01 80 73 FF 01 00 0B"),
				"TA1 = 13 --> Fi=372, Di=4",
				"TD1 = 81  --> Y2=1000, protocol T=1",
				"TD2 = 01  --> Y3=0000, protocol T=1",
				"5 historical bytes:\n\t\t        80 73 FF 01 00\n",
				"TCK = 0B(correct checksum)");
	}

	@Test
	public void decodesGlobalBytesAndUnsignedValues() {
		assertHas(decode("3B DB 96 00 80 B1 FE 45 1F 83 00 31 C0 64 C7 FC 10 00 01 90 00 74"),
				"TA1 = 96 --> Fi=512, Di=32",
				"TC1 = 00 --> EGT=0",
				"TD1 = 80",
				"TD2 = B1",
				"TA3 = FE --> IFSC: 254",
				"TB3 = 45 --> BWI=4 - CWI=5",
				"Global interface bytes following\n\t\t+ TD3 = 1F",
				"TA4 = 83 --> Class: A 5V B 3V Clock stop: state H",
				"11 historical bytes:\n\t\t        00 31 C0 64 C7 FC 10 00 01 90 00\n",
				"TCK = 74(correct checksum)");
	}

	@Test
	public void checksTruncationAndChecksum() {
		// The first test's ATR is cut short here, and then given a last byte that differs from the
		// computed TCK.
		assertHas(decode("3B 95 13 81 01 80 73 FF"), "ERROR! ATR is truncated (2 bytes missing)");
		assertHas(decode("3B 95 13 81 01 80 73 FF 01 00 0C"), "TCK = 0B!= 0C", "ERROR! Checksum is invalid");
		// A card that offers T=0 alone sends no TCK.
		String t0only = decode("3B 65 00 00 20 63 CB 6A 00");
		assertHas(t0only, "5 historical bytes:\n\t\t        20 63 CB 6A 00\n");
		// The assertion message is the full output, shown if a TCK line appears anyway.
		assertFalse(t0only, t0only.contains("TCK"));
	}
}
