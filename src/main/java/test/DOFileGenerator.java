/*
 * Fills a Velocity template from one table element of a data dictionary and writes the result to a
 * stream. merge resets the per-table state and walks the table through the visitElement methods.
 * Those methods put table values straight into the context and collect each column's values, the
 * column order and the primary-key columns in fields, after which the template is merged. The
 * generator puts itself into the context as gen, and one column's values reach the context only
 * when updateContextForCol copies them in. One instance is reused for every table, and its fields
 * hold only the latest table's data.
 */
package test;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DOFileGenerator{
	private static Logger out = Logger.getLogger("DD_OUT");
	private static Logger err = Logger.getLogger("DD_ERR");
	/**
	 * Loaded once in the constructor and reused for every table that is merged.
	 */
	Template template = null;
	private Hashtable idHt=new Hashtable();
	public DOFileGenerator(String templateFile)throws Exception{
		Properties prop = new Properties();
		// Velocity.init configures the single static Velocity runtime, and this setting replaces
		// its file resource loader with the named class, so templateFile is resolved by that
		// class.
		prop.put("file.resource.loader.class","test.DDTemplateFileLoader");
		Velocity.init( prop );
		// Lookup and syntax errors are logged and rethrown, so construction fails and DDReader
		// writes no files.
		try{
			template = Velocity.getTemplate( templateFile );
		}catch( ResourceNotFoundException rnfe ){
			err.log(Level.SEVERE, "DOFileGenerator : error : cannot find template " + templateFile + " : " + rnfe, rnfe);
			throw rnfe;
		}catch( ParseErrorException pee ){
			err.log(Level.SEVERE,"DOFileGenerator : Syntax error in template " + templateFile + ":" + pee,pee);
			throw pee;
		}

	}
	/**
	 * Both are replaced on each merge call and stay null until the first one.
	 */
	Element tNode = null;
	VelocityContext context = null;	
	/**
	 * The order matters here. The context and lists are reset first, then the table is walked,
	 * then the template is merged, because the template reads the collected data through "gen".
	 * The stream is closed at the end, also when the merge fails.
	 */
	public void merge(OutputStream stream, Element tableNode, String module, String pkgName)throws Exception
	{
		this.module = module;
		context = new VelocityContext();
		// init must run after the context exists because it removes from it; pkg is put only
		// afterwards, so that removal does not drop it.
		init();
		context.put( "gen", this );
		context.put("pkg", pkgName);
		tNode = tableNode;
		// Table values go straight into the fresh context, so a table without a name attribute or
		// a description element simply has no Tab_name or Tab_description key.
		visitElement_table(tNode);
		// No charset is given, so the writer uses the platform default encoding.
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( stream ) );

		try{
			if( template != null )
			{
				template.merge( context, writer );
			}
			writer.flush();
		}finally{
			writer.close();
		}
		
	}
	/**
	 * Primary-key column names in document order, one entry per text node under each
	 * primary-key-column element.
	 */
	private List pkList  = null;
	// column name --> map of that column's Col_* context entries
	private Map columns = null;
	/**
	 * Reset to an empty ordered map for each table.
	 */
	private Map fkMap = null;
	private void init(){
		pkList = new ArrayList();
		columns = new LinkedHashMap();
		fkMap = new LinkedHashMap();
		context.remove("pkg");
	}
	public Element getTableNode(){
		return tNode;
	}

	private String module = "";
	public void setModule(String module){
		this.module = module;
	}
	public String getModule(){
		return module;
	}
	public List getPkList(){
		return pkList;
	}
	public Map getFkMap(){
		return fkMap;
	}
	/**
	 * Names come back in the order their column elements first appeared, since columns is a
	 * LinkedHashMap; a table without columns gives an empty array.
	 */
	public String[] getColumnsNames(){
		Set keySet = columns.keySet();
		if(keySet != null){
			return (String[])keySet.toArray(new String[keySet.size()]);
		}
		return null;
	}
	/**
	 * Every Col_ key is cleared first so nothing from the previously selected column leaks in: if
	 * the last column had Col_max-size and this one has none, the key is absent afterwards. An
	 * unknown name returns false with the Col_ keys already cleared.
	 */
	public boolean updateContextForCol(String columnName){		
		removePreviousColumnContext();
		Map map = (Map)columns.get(columnName);
		Set keySet = null;
		if(map != null){
			keySet = map.keySet();
			if(keySet != null){
				Iterator iterator = keySet.iterator();			
				while(iterator.hasNext()){
					String key = (String)iterator.next();
					Object value = map.get(key);
					context.put(key, value);
				}
				return true;
			}
		} 
		return false;
	}

	/**
	 * This list must cover every key that addColumnKeyValue can store, or a value would carry over
	 * from one column to the next.
	 */
	private void removePreviousColumnContext(){
		context.remove("Col_index");
		context.remove("Col_name");
		context.remove("Col_description");
		context.remove("Col_data-type");
		context.remove("Col_max-size");
		context.remove("Col_default-value");
		context.remove("Col_nullable");
		context.remove("Col_unique");
		context.remove("Col_allowed-values");
		context.remove("Col_values");
		context.remove("Col_from");
		context.remove("Col_to");
	}

	/**
	 * Only the first text node directly under the element is returned, untrimmed; an empty element
	 * gives null, and CDATA sections are a different node type and are skipped.
	 */
	String getTextData(Element element)
	{
			NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if ( node.getNodeType() == Node.TEXT_NODE )
			{
				return ( (Text) node).getData();
			}
		}
		return null;
	}

	void visitElement_table(Element element)
	{
		NamedNodeMap attrs = element.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			if ( attr.getName().equals( "name" ) )
			{
				context.put("Tab_name", attr.getValue());
			}

		}
		NodeList nodes = element.getChildNodes();
		// Children are handled in document order, so a second description element overwrites the
		// first in the context.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element nodeElement = ( (Element) node);
					if (nodeElement.getTagName().equals("description"))
					{
						context.put("Tab_description", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("columns"))
					{
						visitElement_columns(nodeElement);
					}
					if (nodeElement.getTagName().equals("primary-key"))
					{
						visitElement_primary_key(nodeElement);
					}
					break;
			}
		}
	}

	void visitElement_columns(Element element)
	{
		NodeList nodes = element.getChildNodes();
		// Col_index is 1-based and counts only column elements, so the third column element gets
		// "3" as a string, whatever whitespace nodes lie between.
		int columnIndex=0;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element nodeElement = ( (Element) node);
					if (nodeElement.getTagName().equals("column"))
					{
						columnIndex++;
						visitElement_column(nodeElement,columnIndex);
					}
					break;
			}
		}
	}

	void visitElement_column(Element element,int colIndex)
	{
		// The reset makes a column without a name attribute match no map, so its child values are
		// dropped and not added to the previous column.
		currentColumn = null;
		NamedNodeMap attrs = element.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			if ( attr.getName().equals( "name" ) )
			{
				currentColumn = attr.getValue();
				// A repeated column name replaces that column's earlier map with a fresh one, but
				// the name keeps its first position in the order, because reinserting a key does
				// not move it in a LinkedHashMap.
				columns.put(attr.getValue(), new LinkedHashMap());
				addColumnKeyValue("Col_name", attr.getValue());
				addColumnKeyValue("Col_index", ""+colIndex);
			}
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element nodeElement = ( (Element) node);
					if (nodeElement.getTagName().equals("description"))
					{
						addColumnKeyValue("Col_description", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("data-type"))
					{
						addColumnKeyValue("Col_data-type", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("max-size"))
					{
						addColumnKeyValue("Col_max-size", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("default-value"))
					{
						addColumnKeyValue("Col_default-value", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("nullable"))
					{
						addColumnKeyValue("Col_nullable", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("unique"))
					{
						addColumnKeyValue("Col_unique", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("allowed-values"))
					{
						// The flag is stored before the children are read, so it is present even
						// when allowed-values is empty.
						addColumnKeyValue("Col_allowed-values", new Boolean(true));
						visitElement_allowed_values(nodeElement);
					}
					break;
			}
		}
	}

	String currentColumn = null; 
	
	private void addColumnKeyValue(String key, Object value){
		Map column = (Map)columns.get(currentColumn);
		if(column != null){
			column.put(key, value);
		}
	}

	void visitElement_allowed_values(Element element)
	{
		NodeList nodes = element.getChildNodes();
		// Col_values is created only on the first value element, so a range given by from and to
		// alone leaves Col_values unset and not an empty list.
		Collection values = null;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element nodeElement = ( (Element) node);
					if (nodeElement.getTagName().equals("from"))
					{
						addColumnKeyValue( "Col_from", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("to"))
					{
						addColumnKeyValue("Col_to", getTextData(nodeElement));
					}
					if (nodeElement.getTagName().equals("value"))
					{
						if(values == null){
							values = new ArrayList();
							// The list is stored in the column map before it is filled, so later
							// adds show through that same reference.
							addColumnKeyValue("Col_values", values);
						}
						values.add(getTextData(nodeElement));						
					}
					break;
			}
		}
	}

	void visitElement_primary_key(Element element)
	{
		NamedNodeMap attrs = element.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			if ( attr.getName().equals( "name" ) )
			{
			}

		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element nodeElement = ( (Element) node);
					if (nodeElement.getTagName().equals("primary-key-column"))
					{
						visitElement_primary_key_column(nodeElement);
					}
					break;
			}
		}
	}

	/**
	 * Each direct text node is added as is, without trimming, so surrounding whitespace stays part
	 * of the name, and text split into several nodes gives several entries.
	 */
	void visitElement_primary_key_column(Element element)
	{
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
				case Node.TEXT_NODE:
					pkList.add(((Text) node).getData());
					break;
			}
		}
	}
	
}
