/*
 * Serves Velocity templates straight from the file system. getResourceStream opens the template
 * name as a file path in a buffered stream. The modification checks compare the file's current
 * timestamp with the one the Resource recorded.
 */
package test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity file resource loader used by DOFileGenerator. The template name is the file path given
 * to -template, taken as it is: absolute, or relative to the working directory.
 */
public class DDTemplateFileLoader extends ResourceLoader{

	public void init(ExtendedProperties configuration){
	}

	/**
	 * A name that is not a readable file throws ResourceNotFoundException.
	 */
	public InputStream getResourceStream(String name) throws ResourceNotFoundException{
		try{
			return new BufferedInputStream(new FileInputStream(name));
		}catch(FileNotFoundException fnfe){
			throw new ResourceNotFoundException("DDTemplateFileLoader : cannot find " + name, fnfe);
		}
	}

	public boolean isSourceModified(Resource resource){
		// Any difference counts, not only a newer time. File.lastModified returns 0 for a missing
		// file, so deleting the template also reads as modified.
		return getLastModified(resource) != resource.getLastModified();
	}

	public long getLastModified(Resource resource){
		return new File(resource.getName()).lastModified();
	}
}
