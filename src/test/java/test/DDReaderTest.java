/*
 * Drives DDReader.main as the command-line entry point and checks what it prints or throws: usage
 * text with no arguments or with -help, an error on stderr when -template is absent, and an
 * exception for an unrecognized root element. Each case also asserts that the output directory was
 * never created, so these failures happen before any generation.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDReaderTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps in a capturing stream for stdout or stderr, as chosen by the flag, and restores the
	 * original in finally. A throwing main therefore cannot leave System.out or System.err
	 * redirected for later tests. Captured text is returned only when main returns normally.
	 */
	private String run(boolean stderr, String[] args) throws Exception{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = stderr ? System.err : System.out;
		if(stderr){ System.setErr(new PrintStream(bytes, true)); } else { System.setOut(new PrintStream(bytes, true)); }
		try{
			DDReader.main(args);
		}finally{
			if(stderr){ System.setErr(old); } else { System.setOut(old); }
		}
		return bytes.toString();
	}

	@Test
	public void usageIsPrintedWithNoArgumentsOrHelp() throws Exception{
		assertTrue(run(false, new String[0]).contains("usage: DD Tool"));
		File outDir = new File(tmp.getRoot(), "out");
		// -help wins even when every other option is given: usage is printed and nothing is
		// generated.
		String usage = run(false, new String[]{"-help", "-dd", "examples/Inventory.xml", "-template", "examples/DO.vm", "-outDir", outDir.getPath()});
		assertTrue(usage.contains("-template <file>"));
		assertFalse(outDir.exists());
	}

	@Test
	public void missingTemplateOptionIsReported() throws Exception{
		File outDir = new File(tmp.getRoot(), "out");
		String errors = run(true, new String[]{"-dd", "examples/Inventory.xml", "-outDir", outDir.getPath()});
		assertTrue(errors.contains("-template parameter is missing in the passed arguments"));
		assertFalse(outDir.exists());
	}

	@Test
	public void unknownRootNodeThrows() throws Exception{
		File dd = tmp.newFile("catalog.xml");
		Files.write(dd.toPath(), "<catalog name=\"Inv\"/>".getBytes());
		File outDir = new File(tmp.getRoot(), "out");
		RuntimeException e = assertThrows(RuntimeException.class, () -> run(true, new String[]{"-dd", dd.getPath(), "-template", "examples/DO.vm", "-outDir", outDir.getPath()}));
		assertEquals("Unknown Root node catalog", e.getMessage());
		assertFalse(outDir.exists());
	}
}
