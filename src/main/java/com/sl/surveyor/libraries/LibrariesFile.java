/*
 * Loads the library tree from an XML file through XStream, or creates and saves an empty root
 * folder when the file is missing. It writes the tree back with saveToDisk, parses imported trees
 * from zipped bytes or a reader without replacing the root, and exports chosen libraries as XML or
 * a zip. It also compiles the Groovy code of script-type libraries into classes that implement
 * ScriptingFunctionInterface. Those classes are compiled by one shared class loader and cached by
 * library path until removed.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.functions.impl.ScriptingFunctionInterface;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.COWArrayListConverter;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

public class LibrariesFile
{
	private static final Logger logger = Logger.getLogger(LibrariesFile.class);
	private static final String MUST_IMPLEMENT_INTERFACE = 
		"The provided script must implement the interface " + ScriptingFunctionInterface.class.getSimpleName();
	
	private final XStream xstream;
	
	private File libraryFile;
	private SurveyorLibrary rootLibrary;

	//used for scripting; keys are script paths
	private Map<String, Class<? extends ScriptingFunctionInterface>> scriptClasses;
	/**
	 * One loader compiles every script, so all cached script classes share its default imports and
	 * parent.
	 */
	private GroovyClassLoader loader;
	
	public LibrariesFile (File libraryFile) throws IOException
	{
		this.libraryFile = libraryFile;
		// The loader and XStream are set up before the file is touched, because reading and the
		// first save both depend on the aliases and permissions.
		loader = buildClassLoader (getClass ().getClassLoader ());
		
		xstream = new XStream ();
		scriptClasses = new HashMap<String, Class<? extends ScriptingFunctionInterface>> ();
		
		initXstream ();
		
		if (!libraryFile.exists ())
		{
			rootLibrary = new SurveyorLibrary ("libraries");
			// Saved at once, so the file exists after construction even if nothing else is ever
			// saved.
			saveToDisk ();
		}
		else
		{
        	FileInputStream fis = new FileInputStream (libraryFile);
        	rootLibrary = (SurveyorLibrary) xstream.fromXML (fis);
        	fis.close ();
		}
	}
	
	/**
	 * Restricts reading to null, primitives, String and classes under the com.sl.surveyor and
	 * java.util packages, so XML naming any other type fails to load. It also sets the element and
	 * attribute names that saveToDisk writes and the readers expect.
	 */
	private void initXstream ()
	{
		//only allow deserializing known types
		xstream.addPermission (NullPermission.NULL);
		xstream.addPermission (PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes (new Class[] { String.class });
		xstream.allowTypesByWildcard (new String[] { "com.sl.surveyor.**", "java.util.**" });

		xstream.registerConverter (new COWArrayListConverter (xstream.getMapper ()));
		
		XStreamUtils.useAttributesFor (xstream, TreeNode.class, "name", "description");
		// As an implicit collection, children are written as direct nested elements with no
		// wrapping children element, for both node classes.
		xstream.addImplicitCollection (TreeNode.class, "children");
		
		xstream.addImplicitCollection (SurveyorLibrary.class, "children");
		XStreamUtils.useAttributesFor (xstream, SurveyorLibrary.class,
			"author", "company",
			"createdDate", "modifiedBy", "modifiedDate", "type", "version");
		xstream.alias ("library", SurveyorLibrary.class);
		XStreamUtils.aliasFieldsCamelCaseToHyphenated (xstream, SurveyorLibrary.class,
			"createdDate",
			"detailDescription",
			"modifiedBy",
			"modifiedDate");
	}
	
	public SurveyorLibrary getLibraries ()
	{
		return rootLibrary;
	}
	
	/**
	 * Expects the zip to hold an entry named exactly libraries.xml and ignores any other entries,
	 * such as version.properties. The parsed tree is returned only; rootLibrary is unchanged.
	 */
	public SurveyorLibrary getRootLibraryFromZippedBytes (byte[] zippedBytes) throws Exception
	{
		Map<String, byte[]> zip = FileUtils.unzipToMap (zippedBytes);
		byte [] libraryFile = zip.get ("libraries.xml");
		if (libraryFile == null)
			throw new Exception ("Could not find libraries.xml");
		return (SurveyorLibrary) xstream.fromXML (new ByteArrayInputStream (libraryFile));
	}
	
	public SurveyorLibrary getRootLibraryFromStringReader (StringReader sr)
	{
		return (SurveyorLibrary) xstream.fromXML (sr);
	}

	/**
	 * Exports a library tree containing only the provided libraries as a zip stream holding the xml and the version
	 * information.
	 */
	public InputStream makeExportStream (Collection<SurveyorLibrary> libraries) throws IOException
	{
		String libraryString = makeExportString (libraries);
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream ();
		ZipOutputStream zipOut = new ZipOutputStream (bout);
        // Written as UTF-8 bytes so that non-ASCII names and code survive the round trip through
        // getRootLibraryFromZippedBytes.
        FileUtils.addZipEntry (zipOut, "libraries.xml", libraryString.getBytes ("UTF-8"));
        FileUtils.addZipEntry (zipOut, "version.properties", CurrentVersion.getVersioning ());
		// The stream must be closed before toByteArray, because closing writes the zip's central
		// directory; the whole archive is held in memory.
		zipOut.close ();

		return new ByteArrayInputStream (bout.toByteArray ());
	}
	
	/**
	 * Overwrites the whole file. The declaration is written by hand ahead of the XStream output,
	 * and the writer's UTF-8 encoding matches it.
	 */
	public synchronized void saveToDisk () throws IOException
	{
        Writer writer = new OutputStreamWriter (new FileOutputStream (libraryFile), "UTF-8");
        writer.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        
        xstream.toXML (rootLibrary, writer);
        
		writer.close ();
        logger.debug ("Libraries file saved.");
	}
	
	/**
	 * Creates a new library tree containing only the provided libraries by passing along the original tree. This
	 * exports to an xml string.
	 */
	public String makeExportString (Collection<SurveyorLibrary> libraries)
	{
		return xstream.toXML (rootLibrary.buildNewTree (libraries));
	}
	
	/**
	 * Returns the cached class for the script's path, or compiles and caches it while holding the
	 * lock. This way concurrent callers for one path compile it only once. Failures throw
	 * IllegalArgumentException and are not cached, so a later call tries again.
	 */
	public Class<? extends ScriptingFunctionInterface> getScriptClass (SurveyorLibrary script)
	{
		synchronized (scriptClasses)
		{
			Class<? extends ScriptingFunctionInterface> scriptClass = scriptClasses.get (script.getPath ());
			if (scriptClass == null)
			{
				scriptClass = putScriptClass (script);
			}
			return scriptClass;
		}
	}
	
	/**
	 * Must only be called while holding the scriptClasses lock, as getScriptClass does, because it
	 * writes to the unsynchronized map.
	 */
	private Class<? extends ScriptingFunctionInterface> putScriptClass (SurveyorLibrary script)
	{
		if (script.getType () != SurveyorLibrary.LibraryType.script)
			throw new IllegalArgumentException ("Scripts must be of type " + SurveyorLibrary.LibraryType.script);
		
		//compile the class
		List<EventMessage> messages = new ArrayList<EventMessage> (4);
		Class<? extends ScriptingFunctionInterface> clazz =
			compileCode (script.getCode (), loader, messages);
		if (clazz == null)
		{
			// The exception text combines the collected compile messages, so callers can show them
			// as the failure reason.
			throw new IllegalArgumentException (EventMessage.toString (messages));
		}
    	
		scriptClasses.put (script.getPath (), clazz);
		return clazz;
	}
	
	/**
	 * Evicting the entry makes the next getScriptClass compile the library's current code instead
	 * of returning the stale class.
	 */
	public void removeScriptClass (SurveyorLibrary script)
	{
		synchronized (scriptClasses)
		{
			scriptClasses.remove (script.getPath ());
		}
	}

	/**
	 * Script code may use classes in com.sl.surveyor.data and the listed types without writing
	 * import statements.
	 */
	public static GroovyClassLoader buildClassLoader (ClassLoader parent)
	{
		CompilerConfiguration compConfig = new CompilerConfiguration ();

		ImportCustomizer imports = new ImportCustomizer ();
		imports.addStarImports ("com.sl.surveyor.data");
		imports.addImports (
			"com.sl.surveyor.functions.EvaluationException",
			"com.sl.surveyor.functions.Function",
			"com.sl.surveyor.functions.PropertyDef",
			"com.sl.surveyor.functions.impl.ScriptingFunctionAdapter",
			"com.sl.surveyor.functions.PropertyUtils",
			"com.sl.surveyor.log.EventMessage",
			"com.sl.surveyor.log.ValidationMessage");
		compConfig.addCompilationCustomizers (imports);
		
		return new GroovyClassLoader (parent, compConfig);
	}
	
	/**
	 * Returns null on any failure and appends the reasons to messages, so callers must check for
	 * null rather than catch. For example, a class that compiles but does not implement
	 * ScriptingFunctionInterface yields null plus the MUST_IMPLEMENT_INTERFACE message.
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends ScriptingFunctionInterface> compileCode (
		final String code, GroovyClassLoader loader, Collection<EventMessage> messages)
	{
		try
		{
			Class<?> scriptClass = loader.parseClass (code);
			if (scriptClass == null || !ScriptingFunctionInterface.class.isAssignableFrom (scriptClass))
			{
				messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (), MUST_IMPLEMENT_INTERFACE));
				return null;
			}
			if (!hasNoArgConstructor (scriptClass, messages))
			{
				return null;
			}
			return (Class<? extends ScriptingFunctionInterface>) scriptClass;
		}
		catch (MultipleCompilationErrorsException e)
		{
			// Only syntax errors are turned into messages; other kinds of compile error are only
			// logged at debug level, so the message list can then be empty.
			for (Object m : e.getErrorCollector ().getErrors ())
			{
				if (m instanceof SyntaxErrorMessage)
				{
					SyntaxException cause = ((SyntaxErrorMessage) m).getCause ();
					messages.add (
						new EventMessage (EventMessage.Type.ERROR, new Date (), cause.getMessage (), cause));
				}
			}
			logger.debug ("Compilation Errors", e);
			return null;
		}
	}
	
	/**
	 * The check builds one real instance and discards it, so the script's constructor runs once at
	 * compile time.
	 */
	private static boolean hasNoArgConstructor (Class<?> scriptClass, Collection<EventMessage> messages)
	{
		try
		{
			scriptClass.newInstance ();
		}
		catch (InstantiationException e)
		{
			messages.add (
				new EventMessage (EventMessage.Type.ERROR, new Date (), "Error when testing no-arg constructor."));
			return false;
		}
		catch (IllegalAccessException e)
		{
			messages.add (new EventMessage (
				EventMessage.Type.ERROR, new Date (), "Unable to access no-arg constructor."));
			return false;
		}
		
		return true;
	}
}
