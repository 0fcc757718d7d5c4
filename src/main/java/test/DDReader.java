/*
 * Runs the command-line tool that turns a data dictionary XML file into one generated Java source
 * file per table element. The constructor parses the options with Commons CLI and, once the
 * dictionary, template and output directory are all given, hands them to init. init builds a
 * DOFileGenerator from the template and then calls generateJavaFile. That method parses and
 * validates the dictionary through getDocument, whose DTDs come from the classpath via
 * GenericEntityResolver, and passes each table element to the generator together with the module
 * and package name.
 */
package test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DDReader{
	/**
	 * Both loggers are looked up by name, and DOFileGenerator asks for the same two names, so both
	 * classes write to the same logger instances.
	 */
	private static Logger out = Logger.getLogger("DD_OUT");
	private static Logger err = Logger.getLogger("DD_ERR");

	/**
	 * Assigned by init; it stays null when the constructor returns early for help, a missing
	 * option or a parse error, and generateJavaFile needs it set.
	 */
	private DOFileGenerator fileGenerator = null;
	/**
	 * Kept as a field so helpformatter prints the same option set the parser used.
	 */
	Options options = null;

	public DDReader(String[] args) throws Exception{
		// create the options
		Option helpOpt = new Option("help", false, "print this message");
		// OptionBuilder keeps its settings in static state: the calls accumulate, and create
		// consumes and resets them, so each block must end with create before the next option's
		// settings begin.
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("DataDictionary File to be parsed. <Mandatory>");
		Option ddOpt = OptionBuilder.create("dd");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File location of the Template to be used for file generation. <Mandatory>");
		Option templateOpt = OptionBuilder.create("template");

		OptionBuilder.withArgName("directory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Root directory in which out files needs to be created. <Mandatory>");
		Option outOpt = OptionBuilder.create("outDir");

		options = new Options();
		options.addOption(ddOpt);
		options.addOption(templateOpt);
		options.addOption(outOpt);
		options.addOption(helpOpt); 
		
		// create the parser
        CommandLineParser parser = new BasicParser();

        try
        {	
        		// An unrecognised option throws ParseException here, which is logged below and not
        		// rethrown, so main ends without generating anything.
        		CommandLine line = parser.parse( options, args );
        		

				// With -help present, no other option is checked or used, even when all three
				// mandatory ones are given.
				if (args == null || args.length == 0 || line.hasOption("help")) {
					helpformatter();
					return;
				}         		
         		
				// All three options are mandatory; only the first missing one, in this order, is
				// reported before the help text is printed and the run stops, so no directory or
				// file is created.
				String[] optionArray = new String[]{"dd", "template", "outDir"};
				Map map = new HashMap();
				for (int i = 0; i < optionArray.length; i++) {
					String value = line.getOptionValue(optionArray[i]);
					if (value == null) {
						System.err.println("-"+optionArray[i] + " parameter is missing in the passed arguments");
						helpformatter();
						return;
					}
					map.put(optionArray[i], value);
					out.log(Level.INFO, optionArray[i] + "=" + value);
				}   		
				// Exceptions from init, such as a template or XML error, are not caught here and
				// propagate out of the constructor and main.
				init((String)map.get("dd"), (String) map.get("template"), (String) map.get("outDir"));	    
         }
        catch( ParseException exp ) 
        {   
            err.log(Level.SEVERE, "Parsing failed.  Reason: " + exp.getMessage(), exp);
        }
	}

	private void helpformatter() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("DD Tool", options);		
	}

	/**
	 * The generator is built first because it loads the template, so a missing or broken template
	 * aborts before any directory or file is written.
	 */
	private void init(String dd, String template, String outDir)throws Exception {
		fileGenerator = new DOFileGenerator(template);
		generateJavaFile(dd, outDir);
	}

	public void generateJavaFile(String dataDictionary, String outPutDir) throws Exception{
		// Only one trailing separator is removed, so "/out/" becomes "/out" and the separator-led
		// package path appended below is not doubled.
		if(outPutDir.endsWith(File.separator)){	
			outPutDir = outPutDir.substring(0, outPutDir.length()-1);
		}
		Document doc = getDocument(dataDictionary);
		if(doc == null) { throw new RuntimeException("Document is null"); }
		

		Element node = doc.getDocumentElement();
		// The root name is compared ignoring case; any other root aborts with a RuntimeException
		// before the output directory is created.
		if(node.getNodeName().equalsIgnoreCase("data-dictionary")){
			String module = node.getAttribute("name");
			if(module == null){
				module = "";
			}
			// The module name is lowercased only for the package name; the generator receives it
			// unchanged, so a dictionary named Sales gives a package ending in ".sales" and a
			// module of "Sales".
			String pkgName = "com.adventnet."+module.toLowerCase();
			StringTokenizer tokens = new StringTokenizer(pkgName,".");
			String pkgPath = "";
			// Each dot-separated token becomes a separator-prefixed segment, so a package
			// a.b.sales yields the suffix /a/b/sales on a slash-separated system.
			while(tokens.hasMoreTokens()){
				pkgPath += File.separator+tokens.nextToken();
			}
			outPutDir += pkgPath;
			File dir = new File(outPutDir);
			dir.mkdirs();
			NodeList nList = node.getChildNodes();
			for (int i=0; i<nList.getLength(); i++) {
				Node child = nList.item(i);
				out.log(Level.FINEST, "Child Object : " + i +" : "+child);
				// Only direct children are visited; text nodes and other tags are skipped, and the
				// table tag is matched ignoring case.
				if(child instanceof Element && child.getNodeName().equalsIgnoreCase("table")) {
					Element tableElement = (Element)child;
					// The upper-cased table name names the file, so table employee becomes
					// EMPLOYEE.java, and two tables differing only in case write to the same file,
					// the later one replacing the earlier.
					String fileName = tableElement.getAttribute("name").toUpperCase();
					fileName +=  ".java";
					// merge closes this stream, also when merging fails.
					fileGenerator.merge(new FileOutputStream(new File(outPutDir+File.separator, fileName)), tableElement, module, pkgName);
				}
			}						
		}
		else{
			throw new RuntimeException("Unknown Root node "+ node.getNodeName());
		}
	}	

	private Document getDocument(String dataDictionary)throws Exception {
		try {
			URL url = new File(dataDictionary).toURL();
			if(url == null){ throw new RuntimeException(dataDictionary + " does not exists "); }
			InputStream stream = url.openStream();
			DocumentBuilderFactory builderFactory =  DocumentBuilderFactory.newInstance();
			// Validation is on, and the DTD the document refers to is loaded through the resolver
			// set below.
			builderFactory.setValidating(true);
			
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			GenericEntityResolver resolver = new GenericEntityResolver("dtd");
			builder.setEntityResolver(resolver);
			
			InputSource source = new InputSource(stream);
			Document document = null;
			try{
				// The stream is closed in the finally block even if parsing throws.
				document = builder.parse(source);
			}finally{
				stream.close();
			}
			return document;
		}catch(SAXParseException ex){
			ex.printStackTrace();
			err.log(Level.SEVERE,"** Parsing error: , file "+dataDictionary+"" + ", line " + ex.getLineNumber() + ", uri " + ex.getSystemId(),ex);
			throw ex;
		}
		catch(Exception exc){
			err.log(Level.SEVERE, "Error parsing "+dataDictionary,exc);
			throw exc;
		}
		
	}

	// Resolves external entities (DTDs) from the classpath under the given location
	class GenericEntityResolver implements EntityResolver
	{
		private String location = null;
		
		GenericEntityResolver(String location){
			this.location = location;
		}

		/**
		 * publicId is ignored; only the part of systemId after its last slash is kept and read
		 * from the classpath under location, so systemId a/b/dd.dtd with location dtd loads
		 * dtd/dd.dtd. A slash at the very first position does not trigger the stripping.
		 */
		public InputSource resolveEntity(String publicId, String systemId)throws SAXException, IOException
			{
				String dtdName = systemId;
				if(dtdName.lastIndexOf('/')>0){
					dtdName = dtdName.substring(dtdName.lastIndexOf('/')+1);
				}
				BufferedInputStream bis = new BufferedInputStream (getClass().getClassLoader().getResourceAsStream(location+"/"+dtdName));
				InputSource inputSource = new InputSource(bis);
				return inputSource;
			}
	}
	public static void main(String[] args) throws Exception{	
		// The whole run happens inside the constructor; the instance is not kept.
		new DDReader(args);
	}
}
