/*
 * Runs the whole generator through DDReader.main on examples/Inventory.xml and examples/DO.vm,
 * then reads the generated sources back from the output directory. One test checks the generated
 * content for each table. The other shows that a missing or unparsable template raises the
 * Velocity exception before the output directory exists.
 */
package test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DOFileGeneratorTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Generated files land under the package path com/adventnet/invmgmt, with one file named after
	 * each table.
	 */
	private String read(File outDir, String table) throws Exception{
		return new String(Files.readAllBytes(new File(outDir, "com/adventnet/invmgmt/" + table + ".java").toPath()));
	}

	@Test
	public void exampleGeneratesOneClassPerTable() throws Exception{
		File outDir = tmp.getRoot();
		DDReader.main(new String[]{"-dd", "examples/Inventory.xml", "-template", "examples/DO.vm", "-outDir", outDir.getPath()});
		String product = read(outDir, "PRODUCT");
		assertTrue(product.contains("package com.adventnet.invmgmt;"));
		assertTrue(product.contains("public class PRODUCT {"));
		assertTrue(product.contains("PRIMARY_KEY = {\"ProductId\"};"));
		// Indexes are 1-based and follow column order, checked by position in the text: PRODUCTID
		// 1 comes before NAME 2, which comes before STATUS 3.
		int id = product.indexOf("PRODUCTID_INDEX = 1;");
		int name = product.indexOf("NAME_INDEX = 2;");
		int status = product.indexOf("STATUS_INDEX = 3;");
		assertTrue(id > 0 && id < name && name < status);
		assertTrue(product.contains("NAME_DEFAULT = \"unnamed\";"));
		// A column with no default gets no _DEFAULT constant at all.
		assertFalse(product.contains("STATUS_DEFAULT"));
		assertTrue(product.contains("STATUS_VALUES = {\"ACTIVE\", \"RETIRED\"};"));

		String stock = read(outDir, "STOCK");
		assertTrue(stock.contains("PRIMARY_KEY = {\"ProductId\", \"StoreId\"};"));
		assertTrue(stock.contains("QUANTITY_FROM = 0;"));
		assertTrue(stock.contains("QUANTITY_TO = 10000;"));
	}

	@Test
	public void badTemplateFailsBeforeAnythingIsCreated() throws Exception{
		File outDir = new File(tmp.getRoot(), "out");
		String[] missing = {"-dd", "examples/Inventory.xml", "-template", new File(tmp.getRoot(), "none.vm").getPath(), "-outDir", outDir.getPath()};
		assertThrows(ResourceNotFoundException.class, () -> DDReader.main(missing));
		assertFalse(outDir.exists());

		File broken = tmp.newFile("broken.vm");
		// An unterminated #foreach with no #end makes the template fail to parse.
		Files.write(broken.toPath(), "#foreach( $col in $gen.columnsNames )".getBytes());
		String[] syntax = {"-dd", "examples/Inventory.xml", "-template", broken.getAbsolutePath(), "-outDir", outDir.getPath()};
		assertThrows(ParseErrorException.class, () -> DDReader.main(syntax));
		assertFalse(outDir.exists());
	}
}
